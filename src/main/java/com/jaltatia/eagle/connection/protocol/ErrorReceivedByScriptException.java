/*
 * An IOException that also carries a token; waitFor throws it with the caller's error token when
 * the error sign arrives, and the single-argument form has no message.
 */
package com.jaltatia.eagle.connection.protocol;

import java.io.IOException;

public class ErrorReceivedByScriptException  extends IOException {
      String sToken = null;
      public ErrorReceivedByScriptException(String sTok, String message) {
                  super(message);
                  sToken = sTok;
                  }
      public ErrorReceivedByScriptException(String sTocken) {
            sToken = sTocken;
            }
            
      public String getToken() { return sToken; }
}
