/*
 * Loads a connection profile and its lookup variables from two files. loadParameters fills the
 * ConnectionProfile from the profile properties file. loadVariables then reads the definition file
 * and builds the LookupParameters from it and from the profile's properties, so it must run after
 * loadParameters. The getters for the access, network, serial, dialup and login settings all
 * delegate to the one ConnectionProfile. main runs a full load from the command line.
 */
package com.jaltatia.eagle.connection.parameter;

import com.jaltatia.si.aiw.infrastructure.Log;

import java.util.Properties;

public class ProfileLoader {
       final static String appName = "ProfileLoader";
       private static final String OBJ_ID = appName;

       static void showln(String msg) { System.out.println( appName+":"+msg ); }

       private static void    logDB(String msg) { Log.writeln( appName+":"+msg ); }


       private String profile;
       private String definition;

       /**
        * Created together with the loader, so the delegating getters never find a null profile,
        * even before loading.
        */
       private ConnectionProfile connProfile = new ConnectionProfile(); 
       /**
        * Stays null until loadVariables finishes.
        */
       private LookupParameters lookupParam;
	   private LookupProvider theProvider;

       public  String getProfile( )    {return profile;} 
       public  String getDefinition( ) {return definition; } 
       public  ConnectionProfile getConnectionProfile( ) {return connProfile; } 
       public  LookupParameters getLookupParameters( ) {return lookupParam; }; 
       public  AccessParameters  getAccessParameters( ) { return connProfile.getAccessParameters(); } 
       public  NetworkParameters getNetworkParameters( ) { return connProfile.getNetworkParameters(); } 
       public  SerialParameters getSerialParameters( ) { return connProfile.getSerialParameters(); } 
       public  DialupParameters getDialupParameters( ) { return connProfile.getDialupParameters(); } 
       public  LoginParameters getLoginParameters( ) { return connProfile.getLoginParameters(); } 

       /**
        * The provider is stored as given and passed to LookupParameters; main passes null.
        */
       public ProfileLoader(String profile, String definition, LookupProvider thelookupProvider) {
          this.profile    = profile;
          this.definition = definition;
	      this.theProvider = thelookupProvider;
       }


       /**
        * The order matters, because loadVariables reads the properties that loadParameters has
        * just filled in.
        */
       public void loadProfile( ) throws java.io.IOException {
           loadParameters();
           loadVariables();
       }

       public void  loadParameters() throws java.io.IOException {
          connProfile.restoreFromPropFile(profile);

          logDB("loadParameters():"+profile);  }

       /**
        * lookupParam is assigned only as the last step. If reading the definition file throws an
        * IOException, the previous value stays in place.
        */
       public void loadVariables() throws java.io.IOException {
          logDB("loadVariables(): definition="+definition);
          Properties def = LookupParameters.loadPropertiesFile(definition);
 	      LookupParameters variable =new LookupParameters(theProvider);
          variable.updateByDefinition(def, connProfile.loadToProp());
          logDB(" loadVariables(): ======= connProfile VARIABLE===========");
          lookupParam = new LookupParameters(variable);
       }


       /**
        * Takes the profile file and the variable-definition file as its two arguments and loads
        * them with no lookup provider. An IOException is printed rather than thrown.
        */
       public static void main(String[] args) {

          if(args.length != 2) {
              showln("Usage: ProfileLoader profile variable");
              return;
          }
          showln("===========================================");
          showln(" ConnectionProfile=<" + args[0] + ">");
          showln(" VariableMapFile=<" + args[1] + ">");
          showln("===========================================");


          ProfileLoader ploader = new ProfileLoader(args[0],args[1], null);
          try {
             ploader.loadProfile();
          } catch (java.io.IOException e) {
              showln(e.getMessage());
          }
        showln("ProfileLoader: exiting...");
       } // end main

}
