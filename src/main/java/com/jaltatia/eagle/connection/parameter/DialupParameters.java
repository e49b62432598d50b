/*
 * Holds one dialup configuration and moves it between three forms. The configuration is an id,
 * three scripts, an interface type, a timeout and an active flag. The forms are a Properties map
 * under "DialupParameters."-prefixed keys, a binary object stream through the saveGuts/restoreGuts
 * hooks of BaseParameters, and a readable key=value listing from toString. The property path and
 * the stream path each cover all seven fields, and each reader must take the fields in the same
 * order and under the same names its writer used. main is a small command-line driver for the save
 * and restore calls inherited from BaseParameters.
 */
package com.jaltatia.eagle.connection.parameter;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

/**
 *  Data structure for holding dialup parameters
 */
public class DialupParameters extends BaseParameters {  

    private static final int OBJ_VERSION = 1;
    private static final String OBJ_ID = "DialupParameters";
    /**
     * Starts false and no constructor sets it, so only setActive, loadFromProp or restoreGuts turn
     * it on.
     */
    private boolean active = false;
	private String dialupId;
	private String attentionScript;
	private String dialScript;
	private String hangupScript;
    private String interfaceType;
    private long timeout;

    /**
     * is this dialup active 
    **/
    public boolean isActive() { return(active); }
    public boolean getActive() { return(active); }
    /**
     * Produces "yes" or "no", and setActive(String) reads both back to the same value, so a
     * property round trip keeps the flag.
     */
    public String getActiveString() { 
        if( active ) { return("yes");} 
        else { return("no"); }
    }
    public void setActive(boolean b) { active = b; }
    /**
     * The match ignores case, so "TRUE" or "Yes" give true, while anything else, such as "1" or
     * "on", gives false. A null argument throws NullPointerException because equalsIgnoreCase is
     * called on it.
     */
    public void setActive(String s) {
    
        if( (s.equalsIgnoreCase("true")) || (s.equalsIgnoreCase("yes")) ) {
            active = true;
        } else {
            active = false;
        }
    }


	public DialupParameters() {
		// The id default is the four-letter text "null", not a null reference. These defaults
		// match the fallbacks in loadFromProp.
		this("null","","","","analog",60000);
	}

	public DialupParameters(DialupParameters sp) {
		this(sp.dialupId, sp.attentionScript, sp.dialScript, sp.hangupScript, sp.interfaceType, sp.timeout);
	}

    public DialupParameters(String dialupId, String attentionScript, String dialScript, String hangupScript, String interfaceType, long timeout) {

        // Passes this type's id and version to the base class before the fields are filled.
        super(OBJ_ID, OBJ_VERSION);
        this.dialupId = dialupId;
        this.attentionScript = attentionScript;
        this.dialScript = dialScript;
        this.hangupScript = hangupScript;
        this.interfaceType = interfaceType;
        this.timeout = timeout;
    }

    public String getDialupId() {
        return(dialupId);
    }

    public String getAttentionScript() {
        return(attentionScript);
    }

    public String getDialupScript() {
        return(dialScript);
    }

    public String getHangupScript() {
        return(hangupScript);
    }

    public String getInterfaceType() {
        return(interfaceType);
    }
    
    public long getTimeout() {
        return(timeout);
    }
    public String getTimeoutString() {
        return Long.toString(timeout);
    }


    public void setDialupId(String id) {
        dialupId = id;
    }

    public void setAttentionScript(String s) {
        attentionScript = s;
    }

    public void setDialupScript(String s) {
        dialScript = s;
    }

    public void setHangupScript(String s) {
        hangupScript = s;
    }

    public void setInterfaceType(String s) {
        interfaceType = s;
    }
    
    public void setTimeout(long t) {
        timeout = t;
    }
    /**
     * Throws NumberFormatException for text that is not a whole number, such as "60s".
     * loadFromProp relies on this for the timeout key.
     */
    public void setTimeout(String t) {
        timeout = Long.parseLong(t);
    }

    /**
     * Each key absent from props falls back to the value the no-argument constructor uses, so an
     * empty Properties yields a default object with active false.
     */
    public void loadFromProp(Properties props) {

        setActive(props.getProperty("DialupParameters.isActive","false"));
    	setDialupId(props.getProperty("DialupParameters.dialupId","null"));
    	setAttentionScript(props.getProperty("DialupParameters.attentionScript",""));
        setDialupScript(props.getProperty("DialupParameters.dialScript",""));
        setHangupScript(props.getProperty("DialupParameters.hangupScript",""));
        setInterfaceType(props.getProperty("DialupParameters.interfaceType","analog"));
        setTimeout(props.getProperty("DialupParameters.timeout","60000"));

    }

    /**
     * Properties is a Hashtable, whose put rejects null, so every string field must be non-null
     * before this is called.
     */
    public void loadToProp(Properties props) {
        props.put("DialupParameters.isActive",getActiveString());
    	props.put("DialupParameters.dialupId",getDialupId());
        props.put("DialupParameters.attentionScript",getAttentionScript());
        props.put("DialupParameters.dialScript",getDialupScript());
        props.put("DialupParameters.hangupScript",getHangupScript());
        props.put("DialupParameters.interfaceType",getInterfaceType());
        props.put("DialupParameters.timeout",getTimeoutString());

    }

    /**
     * Uses the same key names as loadToProp, so apart from the leading # line the output has the
     * layout of a properties file.
     */
    public String toString() {
        String s = "#DialupParameters\n"
                +"DialupParameters"+".isActive="+getActiveString()+"\n"
    	        +"DialupParameters"+".dialupId="+getDialupId()+"\n"
    	        +"DialupParameters"+".attentionScript="+getAttentionScript()+"\n"
                +"DialupParameters"+".dialScript="+getDialupScript()+"\n"
                +"DialupParameters"+".hangupScript="+getHangupScript()+"\n"
                +"DialupParameters"+".interfaceType="+getInterfaceType()+"\n"
                +"DialupParameters"+".timeout="+getTimeoutString()+"\n";
        return s;
    }

    /**
     * Base-class data is written first. restoreGuts must read the same sequence: one boolean, five
     * strings, one long.
     */
    public void saveGuts(ObjectOutputStream oos) throws Exception {
        super.saveGuts(oos);
        oos.writeBoolean(getActive());
        oos.writeObject(getDialupId());
        oos.writeObject(getAttentionScript());
        oos.writeObject(getDialupScript());
        oos.writeObject(getHangupScript());
        oos.writeObject(getInterfaceType());
        oos.writeLong(getTimeout());
    }

    public void restoreGuts(ObjectInputStream ois) throws Exception {
        super.restoreGuts(ois);

        // Reads in exactly the order saveGuts wrote. A stream in any other layout fails with a
        // cast or stream exception.
        setActive(ois.readBoolean());        
        setDialupId( (String) ois.readObject() );
        setAttentionScript( (String) ois.readObject() );
        setDialupScript( (String) ois.readObject() );
        setHangupScript( (String) ois.readObject() );
        setInterfaceType( (String) ois.readObject() );
        setTimeout( ois.readLong() );
    }



    public static void main(String[] args) {


        System.out.println("Usage: DialupParameters option filename");
        // The first usage line always prints, and the option list prints only when the argument
        // count is not exactly two.
        if( args.length != 2 ) {
            System.out.println("Usage: DialupParameters [sf=saveFile]    file.dat");
            System.out.println("Usage: DialupParameters [rf=restoreFile] file.dat");
            System.out.println("Usage: DialupParameters [sp=saveProp]    file.prop");
            System.out.println("Usage: DialupParameters [rp=restoreProp] file.prop");
            return;
        }

        String opts = args[0]; String file = args[1];

    	DialupParameters sparm = new DialupParameters();

        try {
            // An option other than sf, rf, sp or rp does no file work, and main just prints the
            // default object below.
            if( opts.equals("sf") ) {
                System.out.println("saveFile: "+file);                    

        		sparm.setDialupId( "DIALUP" );
        		sparm.setAttentionScript( "AT\\r|OK" );
        		sparm.setDialupScript( "ATDT%phoneNumber%|OK" );
                                
                sparm.saveToFile("", file);
 
            } else if( opts.equals("rf") ) {
                System.out.println("restoreFile: "+file);                    
                sparm.restoreFromFile("",file);
            } else if( opts.equals("sp") ) {
                System.out.println("saveProp: "+file);                    

        		sparm.setDialupId( "DIALUP description" );
        		sparm.setAttentionScript( "AT\\r|OK" );
        		sparm.setDialupScript( "ATDT%phoneNumber%|OK" );

                sparm.saveToPropFile("", file);
            } else if( opts.equals("rp") ) {
                System.out.println("restoreProp: "+file);                        
                sparm.restoreFromPropFile("",file);
            }

            System.out.println("==============");
            System.out.println(sparm);

        } catch( Exception ex ) {
            // Any failure from the save or restore calls is printed here and not rethrown, so main
            // always returns normally.
            System.out.println(ex);        
        }


    }



}
