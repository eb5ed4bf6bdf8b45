package com.ibm.hod5sslight.https;

import com.ibm.hod5sslight.SSLContext;
import com.ibm.hod5sslight.SSLSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Network layer of the HTTPS client: opens plain or SSL sockets
 * to the server or to a proxy.
 * @see          HttpsURLConnection
 * @see          HttpsClient
 */
public class SSLNetworkClient {

   /** connection timeout.
    */
   int soTimeout;

   /** OutputStream of the socket.
    */
   OutputStream out;

   /** Socket to the server or proxy.
    */
   Socket sock;

   InputStream in;

   /**
    * Use a new SSL Context.
    */
   public static  void setContext(SSLContext ctx) {
      // Replaces the shared context that every later connection and setKeyRing use.
      cont = ctx;
   }
   /**
    * Get the actual default SSL Context.
    */
   public static SSLContext getContext() {
      return cont;
   }

   /**
    * 443 selects SSL; any other value gives a plain socket.
    */
   int protocol;

   /** The user agent to pass to server. */
   static String userAgent = SSLContext.RELEASE;

   /** The default SSL Context. */
   static SSLContext cont;

   SSLNetworkClient() {
   }

   /**
    * Close errors are ignored. in and out keep their old streams.
    */
   void close() {
      if (sock != null) {
         try {
            sock.close();
         } catch (Exception e) {
         }
         sock = null;
      }
   }

   void connect(String h, int p)throws IOException, java.net.UnknownHostException {
      // Any earlier socket is closed first.
      close();
      sock = (protocol == 443) ?
                      new SSLSocket(new Socket(h, p), false, cont, false, null):
                      new Socket(h, p);

      if (HttpsClient.traceLevel > 0) {
         if (protocol == 443) {
            HttpsClient.trace.println("HTTPS: Connection cipher suite = " +
                                      ((SSLSocket)sock).getCipherSuite());
         }
      }
      in = sock.getInputStream();
      out = sock.getOutputStream();
   }

   void connect() throws IOException, java.net.UnknownHostException {
      if (protocol == 443) {
         // Wraps the socket already open, such as one from connectProxy, in SSL. It does nothing
         // unless protocol is 443.
         sock = new SSLSocket(sock, false, cont, false, null);

         if (HttpsClient.traceLevel > 0) {
            HttpsClient.trace.println("HTTPS: Connection cipher suite = " +
                                             ((SSLSocket)sock).getCipherSuite());
         }
         in = sock.getInputStream();
         out = sock.getOutputStream();
      }
   }

   void connectProxy(String h, int p)
           throws IOException, java.net.UnknownHostException {
      close();
      // The proxy connection itself is always plain.
      sock = new Socket(h, p);
      in = sock.getInputStream();
      out = sock.getOutputStream();
   }
}
