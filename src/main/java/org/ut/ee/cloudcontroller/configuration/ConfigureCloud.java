/*
 * Copies configuration files to servers with scp and reloads their service over ssh, choosing the
 * files by each server's role. Both constructors do all the work at once: the first handles every
 * instance in the configuration, the second a single instance, regenerating the IP-substituted
 * templates first if it is an Apache server. Each command runs through Processes.cmd and finishes
 * before the next starts. Any failure clears the shared success flag, which callers read after
 * construction. Files taken from output/ must already have been generated by Configuration's
 * prepare methods.
 */
package org.ut.ee.cloudcontroller.configuration;

import java.io.File;
import java.io.IOException;

import org.ut.ee.cloudcontroller.data.Configuration;
import org.ut.ee.cloudcontroller.data.Instance;
import org.ut.ee.cloudcontroller.utils.Processes;

// uploads the configuration files to the servers over ssh and reloads their services
public class ConfigureCloud {
	Configuration configuration;
	/**
	 * Starts true and is only ever set to false, so after construction it is true only if every
	 * command for every configured instance exited with 0.
	 */
	public boolean success = true; // false when any command failed
	
	// no host key or password prompts
	String ssh_options = "-o StrictHostKeyChecking=no -o UserKnownHostsFile=/dev/null -o BatchMode=yes -o LogLevel=ERROR -i ";
	
	public ConfigureCloud(Configuration configuration) {
		this.configuration = configuration;
		
		for (Instance instance: configuration.instances) {
			configure(instance);
		}
	}
	
	public ConfigureCloud(Configuration configuration, Instance instance) {
		this.configuration = configuration;
		
		// Rewrites the output copies of the mediawiki and load generator templates with the
		// current memcached and nginx addresses before the mediawiki file is uploaded.
		if (instance.role == Instance.Role.APACHE) {
			configuration.prepareIPSettings(); // server added during the experiment gets the current files
		}
		configure(instance);
	}
	
	private void configure(Instance instance) {
		// Returning here leaves success true, so callers treat a skipped upload as a successful
		// one.
		if (!configuration.use_secure_shell) {
			System.err.println("use_secure_shell setting is set to false and therefore no configuration is going to be uploaded to " + instance.private_ip);
			return;
		}
		
		System.out.println("Configuring " + instance.role + " " + instance.private_ip);
		
		switch (instance.role) {
		case NGINX:
			// This is the processed copy that prepareNginxServerList wrote under output/ with the
			// same base name as the template.
			upload(instance, "output/" + new File(configuration.nginx_configuration).getName(), "/etc/nginx/nginx.conf");
			remote(instance, "service nginx reload");
			break;
		case APACHE:
			upload(instance, "output/" + new File(configuration.mediawiki_configuration).getName(), "/var/www/mediawiki/LocalSettings.php");
			// The apache and php files are uploaded straight from their configured paths, without
			// token replacement.
			upload(instance, configuration.apache_configuration, "/etc/apache2/sites-enabled/000-default.conf");
			upload(instance, configuration.php_configuration, "/etc/php/8.2/apache2/php.ini");
			remote(instance, "service apache2 reload");
			break;
		default:
			break; // memcached needs no files
		}
	}
	
	private void upload(Instance instance, String file, String destination) {
		execute(instance, "scp " + ssh_options + configuration.private_key + " " + file + " " + configuration.user + "@" + instance.private_ip + ":" + destination);
	}
	
	private void remote(Instance instance, String command) {
		execute(instance, "ssh " + ssh_options + configuration.private_key + " " + configuration.user + "@" + instance.private_ip + " " + command);
	}
	
	private void execute(Instance instance, String command) {
		try {
			Process p = Processes.cmd(command);
			
			// Processes.cmd has already waited for the process, so exitValue returns the finished
			// exit code.
			if (p.exitValue() != 0) {
				success = false;
				System.err.println("Configuring " + instance.private_ip + " failed: " + command);
			}
		} catch (IOException | InterruptedException e) {
			success = false;
			System.err.println("Configuring " + instance.private_ip + " failed: " + command);
			e.printStackTrace();
		}
	}
}
