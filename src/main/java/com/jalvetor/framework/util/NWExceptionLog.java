/*
 * Appends exception stack traces to ExceptionLog.txt in the app's internal files directory, each
 * preceded by a header made of a timestamp and the device's phone number. getInstance lazily
 * creates one shared instance from the first caller's context, and contexts passed later are
 * ignored. The header is built once in the constructor, so every entry written by one instance
 * carries its creation time, not the time of the exception.
 */
package com.jalvetor.framework.util;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception Log Class
 * NWExceptionLog.getInstance(context) Call
 */
public class NWExceptionLog{
	private String logHeader = "";
    private String logFileName = "";
    
    private static NWExceptionLog instance;
    
    public NWExceptionLog(Context context){
    	String phoneNumber = NWTelephonyMgr.getPhoneNumber(context); //Get the phone number
    	this.logHeader = String.format("--------[%s]%s\n", NWDateUtil.getDateType("A"), phoneNumber);
    	// The path is fixed at construction from getFilesDir and never recomputed.
    	this.logFileName = String.format("%s/ExceptionLog.txt", context.getFilesDir().getPath());
    }

    public static synchronized NWExceptionLog getInstance(Context context){
         if(instance==null){
             instance = new NWExceptionLog(context);
         }
         return instance;
    }
    
    public String getLogFileName(){
    	return this.logFileName;
    }
    
    /**
     * Prints the trace to the console, then opens the file in append mode so earlier entries stay.
     * Each entry is the header, then the trace, then a blank line. Write failures are printed and
     * swallowed, so callers never see them.
     */
    public void ExceptionFile(Exception e){
		try{
			e.printStackTrace();
			FileWriter logFileWriter = new FileWriter(this.logFileName, true);
			BufferedWriter bufWriter = new BufferedWriter(logFileWriter);
			logFileWriter.write(String.format("%s\n%s\n\n", this.logHeader, getStackTrace(e)));
			bufWriter.newLine();
			//Memory Release
			bufWriter.close();
			logFileWriter.close();
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
    }
    
    /**
     * Captures the same text printStackTrace would print, causes included, by writing it into an
     * in-memory StringWriter.
     */
    public String getStackTrace(Throwable t) {
	    StringWriter writer = new StringWriter();
	    PrintWriter pw = new PrintWriter(writer, true);
	    t.printStackTrace(pw);
	    return writer.getBuffer().toString();
	}
}
