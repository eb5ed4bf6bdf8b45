/*
 * Checks the certificate, CRL and raw-key layer against the JDK and the openssl command line,
 * using PEM and DER files that Tools.pki() supplies. Certificates are loaded through the JDK and
 * handed to SSLCert as DER, so each parsed field can be compared with the JDK's own reading.
 * Extensions are read from a fixed leaf certificate. Built extensions then go through openssl into
 * a new certificate, and the decoder reads them back. The CRL, signature, encryption and envelope
 * tests use the same CA and leaf files, with a DSA key from a keystore made by keytool.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Jobs 8-11: certificates, extensions, CRLs and raw key operations. */
class CertificateTest
{
  /**
   * Reads the PEM file in the test directory with the JDK and passes its DER bytes to SSLCert,
   * with the file name as the label.
   */
  static SSLCert load(String name) throws Exception
  {
    return new SSLCert(Tools.cert(new File(Tools.pki(), name)).getEncoded(), name);
  }

  @Test
  void parseCertificateAndVerifyChain() throws Exception
  {
    X509Certificate jdk= Tools.cert(new File(Tools.pki(), "leaf.pem"));
    SSLCert ca= load("ca.pem"), leaf= load("leaf.pem");
    assertEquals("leaf", leaf.subjectName().getComponent(SSLName.CN, 0));
    assertEquals("Test", leaf.subjectName().getComponent(SSLName.O, 0));
    assertEquals("Test CA", leaf.issuerName().getComponent(SSLName.CN, 0));
    // The serial is compared as the big-endian two's-complement bytes that BigInteger.toByteArray
    // yields, so a leading sign byte would have to match as well.
    assertArrayEquals(BigInteger.valueOf(4660).toByteArray(), leaf.serialNumber());
    Date[] validity= leaf.validity();
    assertEquals(jdk.getNotBefore(), validity[0]);
    assertEquals(jdk.getNotAfter(), validity[1]);
    assertEquals(SSLCert.RSA, leaf.keyAlgorithm());
    assertEquals(1024, leaf.keyLength());
    assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(jdk.getEncoded()), leaf.fingerprint(SSLCert.SHA1));
    assertArrayEquals(MessageDigest.getInstance("MD5").digest(jdk.getEncoded()), leaf.fingerprint(SSLCert.MD5));
    // The second argument chooses between throwing and returning false on failure: with false a
    // failed check returns false, and with true a bad signature throws with reason CERT_SIGNATURE.
    assertTrue(ca.validates(leaf, true));
    assertTrue(ca.validates(ca, true));
    // The leaf did not issue the CA certificate, so the check fails without any exception being
    // asked for.
    assertFalse(leaf.validates(ca, false)); /* wrong issuer */
    byte[] tampered= jdk.getEncoded();
    // Flipping one bit this close to the end lands in the signature bytes, so the certificate
    // still parses but its signature no longer matches.
    tampered[tampered.length-3]^= 1;
    SSLCert bad= new SSLCert(tampered, "bad");
    assertFalse(ca.validates(bad, false));
    SSLRuntimeException e= assertThrows(SSLRuntimeException.class, () -> ca.validates(bad, true));
    assertEquals(SSLRuntimeException.CERT_SIGNATURE, e.reason);
    // A certificate cut to 100 bytes cannot be parsed, so the constructor itself throws.
    assertThrows(SSLRuntimeException.class, () -> new SSLCert(Arrays.copyOf(tampered, 100), "cut"));
  }

  @Test
  void readExtensionsOfEveryType() throws Exception
  {
    SSLCert leaf= load("leaf.pem");
    X509Certificate jdk= Tools.cert(new File(Tools.pki(), "leaf.pem"));
    // The leaf certificate carries nine extensions, and each is looked up by its OID.
    assertEquals(9, leaf.extensions().length);
    XBasicConstraints bc= (XBasicConstraints)leaf.extension("2.5.29.19");
    assertTrue(bc.isCritical());
    assertFalse(bc.isCA());
    XBasicConstraints caBc= (XBasicConstraints)load("ca.pem").extension("2.5.29.19");
    assertTrue(caBc.isCA());
    assertEquals(3, caBc.pathLimit());
    assertEquals(XKeyUsage.DIGITAL_SIGNATURE|XKeyUsage.KEY_ENCIPHERMENT|XKeyUsage.DECIPHER_ONLY,
      ((XKeyUsage)leaf.extension("2.5.29.15")).keyUsage());
    assertArrayEquals(new String[] {XExtKeyUsage.SERVER_AUTH, XExtKeyUsage.CLIENT_AUTH, "1.2.3.4.5"},
      ((XExtKeyUsage)leaf.extension("2.5.29.37")).keyPurposes());
    // names() returns a flat array that alternates a general-name type constant and its string
    // value; crlIssuer and distPointFullNames use the same layout.
    assertArrayEquals(new Object[] {XAltName.DNS_NAME, "www.example.com", XAltName.RFC822_NAME, "a@example.com",
      XAltName.URI_NAME, "http://example.com/x", XAltName.IPADDR_NAME, "127.0.0.1"},
      ((XAltName)leaf.extension("2.5.29.17")).names());
    XAuthorityInfoAccess aia= (XAuthorityInfoAccess)leaf.extension("1.3.6.1.5.5.7.1.1");
    assertEquals("http://example.com/ca.crt", aia.infoAccess(XAuthorityInfoAccess.CA_ISSUERS));
    assertEquals("http://ocsp.example.com/", aia.infoAccess(XAuthorityInfoAccess.OCSP));
    XCRLDist.Point[] points= ((XCRLDist)leaf.extension("2.5.29.31")).distPoints();
    assertEquals(2, points.length);
    assertArrayEquals(new Object[] {XAltName.DIRECTORY_NAME, "CN=CRL Issuer"}, points[1].crlIssuer());
    // Building the extension again from the parsed points must give exactly the bytes that were
    // read, which proves that encode and decode are inverses.
    assertArrayEquals(leaf.extension("2.5.29.31").encode(), new XCRLDist(false, points).encode());
    assertEquals(XCRLDist.Point.KEY_COMPROMISE|XCRLDist.Point.CA_COMPROMISE, points[0].reasons());
    assertArrayEquals(new Object[] {XAltName.URI_NAME, "http://example.com/c.crl"}, points[0].distPointFullNames());
    XPolicyInfo policies= (XPolicyInfo)leaf.extension("2.5.29.32");
    assertEquals(2, policies.policies());
    assertEquals("1.2.4.5", policies.policy(0));
    // A policy that has no qualifiers yields null rather than an empty array.
    assertNull(policies.qualifiers(0));
    XPolicyInfo.Qualifier[] q= policies.qualifiers(1);
    assertEquals("http://example.com/cps", q[0].cpsUri());
    assertEquals("Explicit Text", q[1].explicitText());
    assertEquals("Org", q[1].noticeOrg());
    assertArrayEquals(new int[] {1, 2, 3}, q[1].noticeNumbers());
    byte[] ski= jdk.getExtensionValue("2.5.29.14");
    // getExtensionValue wraps the extension value in one more OCTET STRING, so skipping its tag
    // and one-byte length leaves the bytes that value() returns.
    assertArrayEquals(Arrays.copyOfRange(ski, 2, ski.length), leaf.extension("2.5.29.14").value());
    assertTrue(leaf.extension("2.5.29.35") instanceof XKeyIdentifier);
  }

  @Test
  void buildExtensionsTheJdkParsesAndTheDecoderReadsBack() throws Exception
  {
    File d= Tools.pki();
    SSLCert leaf= load("leaf.pem");
    // One extension of each buildable kind, including a key identifier taken from the leaf's key
    // and one given as raw bytes.
    Extension[] built= {
      new XBasicConstraints(true, true, 2),
      new XKeyUsage(true, XKeyUsage.KEY_CERT_SIGN|XKeyUsage.CRL_SIGN|XKeyUsage.DECIPHER_ONLY),
      new XExtKeyUsage(false, new String[] {XExtKeyUsage.EMAIL_PROTECTION, XExtKeyUsage.OCSP_SIGNING}),
      new XAltName("2.5.29.17", false, new Object[] {XAltName.DNS_NAME, "a.example.org", XAltName.IPADDR_NAME, "10.1.2.3"}),
      new XCRLDist(false, new XCRLDist.Point[] {new XCRLDist.Point(XCRLDist.Point.SUPERSEDED,
        new Object[] {XAltName.URI_NAME, "http://example.org/c.crl"}, null)}),
      new XPolicyInfo(false, new String[] {"2.5.29.32.0", "1.3.5.9"}, new XPolicyInfo.Qualifier[][] {null,
        {new XPolicyInfo.Qualifier("http://example.org/cps"), new XPolicyInfo.Qualifier("Text", "Org", new int[] {7, 300})}}),
      new XKeyIdentifier(null, leaf),
      new XKeyIdentifier(new byte[] {1, 2, 3, 4}, null, null),
    };
    StringBuilder ext= new StringBuilder("[x]\n");
    for (Extension x : built)
    {
      ASN1[] a= new ASN1[3];
      byte[] enc= x.encode();
      // Splits each encoded extension into its OBJECT IDENTIFIER (tag 06) in a[0], an optional
      // BOOLEAN (tag 01) in a[1], and the OCTET STRING (tag 04) in a[2], so the value can be
      // handed to openssl as raw DER.
      ASN1.scan("30(06[0&o]01?[1&b]04[2])", enc, 0, enc.length, a);
      ext.append(a[0].obj).append('=').append(x.isCritical() ? "critical," : "").append("DER:")
        .append(ASN1.toHex(enc, a[2].beg, a[2].len)).append('\n');
    }
    // Authority information access is written only as openssl config, with an IP address and a
    // directory name, so the decoder is also tested on general-name forms that the built
    // extensions do not use.
    ext.append("authorityInfoAccess=caIssuers;IP:10.1.2.3,OCSP;dirName:dn\n[dn]\nCN=Dir Name\nO=Org\n");
    Files.writeString(new File(d, "built.ext").toPath(), ext);
    // openssl signs the leaf's CSR with the CA key and copies the extensions verbatim, so the JDK
    // parses bytes that came straight from the encoders.
    Tools.run(d, "openssl", "x509", "-req", "-in", "leaf.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "7",
      "-days", "1", "-extfile", "built.ext", "-extensions", "x", "-out", "built.pem");
    X509Certificate jdk= Tools.cert(new File(d, "built.pem"));
    // The JDK prints "Unparseable" for an extension it could not decode, so this fails if any
    // built extension is malformed.
    assertFalse(jdk.toString().contains("Unparseable"), jdk::toString);
    assertEquals(2, jdk.getBasicConstraints());
    assertEquals(List.of("1.3.6.1.5.5.7.3.4", "1.3.6.1.5.5.7.3.9"), jdk.getExtendedKeyUsage());
    // The JDK's key-usage array is indexed by bit: 5 is keyCertSign, 6 is cRLSign, 8 is
    // decipherOnly and 0 is digitalSignature, which must stay clear.
    assertTrue(jdk.getKeyUsage()[5] && jdk.getKeyUsage()[6] && jdk.getKeyUsage()[8] && !jdk.getKeyUsage()[0]);
    // The JDK tags alternative names by general-name number: 2 is a DNS name and 7 an IP address.
    assertEquals("[[2, a.example.org], [7, 10.1.2.3]]", jdk.getSubjectAlternativeNames().toString());
    assertTrue(jdk.toString().contains("http://example.org/c.crl") && jdk.toString().contains("Text"));

    SSLCert cert= new SSLCert(jdk.getEncoded(), "built");
    assertTrue(((XBasicConstraints)cert.extension("2.5.29.19")).isCA());
    assertEquals(2, ((XBasicConstraints)cert.extension("2.5.29.19")).pathLimit());
    assertEquals(XKeyUsage.KEY_CERT_SIGN|XKeyUsage.CRL_SIGN|XKeyUsage.DECIPHER_ONLY, ((XKeyUsage)cert.extension("2.5.29.15")).keyUsage());
    assertTrue(((XExtKeyUsage)cert.extension("2.5.29.37")).keyPurpose(XExtKeyUsage.OCSP_SIGNING));
    assertEquals("10.1.2.3", ((XAltName)cert.extension("2.5.29.17")).name(XAltName.IPADDR_NAME, 0));
    XCRLDist.Point p= ((XCRLDist)cert.extension("2.5.29.31")).distPoints()[0];
    assertEquals(XCRLDist.Point.SUPERSEDED, p.reasons());
    // Index 1 is the URI string, which follows its type constant at index 0.
    assertEquals("http://example.org/c.crl", p.distPointFullNames()[1]);
    XPolicyInfo pi= (XPolicyInfo)cert.extension("2.5.29.32");
    assertEquals("2.5.29.32.0", pi.policy(0));
    assertEquals("http://example.org/cps", pi.qualifiers(1)[0].cpsUri());
    assertArrayEquals(new int[] {7, 300}, pi.qualifiers(1)[1].noticeNumbers());
    // A notice reference needs both an organisation and notice numbers, so leaving out either one
    // is rejected.
    assertThrows(IllegalArgumentException.class, () -> new XPolicyInfo.Qualifier("Text", "Org", null));
    assertThrows(IllegalArgumentException.class, () -> new XPolicyInfo.Qualifier("Text", null, new int[] {7}));
    XAuthorityInfoAccess aia= (XAuthorityInfoAccess)cert.extension("1.3.6.1.5.5.7.1.1");
    assertEquals("10.1.2.3", aia.infoAccess(XAuthorityInfoAccess.CA_ISSUERS));
    // The directory name comes back with its components in the reverse of the order in the config.
    assertEquals("O=Org,CN=Dir Name", aia.infoAccess(XAuthorityInfoAccess.OCSP));
    // Every built extension must reappear byte for byte among the decoded ones after the trip
    // through openssl.
    for (Extension x : built) assertTrue(Arrays.asList(cert.extensions()).stream().anyMatch(y -> Arrays.equals(x.encode(), y.encode())));
    // Extensions compare by content: the same extension from two parses is equal, and two
    // different extensions are not.
    assertTrue(cert.extension("2.5.29.19").equals(new SSLCert(jdk.getEncoded(), "again").extension("2.5.29.19")));
    assertFalse(cert.extension("2.5.29.19").equals(cert.extension("2.5.29.15")));
    // OTHER_NAME takes its content as a hex string, and the full extension encoding is checked
    // against a fixed hex string.
    byte[] otherName= new XAltName("2.5.29.17", false, new Object[] {XAltName.OTHER_NAME, "06032a0304a0030c0178"}).encode();
    assertEquals("30150603551D11040E300CA00A06032A0304A0030C0178", ASN1.toHex(otherName, 0, otherName.length));
  }

  @Test
  void crlRevokesTheListedCertificate() throws Exception
  {
    File d= Tools.pki();
    byte[] der= Files.readAllBytes(new File(d, "crl.der").toPath());
    X509CRL jdk= (X509CRL)java.security.cert.CertificateFactory.getInstance("X.509").generateCRL(new java.io.ByteArrayInputStream(der));
    SSLCRL crl= new SSLCRL(der);
    SSLCert ca= load("ca.pem"), leaf= load("leaf.pem");
    assertEquals(jdk.getThisUpdate(), crl.thisUpdate());
    assertEquals(jdk.getNextUpdate(), crl.nextUpdate());
    assertEquals("Test CA", crl.issuerName().getComponent(SSLName.CN, 0));
    assertTrue(crl.verifySignature(ca));
    assertFalse(crl.verifySignature(leaf));
    assertTrue(ca.validates(leaf, true));
    assertFalse(leaf.isRevoked());
    // Adding a CRL whose signature the CA verifies returns 0 and marks the listed leaf as revoked,
    // while the CA itself stays unrevoked.
    assertEquals(0, ca.addCRL(crl, false, true));
    assertTrue(leaf.isRevoked());
    assertEquals(jdk.getRevokedCertificate(BigInteger.valueOf(4660)).getRevocationDate(), leaf.revokedSince());
    assertFalse(ca.isRevoked());
    // Flipping a bit near the end breaks the CRL signature, so adding it to the leaf, which did
    // not sign it, returns the nonzero code 3.
    der[der.length-5]^= 1;
    assertEquals(3, leaf.addCRL(new SSLCRL(der), false, false));
  }

  @Test
  void rawKeyOperations() throws Exception
  {
    File d= Tools.pki();
    X509Certificate jdk= Tools.cert(new File(d, "leaf.pem"));
    // Passing the PEM key bytes along with the certificate makes an SSLCert of type PRIVATE that
    // can sign and decrypt.
    SSLCert leaf= new SSLCert(jdk.getEncoded(), Tools.pem(new File(d, "leaf.key")), "leaf");
    assertEquals(SSLCert.PRIVATE, leaf.type());
    byte[] data= "signed data".getBytes();
    // The array is indexed by the hash constant itself, so each JDK algorithm name must sit at its
    // constant's value; slots the loop never reads hold null.
    String[] names= {null, "MD5", "SHA1", null, "MD2", "SHA256", "SHA384", "SHA512"};
    for (int h : new int[] {SSLCert.MD2, SSLCert.MD5, SSLCert.SHA1, SSLCert.SHA256, SSLCert.SHA384, SSLCert.SHA512})
    {
      byte[] sig= leaf.generateSignature(data, 0, data.length, h);
      Signature s= Signature.getInstance(names[h] + "withRSA");
      s.initVerify(jdk);
      s.update(data);
      assertTrue(s.verify(sig), names[h]);
      assertTrue(leaf.verifySignature(data, 0, data.length, h, sig, 0, sig.length));
      // Starting the data one byte later changes the digest, so the same signature must fail.
      assertFalse(leaf.verifySignature(data, 1, data.length-1, h, sig, 0, sig.length));
    }
    byte[] iso= leaf.generateSignature(data, 0, data.length, SSLCert.SHA1|SSLCert.ISO9796);
    assertTrue(leaf.verifySignature(data, 0, data.length, SSLCert.SHA1|SSLCert.ISO9796, iso, 0, iso.length));
    // The ISO9796 flag must match on both sides, and a plain SHA1 check rejects an ISO9796
    // signature.
    assertFalse(leaf.verifySignature(data, 0, data.length, SSLCert.SHA1, iso, 0, iso.length));

    // Builds a 1024-bit DSA key under the alias "k", with password "secret", in a keystore made by
    // keytool.
    KeyStore ks= Tools.keytool(d, "DSA", 1024, "CN=dsa");
    X509Certificate dsaJdk= (X509Certificate)ks.getCertificate("k");
    SSLCert dsa= new SSLCert(dsaJdk.getEncoded(), ks.getKey("k", "secret".toCharArray()).getEncoded(), "dsa");
    byte[] sig= dsa.generateSignature(data, 0, data.length, SSLCert.SHA1);
    Signature s= Signature.getInstance("SHA1withDSA");
    s.initVerify(dsaJdk);
    s.update(data);
    assertTrue(s.verify(sig));
    byte[] plain= dsa.generateSignature(data, 0, data.length, SSLCert.SHA1|SSLCert.PLAIN);
    // The PLAIN form is r and s as two 20-byte values, 40 bytes in all, with no DER wrapping.
    assertEquals(40, plain.length);
    assertTrue(dsa.verifySignature(data, 0, data.length, SSLCert.SHA1|SSLCert.PLAIN, plain, 0, 40));
    assertFalse(dsa.verifySignature(data, 0, data.length, SSLCert.SHA1, plain, 0, 40));
    // The 1024-bit DSA key refuses SHA-256 with an SSLRuntimeException.
    assertThrows(SSLRuntimeException.class, () -> dsa.generateSignature(data, 0, data.length, SSLCert.SHA256));

    byte[] enc= leaf.encrypt(SSLCert.PKCS1, null, data, 0, data.length);
    assertArrayEquals(data, leaf.decrypt(SSLCert.PKCS1, null, enc, 0, enc.length));
    // encodePrivateKey yields PKCS#8 that the JDK accepts, and it matches the original key file
    // byte for byte.
    PrivateKey pk= KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(leaf.encodePrivateKey()));
    assertArrayEquals(Tools.pem(new File(d, "leaf.key")), pk.getEncoded());

    byte[] content= "a message that is enveloped for one recipient".getBytes();
    // Loops over every suite constant from RC2_40 to DES3, which must be numbered contiguously.
    for (int suite= SSLCert.RC2_40; suite<=SSLCert.DES3; suite++)
    {
      byte[][] io= new byte[4][];
      // The eight spare bytes leave room for block padding, which makes the envelope length a
      // multiple of 8.
      byte[] buf= Arrays.copyOf(content, content.length+8);
      int len= leaf.generateEnvelope(suite, io, buf, 0, content.length);
      assertEquals(0, len%8);
      assertFalse(Arrays.equals(content, Arrays.copyOf(buf, content.length)));
      int[] status= new int[1];
      // generateEnvelope fills io[0] to io[2], which openEnvelope needs to unwrap the key; it
      // writes the suite into status[0] and decrypts buf in place, returning the plain length.
      int n= leaf.openEnvelope(status, io[0], 0, io[1], 0, io[2], 0, buf, 0, len);
      assertEquals(suite, status[0]);
      assertArrayEquals(content, Arrays.copyOf(buf, n));
    }
  }
}
