/*
 * Runs ConnectionManager and OssiConnection over SSH against one StandInSwitch, which is started
 * on a free loopback port before all tests and stopped after them. Every test builds its own
 * manager and calls open() twice: the first call finds out how the user logs in, and the second
 * finishes the login. A second response or PIN then goes in through setManualResponse while
 * settledState polls the result. OSSI commands follow, and the session ends with autoLogout and
 * then close. The switch and its station table are shared by all tests, and only
 * ossiCommandsDataMatchErrorsAndRows edits that table.
 */
package com.jaltatia.eagle.device.ossi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.eagle.connection.ConnectionManager;
import com.jaltatia.eagle.connection.NetworkConnectionException;
import com.jaltatia.eagle.connection.asg.ASGapi;
import com.jaltatia.eagle.connection.parameter.ConnectionProfile;
import com.jaltatia.eagle.connection.protocol.SshProtocol;
import com.jaltatia.eagle.connection.tcpserver.RelayServer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInSwitch;

/** SSH logins and OSSI against the stand-in switch of stubs/standin. */
public class SshLoginTest {

    /**
     * Field ids in the column order of StandInSwitch.FIDS, so for the first station EXT gives
     * 1001, NAME gives Lobby, TYPE gives 2420 and ROOM gives A-100.
     */
    static final String EXT = "0001ff00", NAME = "0002ff00", TYPE = "0003ff00", ROOM = "0004ff00";
    /**
     * The switch checks each response with ASGapi on the asgKey of sss or craft in its users file,
     * so the challenge tests pass only while these keys equal those entries.
     */
    static final String SSS_KEY = "10446710304776044160", CRAFT_KEY = "32323232323232323200";

    /**
     * Shared by all tests in whatever order they run. The other tests only count rows or read
     * station 1001, so the edits to station 1003 in ossiCommandsDataMatchErrorsAndRows do not
     * disturb them.
     */
    static StandInSwitch pbx;
    static int port;

    /**
     * Port 0 lets the system pick an unused port; the socket is then closed so the switch or the
     * relay can bind that number.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void startSwitch() throws Exception {
        port = freePort();
        pbx = new StandInSwitch("stubs/standin/users.prop");
        pbx.startSsh(port);
    }

    @AfterClass
    public static void stopSwitch() throws Exception {
        pbx.stop();
    }

    /** The first open(), which learns the login type. */
    static ConnectionManager firstOpen(int toPort, String login, String password) throws Exception {
        SshProtocol.setinstanceexist(false);
        ConnectionManager cm = new ConnectionManager(new ConnectionProfile());
        cm.setNetworkHost("127.0.0.1", Integer.toString(toPort));
        cm.setLoginPassword(login, password);
        cm.open();
        return cm;
    }

    /**
     * Polls every 100 ms, at most 300 times (about 30 s), until the state is at least
     * RELEASE_AFTER_SND_RESPONSE, then returns the last state read. A timeout therefore shows up
     * as a failed assertEquals in the caller rather than as an exception.
     */
    static int settledState(ConnectionManager cm) throws Exception {
        for (int i = 0; i < 300 && cm.getSshProtocol().getResponseState() < SshProtocol.RELEASE_AFTER_SND_RESPONSE; i++)
            Thread.sleep(100);
        return cm.getSshProtocol().getResponseState();
    }

    static Vector list(OssiConnection ossi) throws Exception {
        // Element 0 of the reply holds the requested field ids and each later element holds one
        // station, so the switch's three stations give a size of 4.
        return ossi.send("list station", new String[] { EXT, NAME });
    }

    /** After a login: all three stations are listed, then the session ends. */
    static void listAndLogOut(ConnectionManager cm) throws Exception {
        OssiConnection ossi = new OssiConnection(cm);
        assertEquals(4, list(ossi).size());
        logout(ossi);
    }

    static void logout(OssiConnection ossi) throws Exception {
        ossi.autoLogout();
        ossi.close();
    }

    @Test
    public void passwordLoginRunsCommandsAndLogsOut() throws Exception {
        ConnectionManager cm = firstOpen(port, "dadmin", "dadmin01");
        // The switch prompts Password: for a user who has a password, so the first open reports a
        // password login.
        assertTrue(cm.isPwdLogin());
        cm.open();
        OssiConnection ossi = new OssiConnection(cm);
        Vector reply = list(ossi);
        assertArrayEquals(new String[] { EXT, NAME }, (String[]) reply.get(0));
        assertArrayEquals(new String[] { "1001", "Lobby" }, (String[]) reply.get(1));
        assertEquals(4, reply.size());
        logout(ossi);
    }

    @Test
    public void wrongPasswordFailsSecondOpen() throws Exception {
        // The first open passes even with the wrong password; only the second open is refused.
        ConnectionManager cm = firstOpen(port, "dadmin", "wrong");
        try {
            cm.open();
            fail("logged in with a wrong password");
        } catch (NetworkConnectionException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Authentication failed."));
        }
    }

    @Test
    public void asgLoginWithSecretKey() throws Exception {
        SshProtocol.setinstanceexist(false);
        ConnectionManager cm = new ConnectionManager(new ConnectionProfile());
        cm.setNetworkHost("127.0.0.1", Integer.toString(port));
        // sss has an ASG key and no password, so the switch answers with a challenge prompt and
        // the first open reports no password login.
        cm.setLoginAsgKey("sss", SSS_KEY);
        cm.setUseSecretKey(true);
        cm.open();
        assertFalse(cm.isPwdLogin());
        cm.open();
        listAndLogOut(cm);
    }

    @Test
    public void asgLoginWithResponseFromUser() throws Exception {
        ConnectionManager cm = firstOpen(port, "sss", "");
        assertFalse(cm.isPwdLogin());
        // The switch builds this prompt from a 7-digit random challenge and a 10-digit product ID.
        assertEquals(7, cm.getChallenge().length());
        assertEquals(10, cm.getProductID().length());
        cm.setLoginPassword("sss", new ASGapi(SSS_KEY).asgGetResponse(cm.getChallenge()));
        cm.open();
        listAndLogOut(cm);
    }

    @Test
    public void secondResponseAfterPassword() throws Exception {
        // craft has both a password and an ASG key, so after the password login the switch's shell
        // asks a second challenge before anything else.
        ConnectionManager cm = firstOpen(port, "craft", "craft001");
        cm.open();
        assertTrue(cm.getSecondResponseRequired());
        cm.getSshProtocol().setManualResponse(new ASGapi(CRAFT_KEY).asgGetResponse(cm.getChallenge()));
        assertEquals(SshProtocol.RELEASE_AFTER_SND_RESPONSE, settledState(cm));
        listAndLogOut(cm);
    }

    @Test
    public void pinEntry() throws Exception {
        ConnectionManager cm = firstOpen(port, "pinuser", "pinuser1");
        cm.open();
        assertEquals(SshProtocol.REQ, cm.getPinMode());
        cm.getSshProtocol().setManualResponse("1234");
        assertEquals(SshProtocol.RELEASE_AFTER_SND_RESPONSE, settledState(cm));
        listAndLogOut(cm);
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        ConnectionManager cm = firstOpen(port, "pinuser", "pinuser1");
        cm.open();
        assertEquals(SshProtocol.REQ, cm.getPinMode());
        // On a wrong PIN the switch writes INCORRECT LOGIN and ends the shell, and the protocol
        // state settles at SND_RESPONSE_WRONG.
        cm.getSshProtocol().setManualResponse("9999");
        assertEquals(SshProtocol.SND_RESPONSE_WRONG, settledState(cm));
        cm.close();
    }

    /** Rows of "list station": extension and room. */
    static class Rooms extends OssiTableData {
        Rooms(OssiTarget ossi) {
            super(ossi, "list station", new String[] { EXT, ROOM });
        }

        /**
         * Receives station rows only, not the field-id row: of the three results, 1001 is marked
         * with < as the first row and 1003 with > as the last.
         */
        protected Object processRow(String[] row, boolean firstRow, boolean lastRow) {
            return row[0] + "@" + row[1] + (firstRow ? "<" : "") + (lastRow ? ">" : "");
        }
    }

    /** One station's name and type. */
    static class Station extends OssiScalarData {
        Station(OssiTarget ossi, String ext) {
            super(ossi, "display station " + ext, new String[] { NAME, TYPE });
        }

        protected Object processRow(String[] row, boolean firstRow, boolean lastRow) {
            return row[0] + "/" + row[1];
        }
    }

    @Test
    public void ossiCommandsDataMatchErrorsAndRows() throws Exception {
        ConnectionManager cm = firstOpen(port, "dadmin", "dadmin01");
        cm.open();
        OssiConnection ossi = new OssiConnection(cm);

        Vector rooms = new Rooms(ossi).retrieve();
        assertEquals("[1001@A-100<, 1002@A-101, 1003@B-200>]", rooms.toString());

        // The switch writes the values in field order, so 1003 gets the name Fax 2 and the room
        // B-201 and keeps its type 2500.
        ossi.send("change station 1003", new String[] { NAME, ROOM }, new String[] { "Fax 2", "B-201" });
        assertEquals("[Fax 2/2500]", new Station(ossi, "1003").retrieve().toString());
        // a command with no value row keeps its slots, so the next command's values stay in place
        Vector joined = new OssiScalarData(ossi, new String[] { "change station 1003", "display station 1001" },
                                           new String[][] { { ROOM }, { NAME, TYPE } }) {
            protected Object processRow(String[] row, boolean firstRow, boolean lastRow) {
                return Arrays.asList(row);
            }
        }.retrieve();
        // That change command sent no values, so station 1003 keeps room B-201 for the match
        // below.
        assertEquals("[[null, Lobby, 2420]]", joined.toString());

        // Only stations whose ROOM equals B-201 are kept, which is now 1003 alone, so the field-id
        // row plus one match gives 2.
        Vector matched = ossi.send("list station", new String[] { ROOM }, true, new String[] { "B-201" }, true);
        assertEquals(2, matched.size());
        assertArrayEquals(new String[] { "B-201" }, (String[]) matched.get(1));

        try {
            // The switch answers an unknown station with an error line; the exception message is
            // that line's text after the leading e.
            ossi.send("display station 4711", new String[] { NAME });
            fail("no error reply");
        } catch (OssiCommandException e) {
            assertEquals("no such station: 4711", e.getMessage());
        }
        // the reply after an error starts clean
        assertEquals(4, list(ossi).size());
        logout(ossi);
    }

    @Test
    public void loginThroughRelayServer() throws Exception {
        int relayPort = freePort();
        // The login goes to a RelayServer on a second free port, built with the switch's address,
        // instead of going to the switch directly.
        new RelayServer("127.0.0.1", port).startServer(relayPort);
        ConnectionManager cm = firstOpen(relayPort, "dadmin", "dadmin01");
        cm.open();
        listAndLogOut(cm);
    }
}
