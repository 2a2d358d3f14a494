package org.ut.ee.cloudcontroller.amazon_ec2;

import org.ut.ee.cloudcontroller.data.Instance;

/**
 * This class represents cloud server object
 * 
 *
 */
public class CloudServer {
	
	// Variables
	public String private_ip = "";
	public String public_ip = "";
	public String image_id = "";
	public String instance_id = "";
	public String key = "";
	public String instance_type = "";
	public String start_time = "";
	public Instance.Status status = Instance.Status.NOT_DEFINED;
	
	
	/**
	 * Class constructor, based on a line, which it has read
	 * from the command line interface
	 * 
	 * @param line data about cloud server
	 */
	public CloudServer(String line)
	{
		// Output is tab-separated. Only lines starting with INSTANCE fill the fields; other lines
		// keep the defaults.
		String[] col = line.split("\t");
		if(col[0].equals("INSTANCE"))
		{
			this.instance_id = col[1];
			this.image_id = col[2];
			// An INSTANCE line needs at least 18 columns, or this throws
			// ArrayIndexOutOfBoundsException.
			this.private_ip = col[17];
			try
			{
				// The state text is upper-cased to match Instance.Status names. Any unrecognised
				// state becomes UNKNOWN.
				this.status = Instance.Status.valueOf(col[5].toUpperCase());
			}
			catch(IllegalArgumentException e)
			{
				this.status = Instance.Status.UNKNOWN;
			}
			this.key = col[6];
			
			/*
			 * Unfortunately its hard to tell where is the location,
			 * where the instance values are positioned
			 * So here is a try to find it
			 */
			this.instance_type = col[9];
			this.start_time = col[10];
			// If column 9 is not a known size (medium, large, micro), type and start time are read
			// one column earlier.
			if(!col[9].contains("medium") && !col[9].contains("large") && !col[9].contains("large") && !col[9].contains("micro"))
			{
				this.instance_type = col[8];
				this.start_time = col[9];
			}
		}
	}
	/**
	 * Get human readable representation of server
	 */
	@Override
	public String toString()
	{
		return String.format("id: %s image: %s ip: %s status: %s key: %s type: %s time: %s",
				this.instance_id, this.image_id, this.private_ip, this.status.toString(), this.key, this.instance_type, this.start_time);
	}
}
