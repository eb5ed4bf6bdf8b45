/*
 * Checks each token type: an in-memory SSLToken, and tokens read from PKCS#12, PKCS#7, Java
 * KeyStore, KDB and key3.db/cert7.db files. The input files are made by keytool, openssl and
 * certutil, or, for KDB and key3.db, built byte by byte by kdb() and key3() from the leaf key and
 * certificates in Tools.pki(). Most tests open a file, check labels, flags and keys, write it back
 * where the type allows, and read the result with the JDK or openssl. Each checks that a wrong
 * password fails with reason 3, or reason 4 for a Java KeyStore.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 14-19: key rings in memory and from PKCS#12, PKCS#7, Java KeyStore, KDB and Netscape files. */
class TokenTest
{
  @TempDir
  static File dir;

  static final byte[] DATA= "data to sign".getBytes();

  static File pki(String name) throws Exception
  {
    // Files come from the shared directory that Tools.pki() gives, which holds ca.pem, leaf.pem,
    // leaf.key and the CRL.
    return new File(Tools.pki(), name);
  }

  static byte[] read(File f) throws Exception
  {
    return Files.readAllBytes(f.toPath());
  }

  @Test
  void inMemoryToken() throws Exception
  {
    SSLToken tk= new SSLToken();
    byte[] caDer= Tools.cert(pki("ca.pem")).getEncoded(), leafDer= Tools.cert(pki("leaf.pem")).getEncoded();
    // The leaf comes with its key, so it is flagged PRIVATE; the CA and the peer are added without
    // keys and flagged by hand.
    SSLCert leaf= tk.add(new SSLCert(leafDer, Tools.pem(pki("leaf.key")), "leaf"), "leaf");
    SSLCert ca= tk.add(new SSLCert(caDer, null), "ca");
    tk.setFlags(ca, SSLToken.CA);
    SSLCert peer= tk.add(new SSLCert(PKITest.ca(new SSLToken(), 1, "CN=peer").encode(), null), "peer");
    tk.setFlags(peer, SSLToken.PEER);
    assertEquals(SSLToken.PRIVATE, tk.getFlags(leaf));
    assertEquals(3, tk.getKeyRing(SSLToken.ALL).length);
    assertArrayEquals(new SSLCert[] {ca}, tk.getKeyRing(SSLToken.CA));
    tk.setLabel(peer, "other");
    assertEquals("other", peer.label());
    // A new SSLCert built from the same bytes is not the entry held by the token, so setFlags
    // refuses it.
    assertThrows(SSLRuntimeException.class, () -> tk.setFlags(new SSLCert(caDer, null), 0));

    tk.addData("note", "type".getBytes(), "value".getBytes());
    tk.addData("more", new byte[] {1}, new byte[] {2});
    // Data labels come back in the order they were added.
    assertArrayEquals(new String[] {"note", "more"}, tk.getDataLabels());
    assertArrayEquals("value".getBytes(), tk.getData("note"));
    assertArrayEquals("type".getBytes(), tk.getDataType("note"));
    tk.deleteData("note");
    assertNull(tk.getData("note"));

    /* trust: the CA entry validates the leaf, the PEER entry is trusted as it is */
    assertTrue(tk.verify(new SSLCert(leafDer, null), false));
    assertTrue(tk.verify(new SSLCert(peer.encode(), null), false));
    assertFalse(tk.verify(new SSLCert(PKITest.ca(new SSLToken(), 1, "CN=stranger").encode(), null), false));

    /* a CRL goes to its issuer; a second call changes its persistence */
    SSLCRL crl= new SSLCRL(read(pki("crl.der")));
    // addCRL returns the entry for the CRL's issuer, here ca; the second call with true makes the
    // CRL persistent.
    assertTrue(tk.addCRL(crl, false)==ca);
    assertTrue(tk.addCRL(crl, true)==ca);
    assertTrue(ca.getCRLs()[0].persistent);
    // The CRL lists the leaf, the only PRIVATE entry, as revoked.
    assertTrue(tk.getKeyRing(SSLToken.PRIVATE)[0].isRevoked());

    /* key pairs, and the private certificate by algorithm and issuer */
    SSLCert rsa= tk.generateKeyPair(1, 512, null, "rsa"), dsa= tk.generateKeyPair(0, 512, null, "dsa");
    // A generated key pair without a certificate is flagged KEY_PAIR.
    assertEquals(SSLToken.KEY_PAIR, tk.getFlags(dsa));
    assertEquals(SSLCert.DSA, dsa.keyAlgorithm());
    assertEquals(512, rsa.keyLength());
    // The leaf is the only RSA private certificate, so the new rsa pair is not returned, and there
    // is no DSA one.
    assertTrue(tk.getPrivateCertificate(SSLCert.RSA, false, false)==leaf);
    assertNull(tk.getPrivateCertificate(SSLCert.DSA, false, false));
    byte[] issuers= tk.getAcceptedIssuers();
    // The issuer list from getAcceptedIssuers matches the leaf's issuer, so the leaf is the one
    // result.
    assertEquals(1, tk.getPrivateCertificates(issuers, 0, issuers.length, SSLCert.RSA, false).length);
    byte[] other= Tools.concat(new byte[] {0, 4}, new byte[] {0x30, 2, 0x31, 0});
    // A list naming an issuer that no certificate in the ring has, so no private certificate is
    // found.
    assertNull(tk.getPrivateCertificates(other, 0, other.length, SSLCert.RSA, false));
    tk.delete(peer);
    // Five entries were added (leaf, ca, peer, rsa, dsa) and peer is deleted, leaving 4.
    assertEquals(4, tk.getKeyRing(SSLToken.ALL).length);
  }

  @Test
  void pkcs12FromKeytoolAndOpenssl() throws Exception
  {
    // keystore.pkcs12.legacy and openssl's -legacy make both tools use the older PKCS#12
    // algorithms. o.p12 is written into the shared PKI directory, where
    // pkcs12MacMismatchAndRetryMode reads it as well.
    Tools.run(dir, "keytool", "-J-Dkeystore.pkcs12.legacy", "-genkeypair", "-keystore", "kt.p12", "-storetype", "PKCS12",
      "-storepass", "secret", "-alias", "kt", "-keyalg", "RSA", "-keysize", "1024", "-dname", "CN=keytool");
    Tools.run(Tools.pki(), "openssl", "pkcs12", "-export", "-legacy", "-in", "leaf.pem", "-inkey", "leaf.key", "-certfile", "ca.pem",
      "-name", "leaf", "-out", "o.p12", "-passout", "pass:secret");
    for (File f : new File[] {new File(dir, "kt.p12"), pki("o.p12")})
    {
      SSLPKCS12Token tk= new SSLPKCS12Token();
      tk.open(read(f), "secret");
      SSLCert priv= tk.getKeyRing(SSLToken.PRIVATE)[0];
      assertTrue(priv.label().equals("kt") || priv.label().equals("leaf"));
      byte[] sig= priv.generateSignature(DATA, 0, DATA.length, SSLCert.SHA256);
      assertTrue(priv.verifySignature(DATA, 0, DATA.length, SSLCert.SHA256, sig, 0, sig.length));
      KeyStore ks= KeyStore.getInstance("PKCS12");
      // Re-encoded under a new password and loaded by the JDK's PKCS12 KeyStore, which must find
      // the same key and certificate bytes under the label.
      ks.load(new ByteArrayInputStream(tk.encode("changed")), "changed".toCharArray());
      String alias= priv.label();
      assertTrue(ks.isKeyEntry(alias));
      assertArrayEquals(priv.encodePrivateKey(), ks.getKey(alias, "changed".toCharArray()).getEncoded());
      assertArrayEquals(priv.encode(), ks.getCertificate(alias).getEncoded());
      assertEquals(3, assertThrows(SSLRuntimeException.class, () -> tk.open(read(f), "wrong")).reason);
    }
  }

  @Test
  void pkcs12MacMismatchAndRetryMode() throws Exception
  {
    SSLPKCS12Token tk= new SSLPKCS12Token();
    tk.open(read(pki("o.p12")), "secret");
    byte[] p12= tk.encode("secret");
    byte[] tampered= p12.clone();
    // Flipping one bit in the middle breaks the MAC, and opening fails with reason 3.
    tampered[p12.length/2]^= 1;
    assertEquals(3, assertThrows(SSLRuntimeException.class, () -> new SSLPKCS12Token().open(tampered, "secret")).reason);
    /* without a password the MAC is not checked */
    new SSLPKCS12Token().open(tampered, null);
    assertFalse(tk.IKEYMAN_P12);
    /* a file whose keys come from the KDF with the first block iterated only opens in the retry mode */
    java.lang.reflect.Field bug= SSLPKCS12Token.class.getDeclaredField("do_IKEYMAN_Bug");
    bug.setAccessible(true);
    bug.set(tk, true);
    byte[] ikeyman= tk.encode("secret");
    // Cleared right away so later encodes from tk use the normal derivation.
    bug.set(tk, false);
    SSLPKCS12Token other= new SSLPKCS12Token();
    other.open(ikeyman, "secret");
    assertTrue(other.IKEYMAN_P12);
    assertEquals(1, other.getKeyRing(SSLToken.PRIVATE).length);
  }

  @Test
  void pkcs7Bundles() throws Exception
  {
    File d= Tools.pki();
    // The same bundle (two certificates and the CRL) is written as DER and as PEM, and both are
    // read the same way.
    Tools.run(d, "openssl", "crl2pkcs7", "-in", "crl.pem", "-certfile", "ca.pem", "-certfile", "leaf.pem", "-outform", "DER", "-out", "b.p7b");
    Tools.run(d, "openssl", "crl2pkcs7", "-in", "crl.pem", "-certfile", "ca.pem", "-certfile", "leaf.pem", "-out", "b.pem");
    for (String f : new String[] {"b.p7b", "b.pem"})
    {
      SSLPKCS7Token tk= new SSLPKCS7Token();
      tk.open(read(new File(d, f)));
      SSLCert[] certs= tk.getKeyRing(SSLToken.CA);
      assertEquals(2, certs.length);
      assertFalse(tk.verify(new SSLCert(Tools.cert(pki("leaf.pem")).getEncoded(), null), false)); /* revoked by the CRL */
      // The CRL is attached to one certificate only, its issuer.
      assertEquals(1, Arrays.stream(certs).filter(c -> c.getCRLs()!=null).count());
      SSLCert added= tk.add(new SSLCert(PKITest.ca(new SSLToken(), 1, "CN=added").encode(), null), "added");
      // In a PKCS#7 token an added certificate is flagged CA, and adding data is refused.
      assertEquals(SSLToken.CA, tk.getFlags(added));
      assertThrows(SSLRuntimeException.class, () -> tk.addData("x", new byte[0], new byte[0]));
      byte[] p7= tk.encode();
      Files.write(new File(dir, "out.p7b").toPath(), p7);
      String printed= new String(Tools.run(dir, "openssl", "pkcs7", "-inform", "DER", "-in", "out.p7b", "-print_certs", "-noout"));
      assertTrue(printed.contains("CN = added") && printed.contains("CN = leaf") && printed.contains("CN = Test CA"), printed);
      CertificateFactory cf= CertificateFactory.getInstance("X.509");
      // The written bundle holds the 2 original certificates and the added one, plus the CRL.
      assertEquals(3, cf.generateCertificates(new ByteArrayInputStream(p7)).size());
      assertEquals(1, cf.generateCRLs(new ByteArrayInputStream(p7)).size());
    }
    // Input that is not PKCS#7 fails with reason 2.
    assertEquals(2, assertThrows(SSLRuntimeException.class, () -> new SSLPKCS7Token().open("no certificates".getBytes())).reason);
  }

  @Test
  void javaKeyStores() throws Exception
  {
    for (String type : new String[] {"JKS", "PKCS12"})
    {
      File f= new File(dir, "ks." + type);
      Tools.run(dir, "keytool", "-genkeypair", "-keystore", f.getPath(), "-storetype", type, "-storepass", "secret",
        "-keypass", "secret", "-alias", "key", "-keyalg", "RSA", "-keysize", "1024", "-dname", "CN=" + type);
      KeyStore ks= KeyStore.getInstance(type);
      ks.load(new ByteArrayInputStream(read(f)), "secret".toCharArray());
      X509Certificate jdk= (X509Certificate)ks.getCertificate("key");

      /* signing and decryption through the named JCA provider */
      SSLKSToken tk= new SSLKSToken();
      // With a provider name the key stays with that JCA provider, so the entry is an SSLKSCert,
      // and its signature is checked by the JDK's verifier.
      tk.open(ks, "secret", "SunRsaSign");
      SSLCert viaJca= tk.getKeyRing(SSLToken.PRIVATE)[0];
      assertTrue(viaJca instanceof SSLKSCert);
      byte[] sig= viaJca.generateSignature(DATA, 0, DATA.length, SSLCert.SHA1);
      Signature s= Signature.getInstance("SHA1withRSA");
      s.initVerify(jdk);
      s.update(DATA);
      assertTrue(s.verify(sig));
      // Reopened with SunJCE for RSA decryption; the JDK encrypts with PKCS#1 padding and the
      // token must give DATA back.
      tk.open(ks, "secret", "SunJCE");
      Cipher c= Cipher.getInstance("RSA/ECB/PKCS1Padding");
      c.init(Cipher.ENCRYPT_MODE, jdk.getPublicKey());
      byte[] enc= c.doFinal(DATA);
      assertArrayEquals(DATA, tk.getKeyRing(SSLToken.PRIVATE)[0].decrypt(0, null, enc, 0, enc.length));
      /* written back with the JCA key's own encoding, read back by keytool's key store */
      File back= new File(dir, "back." + type);
      try (FileOutputStream out= new FileOutputStream(back))
      {
        // write returns a KeyStore of the same type under the new password, which is stored to a
        // file and loaded again by the JDK.
        tk.write("again").store(out, "again".toCharArray());
      }
      KeyStore again= KeyStore.getInstance(type);
      again.load(new ByteArrayInputStream(read(back)), "again".toCharArray());
      assertEquals(ks.getKey("key", "secret".toCharArray()), again.getKey("key", "again".toCharArray()));
      assertArrayEquals(ks.getCertificateChain("key"), again.getCertificateChain("key"));

      /* without a provider the key is held as PKCS#8; write makes a new key store */
      tk= new SSLKSToken();
      // Without a provider the key is read out of the key store and held as PKCS#8; write then
      // builds a new store.
      tk.open(ks, "secret");
      assertEquals("key", tk.getKeyRing(SSLToken.PRIVATE)[0].label());
      KeyStore written= tk.write("newpass");
      assertEquals(type, written.getType());
      assertEquals(ks.getKey("key", "secret".toCharArray()), written.getKey("key", "newpass".toCharArray()));
      assertEquals(jdk, written.getCertificate("key"));
      SSLKSToken wrong= new SSLKSToken();
      // A wrong key store password fails with reason 4.
      assertEquals(4, assertThrows(SSLRuntimeException.class, () -> wrong.open(ks, "wrong")).reason);
    }
  }

  /** A KDB file in the layout SSLKDBToken reads, with the leaf's key (PBE with MD5 and DES) and the CA. */
  static byte[] kdb(String pw) throws Exception
  {
    byte[] salt= "saltsalt".getBytes();
    // Salt "saltsalt" and 5 iterations; the leaf's PKCS#8 key is encrypted into an
    // EncryptedPrivateKeyInfo.
    PBEParameterSpec params= new PBEParameterSpec(salt, 5);
    Cipher c= Cipher.getInstance("PBEWithMD5AndDES");
    c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(pw.toCharArray())), params);
    byte[] epki= new EncryptedPrivateKeyInfo(c.getParameters(), c.doFinal(Tools.pem(pki("leaf.key")))).getEncoded();
    byte[] leaf= Tools.cert(pki("leaf.pem")).getEncoded(), ca= Tools.cert(pki("ca.pem")).getEncoded();
    // Each record is a DER SEQUENCE of INTEGER 1, a context-tagged body (0xA2 holding the
    // certificate and the encrypted key, 0xA1 holding the CA certificate alone), a UTF8String
    // label and a one-byte BIT STRING.
    byte[][] records= {
      Tools.der(0x30, Tools.der(2, new byte[] {1}), Tools.der(0xA2, Tools.der(0x30, leaf, epki)), Tools.der(0x0C, "leaf".getBytes()), Tools.der(3, new byte[1])),
      Tools.der(0x30, Tools.der(2, new byte[] {1}), Tools.der(0xA1, ca), Tools.der(0x0C, "ca".getBytes()), Tools.der(3, new byte[1]))};
    int size= 2048;
    // An 80-byte header and then one 2048-byte slot per record: 80 + 2*2048 = 4176 bytes.
    byte[] kdb= new byte[80+2*size];
    CL3.msbf4(0x37480302, kdb, 0);
    System.arraycopy("X509KEY".getBytes(), 0, kdb, 8, 7);
    // The slot size goes at offset 16 and the record count at offset 20.
    CL3.msbf4(size, kdb, 16);
    CL3.msbf4(2, kdb, 20);
    MessageDigest md5= MessageDigest.getInstance("MD5");
    // The password check is the MD5 of header bytes 0 to 47 followed by the UTF-8 password, stored
    // at bytes 48 to 63; it must be computed after those bytes are written.
    md5.update(kdb, 0, 48);
    System.arraycopy(md5.digest(pw.getBytes(StandardCharsets.UTF_8)), 0, kdb, 48, 16);
    for (int i= 0; i<2; i++)
    {
      // Slot i starts at 80 + i*2048, with the record length at offset 8 and the DER at offset 12;
      // for record 1 that is 2136 and 2140.
      CL3.msbf4(records[i].length, kdb, 80+i*size+8);
      System.arraycopy(records[i], 0, kdb, 80+i*size+12, records[i].length);
    }
    return kdb;
  }

  @Test
  void kdbFile() throws Exception
  {
    SSLKDBToken tk= new SSLKDBToken();
    // The file is built with the same password used to open it; a wrong one gives reason 3.
    tk.open(kdb("kdb-pass"), "kdb-pass");
    SSLCert leaf= tk.getKeyRing(SSLToken.PRIVATE)[0];
    assertEquals("leaf", leaf.label());
    assertArrayEquals(Tools.pem(pki("leaf.key")), leaf.encodePrivateKey());
    assertEquals(2, tk.getKeyRing(SSLToken.ALL).length);
    assertEquals(3, assertThrows(SSLRuntimeException.class, () -> new SSLKDBToken().open(kdb("kdb-pass"), "wrong")).reason);
  }

  static byte[] hash(String alg, byte[]... parts) throws Exception
  {
    MessageDigest d= MessageDigest.getInstance(alg);
    for (byte[] p : parts) d.update(p);
    return d.digest();
  }

  static byte[] hmac(byte[] key, byte[]... parts) throws Exception
  {
    Mac m= Mac.getInstance("HmacSHA1");
    m.init(new SecretKeySpec(key, "HmacSHA1"));
    for (byte[] p : parts) m.update(p);
    return m.doFinal();
  }

  /** The key3.db PBE: SHA-1 of the global salt and password, HMAC-SHA1 key derivation, 3DES-CBC. */
  static byte[] key3Encrypt(byte[] globalSalt, String pw, byte[] salt, byte[] data) throws Exception
  {
    // hp is SHA-1 of (SHA-1 of global salt and password) and the salt. pes is the salt cut or
    // zero-padded to 20 bytes; a 16-byte salt gets 4 zeros.
    byte[] hp= hash("SHA-1", hash("SHA-1", globalSalt, pw.getBytes()), salt), pes= Arrays.copyOf(salt, 20);
    // k joins two 20-byte HMACs into 40 bytes: bytes 0 to 23 are the 3DES key and bytes 32 to 39
    // the IV.
    byte[] k= Tools.concat(hmac(hp, pes, salt), hmac(hp, hmac(hp, pes), salt));
    Cipher c= Cipher.getInstance("DESede/CBC/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 24, "DESede"), new IvParameterSpec(k, 32, 8));
    // Pads to the next multiple of 8 with bytes equal to the pad length, always adding 1 to 8
    // bytes. The 14-byte "password-check" becomes 16 bytes ending in two 2s, and 8 bytes of data
    // would gain eight 8s.
    byte[] padded= Arrays.copyOf(data, (data.length/8+1)*8);
    Arrays.fill(padded, data.length, padded.length, (byte)(padded.length-data.length));
    return c.doFinal(padded);
  }

  /** The key3.db PBE algorithm, pbeWithSHA1AndTripleDES-CBC, as a DER OID. */
  static final byte[] KEY3_PBE= ASN1.toByteArray("060B2A864886F70D010C050103");

  /** A key record: version 3, salt and label lengths, salt, label, the encrypted PKCS#8 key. */
  static byte[] key3Record(byte[] global, String pw, byte[] salt, String label, byte[] key) throws Exception
  {
    // The encrypted key is wrapped with the PBE OID and parameters of salt and iteration count 1.
    byte[] epki= Tools.der(0x30, Tools.der(0x30, KEY3_PBE,
      Tools.der(0x30, Tools.der(4, salt), Tools.der(2, new byte[] {1}))), Tools.der(4, key3Encrypt(global, pw, salt, key)));
    // The label length counts the NUL written after the label.
    return Tools.concat(new byte[] {3, (byte)salt.length, (byte)(label.length()+1)}, salt, (label + "\0").getBytes(), epki);
  }

  /**
   * A key3.db in the layout SSLNSToken reads: global salt, password check, the leaf's key "key" (8-byte salt)
   * and a key without a certificate, "lone" (16-byte salt).
   */
  static byte[] key3(String pw) throws Exception
  {
    byte[] global= "0123456789abcdef".getBytes(), checkSalt= "fedcba9876543210".getBytes();
    KeyPairGenerator g= KeyPairGenerator.getInstance("RSA");
    // "lone" gets a fresh 1024-bit RSA key with no certificate for it, so the token lists it as a
    // KEY_PAIR.
    g.initialize(1024);
    // Laid out in order: 16 zero bytes, the global salt and its name, "Version", the check salt,
    // the PBE OID, the encrypted and plain "password-check", the two key records and 8 zero bytes.
    return Tools.concat(new byte[16], global, "global-salt".getBytes(), "Version".getBytes(),
      checkSalt, KEY3_PBE, key3Encrypt(global, pw, checkSalt, "password-check".getBytes()),
      "password-check".getBytes(), key3Record(global, pw, "keysalt!".getBytes(), "key", Tools.pem(pki("leaf.key"))),
      key3Record(global, pw, "sixteen-byte-slt".getBytes(), "lone", g.generateKeyPair().getPrivate().getEncoded()), new byte[8]);
  }

  @Test
  void netscapeDatabase() throws Exception
  {
    File db= new File(dir, "nss");
    db.mkdir();
    File pem= pki("leaf.pem");
    Files.writeString(new File(db, "pw").toPath(), "nsspass\n");
    // -N creates a dbm database protected by the password in pw; -A adds the leaf with trust P,P,P
    // and the CA with CT,C,C.
    Tools.run(db, "certutil", "-N", "-d", "dbm:" + db, "-f", "pw");
    Tools.run(db, "certutil", "-A", "-d", "dbm:" + db, "-n", "leaf", "-t", "P,P,P", "-i", pem.getPath(), "-f", "pw");
    Tools.run(db, "certutil", "-A", "-d", "dbm:" + db, "-n", "the ca", "-t", "CT,C,C", "-i", pki("ca.pem").getPath(), "-f", "pw");
    // The token opens cert7.db, so certutil's cert8.db is renamed to that name.
    Files.move(new File(db, "cert8.db").toPath(), new File(db, "cert7.db").toPath());
    Files.write(new File(db, "cert7.db").toPath(), new byte[] {0x30}, java.nio.file.StandardOpenOption.APPEND);
    // Replaces certutil's key3.db with the assembled one, under the same password.
    Files.write(new File(db, "key3.db").toPath(), key3("nsspass"));
    SSLNSToken tk= new SSLNSToken();
    tk.open(db.getPath(), "nsspass");
    SSLCert leaf= tk.getKeyRing(SSLToken.PRIVATE)[0];
    assertArrayEquals(Tools.pem(pki("leaf.key")), leaf.encodePrivateKey());
    assertEquals("the ca", tk.getKeyRing(SSLToken.CA)[0].label());
    assertEquals("lone", tk.getKeyRing(SSLToken.KEY_PAIR)[0].label());
    // The leaf has a key and was added with P trust, and comes back flagged PRIVATE, PEER and
    // ADDRESSBOOK.
    assertEquals(SSLToken.PRIVATE|SSLToken.PEER|SSLToken.ADDRESSBOOK, tk.getFlags(leaf));
    assertEquals(3, assertThrows(SSLRuntimeException.class, () -> new SSLNSToken().open(db.getPath(), "wrong")).reason);
    SSLNSToken certsOnly= new SSLNSToken();
    // Opened with a null password, the token reads only the certificates: the leaf and the CA.
    certsOnly.open(db.getPath(), null);
    assertEquals(2, certsOnly.getKeyRing(SSLToken.ALL).length);
  }
}
