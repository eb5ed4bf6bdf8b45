/*
 * Server socket whose accept wraps each accepted connection in an SSLSocket built with the context
 * and correlator given at construction. The static block reads CL3.VERSION so that CL3 is
 * initialized when this class loads.
 */
package com.ibm.hod5sslight;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**************************************************************************
 *  SSLServerSocket - server-side socket creating SSLSocket objects 
 *                    during accept.
 **************************************************************************/
public class SSLServerSocket extends ServerSocket
 {
 static 
 {  // force initialization of CL3
 int b=CL3.VERSION;
 }

 /**
  * Set once by the constructors and passed unchanged to every accepted socket.
  */
 private SSLContext cont;
 private Object corr;

 /**
  * See java.net.ServerSocket.
  */
 public SSLServerSocket(int port, SSLContext cont, Object corr)
    throws IOException
  {
  super(port);
  this.cont=cont;
  this.corr=corr;
  }

 public SSLServerSocket(int port, int backlog, InetAddress address,
                        SSLContext cont, Object corr)
    throws IOException
  {
  super(port,backlog,address);
  this.cont=cont;
  this.corr=corr;
  }

 public SSLServerSocket(int port, int backlog, SSLContext cont, Object corr)
    throws IOException
  {
  super(port,backlog);
  this.cont=cont;
  this.corr=corr;
  }

 public Socket accept()
    throws IOException
  {
  // Blocks as ServerSocket.accept does, then wraps the plain socket; the handshake is left to
  // SSLSocket.
  return new SSLSocket(super.accept(),false,cont,true,corr);
  }

 /**
  * Returns current security context.
  */
 public SSLContext getContext()
  {
  return cont;
  }

 /**
  * Returns the correlator that is passed to the accepted sockets.
  */
 public Object getCorrelator()
  {
  return corr;
  }

 public String toString()
  {
  return "SSLServerSocket["+super.toString()+"]";
  }
 };
