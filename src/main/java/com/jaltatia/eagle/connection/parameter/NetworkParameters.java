/*
 * Holds the settings for a network connection: host, port, a terminal-server flag with its id, and
 * init and logout scripts. The settings can be written to and read from a Properties object under
 * keys prefixed with "NetworkParameters.", and the same fields go through the saveGuts and
 * restoreGuts stream hooks after the base class's own state. Those two hooks must write and read
 * the fields in the same order. main runs one save or restore from the command line and prints the
 * result.
 */
package com.jaltatia.eagle.connection.parameter;

import com.jaltatia.si.aiw.infrastructure.Log;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

public class NetworkParameters extends BaseParameters {
	final static String appName = "NetworkParameters";
	private static final int    OBJ_VERSION = 1;
	private static final String OBJ_ID      = appName;

	static void showln(String msg) { Log.writeln( appName+":"+msg ); }

       
	private boolean termServer = false;
    private String  host;
    private int     port;
    private String  termServerId;
    private String  initScript;
    private String  logoutScript;

	/**
	 * The Telnet check looks only at the port number, so any host on port 23 counts, whether or
	 * not it is a terminal server.
	 */
	public boolean isTelnet() { return port==23; }
       public boolean isTermServer()      { return termServer; }
	   public boolean getTermServer()      { return termServer; }
	   /**
	    * The "yes"/"no" text is accepted again by setTermServer(String), so values written by
	    * loadToProp and toString load back to the same flag.
	    */
	   public String getTermServerString() {
              if(termServer) return("yes"); else return("no");
          }
    public void   setTermServer(boolean b)  { termServer = b; }
    /**
     * Any text other than "true" or "yes" in any letter case gives false, for example "1" or "on".
     * A null argument throws NullPointerException.
     */
    public void   setTermServer(String s)  { 
        if((s.equalsIgnoreCase("true")) ||
           (s.equalsIgnoreCase("yes"))) termServer = true;
        else termServer = false;
    }

	
    /**
     * Defaults are localhost, port 23, no terminal server, an id of the literal text "null", and
     * empty scripts; loadFromProp uses the same values when keys are missing.
     */
    public NetworkParameters( ) { 
           this("localhost", 23,    false,   "null", "", ""); 
    }
    public NetworkParameters(String h, int p) { 
           this(h, p,    false,   "null", "", ""); 
    }
    /**
     * Terminal-server form: the host stays localhost on port 23 and only the id and scripts are
     * given.
     */
    public NetworkParameters(String id, String init, String logout) {
           this("localhost", 23,    true,   id, init, logout);
    }
    /**
     * Copies the other object's field values, including its Strings, through the full constructor.
     */
    public NetworkParameters(NetworkParameters sp ) {
       this(sp.host, sp.port, sp.termServer, sp.termServerId, sp.initScript, sp.logoutScript);
    }

    /**
     * Passes appName and OBJ_VERSION to the base class; every other constructor ends up here.
     */
    public NetworkParameters(java.lang.String h, int p,  boolean  t,
                   String id, String init, String logout) {
      super(appName, OBJ_VERSION);
      host=h;  port=p; termServer=t;
      termServerId=id;  initScript=init;  logoutScript=logout;
    }

    public String     getHost(){ return host;}
    public int        getPort(){ return port;}
    public String  getPortString() { return Integer.toString(port);}
	public String      getTermServerId() { return termServerId; }
    public String      getInitScript(){ return initScript;}
    public String      getLogoutScript(){ return logoutScript;}

    public void   setHost( String s)    { host=s; }
    public void   setPort(int n) { port=n; }
    /**
     * Throws NumberFormatException for text that is not a decimal integer, such as "23a".
     */
    public void   setPort(String s) { port=Integer.parseInt(s); }
	public void   setTermServerId( String s)      {  termServerId=s; }
    public void   setInitScript( String s)     {  initScript=s; }
    public void   setLogoutScript( String s)   {  logoutScript=s; }

    /**
     * Each missing key falls back to the constructor default. For example, properties holding only
     * NetworkParameters.port=2100 give localhost:2100 with no terminal server.
     */
    public void   loadFromProp( Properties props ){
		setHost(props.getProperty(appName+".host", "localhost"));
		setPort(props.getProperty(appName+".port", "23"));
		setTermServer(props.getProperty(appName+".termServer", "false"));
		setTermServerId(props.getProperty(appName+".termServerId", "null"));
		setInitScript(props.getProperty(appName+".initScript", ""));
		setLogoutScript(props.getProperty(appName+".logoutScript", ""));
    }

    /**
     * Properties.put throws NullPointerException for a null value, so every field must be non-null
     * here. The flag is stored as "yes" or "no".
     */
    public void   loadToProp( Properties props ) {
       props.put(appName+".host",	      getHost());
       props.put(appName+".port",	      getPortString());
       props.put(appName+".termServer",	      getTermServerString());
       props.put(appName+".termServerId",	      getTermServerId());
       props.put(appName+".initScript",	      getInitScript());
       props.put(appName+".logoutScript",	      getLogoutScript());
    }

    /**
     * Builds the same key=value lines that loadToProp stores, with a "#NetworkParameters" comment
     * line at the top, so the text can be read as a properties file.
     */
    public String toString( ) {
      String s =
        "#NetworkParameters" + "\n" +
        appName+".host="+getHost() + "\n" +
        appName+".port="+getPort() + "\n" +
        appName+".termServer="+getTermServerString() + "\n" +
        appName+".termServerId="+getTermServerId() + "\n" +
        appName+".initScript="+getInitScript() + "\n" +
        appName+".logoutScript="+getLogoutScript() + "\n";
      return s;
    }

       /**
        * The base class state is written first, then the six fields in a fixed order that
        * restoreGuts reads back. Reordering either method breaks files that are already saved.
        */
       public void saveGuts( ObjectOutputStream oos ) throws Exception {
          super.saveGuts(oos);
          oos.writeBoolean( getTermServer() );
          oos.writeObject( getHost() );
          oos.writeInt(    getPort() );
          oos.writeObject( getTermServerId() );
          oos.writeObject( getInitScript() );
          oos.writeObject( getLogoutScript() );
       }
       /**
        * The reads mirror saveGuts exactly. A stream written in another order fails with a
        * ClassCastException or reads the wrong types.
        */
       public void restoreGuts( ObjectInputStream ois ) throws Exception {
          super.restoreGuts(ois);
          setTermServer( ois.readBoolean() );
          setHost( (String) ois.readObject() );
          setPort( ois.readInt() );
          setTermServerId( (String) ois.readObject() );
          setInitScript( (String)   ois.readObject() );
          setLogoutScript( (String) ois.readObject() );
       }


       /**
        * Expects exactly two arguments: an option (sf, rf, sp or rp) and a file name. The save
        * options first set sample host, port and init-script values. An unknown option saves
        * nothing and just prints the default parameters.
        */
       public static void main(String[] args) {
		showln("Usage: NetworkParameters option filename");
          String  opts, file;

          if(args.length != 2) {
              showln("Usage: NetworkParameters [sf=saveFile]    file.dat");
              showln("Usage: NetworkParameters [rf=restoreFile] file.dat");
              showln("Usage: NetworkParameters [sp=saveProp]    file.prop");
              showln("Usage: NetworkParameters [rp=restoreProp] file.prop");
              return; 
          }

          opts        = args[0];
          file        = args[1];
          NetworkParameters sparm  = new NetworkParameters();
          try {
              if(opts.equals("sf")) {
                 showln("saveFile: " + file);
                 sparm.setHost("tester@host.example");
                 sparm.setPort("2100");
                 sparm.setInitScript("at atdt12345");
                 sparm.saveToFile("", file);
              } else if(opts.equals("rf")) { 
                 showln("restoreFile: " + file);
                 sparm.restoreFromFile("", file);
              } else if(opts.equals("sp")) {
                 showln("saveProp: " + file);
                 sparm.setHost("tester@host.example");
                 sparm.setPort("2100");
                 sparm.setInitScript("at atdt12345");
                 sparm.saveToPropFile("", file); 
              } else if(opts.equals("rp")) { 
                 showln("restoreProp: " + file);
                 sparm.restoreFromPropFile("", file);
              }
              showln("==============");
              showln(sparm.toString());
              
          } catch(Exception ex) {
		     showln(ex.getMessage());
          } 

       } // end main
}
