/*
 * Wraps a buffered file writer that either truncates or appends, per the constructor flag, and
 * reports I/O errors to standard error instead of throwing them.
 */
package org.ut.ee.cloudcontroller.data;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

//helper class
public class Writer {
	
	String file="";
	BufferedWriter writer;
	
	/**
	 * Defaults to overwriting the file.
	 */
	public Writer(String file){
		this(file, false);
	}
	
	public Writer(String file, boolean append){
		this.file=file;
		try{
			writer =new BufferedWriter(new FileWriter(file, append));
		}
		catch(Exception e){
			System.err.println("Cannot open file "+file+" for a writing");
			e.printStackTrace();
		}
	}
	
	public void writeLine(String line){
		this.write(line+"\n");
	}
	
	public void write(String input){
		try {	
			writer.write(input);
		}
		catch(IOException e){
			System.err.println("Error in writing to file "+file);
			e.printStackTrace();
		}
	}
	
	public void close(){
		try {
			// Closing flushes the buffer; until then written lines may not reach the file.
			writer.close();
		} catch (IOException e) {
			System.err.println("Error in closing file "+file);
			e.printStackTrace();
		}
	}
}
