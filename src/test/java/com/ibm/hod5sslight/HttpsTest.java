/*
 * Tests the https URL support end to end against a small keep-alive HTTP/1.0 server, which runs on
 * a thread pool behind a TLS server socket or a plain one. The handler is installed by package
 * property, by stream-handler factory or by explicit Handler, with trust from a context, a key
 * ring or trustAll, directly or through a tinyproxy CONNECT proxy. After each test, reset() clears
 * the system properties and the shared client context, and HttpsClient rereads its settings. The
 * factory can be installed only once per JVM, so the Order(1) test installs it, and later tests
 * rely on it for URLs built without a handler.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.hod5sslight.https.Handler;
import com.ibm.hod5sslight.https.HttpsClient;
import com.ibm.hod5sslight.https.HttpsURLConnection;
import com.ibm.hod5sslight.https.HttpsURLStreamHandlerFactory;
import com.ibm.hod5sslight.https.SSLNetworkClient;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6 and 7: https URLs through the handler, through a proxy, and plain http through the factory. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HttpsTest
{
  @TempDir
  static File dir;

  static final byte[] BODY= new byte[5000];
  /**
   * The only Authorization value that /secret accepts.
   */
  static final String BASIC= "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes());

  static
  {
    for (int i= 0; i<BODY.length; i++) BODY[i]= (byte)('A'+i%26);
    // Supplies user/secret whenever a 401 challenge or the proxy's Basic authentication asks, so
    // /secret returns "granted".
    Authenticator.setDefault(new Authenticator()
    {
      protected PasswordAuthentication getPasswordAuthentication()
      {
        return new PasswordAuthentication("user", "secret".toCharArray());
      }
    });
  }

  @AfterEach
  void reset()
  {
    // Clears every property the tests set, so no test inherits another's key ring, trust or proxy.
    for (String p : new String[] {"https.keyRing", "https.trustAll", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts", "https.handleHttp"})
      System.clearProperty(p);
    SSLNetworkClient.setContext(null);
    HttpsClient.resetProperties();
  }

  /**
   * A small HTTP server: /file, /fileshort (kept alive for a second), a redirect to /file, and /secret behind Basic
   * authentication; it counts connections, and those the client closed.
   */
  static class Server implements AutoCloseable
  {
    final ServerSocket ss;
    final AtomicInteger connections= new AtomicInteger(), closed= new AtomicInteger();

    Server(ServerSocket ss)
    {
      this.ss= ss;
      // Accepts forever on the shared pool, counting each connection; the loop ends only when
      // close() closes the socket and accept throws.
      SocketTest.POOL.submit(() -> {
        while (true)
        {
          Socket s= ss.accept();
          connections.incrementAndGet();
          SocketTest.POOL.submit(() -> serve(s));
        }
      });
    }

    Object serve(Socket s) throws Exception
    {
      try (s)
      {
        BufferedReader in= new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        OutputStream out= s.getOutputStream();
        // Answers requests on one connection until the client closes it, which is what makes
        // keep-alive reuse observable through the connection count.
        for (String line; (line= in.readLine())!=null; )
        {
          String path= line.split(" ")[1], auth= null;
          while ((line= in.readLine())!=null && !line.isEmpty())
            if (line.toLowerCase().startsWith("authorization: ")) auth= line.substring(15);
          // /file and /fileshort return BODY, /secret returns "granted" only with the right
          // credentials, and anything else returns an empty body.
          byte[] body= path.startsWith("/file") ? BODY : path.equals("/secret") && BASIC.equals(auth) ? "granted".getBytes() : new byte[0];
          String status= path.equals("/redirect") ? "302 Found\r\nLocation: /file" : path.equals("/secret") && body.length==0
            ? "401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"test\"" : "200 OK";
          out.write(("HTTP/1.0 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: keep-alive\r\n"
            + (path.equals("/fileshort") ? "Keep-Alive: timeout=1\r\n" : "") + "\r\n").getBytes());
          out.write(body);
          out.flush();
        }
        // Counted only when readLine returns null, that is, when the client closed the connection.
        closed.incrementAndGet();
      }
      return null;
    }

    String url(String scheme, String path)
    {
      return scheme + "://127.0.0.1:" + ss.getLocalPort() + path;
    }

    public void close() throws Exception
    {
      ss.close();
    }
  }

  static byte[] fetch(URL url) throws Exception
  {
    try (InputStream in= url.openStream())
    {
      return in.readAllBytes();
    }
  }

  static SSLServerSocket tls(SSLToken tk) throws Exception
  {
    SSLContext ctx= new SSLContext();
    ctx.importToken(tk);
    // Port 0 takes a free ephemeral port; the server presents the certificates in the token.
    return new SSLServerSocket(0, ctx, null);
  }

  @Test
  @Order(1)
  void fetchThroughEachWayToInstallTheHandler() throws Exception
  {
    SSLNetworkClient.setContext(SocketTest.trusting(new SSLToken()));
    try (Server server= new Server(tls(SocketTest.rsa())))
    {
      // With this property the JDK loads the https handler from the package's https subpackage.
      System.setProperty("java.protocol.handler.pkgs", "com.ibm.hod5sslight");
      URL viaProperty= new URL(server.url("https", "/file"));
      assertTrue(viaProperty.openConnection() instanceof HttpsURLConnection);
      assertArrayEquals(BODY, fetch(viaProperty));
      System.clearProperty("java.protocol.handler.pkgs");
      URL.setURLStreamHandlerFactory(new HttpsURLStreamHandlerFactory());
      assertArrayEquals(BODY, fetch(new URL(server.url("https", "/file"))));
      // The second fetch reused the first's kept-alive connection, so only one was accepted.
      assertEquals(1, server.connections.get()); /* the kept-alive connection served both */
      assertArrayEquals(BODY, fetch(new URL(null, server.url("https", "/redirect"), new Handler())));
      assertArrayEquals("granted".getBytes(), fetch(new URL(server.url("https", "/secret"))));
      /* a POST that is redirected goes on as a GET */
      HttpURLConnection post= (HttpURLConnection)new URL(server.url("https", "/redirect")).openConnection();
      post.setDoOutput(true);
      post.getOutputStream().close();
      assertArrayEquals(BODY, post.getInputStream().readAllBytes());
    }
    /* a host's kept-alive connection is found while another host's is in use */
    try (Server a= new Server(tls(SocketTest.rsa())); Server b= new Server(tls(SocketTest.rsa())))
    {
      fetch(new URL(a.url("https", "/file")));
      fetch(new URL(b.url("https", "/file")));
      // While a's connection is held open, b's idle connection must still be found and reused, so
      // b counts just one connection.
      try (InputStream busy= new URL(a.url("https", "/file")).openStream())
      {
        assertArrayEquals(BODY, fetch(new URL(b.url("https", "/file"))));
        assertEquals(1, b.connections.get());
      }
    }
  }

  @Test
  @Order(2)
  void keyRingsGiveTheTrust() throws Exception
  {
    File d= Tools.pki();
    // Makes a PKCS#12 ring holding the leaf, its key and the CA, and a PKCS#7 ring holding only
    // the CA; both must let the client trust the leaf-certified server.
    Tools.run(d, "openssl", "pkcs12", "-export", "-legacy", "-in", "leaf.pem", "-inkey", "leaf.key", "-certfile", "ca.pem",
      "-out", "ring.p12", "-passout", "pass:secret");
    Tools.run(d, "openssl", "crl2pkcs7", "-nocrl", "-certfile", "ca.pem", "-out", "ring.p7b");
    SSLToken tk= new SSLToken();
    tk.add(new SSLCert(Tools.cert(new File(d, "leaf.pem")).getEncoded(), Tools.pem(new File(d, "leaf.key")), "srv"), "srv");
    try (Server server= new Server(tls(tk)))
    {
      // The key-ring property is "pkcs12:file:password" or "pkcs7:file", and resetProperties makes
      // HttpsClient reread it.
      for (String ring : new String[] {"pkcs12:" + new File(d, "ring.p12") + ":secret", "pkcs7:" + new File(d, "ring.p7b")})
      {
        System.setProperty("https.keyRing", ring);
        HttpsClient.resetProperties();
        assertArrayEquals(BODY, fetch(new URL(null, server.url("https", "/file"), new Handler())), ring);
      }
    }
    /* a server the key ring does not vouch for is refused */
    try (Server other= new Server(tls(SocketTest.rsa())))
    {
      // The other server's certificate is not vouched for by the ring, so the handshake fails with
      // an SSLException of reason 48.
      assertEquals(48, assertThrows(SSLException.class, () -> fetch(new URL(null, other.url("https", "/file"), new Handler()))).reason);
    }
  }

  @Test
  @Order(2)
  void proxyConnectAndPlainHttp() throws Exception
  {
    System.setProperty("https.trustAll", "true");
    HttpsClient.resetProperties();
    // Opening and closing a socket finds a free port for tinyproxy to bind.
    try (Server server= new Server(tls(SocketTest.rsa())); Server plain= new Server(new ServerSocket(0)); ServerSocket free= new ServerSocket(0))
    {
      int port= free.getLocalPort();
      free.close();
      File log= new File(dir, "proxy.log");
      // tinyproxy demands Basic authentication and allows CONNECT only to the TLS server's port.
      Files.writeString(new File(dir, "proxy.conf").toPath(), "Port " + port + "\nListen 127.0.0.1\nTimeout 30\nLogFile \"" + log
        + "\"\nLogLevel Connect\nAllow 127.0.0.1\nBasicAuth user secret\nConnectPort " + server.ss.getLocalPort() + "\n");
      Process proxy= new ProcessBuilder("tinyproxy", "-d", "-c", new File(dir, "proxy.conf").getPath()).redirectErrorStream(true)
        .redirectOutput(new File(dir, "proxy.out")).start();
      try
      {
        // Waits up to 5 s for the proxy's log file to appear, which shows that it started.
        for (int i= 0; i<50 && !log.exists(); i++) Thread.sleep(100);
        // This Handler constructor names the proxy directly, and the log must then show a CONNECT.
        URL url= new URL(null, server.url("https", "/file"), new Handler("127.0.0.1", port));
        assertArrayEquals(BODY, fetch(url));
        String logged= Files.readString(log.toPath());
        assertTrue(logged.contains("CONNECT"), logged);
      }
      finally
      {
        proxy.destroy();
      }
      /* a host in http.nonProxyHosts bypasses the proxy the properties name (here one that is gone) */
      System.setProperty("https.proxyHost", "127.0.0.1");
      System.setProperty("https.proxyPort", "" + port);
      System.setProperty("http.nonProxyHosts", "localhost|127.0.0.1");
      HttpsClient.resetProperties();
      assertArrayEquals(BODY, fetch(new URL(null, server.url("https", "/file"), new Handler())));
      /* plain http through the factory */
      System.setProperty("https.handleHttp", "true");
      URL http= new URL(plain.url("http", "/file"));
      assertTrue(http.openConnection() instanceof HttpsURLConnection);
      assertArrayEquals(BODY, fetch(http));
    }
  }

  @Test
  @Order(2)
  void idleConnectionsTimeOut() throws Exception
  {
    SSLNetworkClient.setContext(SocketTest.trusting(new SSLToken()));
    try (Server a= new Server(tls(SocketTest.rsa())); Server b= new Server(tls(SocketTest.rsa())); Server c= new Server(tls(SocketTest.rsa())))
    {
      // /fileshort replies with "Keep-Alive: timeout=1", so these clients become idle with a
      // one-second limit.
      fetch(new URL(null, c.url("https", "/fileshort"), new Handler()));
      fetch(new URL(null, b.url("https", "/fileshort"), new Handler()));
      /* a's idle clients: one kept alive for 10 s, then one for a second */
      try (InputStream held= new URL(null, a.url("https", "/file"), new Handler()).openStream())
      {
        fetch(new URL(null, a.url("https", "/fileshort"), new Handler()));
        held.readAllBytes();
      }
      /* the periodic check closes b's client after c's slot has emptied, and keeps a's live client */
      for (int i= 0; i<100 && b.closed.get()==0; i++) Thread.sleep(100);
      assertEquals(1, b.closed.get());
      fetch(new URL(null, a.url("https", "/file"), new Handler()));
      // a's two connections, held and short, stay open, so one is reused and a still counts two.
      assertEquals(2, a.connections.get());
    }
  }

  @Test
  @Order(2)
  void noContextIsAProtocolError() throws Exception
  {
    // reset() cleared the context and no trust property is set, so opening the connection fails
    // with a ProtocolException whose message holds reason=1.
    try (Server server= new Server(tls(SocketTest.rsa())))
    {
      ProtocolException e= assertThrows(ProtocolException.class, () -> fetch(new URL(null, server.url("https", "/file"), new Handler())));
      assertTrue(e.getMessage().contains("reason=1"), e.getMessage());
    }
  }
}
