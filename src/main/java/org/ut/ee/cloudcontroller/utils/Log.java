/*
 * Prints lines prefixed with " -> " while log_enabled is true; log is static, so it needs no
 * instance from getLog.
 */
package org.ut.ee.cloudcontroller.utils;

public class Log {

	private static Log _instance = null;
	
	private static boolean log_enabled = true;
	
	private Log() { }

    public static synchronized Log getLog() {
        if (_instance == null) {
            _instance = new Log();
        }
        return _instance;
    }
   
    public static void log(String text) {
    	if(log_enabled) {
    		System.out.println(" -> " + text);
    	}
    }
}
