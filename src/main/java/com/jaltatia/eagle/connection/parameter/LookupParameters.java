/*
 * Wraps a Properties map of named string values. A value is read straight from the map or, when
 * its key is absent, requested from an optional LookupProvider that receives the whole map.
 * updateByDefinition fills the map by resolving each definition through a second Properties, while
 * loadFromProp and loadToProp copy entries in and out unchanged. saveGuts and restoreGuts stream
 * only the map, not the provider. toString lists the entries with password entries masked.
 */
package com.jaltatia.eagle.connection.parameter;

import com.jaltatia.si.aiw.infrastructure.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 *  Data structure for holding lookup parameters
 */
public class LookupParameters extends BaseParameters {

    final static String appName = "LookupParameters";

    static void showln(String msg) {
        System.out.println(appName+":"+msg);
    }

    private static void logDB(String msg) {
        Log.writeln(appName+":"+msg);
    }

    private static final int OBJ_VERSION = 1;
    private static final String OBJ_ID = "LookupParameters";
    /**
     * Set to false here, so the logDB lines in updateByDefinition print only if this value is
     * changed.
     */
    private static boolean DEBUG = false;

    private Properties lookup;
    /**
     * May be null, and provideValue then answers only from the map.
     */
    LookupProvider provider;

    public LookupParameters(LookupProvider prov) {
        this(new Properties(),prov);
    }

    public LookupParameters(LookupParameters lookup) {
        // The new object holds the same Properties instance and provider as the source, so
        // putValue on either one is seen by both.
        this(lookup.getLookup(),lookup.provider);
    }

    public LookupParameters(Properties lookup, LookupProvider prov) {
        super(OBJ_ID, OBJ_VERSION);
        this.lookup = lookup;
        provider = prov;
    }

    Properties getLookup() {
        return(lookup);
    }

    public String getValue(String sKey) {
        // Uses Hashtable.get, so defaults chained inside the Properties are not consulted, and a
        // non-String value throws ClassCastException.
        return (String)getLookup().get(sKey);
    }

    public String provideValue(String sKey) {
        String sValue = getValue(sKey);
        
        // The provider is asked only on a miss. Its answer is returned but not stored in the map.
        if( ( sValue == null ) && ( provider != null ) ) {
            sValue = provider.provideValue(sKey,lookup);
        }
            
        return sValue;
    }

    public void putValue(String sKey, String sVal) {
        getLookup().put(sKey, sVal);
    }

    private void setLookup(Properties p) {
        lookup = p;
    }

    public void updateByDefinition(Properties defs, Properties props) {

        // now loop through the definitions
        Enumeration e = defs.propertyNames();

        while (e.hasMoreElements()) {
            String variable = (String)e.nextElement();
            String tag = defs.getProperty(variable); // definition string
            if( DEBUG ) logDB("updateByDefinition(): var=<"+variable+">  tag=<"+tag+">");
            String value = props.getProperty(tag); // cross reference

            if( value != null ) {
                if( DEBUG ) logDB("updateByDefinition(): tag=<"+variable+">  value=<"+value+">");
                getLookup().put(variable, value);
            } else {
                if( DEBUG ) logDB("updateByDefinition(): PASS:var=<"+variable+">  tag=<"+tag+">");
                getLookup().put(variable, tag);
            }

        }

    }

    /**
     * Copies every name, including defaults chained in props, and overwrites entries with the same
     * name. Entries not in props stay in the map.
     */
    public void loadFromProp(Properties props) {

        // read all the properties
        Enumeration e = props.propertyNames();

        while (e.hasMoreElements()) {
            String name = (String)e.nextElement();
            String value = props.getProperty(name);

            getLookup().put(name, value);
        }

    }

    public void loadToProp(Properties props) {

        Enumeration e = getLookup().propertyNames();

        while (e.hasMoreElements()) {
            String name = (String)e.nextElement();
            String value = getLookup().getProperty(name);

            props.put(name, value);
        }

    }

    public String toString() {
        String s = "#"+OBJ_ID+"\n";

        Enumeration e = getLookup().propertyNames();

        while (e.hasMoreElements()) {
            String name = (String)e.nextElement();
            String value = getLookup().getProperty(name);

            // hide passwords
            if( name.startsWith("password") ) { name = "password"; value = "********"; }

            s = s+name+"="+value+"\n";
        }

        return s;
    }

    public void saveGuts(ObjectOutputStream oos) throws Exception {
        super.saveGuts(oos);
        oos.writeObject(getLookup());
    }

    public void restoreGuts(ObjectInputStream ois) throws Exception {
        super.restoreGuts(ois);

        // Replaces the whole map, while the provider set at construction stays.
        setLookup( (Properties) ois.readObject() );
    }



    public static void main(String[] args) {

        String baseFile = "variable.prop";
        showln("Starting from base properties:"+baseFile);
        Properties p = null;
        try {
            p = BaseParameters.loadPropertiesFile(baseFile);
        } catch (IOException e) {
            showln(e.getMessage());
            return;
        }
        
                

    	// With a null provider, provideValue answers only from the loaded file.
    	LookupParameters sparm = new LookupParameters(p,null);
    	showln(sparm.toString());

        try {
            showln("==============");
            showln(sparm.toString());

        } catch( Exception ex ) {
            showln(ex.getMessage());
        }


    }



}
