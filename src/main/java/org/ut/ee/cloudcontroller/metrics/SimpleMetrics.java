package org.ut.ee.cloudcontroller.metrics;

public class SimpleMetrics implements Metrics {

	public int service_time = 35; // ms
	
	public SimpleMetrics () {}		
	
	public SimpleMetrics (int service_time) {
		this.service_time = service_time;
	}	
	
	/**
	 * Calculate how many servers are needed to handle incoming traffic
	 * @return number of servers
	 */
	public int calculateServers (final int arrival_rate, final int cur_server)
	{
		// per sec
		double request_per_second = 1.0/(service_time/1000.0); 
		
		// A 35 ms service time gives about 28.57 req/s per server. 100 req/s gives 3.5 + 0.5 =
		// 4.0, so 4 servers. A rate of 0 still gives ceil(0.5) = 1.
		int server_count = (int)Math.ceil((arrival_rate/request_per_second) + 0.5);
		
		return server_count;
	}
}
