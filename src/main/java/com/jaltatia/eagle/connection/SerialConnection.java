package com.jaltatia.eagle.connection;

import com.jaltatia.eagle.connection.parameter.SerialParameters;
import com.jaltatia.eagle.connection.protocol.CommProtocol;
import com.jaltatia.eagle.connection.protocol.DataRecordInterface;
import com.jaltatia.eagle.connection.protocol.ScriptProtocol;
import com.jaltatia.si.aiw.infrastructure.Log;

import java.io.IOException;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
 * This class provides access to and interaction with devices
 * through serial ports (asynchronous (or synchronous, 
 * depending on the type of device) data stream
 */
public class SerialConnection
	extends ConnectionTarget
{
	private static final String OBJ_ID = "SerialConnection";
	private static final int TIMEOUT_30SEC = 30000;

// Attributes:
// =============================================================================
	private String appName = null;
	private String portName = null;
	private SerialParameters parameters = null;
	private CommPortIdentifier portId = null;
	private SerialPort serialPort = null;
	private ScriptProtocol comm = null;
	private boolean opened = false;

// Variables accessors:
// =============================================================================
	/**
	 * get the CommPortIdentifier for this  SerialConnection
	 */
	public CommPortIdentifier getPortId()
	{
		return portId;
	}

	/**
	 * get the SerialPort for this  SerialConnection
	 */
	public SerialPort getSerialPort()
	{
		return serialPort;
	}

	/**
	 * get the CommProtocol for this  SerialConnection
	 */
	public CommProtocol getCommProtocol()
	{
		return comm;
	}

	public ScriptProtocol getScriptProtocol()
	{
		return comm;
	}

	/**
	 * is this SerialConnection connected to an attached device
	 */
	public boolean isConnected()
	{
		return serialPort.isDTR();
	}

	/**
	 * is the attached device ready to receive or send
	 */
	public boolean isOnline()
	{
		return serialPort.isCD();
	}

	/**
	 * is this SerialConnection's port open
	 */
	public boolean isOpen()
	{
		return opened;
	}

	/**
	 * Creates a new SerialConnection with values from the specified
	 * SerialParameters object. <br>
	 * 
	 * @param parameters the SerialParameters object.
	 */
	public SerialConnection(SerialParameters parameters)
	{
		this.appName = "SerialConnection";
		this.portName = parameters.getPortName();
		this.parameters = parameters;
	}

	/**
	 * writes "msg" to the log
	 */
	static void logDB(String msg)
	{
	Log.writeln(OBJ_ID +':'+ msg);
	}
	
	/**
	 * Determines if a particular protocol should be used based on a string identifier.
	 * 
	 * @param id - the string identifier associated with the connection object.
	 */

	public boolean identify (String id)
	{
		if (id.equalsIgnoreCase("serial"))
			return true;
		else
			return false;
	}



// Connection process:
// =============================================================================
	/**
	 * This method opens the serial port specified by the parameters in SerialParameters.
	 *
	 */
	public void open()
		throws 	java.io.IOException,
				SerialConnectionException
	{
		logDB("open(): "+ portName);

		try
		{
			portId = CommPortIdentifier.getPortIdentifier(portName);
		}
		catch (NoSuchPortException e)
		{
			throw new SerialConnectionException(e +": "+ portName);
		}

		if (portId.getPortType() != CommPortIdentifier.PORT_SERIAL)
			throw new SerialConnectionException("Not a serial port: " + portId.getName());

		try
		{
			serialPort = (SerialPort) portId.open(appName, TIMEOUT_30SEC);
			serialPort.setDTR(true);
		}
		catch (PortInUseException e)
		{
			throw new SerialConnectionException(e +": "+ portName);
		}
		catch (Exception e)
		{
			logDB("Receive timeout is not supported by the underline driver");
		}

		try {
			setConnectionParameters();
			comm = new ScriptProtocol( getSerialPort().getInputStream(),
									getSerialPort().getOutputStream(),
									null );
			}
		catch (SerialConnectionException e)
			{
			serialPort.close();
			throw e;
			}
		catch (IOException e)
			{
			serialPort.close();
			throw e;
			}

		opened = true;
	}


	/**
	 * Set the required connection parameters.
	 */
	public void setConnectionParameters()
		throws SerialConnectionException
	{
		// Save state of parameters before trying a set.
		int oldBaudRate = serialPort.getBaudRate();
		int oldDatabits = serialPort.getDataBits();
		int oldStopbits = serialPort.getStopBits();
		int oldParity   = serialPort.getParity();
		int oldFlowControl = serialPort.getFlowControlMode();

		// Set connection parameters, if set fails return parameters object
		// to original state.
		try
		{
			serialPort.setSerialPortParams(parameters.getBaudRate(),
				parameters.getDatabits(),
				parameters.getStopbits(),
				parameters.getParity());
		}
		catch (Exception e)
		{
			parameters.setBaudRate(oldBaudRate);
			parameters.setDatabits(oldDatabits);
			parameters.setStopbits(oldStopbits);
			parameters.setParity(oldParity);
			throw new SerialConnectionException("Unsupported parameter");
		}
		// Try flow control
		try
		{
			serialPort.setFlowControlMode(parameters.getFlowControlIn()
			|parameters.getFlowControlOut());
		}
		catch (UnsupportedCommOperationException e)
		{
			throw new SerialConnectionException("Unsupported flow control");
		}
	}

	public void close()
		throws IOException
	{
		if (!opened)
			return;

		logDB("close()");

		comm.close();
		serialPort.close();
		opened = false;
	}

	public void sendBreak()
	{
		serialPort.sendBreak(1000);
	}

	public void sendAndExpect(String script, long timeout)
		throws IOException
	{
		logDB("sendAndExpect(): script=<"+ script +">, timeout=<"+ timeout +">");
		comm.sendAndExpect(script, timeout);
	}

	public int processSend(String script, long timeout)
		throws IOException
	{
		logDB("processSend(): script=<"+ script +">, timeout=<"+ timeout +">");
		return comm.processSend(script, timeout);
	}

	public int processExpect(String script, long timeout)
		throws IOException
	{
		logDB("processExpect(): script=<"+ script +">, timeout=<"+ timeout +">");
		return comm.processExpect(script, timeout);
	}

	public boolean waitForRecord(long timeout, long nrec, String termRec)
		throws IOException
	{
		logDB("waitForRecord():<"+ termRec +">, timeout=<"+ timeout +">");
		return comm.waitForRecord(timeout, nrec, termRec);
	}

	public Vector getRecords(long timeout, long nrec, String termRec)
		throws IOException
	{
		logDB("getRecords():<"+ termRec +">, timeout=<"+ timeout +">");
		return comm.getRecords(timeout, nrec, termRec);
	}

	public boolean processRecord(long timeout, long nrec,
			String termRec,
			DataRecordInterface dataif)
		throws IOException
	{
		logDB("processRecord():<"+ termRec +">, timeout=<"+ timeout +">");
		return comm.processRecord(timeout, nrec, termRec, dataif);
	}
}
