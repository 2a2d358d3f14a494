/*
 * Holds cumulative read and written counters for one drive, plus the change since the previous
 * sample, and prints them as one space-separated row whose columns match getOutputHeader.
 */
package org.ut.ee.cloudcontroller.data.model;

public class Disk {
	public String drive = "none";
	public long 
		read = 0,
		written = 0,
		read_diff = 0, // "current_read - previous_read" value
		written_diff = 0; // "current_written - previous_written" value

	public Disk(String drive, long read, long written) {
		this.drive = drive;
		this.read = read;
		this.written = written;
	}
	
	public void setValues(long read, long written) {
		// Diffs are computed only when the stored read count is positive. For example, a stored
		// read of 100 followed by setValues(250, …) gives read_diff 150. A stored 0 leaves both
		// diffs unchanged.
		if(this.read > 0) {
			long last_read = this.read;
			long last_written = this.written;
			
			this.read_diff = read - last_read;
			this.written_diff = written - last_written;
		}
		
		this.written = written;
		this.read = read;
	}
	
	public String getOutputHeader() {
		return "d_name d_read d_written d_read_diff d_written_diff"; 
	}
	
	@Override
	public String toString() {
		return String.format(
			"%s %d %d %d %d", 
			this.drive, this.read, this.written,
			this.read_diff, this.written_diff
		);
	}
}
