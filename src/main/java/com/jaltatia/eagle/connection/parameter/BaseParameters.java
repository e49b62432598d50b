/*
 * Supplies the name, version and persistence plumbing shared by the parameter classes. Subclasses
 * override loadToProp/loadFromProp and saveGuts/restoreGuts; the file methods here open and close
 * the streams and call those overrides, so a subclass decides only which fields to write and in
 * what order. An object-stream file starts with the name and then an int version, and a properties
 * file holds whatever keys the subclass puts in.
 */
package com.jaltatia.eagle.connection.parameter;

import com.jaltatia.si.aiw.infrastructure.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Properties;

/**
 * Base parameters.
 */


public class BaseParameters implements Serializable {

   static final String appName = "BaseParameters";
   /**
    * Line separator used by toString in this class and its subclasses.
    */
   static final String CR = "\n" ;

   // Instance variables

   // the name of the configuration
   private String name_;                 
   private int    version_;

   // debug function
   static void showln(String s) {
      Log.writeln(appName+":"+s);
   }

   // set/get functions
   public void    setName(String aName)       { name_ = aName; }
   public void    setVersion(int aVersion)    { version_ = aVersion; }
   public String  getName()                   { return name_; }
   public int     getVersion()                { return version_; }
   
   /**
    * initialize() runs here, before any subclass field initializer or constructor body, so an
    * override sees subclass fields still at null or zero.
    */
   public BaseParameters(String name, int ver) {
      setName(name);
      setVersion(ver);
      initialize();
   }

   // hook for subclasses, called from the constructor
   public void initialize() {
   }

   /**
    * Copies only name and version; subclass fields are untouched unless a subclass overrides this
    * method.
    */
   public void clone(BaseParameters pBase) {
      setName(pBase.getName());
      setVersion(pBase.getVersion());
   }

   public String toString() {
      // appName resolves to this class's static field, so the header reads "#BaseParameters:" even
      // for a subclass that inherits this method.
      String desc = "#"+appName+":"+CR+
       "name="+getName()+CR+
       "version="+getVersion()+CR
       ;
      return desc;
   }

   // Properties file functions
   public Properties loadToProp() {
      Properties p = new Properties();
      loadToProp(p);
      return p;
   } 

   /**
    * Empty defaults: for a class that doesn't override them, saving writes no keys and loading
    * changes nothing.
    */
   public void loadToProp(Properties p) {
   } 

   public void loadFromProp(Properties p) {
   } 

   /**
    * dir and fname are concatenated as-is: "conf/" and "a.prop" give "conf/a.prop", but "conf"
    * gives "confa.prop", so dir needs its trailing separator; an empty dir uses fname alone.
    */
   public void restoreFromPropFile(String dir, String fname) throws IOException{
      restoreFromPropFile(dir+fname);
   }

   public void restoreFromPropFile(String file) throws IOException {
      Properties p = loadPropertiesFile(file);
      loadFromProp(p);
   }

   public static Properties loadPropertiesFile(String file)
                                               throws IOException {
      File f = new File(file);    
      Properties p = new Properties();
      FileInputStream fis;

      try {
          fis = new FileInputStream(f);
          try {
             p.load(fis);
          } finally {
             fis.close();
          }
      } catch(FileNotFoundException e) {
          // A missing file is rethrown as a plain IOException with the same message, so callers
          // can't tell it apart by type.
          throw new IOException(e.getMessage());
      } catch(IOException e) {
          throw e;
      }
      return p;
   }
   
   public void saveToPropFile(String dir, String fname) throws IOException {
      Properties p = new Properties();
      loadToProp(p);
      String fullname = dir + fname;
      FileOutputStream fos;

      try {
          fos = new FileOutputStream(fullname);
          try {
             p.store(fos, "");
          } finally {
             fos.close();
          }
      } catch(IOException e) {
          throw e;
      }
   }

   // Serialization functions
   public void saveGuts(ObjectOutputStream oos) throws Exception {
      oos.writeObject(getName());
      oos.writeInt(getVersion());
   }

   public void restoreGuts(ObjectInputStream ois) throws Exception {
      setName((String)ois.readObject());
      setVersion(ois.readInt());
   }

   public void saveToFile(String dir, String fname) throws Exception {
      saveToFile(dir+fname);
   }

   /**
    * Synchronized on this object, as is restoreFromFile, so a save and a restore of the same
    * instance don't interleave.
    */
   public synchronized void saveToFile(String fname) throws Exception {
      showln("BaseParameters(): Save file="+fname);
      File      file = new File(fname);

      try {
         ObjectOutputStream oos = 
            new ObjectOutputStream(new FileOutputStream(file));
         try {
            // The subclass's saveGuts decides the stream contents; the finally block closes the
            // stream even if it throws.
            saveGuts(oos);
         } finally {
            oos.close();
         }
      } catch (IOException e) {
         showln("Error in saving to file:"+fname);
         e.printStackTrace();
         throw e;
      }
      showln("BaseParameters(): done saving...");
   }

   public void restoreFromFile(String dir, String fname) throws Exception {
      restoreFromFile(dir+fname);
   }

   public synchronized void restoreFromFile(String fname) throws Exception {
      showln("BaseParameters(): Restored from file="+fname);
      File      file = new File(fname);
      ObjectInputStream ois = null;

      try {
         ois =
            new ObjectInputStream(new FileInputStream(file));
         try {
            // restoreGuts sets fields as it reads, so a failure partway through leaves the object
            // partly restored.
            restoreGuts(ois);
         } finally {
            ois.close();
         }
      } catch (FileNotFoundException e) {
         // Only a missing file is logged here; other failures from opening the stream or from
         // restoreGuts propagate without a log line.
         showln("Error in restoring from file:"+fname);
         throw e;
      }

      showln("BaseParameters(): done restoring...");
   }

}
