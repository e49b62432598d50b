/*
 * Writes timestamped lines of date, tag and text either to standard output or to a rotating set of
 * files named base.0 to base.3. In file mode the constructor opens the slot after the one
 * FileVersion picks. The thread then wakes every debugCycle seconds and, once more than debugLimit
 * lines have gone to the current file, moves to the next slot modulo FILE_MODULUS. Printing and
 * the writer swap share the object's monitor, and run closes the writer after the run flag is
 * cleared.
 */
package com.jaltatia.eagle.EWatch;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PMLogFile extends Thread {


    public static final String FILE_SEP = ".";
    public static final int MIN_DBG_LEVEL = 0;
    public static final int MAX_DBG_LEVEL = 9;

    /**
     * The index wraps from 3 back to 0, and FileOutputStream truncates the reused file.
     */
    public static final int FILE_MODULUS = 4; // number of rotating log files
    public static final int MODE_SYSTEM_OUT = 0;
    public static final int MODE_FILE_OUT = 1;

    public static final long FILE_CYCLE_TIME = 600;  // seconds


    private boolean debugRunFlag = true;
    private boolean debugFlag = true;
    private long debugLine = 0;
    /**
     * The limit is checked only when run wakes, so a file can grow past it until the next check.
     */
    private long debugLimit = 10000; // lines per file
    private long debugCycle = FILE_CYCLE_TIME; // seconds, - switch log file every
    private int debugPostfix = 0;  // xxxx.0  0 - (FILE_MODULUS - 1)

    private int debugOutMode = MODE_SYSTEM_OUT;
    private int debugLevel = MAX_DBG_LEVEL;
    private String debugFilename = "SystemOut";

    private PrintWriter debugWriter = null;
    private SimpleDateFormat debugDateFormat = null;

    public boolean getDebugRunFlag () { return debugRunFlag; }
    public boolean getDebugFlag () { return debugFlag; }
    public long getDebugLine () { return debugLine; }
    public long getDebugLimit () { return debugLimit; }
    public long getDebugCycle () { return debugCycle; }
    public int getDebugPostfix () { return debugPostfix; }
    public int getDebugOutMode () { return debugOutMode; }
    public int getDebugLevel () { return debugLevel; }
    public String getDebugFilename () { return debugFilename; }
    public PrintWriter getDebugWriter () { return debugWriter; }

    public SimpleDateFormat getDebugDateFormat () { return debugDateFormat; }

    public void setDebugRunFlag (boolean b) { debugRunFlag = b; }
    public void setDebugFlag (boolean b) { debugFlag = b; }
    public void setDebugLine (long m) { debugLine = m; }
    public void setDebugLimit (long m) { debugLimit = m; }
    public void setDebugCycle (long m) { debugCycle = m; }
    public void setDebugPostfix (int m) { debugPostfix = m; }
    public void setDebugOutMode (int m) { debugOutMode = m; }

    public void setDebugLevel (int level) {

        // Out-of-range levels are clamped: -2 becomes 0 and 15 becomes 9.
        if (level < MIN_DBG_LEVEL) level = MIN_DBG_LEVEL;
        else if (level > MAX_DBG_LEVEL) level = MAX_DBG_LEVEL;

        debugLevel = level;
    }

    public void setDebugFilename (String s) { debugFilename = s; }
    public void setDebugWriter (PrintWriter oss) { debugWriter = oss; }

    public void setDebugDateFormat (SimpleDateFormat d) { debugDateFormat = d; }

    public PMLogFile (String fname, boolean flag) throws IOException {

        setDebugFlag (flag);

        // A null or empty name selects standard output; run then returns at once, so that mode
        // never rotates.
        if (fname != null && fname.length() > 0) {

            setDebugFilename (fname);
            setDebugOutMode (MODE_FILE_OUT);

            // find next version

            int k = FileVersion.findNext (fname, FILE_SEP, FILE_MODULUS);
            setDebugPostfix (k);

            // change next log file
            String name = fname + FILE_SEP + Integer.toString(getDebugPostfix());
            // Opening truncates any earlier file in this slot, and a failure propagates to the
            // caller as IOException.
            FileOutputStream out = new FileOutputStream (name);
            setDebugWriter (new PrintWriter (out));

        }
        else {
            setDebugOutMode (MODE_SYSTEM_OUT);
            setDebugWriter (new PrintWriter (System.out));
        }

        setDebugDateFormat (new SimpleDateFormat ("MM/dd/yy HH:mm:ss"));
    }

    public void dbgSwitchFile () throws IOException {

        if (getDebugOutMode() != MODE_FILE_OUT)
            return;

        // The test is strictly greater: with limit 10 the switch needs at least 11 lines, and it
        // happens only when the periodic check sees them.
        if (getDebugLine() > getDebugLimit()) {

            int k = (getDebugPostfix() + 1) % FILE_MODULUS;
            setDebugPostfix (k);

            // change next log file
            String name = getDebugFilename() + FILE_SEP + Integer.toString(k);
            // Logged before the swap, so the notice becomes the last line of the outgoing file.
            dbgPrint ("PMLogFile", "Switch output file: " + name);

            // The same lock as dbgPrint, so no line goes to the old writer once it is closed.
            synchronized (this) {
                // The new writer is installed before the old one is closed, and the count is reset
                // to 0 so the next file starts its own quota.
                PrintWriter old = getDebugWriter();
                FileOutputStream out = new FileOutputStream (name);
                setDebugWriter (new PrintWriter (out));
                old.close();
                setDebugLine(0);
            }
        }
    }


    public void dbgPrint (String str) {

        dbgPrint (this.getClass().getName(), str);
    }

    public void dbgPrint (int level, String tag, String str) {

        // A message passes only when its level is at or below the threshold: with threshold 3,
        // level 3 prints and level 4 is dropped.
        if (level <= getDebugLevel())
            dbgPrint (tag, str);
    }

    public synchronized void dbgPrint (String tag, String str) {

        // With the flag off, lines are dropped and the line count does not grow, so the switch
        // test cannot newly pass.
        if (getDebugFlag()) {
            Date now = new Date();

            getDebugWriter(). println (getDebugDateFormat().format(now)
                                       + "  " + tag + " "
                                       + str);
            // Flushed after each line so the file holds every message without waiting for a close.
            getDebugWriter().flush();
            setDebugLine(getDebugLine() + 1);
        }

    }

    public void run () {

        if (getDebugOutMode() != MODE_FILE_OUT)
            return;

        while (getDebugRunFlag()) {

            // Sleep swallows interrupts, so an interrupt only ends this wait early.
            Sleep.seconds (getDebugCycle());

            // Rechecked after waking, so a stop requested during the sleep skips the switch.
            if (getDebugRunFlag() == false)
                break;

            try {
                dbgSwitchFile ();
            }
            catch (IOException e) {
                System.out.println ("PMLogFile: " + e.toString());
            }
        }

        // Reached only in file mode; standard-output mode returned earlier and leaves System.out
        // open.
        getDebugWriter().close();
    }

    public static void main (String[] args) {

        String outfile = ""; // standard out

        if (args.length < 1) {
            System.out.println ("Usage:  PMLogFile [outfile]");
        }
        else {
            outfile = args[0];
        }

        try {
            PMLogFile log = new PMLogFile (outfile, true);

            // Small values make the demo rotate soon. The loop writes four lines about every five
            // seconds, so by the first check at 20 seconds about 16 lines exceed the limit of 10.
            log.setDebugLimit (10);
            log.setDebugCycle (20);

            System.out.println ("start PMLogfile thread...");
            log.start();

            Sleep.seconds (3);

            while (true) {

                Sleep.seconds (1);
                log.dbgPrint ("This a debug line 1");
                System.out.println ("sleep 1 seconds...");

                Sleep.seconds (2);
                log.dbgPrint ("2 seconds delay: This a debug line 2");

                log.dbgPrint ("com.jaltatia.eagle.XXX", "This a debug line 3");
                System.out.println ("sleep 1 seconds...");

                Sleep.seconds (1);
                log.dbgPrint (3, "main", "1 seconds delay: This a debug line 4");
            }
        }
        catch (IOException e) {
            System.out.println (e);
        }

    }
}
