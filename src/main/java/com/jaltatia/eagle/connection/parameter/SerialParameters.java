/*
 * Keeps the settings of one serial line as javax.comm SerialPort ints and moves them between three
 * forms: the setters and getters, a Properties set, and an object stream. Parity and flow control
 * travel through properties and toString as names, and are turned back into ints by indexOf and
 * the FLOW_IN/FLOW_OUT tables. The other four settings travel as plain strings and ints. In the
 * binary form the base class data comes first, then every field in a fixed order.
 */
package com.jaltatia.eagle.connection.parameter;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

import javax.comm.SerialPort;

/**
 * Serial port settings: port name, baud rate, data bits, stop bits, parity and flow control, as
 * javax.comm SerialPort values. They are stored both as properties under "SerialParameters."
 * keys, where parity and flow control go by name, and as a binary stream through
 * saveGuts/restoreGuts.
 */
public class SerialParameters extends BaseParameters {
	/**
	 * Prefix of every property key, so several parameter classes can share one Properties set
	 * without their keys clashing.
	 */
	final static String appName = "SerialParameters";
	/**
	 * Passed to BaseParameters with appName in the constructor.
	 */
	private static final int    OBJ_VERSION = 1;

    private String  portName;
    private int     baudRate;
    private int     databits;
    private int     stopbits;
    private int     parity;
    private int     flowControlIn;
    private int     flowControlOut;

    /**
     * The defaults set here match the fallback strings in loadFromProp, so an empty Properties set
     * gives the same toString as a new object.
     */
    public SerialParameters( ) {
      super(appName, OBJ_VERSION);
      portName="/dev/ttyS0";  baudRate=9600;
      databits=SerialPort.DATABITS_8;  stopbits=SerialPort.STOPBITS_1;
      parity=SerialPort.PARITY_NONE;
      flowControlIn=SerialPort.FLOWCONTROL_NONE;  flowControlOut=SerialPort.FLOWCONTROL_NONE;
    }

    public String getPortName()       { return portName; }
    public int    getBaudRate()       { return baudRate; }
    public int    getDatabits()       { return databits; }
    public int    getStopbits()       { return stopbits; }
    public int    getParity()         { return parity; }
    public int    getFlowControlIn()  { return flowControlIn; }
    public int    getFlowControlOut() { return flowControlOut; }

    public void   setPortName(String s)  { portName=s; }
    public void   setBaudRate(int n)     { baudRate=n; }
    public void   setDatabits(int n)     { databits=n; }
    public void   setStopbits(int n)     { stopbits=n; }
    public void   setParity(int n)       { parity=n; }
    /**
     * None, Odd, Even, Mark or Space, in any case; any other name means none.
     */
    public void   setParity(String s)    { parity=indexOf(PARITY_NAMES, s); }
    /**
     * None, RTS/CTS or Xon/Xoff, in any case; any other name means none.
     */
    public void   setFlowControlIn(String s) {
       // indexOf yields 0 to 2 and FLOW_IN turns that into the SerialPort value: "xon/xoff" gives
       // 2 and so FLOWCONTROL_XONXOFF_IN.
       flowControlIn=FLOW_IN[indexOf(FLOW_NAMES, s)];
    }
    public void   setFlowControlOut(String s) {
       // Same lookup as for input, but through FLOW_OUT, since SerialPort has separate in and out
       // flags for each kind.
       flowControlOut=FLOW_OUT[indexOf(FLOW_NAMES, s)];
    }

    /**
     * The position of a name is stored as the parity value itself; the test's setParity("even")
     * coming back as PARITY_EVEN shows that position 2 and the SerialPort constant agree.
     */
    private static final String[] PARITY_NAMES = { "None", "Odd", "Even", "Mark", "Space" };
    private static final String[] FLOW_NAMES   = { "None", "RTS/CTS", "Xon/Xoff" };
    /**
     * FLOW_IN and FLOW_OUT run parallel to FLOW_NAMES, so one index serves the name and both
     * values.
     */
    private static final int[] FLOW_IN  = { SerialPort.FLOWCONTROL_NONE,
            SerialPort.FLOWCONTROL_RTSCTS_IN, SerialPort.FLOWCONTROL_XONXOFF_IN };
    private static final int[] FLOW_OUT = { SerialPort.FLOWCONTROL_NONE,
            SerialPort.FLOWCONTROL_RTSCTS_OUT, SerialPort.FLOWCONTROL_XONXOFF_OUT };

    /**
     * Matches ignoring case; a null or unknown name matches nothing and gives 0, which is "None"
     * in both the parity and the flow tables.
     */
    private static int indexOf(String[] names, String s) {
       for (int i = 0; i < names.length; i++)
          if (names[i].equalsIgnoreCase(s)) return i;
       return 0;
    }

    /**
     * Reverse of the FLOW_IN/FLOW_OUT lookup: an int not in the table is shown as "None".
     */
    private static String flowName(int[] values, int n) {
       for (int i = 0; i < values.length; i++)
          if (values[i] == n) return FLOW_NAMES[i];
       return FLOW_NAMES[0];
    }

    /**
     * Indexes PARITY_NAMES with the stored int, so it needs a parity from 0 to 4; setParity(int)
     * and restoreGuts store whatever int they get.
     */
    public String getParityString()         { return PARITY_NAMES[parity]; }
    public String getFlowControlInString()  { return flowName(FLOW_IN, flowControlIn); }
    public String getFlowControlOutString() { return flowName(FLOW_OUT, flowControlOut); }

    /**
     * A missing key falls back to the same default as the no-arg constructor.
     */
    public void   loadFromProp( Properties props ){
		setPortName(props.getProperty(appName+".portName", "/dev/ttyS0"));
		setBaudRate(Integer.parseInt(props.getProperty(appName+".baudRate", "9600")));
		setDatabits(Integer.parseInt(props.getProperty(appName+".databits", "8")));
		setStopbits(Integer.parseInt(props.getProperty(appName+".stopbits", "1")));
		// Parity and flow control are read by name, which goes through the case-insensitive lookup
		// above.
		setParity(props.getProperty(appName+".parity", "None"));
		setFlowControlIn(props.getProperty(appName+".flowControlIn", "None"));
		setFlowControlOut(props.getProperty(appName+".flowControlOut", "None"));
    }

    public void   loadToProp( Properties props ) {
       props.put(appName+".portName",	      getPortName());
       props.put(appName+".baudRate",	      Integer.toString(getBaudRate()));
       props.put(appName+".databits",	      Integer.toString(getDatabits()));
       props.put(appName+".stopbits",	      Integer.toString(getStopbits()));
       // Written as names ("Even", "RTS/CTS"), so loadFromProp reads back the same ints.
       props.put(appName+".parity",	      getParityString());
       props.put(appName+".flowControlIn",	      getFlowControlInString());
       props.put(appName+".flowControlOut",	      getFlowControlOutString());
    }

    public String toString( ) {
      // Same keys and value forms as loadToProp, with a leading "#" line, so the text reads as a
      // properties file.
      String s =
        "#SerialParameters" + "\n" +
        appName+".portName="+getPortName() + "\n" +
        appName+".baudRate="+getBaudRate() + "\n" +
        appName+".databits="+getDatabits() + "\n" +
        appName+".stopbits="+getStopbits() + "\n" +
        appName+".parity="+getParityString() + "\n" +
        appName+".flowControlIn="+getFlowControlInString() + "\n" +
        appName+".flowControlOut="+getFlowControlOutString() + "\n";
      return s;
    }

       /**
        * restoreGuts must read the fields in exactly this order.
        */
       public void saveGuts( ObjectOutputStream oos ) throws Exception {
          // Base class data goes first; restoreGuts calls super.restoreGuts first for the same
          // reason, or every later read would be shifted.
          super.saveGuts(oos);
          oos.writeObject( getPortName() );
          oos.writeInt(    getBaudRate() );
          oos.writeInt(    getDatabits() );
          oos.writeInt(    getStopbits() );
          oos.writeInt(    getParity() );
          oos.writeInt(    getFlowControlIn() );
          oos.writeInt(    getFlowControlOut() );
       }

       public void restoreGuts( ObjectInputStream ois ) throws Exception {
          super.restoreGuts(ois);
          setPortName( (String) ois.readObject() );
          setBaudRate( ois.readInt() );
          setDatabits( ois.readInt() );
          setStopbits( ois.readInt() );
          setParity( ois.readInt() );
          // There is no int setter for flow control, so the two values read from the stream are
          // stored in the fields directly.
          flowControlIn = ois.readInt();
          flowControlOut = ois.readInt();
       }
}
