/*
 * Derives requests per second for an nginx instance from a cumulative counter read from its status
 * page over HTTP. The minute and hour measurements each keep their own previous and current
 * (seconds, counter) sample and need two successful fetches before giving a rate; only the minute
 * path appends a row to the log whose header the constructor writes.
 */
package org.ut.ee.cloudcontroller.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

//class crated for storing Nginx status
public class InstanceNginx extends Instance {
	String status_URI = "/nginx_status";
	/**
	 * Previous (_1) and current (_2) samples in epoch seconds and counter values; -1 marks a slot
	 * not yet filled.
	 */
	long time_1 = -1, time_2=-1, arrivals_1=-1, arrivals_2=-1;
	long hour_time_1 = -1, hour_time_2=-1, hour_arrivals_1=-1, hour_arrivals_2=-1;
	
	double hour_average_arrivals = 0;
	double average_arrivals = 0;
	public InstanceNginx(Instance parent, Configuration config){
		super(parent, "nginx");
		this.configuration=config;
		
		try {
			writer.write("#time_from_start minute_arrivals_rps hour_arrivals_rps arrivals_2 arrivals_1\n");
		} catch (IOException e) { }
	}
	
	public double getRequests(){return average_arrivals; }
	
	public double measureArrivalsForEachHour(){
		hour_time_1 = hour_time_2;
		hour_arrivals_1 = hour_arrivals_2; 
		
		hour_time_2 = System.currentTimeMillis()/1000;
		long tmp = fetchArrivals();
		
		if(tmp > 0){
			hour_arrivals_2 = tmp;

			if(hour_time_1 != -1)
				hour_average_arrivals = (double)(hour_arrivals_2 - hour_arrivals_1)/(hour_time_2-hour_time_1);
			else {
				System.out.println(" -> nginx cannot calculate arrival rate for the first measurment");
				hour_average_arrivals = -1;
			}
			
			// Catches both the -1 set on a first measurement and a counter that went down after an
			// nginx restart; either way the latest minute rate is reported instead.
			if(hour_average_arrivals<0){
				System.out.println(" -> nginx reset has been registered, using minute counter for arrival rates");
				hour_average_arrivals = average_arrivals;
			}
			
			System.out.printf(" -> nginx_hour %.3f rps"+" arr2: %d arr1: %d (for hour)\n", hour_average_arrivals, hour_arrivals_2, hour_arrivals_1);
		
		}
		
		return hour_average_arrivals;
	}
	
	public double measureArrivals(){
		time_1 = time_2;
		arrivals_1 = arrivals_2; 
		
		time_2 = System.currentTimeMillis()/1000;
		long tmp = fetchArrivals();
		
		if(tmp > 0){
			arrivals_2 = tmp;

			// Example: counter 1000 at second 100 and 1600 at second 160 gives
			// (1600-1000)/(160-100) = 10 rps.
			if(time_1 != -1)
				average_arrivals = (double)(arrivals_2 - arrivals_1)/(time_2-time_1);
			else {
				System.out.println(" -> nginx cannot calculate arrival rate for the first measurment");
				average_arrivals = -1;
			}
			
			// Only results below -1 are clamped to -1; the first-measurement -1 itself falls to
			// the else branch and is printed.
			if(average_arrivals<-1){
				average_arrivals = -1;
				System.out.println(" -> nginx reset registered, counters are restarted");
			}
			else {
				System.out.printf(" -> nginx_minute %.3f rps"+" arr2: %d arr1: %d\n", average_arrivals, arrivals_2, arrivals_1);
			}
			
			writeArrivals();
		}
		
		return average_arrivals;
	}
	
	private void writeArrivals() {
		if(writer!=null){
			try {
				writer.write(	String.format("%.3f %.3f %.3f %d %d\n", 
						((double)(System.currentTimeMillis()-configuration.experiment_start))/1000, 
						average_arrivals, 
						hour_average_arrivals,
						arrivals_2, 
						arrivals_1
						));
				}
				catch (IOException e){
					System.err.println("Cannot write out arrival rates for nginx");
				}
			}
	}
	
	public long fetchArrivals(){
		String line="";
		long tmp=0;
		try {
			URL page = new URL("http://"+private_ip+status_URI);
			BufferedReader reader = new BufferedReader(  new InputStreamReader(page.openStream()));
			
			while ((line=reader.readLine()) != null){
				// Takes the third space-separated number of the last line that begins with a space
				// as the cumulative counter; a read failure returns 0, which both callers skip.
				if(line.startsWith(" ")){
					String[] col = line.trim().split(" ");
					tmp = Long.parseLong(col[2]);						
				}
				
				if(line.startsWith("Reading")){
					System.out.println(" -> nginx " + line);
				}
			}
			reader.close();
		} 	
		catch (IOException e) {
			System.err.println("Cannot fetch statistics from nginx status page");
			e.printStackTrace();
		}
		return tmp;
	}
	
}
