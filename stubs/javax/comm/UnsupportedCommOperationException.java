/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves: only the
 * members this project calls. See CommPortIdentifier.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception
{
    public UnsupportedCommOperationException(String msg)
    {
        super(msg);
    }
}
