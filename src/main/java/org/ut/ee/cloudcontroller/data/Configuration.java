/*
 * Holds the experiment settings with their defaults, which loadConfiguration overwrites, and the
 * list of known instances. loadServers fills that list from the server file, and testConfiguration
 * checks it together with the periods. The prepare methods copy templates into output/ with tokens
 * replaced by current addresses, so loadConfiguration must run first to create that directory. The
 * reconfigure_nginx flag links reconfigureNginx and checkConfigurationErrors: it stays set until
 * an nginx upload succeeds, so every later check retries it.
 */
package org.ut.ee.cloudcontroller.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.ut.ee.cloudcontroller.amazon_ec2.CloudPool;
import org.ut.ee.cloudcontroller.configuration.ConfigureCloud;
import org.ut.ee.cloudcontroller.metrics.Metrics;

// settings of the experiment and the servers of the cloud
public class Configuration {
	public ArrayList<Instance> instances = new ArrayList<Instance>();
	public CloudPool cloud_pool = new CloudPool(this);
	public Metrics metrics = null;
	
	// amazon EC2
	public String instance_ami_id = "", server_type = "m1.medium", key = "", credential = "";
	public String region = "us-east-1", availability_zone = "us-east-1a";
	
	// files
	public String predefined_servers = "servers.txt";
	public String nginx_configuration = "", mediawiki_configuration = "", apache_configuration = "", php_configuration = "", loadgenerator = "";
	public String private_key = "", user = "root";
	public boolean use_autoconfiguration = false, use_secure_shell = true;
	
	// periods in seconds
	public int experiment_length = 3600, gather_nginx_arrival_rate = 60, gather_statistics = 60;
	public int change_servers = 3600, remove_servers = 300, check_requested_servers = 60;
	public int sleep_precisision = 100; // in ms
	
	// servers
	public int service_time = 35; // in ms
	public int servers_count_min = 1, servers_count_max = 10, servers_count = 0, prev_servers = 0;
	public int server_weight = 1, server_max_fails = 3, server_fail_timeout = 30;
	
	public long experiment_start = 0, cool_down_timer = 0;
	public boolean reconfigure_nginx = false;
	
	public void loadConfiguration(){
		new LoadConfiguration(this).load();
		// prepareFile writes into output/, so the directory must exist before any template is
		// prepared.
		new File("output").mkdirs();
	}
	
	// ROLE PRIVATE_IP on each line
	public void loadServers() throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(predefined_servers));
		String line;
		
		while((line=reader.readLine())!= null){
			if(!line.startsWith("#") && line.trim().length()>0){
				String[] col = line.trim().split("\\s+");
				instances.add(new Instance("unknown", col[1], Instance.Role.valueOf(col[0].toUpperCase()), System.currentTimeMillis(), this));
			}
		}
		reader.close();
	}
	
	/**
	 * Returns the first match in list order, or null if no instance has the role, whatever its
	 * status.
	 */
	public Instance findFirstInstance(Instance.Role role){
		for(Instance instance : instances)
			if(instance.role == role)
				return instance;
		return null;
	}
	
	public int getInstancesRunning(Instance.Role role){
		int count = 0;
		for(Instance instance : instances)
			if(instance.role == role && instance.status == Instance.Status.RUNNING)
				count++;
		return count;
	}
	
	public void testConfiguration() throws Exception {
		if(findFirstInstance(Instance.Role.NGINX) == null)
			throw new Exception("No NGINX server in " + predefined_servers);
		
		testPeriod("gather_nginx_arrival_rate", gather_nginx_arrival_rate);
		testPeriod("gather_statistics", gather_statistics);
		testPeriod("change_servers", change_servers);
		// The removal period must be shorter than the change period; with the defaults, 3600 - 300
		// = 3300 passes.
		testPeriod("change_servers - remove_servers", change_servers - remove_servers);
		testPeriod("check_requested_servers", check_requested_servers);
		
		if(servers_count_min > servers_count_max)
			throw new Exception("servers_count_min " + servers_count_min + " is larger than servers_count_max " + servers_count_max);
	}
	
	private void testPeriod(String name, int seconds) throws Exception {
		if(seconds <= 0)
			throw new Exception(name + " must be positive, is " + seconds);
	}
	
	// nginx configuration with the running Apache servers in place of #SERVERS#
	public void prepareNginxServerList(){
		String servers = "";
		for(Instance instance : instances)
			if(instance.role == Instance.Role.APACHE && instance.status == Instance.Status.RUNNING)
				servers += String.format("server %s weight=%d max_fails=%d fail_timeout=%d;\n", 
						instance.private_ip, server_weight, server_max_fails, server_fail_timeout);
		
		prepareFile(nginx_configuration, "#SERVERS#", servers);
	}
	
	public void prepareIPSettings(){
		Instance memcached = findFirstInstance(Instance.Role.MEMCACHED);
		
		prepareFile(mediawiki_configuration, "#MEMCACHED#", memcached == null ? "" : memcached.private_ip);
		// Assumes an NGINX instance exists, which testConfiguration checks; a missing memcached
		// server leaves its token empty instead.
		prepareFile(loadgenerator, "#NGINX#", findFirstInstance(Instance.Role.NGINX).private_ip);
	}
	
	// copies the template to output/ with the token replaced
	private void prepareFile(String template, String token, String value){
		try {
			// String.replace substitutes every occurrence of the token. A read failure only logs,
			// leaving any earlier output file in place.
			String content = new String(Files.readAllBytes(Paths.get(template)));
			Writer writer = new Writer("output/" + new File(template).getName());
			writer.write(content.replace(token, value));
			writer.close();
		}
		catch (IOException e){
			System.err.println("Cannot read template " + template);
		}
	}
	
	public void reconfigureNginx(){
		if(reconfigure_nginx){
			prepareNginxServerList();
			// The flag stays true when any upload or reload command failed, so
			// checkConfigurationErrors tries again on its next call.
			reconfigure_nginx = !new ConfigureCloud(this, findFirstInstance(Instance.Role.NGINX)).success;
		}
	}
	
	// tries again what failed before
	public void checkConfigurationErrors(){
		if(reconfigure_nginx){
			System.out.println("Reconfiguring nginx again, previous attempt failed");
			reconfigureNginx();
		}
	}
}
