/*
 * Checks how SshProtocol.waitForMany picks among prompts after a password, using text read from an
 * in-memory stream.
 */
package com.jaltatia.eagle.connection.protocol;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class SshProtocolTest {

    /** The prompts of a login after the password, in their order; upper case PIN included. */
    @Test
    public void pinPromptsAreToldApartWhateverTheirCase() throws Exception {
        // "Pin" and "PIN" forms are listed apart; the index returned tells the caller which prompt
        // came.
        Vector prompts = new Vector(Arrays.asList("Password:", "Response:", "New Pin:", "New PIN:", "in:", "IN:",
                                                  "Enter Pin: ", "Enter PIN:", "[513]", "LAC"));
        // Both "New PIN:" (3) and "IN:" (5) end where the text ends; 3 comes back, the one listed
        // first, while "New Pin:" (2) does not match because case counts.
        assertEquals(3, prompted("\r\nNew PIN:", prompts));
        // "IN:" at 5 comes back ahead of "Enter PIN:" at 7, so the earlier listed of two prompts
        // ending together is taken.
        assertEquals(5, prompted("\r\nEnter PIN:", prompts));
    }

    private static int prompted(String text, Vector prompts) throws Exception {
        SshProtocol ssh = new SshProtocol(InetAddress.getLoopbackAddress(), 22);
        // The streams are replaced, so the prompt text comes from the given string.
        ssh.setCommProtocolStream(new ByteArrayInputStream(text.getBytes()), new ByteArrayOutputStream());
        return ssh.waitForMany(prompts, 2000, null);
    }
}
