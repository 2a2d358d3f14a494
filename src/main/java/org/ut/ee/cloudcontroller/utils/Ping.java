/*
 * Runs the system ping against an instance's private address in its own thread and prints the
 * round-trip summary, or an ERROR line when the summary's times cannot be split.
 */
package org.ut.ee.cloudcontroller.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.ut.ee.cloudcontroller.data.Instance;

public class Ping extends Thread {

	Instance server;
	
	public Ping (Instance server) {
		this.server = server;
	}
	
	public void run() {

		try {
			
			// the address is passed as a separate argument, not through a shell
			ProcessBuilder pb = new ProcessBuilder("ping", "-c", "5", "-q", "-W", "4", server.private_ip);
			// ping sends five packets (-c 5), prints only the summary (-q) and waits up to four
			// seconds for each reply (-W 4).
			Process p = pb.start();			
			// The output is read only after the process has exited.
			p.waitFor();
			
	        if (p != null) {
	        	String line;				        	
				BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				
				while ((line = reader.readLine()) != null) {					
					//rtt min/avg/max/mdev = 0.409/0.443/0.473/0.024 ms
					if(line.startsWith("rtt ")) {
						String [] c = line.split(" ");
						// For "rtt min/avg/max/mdev = 0.409/0.443/0.473/0.024 ms", c[c.length-2]
						// is "0.409/0.443/0.473/0.024" and c[c.length-1] is "ms".
						String [] times = c[c.length-2].split("/");
												
						if(times.length > 2) {
							System.out.println(" -> ping " + server.role + " " + server.private_ip + " " + server.instance_id + " " + times[0] + " " + times[1]  + " " + times[2] + " " + times[3] + " " + c[c.length-1] + " min/avg/max/mdev");
						}
						else {
							System.out.println(" -> ping " + server.role + " " + server.private_ip + " " + server.instance_id + " ERROR " + line);							
						}
					}
				}
			}
		} catch (IOException e) {
			System.err.println("PING for " + server.role + " '" + server.private_ip + "' does not work");
			e.printStackTrace();
		} catch (InterruptedException e) {
			System.err.println("PING for " + server.role + " '" + server.private_ip + "' does not work");

			e.printStackTrace();
		}		
		
	}
}
