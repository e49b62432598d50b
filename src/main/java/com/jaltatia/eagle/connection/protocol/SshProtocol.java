/*
 * Logs into a remote host over SSH with keyboard-interactive authentication, then drives a text
 * login dialogue over the opened shell. A single shared instance comes from createSshProtocol.
 * run() is the Runnable entry for the login thread, while other code supplies passwords, PINs or
 * responses through setters and watches the static goahead and status flags and the ResponseState
 * counter. run() calls SshConnect, whose authenticate call re-enters showPrompts to answer
 * password or challenge prompts; on success processLogin answers shell prompts through afterLogin
 * and waitForMany, then sends the terminal type. Hand-offs between threads rely on loops that
 * sleep one second until a flag changes or timeout passes since msStart.
 */
package com.jaltatia.eagle.connection.protocol;

import com.jaltatia.eagle.connection.asg.ASGInvalidChallengeException;
import com.jaltatia.eagle.connection.asg.ASGInvalidEncryptedKeyException;
import com.jaltatia.eagle.connection.asg.ASGInvalidSecretKeyException;
import com.jaltatia.eagle.connection.asg.ASGapi;
import com.jaltatia.eagle.connection.parameter.LookupParameters;
import com.jaltatia.si.aiw.infrastructure.Log;
import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.authentication.KBIAuthenticationClient;
import com.sshtools.j2ssh.authentication.KBIPrompt;
import com.sshtools.j2ssh.authentication.KBIRequestHandler;
import com.sshtools.j2ssh.configuration.ConfigurationException;
import com.sshtools.j2ssh.configuration.ConfigurationLoader;
import com.sshtools.j2ssh.configuration.SshConnectionProperties;
import com.sshtools.j2ssh.session.SessionChannelClient;
import com.sshtools.j2ssh.transport.HostKeyVerification;
import com.sshtools.j2ssh.transport.publickey.SshPublicKey;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Vector;

/**
 * SSH Connection
 * 
 */
public class SshProtocol extends CommProtocol implements HostKeyVerification,
  KBIRequestHandler, Runnable {

 private static final String OBJ_ID = "SshProtocol";

 public static final int AUTH_SUCCESSFUL = 1;

 public static final int AUTH_FAILED = 2;

 /**
  * ResponseState values. Each reuse in createSshProtocol adds one, so from HOLD_MAIN_THRD (0) one
  * repeat call gives RELEASE_MAIN_THRD (1) and a second gives SND_RESPONSE (2), which ends
  * waitforSecResponse. processLogin finishes with 3 on success or 4 on failure.
  */
 public static final int HOLD_MAIN_THRD = 0, RELEASE_MAIN_THRD = 1,
   SND_RESPONSE = 2, RELEASE_AFTER_SND_RESPONSE = 3,
   SND_RESPONSE_WRONG = 4;

 /**
  * pinMode values: SET after a new-PIN prompt, REQ after an enter-PIN prompt, NONE otherwise;
  * processLogin resets it to NONE when it ends.
  */
 public static final String NONE = "none", REQ = "req", SET = "set";

 private String login;

 /**
  * Volatile because setPassword and setManualResponse may run on another thread while the login
  * thread polls and then reads this value.
  */
 private volatile String password;

 private String asgKey = "";

 private InetAddress ip;

 private int port;

 private SshClient sshCl;

 private CommProtocol commProtocol;

 /**
  * Limit in ms for both polling waits, compared with the time elapsed since msStart rather than
  * since the wait began.
  */
 private int timeout = 180000;// Length is set to 3 minutes

 protected String termType = "ossis";

 /**
  * Shared by afterLogin, processLogin and waitFor; each clears and refills it, so it only holds
  * the prompts of the current waitForMany call.
  */
 private Vector WaitPrompts = new Vector();

 private long msTotal = 0;
 
 /**
  * Reset in run() and again before each waitforSecResponse in afterLogin, so each wait's timeout
  * is measured from the most recent reset.
  */
 private long msStart = 0;

 private int ossiTimeout = 60000;

 /**
  * Applied to the client before connecting and again before every byte read in waitForMany and
  * waitForClear.
  */
 private int socketTimeout = 120000;

 private String manualResponse = "";

 private LookupParameters lookupParam;

 private boolean LoginTypePwd;
 
 /**
  * Set once showPrompts has seen either prompt kind, so a poller can tell that LoginTypePwd is now
  * meaningful.
  */
 private volatile boolean chkedLoginTypePwd;

 private volatile int ResponseState = HOLD_MAIN_THRD;

 /**
  * Guards the single shared instance; once true, createSshProtocol reuses the old object and
  * ignores the new address and port.
  */
 private static boolean instanceexist = false;

 private static SshProtocol sshProtocol;

 /**
  * Set when createSshProtocol is called again with both login and password; releases
  * waitforSecAttempt inside showPrompts.
  */
 private static volatile boolean secondattempt = false;

 /**
  * Set to 1 wherever the login thread reaches a point where the waiting thread may proceed: auth
  * failure, end of run(), or a PIN or response request.
  */
 private static volatile int goahead = 0;

 private static volatile int status = 0;

 private String challenge = "";

 private String productId = "";
 
 private String sshHostKey1;
 
 private String sshHostKey2;
 
 /**
  * True computes the challenge reply through ASGapi keyed by the password; false sends the
  * password itself as the reply.
  */
 private boolean useSecretKey = true;

 /**
  * Set by afterLogin when the challenge reply must come from the other thread; makes processLogin
  * read one more prompt round.
  */
 private static volatile boolean secondResponseRequired = false;

 private static volatile String pinMode = NONE;

 protected SshProtocol(InetAddress ip, int port) {

  this.ip = ip;

  this.port = port;

 }

 static void logDB(String statement) {
  Log.writeln("SshProtocol:" + statement);

 }
 
 public void setUseSecretKey(boolean useSecretKey) {
	 this.useSecretKey = useSecretKey;
 }

 /**
  * set the login Id
  * 
  * @param login
  *            Login
  */

 public void setLogin(String login) {

  this.login = login;

 }

 /**
  * set the password
  * 
  * @param password
  *            Password
  */

 public void setPassword(String password) {

  this.password = password;

 }

 public void setchkedLoginTypePwd(boolean Status) {

	  this.chkedLoginTypePwd = Status;

	 }
 
 public boolean getchkedLoginTypePwd() {

	  return chkedLoginTypePwd;

	 }
 /**
  * Set the login type.
  * 
  * @param pwd
  *            true for pwd, false for asg
  */

 public void setLoginTypePwd(boolean pwd) {

  LoginTypePwd = pwd;

 }

 public boolean getLoginTypePwd() {

  return LoginTypePwd;

 }

 /**
  * set the ASG Key
  * 
  * @param ASGKey
  *            ASGKey
  */

 public void setAsgKey(String ASGKey) {

  this.asgKey = ASGKey;

 }

 /**
  * get ASG Key
  * 
  * @return String
  */
 public String getAsgKey() {
  return this.asgKey;
 }

 public static void setsecondattempt(boolean second) {

  secondattempt = second;

 }

 public static boolean getsecondattempt() {

  return secondattempt;

 }

 public static boolean getinstanceexist() {

  return instanceexist;

 }

 public static void setinstanceexist(boolean exist) {

  instanceexist = exist;

 }

 public static int getgoahead() {

  return goahead;

 }

 public static void setgoahead(int ahead) {

  goahead = ahead;

 }

 public static int getstatus() {

  return status;

 }

 public static void setstatus(int statusvalue) {

  status = statusvalue;

 }

 public int getResponseState() {

  return ResponseState;

 }

 public void setResponseState(int value) {

  ResponseState = value;

 }

 public void setChallenge(String challen) {

  this.challenge = challen;

 }

 public String getChallenge() {

  return challenge;

 }

 public void setSecondResponseRequired(boolean Response) {

  secondResponseRequired = Response;

 }

 public boolean getSecondResponseRequired() {

  return secondResponseRequired;

 }

 public void setProductID(String productID) {

  this.productId = productID;

 }

 public String getProductID() {

  return productId;

 }

 public String getPinMode() {

  return pinMode;

 }

 private void setPinMode(String pin) {

  pinMode = pin;

 }

 /**
  * Return the shared SshProtocol instance, creating it for the specified IP
  * address and port on the first call.
  * 
  * @Param InetAddress
  * @Param port
  * @Param login
  * @Param password
  * @Return SshProtocol
  */

 public static SshProtocol createSshProtocol(InetAddress address, int port,
   String login, String password) {

  // First call builds the instance and resets every static flag, but does not store the password
  // argument; later calls bump ResponseState and replace the password.
  if (instanceexist == false) {

   sshProtocol = new SshProtocol(address, port);

   instanceexist = true;

   setsecondattempt(false);

   goahead = 0;

   status = 0;

   secondResponseRequired = false;

  } else {

   if (login != null && password != null) {

    setsecondattempt(true);

   }

   // Example: starting at HOLD_MAIN_THRD, the second and third calls raise the state to 1 and then
   // 2.
   sshProtocol.setResponseState(sshProtocol.getResponseState() + 1);

   sshProtocol.setPassword(password);

  }

  sshProtocol.setLogin(login);

  return sshProtocol;

 }

 /**
  * Connect and process the login
  */

 public void run() {
  
  // showPrompts' waitforSecAttempt counts its timeout from this moment.
  msStart = System.currentTimeMillis();
  msTotal = 0;

  try {

	   status = SshConnect();

   if (status == AUTH_SUCCESSFUL) {

    processLogin();
    
   }

   // Skipped when SshConnect throws; goahead then keeps whatever value SshConnect left.
   goahead = 1;

  } catch (IOException e) {

   logDB("Error while creating ssh connection. ");

  }

 }

 /**
  * set lookup parameters
  * 
  * @param lp
  */

 public void setLookupParameters(LookupParameters lp) {

  this.lookupParam = lp;

 }

 /**
  * Stores the reply where afterLogin reads it and sets SND_RESPONSE, which ends the loop in
  * waitforSecResponse.
  */
 public void setManualResponse(String response) {

  this.password = response;

  ResponseState = SND_RESPONSE;

 }

 /**
  * Connects with this object as host key verifier, authenticates keyboard-interactive with this
  * object as prompt handler, and on success opens a shell whose streams become the CommProtocol
  * streams. Returns AUTH_SUCCESSFUL only when the shell starts.
  */
 private int SshConnect() throws IOException {

  int result = AUTH_FAILED;

  sshCl = new SshClient();

  try {

   // A configuration failure is printed and ignored; the connection still proceeds.
   ConfigurationLoader.initialize(false);

  } catch (ConfigurationException ce) {

   ce.printStackTrace();

  }

  SshConnectionProperties properties = new SshConnectionProperties();

  properties.setHost(ip.getHostAddress());

  properties.setPort(port);

  configConnectionProperties(properties);

  sshCl.setSocketTimeout(socketTimeout);

  sshCl.connect(properties, this);

  KBIAuthenticationClient kbi = new KBIAuthenticationClient();

  kbi.setUsername(login);

  kbi.setKBIRequestHandler(this);

  int auth;

  try {

    // Calls back into showPrompts for each prompt round, which can block up to timeout waiting for
    // the second attempt.
    auth = sshCl.authenticate(kbi);
   
  } catch (Exception e) {

   goahead = 1;

   return AUTH_FAILED;

  }

  if (auth == AuthenticationProtocolState.COMPLETE) {

   SessionChannelClient session = sshCl.openSessionChannel();

   // A refused pseudo terminal is only reported; the shell is still started.
   if (!session.requestPseudoTerminal("vt100", 80, 24, 0, 0, "")) {

    System.out.println("Failed to allocate pseudo terminal");

   }

   if (session.startShell()) {

    setCommProtocolStream(session.getInputStream(), session
      .getOutputStream());

    result = AUTH_SUCCESSFUL;

   }

  } else {

   close();

   goahead = 1;

  }

  return result;

 }

 /**
  * Joins all prompt texts and picks one reply by the prefix of the joined text; every prompt gets
  * that same reply, which stays empty when neither prefix matches. Both branches block in
  * waitforSecAttempt before reading the password.
  */
 public void showPrompts(String name, String instructions,
   KBIPrompt[] prompts) {

  System.out.println(name);

  System.out.println(instructions);

  String response = "";

  String messages = "";

  StringBuffer sb = new StringBuffer();

  if (prompts != null) {

   for (int i = 0; i < prompts.length; i++) {

    System.out.print(prompts[i].getPrompt() + ": ");

    sb.append(prompts[i].getPrompt());

   }

   messages = sb.toString();

   if (messages.startsWith("Password:")) {

    setLoginTypePwd(true);
    
    setchkedLoginTypePwd(true);

    waitforSecAttempt();

    response = password;

   } else if (messages.startsWith("Challenge:")) {

    setLoginTypePwd(false);
    
    setchkedLoginTypePwd(true);

    String ASGResponse = "";

    int number = messages.indexOf("Product");

    // The challenge is the text between the first ':' and "Product"; the product id is the ten
    // characters starting twelve past "Product", just after the 12-character "Product ID: ".
    challenge = messages.substring(messages.indexOf(":") + 1, number)
      .trim();

    productId = messages.substring(number + 12, number + 22).trim();

    waitforSecAttempt();
    try {
	    if(useSecretKey){
		    // getBytes uses the platform charset, and decoding as ISO-8859-1 turns each byte into
		    // one char.
		    ASGapi asg = new ASGapi(new String(password.getBytes(), "ISO-8859-1")); 
		    ASGResponse = asg.asgGetResponse(challenge);
	    }else{
	    ASGResponse = password;
	    }
	      }
	      catch (UnsupportedEncodingException e) 
	      {
	        // Any failure leaves ASGResponse empty, and that empty reply is still sent.
	        logDB("SshProtocol in showPrompts java.io.UnsupportedEncodingException ");
	      } 
	      catch (ASGInvalidChallengeException e) 
	      {
	        logDB("SshProtocol in showPrompts ASGInvalidChallengeException " + e);
	      } 
	      catch (ASGInvalidSecretKeyException e) 
	      {
	        logDB("SshProtocol in showPrompts ASGInvalidSecretKeyException ");
	      } 
	      catch (ASGInvalidEncryptedKeyException e) 
	      {
	        logDB("SshProtocol in showPrompts ASGInvalidEncryptedKeyException ");
	      } 
	      catch (Exception e) 
	      {
	        logDB("SshProtocol in showPrompts  Exception ");
	      }

    response = ASGResponse;

   }

   for (int i = 0; i < prompts.length; i++) {

    prompts[i].setResponse(response);

   }

  }

 }

 /**
  * Polls once a second until ResponseState reaches SND_RESPONSE or timeout has passed since
  * msStart; on timeout it returns silently and the caller writes whatever password holds.
  */
 private void waitforSecResponse() {

  msTotal = 0;

  while (this.getResponseState() < SshProtocol.SND_RESPONSE) {

   if (msTotal >= timeout) {

    break;

   }

   try {

    Thread.sleep(1000);

   } catch (InterruptedException e) {

    System.out.println("waitforSecResponse");

   }

   msTotal = System.currentTimeMillis() - msStart;

  }

 }

 /**
  * Same polling scheme on secondattempt, timed from the msStart set in run().
  */
 private void waitforSecAttempt() {

  msTotal = 0;

  while (!SshProtocol.getsecondattempt()) {

   if (msTotal >= timeout) {

    break;

   }

   try {

    Thread.sleep(1000);

   } catch (InterruptedException e) {

    System.out.println("waitforSecAttempt");

   }

   msTotal = System.currentTimeMillis() - msStart;

  }

 }

 /**
  * Runs up to three afterLogin rounds. The first always runs; the second only if
  * secondResponseRequired is now set; the third only if pinMode is no longer NONE. Each later test
  * is evaluated after the earlier rounds, which may set those flags. Example: a challenge with
  * useSecretKey false sets the flag in round one, and an enter-PIN prompt in round two sets REQ,
  * forcing round three.
  */
 public void processLogin() {

  try {

   // no standard login prompt for SSH so sequentially respond to
   // keyboard
   // interactive prompts as they arise.

   StringBuffer afterLoginMsg = new StringBuffer();

   if (!afterLogin(afterLoginMsg)
     || (SshProtocol.secondResponseRequired == true && !afterLogin(afterLoginMsg))
     || (!getPinMode().equalsIgnoreCase(
       SshProtocol.NONE) && !afterLogin(afterLoginMsg))) {

    try {

     close();

     Thread.sleep(2000);// we just wait for the session closed

    }

    catch (Exception e) {

     // Reached only when close or the sleep throws; the thrown IOException below sets status in
     // the outer catch anyway.
     status = AUTH_FAILED;

    }

    throw new IOException("No terminal type prompt:" + afterLoginMsg.toString());

   }

   writeln(termType + "\n");

   // termType response is echoed - an alarm origination prompt may
   // follow

   WaitPrompts.clear();

   // Index 0 is the echoed terminal type line; index 1 is an alarm origination prompt, answered
   // with y.
   WaitPrompts.add(termType + "\nt\n");

   WaitPrompts.add("Alarm Origination");

   int fieldnum = waitForMany(WaitPrompts, ossiTimeout, afterLoginMsg);

   logDB("processlogin fieldnum=" + fieldnum);

   if (fieldnum == 1) {

    writeln("y\n");

   } else if (fieldnum != 0) {

    close();

    throw new IOException("No alarm origination prompt or login failed");

   }

   // Discards pending output; because of the one-second sleep inside, this lasts about a second
   // despite the 200 ms argument.
   waitForClear(200);

   this.setPinMode(NONE);

   // RELEASE_AFTER_SND_RESPONSE tells the other thread the login completed.
   setResponseState(RELEASE_AFTER_SND_RESPONSE);

  } catch (Exception e) {

   status = AUTH_FAILED;

   setPinMode(NONE);

   setResponseState(SND_RESPONSE_WRONG);

   logDB("ProcessLogin Failed. -" + e.getMessage());

  }

 }

 /**
  * Waits up to 6 s for any listed prompt and replies according to its index; returns false on
  * timeout or a failed PIN confirmation. Matching is by suffix with the earlier entry winning, so
  * "New Pin:" gives 2 even though it also ends with "in:".
  */
 protected boolean afterLogin(StringBuffer afterLoginMsg) throws IOException {

  WaitPrompts.clear();

  WaitPrompts.add("Password:");

  WaitPrompts.add("Response:");

  WaitPrompts.add("New Pin:");

  WaitPrompts.add("New PIN:");

  WaitPrompts.add("in:");

  WaitPrompts.add("IN:");

  WaitPrompts.add("Enter Pin: ");// don't delete space

  WaitPrompts.add("Enter PIN:");

  WaitPrompts.add("[513]");

  WaitPrompts.add("LAC");

  int fieldnum = waitForMany(WaitPrompts, 6000, afterLoginMsg);

  String response = "";

  if (fieldnum == 0) {

   writeln(password);

   return true;
  }

  else if (fieldnum == 1) {// challenge string

   String ASGResponse = "";
   
   try {

	   // afterLoginMsg holds everything read up to "Response:"; the challenge starts 11 chars past
	   // "Challenge:", skipping "Challenge: ", and ends at "Product ID:".
	   int number = afterLoginMsg.indexOf("Product ID:");

    challenge = afterLoginMsg.substring(afterLoginMsg.indexOf("Challenge:") + 11, number)
      .trim();

    productId = afterLoginMsg.substring(number + 12, number + 22)
      .trim();
    
    if(useSecretKey){
     try {
	    ASGapi asg = new ASGapi(new String(password.getBytes(), "ISO-8859-1")); 
	    ASGResponse = asg.asgGetResponse(challenge);
      }
      catch (UnsupportedEncodingException e) 
      {
        logDB("SshProtocol in afterLogin  java.io.UnsupportedEncodingException ");
      } 
      catch (ASGInvalidChallengeException e) 
      {
        logDB("SshProtocol in afterLogin  ASGInvalidChallengeException " + e);
      } 
      catch (ASGInvalidSecretKeyException e) 
      {
        logDB("SshProtocol in afterLogin  ASGInvalidSecretKeyException ");
      } 
      catch (ASGInvalidEncryptedKeyException e) 
      {
        logDB("SshProtocol in afterLogin  ASGInvalidEncryptedKeyException ");
      } 
      catch (Exception e) 
      {
        logDB("SshProtocol in afterLogin  Exception ");
      }
    } 	   
    else {

	    // Hands the challenge to the other thread: flags a second response, releases it with
	    // goahead, then waits for SND_RESPONSE before sending the password field as the reply.
	    setSecondResponseRequired(true);
	    
	    logDB("SecondResponseRequired = " + getSecondResponseRequired());
	    
	    goahead = 1;
	
	    msStart = System.currentTimeMillis();
	
	    waitforSecResponse();
	
	    ASGResponse = password;
    }
    
   }
   catch (Exception e) {
    
    // Parsing and other failures reach processLogin as an IOException, which marks the login
    // failed.
    throw new IOException("Exception: " + e.getMessage());
   }

   response = ASGResponse;

   writeln(response);

   return true;
  } else if (fieldnum == 2 || fieldnum == 3) {

   // New PIN: release the other thread, wait for its PIN, send it, then expect a re-enter prompt
   // within 6 s and send the PIN again.
   setPinMode(SET);

   logDB("Set PIN Required");

   setResponseState(SshProtocol.RELEASE_MAIN_THRD);

   goahead = 1;

   msStart = System.currentTimeMillis();

   waitforSecResponse();

   writeln(password);

   WaitPrompts.clear();

   WaitPrompts.add("Reenter Pin:");

   WaitPrompts.add("Re-enter Pin:");

   WaitPrompts.add("Reenter PIN:");

   WaitPrompts.add("Re-enter PIN:");

   int fieldnum1 = waitForMany(WaitPrompts, 6000, afterLoginMsg);

   if (fieldnum1 != -1) {

    writeln(password);


   } else {

    logDB("Set PIN failed");

    return false;

   }

   return true;

  } else if (fieldnum >= 4 && fieldnum <= 7) {

   // Existing PIN: release the other thread, wait for the PIN, and send it once.
   setPinMode(REQ);

   logDB("Enter PIN Required");

   setResponseState(SshProtocol.RELEASE_MAIN_THRD);

   goahead = 1;

   msStart = System.currentTimeMillis();

   waitforSecResponse();

   writeln(password);

   return true;

  } else if (fieldnum == 8) {// terminal type is already set to ossi & pwd
                             // is already given

   return true;

  }
  else if (fieldnum == 9) {// send terminal type and wait for the [513] prompt
   // For the "LAC" prompt, sends this terminal name and needs the "[513] " prompt within 6 s.
   writeln("definity");
   if (waitFor("[513] ", 6000))
    return true;
   else {
    return false;
   }

  }

  // Reached on timeout (-1), so the caller treats the round as failed.
  return false;

 }

 protected boolean waitFor(String waitFor, int timeout) throws IOException {
  return waitFor(waitFor, timeout, null);
 }

 /**
  * True if the single string arrives before timeout; all text read goes to buffer when it is not
  * null.
  */
 protected boolean waitFor(String waitFor, int timeout, StringBuffer buffer)
   throws IOException {

  WaitPrompts.clear();

  WaitPrompts.add(waitFor);

  int fieldnum = waitForMany(WaitPrompts, timeout, buffer);

  if (fieldnum == -1) {

   return false;

  }

  return true;

 }

 /**
  * Wait for string or timeout event
  * 
  * @param Vector
  *            of string to wait for
  * @param timout
  *            in milliseconds
  * @return integer index of string found in Vector; -1 if Timeout Failed
  */

 protected int waitForMany(Vector waitFor, int timeout, StringBuffer buffer)
   throws IOException {

  // Reads while input is ready and, after each byte, checks whether the text so far ends with any
  // wanted string. Between bytes it polls ready() without pausing; the one-second sleep runs only
  // after the deadline passes. Returns -1 on timeout or on any exception, including end of stream.
  if (buffer != null) {

   buffer.setLength(0);

  }

  StringBuffer seen = new StringBuffer();

  int StringNum = 0;

  long nowms = System.currentTimeMillis();

  long milliseconds = nowms + timeout;

  try {

   while (System.currentTimeMillis() < milliseconds) {

    while (ready()) {

     int i;

     setSoTimeout(socketTimeout);

     i = read();

     if (buffer != null) {

      buffer.append((char) i);

     }

     if (i == -1) {

      throw new EOFException();

     }

     // Keeps only the low byte so each byte maps to exactly one char.
     i = i & 0xFF;

     String text = seen.append((char) i).toString();

     // the first string, in the Vector's order, that the text read so far ends with
     for (StringNum = 0; StringNum < waitFor.size(); StringNum++) {

      if (text.endsWith((String) waitFor.get(StringNum))) {

       return StringNum;

      }

     }

    }

   }

   try {

    Thread.sleep(1000);

   } catch (InterruptedException ee) {
   }

  } catch (Exception e) {

   e.printStackTrace();

  }

  return -1;

 }

 /**
  * Reads and discards input until the deadline; always returns 0.
  */
 protected int waitForClear(int timeout) throws IOException {

  long nowms = System.currentTimeMillis();

  long milliseconds = nowms + timeout;

  while (System.currentTimeMillis() < milliseconds) {

   while (ready()) {

    int i;

    setSoTimeout(socketTimeout);

    i = read();

    if (i == -1) {

     throw new EOFException();

    }

    i = i & 0xFF;

   }

   try {

    Thread.sleep(1000);

   } catch (InterruptedException ee) {
   }

  }

  return 0;

 }

 /**
  * Send CarriageReturn
  */
 protected void writeln() throws IOException {

  // 13 is carriage return, so writeln(termType + "\n") sends the name, a newline and then CR.
  super.write(13);

  super.flush();

 }

 /**
  * Send String followed by CarriageReturn
  */
 protected void writeln(String s) throws IOException {

  super.write(s);

  writeln(); // Send Carriage Return

 }

 public void autoLogout() throws IOException {

  writeln("clogoff");

  writeln("t");

 }

 /**
  * Accepts any key when neither expected key is set. Key 1 is stored colon-separated and compared,
  * with colons turned into spaces, against the fingerprint text starting two chars past its first
  * ':'; e.g. "ab:cd" becomes "ab cd". Key 2 must equal the whole fingerprint.
  */
 public boolean verifyHost(String host, SshPublicKey pk) {

	 if (getSshHostKey1() == null && getSshHostKey2() == null) {
     return true;
   }else{
	   
	 if ((getSshHostKey1() != null && pk.getFingerprint().substring(pk.getFingerprint().indexOf(":")+2).equals(
			 getSshHostKey1().replace(':', ' ')))
			 || (getSshHostKey2() != null && pk.getFingerprint().equals(
			 getSshHostKey2()))) {
       return true;
     }
   }    
     return false;
 }

 public String getSshHostKey1() {
 	return sshHostKey1;
 }

 public void setSshHostKey1(String sshHostKey1) {
 	this.sshHostKey1 = sshHostKey1;
 }

 public String getSshHostKey2() {
 	return sshHostKey2;
 }

 public void setSshHostKey2(String sshHostKey2) {
 	this.sshHostKey2 = sshHostKey2;
 }
 
 private void configConnectionProperties(SshConnectionProperties properties) {

  properties.setPrefPublicKey("ssh-rsa");

 }

 /**
  * Disconnects only a connected client, so repeated calls just log.
  */
 public void close() {
  logDB( "SshProtocol close()" );
  if (sshCl!=null && sshCl.isConnected()) {
	  sshCl.disconnect();
  }
 }

 /**
  * Has no effect before SshConnect creates the client.
  */
 public void setSoTimeout(int timeout) {

  if (sshCl != null)
   sshCl.setSocketTimeout(timeout);

 }

}
