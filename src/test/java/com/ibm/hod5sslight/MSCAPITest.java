/*
 * Exercises the Windows CryptoAPI token: provider names and types, importing certificates and key
 * pairs, labels and trust flags, deletes, key generation, signing, export and random bytes. Most
 * checks read back through reopen, a new token object, so they see what the host stores kept
 * rather than what one object holds. The refusals test also starts a second JVM on this class's
 * main, without the native library on its path, to check the error the constructor raises there.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * Job 21: the Windows CryptoAPI token on the host's stand-in (stubs/mscapi: libmscapi.so on
 * java.library.path, CryptoAPIHost on the class path), whose stores last as long as the JVM.
 */
class MSCAPITest
{
  static SSLMSCAPIToken reopen()
  {
    // A fresh token object on which open has been called; the tests use it to read back state
    // written through earlier objects.
    SSLMSCAPIToken tk= new SSLMSCAPIToken(null);
    tk.open();
    return tk;
  }

  @Test
  void providerNamesAndTypes()
  {
    // The first AES provider name must map back to the AES type and also appear in the list of all
    // provider names.
    String aes= SSLMSCAPIToken.getProviderNames(SSLMSCAPIToken.PROV_RSA_AES)[0];
    assertEquals(SSLMSCAPIToken.PROV_RSA_AES, SSLMSCAPIToken.getProviderType(aes));
    assertTrue(Arrays.asList(SSLMSCAPIToken.getProviderNames()).contains(aes));
    // A token made with an empty provider name targets the first provider of the RSA full type.
    assertEquals(SSLMSCAPIToken.getProviderNames(SSLMSCAPIToken.PROV_RSA_FULL)[0], new SSLMSCAPIToken("").getTargetCSP());
  }

  @Test
  void importListLabelFlagsDelete()
  {
    SSLToken src= new SSLToken();
    SSLCert ca= PKITest.ca(src, 1, "CN=CAPI CA");
    SSLCert key= src.generateKeyPair(1, 1024, null, "k");
    SSLCert mine= src.add(PKI.x509Cert(key, ca, PKI.x500Name("CN=capi"), null, PKITest.VALID, null, "capi"), "capi");
    SSLMSCAPIToken tk= new SSLMSCAPIToken(null);
    // A certificate that carries its private key comes back from the token as PRIVATE.
    assertEquals(SSLCert.PRIVATE, tk.add(mine, "capi").type());
    tk.setFlags(tk.add(new SSLCert(ca.encode(), null), "root"), SSLToken.CA);
    SSLCert peer= tk.add(new SSLCert(PKITest.ca(new SSLToken(), 1, "CN=peer").encode(), null), "peer");
    // 0x100 is a bit outside the named flags used here; the check after reopening shows it is kept
    // along with ADDRESSBOOK and SSLITE.
    tk.setFlags(peer, SSLToken.ADDRESSBOOK | SSLToken.SSLITE | 0x100);

    tk= reopen();
    SSLCert c= PKCS11Test.find(tk, "capi");
    assertEquals(SSLCert.PRIVATE, c.type());
    // A certificate with a key reads as PRIVATE although no flags were ever set for it.
    assertEquals(SSLToken.PRIVATE, tk.getFlags(c));
    assertEquals(SSLToken.CA, tk.getFlags(PKCS11Test.find(tk, "root")));
    assertEquals(SSLToken.ADDRESSBOOK | SSLToken.SSLITE | 0x100, tk.getFlags(PKCS11Test.find(tk, "peer")));
    assertTrue(tk.verify(c, false));
    // The private key still exports after import, byte for byte as it went in.
    assertArrayEquals(mine.encodePrivateKey(), c.encodePrivateKey());

    tk.setLabel(c, "renamed");
    tk= reopen();
    c= PKCS11Test.find(tk, "renamed");
    assertEquals(SSLToken.PRIVATE, tk.getFlags(c));
    tk.delete(c);
    tk.delete(PKCS11Test.find(tk, "peer"));
    tk= reopen();
    assertNull(PKCS11Test.find(tk, "renamed"));
    assertNull(PKCS11Test.find(tk, "peer"));
    byte[] pub= mine.encodePublicKey();
    // No certificate left on the token carries the deleted certificate's public key.
    assertTrue(Arrays.stream(tk.getKeyRing(SSLToken.ALL)).noneMatch(x -> Arrays.equals(pub, x.encodePublicKey())));

    /* an imported key pair is listed as one, and its delete removes the key container */
    SSLCert pair= src.generateKeyPair(1, 1024, null, "pair");
    // A bare key pair without a certificate; the token lists it with the KEY_PAIR flag.
    SSLCert imported= tk.add(pair, "pair");
    assertEquals(SSLToken.KEY_PAIR, tk.getFlags(imported));
    tk.delete(imported);
    assertTrue(Arrays.stream(reopen().getKeyRing(SSLToken.ALL)).noneMatch(x -> Arrays.equals(pair.encodePublicKey(), x.encodePublicKey())));

    /* back-to-back imports, each into a key container of its own */
    SSLCert[] burst= new SSLCert[12];
    // Twelve certificates, each with a new key pair and signed by ca, are added in a row; each
    // must come back as PRIVATE.
    for (int i= 0; i<burst.length; i++)
      burst[i]= src.add(PKI.x509Cert(src.generateKeyPair(1, 1024, null, "b"), ca, PKI.x500Name("CN=burst" + i), null, PKITest.VALID, null, "b"), "b" + i);
    for (SSLCert b : burst)
      assertEquals(SSLCert.PRIVATE, tk.add(b, b.label()).type());
  }

  @Test
  void generateSignExportRandom() throws Exception
  {
    SSLMSCAPIToken tk= new SSLMSCAPIToken(null);
    // Set before generating; the key must be exportable for the JDK to sign with it further down.
    tk.setExportableKeys(true);
    SSLCert k= tk.generateKeyPair(1, 1024, null, null);
    assertEquals(SSLToken.KEY_PAIR, tk.getFlags(k));
    byte[] data= "signed on the host".getBytes();
    byte[] sig= k.generateSignature(data, 0, data.length, SSLCert.SHA256);
    Signature v= Signature.getInstance("SHA256withRSA");
    v.initVerify(PKCS11Test.jdk(k));
    v.update(data);
    assertTrue(v.verify(sig));
    Signature s= Signature.getInstance("SHA256withRSA");
    s.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(k.encodePrivateKey())));
    s.update(data);
    // PKCS#1 v1.5 RSA signatures are deterministic, so the JDK's signature with the exported key
    // must equal the token's byte for byte.
    assertArrayEquals(sig, s.sign());
    SSLMSCAPIToken again= reopen();
    assertEquals(SSLToken.KEY_PAIR, again.getFlags(PKCS11Test.find(again, k.label())));
    byte[] r= tk.random(16);
    assertEquals(16, r.length);
    // Two equal 16-byte draws would point to a generator that repeats.
    assertFalse(Arrays.equals(r, tk.random(16)));
  }

  @Test
  void refusals() throws Exception
  {
    SSLMSCAPIToken tk= new SSLMSCAPIToken(null);
    SSLCert k= tk.generateKeyPair(1, 1024, null, null);
    // Without setExportableKeys the private key cannot be exported, and the reason is
    // TOKEN_BLOCKED.
    assertEquals(SSLRuntimeException.TOKEN_BLOCKED, assertThrows(SSLRuntimeException.class, () -> k.encodePrivateKey()).reason);
    assertThrows(SSLRuntimeException.class, () -> tk.setLabel(k, "a key pair has no certificate"));
    // Algorithm 0 gives a DSA certificate with its key, and the token refuses to add it.
    assertThrows(SSLRuntimeException.class, () -> tk.add(PKITest.ca(new SSLToken(), 0, "CN=DSA"), "dsa"));
    /* without the stand-in on the library path the token gives the code's own error */
    String out= new String(Tools.run(new File("."), System.getProperty("java.home") + "/bin/java", "-cp",
      "target/classes" + File.pathSeparator + "target/test-classes", MSCAPITest.class.getName()));
    assertEquals("1 mscapi.dll not found", out.trim());
  }

  /** Tries to make a token, in a JVM without the stand-in's library. */
  public static void main(String[] args)
  {
    try
    {
      // The failure is expected from the constructor itself.
      new SSLMSCAPIToken(null);
    }
    catch (SSLRuntimeException e)
    {
      // Prints the single line that the parent JVM compares.
      System.out.println(e.reason + " " + e.getCause().getMessage());
    }
  }
}
