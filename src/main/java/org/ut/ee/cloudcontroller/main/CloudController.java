/*
 * Drives a timed scaling experiment. main turns command-line flags into a CloudController whose
 * constructor does all the work: it loads configuration, then either pushes a new cloud
 * configuration and exits, or runs a control loop until experiment_length seconds pass. Each new
 * second calls gatherArrivalRate, gatherStatistics, removeServers and addServers in that order,
 * and each acts only when current_time hits its own period from the shared Configuration.
 * removeServers computes and clamps servers_count from nginx arrivals; addServers later acts on
 * that value and stores it in prev_servers for the next calculation. After the loop, instances are
 * closed, graphs are drawn from output/ and the results are archived with tar.
 */
package org.ut.ee.cloudcontroller.main;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.ut.ee.cloudcontroller.configuration.ConfigureCloud;
import org.ut.ee.cloudcontroller.configuration.ConfigureCloudInstances;
import org.ut.ee.cloudcontroller.data.Configuration;
import org.ut.ee.cloudcontroller.data.Instance;
import org.ut.ee.cloudcontroller.data.InstanceMemcached;
import org.ut.ee.cloudcontroller.data.InstanceNginx;
import org.ut.ee.cloudcontroller.metrics.OptimalMetrics;
import org.ut.ee.cloudcontroller.utils.GnuPlot;
import org.ut.ee.cloudcontroller.utils.Ping;
import org.ut.ee.cloudcontroller.utils.Processes;
import org.ut.ee.cloudcontroller.utils.TimeConverter;

public class CloudController {
	Configuration configuration = new Configuration();

	/**
	 * Seconds elapsed since experiment_start. prev_time holds the previous iteration's value so
	 * the loop can tell when a new second begins.
	 */
	long current_time = 0, prev_time = 0;
	InstanceNginx nginx = null;
	InstanceMemcached memcached = null;
	//TODO: configurational parameters
	//- servers
	//- cloud settings
	//- artillery nodes
	
	public static void main(String[] args) {
		// Only "--configure" as the first argument enables configuration mode, and "--auto" counts
		// only as the second argument after it. Any other arguments are ignored.
		boolean make_configuration = false, auto_configuration = false;
		if (args.length >= 1 && args[0].equals("--configure")) {
			make_configuration = true;
			
			if (args.length > 1 && args[1].equals("--auto")){
				auto_configuration = true;
			}
		}
		
		// runs cloud controller
		new CloudController(make_configuration, auto_configuration);
	}
	
	/**
	 * Construction does not return until the experiment finishes, and configuration mode ends the
	 * process with System.exit(0).
	 */
	public CloudController(boolean make_configuration, boolean auto_configuration) {		
		System.out.println("Cloud controller started!");

		// loading configuration
		initialize(auto_configuration);
		
		// starting configuration changes
		if (make_configuration) {
			if (auto_configuration) {
				System.out.println("Automatically assigning the servers");
				
				try {
					new ConfigureCloudInstances(configuration); // assigns servers
					// Clearing first discards the instance list built in initialize before
					// loadServers fills it again.
					configuration.instances.clear();
					
					configuration.loadServers(); // loads new servers to configuration instances (with appropriate roles)
				}
				catch (Exception e) {
					System.err.println("Cannot automatically assign the servers");
					e.printStackTrace();
				} 
			}
			
			// Runs even if automatic assignment failed, using whatever instances are loaded at
			// that point.
			configuration.prepareIPSettings();
			configuration.prepareNginxServerList();
			System.out.println("Configuration started");
			new ConfigureCloud(configuration); // upload all the configuration notes 
			
			System.exit(0);
		}
		
		if (configuration.use_autoconfiguration) {
			// initializing cloud
			configuration.cloud_pool.checkAdditionalApacheServers();
		}
		
		memcached = new InstanceMemcached(configuration.findFirstInstance(Instance.Role.MEMCACHED), configuration);
		nginx = new InstanceNginx(configuration.findFirstInstance(Instance.Role.NGINX), configuration);
		nginx.measureArrivals(); // sets prev_accepted for each serverHelper
		nginx.measureArrivalsForEachHour();
		
		//TODO: Running experiment
		System.out.println("Starting experiment for " + TimeConverter.convertFromSeconds(configuration.experiment_length));
		// The start time is taken after all setup, so setup time does not count toward
		// experiment_length.
		configuration.experiment_start = System.currentTimeMillis();
		
		// TODO: add function to show remaining time
		while (System.currentTimeMillis() - configuration.experiment_start < configuration.experiment_length * 1000L) {
			// steps records the last stage started, so the error message shows where the tick
			// failed. For example, steps 3 means arrival rate and statistics completed and
			// removeServers threw.
			int steps = 0;
			
			prev_time = current_time;
			current_time = (System.currentTimeMillis() - configuration.experiment_start) / 1000;
			
			// The loop sleeps sleep_precisision milliseconds and may pass here several times per
			// second; this check runs the stages at most once per whole second. At start both
			// values are 0, so second 0 is skipped. If one iteration spans more than a second, the
			// scheduled tasks of the skipped seconds do not run.
			if (current_time != prev_time) {
				try {					
					steps = 1;
					gatherArrivalRate();
					
					steps = 2;
					gatherStatistics();
					
					steps = 3;
					// removeServers and addServers never act in the same second: addServers
					// requires current_time to be a multiple of change_servers, and removeServers
					// excludes that case.
					removeServers();
					
					steps = 4;
					addServers(); // decides to add servers
					
					steps = 5;
					// Pending cloud requests are polled only every check_requested_servers
					// seconds, and only when some are outstanding.
					if (configuration.use_autoconfiguration && current_time % configuration.check_requested_servers == 0) {
						if (configuration.cloud_pool.pending > 0) {
							configuration.cloud_pool.checkPendingServers();
						}
					}
				} catch (Exception e) {
					System.err.println("Error somewhere in the cloud controller, skipping some steps, steps done: " + steps);
					e.printStackTrace();
				}
			}
	
			try {
				Thread.sleep(configuration.sleep_precisision);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		System.out.println(" -> END of the experiment");
		
		for (Instance i: configuration.instances) {
			i.close();
		}
		
		nginx.close();
		memcached.close();
		
		// by default drawing graphs
		//TODO: add argument to avoid drawing the graphs
		drawGraphs();
		
		try {
			// packing output to the output archive
			String DATE_FORMAT_NOW = "yyyy_MM_dd_HH_mm_ss";
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
			// The archive name includes the finishing time to the second, so separate runs produce
			// separately named archives.
			Processes.cmd("tar cvzf output_" + sdf.format(cal.getTime()) + ".tar.gz output/ configuration.ini servers.txt");
			System.out.println("output folder packed into output.tar.gz");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void gatherArrivalRate() {
		// Runs every gather_nginx_arrival_rate seconds, then checks the configuration right after
		// the new measurement.
		if (current_time % configuration.gather_nginx_arrival_rate == 0) {
			System.out.println("[" + current_time +"] Gathering arrival rate");
			
			nginx.measureArrivals(); // sets prev_accepted for each serverHelper
			
			configuration.checkConfigurationErrors();
		}
	}
	
	public void gatherStatistics() {
		if (current_time % configuration.gather_statistics == 0) {
			System.out.println("[" + current_time + "/" + configuration.experiment_length + "] Gathering statistics");
			
			// Only RUNNING instances are sampled; other instances write nothing this round.
			for (Instance i: configuration.instances) {
				if (i.status == Instance.Status.RUNNING) {
					i.gatherStatistics();
				}
			}
			
			gatherPings();
			memcached.gatherMemcachedStatistics();
		}
	}
	
	public void addServers() {
		// Runs every change_servers seconds. It only requests servers, never removes them, and
		// compares the servers_count last set by removeServers against running APACHE instances.
		if (current_time % configuration.change_servers == 0) {
			System.out.println("[" + current_time + "] Adding servers");
			
			int servers_running = configuration.getInstancesRunning(Instance.Role.APACHE);
			
			if (configuration.servers_count > servers_running) {
				System.out.printf(
					" -> metrics_adding %d servers to the list (running: %d)\n",
					configuration.servers_count - servers_running, servers_running
				);
				
				if (configuration.use_autoconfiguration) {
					configuration.cloud_pool.requestNewServers(configuration.servers_count - servers_running);
				} else {
					System.err.println("use_autoconfiguration setting is set to false and therefore no servers is going to be added");
				}
			}
			
			// prev_servers becomes the previous-count argument of the next calculateServers call.
			if (configuration.servers_count != configuration.prev_servers) {
				configuration.prev_servers = configuration.servers_count;
			}
		}
	}

	public void removeServers() {
		long current = current_time % configuration.change_servers;
		
		// Fires remove_servers seconds before each add step. For example, with change_servers 600
		// and remove_servers 60, the divisor is 540: the remainder is 540 at seconds 540 and 1140,
		// so this runs there. A remainder of 0 is excluded by the first condition.
		if (current_time % configuration.change_servers != 0 && current % (configuration.change_servers - configuration.remove_servers) == 0) {
			System.out.println("[" + current_time + "] Calculating arrival rate and removing servers");
			
			double arrivals = nginx.measureArrivalsForEachHour();
			
			System.out.printf("Calculating arrivals %.3f rps\n", arrivals);
			// The cast drops the fraction, so 12.9 rps is passed as 12.
			configuration.servers_count = configuration.metrics.calculateServers((int)arrivals, configuration.prev_servers);
			
			// The maximum is applied before the minimum, so if servers_count_min exceeds
			// servers_count_max the result is servers_count_min.
			if (configuration.servers_count > configuration.servers_count_max) {
				System.out.printf(
					" -> metrics_limitation we exceed the limitation, setting to maximum from %d servers to %d servers\n",
					configuration.servers_count, configuration.servers_count_max
				);
				
				configuration.servers_count = configuration.servers_count_max;
			}
			
			if (configuration.servers_count < configuration.servers_count_min) {
				System.out.printf(
					" -> metrics_limitation we are running lower number servers than needed, setting to minimum from %d servers to %d servers\n",
					configuration.servers_count, configuration.servers_count_min
				);
				
				configuration.servers_count = configuration.servers_count_min;
			}
			
			System.out.printf(
				" -> metrics servers needed %d previously %d servers\n", 
				configuration.servers_count, configuration.prev_servers
			);
			
			int servers_running = configuration.getInstancesRunning(Instance.Role.APACHE);
	
			if (configuration.servers_count < servers_running) {
				System.out.printf(
					" -> metrics_removing %d servers from the list (running: %d)\n",
					servers_running - configuration.servers_count, servers_running
				);
				
				if (configuration.use_autoconfiguration) {
					configuration.cloud_pool.removeServers(servers_running - configuration.servers_count);
				} else {
					System.err.println("use_autoconfiguration setting is set to false and therefore no servers is going to be removed");
				}
			}
		}
	}
	
	public void gatherPings() {
		// sends pings to all serverHelpers and writes it to the files
		Thread ping;
		
		// Each running instance gets its own Ping thread. The threads are started and not waited
		// on, so gatherStatistics continues at once.
		for (Instance i: configuration.instances) {
			if (i.status == Instance.Status.RUNNING) {
				ping = new Ping(i);
				ping.start();
			}
		}
	}
	
	public void initialize(boolean auto_configuration) {
		System.out.println("Loading configuration file");
		configuration.loadConfiguration(); // loads configuration settings
		
		// loads servers
		System.out.println("Loading server file");
		try {
			if (auto_configuration) {
				Instance nginx = new Instance(
					"unknown", 
					"127.0.0.1",
					Instance.Role.NGINX,
					System.currentTimeMillis(),
					configuration
				);
				
				configuration.instances.add(nginx);
			} else {
				configuration.loadServers();
			}
		} catch (Exception e) {
			System.err.println("Cannot load servers from file");
			e.printStackTrace();
			// Any failure while loading servers ends the process with exit code -1, as does a
			// failed testConfiguration below.
			System.exit(-1);
		}
				
		// testing loaded settings
		System.out.println("Testing configuration");
		try {
			configuration.testConfiguration();
		} catch (Exception e) {
			System.err.println("testConfiguration() failed, exiting the program");
			e.printStackTrace();
			System.exit(-1);
		}
		
		System.out.println("Setting up metrics algorithm to determine the count of servers needed");
		// removeServers later uses this object to turn measured arrival rates into a server count.
		configuration.metrics = new OptimalMetrics(configuration.service_time);
	}
	
	private void drawGraphs() {
		// Draw servers and global graphs, skipping "memcached.txt" and "nginx.txt"
		File folder = new File("output/");
		for (File file : folder.listFiles()) {
			// The contains check matches ".txt" anywhere in the name, not only at the end.
			if (
				!file.getName().equals("memcached.txt") && 
				!file.getName().equals("nginx.txt") && 
				file.getName().contains(".txt")
			) {
				new GnuPlot(file.getName());
			}
		}
	}
}
