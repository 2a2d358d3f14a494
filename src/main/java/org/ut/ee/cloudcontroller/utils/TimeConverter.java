package org.ut.ee.cloudcontroller.utils;

public class TimeConverter {

	public static String convertFromSeconds (long seconds) {
		
		String tmp = "";
		// "m" appears twice, first for minutes (60 s) and later for months (4 weeks).
		String [] units = {"s", "m", "h", "d", "w", "m", "y"};
		int [] sizes = {60, 60, 24, 7, 4, 12};
		
		int k = 0;
		boolean stop = false;

		// 3725 gives "5s ", then 62 minutes gives "2m ", then 1 hour, so the result is "1h 2m 5s "
		// with a trailing space.
		while(!stop) {
			// the largest unit takes whatever is left
			if(k == sizes.length) {
				tmp = "" + seconds + units[k] + " " + tmp;
				break;
			}

			if(seconds < sizes[k]) stop = true;

			tmp = "" + (seconds%sizes[k]) + units[k] + " " + tmp;
			seconds /= sizes[k];
			k++;			
		}

		// if we have only one unit
		if(k == 0) tmp = "" + seconds + units[k];
				
		return tmp;
	}
}
