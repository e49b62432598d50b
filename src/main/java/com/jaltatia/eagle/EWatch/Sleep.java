/*
 * Pauses the calling thread, returning early and silently on interrupt because
 * InterruptedException is discarded.
 */
package com.jaltatia.eagle.EWatch;

public class Sleep {

    public static void milliSeconds (long t) {

        try {
            Thread.sleep (t);
        }
        catch (InterruptedException e) {
        }
    }

    public static void seconds (long t) {

        try {
            // milliseconds
            Thread.sleep (t * 1000);
        }
        catch (InterruptedException e) {
        }
    }

    public static void seconds (double d) {

        try {
            // milliseconds
            long m = (long)(d * 1000);
            // Fractions are truncated to whole milliseconds: 1.5 gives 1500 and 0.0004 gives 0.
            Thread.sleep (m);
        }
        catch (InterruptedException e) {
        }
    }
}
