/*
 * Checked exception with an optional message, which callers must catch or declare.
 */
package com.jaltatia.eagle.connection;

public class ConnectionException extends Exception
{
    public ConnectionException (String str)
    {
        super(str);
    }
    public ConnectionException ()
    {
        super ();
    }
}
