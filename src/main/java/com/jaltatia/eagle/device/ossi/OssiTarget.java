package com.jaltatia.eagle.device.ossi;

import com.jaltatia.eagle.connection.ConnectionTarget;
import com.jaltatia.si.aiw.infrastructure.Log;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
*  This class provides the interface to allow access to
*  an OSSI target.
*/

public abstract class OssiTarget extends ConnectionTarget
{
	
   static final String appName = "OssiTarget";
   static void logDB(String msg)
   {
        Log.writeln(appName + ":" + msg);
   }

   public abstract Vector send(String command)
							   throws IOException, OssiCommandException;

   public abstract Vector send(String command, String[] fids)
							   throws IOException, OssiCommandException;

   public abstract Vector send(String command, String[] fids, String[] data)
							   throws IOException, OssiCommandException;

   public abstract Vector send(String command, String[] fids, boolean is_match)
							   throws IOException, OssiCommandException;

   public abstract Vector send(String command, String[] fids, boolean is_match,
							   String[] data, boolean has_data)
							   throws IOException, OssiCommandException;


   protected abstract Vector getResponse()
							   throws IOException, OssiCommandException;

   protected abstract Vector getResponse(int fid_count)
							   throws IOException, OssiCommandException;

	/**
	 * On when the "debug" system property is set. getResponse() also turns it on.
	 */
	public static boolean DEBUG = (System.getProperty("debug") != null);
	public static final String BLANK = "";
	public static final String TAB = "\t";
	/**
	 * Field count used when the FIDs are not known, as in getResponse() with no argument.
	 */
	public static final int MAX_FIDS = 0x1000;
	
	// store field string in an array and return the index
	protected static int parseFields 
		(String line, String [] array, int  index)
	{
		// Stores tab-separated fields from index on and returns the next free index. An empty
		// field becomes BLANK, so "a\t\tb" gives "a", "", "b". A trailing tab adds one BLANK, and
		// an empty line yields one BLANK.
		logDB("parseFields(): index=<" + index + ">, line=<" +
		               line + ">");
		// At MAX_FIDS nothing more is stored.
		if (index >= MAX_FIDS)
			return index;
		StringTokenizer st = new StringTokenizer(line, TAB, true);
		String fidStr;
		try
		{
			while(st.hasMoreTokens())
			{ 	
				fidStr = st.nextToken();
				if (fidStr.equals(TAB))
				{
					if (DEBUG) logDB(BLANK + index + ":   " + "BLANK");
					array[index++] = BLANK;
				}
				else
				{
					if (DEBUG) logDB(BLANK + index + ":   " + "'" +
					              fidStr + "'");
					array[index++] = fidStr;
					if (st.hasMoreTokens())
						fidStr = st.nextToken(); // consume the separating tab
					else
						return index;
				}
			}
			if (DEBUG) logDB(BLANK + index + ":   " + "BLANK");
			array[index++] = BLANK;
			return index;
		} 
		catch(ArrayIndexOutOfBoundsException e)
		{
			 // If the array fills up, the fields stored so far are kept and their count is
			 // returned: the failed store had already counted its field.
			 index--;
			 logDB(e.toString() + " index=" + 
			 	index + " max=" + MAX_FIDS);
		}
		return index;
	}
}
