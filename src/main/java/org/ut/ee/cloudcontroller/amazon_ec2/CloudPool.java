/*
 * Runs the EC2 command line tools as shell commands, reads their tab-separated output and keeps
 * the shared configuration.instances list and the pending counter in step with what the cloud
 * reports. fetchServers lists instances built from the configured key and image and recounts
 * pending servers. checkPendingServers and checkAdditionalApacheServers use that listing to mark
 * pending Apache instances as running or to take in unknown ones, then hand them to
 * ConfigureCloud. requestNewServers, removeServers and setServers start or terminate instances
 * within servers_count_min and servers_count_max. Changes to the instance list set
 * reconfigure_nginx and call reconfigureNginx.
 */
package org.ut.ee.cloudcontroller.amazon_ec2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.ut.ee.cloudcontroller.configuration.ConfigureCloud;
import org.ut.ee.cloudcontroller.data.Configuration;
import org.ut.ee.cloudcontroller.data.Instance;
import org.ut.ee.cloudcontroller.data.Instance.Role;
import org.ut.ee.cloudcontroller.data.Instance.Status;
import org.ut.ee.cloudcontroller.utils.Processes;

public class CloudPool {

	// Variables
	Configuration configuration;
	/**
	 * fetchServers overwrites this on every output line it reads; requestNewServers and
	 * checkAdditionalApacheServers add to it, and checkPendingServers may restore an earlier
	 * value.
	 */
	public int pending = 0; // servers, that are requested but are not running yet

	/**
	 * Class constructor
	 * 
	 * @param configuration - configuration data
	 */
	public CloudPool(Configuration configuration)
	{
		this.configuration = configuration;
	}

	/**
	 * Fetch from the cloud, which servers are running
	 * 
	 * @return
	 */
	public ArrayList<CloudServer> fetchServers()
	{
		return fetchServers("");
	}

	public void checkPendingServers()
	{
		// Saved before fetchServers, which replaces pending with the cloud's count, so the two can
		// be compared; e.g. 2 before and 1 after means a server left the pending state.
		int prev_pending = pending;
		ArrayList<CloudServer> servers = fetchServers();
		System.out.printf("Checking pending servers, previously there was %d, now %d\n",prev_pending,pending);
		boolean found = false;
		for(CloudServer server: servers)
			if(server.status == Status.RUNNING)
			{
				for(Instance instance: configuration.instances)
					if(instance.role == Role.APACHE && instance.status == Status.PENDING && instance.instance_id.equals(server.instance_id) && !server.private_ip.equals("0.0.0.0") && !server.private_ip.equals(""))
					{
						found = true;
						instance.private_ip = server.private_ip;
						instance.status = server.status;
						System.out.printf("Server %s with ip '%s' and id '%s' has changed his status to %s\n",instance.role.toString(),instance.private_ip,instance.instance_id,instance.status.toString());
						configuration.reconfigure_nginx = true;
						new ConfigureCloud(configuration, instance);
					}
			}
		// Any change in the count reconfigures nginx; if no local instance was marked, pending is
		// set back to the earlier value, so the same change is seen on the next check.
		if(prev_pending != pending)
		{
			configuration.reconfigure_nginx = true;
			configuration.reconfigureNginx();
			if(!found)
				pending = prev_pending;
		}
	}


	/**
	 * Get information, which servers are running using the cloud, 
	 * optionally the user can also give specific ID
	 * 
	 * @param ids - optional IDs 
	 * @return
	 */
	public ArrayList<CloudServer> fetchServers(String ids)
	{

		// VARIABLES
		ArrayList<CloudServer> servers = new ArrayList<CloudServer>();
		// Counts only the kept servers that are PENDING; it is copied into the pending field.
		int tmp_pending = 0;

		try
		{
			// Get the information
			Process p = this.runCommand("ec2-describe-instances" + (ids.equals("") ? "" : " " + ids));
			if(p != null)
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line;
				while((line = reader.readLine()) != null)
				{
					CloudServer server = new CloudServer(line);
					// Only servers started with the configured key pair and AMI are returned or
					// counted.
					if(server.key.equals(configuration.key) && server.image_id.equals(configuration.instance_ami_id))
					{
						servers.add(server);
						if(server.status == Status.PENDING)
							tmp_pending++;
					}
					// Assigned inside the loop, so pending holds the final count only after the
					// whole output is read; if the command prints nothing, pending keeps its old
					// value.
					this.pending = tmp_pending;
				}
			}
			else
				System.err.println("Somehow cannot get process, when running command ec2-describe-instances");
		}
		catch(IOException e)
		{
			System.err.println("Cannot run command ec2-describe-instances or read its output");
			e.printStackTrace();
		}
		catch (InterruptedException e) 
		{
			System.err.println("Running command ec2-describe-instances has been interrupted");
			e.printStackTrace();
		}
		// Errors are only printed, so callers get whatever was collected before the failure,
		// possibly an empty list.
		return servers;
	}

	/**
	 * This method helper class in order to send command to the amazon 
	 * EC2 command line interface.
	 * It uses the user credentials, in order to connect to it.
	 * Returns process object.
	 * 
	 * @param command - command
	 * @return
	 */
	public Process runCommand(String command) throws IOException, InterruptedException
	{
		// The string uses shell syntax: the credential file is sourced first and && runs the EC2
		// command only if sourcing succeeds.
		return Processes.cmd(("source " + this.configuration.credential + " && " + command));
	}


	/**************************************************************************************
	 *                                     STATUS COMMANDS
	 **************************************************************************************/

	/**
	 * Request new servers from the cloud
	 * 
	 * @param servers how many new servers we want
	 */
	public void requestNewServers(int servers)
	{
		int servers_running = configuration.getInstancesRunning(Role.APACHE);
		int requested_servers = servers;
		// Caps the request at the maximum; e.g. max 5, 3 running, 4 asked gives 2 requested, and
		// if 5 are already running the result is 0 and nothing is started.
		if((servers_running + servers) > configuration.servers_count_max)
		{
			requested_servers = configuration.servers_count_max - servers_running;
			System.err.printf("Requesting more servers (%d) than allowed, requesting only %d servers\n", servers, requested_servers);
		}
		if(requested_servers > 0)
		{
			try
			{
				Process p = Processes.cmd(String.format("source %s && ec2-run-instances %s -n %d -k %s --instance-type %s --region %s --availability-zone %s", 
						this.configuration.credential, this.configuration.instance_ami_id, requested_servers, 
						this.configuration.key, this.configuration.server_type, this.configuration.region, this.configuration.availability_zone));
				BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line;
				String[] col;
				boolean found = false;
				Instance instance;
				while((line = reader.readLine()) != null)
				{
					// Each output line starting with INST stands for one started instance, whose
					// id is in column 1.
					if(line.startsWith("INST"))
					{
						found = true;
						// Each started instance resets the cool-down timer to the current time.
						configuration.cool_down_timer = System.currentTimeMillis();
						col = line.split("\t");
						// The id is passed as both of the first two constructor arguments;
						// checkPendingServers later overwrites private_ip once the cloud reports
						// one.
						instance = new Instance(col[1],col[1],Instance.Role.APACHE,System.currentTimeMillis(),configuration);
						instance.status = Status.PENDING;
						instance.removable = true;
						configuration.instances.add(instance);
						System.out.printf(" -> add_server %s pending\n", instance.instance_id);
						// Counted as pending until checkPendingServers or fetchServers sees it
						// running.
						this.pending++;
					}
				}
				if(!found)
					System.err.println("We did not found any instance, while requesting them from the cloud");
			}
			catch(IOException e)
			{
				System.err.println("Cannot run ec2-run-instances command or read its output");
				e.printStackTrace();
			}
			catch (InterruptedException e) 
			{
				System.err.println("Running command ec2-run-instances was interrupted");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Remove servers from the cloud
	 * 
	 * @param servers how many servers are wanted to be removed
	 */
	public void removeServers(int servers)
	{
		int servers_running = configuration.getInstancesRunning(Role.APACHE);
		int removing_servers = servers;
		// Keeps at least the minimum running; e.g. min 2, 3 running, 4 asked gives 1 to remove,
		// and a result of 0 or less removes nothing.
		if((servers_running - servers) < configuration.servers_count_min)
		{
			removing_servers = servers_running - configuration.servers_count_min;
			System.err.printf("Removing more servers (%d) than allowed, removing only %d servers\n", servers, removing_servers);
		}
		if(removing_servers > 0)
		{
			ArrayList<Instance> removable_servers = new ArrayList<Instance>();
			// Any instance flagged removable is a candidate, whatever its role or status, in list
			// order.
			for(Instance instance: configuration.instances)
				if(instance.removable)
					removable_servers.add(instance);
			System.out.printf("Found %d servers, that can be removed\n", removable_servers.size()); 
			String ids = "";
			int removed_servers = 0;
			// Takes the first removing_servers candidates as a space-separated id string with a
			// trailing space; e.g. 2 to remove out of 3 candidates gives the first two ids.
			for(int i = 0,j = removable_servers.size(); i < j; i++)
				if(i < removing_servers)
				{
					ids += removable_servers.get(i).instance_id + " ";
					removed_servers++;
				}
			System.out.printf("Able to remove %d servers\n", removed_servers); 

			if(removed_servers > 0)
				this.removeServer(ids);
		}
	}

	/**
	 * This methods removes server from the cloud using ec2-terminate-instances command
	 * 
	 * @param ids
	 */
	public void removeServer(String ids)
	{
		// The ids string is split on single spaces and each token is checked against the known
		// instances.
		String[] servers = ids.split(" ");
		ArrayList<String> instance_ids = new ArrayList<String>();
		// Only ids that belong to a known removable instance are passed to
		// ec2-terminate-instances.
		for(Instance instance: configuration.instances)
			for(int k = 0; k < servers.length; k++)
				if(!servers[k].equals("") && instance.instance_id.equals(servers[k]) && instance.removable) 
				{
					System.out.printf(" -> remove_server %s %s %s %d\n",instance.instance_id,instance.private_ip,instance.role.toString(),instance.start_time);
					instance_ids.add(instance.instance_id);
				}
		if(instance_ids.size() == 0)
			System.err.println("Cannot find any removable server");
		else
		{
			try
			{
				String id = "";
				for(String code: instance_ids)
					id += code + " ";
				System.out.println("Starting command 'ec2-terminate-instances'");
				Process p = Processes.cmd("source " + this.configuration.credential + " && ec2-terminate-instances " + id);
				if(p != null)
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line;
					boolean found = false;
					ArrayList<Instance> remove_instances = new ArrayList<Instance>();
					// Each output line is checked against every requested id, and every instance
					// whose id is mentioned is collected.
					while((line = reader.readLine()) != null)
						for(int k = 0; k < servers.length; k++)
							if(line.contains(servers[k]))
							{
								configuration.reconfigure_nginx = true;
								configuration.cool_down_timer = System.currentTimeMillis();
								System.out.printf(" -> remove_server %s instance was removed successfuly\n", servers[k]);
								for(Instance instance: configuration.instances)
									if(instance.instance_id.equals(servers[k]))
									{
										found = true;
										remove_instances.add(instance);
									}
							}
					// Removal happens after the loops because removing from
					// configuration.instances while iterating over it would throw
					// ConcurrentModificationException.
					for(Instance remove: remove_instances)
						configuration.instances.remove(remove);
					if(!found)
						System.err.println("Cannot remove any servers using ec2-terminate-instance and using following ids: "+id);
				}
			}
			catch(IOException e)
			{
				System.err.println("Executing command ec2-terminate-instance encountered an error or it cannot read output");
				e.printStackTrace();
			}
			catch (InterruptedException e) 
			{
				System.err.println("Executing command ec2-terminate-instance was interrupted");
				e.printStackTrace();
			}
			// Runs even if the command failed or threw, as long as some removable id was found.
			configuration.reconfigureNginx();
		}
	}


	/**************************************************************************************
	 *                                     HELPER COMMANDS
	 **************************************************************************************/


	/**
	 * Check, if there are any additional Apache servers, that we do not know of
	 */
	public void checkAdditionalApacheServers()
	{
		int additional_servers = 0;
		System.out.println("Checking additional Apache servers from the cloud");
		ArrayList<CloudServer> servers = this.fetchServers();
		boolean found;
		Instance tmp;
		for(CloudServer server: servers)
		{
			// Terminated and stopped servers are ignored; all other states, including PENDING and
			// UNKNOWN, are checked.
			if(server.status != Status.TERMINATED && server.status != Status.STOPPED)
			{
				found = false;
				// Known instances are matched by private IP, and the cloud's instance id is copied
				// onto each match.
				for(Instance instance: configuration.instances)
					if(instance.private_ip.equals(server.private_ip))
					{
						found = true;
						instance.instance_id = server.instance_id;
						System.out.printf("Found already existing server %s with ip '%s', id '%s' and status %s\n",instance.role.toString(),instance.private_ip,instance.instance_id,instance.status.toString());
					}
				// An unknown server becomes a removable Apache instance with the cloud's status,
				// is counted in pending if still pending, and is configured through
				// ConfigureCloud.
				if(!found)
				{
					additional_servers++;
					System.out.printf("Found new Apache server with ip '%s', id '%s' and status %s\n",server.private_ip,server.instance_id,server.status.toString());
					tmp = new Instance(server.instance_id,server.private_ip,Role.APACHE,System.currentTimeMillis(),configuration);
					tmp.status = server.status;
					if(server.status == Status.PENDING)
						pending++;
					tmp.removable = true;
					configuration.instances.add(tmp);
					new ConfigureCloud(configuration, tmp);
				}
			}
		}
		// nginx is reconfigured only when at least one new server was added.
		if(additional_servers > 0)
		{
			System.out.printf("Found %d additional Apache servers from the cloud\n", additional_servers);
			configuration.reconfigure_nginx = true;
			configuration.reconfigureNginx();
		}
	}


	/**
	 * Sets explicitly the server count, either adding or removing them
	 * 
	 * @param servers
	 */
	public void setServers(int servers)
	{
		int servers_running = configuration.getInstancesRunning(Role.APACHE);
		// Only the difference is passed on, and the limits are applied there; e.g. 4 running and 2
		// set calls removeServers(2).
		if(servers > servers_running)
		{
			System.out.printf("Adding new servers, servers set to %d, previously running %d\n",servers,servers_running);
			requestNewServers(servers-servers_running);
		}
		else if(servers < servers_running)
		{
			System.out.printf("Removing servers, servers set to %d, previously running %d\n",servers,servers_running);
			removeServers(servers_running-servers);
		}
		else
			System.out.printf("Servers set to %d, previously running %d, do nothing\n",servers,servers_running);
	}
}
