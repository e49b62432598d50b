/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves: only the
 * members this project calls, handing the real work to jSerialComm. A port name is a device
 * path, such as /dev/ttyS0 or a pseudo-terminal.
 */
package javax.comm;

import com.fazecast.jSerialComm.SerialPortInvalidPortException;

public class CommPortIdentifier
{
    public static final int PORT_SERIAL = 1;

    private String name;

    private CommPortIdentifier(String name)
    {
        this.name = name;
    }

    public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException
    {
        try
        {
            com.fazecast.jSerialComm.SerialPort.getCommPort(name);
        }
        catch (SerialPortInvalidPortException e)
        {
            throw new NoSuchPortException("No such port: " + name);
        }
        return new CommPortIdentifier(name);
    }

    public String getName()
    {
        return name;
    }

    public int getPortType()
    {
        return PORT_SERIAL;
    }

    public SerialPort open(String appName, int timeout) throws PortInUseException
    {
        com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
        if (!port.openPort())
            throw new PortInUseException("Port cannot be opened: " + name);
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
                                | com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
        return new SerialPort(port);
    }
}
