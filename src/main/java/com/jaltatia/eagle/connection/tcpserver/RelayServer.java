/*
 * Relays TCP traffic: run(Socket) opens a socket to the configured host and port and starts two
 * Passthrough threads between it and the given client socket, one for each direction. Once the
 * server-to-client copy ends, it closes that outbound socket. main takes the host, port and relay
 * port from three arguments and calls the inherited startServer with the relay port.
 */
package com.jaltatia.eagle.connection.tcpserver;

import java.io.IOException;
import java.net.Socket;

public class RelayServer extends TCPServer
{
  private String host;
  private int port;

  private boolean C_DEBUG = true;

  public RelayServer(String host, int port)
  {
    this.host = host;
    this.port = port;
  }

  public void run(Socket s)
  {
    System.out.println("run(): host=" + host);
    System.out.println("run(): port=" + port);

    try
    {
      Socket server = new Socket(host, port);

      Thread fromClient = new Passthrough(s.getInputStream(), server.getOutputStream());
      Thread fromServer = new Passthrough(server.getInputStream(), s.getOutputStream());

      fromClient.start();
      fromServer.start();

      try
      {
        System.out.println("run(): join()...");

        fromServer.join();
      }
      catch (InterruptedException e)
      {
        System.out.println("run(): " + e);
      }

      // shutdown the from client thread...
      fromClient.interrupt();

      System.out.println("run(): server.close()");

      // Closing the outbound socket makes any later write by the client-to-server thread fail,
      // which ends that thread's loop.
      server.close();
    }
    catch (IOException e)
    {
      System.out.println("run(): " + e);
    }

    System.out.println("run(): return...");

    return;
  }

  public static void main(String[] args)
  {
    String host = "relay-host.example";
    int    port = 5001;
    int    relayPort = 5002;

    if (args.length != 3)
    {
      System.out.println("Usage: java RelayServer host port relayPort");
      System.exit(-1);
    }

    host = args[0];

    try
    {
      // A value that fails to parse keeps its default, and a bad port also skips relayPort, so
      // arguments h x 7000 leave port 5001 and relayPort 5002.
      port = Integer.parseInt(args[1]);
      relayPort = Integer.parseInt(args[2]);
    }
    catch (NumberFormatException e)
    {
    }

    System.out.println("main(): host=" + host);
    System.out.println("main(): port=" + port);
    System.out.println("main(): relayPort=" + relayPort);

    try
    {
      RelayServer rs = new RelayServer(host, port);

      rs.startServer(relayPort);
     
    }
    catch (Exception e)
    {
      System.out.println("RelayServer(): " + e);
    }

    System.out.println("RelayServer(): main startServer()...");

    return;
  }
}
