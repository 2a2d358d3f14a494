/*
 * Reads settings from configuration.ini in the working directory into the Configuration object
 * passed in. load skips comment and very short lines and hands each remaining line, split on
 * single spaces, to parseConfiguration, which matches the first column against known keys and
 * converts the second to a string, int or boolean field; keys absent from the file leave their
 * fields untouched.
 */
package org.ut.ee.cloudcontroller.data;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

//helper class loading information from configuration file
public class LoadConfiguration {
	protected final String configuration_file = "configuration.ini";
	Configuration configuration;
	
	public LoadConfiguration(Configuration configuration){this.configuration = configuration; }
	
	public void load(){
		try{		
			BufferedReader reader = new BufferedReader(new FileReader(configuration_file));
			// i counts every line read, comments included, so error messages give the file's real
			// line number.
			String line; int i=0;
			
			while((line=reader.readLine())!= null){
				i++;
				if(!line.startsWith("#") && line.length()>2){					
					// A doubled space between key and value yields an empty middle column, so the
					// line fails the two-column check.
					String[] col = line.split(" ");
					parseConfiguration(col, i);
				}
			}
			reader.close();
		}catch (IOException e){
			// An I/O failure stops reading; settings parsed before it stay applied and the rest
			// keep their previous values.
			System.err.println("Cannot read configuration file " + configuration_file + ", using default parameters");
		}
	}
	
	public void parseConfiguration(String[] col, int i){
		
		// Example: "servers_count_max 10" gives two columns and sets servers_count_max to 10,
		// while "key a b" has three and is reported with its line number.
		if(col.length==2){
			if(col[0].equals("instance_ami_id")){
				configuration.instance_ami_id = col[1];
			}
			else if(col[0].equals("server_type")){
				configuration.server_type = col[1];
			}
			else if(col[0].equals("key")){
				configuration.key = col[1];
			}
			else if(col[0].equals("gather_nginx_arrival_rate")){
				// Integer.parseInt throws NumberFormatException on a non-numeric value, which load
				// does not catch, so it ends loading and reaches the caller.
				configuration.gather_nginx_arrival_rate = Integer.parseInt(col[1]);
			}
			else if(col[0].equals("gather_statistics")){
				configuration.gather_statistics = Integer.parseInt(col[1]);
			}
			else if(col[0].equals("change_servers")){
				configuration.change_servers = Integer.parseInt(col[1]);
			}
			else if(col[0].equals("remove_servers")){
				configuration.remove_servers = Integer.parseInt(col[1]);
			}
			else if(col[0].equals("check_requested_servers")){
				configuration.check_requested_servers = Integer.parseInt(col[1]);
			}
			else if(col[0].equals("credential")){
				configuration.credential = col[1];
			}
			else if(col[0].equals("server_weight")){
				configuration.server_weight = Integer.parseInt(col[1]);
			}
			else if(col[0].equals("nginx_configuration")){
				configuration.nginx_configuration = col[1];
			}
			else if(col[0].equals("mediawiki_configuration")){
				configuration.mediawiki_configuration = col[1];
			}
			else if(col[0].equals("apache_configuration")){
				configuration.apache_configuration = col[1];
			}
			else if(col[0].equals("php_configuration")){
				configuration.php_configuration = col[1];
			}
			else if(col[0].equals("loadgenerator")){
				configuration.loadgenerator = col[1];
			}
			else if(col[0].equals("predefined_servers")){
				configuration.predefined_servers = col[1];
			}
			else if(col[0].equals("private_key")){
				configuration.private_key = col[1];
			}
			else if(col[0].equals("user")){
				configuration.user = col[1];
			}
			else if(col[0].equals("use_autoconfiguration")){
				// Boolean.parseBoolean yields true only for "true" in any letter case; any other
				// text sets false.
				configuration.use_autoconfiguration = Boolean.parseBoolean(col[1]);
			}
			else if(col[0].equals("use_secure_shell")){
				configuration.use_secure_shell = Boolean.parseBoolean(col[1]);
			}
			else if(col[0].equals("experiment_length")){
				configuration.experiment_length = Integer.parseInt(col[1]);
			}
			else if(col[0].equals("service_time")){
				configuration.service_time = Integer.parseInt(col[1]);
			}
			else if(col[0].equals("servers_count_min")){
				configuration.servers_count_min = Integer.parseInt(col[1]);
			}
			else if(col[0].equals("servers_count_max")){
				configuration.servers_count_max = Integer.parseInt(col[1]);
			}
			else if(col[0].equals("server_max_fails")){
				configuration.server_max_fails = Integer.parseInt(col[1]);
			}
			else if(col[0].equals("server_fail_timeout")){
				configuration.server_fail_timeout = Integer.parseInt(col[1]);
			}
			else if(col[0].equals("sleep_precisision")){
				configuration.sleep_precisision = Integer.parseInt(col[1]);
			}
			else {
				// An unrecognised key is reported and skipped; the remaining lines still load.
				System.err.println(getClass().getName()+": Unknown parameter "+ col[0]);
			}
			
		}
		else {
			System.err.println(getClass().getName()+": Cannot parse configuration file line "+i+": "+col[0]);
		}
	}
}
