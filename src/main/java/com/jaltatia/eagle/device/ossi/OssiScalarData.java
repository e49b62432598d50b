/*
 * Builds one record from several OSSI commands that each return a single value row. retrieve sends
 * each command with its field list, and with its data list when data is set. It copies the first
 * value row of each reply into one merged array, at the offset of that command's fields. The
 * merged array goes once to the subclass's processRow, and a non-null result becomes the only
 * element of data.
 */
package com.jaltatia.eagle.device.ossi;

import com.jaltatia.si.aiw.infrastructure.Log;

import java.util.Enumeration;
import java.util.Vector;

public abstract class OssiScalarData extends OssiData
{
  protected String[] cmdarray;
  protected String[][] fidsarray;
  protected int totalfids; // the total fid count for all commands
  protected String[][] dataarray;
  protected int totaldata;
  static final String appName = "OssiScalarData";
  
   static void logDB(String msg)
   {
      Log.writeln(appName + ":" + msg);
   }

   public OssiScalarData(OssiTarget ossi, String cmd, String[] fids)
   {
      this(ossi, new String[] { cmd }, new String[][] { fids }, null );
   }

   public OssiScalarData(OssiTarget ossi, String cmd, String[] fids, String[] data)
   {
      this(ossi, new String[] { cmd }, new String[][] { fids }, 
		new String[][] { data } );
   }

   public OssiScalarData(OssiTarget ossi, String[] cmdarray, String[][] fidsarray)
   {
      this(ossi, cmdarray, fidsarray, null);
   }

   public OssiScalarData(OssiTarget ossi, String[] cmdarray, String[][] fidsarray, 
      String[][] dataarray)
   {
      super(ossi);
      this.cmdarray = cmdarray;
      this.fidsarray = fidsarray;

      // totalfids sizes the merged row, so field lists of lengths 3 and 2 give 5.
      for (int i=0; i<fidsarray.length; i++)
         totalfids += fidsarray[i].length;

      setScalarDataArray(dataarray);
   }
   
   public void setScalarDataArray(String[][] dataarray)
   {
      this.dataarray = dataarray;

      // With null data, every command is sent without data lines; otherwise dataarray needs an
      // entry for each command.
      if (dataarray != null)
      {
         for (int i=0; i<dataarray.length; i++)
            totaldata += dataarray[i].length;
      }
   }

   public Vector retrieve() throws Exception
   {
      Vector v;
      Enumeration rsplines;
      data.removeAllElements();

      String[] row = null;
      String[] totalarray = new String[totalfids];
      int currpos = 0; // position in the totalarray to insert into

      for (int c=0; c<cmdarray.length; c++)
      {
         if (dataarray != null)
         	v = ossi.send(cmdarray[c], fidsarray[c], dataarray[c]);
         else
         	v = ossi.send(cmdarray[c], fidsarray[c]);

         // A null reply ends retrieve with null, and data has already been emptied.
         if (v == null)
            return null;

         /* Only a single record is expected to be returned
            for each command */

         rsplines = v.elements();
         if (rsplines.hasMoreElements())
            rsplines.nextElement(); // skip the field id row

         if (rsplines.hasMoreElements())
         {
            row = (String[])rsplines.nextElement();
            // Values land after the earlier commands' fields: with lists of 3 and 2 fields, the
            // second reply fills slots 3 and 4. A row longer than the slots left makes arraycopy
            // throw.
            System.arraycopy(row, 0, totalarray, currpos, row.length);
         }
         // A command with no value row leaves its slots null, and later values keep their places.
         currpos += fidsarray[c].length;
      }

      Object obj = processRow(totalarray, true, true);

      if (obj != null)
         data.addElement(obj);

      return data;
   }
}
