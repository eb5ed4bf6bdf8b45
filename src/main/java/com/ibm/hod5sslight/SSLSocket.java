/*
 * Runs SSL over a TCP transport, which is either this socket's own superclass connection or a
 * caller-supplied socket held in sock. Each constructor obtains the transport and then calls
 * install, which saves the caller's read timeout, sets a 500 ms poll timeout on the transport and
 * builds a client or server connection object. Every socket option and address query is forwarded
 * to sock when one was supplied, otherwise to the superclass. Streams, session data and close go
 * through the connection. The PLAIN state makes the SSL-specific getters report no protection.
 */
package com.ibm.hod5sslight;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SSLSocket extends Socket {
  /**
   * role is CLIENT (false) or SERVER (true); async is copied from the context, and its negation is
   * passed to the connection constructor.
   */
  private boolean role, async;
  private SSLConnection conn;
  /**
   * When null, the superclass itself is the transport; every delegating method below tests this
   * first.
   */
  private Socket sock = null;
  private boolean closed = false;
  public static final boolean CLIENT = false, SERVER = true;
  public static final int NO_CLOSE_NOTIFY = 1;

  /**
   * timeout is the read timeout the caller sees, and sock_timeout is the value found at install,
   * restored by uninstall when the transport is kept.
   */
  int timeout, sock_timeout;
  Object corr;

  /**
   * Must run before any stream, session or policy call, because conn stays null until its last
   * step.
   */
  private void install(Socket sock, boolean keep_sock, SSLContext context,
                       boolean role, int port, Object corr)
    throws IOException, SSLRuntimeException {
    if (context == null)
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    this.role = role;
    this.sock = sock; // supplied by the user
    this.corr = corr;
    async = context.asyncConnections;
    // Order matters: the caller's timeout is read first, then setSoTimeout(500) changes both the
    // transport and this.timeout, and the next line puts this.timeout back. With a caller timeout
    // of 0, the transport polls every 500 ms while timeout still reads 0.
    sock_timeout = getSoTimeout();
    setSoTimeout(500);
    timeout = sock_timeout;
    conn = role == CLIENT ? new SSLClient(this, keep_sock, context, port, !async) :
                            new SSLServer(this, keep_sock, context, !async);
  }

  /**
   * With keep_sock the transport stays open and gets its saved timeout back; otherwise whichever
   * transport is in use is closed.
   */
  final void uninstall(boolean keep_sock)
    throws IOException {
    if (keep_sock)
      setSoTimeout(sock_timeout);
    else if (null == sock)
      super.close();
    else
      sock.close();
  }

  final OutputStream getRawOutputStream() throws IOException {
    return null == sock ? super.getOutputStream() : sock.getOutputStream();
  }

  final InputStream getRawInputStream() throws IOException {
    return null == sock ? super.getInputStream() : sock.getInputStream();
  }

  public SSLSocket(String host, int port, SSLContext sc, boolean role, Object corr)
       throws UnknownHostException, IOException, SSLException {
    super(host, port);
    install(null, false, sc, role, port, corr);
  }

  public SSLSocket(InetAddress address, int port,
                   SSLContext sc, boolean role, Object corr)
       throws IOException, UnknownHostException, SSLException {
    super(address, port);
    install(null, false, sc, role, port, corr);
  }

  public SSLSocket(String host, int port, InetAddress localAddr,
                   int localPort, SSLContext sc, boolean role, Object corr)
       throws IOException, UnknownHostException, SSLException {
    super(host, port, localAddr, localPort);
    install(null, false, sc, role, port, corr);
  }

  public SSLSocket(InetAddress address, int port, InetAddress localAddr,
                   int localPort, SSLContext sc, boolean role, Object corr) 
       throws IOException, UnknownHostException, SSLException {
    super(address, port, localAddr, localPort);
    install(null, false, sc, role, port, corr);
  }

  /**
   * The remote port is read from the supplied socket, and keep_sock decides whether uninstall
   * closes it or hands it back.
   */
  public SSLSocket(Socket sock, boolean keep_sock, SSLContext context,
                   boolean role, Object corr) throws IOException, SSLException {
    if (sock == null)
      throw new NullPointerException("Passed socket is null reference");
    install(sock, keep_sock, context, role, sock.getPort(), corr);
  }

  public void setContext(SSLContext context)
         throws IOException {
    if (context == null)
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    conn.in.renegotiate(context);
  }

  /**
   * closed is set before the null check, so a socket whose install threw is still marked closed.
   */
  public void close() throws IOException {
    closed = true;
    if (conn == null)
      return;
    // In the PLAIN state no SSL layer is active, so the transport is closed directly without sending a
    // close notification.
    if (conn.state == SSLConnection.PLAIN) {
      if (sock == null)
        super.close();
      else
        sock.close();
    } else {
      conn.close();
    }
  }

  public OutputStream getOutputStream() throws IOException {
    return conn.getOutputStream();
  }

  public InputStream getInputStream() throws IOException {
    return conn.getInputStream();
  }

  public boolean getRole() {
    return role;
  }

  public InetAddress getInetAddress(){
    return sock == null ? super.getInetAddress() : sock.getInetAddress();
  }

  public InetAddress getLocalAddress(){
    return sock == null ? super.getLocalAddress() : sock.getLocalAddress();
  }

  public int getPort() {
    return sock == null ? super.getPort() : sock.getPort();
  }

  public int getLocalPort() {
    return sock == null ? super.getLocalPort() : sock.getLocalPort();
  }

  public synchronized void setSoTimeout(int timeout)
         throws SocketException {
    if (sock == null)
      super.setSoTimeout(timeout);
    else
      sock.setSoTimeout(timeout);
    this.timeout = timeout;
  }

  public synchronized int getSoTimeout() throws SocketException {
    return sock == null ? super.getSoTimeout() : sock.getSoTimeout();
  }

  public void setSoLinger(boolean on, int linger)
         throws SocketException {
    if (sock == null)
      super.setSoLinger(on, linger);
    else
      sock.setSoLinger(on, linger);
  }

  public int getSoLinger() throws SocketException {
    return sock == null ?  super.getSoLinger() : sock.getSoLinger();
  }

  public void setTcpNoDelay(boolean on) throws SocketException {
    if (sock == null)
      super.setTcpNoDelay(on);
    else
      sock.setTcpNoDelay(on);
  }

  public boolean getTcpNoDelay() throws SocketException {
    return sock == null ? super.getTcpNoDelay() : sock.getTcpNoDelay();
  }

  public String toString() {
    return "SSLSocket[" + (sock == null ? super.toString() : sock.toString()) + "]";
  }

  public SSLSession getSession() {
    return conn.getSession();
  }

  public String getCipherSuite() {
    // The PLAIN state means no SSL protection is in effect, so the null suite, null certificates and null
    // secrets are reported.
    return conn.state == SSLConnection.PLAIN ? "SSL_NULL_WITH_NULL_NULL" :
      SSLContext.getCipherSuite(conn.getSession().cipher_suite);
  }

  public String getCompressionMethod() {
    return "NULL";
  }

  public SSLCert getCertificate() {
    return conn.state == SSLConnection.PLAIN ? null : conn.getSession().site_cert;
  }

  public SSLCert getPeerCertificate() {
    return conn.state == SSLConnection.PLAIN ? null : conn.getSession().peer_cert;
  }

  public Object getCorrelator() {
    return corr;
  }

  /**
   * NO_CLOSE_NOTIFY is the only allowed bit, and it is refused when the transport is kept. For
   * example, policy 1 with keep_sock false is stored, while policy 2 or policy 1 with keep_sock
   * true throws.
   */
  public void setPolicy(int policy) {
    if ((policy & ~NO_CLOSE_NOTIFY) != 0 ||
        conn.keep_sock && (policy & NO_CLOSE_NOTIFY) != 0)
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    conn.policy = policy;
  }

  public int getPolicy() {
    return conn.policy;
  }

  public byte[][] getSecret() {
    return conn.state == SSLConnection.PLAIN ? null : conn.getSession().secret;
  }

  public int getReceiveBufferSize() throws SocketException {
    return sock == null ? super.getReceiveBufferSize() : sock.getReceiveBufferSize();
  }

  public int getSendBufferSize() throws SocketException {
    return sock == null ? super.getSendBufferSize() : sock.getSendBufferSize();
  }

  public void setReceiveBufferSize(int size) throws SocketException {
    if (sock == null)
      super.setReceiveBufferSize(size);
    else
      sock.setReceiveBufferSize(size);
  }

  public void setSendBufferSize(int size) throws SocketException {
    if (sock == null)
      super.setSendBufferSize(size);
    else
      sock.setSendBufferSize(size);
  }

  public boolean getKeepAlive() throws SocketException {
    return sock == null ? super.getKeepAlive() : sock.getKeepAlive();
  }

  public void setKeepAlive(boolean on) throws SocketException {
    if (sock == null)
      super.setKeepAlive(on);
    else
      sock.setKeepAlive(on);
  }

  /**
   * Half-close is refused for both directions, so callers must use close to end the connection.
   */
  public void shutdownInput() throws java.io.IOException {
    throw new SocketException("shutdown of input not supported");
  }

  public void shutdownOutput() throws java.io.IOException {
    throw new SocketException("shutdown of output not supported");
  }

  // forces CL3 to be loaded
  static {
    int v = CL3.VERSION;
  }
}
