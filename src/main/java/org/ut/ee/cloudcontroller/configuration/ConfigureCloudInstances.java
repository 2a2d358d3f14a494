/*
 * Assigns roles to the servers the cloud pool reports as running and writes them to the predefined
 * servers file. The nginx line comes from the instances already loaded into the configuration, so
 * an NGINX instance must be present there. Every running cloud server follows on its own line. If
 * no server is running, the method throws before the file is opened.
 */
package org.ut.ee.cloudcontroller.configuration;

import java.util.ArrayList;

import org.ut.ee.cloudcontroller.amazon_ec2.CloudServer;
import org.ut.ee.cloudcontroller.data.Configuration;
import org.ut.ee.cloudcontroller.data.Instance;
import org.ut.ee.cloudcontroller.data.Writer;

// assigns roles to the running servers of the cloud and writes them to the server file
public class ConfigureCloudInstances {
	
	public ConfigureCloudInstances(Configuration configuration) throws Exception {
		ArrayList<CloudServer> servers = new ArrayList<CloudServer>();
		
		for (CloudServer server: configuration.cloud_pool.fetchServers()) {
			if (server.status == Instance.Status.RUNNING) {
				servers.add(server);
			}
		}
		
		if (servers.isEmpty()) {
			throw new Exception("No running servers in the cloud to assign roles to");
		}
		
		Writer writer = new Writer(configuration.predefined_servers);
		writer.writeLine(Instance.Role.NGINX + " " + configuration.findFirstInstance(Instance.Role.NGINX).private_ip);
		
		// first server runs memcached, the others Apache
		for (int i = 0; i < servers.size(); i++) {
			// For example, with three running servers, index 0 becomes MEMCACHED and indexes 1 and
			// 2 become APACHE; a single server gives no APACHE line.
			Instance.Role role = (i == 0 ? Instance.Role.MEMCACHED : Instance.Role.APACHE);
			
			writer.writeLine(role + " " + servers.get(i).private_ip);
			System.out.printf(" -> assigned %s to server with ip '%s' and id '%s'\n", role, servers.get(i).private_ip, servers.get(i).instance_id);
		}
		
		writer.close();
	}
}
