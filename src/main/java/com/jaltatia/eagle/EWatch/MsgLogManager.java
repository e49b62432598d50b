/*
 * Static front for one shared PMLogFile. The first logging call without a file name creates a
 * standard-output logger and starts its thread. Each message is written to that logger and then
 * passed to the registered listener, if there is one.
 */
package com.jaltatia.eagle.EWatch;

import java.io.IOException;

public class MsgLogManager
{
    private static PMLogFile logfile_ = null;
    private static LogListener listener_ = null;

    /**
     * The listener receives every message logged afterwards.
     */
    public static void setLogListener (LogListener listener)
    {
        listener_ = listener;
    }

    private static void notifyListener (int level, String id, String msg)
    {
        if (listener_ != null)
            listener_.logMessage(level, id, msg);
    }
    
    public static PMLogFile getInstance ()
    {
        if (logfile_ == null)
        {
            return getInstance("");
        }
        return logfile_;
    }
    
    public static PMLogFile getInstance (String log)
    {
        if (logfile_ != null)
        {
            // Stops the current logger's thread before replacing it; close also clears the shared
            // reference.
            close ();
        }
        
        // Create
        try 
        {
            logfile_ = new PMLogFile (log, true);
            logfile_.start();
        }
        catch (IOException e)
        {
            // After a failed file open the reference stays null, so the no-argument getInstance
            // falls back to standard output next time.
            logfile_ = null;
        }
        return logfile_;
    }
    
    public static void setDebugLevel (int level)
    {
        getInstance().setDebugLevel(level);
    }

    public static void logMessage (int level, String id, String msg)
    {
        getInstance().dbgPrint(level, id, msg);
        notifyListener(level, id, msg);
    }
    
    public static void logMessage (String id, String msg)
    {
        getInstance().dbgPrint(id, msg);
        // Messages without a level reach the listener as MAX_DBG_LEVEL, 9, yet they are written
        // whatever the debug level is.
        notifyListener(PMLogFile.MAX_DBG_LEVEL, id, msg);
    }

    public static void logMessage (String msg)
    {
        getInstance().dbgPrint(msg);
        notifyListener(PMLogFile.MAX_DBG_LEVEL, null, msg);
    }

    public static void close ()
    {
        getInstance().setDebugRunFlag(false);
        // The interrupt cuts the thread's sleep short, so run sees the cleared flag and closes its
        // writer.
        getInstance().interrupt();
        
        logfile_ = null;
    }
    
}
