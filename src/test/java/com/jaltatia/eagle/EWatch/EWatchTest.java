/*
 * Checks three EWatch helpers on their own: PMLogFile moving to the next numbered file once its
 * line limit is passed, FileVersion picking the next file number from the newest existing file,
 * and FIFO blocking producers when full and letting them go on flush. Timing is checked with short
 * joins on producer threads, so these tests rely on the blocked thread staying alive for the join
 * time.
 */
package com.jaltatia.eagle.EWatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EWatchTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void logFileSwitchesPastLineLimit() throws Exception {
        String name = new File(dir.getRoot(), "trace").getPath();
        PMLogFile log = new PMLogFile(name, true);
        // With a limit of 2, switching is only allowed once more than two lines are in the file.
        log.setDebugLimit(2);
        log.dbgPrint("one");
        log.dbgPrint("two");
        // Only two lines written, so the switch leaves the output where it is and no ".1" file
        // appears.
        log.dbgSwitchFile();
        assertFalse(new File(name + ".1").exists());

        log.dbgPrint("three");
        // Now three lines are past the limit, so output moves to ".1" and ".0" ends with the
        // "Switch output file" note.
        log.dbgSwitchFile();
        log.dbgPrint("four");
        // Closing the writer flushes "four" into ".1" before the file is read.
        log.getDebugWriter().close();

        String first = new String(Files.readAllBytes(new File(name + ".0").toPath()));
        String second = new String(Files.readAllBytes(new File(name + ".1").toPath()));
        assertTrue(first.contains("three") && first.contains("Switch output file"));
        assertTrue(second.contains("four") && !second.contains("three"));
    }

    @Test
    public void nextVersionFollowsNewestFileAndWraps() throws Exception {
        String name = new File(dir.getRoot(), "log").getPath();
        assertEquals(0, FileVersion.findNext(name, ".", 4));
        File f3 = new File(name + ".3");
        f3.createNewFile();
        // Only ".3" exists, so the next number is 3 + 1 = 4, which wraps to 0 with a count of 4.
        assertEquals(0, FileVersion.findNext(name, ".", 4));
        File f1 = new File(name + ".1");
        f1.createNewFile();
        // Five seconds newer so ".1" is the newest file even on file systems with coarse
        // timestamps; the next number is then 1 + 1 = 2.
        f1.setLastModified(f3.lastModified() + 5000);
        assertEquals(2, FileVersion.findNext(name, ".", 4));
    }

    @Test
    public void fifoHandsOverInOrderAndBlocksWhenFull() throws Exception {
        // Capacity 2: "a" and "b" fill it, so the producer's add of "c" must wait.
        final FIFO fifo = new FIFO(2);
        fifo.add("a");
        fifo.add("b");
        Thread producer = new Thread() {
            public void run() {
                fifo.add("c");
            }
        };
        producer.start();
        producer.join(300);
        assertTrue("add did not block on a full FIFO", producer.isAlive());

        // Removing "a" frees one place, which lets the waiting add finish and keeps first-in
        // order.
        assertEquals("a", fifo.remove());
        producer.join(5000);
        assertFalse(producer.isAlive());
        assertEquals("b", fifo.remove());
        assertEquals("c", fifo.remove());
        assertTrue(fifo.isEmpty());
    }

    @Test
    public void flushWakesProducerWaitingOnFullFifo() throws Exception {
        final FIFO fifo = new FIFO(1);
        fifo.add("a");
        Thread producer = new Thread() {
            public void run() {
                fifo.add("b");
            }
        };
        // Daemon, so a producer still stuck after a failure does not keep the JVM alive.
        producer.setDaemon(true);
        producer.start();
        producer.join(300);
        assertTrue(producer.isAlive());
        // flush empties the FIFO and wakes the waiting add, which then stores "b" as the only
        // element.
        fifo.flush();
        producer.join(5000);
        assertFalse("producer still waits after flush", producer.isAlive());
        assertEquals("b", fifo.remove());
    }
}
