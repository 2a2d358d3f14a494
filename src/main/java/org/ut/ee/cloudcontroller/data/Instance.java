/*
 * Represents one cloud server, with its role, status and identity, on top of InstanceStatistics,
 * which supplies the measurement fields and the statistics writer. The first constructor names the
 * statistics target role_ip, for example apache_10.0.0.5. The second copies a parent's identity
 * into a separately named target. gatherStatistics hands collection to a background thread, and
 * writeStatistics appends one timestamped line.
 */
package org.ut.ee.cloudcontroller.data;

import java.io.IOException;

import org.ut.ee.cloudcontroller.thread.GatherStatisticsThread;

// server in the cloud with its role and statistics
public class Instance extends InstanceStatistics {
	public enum Role { NGINX, APACHE, MEMCACHED }
	public enum Status { NOT_DEFINED, UNKNOWN, PENDING, RUNNING, STOPPED, TERMINATED }
	
	public String instance_id = "";
	public Role role;
	public Status status = Status.RUNNING;
	public boolean removable = false; // only servers the controller asked for or found in the cloud
	public long start_time = 0;
	public Configuration configuration;
	
	public Instance(String instance_id, String private_ip, Role role, long start_time, Configuration configuration) {
		// Passes true here, whereas the copying constructor passes false.
		super(role.toString().toLowerCase() + "_" + private_ip, true);
		
		this.instance_id = instance_id;
		this.private_ip = private_ip;
		this.role = role;
		this.start_time = start_time;
		this.configuration = configuration;
	}
	
	public Instance(Instance parent, String file) {
		super(file, false);
		
		this.instance_id = parent.instance_id;
		this.private_ip = parent.private_ip;
		this.role = parent.role;
		this.status = parent.status;
		this.start_time = parent.start_time;
		this.configuration = parent.configuration;
	}
	
	public void gatherStatistics() {
		// Keeps the previous measurement and clears success before the thread starts, because the
		// thread runs asynchronously and this method returns at once.
		last_measurement = current_measurement;
		success = false;
		
		new GatherStatisticsThread(this).start();
	}
	
	public void writeStatistics() {
		try {
			// Integer division gives whole seconds since the experiment start; for example, 125400
			// ms becomes 125.
			writer.write(String.format("%d %s\n", 
					(System.currentTimeMillis() - configuration.experiment_start) / 1000, 
					getStatistics()
					));
		}
		catch (IOException e) {
			System.err.println("Cannot write out statistics for " + private_ip);
		}
	}
}
