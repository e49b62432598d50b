/*
 * Holds the login and logout scripts, an id and a timeout for a device session, plus public script
 * constants that other code can use. Like the other parameter classes, it converts between three
 * forms: a Properties map with "LoginParameters."-prefixed keys, a binary stream through the
 * saveGuts/restoreGuts hooks of BaseParameters, and a key=value listing from toString. The
 * no-argument constructor fills every field from the constants. main is a command-line driver that
 * writes or reads a file and logs the result through showln.
 */
package com.jaltatia.eagle.connection.parameter;

import com.jaltatia.si.aiw.infrastructure.Log;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

/**
 *  Data structure for holding login parameters
 */
public class LoginParameters extends BaseParameters {

    private static final int OBJ_VERSION = 1;
    private static final String OBJ_ID = "LoginParameters";

    /**
     * Used as the logoutScript default by the no-argument constructor. loadFromProp does not use
     * it.
     */
    final static String defaultLogout = 
        "clogoff\rt\r\\p\\p\\p|\\S";

    /**
     * Used as the default for both loginScript and genericLoginScript. Its opening text is exactly
     * PARTIAL_LOGIN.
     */
    final static String defaultLogin = 
        "\\S|ogin: -\\r|\\S|\\p\\p\\p|%login%\\r"+
        "|\\E'enied'assword: |\\S|\\p\\p\\p|%password%\\r"+
        "|\\E'INCORRECT LOGIN'[513] |ossi\\r"+
        "|\\S|\\r|t";

    /**
     * Used as the asgLoginScript default. It begins with the same text as initialASGLogin, up to
     * and including %%challenge%.
     */
    public final static String defaultASGLogin = 
        "\\S|ogin: -\\r"+
        "|\\S|\\p\\p\\p|%login%\\r"+
        "|allenge: |\\S|\\p\\p\\p"+
        "|\\S|%%challenge%"+
        "|\\C|esponse: "+
        "|\\S|\\p\\p\\p|%response%\\r"+
        "|\\E'INCORRECT LOGIN'[513] "+
        "|ossi\\r|\\S|\\r|t";

    public final static String initialASGLogin = 
        "\\S|ogin: -\\r"+
        "|\\S|\\p\\p\\p|%login%\\r"+
        "|allenge: |\\S|\\p\\p\\p"+
        "|\\S|%%challenge%"+
        "|\\S|roduct ID: "+
        "|\\S|\\p\\p\\p"+
        "|\\S|%%productId%";

    /**
     * From %response% onward its text is the same as the tail of defaultASGLogin.
     */
    public final static String partialASGLogin = 
        "\\S|esponse: "+
        "|%response%\\r"+
        "|\\E'INCORRECT LOGIN'[513] "+
        "|ossi\\r|\\S|\\r|t";

    public final static String INIT_LOGIN = "\\S|ogin: -\\r|\\S|\\p\\p\\p|%login%\\r";
    public final static String CHK_PWD = "\\E'enied'assword: ";
    /**
     * Equals INIT_LOGIN, then "|", then CHK_PWD, then the password step, and the same text opens
     * defaultLogin. Because each string is written out separately, a change to one of these
     * constants does not carry over to the others.
     */
    public final static String PARTIAL_LOGIN = "\\S|ogin: -\\r|\\S|\\p\\p\\p|%login%\\r|\\E'enied'assword: |\\S|\\p\\p\\p|%password%\\r";

	public final static String CHANGE_PWD = "Current Password: ";


    /**
     * The login id
     */
    private String loginId;
    private String loginScript;
    private String asgLoginScript;
    private String genericLoginScript;
    private String logoutScript;
    private long timeout;


    /**
     * Writes through Log.writeln with a fixed prefix. main sends all of its output through here.
     */
    static void showln(String msg) {
        Log.writeln("BaseParameters:"+msg);
    }

    public LoginParameters() {
        // 2*60*1000 evaluates to 120000, the same number loadFromProp uses when the timeout key is
        // missing.
        this("Device login", defaultLogin,
            defaultASGLogin, defaultLogin, 
            defaultLogout, 2*60*1000);
    }

    public LoginParameters(LoginParameters sp) {
        this(sp.loginId, sp.loginScript,
            sp.asgLoginScript, sp.genericLoginScript, 
            sp.logoutScript, sp.timeout);
    }

    public LoginParameters(
        String loginId, String loginScript, String asgLoginScript, String genericLoginScript, 
        String logoutScript, long timeout) {

        super(OBJ_ID, OBJ_VERSION);
        this.loginId = loginId;
        this.loginScript = loginScript;
        this.asgLoginScript = asgLoginScript;
        this.genericLoginScript = genericLoginScript;
        this.logoutScript = logoutScript;
        this.timeout = timeout;
    }

    public String getLoginId() {
        return(loginId);
    }

    public String getLoginScript() {
        return(loginScript);
    }

    public String getAsgLoginScript() {
        return(asgLoginScript);
    }

    public String getGenericLoginScript() {
        return(genericLoginScript);
    }

    public String getLogoutScript() {
        return(logoutScript);
    }

    public long getTimeout() {
        return(timeout);
    }

    public String getTimeoutString() {
        return Long.toString(timeout);
    }

    public void setLoginId(String id) {
        loginId = id;
    }

    public void setLoginScript(String s) {
        loginScript = s;
    }

    public void setAsgLoginScript(String s) {
        asgLoginScript = s;
    }

    public void setGenericLoginScript(String s) {
        genericLoginScript = s;
    }

    public void setLogoutScript(String s) {
        logoutScript = s;
    }

    public void setTimeout(long t) {
        timeout = t;
    }

    public void setTimeout(String t) {
        timeout = Long.parseLong(t);
    }

    /**
     * Missing keys fall back to the constructor defaults, except logoutScript, which falls back to
     * an empty script rather than defaultLogout. A non-numeric timeout throws
     * NumberFormatException from setTimeout(String).
     */
    public void loadFromProp(Properties props) {

        setLoginId(props.getProperty(OBJ_ID+".loginId","Device login"));
        setLoginScript(props.getProperty(OBJ_ID+".loginScript",defaultLogin));
        setAsgLoginScript(props.getProperty(OBJ_ID+".asgLoginScript",defaultASGLogin));
        setGenericLoginScript(props.getProperty(OBJ_ID+".genericLoginScript",defaultLogin));
        setLogoutScript(props.getProperty(OBJ_ID+".logoutScript",""));
        setTimeout(props.getProperty(OBJ_ID+".timeout","120000"));

    }

    /**
     * Properties.put rejects null, so the id and each script must be non-null when this is called.
     */
    public void loadToProp(Properties props) {
        props.put(OBJ_ID+".loginId",getLoginId());
        props.put(OBJ_ID+".loginScript",getLoginScript());
        props.put(OBJ_ID+".asgLoginScript",getAsgLoginScript());
        props.put(OBJ_ID+".genericLoginScript",getGenericLoginScript());
        props.put(OBJ_ID+".logoutScript",getLogoutScript());
        props.put(OBJ_ID+".timeout",getTimeoutString());
    }

    public String toString() {
        // Key names match loadToProp and loadFromProp, one line per field after the # header.
        String s = "#"+OBJ_ID+"\n"
                +OBJ_ID+".loginId="+getLoginId()+"\n"
                +OBJ_ID+".loginScript="+getLoginScript()+"\n"
                +OBJ_ID+".asgLoginScript="+getAsgLoginScript()+"\n"
                +OBJ_ID+".genericLoginScript="+getGenericLoginScript()+"\n"
                +OBJ_ID+".logoutScript="+getLogoutScript()+"\n"
                +OBJ_ID+".timeout="+getTimeoutString()+"\n";
        return s;
    }

    /**
     * Writes the base data, then five strings, then one long. restoreGuts reads back in the same
     * order.
     */
    public void saveGuts(ObjectOutputStream oos) throws Exception {
        super.saveGuts(oos);
        oos.writeObject(getLoginId());
        oos.writeObject(getLoginScript());
        oos.writeObject(getAsgLoginScript());
        oos.writeObject(getGenericLoginScript());
        oos.writeObject(getLogoutScript());
        oos.writeLong(getTimeout());
    }

    public void restoreGuts(ObjectInputStream ois) throws Exception {
        super.restoreGuts(ois);

        // Field order must match saveGuts one for one, so adding a field means changing both
        // methods together.
        setLoginId( (String) ois.readObject() );
        setLoginScript( (String) ois.readObject() );
        setAsgLoginScript( (String) ois.readObject() );
        setGenericLoginScript( (String) ois.readObject() );
        setLogoutScript( (String) ois.readObject() );
        setTimeout( ois.readLong() );
    }



    public static void main(String[] args) {


        showln("Usage: LoginParameters option filename");
        // The first usage line is always logged, and the option list only when there are not
        // exactly two arguments.
        if( args.length != 2 ) {
            showln("Usage: LoginParameters [sf=saveFile]    file.dat");
            showln("Usage: LoginParameters [rf=restoreFile] file.dat");
            showln("Usage: LoginParameters [sp=saveProp]    file.prop");
            showln("Usage: LoginParameters [rp=restoreProp] file.prop");
            return;
        }

        String opts = args[0]; String file = args[1];

        LoginParameters sparm = new LoginParameters();

        try {
            // "sf" and "sp" save a default object with only the id changed, while "rf" and "rp"
            // overwrite the defaults from the file.
            if( opts.equals("sf") ) {
                showln("saveFile: "+file);
                    
                sparm.setLoginId( "LOGINID" );
                sparm.saveToFile("", file);
                    
            } else if( opts.equals("rf") ) {
                showln("restoreFile: "+file);
                    
                sparm.restoreFromFile("",file);
            } else if( opts.equals("sp") ) {
                showln("saveProp: "+file);
                    
                sparm.setLoginId( "LOGINID description" );
                sparm.saveToPropFile("", file);
            } else if( opts.equals("rp") ) {
                showln("restoreProp: "+file);
                    
                sparm.restoreFromPropFile("",file);
            }

            showln("==============");
            showln(sparm.toString());

        } catch( Exception ex ) {
            // getMessage may return null, in which case the log line reads "BaseParameters:null".
            showln(ex.getMessage());
        }


    }



}
