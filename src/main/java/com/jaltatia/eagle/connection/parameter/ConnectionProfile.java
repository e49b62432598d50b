/*
 * Groups one connection's own settings (profile id, active flag, connection type, debug log name
 * and level) with five parameter objects and saves or loads them together. Each persistence path
 * handles the profile's own fields first and then delegates to the access, network, serial, dialup
 * and login objects in that order. loadToProp and loadFromProp share one Properties table, while
 * saveGuts and restoreGuts share one object stream. The convenience setters and constructors
 * forward login, password, key, host and port into the owned access and network objects.
 */
package com.jaltatia.eagle.connection.parameter;

import com.jaltatia.si.aiw.infrastructure.Log;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

/**
 * This <code>ConnectionProfile</code> class is a base connection or driver layer to
 *   maintain: access, network, serial, dialup and login parameters.  These objects are
 *   serializable so the configuration can be stored and retrieved.
 *  <p>
 *   Here is an example of contents of a connection profile properties:
 * <p>
 *   ConnectionProfile.profileId=xxx
 *   <br>ConnectionProfile.active=xxx
 *   <br>ConnectionProfile.type=network
 *   <br>ConnectionProfile.debugLog=xxx
 *   <br>ConnectionProfile.debugLevel=xxx
 *   <p>
 * For information on additional properties, see the following classes:
 * <ul>
 *   <li>DialupParameters </li>
 *   <li>NetworkParameters </li>
 *   <li>SerialParameters</li> 
 *   </ul>
 * 
 * 
 * 
 */
public class ConnectionProfile extends BaseParameters {

   static final String appName = "ConnectionProfile";

   private static final String OBJ_ID = "ConnectionProfile";
   private static final int OBJ_VERSION = 1;            // Version of
                                                        // serialized object

   // Instance variables
   private String              profileId;
   private boolean             active;
   private String              type;
   private String              debugLog;
   private int                 debugLevel;

   /**
    * Created by field initializers, which run after the base constructor and before each
    * constructor body, so every profile owns its own five objects.
    */
   private AccessParameters    accessParam  = new AccessParameters();
   private NetworkParameters   networkParam = new NetworkParameters();
   private SerialParameters    serialParam  = new SerialParameters();
   private DialupParameters    dialupParam  = new DialupParameters();
   private LoginParameters     loginParam   = new LoginParameters();

   // debug function
   static void showln(String s) {
      Log.writeln(appName+":"+s);
   }

   public ConnectionProfile() {
      // Builds an active network profile with debug level 0; the five parameter objects keep their
      // own defaults.
      this("Default network connection profile",
             true, "network", "profile.dbg", 0);
   }

   public ConnectionProfile(ConnectionProfile sp) {
      // this(...) copies the scalar fields, then clone copies them again as new string instances
      // and copies the nested objects. sp's profileId, type and debugLog must be non-null, or new
      // String throws NullPointerException.
      this(sp.profileId, sp.active, sp.type, sp.debugLog, sp.debugLevel);
      clone(sp);
   }

   public ConnectionProfile(String profileId,
                      boolean active,
                      String  type,
                      String  debugFile,
                      int debugLevel) {
      super(OBJ_ID, OBJ_VERSION);
      this.profileId  = profileId;
      this.active     = active;
      this.type       = type;
      this.debugLog   = debugFile;
      this.debugLevel = debugLevel;
   }

   public ConnectionProfile(
      String sLogin,
      String sPassword,
      String sAsgKey,
      String sHost,
      int    nPort
   ) {
      // Starts from the default network profile, then fills in credentials, host and port; the key
      // goes through setAsgKey, which also picks the login type.
      this();
      setLogin(sLogin);
      setPassword(sPassword);
      setAsgKey(sAsgKey);
      setHost(sHost);
      setPort(nPort);
   }

   // Convenience functions
   void setLogin(String sLogin) {
      accessParam.setLogin(sLogin);
   }

   void setPassword(String sPwd) {
      accessParam.setPassword(sPwd);
   }

   public void setAsgKey(String sAsgKey) {
      // An empty key selects the default password login and leaves any stored key unchanged. A
      // non-empty key, say "k1", is stored and switches the login type to asg. A null key throws
      // NullPointerException.
      if (sAsgKey.equalsIgnoreCase(""))
         accessParam.setLoginType(AccessParameters.DEFAULT_LOGINTYPE);
      else {
         accessParam.setAsgKey(sAsgKey);
         accessParam.setLoginType("asg");
      }
   }

   public void setLoginType(String type) {
      accessParam.setLoginType(type);
   }

   public void setHost(String sHost) {
      networkParam.setHost(sHost);
   }

   public void setPort(int nPort) {
      networkParam.setPort(nPort);
   }

   public void clone(ConnectionProfile sp) {
      profileId = new String(sp.profileId);
      active    = sp.active;
      type      = new String(sp.type);
      debugLog  = new String(sp.debugLog);
      debugLevel = sp.debugLevel;
      // AccessParameters declares no clone of its own, so this call reaches BaseParameters.clone
      // and copies only the access object's name and version.
      accessParam.clone(sp.accessParam);
      networkParam.clone(sp.networkParam);
      serialParam.clone(sp.serialParam);
      dialupParam.clone(sp.dialupParam);
      loginParam.clone(sp.loginParam);
   }

   // Getting function
   public String getProfileId() {
      return profileId;
   }

   public String getType() {
      return type;
   }

   public boolean isSerialConnection() {
      // Both type checks ignore case. A type that is neither serial nor network makes both return
      // false, and a null type throws.
      if (type.equalsIgnoreCase("serial"))
         return true;
      return false;
   }

   public boolean isNetworkConnection() {
      if (type.equalsIgnoreCase("network"))
         return true;
      return false;
   }

   public boolean isActive() {
      return active;
   }
   
   public boolean getActive() {
      return active;
   }
   
   /**
    * Produces the yes/no text that loadToProp writes and setActive(String) reads back.
    */
   public String getActiveString() {
      if (active)
         return "yes";
      return "no";
   }

   public String getDebugLog() {
      return debugLog;
   }

   public int getDebugLevel() {
      return debugLevel;
   }

   public String getDebugLevelString() {
      return Integer.toString(debugLevel);
   }

   public AccessParameters getAccessParameters() {
      return accessParam;
   }

   public NetworkParameters getNetworkParameters() {
      return networkParam;
   }

   public SerialParameters getSerialParameters() {
      return serialParam;
   }


   public DialupParameters getDialupParameters() {
      return dialupParam;
   }

   public LoginParameters getLoginParameters() {
      return loginParam;
   }

   // Setting functions
   public void setActive(boolean b) {
      active = b;
   }

   public void setActive(String s) {
      // Accepts true or yes in any case; every other string, "1" included, gives false, and null
      // throws.
      if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"))
         active = true;
      else
         active = false;
   }

   public void setProfileId(String id) { 
      profileId  = id;
   }

   public void setType(String id) {
      type = id;
   }

   public void setDebugLog(String s) {
      debugLog = s;
   }

   synchronized public void setDebugLevel(int n) {
      debugLevel = n;
   }

   public void setDebugLevel(String level) {
      // Integer.parseInt throws NumberFormatException for text such as "high" or an empty string,
      // so loadFromProp fails on such a debugLevel value.
      setDebugLevel(Integer.parseInt(level));     
   }

   // Properties file functions
   public void restoreObjects(Properties props) {
      // Each nested object reads its keys from the same table the profile fields came from.
      accessParam.loadFromProp(props);
      networkParam.loadFromProp(props);
      serialParam.loadFromProp(props);
      dialupParam.loadFromProp(props);
      loginParam.loadFromProp(props);
   }

   public void loadFromProp(Properties props) {
      // Missing keys fall back to profileId "Profile", active yes, type network, log profile.dbg
      // and level 0; the nested objects load only after these.
      setProfileId(props.getProperty("ConnectionProfile.profileId", "Profile"));
      setActive(props.getProperty("ConnectionProfile.active", "yes"));
      setType(props.getProperty("ConnectionProfile.type", "network"));
      setDebugLog(props.getProperty("ConnectionProfile.debugLog", "profile.dbg"));
      setDebugLevel(props.getProperty("ConnectionProfile.debugLevel", "0"));

      restoreObjects(props);
   }

   public void loadToProp(Properties props) { 
      // Hashtable rejects null values, so these five fields must be non-null here; only the
      // nested-object calls below are guarded.
      props.put("ConnectionProfile.profileId", getProfileId());
      props.put("ConnectionProfile.active", getActiveString());
      props.put("ConnectionProfile.type", getType());
      props.put("ConnectionProfile.debugLog", getDebugLog());
      props.put("ConnectionProfile.debugLevel", getDebugLevelString());
      if(accessParam != null)  accessParam.loadToProp(props);
      if(networkParam != null)  networkParam.loadToProp(props);
      if(serialParam != null)  serialParam.loadToProp(props);
      if(dialupParam != null)  dialupParam.loadToProp(props);
      if(loginParam != null)  loginParam.loadToProp(props);
   } 
     
   public String toString() {
      // The profile's own block comes first, then each nested object's text in the same order used
      // for persistence.
      String s = "#"+OBJ_ID+CR+
       OBJ_ID+".profileId="+getProfileId()+CR+
       OBJ_ID+".active="+getActiveString()+CR+
       OBJ_ID+".type="+getType()+CR+
       OBJ_ID+".debugLog="+getDebugLog()+CR+
       OBJ_ID+".debugLevel="+getDebugLevelString()+CR
       ;

      s += accessParam.toString();
      s += networkParam.toString();
      s += serialParam.toString();
      s += dialupParam.toString();
      s += loginParam.toString();

      return s;
   }

   // Serialization functions
   public void saveGuts(ObjectOutputStream oos) throws Exception {
      // restoreGuts reads back in this exact order: base name and version, then the five profile
      // fields with active as a boolean and debugLevel as an int, then the five nested objects.
      super.saveGuts(oos);
      oos.writeObject(getProfileId());
      oos.writeBoolean(getActive());
      oos.writeObject(getType());
      oos.writeObject(getDebugLog());
      oos.writeInt(getDebugLevel());

      accessParam.saveGuts(oos);
      networkParam.saveGuts(oos);
      serialParam.saveGuts(oos);
      dialupParam.saveGuts(oos);
      loginParam.saveGuts(oos);
   }

   public void restoreGuts(ObjectInputStream ois) throws Exception {
      super.restoreGuts(ois);
      setProfileId((String)ois.readObject());
      // The boolean overload is chosen here, so the stream path does no yes/no conversion.
      setActive(ois.readBoolean());
      setType((String)ois.readObject());
      setDebugLog((String)ois.readObject());
      setDebugLevel(ois.readInt());

      accessParam.restoreGuts(ois);
      networkParam.restoreGuts(ois);
      serialParam.restoreGuts(ois);
      dialupParam.restoreGuts(ois);
      loginParam.restoreGuts(ois);
   }

   public static void main(String args[]) {
   
      if (args.length != 2) {
         showln("Usage: java className option filename");
         showln("   ConnectionProfile option filename");
         showln("   ConnectionProfile [sf=saveFile]    file.dat");
         showln("   ConnectionProfile [rf=restoreFile] file.dat");
         showln("   ConnectionProfile [sp=saveProp]    file.prop");
         showln("   ConnectionProfile [rp=restoreProp] file.prop");
         return;
      }
      String opts = args[0];
      String file = args[1];
      // DEBUG is always true, so every recognized option logs its file name.
      boolean DEBUG = true;

      try {

      // Starts from the default network profile; an unknown option skips every branch and just
      // prints those defaults.
      ConnectionProfile sparm = new ConnectionProfile();

      // process command-line
      if (opts.equals("sf")) {
         if (DEBUG) showln("saveFile: "+file);
         sparm.saveToFile("", file);
      } else if (opts.equals("rf")) {
         if (DEBUG) showln("restoreFile: "+file);
         sparm.restoreFromFile("", file);
      } else if (opts.equals("sp")) {
         if (DEBUG) showln("saveProp: "+file);
         sparm.saveToPropFile("", file);
      } else if (opts.equals("rp")) {
         if (DEBUG) showln("restoreProp: "+file);
         sparm.restoreFromPropFile("", file);
      }

      showln(sparm.toString());

      } catch (Exception ex) {
         // Only the message is logged, so a failing option still returns normally.
         showln(ex.getMessage());
      }
   
   }
}
