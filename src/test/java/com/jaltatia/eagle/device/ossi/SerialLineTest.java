/*
 * Exercises the library against a serial line end to end: each test starts socat with a linked
 * pseudo-terminal pair, runs StandInSwitch on one end and opens an OssiConnection on the other.
 * The tests cover plain, modem, ASG and expired-password logins, OSSI commands and record reads,
 * capture and command loops, and login errors. startLine and stopLine bracket each test: socat,
 * the switch side, then the connection; afterwards close, destroy socat and wait for it to end.
 */
package com.jaltatia.eagle.device.ossi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.eagle.connection.ConnectionManager;
import com.jaltatia.eagle.connection.SerialConnectionException;
import com.jaltatia.eagle.connection.asg.ASGapi;
import com.jaltatia.eagle.connection.parameter.LoginParameters;
import com.jaltatia.eagle.connection.parameter.LookupProvider;
import com.jaltatia.eagle.connection.protocol.DataRecordInterface;
import com.jaltatia.eagle.connection.protocol.ErrorReceivedByScriptException;
import com.jaltatia.eagle.connection.protocol.ScriptProtocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInSwitch;

/**
 * Serial logins and OSSI over a socat pseudo-terminal pair: the library opens one end through
 * javax.comm, the stand-in switch of stubs/standin serves the other.
 */
public class SerialLineTest {

    /**
     * Used for login "sss", either by the login script or to compute responses by hand.
     */
    static final String SSS_KEY = "10446710304776044160";
    static final long TIMEOUT = 20000;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    Process socat;
    String line;
    /**
     * The connection of the running test; expiredPasswordIsChangedAtLogin replaces it, and
     * stopLine closes whichever is current.
     */
    OssiConnection ossi;

    @Before
    public void startLine() throws Exception {
        line = new File(dir.getRoot(), "lib").getPath();
        File switchEnd = new File(dir.getRoot(), "switch");
        // raw and echo=0 pass bytes unchanged and keep sent text from coming back as input.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + line,
                                   "pty,raw,echo=0,link=" + switchEnd.getPath()).start();
        // socat makes the links shortly after it starts; this waits up to 100 × 50 ms = 5 s, and a
        // missing link then shows up as a failing open.
        for (int i = 0; i < 100 && !(new File(line).exists() && switchEnd.exists()); i++)
            Thread.sleep(50);
        new StandInSwitch("stubs/standin/users.prop").startSerial(switchEnd.getPath());
        // setSerialPort comes after the profile is loaded, so the line of this test replaces the
        // profile's port.
        ossi = new OssiConnection("conf/serial.prop", "conf/variable.def");
        ossi.setSerialPort(line, 9600);
    }

    @After
    public void stopLine() throws Exception {
        ossi.close();
        // The connection is closed before socat goes away; waitFor lets the pseudo-terminals
        // vanish before the next test makes new ones.
        socat.destroy();
        socat.waitFor();
    }

    ConnectionManager cm() {
        return ossi.getConnectionManager();
    }

    static Vector names(OssiConnection ossi) throws Exception {
        // Each reply row is a String[] of the requested fields, here one name field per station.
        return ossi.send("list station", new String[] { "0002ff00" });
    }

    @Test(timeout = 60000)
    public void directLineLoginCommandsLogout() throws Exception {
        ossi.open();
        ossi.autoLogin();
        // The third station is named "Front Desk".
        assertEquals("Front Desk", ((String[]) names(ossi).get(2))[0]);
        ossi.autoLogout();
        // After logout on a direct line the switch shows its login prompt again; 0 means it was
        // found.
        assertEquals(0, ossi.processExpect("ogin: ", TIMEOUT));
    }

    @Test(timeout = 120000)
    public void modemIsDialedAndHungUp() throws Exception {
        // Dial script: send "AT\r", expect "OK".
        ossi.setDialupParams("modem", "AT\\r|OK");
        ossi.open();
        ossi.autoLogin();
        assertEquals(4, names(ossi).size());
        ossi.autoLogout();
        // hung up: OSSI gets no answer until a new dial
        ossi.sendAndExpect("clist station\\rt\\r", TIMEOUT);
        // After logout the modem line is hung up, so within 3 s no "t" record comes; autoLogin
        // then dials again.
        assertTrue(!ossi.getRecords(3000, 0, "t").contains("t"));
        ossi.autoLogin();
        assertEquals(4, names(ossi).size());
    }

    @Test(timeout = 60000)
    public void asgScriptComputesResponseFromKey() throws Exception {
        ossi.setLoginAsgKey("sss", SSS_KEY);
        ossi.open();
        ossi.autoLogin();
        assertEquals(4, names(ossi).size());
    }

    @Test(timeout = 60000)
    public void asgResponseSuppliedByHand() throws Exception {
        // With an empty key the response cannot be computed, so the initial ASG script stops after
        // reading challenge and productId.
        ossi.setLoginAsgKey("sss", "");
        ossi.setAsgLoginScript(LoginParameters.initialASGLogin);
        ossi.open();
        ossi.autoLogin();
        String challenge = ossi.getLookupValue("challenge");
        assertEquals(10, ossi.getLookupValue("productId").length());
        ((ScriptProtocol) cm().getCommProtocol())
            .setManualResponse(new ASGapi(SSS_KEY).asgGetResponse(challenge));
        // Finishes the login that the initial script left open.
        ossi.sendAndExpect(LoginParameters.partialASGLogin, TIMEOUT);
        assertEquals(4, names(ossi).size());
    }

    @Test(timeout = 60000)
    public void asgResponseFromInstalledLookupProvider() throws Exception {
        ossi.setLookupProvider(new LookupProvider() {
            public String provideValue(String key, Properties lookup) {
                try {
                    // The provider is asked for the value with the lookup table, where the
                    // challenge read from the device is stored; null is returned if the response
                    // cannot be computed.
                    return new ASGapi(SSS_KEY).asgGetResponse((String) lookup.get("challenge"));
                } catch (Exception e) {
                    return null;
                }
            }
        });
        ossi.setLoginAsgKey("sss", "");
        ossi.setAsgLoginScript(LoginParameters.initialASGLogin);
        ossi.open();
        ossi.autoLogin();
        ossi.sendAndExpect(LoginParameters.partialASGLogin, TIMEOUT);
        assertEquals(4, names(ossi).size());
    }

    @Test(timeout = 90000)
    public void expiredPasswordIsChangedAtLogin() throws Exception {
        ossi.setLoginPassword("expired", "oldpass1");
        // Gives the new password for the change the switch asks for at login.
        ossi.setLoginNewPassword("expired", "newpass1");
        ossi.open();
        ossi.autoLogin();
        assertEquals(4, names(ossi).size());
        ossi.autoLogout();
        ossi.close();

        // A new connection that logs in with the new password shows the change held on the switch
        // side.
        ossi = new OssiConnection("conf/serial.prop", "conf/variable.def");
        ossi.setSerialPort(line, 9600);
        ossi.setLoginPassword("expired", "newpass1");
        ossi.open();
        ossi.autoLogin();
        assertEquals(4, names(ossi).size());
    }

    @Test(timeout = 60000)
    public void commandLoopCapturesToFile() throws Exception {
        ossi.open();
        ossi.autoLogin();
        File loop = dir.newFile("loop.txt");
        // First "capture" and a path start writing to that file, "list station" is written there,
        // the second "capture" stops it, so "display station 1002" stays out and "logoff" ends the
        // loop.
        ossi.commandLoop("lib", "link", new BufferedReader(new StringReader(
            "capture\n" + loop.getPath() + "\nlist station\ncapture\ndisplay station 1002\nlogoff\n")), TIMEOUT);
        String captured = new String(Files.readAllBytes(loop.toPath()));
        assertTrue(captured, captured.contains("d1003\tFax\t2500\tB-200\n"));
        // Front Desk followed by "t" would only come from the display command, which ran after
        // capture was turned off.
        assertTrue(captured, !captured.contains("Front Desk\t9620\tA-101\nt"));

        File one = dir.newFile("one.txt");
        ossi.captureOutput(one.getPath(), "display station 1001", TIMEOUT);
        String shown = new String(Files.readAllBytes(one.toPath()));
        // The file holds the reply down to the terminating "t" line.
        assertTrue(shown, shown.endsWith("d1001\tLobby\t2420\tA-100\nt\n"));

        // input that ends without logoff ends the loop, and the capture still on is written out
        File open = dir.newFile("open.txt");
        ossi.commandLoop("lib", "link", new BufferedReader(new StringReader(
            "capture\n" + open.getPath() + "\ndisplay station 1002\n")), TIMEOUT);
        String left = new String(Files.readAllBytes(open.toPath()));
        assertTrue(left, left.contains("d1002\tFront Desk\t9620\tA-101\n"));
    }

    @Test(timeout = 60000)
    public void newTerminalKeepsOssiWorking() throws Exception {
        ossi.open();
        ossi.autoLogin();
        // A terminal type change in the session; OSSI commands must still give all four stations
        // afterwards.
        ossi.newTerminal("ossi", TIMEOUT);
        assertEquals(4, names(ossi).size());
    }

    @Test(timeout = 60000)
    public void recordsOfAReply() throws Exception {
        ossi.open();
        ossi.autoLogin();
        // One send field, no expect: the command and its closing "t" line go out, and the reply is
        // read below.
        ossi.sendAndExpect("clist station\\rt\\r", TIMEOUT);
        Vector records = ossi.getRecords(TIMEOUT, 0, "t");
        assertTrue(records.toString(), records.contains("d1002\tFront Desk\t9620\tA-101"));
        // The "t" record that ends the reply is part of the result.
        assertEquals("t", records.lastElement());

        ossi.sendAndExpect("cdisplay station 1003\\rt\\r", TIMEOUT);
        // true once the "t" record arrives.
        assertTrue(ossi.waitForRecord(TIMEOUT, 0, "t"));

        final Vector rows = new Vector();
        ossi.sendAndExpect("cdisplay station 1001\\rt\\r", TIMEOUT);
        // Each record goes to process as it is read; true once the "t" record is reached.
        assertTrue(ossi.processRecord(TIMEOUT, 0, "t", new DataRecordInterface() {
            public void process(String msg, String termRec, long nrec, long crec) {
                rows.add(msg);
            }
        }));
        assertTrue(rows.toString(), rows.contains("d1001\tLobby\t2420\tA-100"));
    }

    @Test(timeout = 120000)
    public void loginErrorsRaiseScriptExceptions() throws Exception {
        ossi.setLoginPassword("nobody", "x");
        ossi.open();
        try {
            // An unknown name is refused with a message containing "enied".
            ossi.autoLogin();
            fail("unknown name logged in");
        } catch (ErrorReceivedByScriptException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("enied"));
        }
        // Closed and opened again so the second attempt starts a new login.
        ossi.close();
        ossi.setLoginPassword("dadmin", "wrong");
        ossi.open();
        try {
            ossi.autoLogin();
            fail("wrong password logged in");
        } catch (ErrorReceivedByScriptException e) {
            // A known name with a wrong password gives the "INCORRECT LOGIN" error sign.
            assertTrue(e.getMessage(), e.getMessage().contains("INCORRECT LOGIN"));
        }
    }

    @Test
    public void portThatIsNoDeviceIsRefused() throws Exception {
        // A path inside the temporary folder that was never created, so open must fail with
        // SerialConnectionException.
        ossi.setSerialPort(new File(dir.getRoot(), "none").getPath(), 9600);
        try {
            ossi.open();
            fail("opened a port that is no device");
        } catch (SerialConnectionException expected) {
        }
    }
}
