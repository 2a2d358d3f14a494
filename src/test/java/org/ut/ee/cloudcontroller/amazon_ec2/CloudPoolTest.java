/*
 * Checks the EC2 pool against the stub credential and state file: it scales up to
 * servers_count_max, turns pending servers into running Apache instances with addresses, and
 * removes them again. It also checks how tab-separated INSTANCE lines from the tools are parsed
 * into a CloudServer.
 */
package org.ut.ee.cloudcontroller.amazon_ec2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.ut.ee.cloudcontroller.TestServers.CREDENTIAL;

import java.io.File;

import org.junit.Test;
import org.ut.ee.cloudcontroller.data.Configuration;
import org.ut.ee.cloudcontroller.data.Instance;
import org.ut.ee.cloudcontroller.data.Instance.Role;
import org.ut.ee.cloudcontroller.data.Instance.Status;

public class CloudPoolTest {

	@Test
	public void scalingRequestsServersWithinTheLimitsAndTerminatesThem() {
		// Empties the stub cloud's state so earlier runs leave no servers behind; EC2_STATE must
		// be set, or new File(null) throws.
		new File(System.getenv("EC2_STATE")).delete();
		Configuration configuration = new Configuration();
		configuration.loadConfiguration();
		configuration.credential = CREDENTIAL;
		configuration.key = "test-key";
		configuration.instance_ami_id = "ami-test";
		configuration.use_secure_shell = false;
		// With four allowed and one Apache already running, a request for ten yields only three.
		configuration.servers_count_max = 4;
		configuration.instances.add(new Instance("unknown", "127.0.0.50", Role.NGINX, 0, configuration));
		configuration.instances.add(new Instance("unknown", "127.0.0.52", Role.APACHE, 0, configuration));
		CloudPool pool = configuration.cloud_pool;

		pool.requestNewServers(10); // one runs already, so only three more
		assertEquals(3, pool.pending);
		assertEquals(Status.PENDING, configuration.instances.get(2).status);

		// Once the check runs, all three pending servers become running Apache instances, and the
		// last added one, index 4, has 127.0.0.6.
		pool.checkPendingServers();
		assertEquals(0, pool.pending);
		assertEquals(4, configuration.getInstancesRunning(Role.APACHE));
		assertEquals("127.0.0.6", configuration.instances.get(4).private_ip);
		assertFalse(configuration.reconfigure_nginx);

		pool.removeServers(10); // only the removable ones, keeping servers_count_min
		// Only the NGINX and the original Apache instance remain.
		assertEquals(2, configuration.instances.size());
		// Every server the stub cloud still reports must have been terminated.
		for (CloudServer server : pool.fetchServers())
			assertEquals(Status.TERMINATED, server.status);
	}

	@Test
	public void cloudServerReadsRunningAndPendingLines() {
		// Here the product codes column is present but empty, so the instance type is at tab index
		// 9.
		CloudServer running = new CloudServer("INSTANCE\ti-1\tami-test\th\th\trunning\ttest-key\t0\t\tm1.medium\t2026-01-01T00:00:00+0000\tz\t\t\t\tm\t127.0.0.4\t127.0.0.4\t\t\tebs");
		assertEquals("i-1 ami-test 127.0.0.4 RUNNING test-key m1.medium", running.instance_id + " " + running.image_id + " " + running.private_ip + " " + running.status + " " + running.key + " " + running.instance_type);

		CloudServer pending = new CloudServer("INSTANCE\ti-2\tami-test\t\t\tpending\ttest-key\t0\tm1.small\t2026-01-01T00:00:00+0000\tz\t\t\t\t\tm\t\t\t\t\tebs");
		assertEquals(Status.PENDING, pending.status);
		// A pending server has no private address yet, so the field is empty rather than null.
		assertEquals("", pending.private_ip);
		assertEquals("m1.small", pending.instance_type); // no product codes column: type found one column earlier

		// A state other than running or pending, such as shutting-down, maps to UNKNOWN.
		assertEquals(Status.UNKNOWN, new CloudServer("INSTANCE\ti-3\tami\t\t\tshutting-down\tk\t0\t\tt2.micro\tt\tz\t\t\t\tm\t\t\t\t\tebs").status);
	}
}
