/*
 * Checks two ways of building a ConnectionManager: from a profile file with a LogListener, and
 * from a ConnectionProfile object whose setters fill the lookup values used by scripts.
 */
package com.jaltatia.eagle.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.eagle.EWatch.LogListener;
import com.jaltatia.eagle.EWatch.MsgLogManager;
import com.jaltatia.eagle.connection.parameter.ConnectionProfile;
import com.jaltatia.si.aiw.infrastructure.Log;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class ConnectionManagerTest {

    @After
    public void dropListener() {
        // MsgLogManager keeps the listener statically, so it is cleared after each test to keep it
        // from catching later output.
        MsgLogManager.setLogListener(null);
    }

    @Test
    public void logListenerGivenToManagerReceivesLoggedLines() throws Exception {
        final Vector lines = new Vector();
        // The listener given here is installed in MsgLogManager, so Log.writeln lines reach it.
        new ConnectionManager("conf/profile.prop", "conf/variable.def", new LogListener() {
            public void logMessage(int severity, String registeredId, String message) {
                lines.add(message);
            }
        });
        Log.writeln("ConnectionManagerTest:hello");
        assertTrue(lines.contains("ConnectionManagerTest:hello"));
    }

    @Test
    public void managerFromProfileObjectTakesSettersUpToOpen() throws Exception {
        ConnectionManager cm = new ConnectionManager(new ConnectionProfile());
        cm.setLoginPassword("craft", "secret");
        cm.setPhoneNumber("5550100");
        // No such device exists, so open fails; the lookup values checked below are in place
        // before that failure.
        cm.setSerialPort("no-such-port-here", 9600);
        try {
            cm.open();
            fail("opened a port that does not exist");
        } catch (SerialConnectionException expected) {
        }
        assertEquals("craft", cm.getLookupValue("login"));
        assertEquals("secret", cm.getLookupValue("password"));
        assertEquals("5550100", cm.getLookupValue("phoneNumber"));
    }
}
