package org.ut.ee.cloudcontroller.data.model;

public class CPU {
	/*
	*  Example:
	*     cpu  1518001 1113 402493 543157746 122443 0 25481 0 0 0
	*  user - normal processes executing in user mode
	*  nice - niced processes executing in user mode
	*  system - processes executing in kernel mode
	*  iowait - waiting for I/O to complete
	*  steal - wait time spent in other operating systems when running in a virtualized environment 
	*/
	
	//TODO: think of usage = 100 - idle
	public float 
		user = 0, 
		nice = 0, 
		system = 0, 
		iowait = 0,
		steal = 0,
		idle = 100;
	
	public CPU(float user, float nice, float system, float iowait, float steal, float idle) {
		this.user = user;
		this.nice = nice;
		this.system = system;
		this.iowait = iowait;
		this.steal = steal;
		this.idle = idle;
	}
	
	public CPU() {}
	
	/**
	 * The column order must match toString, which appends usage after idle.
	 */
	public String getOutputHeader() {
		return "c_user c_nice c_system c_iowait c_steal c_idle c_usage"; 
	}
	
	@Override
	public String toString() {
		// The usage column is derived rather than stored: 100 - idle, so idle 87.5 prints usage
		// 12.50.
		return String.format(
			"%.2f %.2f %.2f %.2f %.2f %.2f %.2f", 
			user, nice, system, iowait, steal,
			idle, 100.0 - idle
		);
	}
}
