/*
 * Checked exception holding only an optional message.
 */
package com.jaltatia.eagle.device.ossi;

public class OssiLoginException extends Exception
{
	public OssiLoginException() { }

	public OssiLoginException(String msg)
	{
		super (msg);
	}
}
