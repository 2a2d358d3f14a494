/*
 * Holds the latest measurements of one instance and its report file under output/, optionally
 * starting that file with a header built from the component headers. getHeaders and getStatistics
 * join the parts in the same order (CPU, memory, network, misc, the measurement gap, then one
 * entry per disk), so each statistics row lines up with the header; close or finalization flushes
 * and closes the file.
 */
package org.ut.ee.cloudcontroller.data;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.ut.ee.cloudcontroller.data.model.CPU;
import org.ut.ee.cloudcontroller.data.model.Disk;
import org.ut.ee.cloudcontroller.data.model.Memory;
import org.ut.ee.cloudcontroller.data.model.Misc;
import org.ut.ee.cloudcontroller.data.model.Network;

public class InstanceStatistics {
	
	public String private_ip = "";
	public CPU cpu = new CPU();
	public Memory memory = new Memory();
	public Network network = new Network();
	public ArrayList<Disk> disk = new ArrayList<Disk>();
	public Misc misc = new Misc();
	public long last_measurement=0, current_measurement=0;
	
	public String file = "";
	BufferedWriter writer = null;
	public boolean success=false;
	
	
	public InstanceStatistics(String file, boolean default_header)
	{
		// FileWriter is opened without append, so an existing report with the same name is
		// truncated.
		this.file = "output/"+file+".txt";	
		
		try {
			writer =new BufferedWriter(new FileWriter(this.file));
			if(default_header){
				//writing header
				writer.write(String.format("#time_from_experiment_start %sdisk_drive disk_reads disk_writes disk_reads_diff disk_writes_diff\n", getHeaders() ));
			}
		}
		catch(IOException e){
			// If the file cannot be opened, writer stays null and close skips it.
			System.err.println("Cannot write instance report to "+file);
		}
	}
	
	public String getHeaders(){		
		return cpu.getOutputHeader() + " " + memory.getOutputHeader() + " " +
		network.getOutputHeader() + " " + misc.getOutputHeader() + " " +
		"measurment_difference " + getDiskOutputHeader();
	}
	
	public String getDiskOutputHeader(){
		String tmp = "";
		// Each disk entry is followed by a space, so an empty list adds nothing.
		for(Disk d : disk)
			tmp += d.getOutputHeader() + " ";
		return tmp;
	}
	
	public String getStatistics(){
		
		return cpu + " " + memory + " " +
		network + " " + misc + " " +
		(current_measurement - last_measurement) + " " + getDiskStatistics();
	}
	
	public String getDiskStatistics(){
		String tmp = "";
		for(Disk d : disk)
			tmp += d + " ";
		
		return tmp;
	}
	
	public void close(){
		try {
			if(writer != null){
				writer.flush();
				writer.close();
			}
		}
		catch (IOException e){
			System.err.println("Error in closing "+file+" file");
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			if(writer != null){
				writer.flush();
				writer.close();
			}
		}
		finally {
			super.finalize();
		}
	}

}
