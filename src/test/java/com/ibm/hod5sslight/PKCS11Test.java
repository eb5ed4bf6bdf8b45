/*
 * Drives the PKCS#11 token through the SoftHSM2 module. Before any test runs, the token directory
 * next to the file named by SOFTHSM2_CONF is emptied and the config rewritten. Three tokens are
 * then initialised with SO PIN 0000 and user PIN 1234. "jobs" holds objects, "pins" takes the PIN
 * changes so they touch no other test, and "tls" backs a TLS server. Tests open a token a second
 * time to check that labels, flags, data objects and deletes were stored. find and jdk are also
 * used by MSCAPITest.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.pkcs11.PKCS11Exception;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 20 and 31: the PKCS#11 token on Debian's SoftHSM2. The build points SOFTHSM2_CONF at a file
 * that this test writes before the module is loaded, with a token directory of its own.
 */
class PKCS11Test
{
  /**
   * Tokens are named as this module path, a colon and the token label.
   */
  static final String MODULE= "/usr/lib/softhsm/libsofthsm2.so";

  @BeforeAll
  static void tokens() throws Exception
  {
    File conf= new File(System.getenv("SOFTHSM2_CONF")), dir= new File(conf.getParentFile(), "softhsm2-tokens");
    // Sorting by path length, longest first, puts every file before its parent directory;
    // File.delete removes only empty directories.
    if (dir.exists()) for (File f : Files.walk(dir.toPath()).map(p -> p.toFile()).sorted((a, b) -> b.getPath().length()-a.getPath().length()).toArray(File[]::new)) f.delete();
    dir.mkdirs();
    // The file backend keeps each token's objects as files under the token directory.
    Files.writeString(conf.toPath(), "directories.tokendir = " + dir + "\nobjectstore.backend = file\nlog.level = ERROR\n");
    for (String label : new String[] {"jobs", "pins", "tls"})
      Tools.run(dir, "softhsm2-util", "--init-token", "--free", "--label", label, "--so-pin", "0000", "--pin", "1234");
  }

  static SSLPKCS11Token open(String label, String pin)
  {
    SSLPKCS11Token tk= new SSLPKCS11Token(MODULE + ":" + label);
    tk.open(pin);
    return tk;
  }

  static SSLCert find(SSLToken tk, String label)
  {
    // Returns the first entry with the label, or null when none matches; the tests rely on that
    // null after deletes.
    return Arrays.stream(tk.getKeyRing(SSLToken.ALL)).filter(c -> label.equals(c.label())).findFirst().orElse(null);
  }

  static PublicKey jdk(SSLCert c) throws Exception
  {
    // Turns the SubjectPublicKeyInfo encoding into a JDK RSA key, used to check token signatures
    // and to encrypt for token decryption.
    return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(c.encodePublicKey()));
  }

  @Test
  void importPairedByIdSignDecryptExport() throws Exception
  {
    SSLToken src= new SSLToken();
    SSLCert ca= PKITest.ca(src, 1, "CN=Token CA");
    SSLCert key= src.generateKeyPair(1, 1024, null, "k");
    SSLCert mine= src.add(PKI.x509Cert(key, ca, PKI.x500Name("CN=mine"), null, PKITest.VALID, null, "mine"), "mine");
    SSLPKCS11Token tk= open("jobs", "1234");
    assertTrue(tk.toString().contains("jobs"));
    assertTrue(tk.present() && tk.ready());
    SSLCert onToken= tk.add(mine, "mine");
    assertEquals(SSLToken.PRIVATE, tk.getFlags(onToken));
    SSLCert trusted= tk.add(new SSLCert(ca.encode(), null), "the ca");
    tk.setFlags(trusted, SSLToken.CA);
    SSLCert peer= tk.add(new SSLCert(PKITest.ca(new SSLToken(), 1, "CN=peer").encode(), null), "peer");
    tk.setFlags(peer, SSLToken.PEER);
    // Added with no flags set; after reopening its flags read 0.
    tk.add(new SSLCert(PKITest.ca(new SSLToken(), 1, "CN=untrusted").encode(), null), "untrusted");

    // A second token object sees only what the token stored, so the checks below test that types
    // and flags persist.
    tk= open("jobs", "1234");
    SSLCert c= find(tk, "mine");
    assertEquals(SSLCert.PRIVATE, c.type());
    assertEquals(SSLToken.PRIVATE, tk.getFlags(c));
    assertEquals(SSLToken.CA, tk.getFlags(find(tk, "the ca")));
    assertEquals(SSLToken.PEER, tk.getFlags(find(tk, "peer")));
    assertEquals(0, tk.getFlags(find(tk, "untrusted")));
    byte[] data= "signed on the token".getBytes();
    byte[] sig= c.generateSignature(data, 0, data.length, SSLCert.SHA256);
    Signature s= Signature.getInstance("SHA256withRSA");
    s.initVerify(jdk(c));
    s.update(data);
    assertTrue(s.verify(sig));
    Cipher rsa= Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.ENCRYPT_MODE, jdk(c));
    byte[] enc= rsa.doFinal(data);
    // Data encrypted with the JDK's public key under PKCS#1 padding must decrypt on the token to
    // the same bytes.
    assertArrayEquals(data, c.decrypt(0, null, enc, 0, enc.length));
    assertArrayEquals(mine.encodePrivateKey(), c.encodePrivateKey());
    assertTrue(tk.verify(new SSLCert(mine.encode(), null), false));
    tk.close();
  }

  @Test
  void generateKeyPairLabelsDataRandomDelete() throws Exception
  {
    SSLPKCS11Token tk= open("jobs", "1234");
    SSLCert pair= tk.generateKeyPair(1, 1024, null, "generated");
    assertEquals(SSLToken.KEY_PAIR, tk.getFlags(pair));
    // Algorithm 0 (DSA) key generation is refused on this token.
    assertThrows(SSLRuntimeException.class, () -> tk.generateKeyPair(0, 1024, null, "dsa"));
    /* a certificate for the generated key, signed on the token, becomes a private certificate */
    SSLCert cert= PKI.x509Cert(pair, null, PKI.x500Name("CN=generated"), null, PKITest.VALID, null, "generated");
    assertTrue(cert.validates(cert, true));
    SSLCert priv= tk.generatePrivateCertificate(cert, "generated");
    assertEquals(SSLToken.PRIVATE, tk.getFlags(priv));
    // A certificate whose key is not on the token gives null, and so does the public-only
    // certificate below.
    assertNull(tk.generatePrivateCertificate(new SSLCert(PKITest.ca(new SSLToken(), 1, "CN=no key").encode(), null), "none"));
    SSLCert pub= tk.add(new SSLCert(PKITest.ca(new SSLToken(), 1, "CN=public").encode(), null), "public");
    assertNull(tk.generatePrivateCertificate(new SSLCert(pub.encode(), null), "public"));
    tk.setLabel(priv, "renamed");
    // A data object has a label, a type as bytes and a value; getDataType returns the type given
    // here.
    tk.addData("blob", new byte[] {0x2A, 3, 4}, "data value".getBytes());
    tk.addData("other", new byte[] {1}, new byte[] {2});
    assertEquals(8, tk.random(8).length);

    // Read back through a new object: the renamed private certificate keeps the exact encoding
    // made above.
    SSLPKCS11Token again= open("jobs", "1234");
    SSLCert found= find(again, "renamed");
    assertEquals(SSLCert.PRIVATE, found.type());
    assertArrayEquals(cert.encode(), found.encode());
    assertArrayEquals("data value".getBytes(), again.getData("blob"));
    assertArrayEquals(new byte[] {0x2A, 3, 4}, again.getDataType("blob"));
    again.deleteData("other");
    again.delete(found);
    again= open("jobs", "1234");
    assertNull(find(again, "renamed"));
    // After deleteData the label yields null.
    assertNull(again.getData("other"));
  }

  @Test
  void pinStateAndPinChanges()
  {
    SSLPKCS11Token tk= open("pins", "1234");
    // PIN_COUNT_OK is the state before any failed login.
    assertEquals(SSLPKCS11Token.PIN_COUNT_OK, tk.getPinState(false));
    tk.setPIN("1234", "5678");
    tk.close();
    // After the change the old PIN fails at login with PIN_INCORRECT.
    PKCS11Exception wrong= assertThrows(PKCS11Exception.class, () -> open("pins", "1234"));
    assertEquals(PKCS11Exception.PIN_INCORRECT, wrong.getCode());
    assertFalse(tk.ready());
    // initPIN with the SO PIN sets a new user PIN, which is how the user PIN is reset.
    tk.initPIN("0000", "4321");
    open("pins", "4321").close();
    tk.setSecurityPIN("0000", "9999");
    // Once the SO PIN has been changed, the old one is refused for initPIN.
    assertEquals(PKCS11Exception.PIN_INCORRECT, assertThrows(PKCS11Exception.class, () -> tk.initPIN("0000", "1111")).getCode());
    tk.initPIN("9999", "1111");
    open("pins", "1111").close();
  }

  @Test
  void tlsServerWithItsKeyOnTheToken() throws Exception
  {
    SSLToken src= new SSLToken();
    SSLCert key= src.generateKeyPair(1, 1024, null, "srv");
    SSLCert srv= src.add(PKI.x509Cert(key, null, PKI.x500Name("CN=localhost"), null, PKITest.VALID, null, "srv"), "srv");
    SSLPKCS11Token tk= open("tls", "1234");
    tk.add(srv, "tls server");
    // With plain RSA key exchange the token key decrypts the premaster secret, and with DHE_RSA it
    // signs the server's key exchange, so both private key operations run on the token.
    for (String suite : new String[] {"SSL_RSA_WITH_AES_128_CBC_SHA", "SSL_DHE_RSA_WITH_AES_128_CBC_SHA"})
    {
      // A new server context for each suite, each importing the token afresh.
      SSLContext sctx= new SSLContext();
      sctx.importToken(tk);
      // Port 0 lets the system choose a free port.
      try (SSLServerSocket ss= new SSLServerSocket(0, sctx, null))
      {
        Future<SSLSocket> f= SocketTest.echo(ss);
        SSLContext cctx= SocketTest.anyServer();
        cctx.setEnabledCipherSuites(suite);
        SSLSocket s= SocketTest.connect(ss, cctx);
        SocketTest.exchange(s, 1000);
        assertTrue(s.getPeerCertificate().equals(srv));
        s.close();
        // The server's own certificate is a PKCS#11 certificate, which shows the handshake used
        // the key on the token.
        assertTrue(f.get(30, TimeUnit.SECONDS).getCertificate() instanceof SSLPKCS11Cert);
      }
    }
    tk.close();
  }
}
