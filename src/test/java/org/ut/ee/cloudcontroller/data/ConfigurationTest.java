/*
 * Checks how configuration lines are parsed and how a configuration is validated. Parsing reports
 * unknown keys and malformed lines on stderr and keeps defaults rather than throwing.
 * testConfiguration throws with a message naming the broken rule. A failed NGINX reconfiguration
 * stays flagged until checkConfigurationErrors can clear it.
 */
package org.ut.ee.cloudcontroller.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ConfigurationTest {

	@Test
	public void loadConfigurationSetsKnownKeysAndReportsTheOthers() {
		Configuration configuration = new Configuration();
		// Each line is passed already split on spaces, with its line number used in error
		// messages.
		LoadConfiguration load = new LoadConfiguration(configuration);
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Parse problems are written to stderr rather than thrown, so stderr is captured to check
		// them and restored in finally.
		System.setErr(new PrintStream(errors, true));
		try {
			load.parseConfiguration("experiment_length 42".split(" "), 1);
			load.parseConfiguration("use_secure_shell false".split(" "), 2);
			load.parseConfiguration("experiment_lenght 7".split(" "), 3);
			// Three tokens is a malformed line: it is reported by number, and servers_count_max
			// keeps its default of 10.
			load.parseConfiguration("servers_count_max 4 5".split(" "), 4);
		} finally {
			System.setErr(stderr);
		}

		assertEquals(42, configuration.experiment_length);
		assertEquals(false, configuration.use_secure_shell);
		assertEquals(10, configuration.servers_count_max);
		assertTrue(errors.toString().contains("Unknown parameter experiment_lenght"));
		assertTrue(errors.toString().contains("Cannot parse configuration file line 4"));
	}

	/**
	 * fail throws AssertionError, an Error, so it passes through catch (Exception) and fails the
	 * test when no exception comes.
	 */
	void assertRefused(Configuration configuration, String reason) {
		try {
			configuration.testConfiguration();
			fail("accepted without " + reason);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(reason));
		}
	}

	@Test
	public void testConfigurationRefusesMissingNginxAndBadPeriods() throws Exception {
		Configuration configuration = new Configuration();
		configuration.loadConfiguration();
		// A loaded default configuration has no NGINX instance and must be refused.
		assertRefused(configuration, "NGINX");

		configuration.instances.add(new Instance("unknown", "127.0.0.50", Instance.Role.NGINX, 0, configuration));
		configuration.testConfiguration();

		// remove_servers equal to change_servers is refused; the message names their difference.
		configuration.remove_servers = configuration.change_servers;
		assertRefused(configuration, "change_servers - remove_servers");

		configuration.remove_servers = 0;
		// A minimum one above the maximum is refused.
		configuration.servers_count_min = configuration.servers_count_max + 1;
		assertRefused(configuration, "servers_count_min");
	}

	@Test
	public void failedNginxReconfigurationIsTriedAgain() {
		Configuration configuration = new Configuration();
		configuration.loadConfiguration();
		// A key file that does not exist makes the secure shell step fail.
		configuration.private_key = "no_such_key";
		configuration.instances.add(new Instance("unknown", "127.0.0.50", Instance.Role.NGINX, 0, configuration));

		configuration.reconfigure_nginx = true;
		configuration.reconfigureNginx(); // no ssh server answers with this key
		// The flag stays set after the failure, so the reconfiguration is tried again later.
		assertTrue(configuration.reconfigure_nginx);

		// With secure shell off, checkConfigurationErrors clears the pending flag.
		configuration.use_secure_shell = false;
		configuration.checkConfigurationErrors();
		assertEquals(false, configuration.reconfigure_nginx);
	}
}
