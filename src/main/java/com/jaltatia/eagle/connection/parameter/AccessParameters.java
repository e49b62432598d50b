/*
 * Holds the login credentials and terminal settings for one connection and moves them between
 * three forms: the fields, a Properties table keyed "AccessParameters.<field>", and an object
 * stream. loadFromProp and loadToProp handle the Properties form. saveGuts and restoreGuts append
 * the eight strings after the base class's name and version, so the file helpers in BaseParameters
 * can save or restore this object by dispatching to them. Both load paths pass the login type
 * through setLoginType, which narrows it to "asg", "password" or an empty string.
 */
package com.jaltatia.eagle.connection.parameter;

import com.jaltatia.si.aiw.infrastructure.Log;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

/**
 * This class contains parameters that are accessed when logging into a PBX.
 *
 * This class can be used to parse the data from config file. It also contains
 * information for connection that is common to all connection modes. 
 * <p>
 * The following is an example of a password access parameter properties file:
 * <p>
 * AccessParameters.login=xxx
 * <br>AccessParameters.password=xxx
 * <br>AccessParameters.newPassword=xxx
 * <br>AccessParameters.asgKey=xxx
 * <br>AccessParameters.loginType=password
 * <br>AccessParameters.device=701
 * <br>AccessParameters.termType=phrasesTTY
 * <p> 
 * The following is an example of a asg access parameter properties file:
 * <p>
 * AccessParameters.asgKey=xxx
 * <br>AccessParameters.loginType=asg
 * <br>AccessParameters.device=701
 * <br>AccessParameters.termType=phrasesTTY
 * <p> 
 * 
 */

/**
 * The class <code>AccessParameters</code> acts as a protocol layer and is used
 *  to contain connection-specific information for a remote PBX server: 
 *  <p>
 *   login (username), password, new password, asgkey, login type, device, 
 *   terminal type, and phone number.
 *
 */
@SuppressWarnings("serial")
public class AccessParameters extends BaseParameters {

   static final String appName = "AccessParameter";
   /**
    * Passed to the base constructor and written to the stream by the base saveGuts; restoreGuts
    * reads the stored value back without comparing it to this one.
    */
   private static final int OBJ_VERSION = 1;            // Version of
                                                        // serialized object
   private static final String OBJ_ID = "AccessParameters";

   // Static Constants
   static final String DEFAULT_ASGKEY    = "";
   /**
    * Used by the no-arg constructor and by ConnectionProfile.setAsgKey when it is given an empty
    * key.
    */
   static final String DEFAULT_LOGINTYPE = "password";
   static final String DEFAULT_DEVICE    = "DefinityOne";


   // debug function
   static void showln(String s) {
      Log.writeln(appName+":"+s);
   }

   // Instance variables
   private String login          = "";
   /**
    * Every constructor ends in the eight-argument one, which assigns all eight fields, so these
    * initial values, like login's above, are always replaced.
    */
   private String password       = "";
   private String newPassword    = ""; 
   private String asgKey         = "";
   private String loginType      = "password"; //default

   private String device         = "DefinityECS";
   private String termType       = "513";
   private String phoneNumber    = "";

   /**
    * Gives login, password and new password one fixed value, an empty key, the default login type
    * and device, terminal type 513 and phone number 53000.
    */
   public AccessParameters() {
      this("defty1","defty1","defty1","", DEFAULT_LOGINTYPE, DEFAULT_DEVICE, "513", "53000");
   }

   /**
    * Copies sp's eight field references; name and version come from this class's constants rather
    * than from sp. A null sp throws NullPointerException.
    */
   public AccessParameters(AccessParameters sp) {
      this(sp.login, sp.password, sp.newPassword, sp.asgKey, sp.loginType,
           sp.device, sp.termType, sp.phoneNumber);
   }

   public AccessParameters(String login,
                           String password,
                           String newPassword,
                           String asgKey,
                           String connectionType,
                           String device,
                           String termType,
                           String destination) {
      super(OBJ_ID, OBJ_VERSION);
      this.login          = login;
      this.password       = password;
      this.newPassword    = newPassword;
      this.asgKey         = asgKey;
      // Stored as given, without the narrowing that setLoginType applies, so any string, null
      // included, is accepted here.
      this.loginType      = connectionType;
      this.device         = device;
      this.termType       = termType;
      this.phoneNumber    = destination;
   }

   // get/set functions
   public String getLogin() {
      return login;
   }

   public void setLogin(String userId) {
      login = userId;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public String getNewPassword() {
      return newPassword;
   }

   public void setNewPassword(String newPassword) {
      this.newPassword = newPassword;
   }

   public String getAsgKey() {
      return asgKey;
   }

   public void setAsgKey(String asgKey) {
      this.asgKey = asgKey;
   }

   public String getLoginType() {
      return loginType;
   }

   public void setLoginType(String type) {
      // Keeps the caller's casing for the two accepted values and maps anything else to an empty
      // string: "ASG" is stored as "ASG", while "token" becomes "", which makes both
      // isPasswordLogin and isAsgLogin return false. A null type throws NullPointerException.
      if (type.equalsIgnoreCase("asg"))
         loginType = type;
      else if (type.equalsIgnoreCase("password"))
         loginType = type;
      else 
         loginType = "";
   }

   public boolean isPasswordLogin() {
      // The comparison ignores case, so "Password" also counts; a null loginType, possible only
      // through a constructor, throws NullPointerException.
      if (loginType.equalsIgnoreCase("password"))
         return true;
      return false;
   }

   public boolean isAsgLogin() {
      if (loginType.equalsIgnoreCase("asg"))
         return true;
      return false;
   }

   public String getDevice() {
      return device;
   }

   public void setDevice(String device) {
      this.device = device;
   }

   public String getTermType() {
      return termType;
   }

   public void setTermType(String termType) {
      this.termType = termType;
   }

   public String getPhoneNumber() {
      return phoneNumber;
   }

   public void setPhoneNumber(String dest) {
      phoneNumber = dest;
   }

   // Properties file functions
   public void loadFromProp(Properties p) {
      // A missing key falls back to a default. The device, termType and phoneNumber fallbacks
      // match the no-arg constructor, while login, password and newPassword fall back to an empty
      // string instead of its fixed values.
      setLogin(p.getProperty("AccessParameters.login", ""));
      setPassword(p.getProperty("AccessParameters.password", ""));
      setNewPassword(p.getProperty("AccessParameters.newPassword", ""));
      setAsgKey(p.getProperty("AccessParameters.asgKey", ""));
      // An unrecognized loginType value in the table is stored as an empty string by setLoginType.
      setLoginType(p.getProperty("AccessParameters.loginType", "password"));
      setDevice(p.getProperty("AccessParameters.device", "DefinityOne"));
      setTermType(p.getProperty("AccessParameters.termType", "513"));
      setPhoneNumber(p.getProperty("AccessParameters.phoneNumber", "53000"));
   }

   public void loadToProp(Properties p) {
      // Properties is a Hashtable and rejects null values, so each guard leaves out a null field
      // instead of throwing; keys already in p are overwritten.
      if (getLogin()!= null) 
         p.put("AccessParameters.login", getLogin());
      if (getPassword()!= null) 
         p.put("AccessParameters.password", getPassword());
      if (getNewPassword()!= null) 
         p.put("AccessParameters.newPassword", getNewPassword());
      if (getAsgKey()!= null) 
         p.put("AccessParameters.asgKey", getAsgKey());
      if (getLoginType()!= null) 
         p.put("AccessParameters.loginType", getLoginType());
      if (getDevice()!= null) 
         p.put("AccessParameters.device", getDevice());
      if (getTermType()!= null) 
         p.put("AccessParameters.termType", getTermType());
      if (getPhoneNumber()!= null) 
         p.put("AccessParameters.phoneNumber", getPhoneNumber());
   }

   public String toString() {
      // Produces the same key=value lines that loadToProp writes, under a "#AccessParameters"
      // header line; a null field prints as "null".
      String desc = "#"+OBJ_ID+CR+
       OBJ_ID+".login="+getLogin()+CR+
       OBJ_ID+".password="+getPassword()+CR+
       OBJ_ID+".newPassword="+getNewPassword()+CR+
       OBJ_ID+".asgKey="+getAsgKey()+CR+
       OBJ_ID+".loginType="+getLoginType()+CR+
       OBJ_ID+".device="+getDevice()+CR+
       OBJ_ID+".termType="+getTermType()+CR+
       OBJ_ID+".phoneNumber="+getPhoneNumber()+CR 
       ;
      return desc;
   }

   // Serialization functions
   public void saveGuts(ObjectOutputStream oos) throws Exception {
      // The base name and version must come first and the eight strings follow in this exact
      // order, because restoreGuts reads them back by position.
      super.saveGuts(oos);
      oos.writeObject(getLogin());
      oos.writeObject(getPassword());
      oos.writeObject(getNewPassword());
      oos.writeObject(getAsgKey());
      oos.writeObject(getLoginType());
      oos.writeObject(getDevice());
      oos.writeObject(getTermType());
      oos.writeObject(getPhoneNumber());
   }

   public void restoreGuts(ObjectInputStream ois) throws Exception {
      super.restoreGuts(ois);
      setLogin((String)ois.readObject());
      setPassword((String)ois.readObject());
      setNewPassword((String)ois.readObject());
      setAsgKey((String)ois.readObject());
      // Goes through setLoginType, so a stored value other than asg or password comes back as an
      // empty string, and a null one throws.
      setLoginType((String)ois.readObject());
      setDevice((String)ois.readObject());
      setTermType((String)ois.readObject());
      setPhoneNumber((String)ois.readObject());
   }

   /**
    * The first usage line is printed on every run. sf and sp write a sample object with a fixed
    * login and password, and rf and rp read one back. The object is printed afterwards.
    */
   public static void main(String args[]) {
   
      showln("Usage: AccessParameter option filename");
      if (args.length != 2) {
         showln("Usage: AccessParameter [sf=saveFile]    file.dat");
         showln("Usage: AccessParameter [rf=restoreFile] file.dat");
         showln("Usage: AccessParameter [sp=saveProp]    file.prop");
         showln("Usage: AccessParameter [rp=restoreProp] file.prop");
         return;
      }
      String opts = args[0];
      String file = args[1];
    
      // Starts from the no-arg defaults. rf and rp replace them with the restored values, and an
      // unrecognized option leaves them as they are before printing.
      AccessParameters sparm = new AccessParameters();

      try {

      // process command-line
      if (opts.equals("sf")) {
         showln("saveFile: "+file);
         sparm.setLogin("saveFile");
         sparm.setPassword("accessPassword");
         sparm.saveToFile("", file);
      } else if (opts.equals("rf")) {
         showln("restoreFile: "+file);
         sparm.restoreFromFile("", file);
      } else if (opts.equals("sp")) {
         showln("saveProp: "+file);
         sparm.setLogin("saveProp");
         sparm.setPassword("accessPassword");
         sparm.saveToPropFile("", file);
      } else if (opts.equals("rp")) {
         showln("restoreProp: "+file);
         sparm.restoreFromPropFile("", file);
      }

      showln("==============");
      showln(sparm.toString());

      } catch (Exception ex) {
         // Only the exception message is printed, so a failure in any option still ends normally.
         showln(ex.getMessage());
      }
   
   }
}
