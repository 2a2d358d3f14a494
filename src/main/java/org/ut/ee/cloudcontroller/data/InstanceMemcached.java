/*
 * Polls a memcached server with the text "stats" command over TCP and appends the chosen counters
 * as one line to its own "memcached" statistics file. The constructor writes a header with the
 * counters in the same order as the values written later. Each poll opens a new connection, with a
 * 4 s limit on connecting and on each read. It reads STAT lines until END, then writes the elapsed
 * time followed by the counter values.
 */
package org.ut.ee.cloudcontroller.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

//class created for storing memcached statistics
public class InstanceMemcached extends Instance {
	int port = 11211;
	int timeout = 4000; // in ms
	String[] counters = {"curr_connections", "cmd_get", "cmd_set", "get_hits", "get_misses", "curr_items", "bytes", "evictions"};
	
	public InstanceMemcached(Instance parent, Configuration config){
		super(parent, "memcached");
		// Replaces the configuration copied from the parent with the one passed in.
		this.configuration=config;
		
		try {
			// A failure to write the header is ignored, and the instance is still created.
			writer.write("#time_from_start " + String.join(" ", counters) + "\n");
		} catch (IOException e) { }
	}
	
	public void gatherMemcachedStatistics(){
		HashMap<String, String> stats = new HashMap<String, String>();
		
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(private_ip, port), timeout);
			socket.setSoTimeout(timeout);
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			out.write("stats\r\n");
			out.flush();
			
			// STAT name value
			String line;
			// The loop stops at END or when the server closes the stream; a read exceeding the
			// timeout throws and is handled by the catch below.
			while ((line = in.readLine()) != null && !line.equals("END")){
				String[] col = line.split(" ");
				if(col.length == 3 && col[0].equals("STAT"))
					stats.put(col[1], col[2]);
			}
			socket.close();
			
			String values = "";
			for(String counter : counters)
				values += " " + stats.get(counter);
			
			// Time is fractional seconds with three decimals; for example, 125400 ms is written as
			// 125.400.
			writer.write(String.format("%.3f%s\n", ((double)(System.currentTimeMillis()-configuration.experiment_start))/1000, values));
			System.out.println(" -> memcached" + values);
		}
		catch (IOException e) {
			System.err.println("Cannot fetch statistics from memcached");
			e.printStackTrace();
		}
	}
}
