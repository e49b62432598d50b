/*
 * Copies bytes from one stream to another on its own thread, in chunks of up to 512, until the
 * input ends.
 */
package com.jaltatia.eagle.connection.tcpserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Passthrough extends Thread
{
  private InputStream is;
  private OutputStream os;

  public Passthrough(InputStream is, OutputStream os)
  {
    this.is = is;
    this.os = os;
  }

  public void run()
  {
    byte[] buf = new byte[512];
    int nbytes = 0;

    while (nbytes != -1)
    {
      try
      {
        nbytes = is.read(buf);

        if (nbytes != -1)
        {
          os.write(buf, 0, nbytes);
        }
      }
      catch (IOException e)
      {
        // A read or write failure ends the copy just as end of input does.
        nbytes = -1;
      }
    }
  }
}
