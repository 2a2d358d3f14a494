package org.ut.ee.cloudcontroller.metrics;

import org.ut.ee.cloudcontroller.data.Configuration;
import org.ut.ee.cloudcontroller.data.Instance;

/**
 * Scales by throttle_servers once average CPU stays past a threshold for throttle_count calls.
 * arrival_rate is not used.
 */
public class SimpleCPUMetrics implements Metrics {

	Configuration configuration = null;

	int throttle_up; // increase server count when average CPU usage reaches this
	int throttle_down; // decrease server count when average CPU usage falls to this
	int throttle_servers; // in or out by how many servers
	int throttle_count; // how many times throttle must be exceeded before servers change
		
	/**
	 * These counters persist between calls, and each call moves each of them by one step.
	 */
	int exceed_up = 0; // how many times cpu throttle_up expaired
	int exceed_down = 0; // how many times cpu throttle_dpwn expired

	
	public SimpleCPUMetrics	(Configuration conf, int throttle_down, int throttle_up, int throttle_count, int throttle_servers) {

		this.configuration = conf;
		
		this.throttle_up = throttle_up;
		this.throttle_down = throttle_down;
		this.throttle_count = throttle_count;
		this.throttle_servers = throttle_servers;
	}
	

	public int calculateServers(final int arrival_rate, final int current_servers) {

		double average_cpu_usage = calculateAverageCPU();
			
		// calcule exceed values
		if (average_cpu_usage >= throttle_up) {
			exceed_up ++;
			
			// do not allow exceed numbers to grow
			if (exceed_up > throttle_count) exceed_up = throttle_count;
		}
		else {
			// decrease
			exceed_up --;
			// A calm reading cancels one exceeding reading instead of resetting the count. Both
			// counters stay within 0..throttle_count.
			if (exceed_up < 0) exceed_up = 0;			
		}
		
		// The up and down checks are independent, so both counters can grow when throttle_down >=
		// throttle_up.
		if (average_cpu_usage <= throttle_down) {
			exceed_down ++;
			
			// do not allow exceed numbers to grow
			if (exceed_down > throttle_count) exceed_down = throttle_count;
		}
		else {
			// decrease
			exceed_down --;
			if (exceed_down < 0) exceed_down = 0;			
		}

		
		// add or subtract servers
		if (exceed_up >= throttle_count) {
			// The counter resets after acting, so the next change needs throttle_count further
			// readings. The up check wins when both thresholds are reached.
			exceed_up = 0;
			return current_servers + throttle_servers;
		}
		else if (exceed_down >= throttle_count) {
			exceed_down = 0;
			return current_servers - throttle_servers;
		}
		else {
			//nothing changes
			System.out.printf("exceed_down %d exceed_up %d throttle_up %d throttle_down %d throttle_count %d throttle_servers %d cpu %.3f\n", exceed_down, exceed_up, throttle_up, throttle_down, throttle_count, throttle_servers, average_cpu_usage);
			
			// we return current number so nothing happens
			return current_servers;			
		}
	}
	
	// calculate average of all Apache instances
	private double calculateAverageCPU() {

		double cpu_total = 0.0;
		int cpu_count = 0;
		
		for(Instance instance : configuration.instances) {
			if(instance.role == Instance.Role.APACHE && instance.status == Instance.Status.RUNNING) {
				// Busy share is 100 minus idle. Only running APACHE instances count.
				cpu_total += (100.0 - instance.cpu.idle);
				cpu_count ++;
			}
		}
		
		System.out.printf ( " -> metrics_stat found %d Apache instance running with %.3f avg. CPU usage\n", cpu_count, (cpu_total/cpu_count));
		
		// With no matching instances this is 0.0/0, which is NaN. NaN fails both the >= and <=
		// checks, so both counters decay.
		return (cpu_total/cpu_count);
	}

}
