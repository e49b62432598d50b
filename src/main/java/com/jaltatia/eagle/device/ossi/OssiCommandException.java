package com.jaltatia.eagle.device.ossi;

/**
*  This type of Exception is thrown
*  when there is a problem executing a
*  Terminal OSSI command.  Examples are
*  invalid FIDs, mismatched FIDs/Data,
*  or invalid combination of FIDs and
*  command. Command logic errors cause
*  this type of exception.
*/

public class OssiCommandException extends Exception
{
	/**
	 * getResponse() builds this with the rest of the 'e' line as its message.
	 */
	public OssiCommandException() {}

	public OssiCommandException(String msg)
	{
		super(msg);
	}
}
