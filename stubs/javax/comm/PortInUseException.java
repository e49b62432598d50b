/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves: only the
 * members this project calls. See CommPortIdentifier.
 */
package javax.comm;

public class PortInUseException extends Exception
{
    public PortInUseException(String msg)
    {
        super(msg);
    }
}
