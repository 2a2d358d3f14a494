package org.ut.ee.cloudcontroller.metrics;

/**
 * Implementations return the server count to run for the given arrival rate. They may ignore
 * current_servers.
 */
public interface Metrics {
	/**
	 * Calculate number of servers needed for a particular metric value
	 * @param arrival_rate arrival rate 
	 * @param current_servers current number of servers
	 * @return number of servers
	 */
	public int calculateServers(final int arrival_rate, final int current_servers);
}
