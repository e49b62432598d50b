/*
 * Checks ConnectionProfile saving and restoring, the defaults used for missing keys, and
 * ProfileLoader resolving variable tags. Round trips are compared by toString, so any field that
 * toString leaves out is not covered.
 */
package com.jaltatia.eagle.connection.parameter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.Test;

public class ConnectionProfileTest {

    /**
     * Fills one field in each of the five parameter parts, so a part dropped by saving or
     * restoring changes toString.
     */
    private static ConnectionProfile sample() {
        ConnectionProfile cp = new ConnectionProfile("lab", true, "serial", "lab.dbg", 3);
        cp.getAccessParameters().setLogin("craft");
        cp.getAccessParameters().setPassword("secret");
        cp.getNetworkParameters().setHost("pbx.example");
        cp.getNetworkParameters().setPort(5022);
        cp.getSerialParameters().setPortName("/dev/ttyS1");
        cp.getSerialParameters().setParity("Odd");
        cp.getDialupParameters().setDialupId("direct-serial");
        cp.getLoginParameters().setLogoutScript("clogoff\\r|\\S");
        return cp;
    }

    @Test
    public void allFivePartsSurvivePropertiesAndBinaryFile() throws Exception {
        ConnectionProfile cp = sample();

        File prop = File.createTempFile("profile", ".prop");
        prop.deleteOnExit();
        // Written to a properties file and read into a new, default profile, so equal text shows
        // each value came from the file.
        cp.saveToPropFile("", prop.getPath());
        ConnectionProfile fromProp = new ConnectionProfile();
        fromProp.restoreFromPropFile(prop.getPath());
        assertEquals(cp.toString(), fromProp.toString());

        File dat = File.createTempFile("profile", ".dat");
        dat.deleteOnExit();
        // Same check for the binary file form, plus two getters read directly.
        cp.saveToFile(dat.getPath());
        ConnectionProfile fromFile = new ConnectionProfile();
        fromFile.restoreFromFile(dat.getPath());
        assertEquals(cp.toString(), fromFile.toString());
        assertEquals("serial", fromFile.getType());
        assertEquals("pbx.example", fromFile.getNetworkParameters().getHost());
    }

    @Test
    public void missingDialupKeysTakeTheConstructorDefaults() {
        DialupParameters dial = new DialupParameters();
        // Empty Properties: every key is missing, so each field takes its fallback, which must
        // equal the no-arg constructor's value.
        dial.loadFromProp(new Properties());
        assertEquals(new DialupParameters().toString(), dial.toString());
    }

    @Test
    public void loaderResolvesProfileKeysAndPassesOtherTagsThrough() throws Exception {
        File def = File.createTempFile("variable", ".def");
        def.deleteOnExit();
        FileWriter w = new FileWriter(def);
        // Two tags name profile keys, "greeting" names none.
        w.write("login=AccessParameters.login\nport=NetworkParameters.port\ngreeting=hello\n");
        w.close();

        ProfileLoader loader = new ProfileLoader("conf/profile.prop", def.getPath(), null);
        loader.loadProfile();
        LookupParameters vars = loader.getLookupParameters();
        // "dadmin" and "5022" come from conf/profile.prop through the key each tag names;
        // "greeting" keeps its text "hello".
        assertEquals("dadmin", vars.getValue("login"));
        assertEquals("5022", vars.getValue("port"));
        assertEquals("hello", vars.getValue("greeting"));
    }
}
