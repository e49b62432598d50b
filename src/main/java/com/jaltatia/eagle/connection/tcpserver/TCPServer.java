package com.jaltatia.eagle.connection.tcpserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts clients on a port and hands each one to run(Socket) on its own thread. The client
 * socket is closed when run(Socket) returns.
 */
public abstract class TCPServer
{
  public abstract void run(Socket s);

  public void startServer(int port) throws IOException
  {
    final ServerSocket listener = new ServerSocket(port);

    new Thread()
    {
      public void run()
      {
        while (true)
        {
          try
          {
            final Socket s = listener.accept();

            new Thread()
            {
              public void run()
              {
                TCPServer.this.run(s);
                try { s.close(); } catch (IOException e) { }
              }
            }.start();
          }
          catch (IOException e)
          {
            System.out.println("startServer(): " + e);
            return;
          }
        }
      }
    }.start();
  }
}
