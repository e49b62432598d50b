/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves: only the
 * members this project calls, handing the real work to jSerialComm. See CommPortIdentifier.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike javax.comm, whose SerialPort is an abstract class, this stub is a concrete wrapper over
 * one jSerialComm port. Its constructor is package-private, and CommPortIdentifier.open calls it.
 */
public class SerialPort
{
    public static final int DATABITS_5 = 5, DATABITS_6 = 6, DATABITS_7 = 7, DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1, STOPBITS_2 = 2, STOPBITS_1_5 = 3;
    public static final int PARITY_NONE = 0, PARITY_ODD = 1, PARITY_EVEN = 2,
                            PARITY_MARK = 3, PARITY_SPACE = 4;
    public static final int FLOWCONTROL_NONE = 0, FLOWCONTROL_RTSCTS_IN = 1,
                            FLOWCONTROL_RTSCTS_OUT = 2, FLOWCONTROL_XONXOFF_IN = 4,
                            FLOWCONTROL_XONXOFF_OUT = 8;

    private com.fazecast.jSerialComm.SerialPort port;
    private int flowControl = FLOWCONTROL_NONE;
    private boolean dtr = false;

    SerialPort(com.fazecast.jSerialComm.SerialPort port)
    {
        this.port = port;
    }

    public int getBaudRate()
    {
        return port.getBaudRate();
    }

    public int getDataBits()
    {
        return port.getNumDataBits();
    }

    public int getStopBits()
    {
        // jSerialComm numbers 1.5 stop bits 2 and two stop bits 3
        int n = port.getNumStopBits();
        return n == com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS ? STOPBITS_1_5
             : n == com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS ? STOPBITS_2 : STOPBITS_1;
    }

    public int getParity()
    {
        // both APIs number parity none, odd, even, mark, space as 0 to 4
        return port.getParity();
    }

    public int getFlowControlMode()
    {
        return flowControl;
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
        throws UnsupportedCommOperationException
    {
        int n = stopBits == STOPBITS_1_5 ? com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS
              : stopBits == STOPBITS_2 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
              : com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
        if (!port.setComPortParameters(baudRate, dataBits, n, parity))
            throw new UnsupportedCommOperationException("Unsupported parameter");
    }

    public void setFlowControlMode(int mode) throws UnsupportedCommOperationException
    {
        int f = 0;
        if ((mode & FLOWCONTROL_RTSCTS_IN) != 0)
            f |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED;
        if ((mode & FLOWCONTROL_RTSCTS_OUT) != 0)
            f |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
        if ((mode & FLOWCONTROL_XONXOFF_IN) != 0)
            f |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
        if ((mode & FLOWCONTROL_XONXOFF_OUT) != 0)
            f |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
        if (!port.setFlowControl(f))
            throw new UnsupportedCommOperationException("Unsupported flow control");
        flowControl = mode;
    }

    public void setDTR(boolean on)
    {
        dtr = on ? port.setDTR() : !port.clearDTR();
    }

    /**
     * Returns the flag stored by setDTR instead of reading the port: false before the first call,
     * and true if clearing failed.
     */
    public boolean isDTR()
    {
        return dtr;
    }

    public boolean isCD()
    {
        return port.getDCD();
    }

    public void sendBreak(int millis)
    {
        port.setBreak();
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
        }
        port.clearBreak();
    }

    public InputStream getInputStream() throws IOException
    {
        return port.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return port.getOutputStream();
    }

    public void close()
    {
        port.closePort();
    }
}
