package com.jaltatia.eagle.connection;

/** Exception class for network connection errors. */
public class NetworkConnectionException extends ConnectionException {
    /**
     * Carries the text that open() reports for unknown hosts, I/O failures, timeouts and failed
     * authentication.
     */
    public NetworkConnectionException(String message) {
	super(message);
    }

    public NetworkConnectionException() {
	super();
    }
}
// End of NetworkConnectionException class
