/*
 * Drives ScriptProtocol over in-memory streams: a fixed byte string plays the device and a
 * ByteArrayOutputStream collects what is sent. Covers the script form of alternating send and
 * expect fields split by "|", variable substitution and capture, error signs, matching after a
 * partial match, record reads, timeouts and escape translation.
 */
package com.jaltatia.eagle.connection.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.eagle.connection.parameter.LookupParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.junit.Test;

public class ScriptProtocolTest {

    /**
     * A new test instance is made for each test, so out and vars start empty every time.
     */
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private LookupParameters vars = new LookupParameters(new Properties(), null);

    private ScriptProtocol device(String input) {
        return new ScriptProtocol(new ByteArrayInputStream(input.getBytes()), out, vars);
    }

    @Test
    public void sendsVariablesAndWaitsForPrompts() throws Exception {
        vars.putValue("login", "craft");
        vars.putValue("password", "secret");
        // Fields alternate send and expect: send "\r", expect "ogin: ", send "craft\r", expect
        // "assword: ", send "secret\r", expect "[513] ", send "%unknown%", which stays as written
        // because no such variable exists.
        device("login: Password: [513] ")
            .sendAndExpect("\\r|ogin: |%login%\\r|assword: |%password%\\r|[513] |%unknown%", 5000);
        assertEquals("\rcraft\rsecret\r%unknown%", out.toString());
    }

    @Test
    public void readsValueFromDevice() throws Exception {
        // A "%%name%" field in an expect position reads text from the device into that variable;
        // the stored values lack the "\r\n", so the read stops at the line end.
        device("Challenge: 1234567\r\nProduct ID: 1000000001\r\n")
            .sendAndExpect("\\r|allenge: |\\S|%%challenge%|\\S|roduct ID: |\\S|%%productId%", 5000);
        assertEquals("1234567", vars.getValue("challenge"));
        assertEquals("1000000001", vars.getValue("productId"));
    }

    @Test
    public void errorSignRaisesException() throws Exception {
        try {
            // The "\E'INCORRECT LOGIN'" part marks an error sign for that expect; seeing it raises
            // the exception, whose token is "password", the name in the send before.
            device("Password: INCORRECT LOGIN\r\n")
                .sendAndExpect("\\r|assword: |%password%\\r|\\E'INCORRECT LOGIN'[513] ", 5000);
            fail("error sign not seen");
        } catch (ErrorReceivedByScriptException e) {
            assertEquals("password", e.getToken());
        }
    }

    @Test
    public void promptAndErrorSignFoundRightAfterAPartialMatch() throws Exception {
        // Each input starts with a partial match that fails ("o" then "og..." again, "aa" then
        // "aab"), so the matcher must go on from inside the text already read.
        assertTrue(device("oogin: ").waitFor("ogin: ", 5000, null, null));
        assertTrue(device("aaab").waitFor("aab", 5000, null, null));
        try {
            // The error sign "INCORRECT" also starts after a partial "INC"; the last argument
            // becomes the exception's token.
            device("INCINCORRECT").waitFor("[513] ", 5000, "INCORRECT", "password");
            fail("error sign not seen");
        } catch (ErrorReceivedByScriptException e) {
            assertEquals("password", e.getToken());
        }
    }

    @Test
    public void recordReadsWithoutTimeoutEndAtEndOfStream() throws Exception {
        // Timeout 0 reads until the stream ends, giving the lines "a" and "b" as records.
        assertEquals("[a, b]", device("a\nb\n").getRecords(0, 0, "t").toString());
        // No "t" record arrives before the end of the stream, so both calls return false.
        assertFalse(device("a\n").waitForRecord(0, 0, "t"));
        assertFalse(device("a\n").processRecord(0, 0, "t", null));
    }

    @Test
    public void missingPromptTimesOut() throws Exception {
        ScriptProtocol sp = device("login: ");
        // One overall deadline of 300 ms for the steps that follow.
        sp.startTimeout(300);
        // 0 means the prompt was found; 2 is what comes back for a prompt the input never holds.
        assertEquals(0, sp.processExpect("ogin: ", 300));
        assertEquals(2, sp.processExpect("assword: ", 300));
        try {
            sp.remainingTimeout();
            // The sleep makes sure the 300 ms deadline has passed, so at least one of the two
            // calls throws.
            Thread.sleep(50);
            sp.remainingTimeout();
            fail("no timeout");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("timed out"));
        }
    }

    @Test
    public void escapeSequencesAreTranslated() {
        // Reading the input: "\\" gives "\", "\'" gives "'", "\101" is octal for "A", while "\p",
        // "\S" and the two-digit "\12" stay as written.
        assertEquals("a\r\n\t\\'A\\p\\S\\12", EscapeSequence.translate("a\\r\\n\\t\\\\\\'\\101\\p\\S\\12"));
    }

    @Test
    public void textOutsideAsciiIsKept() throws Exception {
        // Letters outside ASCII pass through translate, expect matching and sending unchanged.
        assertEquals("Grüße A", EscapeSequence.translate("Grüße \\101"));
        device("Kennwort für: ").sendAndExpect("\\r|für: |Grüße\\r", 5000);
        assertEquals("\rGrüße\r", out.toString());
    }
}
