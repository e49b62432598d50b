package com.jaltatia.eagle.device.ossi;

import com.jaltatia.eagle.connection.ConnectionException;
import com.jaltatia.eagle.connection.ConnectionManager;
import com.jaltatia.eagle.connection.DataCapturer;
import com.jaltatia.eagle.connection.parameter.LookupProvider;
import com.jaltatia.eagle.connection.protocol.DataRecordInterface;
import com.jaltatia.si.aiw.infrastructure.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 *  Two methods, send() and getResponse(), are for sending
 *  commands and fields to a Eagle system so that the
 *  system can execute the commands and return the result.
 *  The result returned from the system to these two
 *  methods is the raw ossi message consisting of a
 *  sequence of message/data elements.
 *
 *  The field and data lines of the ossi stream are split
 *  into arrays of strings by parseFields().
 */
 
public class OssiConnection extends OssiTarget implements LookupProvider
{
	static final String appName = "OssiConnection";
	static void logDB(String msg)
	{
		Log.writeln(appName + ":" + msg);
	}

	private ConnectionManager connMgr;
	private boolean opened = false;

	public ConnectionManager getConnectionManager()
	{
		return connMgr;
	}

	public OssiConnection(String targetType, String targetName) throws IOException
	{
		connMgr = new ConnectionManager(targetType, targetName);
	}

	/**
	 * The manager passed in is treated as already open, so open() does not reopen it and close()
	 * does close it.
	 */
	public OssiConnection(ConnectionManager connMgr)
	{
		this.connMgr = connMgr;
		opened = true;
	}

	/**
	 * Only the exact, case-sensitive name "OssiConnection" matches.
	 */
	public boolean identify(String targetType)
	{
		if (targetType.equals(appName))
			return true;
		else
			return false;
	}

	public void setLoginPassword(String login, String password)
	{
		connMgr.setLoginPassword(login, password);
	}

	public void setLoginNewPassword(String login, String password)
	{
		connMgr.setLoginNewPassword(login, password);
	}

	public void setLoginScript(String loginScript)
	{
		connMgr.setLoginScript(loginScript);
	}

	public void setAsgLoginScript(String asgLoginScript)
	{
		connMgr.setAsgLoginScript(asgLoginScript);
	}
	
	public void setLoginAsgKey(String user, String key)
	{
		connMgr.setLoginAsgKey(user, key);
	}

	public void setUseSecretKey(boolean useSecretKey)
	{
		connMgr.setUseSecretKey(useSecretKey);
	}

	public void setNetworkHost(String type, String host)
	{
		connMgr.setNetworkHost(type, host);
	}

	public void setSerialPort(String port, int baudRate)
	{
		connMgr.setSerialPort(port, baudRate);
	}

	public void setSerialParams(String port, int baudRate, int dataBits,
	                            int stopBits, String parity, String flowCtrl,
	                            String stream)
	{
		connMgr.setSerialParams(port, baudRate, dataBits, stopBits, parity,
		                        flowCtrl, stream);
	}

	public void setDialupParams(String user, String pwd)
	{
		connMgr.setDialupParams(user, pwd);
	}

	public void setPhoneNumber(String phoneNumber)
	{
		connMgr.setPhoneNumber(phoneNumber);
	}

	public void setTimeout(long timeout)
	{
		connMgr.setTimeout(timeout);
	}

	public void setDialupScript(String dialupScript)
	{
		connMgr.setDialupScript(dialupScript);
	}

	public void setLogoutScript(String logoutScript)
	{
		connMgr.setLogoutScript(logoutScript);
	}

	public String getLookupValue(String key)
	{
		return connMgr.getLookupValue(key);
	}

	public void setLookupProvider(LookupProvider provider)
		throws IOException
	{
		connMgr.setLookupProvider(provider);
	}

	public String provideValue(String key, Properties prop)
	{
		return connMgr.provideValue(key, prop);
	}

	public void newTerminal(String name, long timeout)
		throws IOException
	{
		StringBuffer sb = new StringBuffer();
		// These are literal backslash-r sequences, not carriage returns, in the same form as the
		// scripts in main().
		sb.append("cnewterm\\rt\\r")
		  .append("|[513]|").append(name).append("\\r");

		connMgr.sendAndExpect(sb.toString(), timeout);
		connMgr.processRecord(0, 0, "t", null);
	}

	/**
	 * Reads commands until "logoff" or the end of the input. "capture" starts or stops writing
	 * replies to a file, and a capture still on at the end is stopped. Any other text is sent as a
	 * 'c' line ended by a 't' line. Reply errors are printed and the loop goes on.
	 */
	public void commandLoop(String libname, String link, BufferedReader reader,
							long timeout) throws IOException
	{
		boolean done = false;
		DataCapturer capturer = new DataCapturer();

		while (!done)
		{
			System.out.println(libname);
			System.out.println(link);
			String command = reader.readLine();

			StringBuffer sb = new StringBuffer();

			if (command == null || command.equals("logoff"))
			{
				done = true;
			}
			else if (command.equals("capture"))
			{
				if (capturer.isCapture())
				{
					capturer.stopCapture();
				}
				else
				{
					System.out.print("Enter capture filename: ");
					capturer.startCapture(reader.readLine());
				}
			}
			else
			{
				// Real carriage returns here, unlike the escaped form used in newTerminal().
				sb.append("c").append(command).append("\rt\r");
				sendAndExpect(sb.toString(), timeout, capturer);

				try
				{
					connMgr.processRecord(0, 0, "t", capturer);
				}
				catch (IOException ioe)
				{
					System.out.println(ioe.getMessage());
				}
			}
		}
		capturer.stopCapture();
	}

	/**
	 * stopCapture() runs in finally, so a failed reply read still ends the capture. Reply errors
	 * are printed, not thrown.
	 */
	public void captureOutput(String filename, String command, long timeout)
						      throws IOException
	{
		DataCapturer capturer = new DataCapturer();

		System.out.print("captureOutput(): <" + filename + ">");
		capturer.startCapture(filename);

		StringBuffer sb = new StringBuffer();
		sb.append("c").append(command).append("\rt\r");
		sendAndExpect(sb.toString(), timeout, capturer);

		try
		{
			connMgr.processRecord(0, 0, "t", capturer);
		}
		catch (IOException ioe)
		{
			System.out.println(ioe.getMessage());
		}
		finally
		{
			capturer.stopCapture();
		}
	}

	/**
	 * Open up the connection unless it is already open.
	 */
	 
	public void open() throws IOException, ConnectionException
	{
		logDB("open(): attempt to connect...");

		// The opened flag makes a repeated open() do nothing.
		if (opened == false)
		{
			connMgr.open();
			opened = true;
		}

		logDB("open(): complete.");

    return;
	}

	public boolean isPwdLogin() throws IOException
	{
		return connMgr.isPwdLogin();
	}

	public boolean requiredNewPwd() throws IOException
	{
		return connMgr.requiredNewPwd();
	}

	public String getPinMode()
	{
		return connMgr.getPinMode();
	}

	public void autoLogin() throws IOException
	{
		connMgr.autoLogin();
	}

	public void autoLogout() throws IOException
	{
		connMgr.autoLogout();
	}

	public void close() throws IOException
	{
		// The flag is cleared so that a second close() does nothing.
		if (opened == true)
		{
      connMgr.close();
      opened = false;
    }

		return;
	}

	/**
	 *  Sends the raw ossi string to the system followed
	 *  by a "cr".  No response is read.
	 */
	public void sendStr(String ossi)
					    throws IOException, OssiCommandException
      {
         writeln(ossi);
      }


	/**
	 *
	 *  Sends the raw ossi command to the system and
	 *  returns the response as read by getResponse().
	 */

	public Vector send(String command) throws IOException, OssiCommandException
	{
		writeln(command);
		return getResponse();
	}

	public Vector send(String command, String[] fids)
		throws IOException, OssiCommandException
	{
		return send(command, fids, false);
	}

	public Vector send(String command, String[] fids, String[] data)
		throws IOException, OssiCommandException
	{
		// has_data follows whether data is non-null, so null data sends FIDs only.
		return send(command, fids, false, data, (data != null));
	}


	public Vector send(String command, String[] fids, boolean is_match)
		throws IOException, OssiCommandException
	{
		return send(command, fids, is_match, null, false);
	}

	/**
	 *
	 * This method takes the given command
	 * and the fids and sends that over the connection.
	 * The protocol requires at least one FID on a command.
	 *
	 * The command is sent as "ccommand".
	 * Follwed by the "i" if it is a match command.
	 * Followed by the fids sent as "ffid1<tab>fid2...", five per line.
	 * Followed by the data sent as "ddata1<tab>data2...", five per line.
	 * Ended by "t".
	 *
	 */

	public Vector send(String command, String[] fids, boolean is_match,
					   String[] data, boolean has_data)
		throws IOException, OssiCommandException
	{
		// At least one FID is required. When has_data is true, data must hold at least one element
		// too.
		if (fids.length < 1)
			throw new IllegalArgumentException();

		writeln("c" + command);

		if (is_match == true)
		{
			write("i");
			writeln();
		}

		int x = 0;
		int count = 1;   // entries on the current line

		write("f" + fids[x++]);

		while (x < fids.length)
		{
			if (count == 0)
				write("f" + fids[x]);
			else
				write("\t" + fids[x]);

			x++;

			// Five entries go on each line: the first gets the tag and the others a leading tab.
			// For example, 7 FIDs are sent as "f1\t2\t3\t4\t5" and then "f6\t7".
			if (++count >= 5)
			{
				writeln();
				count = 0;
			}
		}

		// A count of 0 means the last line was already ended, so 5 or 10 FIDs send no empty line.
		if (count > 0)
			writeln();


		if (has_data == true)
		{
			x = 0;
			count = 1;

			// Data uses the same five-per-line layout with the 'd' tag.
			write("d" + data[x++]);

			while (x < data.length)
			{
				if (count == 0)
					write("d" + data[x]);
				else
					write("\t" + data[x]);

				x++;

				if (++count >= 5)
				{
					writeln();
					count = 0;
				}
			}

			if (count > 0)
				writeln();
		}

		writeln("t");

		// Reply arrays are sized by the number of FIDs sent.
		return getResponse(fids.length);
	}

	protected void writeln() throws IOException
	{
		logDB("writeln() : <CR>");

		// Every line ends with a single carriage return (13) and a flush. write() alone does not
		// flush.
		connMgr.getCommProtocol().write(13);
		connMgr.getCommProtocol().flush();
	}

	protected void writeln(String line) throws IOException
	{
		write(line);
		writeln();
	}

	protected void write(String line) throws IOException
	{
		logDB("write(): text=<" + line + ">");

		connMgr.getCommProtocol().write(line, 0, line.length());
	}

	protected String readLine() throws IOException
	{
		return connMgr.getCommProtocol().readLine();
	}

	public void sendAndExpect(String ossi, long timeout)
		                        throws IOException
	{
		connMgr.sendAndExpect(ossi, timeout);
	}

	/**
	 * Like sendAndExpect(ossi, timeout), but a failed send also ends the capture before it is
	 * thrown.
	 */
	private void sendAndExpect(String ossi, long timeout, DataCapturer capturer)
		                        throws IOException
	{
		try
		{
			connMgr.sendAndExpect(ossi, timeout);
		}
		catch (IOException ioe)
		{
			capturer.stopCapture();
			throw ioe;
		}
	}

	public int processSend(String ossi, long timeout)
		throws IOException
	{
		return connMgr.processSend(ossi, timeout);
	}

	public int processExpect(String ossi, long timeout)
		throws IOException
	{
		return connMgr.processExpect(ossi, timeout);
	}

	/**
	 *  Wait for a record that will match the field values that
	 *  is expected.
	 */
	public boolean waitForRecord(long timeout, long interval, String ossi)
								 throws IOException
	{
		return connMgr.waitForRecord(timeout, interval, ossi);
	}

	/**
	 *  This allows for a vector of records to be returned
	 *  based on type specified.
	 */
	public Vector getRecords(long timeout, long interval, String ossi)
	                         throws IOException
	{
		return connMgr.getRecords(timeout, interval, ossi);
	}

	/**
	 *  Processes a record through the connection manager.
	 */
	public boolean processRecord(long timeout, long interval, String ossi,
								 DataRecordInterface dataRecord)
								 throws IOException
	{
		return connMgr.processRecord(timeout, interval, ossi, dataRecord);
	}

	public String getChallenge()
	{
		logDB("getChallenge: ");
		return connMgr.getChallenge();
	}

	public String getProductID()
	{
		logDB("getProductID: ");
		return connMgr.getProductID();
	}

    public boolean getSecondResponseRequired()
    {
       return connMgr.getSecondResponseRequired();
    }

	/**
	 *  Gets the response from the ossi command.
	 *  The end of the response is identified if the tag 't'
	 *  is found by itself at a beginning of a line.
	 *
	 *  Returns a Vector of Arrays of Strings.
	 */
	protected Vector getResponse()
		throws IOException, OssiCommandException
	{
		return getResponse(MAX_FIDS);
	}

	/**
	 *  Gets the response from the ossi command.
	 *  The end of the response is identified if the tag 't'
	 *  is found by itself at a beginning of a line.
	 *
	 *  Returns a Vector of Arrays of Strings.
	 */
	protected Vector getResponse(int fidcount)
		throws IOException, OssiCommandException
	{
		// Each loop reads one tag character, and each case reads the rest of its line. 'f' lines
		// fill the field row, and 'd' lines fill the current data group. 'n' stores the group and
		// starts a new one, and 't' stores the last group and returns. End of stream returns
		// whatever has been gathered.
		logDB("getResponse(): fidcount=" + fidcount);

		Vector vector = new Vector();
		String[] array = new String[fidcount];
		String[] fidgroup = null;
		int index = 0;
		int ch;
		String line;

		while (true)
		{
			DEBUG = true;
			ch = connMgr.getCommProtocol().read();

			if (DEBUG) logDB("READ: " + ch + ", '" + (char)ch + "'");

			if (DEBUG) logDB("Received command:" + (char)ch);

			// end of stream
			if (ch == -1)
			{
				logDB("EOS or lost connection");
				return vector;
			}

			switch (ch)
			{

				//  OSSI comment
				case 'c':
					   line = readLine();
					   break;

				//  OSSI data
				case 'd':
					   // At the first 'd', the field row becomes element 0, trimmed to the fields
					   // actually received. For example, 3 fields with fidcount 4096 give a
					   // 3-element row and 3-element data groups. With no 'f' line first, no field
					   // row is stored and groups are fidcount long.
					   if (fidgroup == null)
					   {
						   if (index == fidcount)
							   vector.addElement(array);
						   else if (index > 0)
						   {
							   if (DEBUG)
								   logDB("getResponse(): arraycopy() index=" + index);

							   String[] tmparray = new String[index];
							   System.arraycopy(array, 0, tmparray, 0, index);

							   vector.addElement(tmparray);
						   }

						   if (index == 0)
							   fidgroup = new String[fidcount];
						   else
						   {
							   fidgroup = new String[index];
							   index = 0;
						   }
					   }

					   line = readLine();
					   // The index restarts at 0 for each group, and values past the group length
					   // are dropped by parseFields with a log entry.
					   index = parseFields(line, fidgroup, index);
					   break;

				//  Error reponse
				case 'e':
					   OssiCommandException o =
						   new OssiCommandException(readLine());
					   // The rest of the reply up to the 't' line is read, so the next command
					   // starts on a fresh reply.
					   do {
						   line = readLine();
						   logDB("flush until <t>:<" + line + ">");
					   } while (line.equals("t") == false);
					   throw o;

				//  OSSI field
				case 'f':
					   line = readLine();
					   index = parseFields(line, array, index);
					   break;

				//  OSSI next command
				case 'n':
					   vector.addElement(fidgroup);
					   // Every later group has the same length as the first.
					   fidgroup = new String[fidgroup.length];
					   index = 0;
					   break;

				//  OSSI end of data
				case 't':
					   // If no 'd' line came, the element added here is null.
					   vector.addElement(fidgroup);
					   line = readLine();
					   return vector;

				//  OSSI characters
				default:
					   // Any other character is skipped without reading a line.
					   break;
			}
		}
	}

    /**
     * Expects a target type and a target name as arguments. Logs in with the challenge and product
     * ID script, then prints the values it captured.
     */
    public static void main(String args[]) throws Exception
    {
      String login      = "\\S|ogin: -\\r|\\S|\\p\\p\\p|%login%\\r";
      String pwd        = "\\E'enied'assword: |\\S|\\p\\p\\p|%password%\\r";
      String expect     = "\\E'INCORRECT LOGIN'[513] |ossi\\r|\\S|\\r|t";
      String pwdLogin   = login         + "|" +
                              pwd           + "|" +
                              expect;
      String ch        = login         + "|" +
                              "allenge: |\\S|\\p\\p\\p|\\S|%%challenge%|\\C|esponse: |\\S|\\p\\p\\p|%response%\\r|" +
                              expect;
      String asg        = login         + "|" +
                              "allenge: |\\S|\\p\\p\\p|\\S|%%challenge%|\\S|roduct ID: |\\S|\\p\\p\\p|\\S|%%productId%";

      String response   = "\\S|esponse: |%response%\\r|\\E'INCORRECT LOGIN'[513] |ossi\\r|\\S|\\r|t";

      String target =  args[0];
      String server =  args[1];
                                                                                                                                    
      OssiConnection oc = new OssiConnection(target, server);

      oc.setLoginAsgKey("sss", "");
      oc.setAsgLoginScript(asg);

      oc.open();

      oc.autoLogin();
                                                                                                                                    
      System.out.println("Challnege is " + oc.getConnectionManager().getLookupValue("challenge"));
      System.out.println("Product ID is " + oc.getConnectionManager().getLookupValue("productId"));

      oc.close();
      System.out.println("EXIT");
      System.exit(0);
    }
}
