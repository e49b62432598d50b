/*
 * Declares the abstract contract that each connection target, such as the network connection,
 * fulfils: opening and closing, scripted send-and-expect exchanges, and three ways to receive data
 * records. Subclasses supply every operation, so callers can hold one ConnectionTarget and
 * delegate to it without knowing the transport.
 */
package com.jaltatia.eagle.connection;

import com.jaltatia.eagle.connection.protocol.DataRecordInterface;
import com.jaltatia.si.aiw.infrastructure.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/** Abstract representation of a connection target.
    This class is extended by the connection classes. */
public abstract class ConnectionTarget {
    static final String appName = "ConnectionTarget";

    static void logDB(String str) {
	Log.writeln(appName+":"+str);
    }

    public abstract boolean identify(String obj_id);

    public abstract void open() throws IOException, ConnectionException;

    public abstract void close() throws IOException;

    public abstract void sendAndExpect(String cmd,long timeout)
        throws IOException;

    public abstract int processSend(String cmd,long timeout) throws IOException;

    public abstract int processExpect(String exprs,long timeout)
        throws IOException;

    //-- data result handlers
    public abstract boolean waitForRecord(long timeout,long pause,
					  String endOfRecord)
        throws IOException;

    public abstract Vector getRecords(long timeout,long pause,
				      String endOfRecord)
        throws IOException;

    public abstract boolean processRecord(long timeout,long pause,
					  String endOfRecord,
					  DataRecordInterface proc)
        throws IOException;

    // utility
    public static void displayOutputFile(String filename) {
	displayOutputFile(System.out,filename);
    }

    public static void displayOutputFile(OutputStream os,String filename) {
	// A null or empty name returns at once, writing nothing.
	if (filename == null || filename.length() == 0) return;
	try {
	    BufferedReader br;
	    br = new BufferedReader(new FileReader(filename));
	    try {
		while(br.ready()) {
		    String line = br.readLine();
		    // Each line is written in the platform default charset, with its original terminator
		    // replaced by one newline.
		    os.write(line.getBytes());
		    os.write('\n');
		}
	    } finally {
		// Closing in finally releases the reader even when a write fails; that failure then
		// reaches the IOException handler below.
		br.close();
	    }
	}
	catch (FileNotFoundException fnfe) {
	    // Errors are only logged, never rethrown, so callers cannot tell a missing file from an
	    // empty one.
	    logDB(fnfe.getMessage()+": "+filename);
	}
	catch (IOException ioe) {
	    logDB(ioe.getMessage()+": "+filename);
	}
    }
}
// End of ConnectionTarget class
