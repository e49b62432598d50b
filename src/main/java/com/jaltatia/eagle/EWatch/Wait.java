package com.jaltatia.eagle.EWatch;

/**
 * Interrupts return silently, so callers must recheck their condition in a loop.
 */
public class Wait {


    // must be called while holding the lock's monitor

    public static void on (Object lock) {

        try {
            lock.wait();
        }
        catch (InterruptedException e) {
            // just ignore
        }
    }

    public static void on (Object lock, long t) {

        try {
            // milliseconds
            lock.wait(t);
        }
        catch (InterruptedException e) { }
    }

}
