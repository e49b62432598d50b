package com.jaltatia.si.aiw.infrastructure;

import com.jaltatia.eagle.EWatch.MsgLogManager;

/**
 * Debug log used by the library: each line goes to MsgLogManager, which prints it through its
 * PMLogFile and hands it to the installed LogListener.
 */
public class Log
{
    public static void writeln (String msg)
    {
        MsgLogManager.logMessage(msg);
    }
}
