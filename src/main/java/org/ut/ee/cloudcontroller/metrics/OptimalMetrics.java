package org.ut.ee.cloudcontroller.metrics;

public class OptimalMetrics implements Metrics {

	double service_time = 35 / 1000.0; // sec
	
	double charge_per_job = 0.00085/50.0; // 50 requests charge 0.00085 dollars
	double charge_per_server = 0.17; // charge 0.17 dollars for server per hour 
	
	public OptimalMetrics () {}		
	
	public OptimalMetrics (int service_time) {
		this.service_time = service_time / 1000.0;
	}	
	
	/*
	 * calculate optimal number of servers to get maximum profit
	 */
	public int calculateServers(final int arrival_rate, final int current_servers)
	{
		boolean optimal = false;	
		int try_servers = 0;
		double prev_revenue = Double.MIN_VALUE;
		
		
		// Adds one server per pass and stops at the first drop in revenue. It returns the count
		// just before that drop, but never less than 2.
		while(!optimal) {
			try_servers ++;
			// With load E = arrival_rate * service_time, 100 req/s * 0.035 s = 3.5, so 2 servers
			// give 1 - 2/3.5 ≈ 0.43.
			double blocking_probability = 1.0 - try_servers/ErlangB.erlangUnit(arrival_rate, service_time);			
			//there is no point to have lower probability than 0 
			if (blocking_probability < 0.0) blocking_probability = 0.0;
			
			// Scaled to requests per hour so it matches charge_per_server, which is per hour.
			double throughput = ((1.0 - blocking_probability) * arrival_rate) * 3600;
			double revenue = throughput * charge_per_job - try_servers*charge_per_server;
			
			// we find maximum and when revenue starts to decrease, we stop			
			if(prev_revenue > revenue) {
				// revenue is decreasing, so previous was optimal
				try_servers --;
				optimal = true;
			}
			
			prev_revenue = revenue;
		}
		
		//also minimum 2 servers
		return try_servers>2 ? try_servers:2;
	}
}
