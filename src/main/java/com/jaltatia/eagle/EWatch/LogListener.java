package com.jaltatia.eagle.EWatch;

/**
 * Interface which will be available to others to receive any logged information
 * from MsgLogManager.
 * 
 */
public interface LogListener 
{
    /**
     * Included information:
     * @param severity
     *            specifying the severity of the message.
     * @param registeredId
     *            identification of the client
     * @param message
     *            the text of the message.
     */
    void logMessage(int severity, String registeredId, String message);

}
