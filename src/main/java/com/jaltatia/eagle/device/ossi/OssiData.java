package com.jaltatia.eagle.device.ossi;

import java.util.Vector;

/**
*  This is the base class used to construct the data from an OSSI
*  target.  The loader classes that implement this class will get
*  the data from the switch and store the information into the
*  object classes.  The data returned from a retrieve is stored in
*  a vector.  Each data object should be of the same type.
*/
public abstract class OssiData {
	protected OssiTarget ossi;
	protected Vector data = new Vector();

    public OssiData (OssiTarget ossi) {
        this.ossi = ossi;
    }

    public abstract Vector retrieve() throws Exception;

    public final Vector getData() {
        return data;
    }

    protected final String strValue (String inStr) {
        return inStr;
    }

    /**
     * Null, empty or non-numeric text all give 0, so a real zero reads the same as a missing
     * value.
     */
    protected final int intValue (String inStr) {
        if (inStr == null || inStr.length() == 0)
            return 0;
        try {
            return Integer.parseInt(inStr);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * firstRow and lastRow mark the row's place in the reply, and a null result is not stored.
     */
    protected abstract Object processRow(String[] row, boolean firstRow, boolean lastRow);
}
