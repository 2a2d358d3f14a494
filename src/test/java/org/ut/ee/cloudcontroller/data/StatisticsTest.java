/*
 * Checks that statistics gathering diffs counters between readings. An agent stub answers two
 * different snapshots, and the network and disk diffs are checked. An nginx status stub with a
 * settable counter shows that the arrival rate needs a prior reading and that a falling counter is
 * treated as a reset.
 */
package org.ut.ee.cloudcontroller.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.ut.ee.cloudcontroller.TestServers.*;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.ut.ee.cloudcontroller.thread.GatherStatisticsThread;

import com.sun.net.httpserver.HttpServer;

public class StatisticsTest {

	@Test
	public void networkAndDiskDiffsAreTakenBetweenTwoMeasurements() throws Exception {
		AtomicLong step = new AtomicLong();
		// The first connection gets the first snapshot, every later one the second.
		ServerSocket agent = serve("127.0.0.51", 5555, () -> step.incrementAndGet() == 1 ? agentAnswer(1000, 2000, 10, 20) : agentAnswer(1500, 2600, 15, 29));
		Configuration configuration = new Configuration();
		configuration.loadConfiguration();
		Instance instance = new Instance("unknown", "127.0.0.51", Instance.Role.APACHE, 0, configuration);
		try {
			// run is called directly, not started, so gathering finishes before the asserts.
			new GatherStatisticsThread(instance).run();
			assertEquals("1000 2000 0 0", instance.network.toString()); // no diff before a previous measurement
			new GatherStatisticsThread(instance).run();
		} finally {
			agent.close();
		}

		assertTrue(instance.success);
		// Diffs are 1500 - 1000 = 500 received and 2600 - 2000 = 600 sent.
		assertEquals("1500 2600 500 600", instance.network.toString());
		// The disk line gives 15 - 10 = 5 reads and 29 - 20 = 9 writes.
		assertEquals("sda 15 29 5 9", instance.disk.get(0).toString());
		assertEquals(1, instance.disk.size());
	}

	@Test
	public void nginxArrivalRateFromTwoReadingsAndACounterReset() throws Exception {
		AtomicLong requests = new AtomicLong(1000);
		// Port 0 lets the system pick a free port, which is read back for the instance address.
		HttpServer status = nginxStatus("127.0.0.1", 0, requests);
		Configuration configuration = new Configuration();
		configuration.loadConfiguration();
		InstanceNginx nginx = new InstanceNginx(new Instance("unknown", "127.0.0.1:" + status.getAddress().getPort(), Instance.Role.NGINX, 0, configuration), configuration);
		try {
			while (System.currentTimeMillis() % 1000 > 100) Thread.sleep(10); // readings one second apart
			// The first reading has no earlier one, so the rate is -1.
			assertEquals(-1.0, nginx.measureArrivals(), 0.0);
			Thread.sleep(1000);
			requests.set(1250);
			// 1250 - 1000 requests over one second gives 250.
			assertEquals(250.0, nginx.measureArrivals(), 0.0);

			requests.set(5); // nginx restarted
			Thread.sleep(1000);
			// The counter fell from 1250 to 5, so no rate is given.
			assertEquals(-1.0, nginx.measureArrivals(), 0.0);
		} finally {
			status.stop(0);
		}
	}
}
