package com.jaltatia.eagle.connection;

import com.jaltatia.eagle.connection.parameter.NetworkParameters;
import com.jaltatia.eagle.connection.protocol.CommProtocol;
import com.jaltatia.eagle.connection.protocol.DataRecordInterface;
import com.jaltatia.eagle.connection.protocol.SshProtocol;
import com.jaltatia.si.aiw.infrastructure.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/** Representation of network connection. */
public class NetworkConnection extends ConnectionTarget {
    private static final String OBJ_ID = "NetworkConnection";

    private String host;		// host name
    private int port;		// port id
    private InetAddress ip;		// resolved host name IP
    private SshProtocol comm;    // SSH instance
    private String login;		// login name
    private String password;	// password
    private String asgKey = "";	// ASG key
    /**
     * This 240000 ms (4 minute) limit bounds each of the two waits in open().
     */
    private int timeout = 240000;    //timeout for expected response
    /**
     * msTotal and msStart are reused by both polling loops in open().
     */
    private long msTotal = 0;
    private long msStart = 0;
    private boolean useSecretKey = false;

    public SshProtocol getSshProtocol() {
    	return comm;
    }
    public CommProtocol getCommProtocol() {
    	return comm;	
    }

    /** Create NetworkConnection from NetworkParameters object.
     *  @param np NetworkParameters object. */
    public NetworkConnection(NetworkParameters np) {
	this(np.getHost(),np.getPort());
    }

    /** Create NetworkConnection with host name and port.
     *  @param host Network host name.
     *  @param port Network host port. */
    public NetworkConnection(String host,int port) {
	this.host = host;
	this.port = port;
    }

    static void logDB(String s) {
	Log.writeln(OBJ_ID+":"+s);
    }

    /** Check for object identification.
     *  @param obj_id Query object id name.
     *  @return true if matched; otherwise false. */
    public boolean identify(String obj_id) {
	// Accepts "network" in any case, not OBJ_ID.
	if (obj_id.equalsIgnoreCase("network"))
	    return true;
	return false;
    }

	/**Set useSecretKey flag
	 * 
	 */
	public void setUseSecretKey(boolean uskey){
		useSecretKey = uskey;
	}
    /** Open connection and login.
     *  @throws NetworkConnectionException when encounters errors. */
    public void open() throws NetworkConnectionException {
	logDB("open()");
	try {
	    ip = InetAddress.getByName(host);
	    comm = SshProtocol.createSshProtocol(ip,port, login, password);
	    comm.setUseSecretKey(useSecretKey);
	    // Status is read from static SshProtocol state, so it can reflect an earlier attempt;
	    // AUTH_FAILED stops the open here.
	    checkStatus("BeforeJoiningThread");
	    
		Thread thread = new Thread(comm);
		 // On the first attempt the protocol runs on its own thread. On a second attempt no thread
		 // is started; instead this polls every 100 ms until goahead is nonzero.
		 if(!SshProtocol.getsecondattempt())
			thread.start();
		 else
		{
			 // goahead is reset to 0 only when the response state is below SND_RESPONSE, which
			 // forces the wait below; otherwise a nonzero goahead lets it pass at once.
			 if (comm.getResponseState() < SshProtocol.SND_RESPONSE){
				SshProtocol.setgoahead(0);
			 }
			 msStart = System.currentTimeMillis();msTotal=0;
			 while (SshProtocol.getgoahead() == 0) {
				// Elapsed time is checked before each sleep, so a wait can overrun 240000 ms by up
				// to one sleep: 100 ms here, 1000 ms in the next loop.
				if (msTotal >= timeout) {
					throw new NetworkConnectionException("Timed out waiting for User Response");	
				  }
				try {Thread.sleep(100);} catch (InterruptedException exx) {Thread.currentThread().interrupt(); throw new NetworkConnectionException("Interrupted waiting for User Response");}
				msTotal = System.currentTimeMillis() - msStart;
			  }
		  }
			
		  msStart = System.currentTimeMillis();msTotal=0;
		  // Waits, polling once a second, until the protocol reports that it has checked the login
		  // type.
		  while (!comm.getchkedLoginTypePwd()){
			  if (msTotal >= timeout) {
				throw new NetworkConnectionException("Timed out waiting for Login Type");	
			  }
			  try {Thread.sleep(1000);} catch (InterruptedException exx) {Thread.currentThread().interrupt(); throw new NetworkConnectionException("Interrupted waiting for Login Type");}
			  msTotal = System.currentTimeMillis() - msStart;
		  }
		  checkStatus("AfterJoiningThread");
			  
	} 
    catch (UnknownHostException unknownhost) {
		throw new NetworkConnectionException("Unknown host: "+host+"\n"+unknownhost.getMessage());
    }
	catch (IOException ex) {
	    throw new NetworkConnectionException(ex.getMessage());
	}
    }
    
	/** Check status of ASG authenication and SSH connection */ 
	private void checkStatus(String phase) throws NetworkConnectionException{
		// AUTH_FAILED counts as failed authentication: the static instance flag is cleared and
		// comm is dropped before throwing. Before the wait, the message also reports a timeout.
		if((SshProtocol.getstatus() == SshProtocol.AUTH_FAILED)){
			String statusMsg = "Authentication failed.";
			SshProtocol.setinstanceexist(false);
			comm = null;
			if ("BeforeJoiningThread".equals(phase)) statusMsg += "Timed out waiting for response";	
			logDB(statusMsg);
		   	throw new NetworkConnectionException(statusMsg);
		}else if(SshProtocol.getstatus() == SshProtocol.AUTH_SUCCESSFUL){
			logDB("First Authentication completed successfully.");
		}
	}

    /** Set login and password.
     *  @param login Login name.
     *  @param password Login password. */
    public void setLoginPassword(String login,String password) {
	this.login = login;	
	this.password = password;
    }
    /** Get ASG Challenge Value.
     */
    public String getChallenge() {
    	// These getters need a successful open(); comm is null before it and after a failed
    	// checkStatus().
    	return comm.getChallenge();
     }
    /** Get Product ID.
    */
   public String getProductID() {
	    return comm.getProductID();
   }
   /** Get Second Response Required Flag.
    */
   public boolean getSecondResponseRequired() {
	   return comm.getSecondResponseRequired();
   }
   
   /** Get PIN mode.
    */
  public String getPinMode() {
  	   return comm.getPinMode();
  }

    /** Close connection and logoff. 
     * @throws IOException when encounters file I/O errors.
     * */
    public void close() throws IOException {
	logDB("close()");
	// comm is closed only when goahead is 1; otherwise nothing is closed.
	if((SshProtocol.getgoahead() == 1))
		comm.close();
    }

    /** Send break; does nothing for network connections. */
    public void sendBreak() {
    }

    /** Send user input data and expect response.
     *  @param cmd User command.
     *  @param timeout Timeout value in milliseconds. */
    public void sendAndExpect(String cmd,long timeout) throws IOException {
	// Only logs; nothing is sent over this connection type.
	logDB("sendAndExpect():<"+cmd+">");
    }
    
    /** Process send and expect.
     *  @param cmd User command.
     *  @param timeout Timeout value in milliseconds.
     *  @return index of expect values (0 is valid). */
    public int processSend(String cmd,long timeout) throws IOException {
	logDB("processSend():<"+cmd+">");
	// Always 1, never the valid index 0, so callers testing for a match never get one.
	return 1;
    }

    /** Process expect.
     *  @param expr Expect regular expression.
     *  @param timeout Timeout value in milliseconds.
     *  @return index of expect values (0 is valid). */
    public int processExpect(String expr,long timeout) throws IOException {
	logDB("processExpect():<"+expr+">");
	return 1;
    }

    //-- data result handlers
    /** Wait for record.
     *  @param timeout Timeout value in milliseconds.
     *  @param pause Pause value in milliseconds.
     *  @param endOfRecord End of record expression.
     *  @return true when end of record received; otherwise false. */
    public boolean waitForRecord(long timeout,long pause,String endOfRecord)
        throws IOException
    {
	logDB("waitForRecord():<"+endOfRecord+">");
	// Only logs the end-of-record expression; this returns false, and getRecords() returns null,
	// without reading.
	return false;
    }

    /** Get Records.
     *  @param timeout Timeout value in milliseconds.
     *  @param pause Pause value in milliseconds.
     *  @param endOfRecord End of record expression.
     *  @return vector of received records or null. */
    public Vector getRecords(long timeout,long pause,String endOfRecord)
        throws IOException
    {
	logDB("getRecords():<"+endOfRecord+">");
	return null;
    }

    /** Process records.
     *  @param timeout Timeout value in milliseconds.
     *  @param pause Pause value in milliseconds.
     *  @param endOfRecord End of record expression.
     *  @param proc Data record handler object.
     *  @return true if end of record found; otherwise false. */
    public boolean processRecord(long timeout,long pause,String endOfRecord,
				 DataRecordInterface proc)
        throws IOException
    {
	logDB("processRecord():<"+endOfRecord+">");
	return false;
    }
}
// End of NetworkConnection class
