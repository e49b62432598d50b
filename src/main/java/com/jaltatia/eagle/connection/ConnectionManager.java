package com.jaltatia.eagle.connection;

import com.jaltatia.eagle.EWatch.LogListener;
import com.jaltatia.eagle.EWatch.MsgLogManager;
import com.jaltatia.eagle.connection.asg.ASGInvalidChallengeException;
import com.jaltatia.eagle.connection.asg.ASGInvalidEncryptedKeyException;
import com.jaltatia.eagle.connection.asg.ASGInvalidSecretKeyException;
import com.jaltatia.eagle.connection.asg.ASGapi;
import com.jaltatia.eagle.connection.parameter.AccessParameters;
import com.jaltatia.eagle.connection.parameter.ConnectionProfile;
import com.jaltatia.eagle.connection.parameter.DialupParameters;
import com.jaltatia.eagle.connection.parameter.LoginParameters;
import com.jaltatia.eagle.connection.parameter.LookupParameters;
import com.jaltatia.eagle.connection.parameter.LookupProvider;
import com.jaltatia.eagle.connection.parameter.NetworkParameters;
import com.jaltatia.eagle.connection.parameter.ProfileLoader;
import com.jaltatia.eagle.connection.parameter.SerialParameters;
import com.jaltatia.eagle.connection.protocol.CommProtocol;
import com.jaltatia.eagle.connection.protocol.DataRecordInterface;
import com.jaltatia.eagle.connection.protocol.SshProtocol;
import com.jaltatia.si.aiw.infrastructure.Log;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/** Manage connection parameters and network/serial connections. */
public class ConnectionManager implements DataRecordInterface, LookupProvider {
    /**
     * Matched case-sensitively by identify() and used as the prefix of every line from showln()
     * and logDB().
     */
    static final String OBJ_ID = "ConnectionManager";

    private ProfileLoader loader;
    private ConnectionProfile connProfile;
    private SerialConnection serialConn;
    private NetworkConnection networkConn;
    private ConnectionTarget connTarget;
    private CommProtocol commProtocol;

    //-- parameters

    private LookupParameters lookupParam;
    private AccessParameters accessParam;
    private NetworkParameters networkParam;
    private SerialParameters serialParam;
    private DialupParameters dialupParam;
    private LoginParameters loginParam;

    private LookupProvider lookProv;

    static void showln(String msg) {
        System.out.println(OBJ_ID+":"+msg);
    }

    static void logDB(String msg) {
        Log.writeln(OBJ_ID+":"+msg);
    }

    /**
     * When true, open() sends the ASG key in place of the password and passes the flag to
     * NetworkConnection; it must be set before open().
     */
    private boolean useSecretKey = false;

    /** Create connection manager with profile file and section name.
     *  @param filename Profile file name.
     *  @param section Profile section name. */
    public ConnectionManager(String filename,String section)
        throws IOException {
        // Same as the three-argument form, with a null LogListener.
        this(filename,section,null);
    }

    /** Create connection manager with profile file and section name.
     *  @param filename Profile file name.
     *  @param section Profile section name.
     *  @param logl LogListener object. */
    public ConnectionManager(String filename,String section,LogListener logl)
        throws IOException {
	// The profile must be loaded before getConnectionProfile() is read, and the profile must exist
	// before loadParameters() takes its parameter objects.
	loader = new ProfileLoader(filename,section,this);
	loader.loadParameters();
	connProfile = loader.getConnectionProfile();
	loadParameters(logl);
    }

    /** Create connection manager with ConnectionProfile object.
     *  @param cp ConnectionProfile object. */
    public ConnectionManager(ConnectionProfile cp) throws IOException {
	// With no loader, the variables come from the profile itself, rebuilt by every open().
	loader = null;
	connProfile = cp;
	initParams(null);
    }

    /** Obtain lookup parameter object.
     *  return LookupParameters object. */
    public LookupParameters getLookupParam() {
	return lookupParam;
    }

    /** Obtain lookup parameter value by name.
     *  @param name Lookup parameter name.
     *  @return Lookup parameter value. */
    public String getLookupValue(String name) {
	// Throws NullPointerException for a file-based manager until open() has loaded the variables.
	return lookupParam.getValue(name);
    }

    /** Install LookupProvider object.
     *  @param lookProv LookupProvider object.
     *  @throws IOException when encounters file I/O errors. */
    public void setLookupProvider(LookupProvider lookProv) throws IOException {
	this.lookProv = lookProv;
    }

    /** Initialize default and profile parameters. */
    protected void initParams(LogListener logl) {
	// The parameter fields are taken from connProfile first, and the lookup table below is then
	// built from the same profile.
	loadParameters(logl);
	// defaults
	Properties defProps = new Properties();
	// Each entry maps a lookup name to the profile property that supplies it; for example, "login"
	// reads "AccessParameters.login".
	defProps.setProperty("login","AccessParameters.login");
	defProps.setProperty("password","AccessParameters.password");
	defProps.setProperty("asgKey","AccessParameters.asgKey");
	defProps.setProperty("loginType","AccessParameters.loginType");
	defProps.setProperty("termType","AccessParameters.termType");
	defProps.setProperty("phoneNumber","AccessParameters.phoneNumber");
	LookupParameters lookParam = new LookupParameters(this);
	lookParam.updateByDefinition(defProps,connProfile.loadToProp());
	lookupParam = new LookupParameters(lookParam); // copy
    }

    public CommProtocol getCommProtocol() {
    	return commProtocol;	
    }
    
    /** Obtain access parameter object.
     *  @return AccessParameters object. */
    public AccessParameters  getAccessParameters() {
        return accessParam;
    }
   /**
     *  return boolean, true if obj_id is correct
     */
    public boolean identify(String obj_id) {
        // obj_id must be non-null, and the match is case-sensitive, unlike
        // NetworkConnection.identify().
        if (obj_id.equals(OBJ_ID))
            return true;
        return false;
    }
    /** Load parameters from profile.
     *  @param logl LogListener object that receives every line logged afterwards, or null. */
    private void loadParameters(LogListener logl) {
	if (logl != null)
	    MsgLogManager.setLogListener(logl);
	// The setters below act on the objects returned here; they are not re-read until
	// loadParameters() runs again.
	accessParam = connProfile.getAccessParameters();
	networkParam = connProfile.getNetworkParameters();
	serialParam = connProfile.getSerialParameters();
	dialupParam = connProfile.getDialupParameters();
	loginParam = connProfile.getLoginParameters();
    }

    /** Load variables from file.
     *  @throws IOException when encounters file I/O errors. */
    private void loadVariables() throws IOException {
	// Every open() replaces the lookup table: from the definition file when built from a file,
	// otherwise from the profile as it stands now.
	if (loader != null) {
	    loader.loadVariables();
	    lookupParam = loader.getLookupParameters();
	}
	else
	    initParams(null);
    }

    /** Set login type to "password" and set login and password.
     *  @param login Login name.
     *  @param password Login password. */
    public void setLoginPassword(String login,String password) {
	// The login type is set first so that autoLogin() picks the password script.
	accessParam.setLoginType("password");
	accessParam.setLogin(login);
	accessParam.setPassword(password);
    }
 
    /**Set new login password and change login script**
     * 
     */
    public void setLoginNewPassword(String login,String newPassword) {
    	accessParam.setLoginType("password");
    	accessParam.setLogin(login);
    	accessParam.setNewPassword(newPassword);
		// Switches to the generic login script, so the next autoLogin() uses it instead of the
		// profile's login script.
		loginParam.setLoginScript(loginParam.getGenericLoginScript());  	
    }

    /** Set login type to "asg" and set login and ASG key.
     *  @param login Login name.
     *  @param asgKey ASG key. */
    public void setLoginAsgKey(String login,String asgKey) {
	accessParam.setLoginType("asg");
	accessParam.setLogin(login);
	accessParam.setAsgKey(asgKey);
    }
    
    /**Set use secret keys
     * 
     */
	public void setUseSecretKey(boolean usekey){
		this.useSecretKey = usekey;
	}
    /**set login type
     * 
     * */
    public void setLoginType(String loginType){
    	accessParam.setLoginType(loginType);
    }
   

    /** Set connection type to "network" and set host name and port.
     *  @param host Host name.
     *  @param port Port name. */
    public void setNetworkHost(String host,String port) {
	// The type chosen here decides which branch open(), autoLogin() and autoLogout() take.
	connProfile.setType("network");
	networkParam.setHost(host);
	networkParam.setPort(port);
    }

    /** Set connection type to "serial" and set port name and baud rate.
     *  @param portName Port name.
     *  @param baudRate Baud rate. */
    public void setSerialPort(String portName,int baudRate) {
	connProfile.setType("serial");
	serialParam.setPortName(portName);
	serialParam.setBaudRate(baudRate);
    }

    /** Set serial port parameters.
     *  @param portName Port name.
     *  @param baudRate Baud rate.
     *  @param stopbits Number of stop bits.
     *  @param databits Number of data bits.
     *  @param flowControlIn Input flow control.
     *  @param flowControlOut Output flow control.
     *  @param parity Parity. */
    public void setSerialParams(String portName,int baudRate,
				int stopbits,int databits,
				String flowControlIn,String flowControlOut,
				String parity) {
	connProfile.setType("serial");
	serialParam.setPortName(portName);
	serialParam.setBaudRate(baudRate);
	serialParam.setStopbits(stopbits);
	serialParam.setDatabits(databits);
	serialParam.setFlowControlIn(flowControlIn);
	serialParam.setFlowControlOut(flowControlOut);
	serialParam.setParity(parity);
    }

    /** Set dialup parameters.
     *  @param dialupId Dialup id.
     *  @param attentionScript Attention script. */
    public void setDialupParams(String dialupId,String attentionScript) {
	dialupParam.setDialupId(dialupId);
	dialupParam.setAttentionScript(attentionScript);
    }

    /** Set script command timeout.
     *  @param timeout Timeout value in milliseconds. */
    public void setTimeout(long timeout) {
	dialupParam.setTimeout(timeout);
    }

    /** Set dialup script.
     *  @param dialupScript Dialup script. */
    public void setDialupScript(String dialupScript) {
	dialupParam.setDialupScript(dialupScript);
    }

    /** Set phone number.
     *  @param phoneNumber Phone number. */
    public void setPhoneNumber(String phoneNumber) {
	accessParam.setPhoneNumber(phoneNumber);
    }

    /** Set logout script.
     *  @param logoutScript Logout script. */
    public void setLogoutScript(String logoutScript) {
	loginParam.setLogoutScript(logoutScript);
    }

    /** Set login script.
     *  @param loginScript Login script. */
    public void setLoginScript(String loginScript) {
	loginParam.setLoginScript(loginScript);
    }

    /** Set ASG login script.
     *  @param asgLoginScript ASG login script. */
    public void setAsgLoginScript(String asgLoginScript) {
	loginParam.setAsgLoginScript(asgLoginScript);
    }

    /** Set debug log name.
     *  @param logName Debug log name.
     *  @param logLevel Debug log level. */
    public void setDebugLog(String logName,int logLevel) {
	connProfile.setDebugLog(logName);
	connProfile.setDebugLevel(logLevel);
    }

    /** Open connection.
     *  @throws IOException when encounters file I/O errors.
     *  @throws ConnectionException when encounters connection errors. */
    public void open() throws IOException, ConnectionException {
	// load variables
	loadVariables();
	// Variables are loaded first so that the lookup table handed to the protocol below matches the
	// current variable file.
	logDB("open(): ");
	// If the profile is neither serial nor network, nothing is opened and connTarget keeps its
	// previous value.
	if (connProfile.isSerialConnection()) {
	    serialConn = new SerialConnection(serialParam);
	    serialConn.open();
	    commProtocol = serialConn.getCommProtocol();
	    serialConn.getScriptProtocol().setLookupParameters(lookupParam);
	    connTarget = serialConn;
	}
	else if (connProfile.isNetworkConnection()) {
	    networkConn = new NetworkConnection(networkParam);
	    // Credentials must be in place before networkConn.open(), which creates the SSH session
	    // with them. With secret keys, the ASG key goes in the password slot.
	    if (useSecretKey ){ 
	    	networkConn.setLoginPassword(accessParam.getLogin(),accessParam.getAsgKey());
	    }
	    else{	
	    networkConn.setLoginPassword(accessParam.getLogin(),accessParam.getPassword());
	    }
	    networkConn.setUseSecretKey(useSecretKey);
	    networkConn.open();
	    commProtocol = networkConn.getCommProtocol();
	    networkConn.getSshProtocol().setLookupParameters(lookupParam);
	    connTarget = networkConn;
	}
    }

    /** Close connection.
     *  @throws IOException when encounters file I/O errors. */
    public void close() throws IOException {
	logDB("close(): ");
	// connTarget is set only by open(), so close() needs a prior open().
	connTarget.close();
    }

    /** Check with target system for password required login.
     *  @return true if pwd typed login; otherwise, false. */
    public boolean isPwdLogin() throws IOException {
	logDB("isPwdLogin(): ");
	// Only network connections can report the login type; serial connections get an IOException.
	if (connProfile.isNetworkConnection()) {
        return networkConn.getSshProtocol().getLoginTypePwd();
    }
    else {
        throw new IOException("Encounter non-supported connection type.");
    }
    }  
    /** Get ASG Challenge Value.
     */
    public String getChallenge() {
    	// These getters need a network connection opened by open(); networkConn stays null
    	// otherwise.
    	return networkConn.getChallenge();
     }
    /** Get Product ID.
     */
    public String getProductID() {
    	return networkConn.getProductID();
    }
   
    /** Get Second Response Required Flag.
    */
   public boolean getSecondResponseRequired() {
   	   return networkConn.getSecondResponseRequired();
   }
   
   /** Get PIN mode.
    */
  public String getPinMode() {
  	   return networkConn.getPinMode();
  }
    /** Check with target system for new login password required.
     *  @return true if new password required; otherwise false.
     *  @throws IOException when encounters file I/O errors. */
    public boolean requiredNewPwd() throws IOException {
	boolean result = false;
	logDB("requiredNewPwd(): ");
	if (connProfile.isNetworkConnection()) {
        logDB("requiredNewPwd(): network connection");
        if (networkParam.isTermServer()) {
            logDB("requiredNewPwd(): network-termServer init");
            // Terminal-server init gets a fixed 5000 ms, independent of the login timeout.
            connTarget.sendAndExpect(networkParam.getInitScript(),5000);
        }
        logDB("requiredNewPwd(): login-pwd");
        connTarget.sendAndExpect("\\S|ogin: -\\r|\\S|\\p\\p\\p|%login%\\r|\\E'enied'assword: |\\S|\\p\\p\\p|%password%\\r",loginParam.getTimeout());

        logDB("requiredNewPwd(): change password?");
        // processExpect() returns 0 when the expression matched. A match on the current-password
        // prompt means the host demands a new password.
        if (connTarget.processExpect("Current Password: ",loginParam.getTimeout()) == 0)
            result = true;
    }
    else {
        throw new IOException("Encounter non-supported connection type.");
    }
	return result;
    }

    /** Check for OSSI terminal type.
     *  @return true if terminal type is OSSI; otherwise false. */
    public boolean isOssiTerminal() {
	// This is a case-sensitive prefix test, so "ossi" and any longer value starting with it count.
	// isPcTerminal() instead needs the whole value "pc", in any case.
	return accessParam.getTermType().startsWith("ossi");
    }

    /** Check for PC terminal type.
     *  @return true if terminal type is PC; otherwise false. */
    public boolean isPcTerminal() {
	return accessParam.getTermType().equalsIgnoreCase("pc");
    }

    /** Automatic login procedure.
     *  @throws IOException when encounters file I/O errors. */
    public void autoLogin() throws IOException {
	logDB("autoLogin(): ");
	// serial connection and dialup
	if (connProfile.isSerialConnection()) {
        // Surrounding spaces are ignored. Only "direct-serial" skips the modem attention and dial
        // scripts.
        if (dialupParam.getDialupId().trim().equals("direct-serial")) {
            logDB("autoLogin(): direct-serial connection");
        }
        else {
            logDB("autoLogin(): modem connection");
            connTarget.sendAndExpect(dialupParam.getAttentionScript(),dialupParam.getTimeout());
            connTarget.sendAndExpect(dialupParam.getDialupScript(),dialupParam.getTimeout());
        }
    }
    // This is a separate if, not an else: the login step below runs for serial and network
    // profiles alike.
    if (connProfile.isNetworkConnection()) {
        logDB("autoLogin(): network connection");
        if (networkParam.isTermServer()) {
            logDB("autoLogin(): network-termServer init");
            connTarget.sendAndExpect(networkParam.getInitScript(),5000);
        }
    }
    // If the login type is neither password nor ASG, no login script is sent.
    if (accessParam.isPasswordLogin()) {
        logDB("autoLogin(): login-password");
        connTarget.sendAndExpect(loginParam.getLoginScript(),loginParam.getTimeout());
    }
    else if (accessParam.isAsgLogin()) {
        logDB("autoLogin(): login-ASG");
        connTarget.sendAndExpect(loginParam.getAsgLoginScript(),loginParam.getTimeout());
    }
}

    /** Automatic logout procedure.
     *  @throws IOException when encounters file I/O errors. */
    public void autoLogout() throws IOException {
	if (connProfile.isSerialConnection()) {
        // A direct line is left with the logout script. A modem line is just hung up, with 1000 ms
        // allowed.
        if (dialupParam.getDialupId().trim().equals("direct-serial")) {
            connTarget.sendAndExpect(loginParam.getLogoutScript(),loginParam.getTimeout());
        }
        else {
            connTarget.sendAndExpect(dialupParam.getHangupScript(),1000);
        }
    }
    else { // connProfile.isNetworkConnection()
        // Any profile that is not serial lands here and needs an open network connection.
        logDB("autoLogout(): network logoff ");
        getSshProtocol().autoLogout();
    }
    }

    /** Sned user input data and expect response.
     *  @param cmd User command.
     *  @param timeout Timeout value in milliseconds.
     *  @throws IOException when encounters file I/O errors. */
    public void sendAndExpect(String cmd,long timeout) throws IOException {
	connTarget.sendAndExpect(cmd,timeout);
    }

    /** Process send and expect.
     *  @param cmd User command.
     *  @param timeout Timeout value in milliseconds.
     *  @return index of expect values (0 is valid).
     *  @throws IOException when encounters file I/O errors. */
    public int processSend(String cmd,long timeout) throws IOException {
	// Returns the index of the matched expect value, where 0 means a valid match.
	return connTarget.processSend(cmd,timeout);
    }

    /** Process expect.
     *  @param expr Expect regular expression.
     *  @param timeout Timeout value in milliseconds.
     *  @return index of expect values (0 is valid).
     *  @throws IOException when encounters file I/O errors. */
    public int processExpect(String expr,long timeout) throws IOException {
	return connTarget.processExpect(expr,timeout);
    }

    /** Wait for record.
     *  @param timeout Timeout value in milliseconds.
     *  @param pause Pause value in milliseconds.
     *  @param endOfRecord End of record expression.
     *  @return true when end of record received; otherwise false.
     *  @throws IOException when encounters file I/O errors. */
    public boolean waitForRecord(long timeout,long pause,String endOfRecord)
        throws IOException
    {
        return connTarget.waitForRecord(timeout,pause,endOfRecord);
    }

    /** Get Records.
     *  @param timeout Timeout value in milliseconds.
     *  @param pause Pause value in milliseconds.
     *  @param endOfRecord End of record expression.
     *  @return vector of received records or null.
     *  @throws IOException when encounters file I/O errors. */
    public Vector getRecords(long timeout,long pause,String endOfRecord)
        throws IOException
    {
        return connTarget.getRecords(timeout,pause,endOfRecord);
    }

    /** Process records.
     *  @param timeout Timeout value in milliseconds.
     *  @param pause Pause value in milliseconds.
     *  @param endOfRecord End of record expression.
     *  @param handler Data record handler object.
     *  @return true if end of record found; otherwise false.
     *  @throws IOException when encounters file I/O errors. */
    public boolean processRecord(long timeout,long pause,
				 String endOfRecord,
				 DataRecordInterface handler)
	throws IOException
    {
	return connTarget.processRecord(timeout,pause,endOfRecord,handler);
    }

    /** Capture records.
     *  @param row record body.
     *  @param rowstat reserved for future development.
     *  @param nrec reserved for future development.
     *  @param crec reserved for future development. */
    public void process(String row, String rowstat, long nrec, long crec) {
	// Only logs the row; nothing is stored.
	logDB("process(): CM:<"+row+">");
    }

    public String getFileTransferred() {
    	return fileTransferred; 
    }
    
    public void displayOutputFile() {
    	connTarget.displayOutputFile(getFileTransferred());
    }

    private String fileTransferred;
    
    public String extendFilename(String filename) {
    	byte[] bytes;
    	// The result is a 4-byte header followed by the filename bytes; for example, "ab" gives 6
    	// bytes: 0x08 0x00 0x00 0x02, 'a', 'b'. The array is sized by char count, so the copy
    	// lines up only when every char encodes to one byte in the default charset.
    	bytes = new byte[4 + filename.length()];
    	bytes[0] = 0x08; bytes[1] = 0x00; bytes[2] = 0x00; bytes[3] = 0x02;
    	for (int i = 0; i<filename.length(); i++) bytes[4 + i] = filename.getBytes()[i];
    	// The bytes are decoded with the platform default charset.
    	return new String(bytes);
    }
   /** Calculate ASG response from the ASG key and challenge.
     * @param lookProp  Properties object used to provide necessary data
     * @return ASG response, or null when it cannot be calculated. */
   private String calculateAsgResponse(Properties lookProp) {
	   System.out.println("--------inside calculateAsgResponse in ConnectionManager .....");
	   // Returns null rather than throwing when lookProp is null, when asgKey or challenge is
	   // missing, or when ASGapi raises any exception.
	   if (lookProp == null)
		   return null;
	   try {
		   String asgKey = (String)lookProp.get("asgKey");
		   String challenge = (String)lookProp.get("challenge");
		   
		   if ((asgKey != null) && (challenge != null)) {
		   ASGapi asgapi = new ASGapi(asgKey);
		   System.out.println("Challnege is "+challenge);
	       logDB("calculateAsgResponse(): calling asgapi.asgGetResponse("+challenge+")");
	       return asgapi.asgGetResponse(challenge);
		   }
	   }
       catch (ASGInvalidChallengeException icEx) {
	     logDB("calculateAsgResponse(): ASGInvalidChallengeException "+icEx);
	   }
	   catch (ASGInvalidEncryptedKeyException ekEx) {
	     logDB("calculateAsgResponse(): ASGInvalidEncryptedKeyException "+ekEx);
	   }
	   catch (ASGInvalidSecretKeyException skEx) {
		 logDB("calculateAsgResponse(): ASGInvalidSecretKeyException "+skEx);
	   }
	   catch (Exception ex) {
         logDB("calculateAsgResponse(): Exception "+ex);
	   }
	   return null;
   }
   /** Implements interface LookupProvider.
    * Calculates the ASG response when an ASG key is present; otherwise
    * delegates to the installed LookupProvider. */
    public String provideValue(String name,Properties lookProp) {
    	// "response" needs a non-null lookProp. With a non-empty asgKey, the ASG result is
    	// returned as is, even when null, without asking lookProv.
    	if (name.equals("response")) {
    		String asgKey = (String)lookProp.get("asgKey");
    		if ((asgKey != null) && !asgKey.equals("")) {
    			return calculateAsgResponse(lookProp);
    		}
    	}
    	// Every other name, and "response" without a key, goes to the installed provider; with
    	// none installed the value is null.
    	if (lookProv != null) {
    		return lookProv.provideValue(name, lookProp);
    	}
    	return null;
   }

   /** Get SshProtocol object.
     *  @return SshProtocol object.
     */
    public SshProtocol getSshProtocol() {
    	// Requires an open network connection; networkConn is null for serial profiles.
    	return networkConn.getSshProtocol();
    }
    
}
// End of ConnectionManager class
