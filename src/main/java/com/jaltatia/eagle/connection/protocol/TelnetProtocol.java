package com.jaltatia.eagle.connection.protocol;

import com.jaltatia.eagle.EWatch.Sleep;
import com.jaltatia.si.aiw.infrastructure.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TelnetProtocol extends CommProtocol
{

  private static final String OBJ_ID = "TelnetProtocol";

  static final int cIAC = 255, cDont = 254, cDo = cDont - 1, cWont = cDo - 1, cWill = cWont - 1, cSB = 250, cSE = 240, cIS = 0, cEnviron = 36;

  //
  // responses to telnet commands
  //
  private char[] lWontRply = { cIAC, cWont, 0 };

  private char[] lDontRply = { cIAC, cDont, 0 };

  private static void logDB(String msg)
  {
    Log.writeln(OBJ_ID + ":" + msg);
  }

  public TelnetProtocol(InputStream in, OutputStream out)
  {
    super(in, out);
  }

  /**
   * At this level, read single bytes and allow telnet state machine to grab
   * what it needs to get AFTER setting on devicenegotiations (during read()
   * operation)
   */
  public int read() throws IOException
  {
    int ch = 0;

    boolean doIt = true;

    long Ms = 20000;// Length is set to check for 20 secs

    long nowms = System.currentTimeMillis();

    long milliSeconds = nowms + Ms;

    while (doIt && (System.currentTimeMillis() < milliSeconds))
    {
      ch = super.read();
      if (ch == -1)
      {
        System.out.println("TelnetProtocol: **** EOS ...");
        doIt = false;
        break;
      }

      switch (getMstate())
      {
        case cDo:
          // refuse any option the remote asks us to enable
          lWontRply[2] = (char) ch;
          super.write(lWontRply);
          setMstate(0);
          break;

        case cWont:
        case cDont:
          // nothing to answer, so accept request
          setMstate(0);
          break;

        case cWill:
          // refuse any option the remote offers to enable
          lDontRply[2] = (char) ch;

          super.write(lDontRply);

          setMstate(0);

          break;

        case cIAC:
          switch (ch)
          {
            case cIAC:
              // a doubled cIAC is the data byte 255
              setMstate(0);
              return ch;

            case cWill:
            case cWont:
            case cDo:
            case cDont:
              setMstate(ch);
              break;

            default:
              setMstate(0);
              break;
          }
          break;

        default:
          switch (ch)
          {
            case cIAC:
              setMstate(cIAC);
              break;

            default:
              return ch;
          }
          break;
      }

      // Allow option response to be sent back
      if (getMstate() == 0)
        Sleep.milliSeconds(100);

    }
    return ch;
  }

  /**
   * write char handling cIAC as special case
   * 
   * @param info
   *          info to write
   */
  public void write(char[] info) throws IOException
  {

    for (int i = 0; i < info.length; i++)
    {

      write(info[i]);

      // escape cIAC with another cIAC
      if (info[i] == cIAC)
      {
        write(info[i]);
      }

    }
  }

}
