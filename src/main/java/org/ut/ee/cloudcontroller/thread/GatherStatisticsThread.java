/*
 * Polls one instance for statistics over a plain socket: it connects to the statistics port, sends
 * an HTTP/1.0 GET and reads the reply line by line. Each line is split on single spaces and routed
 * by its leading tag to a parser that writes into the shared Instance object. Printing and writing
 * the statistics happen only if the instance's success flag is set once the reply ends.
 */
package org.ut.ee.cloudcontroller.thread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.ut.ee.cloudcontroller.data.Instance;
import org.ut.ee.cloudcontroller.data.model.CPU;
import org.ut.ee.cloudcontroller.data.model.Disk;
import org.ut.ee.cloudcontroller.data.model.Memory;

public class GatherStatisticsThread extends Thread {

	int port = 5555; // statistics port
	
	Instance instance = null;
	
	/**
	 * Used only as the connect timeout.
	 */
	int timeout = 4000; // in ms
	
	
	public GatherStatisticsThread(Instance instance) {
		this.instance = instance;
	}

	@Override
	public void run() {
		
		try {
			
		    Socket socket = new Socket();
		    socket.connect(new InetSocketAddress(instance.private_ip, port), timeout);
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader( new InputStreamReader(socket.getInputStream()));
			
			String line;
			
			// send request to server
			out.write("GET / HTTP/1.0\r\nUser-Agent: CloudController\r\n\r\n");
			// PrintWriter auto-flushes only on println, printf and format, so a request sent with
			// write must be flushed by hand.
			out.flush();			
			
			// server response
			while ((line = in.readLine()) != null) 
			{
				//split lines into columns
				String[] col = line.trim().split(" "); 
				
				// A bad line, such as one with too few columns or an unparseable integer, is
				// reported and skipped so later lines still get parsed.
				try {
					parseLine(col);
				} catch(Exception e) {
					System.out.println("Cannot gather statistics for "+ instance.private_ip);
					e.printStackTrace();
				}
				
			} 
			
			in.close();
		}
		catch (IOException e) {
			// A failed connect or read ends up here, and the success check below still runs.
			System.err.println("Couldn't connect with server to gather statistics " + instance.private_ip + ": " + e);
		}
		
		// In this class only a LAST: line sets success, so a reply cut off before it is reported
		// as a failure; disk columns print -1 when no HD: line was seen.
		if(instance.success) {
			System.out.printf (" -> stats %s %s %s %s (CPU: %.2f, %.2f %.2f %.2f) RPS: %.2f active: %d idle: %d mem_used: %d mem_free: %d net_sent: %d net_recv: %d reads: %d writes: %d\n", 
					instance.instance_id, instance.private_ip, instance.role, instance.success,					
					(100.0-instance.cpu.idle),
					instance.misc.load_1,
					instance.misc.load_5,
					instance.misc.load_15,					
					instance.misc.apache_rps,
					instance.misc.apache_active,
					instance.misc.apache_idle,					
					instance.memory.buffers_used,
					instance.memory.buffers_free,					
					instance.network.sent_diff,
					instance.network.received_diff,					
					(instance.disk.isEmpty() ? -1L : instance.disk.get(0).read_diff),
					(instance.disk.isEmpty() ? -1L : instance.disk.get(0).written_diff)
					); 
			
    		instance.writeStatistics();
		}
		else {
			System.out.printf ("Cannot gather statistics for %s %s %s %s\n", 
					instance.instance_id, instance.private_ip,
					instance.role, instance.success);			
		}
		
	}
	
	private void parseLine(String [] col) {
		// Lines with any other tag, including empty lines, are ignored.
		if(col[0].equals("CPU:")) 		parseCPU (col);
		else if(col[0].equals("MEM:")) 	parseMem (col);
		else if(col[0].equals("HD:")) 	parseDisk (col);
		else if(col[0].equals("NET:")) 	parseNetwork (col);
		else if(col[0].equals("LOAD:")) parseLoad (col);
		else if(col[0].equals("PS:")) 	parseProcesses (col);
		else if(col[0].equals("APACHE:")) parseApachePS (col);		
		else if(col[0].equals("SERVER:")) parseApache (col);
		else if(col[0].equals("LAST:")) parseLast (col);		
	}
	
	// convert to float array
	private float[] convertToFloat(String [] col) {
		// Element 0 is the tag, so values shift down by one, and a bad token, including the empty
		// one from repeated spaces, becomes -1: "LOAD: 0.5 x 2" gives [0.5, -1, 2].
		float [] tmp = new float[(col.length-1)];
		
		for(int i = 1; i < col.length; i ++) {
			try {
				tmp[(i-1)] = (Float.parseFloat(col[i]));	
			} catch (NumberFormatException e) {
				tmp[(i-1)] = -1;
			}
		}
		
		return tmp;
	}

	// convert to long array
	private long[] convertToLong(String [] col) {
		long [] tmp = new long[(col.length-1)];
		
		for(int i = 1; i < col.length; i ++) {
			try {
				tmp[(i-1)] = (Long.parseLong(col[i]));
			} catch (NumberFormatException e) {
				tmp[(i-1)] = -1;				
			}
			
		}
		
		return tmp;
	}
	
	// parse CPU stats
	private void parseCPU(String [] col) {
		
		float [] cpus = convertToFloat(col);

		// Needs six values; fewer throws, which run catches.
		instance.cpu = new CPU (cpus[5], cpus[2], cpus[4], cpus[1], cpus[3], cpus[0]);

	}
	
	// parse memory stats
	private void parseMem(String [] col) {

		long [] mem = convertToLong(col);
		
		instance.memory = new Memory (mem[5], mem[6], mem[2], mem[3], mem[4], mem[0], mem[1]);		
	}

	// parse disk stats
	private void parseDisk(String [] col) {
		
		// disk[0] is the drive name, which parses as -1, so the numbers sit at disk[1] and
		// disk[2], matching col[2] and col[3].
		long [] disk = convertToLong(col);
		boolean found = false;

		// HD: drive value1 value2
		for(int i = 0; i < instance.disk.size(); i++) {
			// Matching by name updates one Disk entry per drive across polls instead of adding
			// duplicates.
			if(instance.disk.get(i).drive.equals(col[1])) {
				found = true;
				instance.disk.get(i).setValues(disk[1], disk[2]);
				break;
			}
		}
		// if disk is not found, we add
		if(!found)
			instance.disk.add(new Disk(col[1], disk[1], disk[2]));
		
	}

	// parse network stats
	private void parseNetwork(String [] col) {
		
		long [] network = convertToLong(col);
		
		// #0:   0         1
		// NET:  send      rece
		instance.network.setValues(network[0], network[1]);
	}	
	
	// parse load stats
	private void parseLoad(String [] col) {
		
		float [] load = convertToFloat(col);
		
		// #0:    0   1  2
		// LOAD: 1m  5m 15m
		instance.misc.load_1 = load[0];
		instance.misc.load_5 = load[1];
		instance.misc.load_15 = load[2];
		
	}	
	
	// parse processes stats
	private void parseProcesses(String [] col) {
		
		// #0: 0
		// PS  N
		instance.misc.processes = Integer.parseInt(col[1])-1; // one process is excluded from the count
		
	}	
	
	// parse apache processes stats
	private void parseApachePS(String [] col) {
		
		// #0:     0
		// APACHE: N
		instance.misc.apache_processes = Integer.parseInt(col[1])-1;
		
	}	
	
	// parse apachestats
	private void parseApache(String [] col) {

		// RpS is parsed as float, the other columns as long
		// SERVER: RpS  BusyWorkers  IdleWorkers TotalRequests
		long [] apache = convertToLong(col);
		
		// Read straight from col[1] since convertToLong would turn 12.5 into -1; apache[1] to
		// apache[3] hold col[2] to col[4].
		instance.misc.apache_rps 		= Float.parseFloat(col[1]);		
		instance.misc.apache_active 	= (int)apache[1];
		instance.misc.apache_idle 		= (int)apache[2];
		instance.misc.apache_requests 	= apache[3];
	}

	/* last line of the response, measurement is complete
	 * It basically prints current time in milisec since 1/1/1970
	 */
	private void parseLast(String [] col) {
		
		// #0:    0
		// LAST: TIME in ms since 1/1/1970
		instance.current_measurement = Long.parseLong(col[1]);
		
		// The flag run checks after the reply ends.
		instance.success = true;
		
	}	
	
}
