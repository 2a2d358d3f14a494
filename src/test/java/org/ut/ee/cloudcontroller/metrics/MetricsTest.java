/*
 * Checks the server-count models: OptimalMetrics and SimpleMetrics from the arrival rate. It
 * checks SimpleCPUMetrics, which moves the count one step only after repeated high or low CPU
 * readings. It also checks the Erlang B blocking probability.
 */
package org.ut.ee.cloudcontroller.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.ut.ee.cloudcontroller.data.Configuration;
import org.ut.ee.cloudcontroller.data.Instance;

public class MetricsTest {

	@Test
	public void optimalMetricsGrowsWithTheArrivalRateAndKeepsTwoServers() {
		Metrics metrics = new OptimalMetrics(35);

		// With no arrivals, two servers are still kept.
		assertEquals(2, metrics.calculateServers(0, 5));
		// 100 rps needs 4 servers.
		assertEquals(4, metrics.calculateServers(100, 2));
		assertTrue(metrics.calculateServers(1000, 2) > 30);
	}

	@Test
	public void simpleMetricsCountsServersFromTheServiceTime() {
		assertEquals(1, new SimpleMetrics(35).calculateServers(0, 3));
		// SimpleMetrics gives 1 server for no traffic and 4 for 100 rps.
		assertEquals(4, new SimpleMetrics(35).calculateServers(100, 3));
	}

	@Test
	public void simpleCPUMetricsChangesServersAfterTheThrottleCount() {
		Configuration configuration = new Configuration();
		configuration.loadConfiguration();
		Instance apache = new Instance("unknown", "127.0.0.52", Instance.Role.APACHE, 0, configuration);
		configuration.instances.add(apache);
		Metrics metrics = new SimpleCPUMetrics(configuration, 20, 80, 2, 1);

		apache.cpu.idle = 10; // 90% used
		// The first high reading leaves 3; only the second in a row adds a server.
		assertEquals(3, metrics.calculateServers(0, 3));
		assertEquals(4, metrics.calculateServers(0, 3));

		apache.cpu.idle = 50;
		// Use between the bounds keeps the current count.
		assertEquals(3, metrics.calculateServers(0, 3));

		apache.cpu.idle = 95;
		assertEquals(3, metrics.calculateServers(0, 3));
		// Two low readings in a row remove one server.
		assertEquals(2, metrics.calculateServers(0, 3));
	}

	@Test
	public void erlangBGivesTheBlockingProbability() {
		// For 2 erlangs and 2 servers: (2²/2!) / (1 + 2 + 2²/2!) = 2/5 = 0.4.
		assertEquals(0.4, ErlangB.calculateErlangB(2.0, 2), 1e-9);
		// A rate of 40 times a time of 0.05 is again 2 erlangs, so the result is also 0.4.
		assertEquals(0.4, ErlangB.calculateErlangB(40, 0.05, 2), 1e-9);
		assertEquals(0.0843388627, ErlangB.calculateErlangB(10.0, 13), 1e-9); // 13! is beyond an int
	}
}
