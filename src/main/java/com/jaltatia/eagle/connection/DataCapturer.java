package com.jaltatia.eagle.connection;

import com.jaltatia.eagle.connection.protocol.DataRecordInterface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Capture output data to a file. */
public class DataCapturer implements DataRecordInterface {
    /**
     * True only while outFileWriter is open for writing.
     */
    private boolean capture;
    private FileWriter outFileWriter;

    /** Check for capture mode.
     *  @return capture mode. */
    public boolean isCapture() {
	return capture;
    }

    /** Stop capture output. */
    public void stopCapture() {
	// Does nothing when not capturing. Close errors are dropped, and the writer is cleared either
	// way.
	if (capture) {
	    System.out.println("Turn OFF capture mode...");
	    capture = false;
	    if (outFileWriter != null) {
		try {
		    outFileWriter.close();
		} catch (IOException ex) {  }
		outFileWriter = null;
	    }
	}
    }

    /** Start capture output.
     *  @param filename Output filename. */
    public void startCapture(String filename) {
	// Any earlier capture is closed first. FileWriter truncates an existing file; if opening
	// fails, capture stays false.
	if (capture) {
	    stopCapture();
	}
	try {
	    System.out.print("Capture to filename: "+filename);
	    outFileWriter = new FileWriter(new File(filename));
	    capture = true;
	    System.out.println("Turn ON capture mode...");
	}
	catch (IOException ex) {
	    System.out.println(ex);
	}
    }

    /** Process output.
     *  @param row record body.
     *  @param rowstat reserved for future development.
     *  @param nrec reserved for future development.
     *  @param crec reserved for future development. */
    public void process(String row, String rowstat, long nrec, long crec) {
	//-- dump to standard out if nothing else
	System.out.println("TCM:<"+row+">");
	// Rows always go to standard out as well; file write errors are ignored.
	if (capture && outFileWriter != null) {
	    try {
		outFileWriter.write(row+"\n");
	    }
	    catch (IOException ex) {
	    }
	}
    }
}
// End of DataCapturer class
