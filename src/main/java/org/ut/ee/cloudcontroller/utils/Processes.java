package org.ut.ee.cloudcontroller.utils;

import java.io.IOException;

// runs shell commands
public class Processes {

	// runs the command line with bash, waits for it to end; its output is read by the caller
	public static Process cmd(String command) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder("bash", "-c", command);
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		
		Process p = pb.start();
		p.waitFor();
		
		return p;
	}
}
