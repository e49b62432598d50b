/*
 * Checks that RelayServer passes bytes both ways between a client and a target server: a one-shot
 * echo server answers one line, and the client reads that answer back through the relay.
 */
package com.jaltatia.eagle.connection.tcpserver;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class RelayServerTest {

    @Test
    public void relaysBytesBothWays() throws Exception {
        // Port 0 lets the system pick a free port; backlog 1 is enough for the single relay
        // connection.
        final ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread echoer = new Thread() {
            public void run() {
                try (Socket s = echo.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    String line = in.readLine();
                    // Answers one line and closes, so the test sees exactly one reply.
                    s.getOutputStream().write(("echo " + line + "\n").getBytes());
                } catch (Exception e) {
                }
            }
        };
        echoer.start();

        int relayPort;
        // startServer takes a port number, so a free one is found by opening and closing a socket
        // on port 0.
        try (ServerSocket free = new ServerSocket(0)) {
            relayPort = free.getLocalPort();
        }
        new RelayServer("127.0.0.1", echo.getLocalPort()).startServer(relayPort);

        try (Socket client = new Socket("127.0.0.1", relayPort)) {
            // A relay that does not forward makes the read fail after 10 s instead of hanging the
            // test.
            client.setSoTimeout(10000);
            OutputStream out = client.getOutputStream();
            out.write("hello\n".getBytes());
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            assertEquals("echo hello", in.readLine());
        }
        echo.close();
    }
}
