/*
 * Runs the library's SSLSocket and SSLServerSocket against each other and against openssl s_server
 * and s_client processes. One CA, made lazily, issues every certificate: token() issues keys under
 * it, trusting() builds contexts that trust it, server() builds server contexts that also answer
 * the DH-EKE secret lookup, and anyServer() accepts any peer. Each server-side connection runs in
 * POOL through echo(), whose Future returns the accepted socket or the exception it ended with, so
 * tests can check the server's side. relay() can sit between client and server and change a record
 * on its way.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1-5: the library's client and server, with each other and with openssl. */
class SocketTest
{
  /**
   * Holds the PEM files, and is the working directory of the openssl processes, so relative names
   * such as ca.pem resolve there.
   */
  @TempDir
  static File dir;

  /**
   * Runs echo tasks, relays and their copy tasks; the pool is cached because their number varies,
   * and stop() interrupts any that are left.
   */
  static final ExecutorService POOL= Executors.newCachedThreadPool();
  static final Date[] VALID= PKITest.VALID;
  /**
   * Filled lazily and shared between tests, so each key is generated once.
   */
  static SSLToken rsa, dsa, rsa512, clientToken;
  static SSLCert ca;

  @AfterAll
  static void stop()
  {
    POOL.shutdownNow();
  }

  /** A token holding a PRIVATE certificate for localhost, issued by the test CA. */
  static synchronized SSLToken token(int alg, int bits, String cn)
  {
    // The CA is made on the first call and reused, so every certificate chains to the same issuer.
    // token() and rsa() lock on the same class monitor, and the nested call from rsa() is allowed
    // because the lock is reentrant.
    if (ca==null) ca= PKITest.ca(new SSLToken(), 1, "CN=Socket CA");
    SSLToken tk= new SSLToken();
    SSLCert key= tk.generateKeyPair(alg, bits, null, cn);
    tk.add(PKI.x509Cert(key, ca, PKI.x500Name("CN=" + cn), null, VALID, null, cn), cn);
    return tk;
  }

  static synchronized SSLToken rsa()
  {
    // CN=localhost, although clients connect to 127.0.0.1.
    if (rsa==null) rsa= token(1, 1024, "localhost");
    return rsa;
  }

  /** A context trusting the test CA. */
  static SSLContext trusting(SSLToken tk)
  {
    // Called only to make sure ca exists, since tk may be a fresh token.
    rsa(); /* makes the CA */
    // Adds a copy without a private key, flagged CA, so the context accepts peers issued by it.
    tk.setFlags(tk.add(new SSLCert(ca.encode(), null), "ca"), SSLToken.CA);
    SSLContext ctx= new SSLContext();
    ctx.importToken(tk);
    return ctx;
  }

  /** A context that takes any server, anonymous ones and the DH-EKE secret included. */
  static SSLContext anyServer()
  {
    // Accepts any certificate and peers without authentication, and gives "user" and "password" as
    // the DH-EKE identity and secret. A plain new SSLContext() refuses the test CA instead, as
    // untrustedOrExportKeyServerIsRefusedWithItsAlert shows.
    return new SSLContext()
    {
      protected boolean handlePeerCertificate(Object c, SSLCert cert)
      {
        return true;
      }

      protected boolean handleNoPeerAuthentication(Object c)
      {
        return true;
      }

      protected byte[][] handleSecret(Object c)
      {
        return new byte[][] {"user".getBytes(), "password".getBytes()};
      }
    };
  }

  static SSLContext server(SSLToken tk)
  {
    SSLContext ctx= new SSLContext()
    {
      protected byte[] handlePeerSecret(Object c, byte[] id)
      {
        // Answers with the password only for the identity "user" and returns null for any other.
        return Arrays.equals(id, "user".getBytes()) ? "password".getBytes() : null;
      }
    };
    ctx.importToken(tk);
    return ctx;
  }

  /** Accepts one connection and echoes what arrives until the client closes (or, once, a line). */
  static Future<SSLSocket> echo(ServerSocket ss, boolean once)
  {
    return POOL.submit(() -> {
      // An exception from accept or from reading ends the task and comes out of Future.get as an
      // ExecutionException.
      SSLSocket s= (SSLSocket)ss.accept();
      InputStream in= s.getInputStream();
      OutputStream out= s.getOutputStream();
      byte[] b= new byte[4096];
      // A read returning 0 or less ends the loop, and the socket is closed.
      for (int n; (n= in.read(b))>0; )
      {
        out.write(b, 0, n);
        out.flush();
        // With once set, stops when a chunk ends in a newline, closing the socket so the other
        // side reaches end of stream; only the last byte of each chunk is checked.
        if (once && b[n-1]=='\n') break;
      }
      s.close();
      return s;
    });
  }

  static Future<SSLSocket> echo(ServerSocket ss)
  {
    return echo(ss, false);
  }

  /** Sends n letters and reads them back. */
  static void exchange(Socket s, int n) throws IOException
  {
    byte[] data= new byte[n], back= new byte[n];
    // Seeding Random with n gives the same letters for the same length. readFully blocks until all
    // n echoed bytes are back, however many records they came in.
    Random r= new Random(n);
    for (int i= 0; i<n; i++) data[i]= (byte)('a'+r.nextInt(26));
    s.getOutputStream().write(data);
    s.getOutputStream().flush();
    new DataInputStream(s.getInputStream()).readFully(back);
    assertArrayEquals(data, back);
  }

  static SSLSocket connect(SSLServerSocket ss, SSLContext ctx) throws IOException
  {
    // "corr" is the correlator that inspectAnOpenSocket reads back.
    return new SSLSocket("127.0.0.1", ss.getLocalPort(), ctx, SSLSocket.CLIENT, "corr");
  }

  @Test
  void clientAndServerOverEveryKeyExchangeAndCipher() throws Exception
  {
    // Algorithm 0 gives a DSA key for the DHE_DSS rows; the 512-bit RSA key serves the 40-bit
    // export suites.
    if (dsa==null) dsa= token(0, 1024, "dsa");
    if (rsa512==null) rsa512= token(1, 512, "rsa512");
    // Each row pairs a server token with suites its key can serve; the empty token serves
    // anonymous DH and DH-EKE, which need no certificate.
    Object[][] cases= {
      {rsa(), "SSL_RSA_WITH_RC4_128_MD5 SSL_RSA_WITH_RC4_128_SHA SSL_RSA_WITH_DES_CBC_SHA SSL_RSA_WITH_3DES_EDE_CBC_SHA "
        + "SSL_RSA_WITH_AES_128_CBC_SHA SSL_RSA_WITH_AES_256_CBC_SHA SSL_RSA_WITH_NULL_MD5 SSL_RSA_WITH_NULL_SHA "
        + "SSL_RSA_FIPS_WITH_DES_CBC_SHA SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA SSL_DHE_RSA_WITH_AES_128_CBC_SHA "
        + "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA SSL_RSA_EXPORT1024_WITH_RC4_56_SHA"},
      {rsa512, "SSL_RSA_EXPORT_WITH_RC4_40_MD5 SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5 SSL_RSA_EXPORT_WITH_DES40_CBC_SHA"},
      /* a DSA certificate: DHE_DSS, and an RSA export suite whose ephemeral RSA key it signs */
      {dsa, "SSL_DHE_DSS_WITH_AES_256_CBC_SHA SSL_DHE_DSS_WITH_RC4_128_SHA SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA "
        + "SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA"},
      {new SSLToken(), "SSL_DH_anon_WITH_AES_128_CBC_SHA SSL_DH_anon_WITH_RC4_128_MD5 SSL_IBM_DH_EKE_WITH_RC4_128_MD5 "
        + "SSL_IBM_DH_EKE_WITH_3DES_EDE_CBC_SHA"},
    };
    // Every suite is run with the client at SSL 3.0 (version 0) and at TLS 1.0 (version 1): 24
    // suites make 48 connections.
    for (Object[] c : cases)
      for (String suite : ((String)c[1]).split(" "))
        for (int version= 0; version<2; version++)
        {
          SSLContext sctx= server((SSLToken)c[0]);
          sctx.setEnabledCipherSuites(suite);
          SSLContext cctx= anyServer();
          cctx.SSLv31= version==1;
          // The suite name fixes the hello format: a remainder of 0 from hashCode picks the
          // SSLv2-format hello, while 1 or -1 picks the TLS record.
          cctx.SSLv20= suite.hashCode()%2==0; /* the SSLv2-format hello or the TLS record */
          // Port 0 takes any free port; the correlator is null.
          try (SSLServerSocket ss= new SSLServerSocket(0, sctx, null))
          {
            Future<SSLSocket> f= echo(ss);
            SSLSocket s= connect(ss, cctx);
            assertEquals(suite, s.getCipherSuite());
            assertEquals(version==1 ? SSLSession.SSL_V_31 : SSLSession.SSL_V_30, s.getSession().getProtocolVersion());
            exchange(s, 20000);
            s.close();
            // Waits for the server task and rethrows any failure it ended with.
            f.get(30, TimeUnit.SECONDS);
          }
        }
  }

  static File pem(SSLCert cert) throws IOException
  {
    File f= new File(dir, cert.label() + ".pem");
    // Certificate and key go in one file, which s_server reads through -cert when no -key is
    // given; the file is named by the certificate's label.
    Files.writeString(f.toPath(), PKI.asciiArmor(cert.encode(), "CERTIFICATE") + PKI.asciiArmor(cert.encodePrivateKey(), "PRIVATE KEY"));
    return f;
  }

  static Process openssl(String... args) throws IOException
  {
    // Merges stderr into stdout, so one stream carries all of the process's output.
    return new ProcessBuilder(args).directory(dir).redirectErrorStream(true).start();
  }

  @Test
  void clientAgainstOpensslServer() throws Exception
  {
    SSLCert srv= rsa().getPrivateCertificate(1, false, false);
    // Each pair is an openssl cipher name and the suite name the library should report for it.
    String[][] cases= {{"AES128-SHA", "SSL_RSA_WITH_AES_128_CBC_SHA"}, {"DHE-RSA-AES256-SHA", "SSL_DHE_RSA_WITH_AES_256_CBC_SHA"},
      {"NULL-SHA", "SSL_RSA_WITH_NULL_SHA"}};
    for (String[] c : cases)
    {
      // A free port is chosen first, because s_server is told where to listen.
      int port= Tools.freePort();
      /* no -bugs: s_server writes an empty record before its data */
      Process p= openssl("openssl", "s_server", "-accept", "127.0.0.1:" + port, "-cert", pem(srv).getPath(),
        "-tls1", "-cipher", c[0] + ":@SECLEVEL=0", "-www");
      try
      {
        // Waits until s_server accepts connections.
        Tools.listening("127.0.0.1", port);
        SSLSocket s= new SSLSocket("127.0.0.1", port, trusting(new SSLToken()), SSLSocket.CLIENT, null);
        assertEquals(c[1], s.getCipherSuite());
        assertEquals("localhost", s.getPeerCertificate().subjectName().getComponent(SSLName.CN, 0));
        s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
        s.getOutputStream().flush();
        // Reads until s_server closes the connection after its page; the page it sends for -www
        // lists the session, which is why "TLSv1" appears in it.
        String page= new String(s.getInputStream().readAllBytes());
        assertTrue(page.startsWith("HTTP/1.0 200 ok") && page.contains("TLSv1"), page);
        s.close();
      }
      finally
      {
        p.destroy();
      }
    }
  }

  @Test
  void opensslClientAgainstServer() throws Exception
  {
    SSLCert cert= rsa().getPrivateCertificate(1, false, false);
    for (String cipher : new String[] {"AES256-SHA", "DHE-RSA-AES128-SHA"})
      try (SSLServerSocket ss= new SSLServerSocket(0, server(rsa()), null))
      {
        // once makes the echo close after the line; s_client then sees the connection end and
        // exits, which ends readAllBytes below.
        Future<SSLSocket> f= echo(ss, true);
        // @SECLEVEL=0 admits the old suites and 1024-bit keys; -legacy_server_connect lets
        // s_client connect to a server that does not offer secure renegotiation; -quiet keeps
        // session details out of stdout.
        Process p= openssl("openssl", "s_client", "-connect", "127.0.0.1:" + ss.getLocalPort(), "-tls1", "-cipher",
          cipher + ":@SECLEVEL=0", "-legacy_server_connect", "-bugs", "-quiet");
        p.getOutputStream().write("hello over TLS 1.0\n".getBytes());
        p.getOutputStream().flush();
        SSLSocket s= f.get(30, TimeUnit.SECONDS);
        String out= new String(p.getInputStream().readAllBytes());
        assertTrue(out.contains("hello over TLS 1.0"), out);
        // cipher_suite is the session's numeric suite code; getCipherSuite maps it to the same
        // name the socket reports.
        assertEquals(SSLContext.getCipherSuite(s.getSession().cipher_suite), s.getCipherSuite());
        // On the server side, getCertificate is the certificate it sent.
        assertTrue(s.getCertificate().equals(cert));
      }
  }

  @Test
  void clientAuthenticationBothSides() throws Exception
  {
    if (clientToken==null) clientToken= token(1, 1024, "client");
    // The server context trusts the CA, so the client's certificate issued by it is accepted.
    SSLContext sctx= trusting(token(1, 1024, "localhost"));
    sctx.clientAuthentication= true;
    SSLContext cctx= trusting(clientToken);
    // The same cctx runs at TLS 1.0 and then SSL 3.0; SSLv31 is set before each connection.
    for (boolean tls : new boolean[] {true, false})
      try (SSLServerSocket ss= new SSLServerSocket(0, sctx, null))
      {
        cctx.SSLv31= tls;
        Future<SSLSocket> f= echo(ss);
        SSLSocket s= connect(ss, cctx);
        exchange(s, 100);
        s.close();
        // The server-side socket returned by the Future holds the client's certificate.
        assertEquals("client", f.get(30, TimeUnit.SECONDS).getPeerCertificate().subjectName().getComponent(SSLName.CN, 0));
      }
    /* a client without a certificate is refused; openssl as a server checks the client's one */
    try (SSLServerSocket ss= new SSLServerSocket(0, sctx, null))
    {
      Future<SSLSocket> f= echo(ss);
      /* the alert, or a reset when the server has closed before the client's last flight */
      assertThrows(IOException.class, () -> connect(ss, anyServer()));
      assertThrows(Exception.class, () -> f.get(30, TimeUnit.SECONDS));
    }
    int port= Tools.freePort();
    // Written for -CAfile, so s_server can check the client's certificate against the test CA.
    Files.writeString(new File(dir, "ca.pem").toPath(), PKI.asciiArmor(ca.encode(), "CERTIFICATE"));
    Process p= openssl("openssl", "s_server", "-accept", "127.0.0.1:" + port, "-cert", pem(rsa().getPrivateCertificate(1, false, false)).getPath(),
      "-tls1", "-cipher", "AES128-SHA:@SECLEVEL=0", "-Verify", "1", "-CAfile", "ca.pem", "-verify_return_error", "-WWW");
    try
    {
      Files.writeString(new File(dir, "page.txt").toPath(), "served");
      // Set back to TLS because the loop above left SSLv31 false and s_server runs with -tls1.
      cctx.SSLv31= true;
      Tools.listening("127.0.0.1", port);
      SSLSocket s= new SSLSocket("127.0.0.1", port, cctx, SSLSocket.CLIENT, null);
      s.getOutputStream().write("GET /page.txt HTTP/1.0\r\n\r\n".getBytes());
      s.getOutputStream().flush();
      assertTrue(new String(s.getInputStream().readAllBytes()).endsWith("served"));
      s.close();
    }
    finally
    {
      p.destroy();
    }
  }

  @Test
  void sessionResumptionAndRenegotiation() throws Exception
  {
    SSLContext sctx= server(rsa()), cctx= trusting(new SSLToken());
    try (SSLServerSocket ss= new SSLServerSocket(0, sctx, null))
    {
      Future<SSLSocket> f= echo(ss);
      // The first connection does a full handshake and puts the session in cctx.
      SSLSocket s= connect(ss, cctx);
      exchange(s, 10);
      SSLSession first= s.getSession();
      s.close();
      f.get(30, TimeUnit.SECONDS);

      f= echo(ss);
      // The same cctx offers the cached session, so the server resumes it: the same object,
      // resumed once.
      s= connect(ss, cctx);
      exchange(s, 10);
      assertTrue(s.getSession()==first);
      assertEquals(1, first.getResumeCount());
      /* a new handshake on the open connection */
      SSLContext other= trusting(new SSLToken());
      other.setEnabledCipherSuites("SSL_RSA_WITH_AES_256_CBC_SHA");
      // Changing the context on an open socket starts a new handshake. Limiting it to AES_256
      // makes the new suite show that the handshake took place.
      s.setContext(other);
      exchange(s, 5000);
      assertEquals("SSL_RSA_WITH_AES_256_CBC_SHA", s.getCipherSuite());
      assertFalse(s.getSession()==first);
      s.close();
    }
    /* openssl refuses a renegotiation that the client starts: the call ends with an exception */
    int port= Tools.freePort();
    Process p= openssl("openssl", "s_server", "-accept", "127.0.0.1:" + port, "-cert", pem(rsa().getPrivateCertificate(1, false, false)).getPath(),
      "-tls1", "-cipher", "AES128-SHA:@SECLEVEL=0", "-www");
    try
    {
      Tools.listening("127.0.0.1", port);
      SSLSocket s= new SSLSocket("127.0.0.1", port, cctx, SSLSocket.CLIENT, null);
      // A 20-second timeout turns a stalled renegotiation into an exception instead of a hang.
      s.setSoTimeout(20000);
      assertThrows(SSLException.class, () -> s.setContext(trusting(new SSLToken())));
    }
    finally
    {
      p.destroy();
    }
  }

  @Test
  void inspectAnOpenSocket() throws Exception
  {
    SSLContext cctx= trusting(new SSLToken());
    try (SSLServerSocket ss= new SSLServerSocket(0, server(rsa()), "srv"))
    {
      Future<SSLSocket> f= echo(ss);
      SSLSocket s= connect(ss, cctx);
      exchange(s, 1);
      SSLSession session= s.getSession();
      // With no suites set on either side, RC4_128_MD5 is negotiated, at TLS 1.0.
      assertEquals("SSL_RSA_WITH_RC4_128_MD5", s.getCipherSuite());
      assertEquals("SSL_RSA_WITH_RC4_128_MD5", session.getCipherSuite());
      assertEquals(SSLSession.SSL_V_31, session.getProtocolVersion());
      // A 16-byte session id and the 48-byte master secret; a context other than the one holding
      // the session is refused the secret.
      assertEquals(16, session.getSessionId().length);
      assertEquals(48, session.getMasterSecret(cctx).length);
      assertThrows(SSLRuntimeException.class, () -> session.getMasterSecret(new SSLContext()));
      assertTrue(s.getPeerCertificate().equals(rsa().getPrivateCertificate(1, false, false)));
      // The client has no certificate of its own.
      assertNull(s.getCertificate());
      assertEquals("corr", s.getCorrelator());
      assertEquals("NULL", s.getCompressionMethod());
      s.close();
      // The server-side socket carries the correlator given to SSLServerSocket.
      assertEquals("srv", ((SSLSocket)f.get(30, TimeUnit.SECONDS)).getCorrelator());
    }
  }

  @Test
  void plainConnectionFallback() throws Exception
  {
    SSLContext sctx= server(rsa());
    // With plainConnections set, the server accepts a client that sends no SSL hello, and the
    // socket reports SSL_NULL_WITH_NULL_NULL.
    sctx.plainConnections= true;
    // The plain socket connects before echo's accept; the listen backlog holds it until then.
    try (SSLServerSocket ss= new SSLServerSocket(0, sctx, null); Socket plain= new Socket("127.0.0.1", ss.getLocalPort()))
    {
      Future<SSLSocket> f= echo(ss);
      exchange(plain, 3000);
      plain.close();
      assertEquals("SSL_NULL_WITH_NULL_NULL", f.get(30, TimeUnit.SECONDS).getCipherSuite());
    }
  }

  /* ---- rules ---- */

  @Test
  void serverFollowsTheClientsOrderAndFallsBackToSsl3() throws Exception
  {
    SSLContext sctx= server(rsa());
    sctx.setEnabledCipherSuites("SSL_RSA_WITH_RC4_128_MD5 SSL_RSA_WITH_AES_128_CBC_SHA SSL_RSA_WITH_3DES_EDE_CBC_SHA");
    // The server does not offer TLS 1.0, so the connection falls back to SSL 3.0.
    sctx.SSLv31= false;
    SSLContext cctx= anyServer();
    cctx.setEnabledCipherSuites("SSL_RSA_WITH_AES_256_CBC_SHA SSL_RSA_WITH_3DES_EDE_CBC_SHA SSL_RSA_WITH_AES_128_CBC_SHA");
    try (SSLServerSocket ss= new SSLServerSocket(0, sctx, null))
    {
      Future<SSLSocket> f= echo(ss);
      SSLSocket s= connect(ss, cctx);
      // The client's first choice, AES_256, is not enabled on the server, so the client's second,
      // 3DES, is chosen over RC4, the server's first.
      assertEquals("SSL_RSA_WITH_3DES_EDE_CBC_SHA", s.getCipherSuite());
      assertEquals(SSLSession.SSL_V_30, s.getSession().getProtocolVersion());
      s.close();
      f.get(30, TimeUnit.SECONDS);
      // Now there is no suite in common, so the server sends handshake_failure (40) and the server
      // task also fails.
      cctx.setEnabledCipherSuites("SSL_RSA_WITH_AES_256_CBC_SHA");
      Future<SSLSocket> refused= echo(ss);
      SSLException e= assertThrows(SSLException.class, () -> connect(ss, cctx));
      assertEquals(2, e.type); /* the server's alert */
      assertEquals(40, e.reason);
      assertThrows(Exception.class, () -> refused.get(30, TimeUnit.SECONDS));
    }
  }

  @Test
  void untrustedOrExportKeyServerIsRefusedWithItsAlert() throws Exception
  {
    try (SSLServerSocket ss= new SSLServerSocket(0, server(rsa()), null))
    {
      for (boolean tls : new boolean[] {true, false})
      {
        Future<SSLSocket> f= echo(ss);
        // A plain context does not trust the test CA.
        SSLContext cctx= new SSLContext();
        cctx.SSLv31= tls;
        SSLException e= assertThrows(SSLException.class, () -> connect(ss, cctx));
        // Type 1 is the client's own alert; on SSL 3.0 the reason is certificate_unknown, since
        // only TLS has unknown_ca. The server sees it as type 2, a received alert.
        assertEquals(1, e.type);
        assertEquals(tls ? 48 : 46, e.reason); /* unknown_ca, certificate_unknown */
        SSLException peer= (SSLException)assertThrows(java.util.concurrent.ExecutionException.class, () -> f.get(30, TimeUnit.SECONDS)).getCause();
        assertEquals(2, peer.type);
      }
      /* a 512-bit ephemeral key is refused by the client */
      SSLContext cctx= anyServer();
      // The server's key is 1024-bit RSA, so the export suite has it sign a 512-bit ephemeral key,
      // which the client rejects with 40.
      cctx.setEnabledCipherSuites("SSL_RSA_EXPORT_WITH_RC4_40_MD5");
      Future<SSLSocket> f= echo(ss);
      assertEquals(40, assertThrows(SSLException.class, () -> connect(ss, cctx)).reason);
      assertThrows(Exception.class, () -> f.get(30, TimeUnit.SECONDS));
    }
  }

  /* a relay to the server that flips a bit of the first application data record of the first connection */
  static void relay(ServerSocket relay, int port, boolean tamper)
  {
    // Each relay serves one accepted connection. Server-to-client bytes are copied raw by a second
    // task. Client-to-server traffic is read as TLS records: a 5-byte header whose bytes 3 and 4
    // give the body length. With tamper set, the first record of type 23 (application data) has
    // bit 0 of its middle byte flipped; for example, a 120-byte body gets byte 60 changed.
    POOL.submit(() -> {
        try (Socket a= relay.accept(); Socket b= new Socket("127.0.0.1", port))
        {
          POOL.submit(() -> b.getInputStream().transferTo(a.getOutputStream()));
          InputStream in= a.getInputStream();
          byte[] head= new byte[5];
          boolean done= false;
          while (true)
          {
            int h= in.readNBytes(head, 0, 5);
            // A header shorter than 5 bytes means the client has closed, and the relay ends.
            if (h<5) return null;
            byte[] body= in.readNBytes(CL3.msbf2(head, 3));
            if (head[0]==23 && tamper && !done)
            {
              body[body.length/2]^= 1;
              done= true;
            }
            b.getOutputStream().write(head);
            b.getOutputStream().write(body);
          }
        }
      });
  }

  @Test
  void badRecordMacEndsTheConnectionAndItsSession() throws Exception
  {
    // relay listens on its own port and forwards to ss.
    try (SSLServerSocket ss= new SSLServerSocket(0, server(rsa()), null); ServerSocket relay= new ServerSocket(0))
    {
      Future<SSLSocket> tampered= echo(ss);
      relay(relay, ss.getLocalPort(), true);
      SSLContext cctx= anyServer();
      // The relay parses 5-byte TLS headers, which an SSLv2-format hello does not have.
      cctx.SSLv20= false; /* the relay reads TLS records */
      SSLSocket s= new SSLSocket("127.0.0.1", relay.getLocalPort(), cctx, SSLSocket.CLIENT, null);
      // Kept to show later that this session is not resumed.
      SSLSession session= s.getSession();
      // The 100 bytes go out in the record the relay changes, so the server's MAC check fails and
      // it sends bad_record_mac (20).
      s.getOutputStream().write(new byte[100]);
      s.getOutputStream().flush();
      // On the server the error is its own (type 1, reason 20); the client gets the same reason
      // when it next reads.
      SSLException e= (SSLException)assertThrows(java.util.concurrent.ExecutionException.class, () -> tampered.get(30, TimeUnit.SECONDS)).getCause();
      assertEquals(1, e.type);
      assertEquals(20, e.reason);
      IOException client= assertThrows(IOException.class, () -> s.getInputStream().read());
      assertEquals(20, ((SSLException)client).reason);
      /* the session of a connection that ended in an alert is not resumed; one closed cleanly is */
      SSLSession fresh= null;
      // Each pass needs a new relay because a relay serves one connection. Pass 0 gets a fresh
      // session (resumed 0 times, not the failed one); pass 1 resumes it (resumed once, the same
      // object).
      for (int i= 0; i<2; i++)
      {
        Future<SSLSocket> f= echo(ss);
        relay(relay, ss.getLocalPort(), false);
        SSLSocket again= new SSLSocket("127.0.0.1", relay.getLocalPort(), cctx, SSLSocket.CLIENT, null);
        exchange(again, 10);
        assertEquals(i, again.getSession().getResumeCount());
        assertTrue(i==0 ? again.getSession()!=session : again.getSession()==fresh);
        fresh= again.getSession();
        again.close();
        f.get(30, TimeUnit.SECONDS);
      }
    }
  }
}
