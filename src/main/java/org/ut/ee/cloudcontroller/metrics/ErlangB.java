package org.ut.ee.cloudcontroller.metrics;

/**
 * Static Erlang B helpers. Callers convert arrival rate and service time to Erlangs first, via
 * erlangUnit or the three-argument overload.
 */
public class ErlangB {
	
	// factorial 
	public static double factor(int n){
		if(n == 0) return 1;

		double tmp=1;
		// Starts at 2 because multiplying by 1 changes nothing. A double is used because an int
		// overflows past 12!; for example, factor(5) = 120.
		for(int i=2; i <= n; i++) tmp *= i;
		return tmp;
	}
	
	/* 
	 * Calculate ErlangB formulae
	 * ratio in erlang should be calculated before hand in the function:
	 * erlangUnit () 
	 * @param E traffic intensity in Erlang
	 * @param n is number of servers
	 */
	public static double calculateErlangB (double E, int n) {
		double B = 0.0;
		double erlang = Math.pow(E, n);
		double upper = erlang / factor(n);
		double lower = 0.0;

		// The denominator sums E^i/i! for i = 0..n. For example, E = 1 and n = 1 give upper 1 and
		// lower 2, so B = 0.5.
		for(int i=0; i <= n; i++)
			lower += (Math.pow(E, i)/factor(i));
		
		// do not round numbers
		B = upper/lower;		
		return B;
	}
	
	/* 
	 * Calculate erlang ratio in Erlangs 
	 * Lambda is arrival rate
	 * service_time in seconds
	 */
	public static double erlangUnit (double lambda, double service_time) {
		// Offered load: 10 requests/s * 0.035 s = 0.35 Erlang.
		return lambda*service_time;
	}
	
	/* 
	 * Calculate ErlangB formulae
	 * @param lambda is arrival rate
	 * @param service_time is time to process one job in seconds
	 * @param n is number of servers
	 */
	public static double calculateErlangB (double lambda, double service_time, int n) {
		double E = erlangUnit(lambda, service_time);
		return calculateErlangB(E, n);
	}
	
}
