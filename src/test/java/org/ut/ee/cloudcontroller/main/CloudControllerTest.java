package org.ut.ee.cloudcontroller.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.ut.ee.cloudcontroller.TestServers.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ut.ee.cloudcontroller.metrics.OptimalMetrics;
import org.ut.ee.cloudcontroller.utils.Processes;

import com.sun.net.httpserver.HttpServer;

// runs the controller as a user does, from its start in a working folder of its own
public class CloudControllerTest {
	/**
	 * JUnit creates a new folder for each test and deletes it afterwards, so runs never see each
	 * other's output.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The secure shell and autoconfiguration are off, the experiment lasts 4, and each gathering
	 * period is 1, so a run ends quickly without contacting real machines.
	 */
	String settings = "instance_ami_id ami-test\nkey test-key\nserver_type t2.micro\ncredential " + CREDENTIAL + "\n"
		+ "nginx_configuration " + PROJECT + "/templates/nginx.conf\nmediawiki_configuration " + PROJECT + "/templates/LocalSettings.php\n"
		+ "apache_configuration " + PROJECT + "/templates/apache.conf\nphp_configuration " + PROJECT + "/templates/php.ini\n"
		+ "loadgenerator " + PROJECT + "/templates/loadgenerator.urls\nuse_secure_shell false\nuse_autoconfiguration false\n"
		+ "experiment_length 4\ngather_nginx_arrival_rate 1\ngather_statistics 1\nchange_servers 3\nremove_servers 1\n"
		+ "check_requested_servers 1\nservers_count_min 1\nservers_count_max 4\n";

	/**
	 * A null server list writes no servers.txt. The child JVM gets the test classpath and must
	 * exit within 60 seconds, or the assert fails.
	 */
	String run(String servers, String... args) throws Exception {
		File dir = folder.getRoot();
		write(new File(dir, "configuration.ini"), settings);
		if (servers != null) write(new File(dir, "servers.txt"), servers);

		List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), CloudController.class.getName()));
		command.addAll(Arrays.asList(args));
		// The error stream is merged into the same log, so the returned text holds both outputs in
		// order.
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return read(new File(dir, "log"));
	}

	List<String> lines(String file) throws Exception {
		return Files.readAllLines(new File(folder.getRoot(), file).toPath());
	}

	@Test
	public void experimentGathersStatisticsAndPacksOutput() throws Exception {
		AtomicLong requests = new AtomicLong(1000);
		HttpServer nginx = nginxStatus("127.0.0.50", 80, requests);
		AtomicLong counter = new AtomicLong();
		// Each agent answer adds 1000 to received bytes, and sent is twice that total.
		ServerSocket agent = serve("127.0.0.50", 5555, () -> agentAnswer(counter.addAndGet(1000), 2 * counter.get(), 10, 20));
		// memcached is asked once a second: 100 requests a second at nginx
		ServerSocket memcached = serve("127.0.0.50", 11211, () -> "STAT curr_connections 7\r\nSTAT cmd_get " + requests.addAndGet(100) + "\r\nEND\r\n");
		try {
			String log = run("NGINX 127.0.0.50\nMEMCACHED 127.0.0.50\nAPACHE 127.0.0.50\n");

			// the rate's whole seconds depend on the clock, so the count is checked against OptimalMetrics for the printed rate
			Matcher rate = Pattern.compile("Calculating arrivals ([0-9.]+) rps\n(?:.*\n)*? -> metrics servers needed (\\d+)").matcher(log);
			assertTrue(log, rate.find());
			assertTrue(Double.parseDouble(rate.group(1)) >= 50);
			// The expected count is OptimalMetrics for the printed rate cut to an int, capped at
			// servers_count_max 4; e.g. 99.7 rps is checked as 99.
			assertEquals(Math.min(4, new OptimalMetrics(35).calculateServers((int) Double.parseDouble(rate.group(1)), 0)), Integer.parseInt(rate.group(2)));
			// A line holds a number and then a rate with three decimals and a nonzero whole part.
			assertTrue(lines("output/nginx.txt").stream().anyMatch(l -> l.matches("[0-9.]+ [1-9][0-9]*\\.\\d{3} .*")));
			// The 7 comes from the stub's curr_connections.
			assertTrue(lines("output/memcached.txt").stream().anyMatch(l -> l.matches("[0-9.]+ 7 \\d+ null.*")));
			// The CPU and memory figures are agentAnswer's fixed values; disk reads and writes
			// never change, so sda shows zero diffs.
			assertTrue(lines("output/apache_127.0.0.50.txt").stream().anyMatch(l -> l.matches("\\d+ 5\\.00 0\\.00 4\\.00 1\\.00 0\\.00 90\\.00 10\\.00 700 300 10 20 300 800 200 .* sda 10 20 0 0 ")));
			// The output is packed into an output_*.tar.gz archive in the working folder.
			assertTrue(Arrays.stream(folder.getRoot().list()).anyMatch(f -> f.matches("output_.*\\.tar\\.gz")));
		} finally {
			nginx.stop(0);
			agent.close();
			memcached.close();
		}
	}

	@Test
	public void configurePreparesFilesWithTheServersAddresses() throws Exception {
		String log = run("NGINX 127.0.0.50\nMEMCACHED 127.0.0.51\nAPACHE 127.0.0.52\nAPACHE 127.0.0.53\n", "--configure");

		// The log says nothing will be uploaded to the Apache server.
		assertTrue(log, log.contains("no configuration is going to be uploaded to 127.0.0.52"));
		// One upstream server line per Apache server, two here.
		assertEquals(2, lines("output/nginx.conf").stream().filter(l -> l.startsWith("server ")).count());
		assertTrue(read(new File(folder.getRoot(), "output/nginx.conf")).contains("server 127.0.0.53 weight=1 max_fails=3 fail_timeout=30;"));
		// The memcached address is written with port 11211.
		assertTrue(read(new File(folder.getRoot(), "output/LocalSettings.php")).contains("\"127.0.0.51:11211\""));
		assertTrue(read(new File(folder.getRoot(), "output/loadgenerator.urls")).contains("http://127.0.0.50/"));
	}

	@Test
	public void configureAutoAssignsRolesToTheCloudsRunningServers() throws Exception {
		new File(System.getenv("EC2_STATE")).delete();
		// Starts three instances with the stub cloud tools, via bash, after sourcing the
		// credential.
		Processes.cmd("source " + CREDENTIAL + " && ec2-run-instances ami-test -n 3 -k test-key --instance-type t2.micro");

		// No server list is written, so --auto must produce servers.txt itself.
		run(null, "--configure", "--auto");

		// The written list holds four lines in this order, one NGINX, one MEMCACHED and two
		// APACHE.
		assertEquals(Arrays.asList("NGINX 127.0.0.1", "MEMCACHED 127.0.0.4", "APACHE 127.0.0.5", "APACHE 127.0.0.6"), lines("servers.txt"));
		assertTrue(read(new File(folder.getRoot(), "output/nginx.conf")).contains("server 127.0.0.6 weight="));
	}
}
