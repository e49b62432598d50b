/*
 * Retrieves a table from one OSSI command, optionally sent as a match command. retrieve skips the
 * field row of the reply and hands each remaining row in order to the subclass's processRow.
 * Non-null results are appended to data, and a Vector result is added element by element.
 */
package com.jaltatia.eagle.device.ossi;

import java.util.Enumeration;
import java.util.Vector;

public abstract class OssiTableData extends OssiData
{
   protected String cmd;
   protected String[] fids;
   protected boolean send_i;

   public OssiTableData(OssiTarget ossi, String cmd, String[] fids)
   {
      this(ossi, cmd, fids, false);
   }

   public OssiTableData(OssiTarget ossi, String cmd, String[] fids, boolean send_i)
   {
      super(ossi);
      this.cmd = cmd;
      this.fids = fids;
      this.send_i = send_i;
   }

   public Vector retrieve() throws Exception
   {
      data.removeAllElements();

      Vector v = ossi.send(cmd, fids, send_i);
      Enumeration rsplines = v.elements();
 
      if (rsplines.hasMoreElements())
         rsplines.nextElement(); // skip the field id row
			
      boolean first = true;
      boolean last;

      while (rsplines.hasMoreElements())
      {
         String[] row = (String[])rsplines.nextElement();
         // first is true only for the first value row and last only for the final one, so a single
         // row gets both.
         last = !(rsplines.hasMoreElements());

         Object obj = processRow(row, first, last);

         if (obj != null)
         {
            if (obj instanceof Vector)
            {
               Enumeration e = ((Vector) obj).elements();
               while(e.hasMoreElements())
                  data.addElement(e.nextElement());
            }

            else
               data.addElement(obj);
         }
         first = false;
      }

      return data;
   }
}
