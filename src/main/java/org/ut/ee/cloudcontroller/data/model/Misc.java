/*
 * Holds load averages, process counts and request statistics for one instance, printed as a single
 * row matching getOutputHeader.
 */
package org.ut.ee.cloudcontroller.data.model;

// gathers misc information for the instance
public class Misc {	
	public float load_1 = 0, load_5 = 0, load_15 = 0;
	public long apache_requests = 0;
	public int 
		apache_active = 0,
		apache_idle = 0,
		processes = 0,
		apache_processes = 0;
	//it's possible to get rps from apache
	public float apache_rps = 0;
	
	public String getOutputHeader() {
		return "load_1 load_5 load_15 processes apache_processes " +
				"apache_requests apache_active apache_idle apache_rps";
	}
	
	@Override
	public String toString() {
		// Values are printed in header order, not declaration order: processes and
		// apache_processes come before the request counters.
		return String.format(
			"%.2f %.2f %.2f %d %d %d %d %d %.2f",
			this.load_1, this.load_5, this.load_15,
			this.processes, this.apache_processes,
			this.apache_requests, this.apache_active, this.apache_idle,
			this.apache_rps
		);
	}
}
