/*
 * Draws a graph when constructed: the template gnuplot.plot is copied to tmp.plot with every
 * #SERVER# replaced by the log name, then gnuplot runs on tmp.plot. Both files sit in the working
 * directory, so graphs drawn at once would share tmp.plot.
 */
package org.ut.ee.cloudcontroller.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/*
 * draw graph using gnuplot application
 * http://www.gnuplot.info/
 */
public class GnuPlot {

	String file;

	public GnuPlot (String file) {
		// Every ".txt" is removed, so "server1.txt" becomes "server1".
		this.file = file.replace(".txt", "");
		
		try {
			prepareFile();
			
			Processes.cmd("gnuplot tmp.plot");
			
			System.out.println("Graph done for " + file);
		} catch (IOException e) {
			System.err.printf("Cannot draw graph for file %s\n", file);
			e.printStackTrace();
		} catch (InterruptedException e) {
			System.err.printf("Cannot draw graph for file %s\n", file);
			e.printStackTrace();
		}
	}
	
	// we have to replace #SERVER# with server log file name first
	private void prepareFile() throws IOException {
		
		BufferedReader in = new BufferedReader( new FileReader("gnuplot.plot"));
		BufferedWriter ou = new BufferedWriter (new FileWriter("tmp.plot"));
		
		String line = null;
		
		while((line = in.readLine()) != null) {
			line = line.replace("#SERVER#", this.file);				
			ou.write (line + "\n");				
		}
		
		ou.close();
		in.close();
	}

}
