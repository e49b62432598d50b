/*
 * Checks that a SerialParameters set through its name setters keeps its values through the
 * Properties form and the binary file form.
 */
package com.jaltatia.eagle.connection.parameter;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Properties;

import javax.comm.SerialPort;

import org.junit.Test;

public class SerialParametersTest {

    private static SerialParameters sample() {
        SerialParameters sp = new SerialParameters();
        sp.setPortName("/dev/ttyUSB1");
        sp.setBaudRate(19200);
        sp.setDatabits(SerialPort.DATABITS_7);
        sp.setStopbits(SerialPort.STOPBITS_2);
        // Lower case on purpose: the name lookup ignores case.
        sp.setParity("even");
        sp.setFlowControlIn("RTS/CTS");
        sp.setFlowControlOut("Xon/Xoff");
        return sp;
    }

    @Test
    public void survivesPropertiesAndBinaryForms() throws Exception {
        SerialParameters sp = sample();
        // The names are stored as SerialPort ints: "even" maps to PARITY_EVEN, "RTS/CTS" to the
        // input flag, "Xon/Xoff" to the output flag.
        assertEquals(SerialPort.PARITY_EVEN, sp.getParity());
        assertEquals(SerialPort.FLOWCONTROL_RTSCTS_IN, sp.getFlowControlIn());
        assertEquals(SerialPort.FLOWCONTROL_XONXOFF_OUT, sp.getFlowControlOut());

        Properties p = sp.loadToProp();
        // Properties carry the canonical name "Even", not the "even" that was set.
        assertEquals("Even", p.getProperty("SerialParameters.parity"));
        SerialParameters fromProp = new SerialParameters();
        fromProp.loadFromProp(p);
        assertEquals(sp.toString(), fromProp.toString());

        File f = File.createTempFile("serial", ".dat");
        f.deleteOnExit();
        sp.saveToFile(f.getPath());
        SerialParameters fromFile = new SerialParameters();
        fromFile.restoreFromFile(f.getPath());
        assertEquals(sp.toString(), fromFile.toString());
        // Checked apart from toString, since toString only shows the name, which two ints could
        // share.
        assertEquals(SerialPort.FLOWCONTROL_XONXOFF_OUT, fromFile.getFlowControlOut());
    }
}
