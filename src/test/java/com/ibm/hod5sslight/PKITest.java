/*
 * Tests names, key pairs, PKCS#10 requests, X.509 certificates, SPKAC, base64 and PEM. Output is
 * checked against the JDK's X.500 and certificate classes and the openssl command line, and
 * openssl output is fed back in. ca builds a self-signed CA that the token tests reuse. VALID runs
 * from one minute before class loading to one day (86400000 ms) after, so certificates made with
 * it are valid while the tests run.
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import javax.security.auth.x500.X500Principal;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 12-13: names, key pairs, PKCS#10 requests, X.509 certificates, SPKAC, base64 and PEM. */
class PKITest
{
  @TempDir
  File dir;

  static final Date[] VALID= {new Date(System.currentTimeMillis()-60000), new Date(System.currentTimeMillis()+86400000L)};

  static X509Certificate jdk(byte[] der) throws Exception
  {
    return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
  }

  /** A self-signed CA of the algorithm (1 RSA, 0 DSA) in a token, as a PRIVATE certificate. */
  static SSLCert ca(SSLToken tk, int alg, String dn)
  {
    SSLCert key= tk.generateKeyPair(alg, 1024, null, "ca-key");
    // Basic constraints with both flags true and a path length of 1; the JDK reads that length
    // back in selfSignedAndIssuedCertificates.
    byte[] ext= new XBasicConstraints(true, true, 1).encode();
    // Serial number 1; with a null issuer the key signs its own certificate.
    SSLCert cert= PKI.x509Cert(key, null, PKI.x500Name(dn), new byte[] {1}, VALID, ext, "ca");
    // Adding the certificate to the token gives back the token's PRIVATE entry for it.
    return tk.add(cert, "ca");
  }

  @Test
  void parseAndFormatNames()
  {
    // The input escapes a comma inside CN, joins two values in one RDN with +, quotes a value that
    // contains a comma and names one attribute by dotted OID.
    String s= "CN=John \\, Smith+UID=jsmith,OU=R\\+D,O=\"Acme, Inc.\",EMAIL=j@acme.example,DC=acme,DC=example,OID.2.5.4.5=42,C=US";
    byte[] der= PKI.x500Name(s);
    assertEquals("CN=John \\, Smith+UID=jsmith,OU=R\\+D,O=Acme\\, Inc.,1.2.840.113549.1.9.1=#160e6a4061636d652e6578616d706c65,"
      + "DC=acme,DC=example,2.5.4.5=#13023432,C=US", new X500Principal(der).getName(X500Principal.RFC2253));
    String back= PKI.x500Name(der, 0);
    assertEquals("CN=John \\, Smith+uid=jsmith,OU=R\\+D,O=Acme\\, Inc.,EMAIL=j@acme.example,DC=acme,DC=example,serialNumber=42,C=US", back);
    // Parsing that output again gives the same DER, so formatting round-trips.
    assertArrayEquals(der, PKI.x500Name(back));
    SSLName name= new SSLName(s);
    // getComponent returns the value unescaped.
    assertEquals("John , Smith", name.getComponent(SSLName.CN, 0));
    assertEquals("j@acme.example", name.getComponent(SSLName.EMAIL, 0));
    assertNull(name.getComponent(SSLName.CN, 1));
    assertTrue(name.equals(new SSLName(der, 0, der.length)));
    // The same DER read at offset 7 of a longer buffer, with -1 as the length, still equals the
    // name.
    assertTrue(name.equals(new SSLName(Tools.concat(new byte[7], der), 7, -1)));
    assertFalse(name.equals(new SSLName("CN=John \\, Smith")));
    assertEquals(back, name.toString());
  }

  @Test
  void nameRulesEscapesEncodingsAndErrors()
  {
    // A leading #, a trailing space and the characters ", ;, <, > and \ are escaped the same way
    // by the library and the JDK.
    String special= "CN=\\#hash\\ ,O=a\\\"b\\;c\\<d\\>e\\\\f";
    byte[] der= PKI.x500Name(special);
    assertEquals(special, PKI.x500Name(der, 0));
    assertEquals(special, new X500Principal(der).getName());
    /* the value's string type: PrintableString by default, UTF8String when needed, or as the properties say */
    assertEquals(0x13, PKI.x500Name("CN=plain")[11]);
    assertEquals(0x0C, PKI.x500Name("CN=caf\u00e9")[11]);
    Properties p= new Properties();
    // The CN type is set with a literal key and the O type with PKI's prefix and a lower-case
    // attribute name.
    p.setProperty("sslite.pkcs10.CN", "BMPString");
    p.setProperty(PKI.PKCS10_ENCODING_PROP_PREFIX + "o", "UTF8String");
    byte[] typed= PKI.x500Name("CN=ab,O=cd", p);
    assertEquals("CN=ab,O=cd", new X500Principal(typed).getName());
    // DER holds the RDNs in reverse of the string's order, so O comes first with its value at byte
    // 11, UTF8String of length 2. CN's BMPString ends the name: tag, length 4, and two bytes for
    // each character.
    assertEquals("1E0400610062", ASN1.toHex(typed, typed.length-6, 6));
    assertEquals("0C026364", ASN1.toHex(typed, 11, 4));
    // Malformed inputs: no "=", no type, an unknown type, a trailing comma, an odd number of hex
    // digits and an unterminated quote.
    for (String bad : new String[] {"CN", "=x", "XX=1", "CN=a,", "CN=#ABC", "CN=\"open"})
      assertThrows(IllegalArgumentException.class, () -> PKI.x500Name(bad), bad);
  }

  @Test
  void keyPairsAndCertificateRequests() throws Exception
  {
    SSLToken tk= new SSLToken();
    for (int alg : new int[] {1, 0})
    {
      SSLCert key= tk.generateKeyPair(alg, 1024, null, "k" + alg);
      assertEquals(alg, key.keyAlgorithm());
      byte[] rdn= PKI.x500Name("CN=request,O=Test");
      // RSA requests use the default digest, and the DSA request passes SHA-1 explicitly.
      byte[] csr= alg==1 ? PKI.pkcs10(key, rdn, null) : PKI.pkcs10(key, rdn, null, SSLCert.SHA1);
      File f= new File(dir, "csr" + alg);
      Files.write(f.toPath(), csr);
      // openssl checks the request's signature and prints its subject.
      String out= new String(Tools.run(dir, "openssl", "req", "-inform", "DER", "-in", f.getPath(), "-verify", "-noout", "-subject"));
      assertTrue(out.contains("CN = request"), out);
      // Raw DER, base64 text, a PEM string and the same PEM as bytes must all give the same
      // subject and key.
      for (Object in : new Object[] {csr, PKI.base64(csr), PKI.asciiArmor(csr, "CERTIFICATE REQUEST"),
        PKI.asciiArmor(csr, "CERTIFICATE REQUEST").getBytes(StandardCharsets.ISO_8859_1)})
      {
        Object[] res= PKI.verifyCertRequest(in);
        assertArrayEquals(rdn, (byte[])res[0]);
        assertArrayEquals(key.encodePublicKey(), ((SSLCert)res[1]).encode());
      }
      // Flipping one bit near the end, inside the signature, makes verification fail with reason
      // 3.
      csr[csr.length-10]^= 1;
      assertEquals(3, assertThrows(SSLRuntimeException.class, () -> PKI.verifyCertRequest(csr)).reason);
    }
    for (String md : new String[] {"-sha384", "-sha512"})
    {
      // Requests that openssl signs with SHA-384 and SHA-512 must verify too.
      Tools.run(dir, "openssl", "req", "-new", "-newkey", "rsa:1024", "-nodes", "-keyout", "k.pem", "-subj", "/CN=" + md, md, "-outform", "DER", "-out", "r.der");
      Object[] res= PKI.verifyCertRequest(Files.readAllBytes(new File(dir, "r.der").toPath()));
      assertEquals("CN=" + md, new X500Principal((byte[])res[0]).getName());
    }
  }

  @Test
  void selfSignedAndIssuedCertificates() throws Exception
  {
    for (int alg : new int[] {1, 0})
    {
      SSLToken tk= new SSLToken();
      SSLCert ca= ca(tk, alg, "CN=Root " + alg + ",O=Test");
      assertEquals(SSLCert.PRIVATE, ca.type());
      X509Certificate jdkCa= jdk(ca.encode());
      jdkCa.verify(jdkCa.getPublicKey());
      assertEquals(1, jdkCa.getBasicConstraints());
      assertTrue(ca.validates(ca, true));

      SSLCert key= tk.generateKeyPair(1, 1024, null, "leaf");
      SSLCert leaf= PKI.x509Cert(key, ca, PKI.x500Name("CN=leaf"), null, VALID, null, "leaf");
      X509Certificate jdkLeaf= jdk(leaf.encode());
      jdkLeaf.verify(jdkCa.getPublicKey());
      assertEquals(jdkCa.getSubjectX500Principal(), jdkLeaf.getIssuerX500Principal());
      // Without extensions the leaf is a version 1 certificate.
      assertEquals(1, jdkLeaf.getVersion());
      assertTrue(ca.validates(new SSLCert(leaf.encode(), "copy"), true));

      byte[] ext= new XKeyUsage(true, XKeyUsage.DIGITAL_SIGNATURE).encode();
      // The serial bytes 00 00 80 01 lose their leading zeros and read as 0x8001 = 32769; the
      // extension makes it version 3.
      SSLCert withExt= PKI.x509Cert(tk.generateKeyPair(1, 1024, null, "x"), ca, PKI.x500Name("CN=x"), new byte[] {0, 0, (byte)0x80, 1}, VALID, ext, "x");
      X509Certificate jdkExt= jdk(withExt.encode());
      jdkExt.verify(jdkCa.getPublicKey());
      assertEquals(3, jdkExt.getVersion());
      assertEquals(32769, jdkExt.getSerialNumber().intValue());
      assertTrue(jdkExt.getKeyUsage()[0]);
      // The bytes 80 01 give the same 32769, so a serial with its top bit set is still taken as
      // positive.
      SSLCert highSerial= PKI.x509Cert(key, ca, PKI.x500Name("CN=y"), new byte[] {(byte)0x80, 1}, VALID, null, "y");
      assertEquals(32769, jdk(highSerial.encode()).getSerialNumber().intValue());
    }
  }

  @Test
  void spkacFindX509Base64AndArmour() throws Exception
  {
    SSLToken tk= new SSLToken();
    SSLCert ca= ca(tk, 1, "CN=Blob CA");
    SSLCert key= tk.generateKeyPair(1, 1024, null, "s");
    byte[] spkac= PKI.spkac(key, "challenge".getBytes());
    Object[] res= PKI.verifyCertRequest(spkac);
    // The challenge comes back as element 2 of the result.
    assertArrayEquals("challenge".getBytes(), (byte[])res[2]);
    assertArrayEquals(key.encodePublicKey(), ((SSLCert)res[1]).encode());
    // openssl spkac reads a file of SPKAC= lines.
    Files.writeString(new File(dir, "spkac").toPath(), "SPKAC=" + PKI.base64(spkac) + "\n");
    assertTrue(new String(Tools.run(dir, "openssl", "spkac", "-in", "spkac", "-verify", "-noout")).contains("Signature OK"));

    byte[] data= new byte[300];
    new java.util.Random(1).nextBytes(data);
    // Lengths 300, 299, 298 and 297 leave remainders 0, 2, 1 and 0 modulo 3, which covers every
    // base64 padding case.
    for (int n= 0; n<4; n++)
    {
      byte[] part= Arrays.copyOf(data, data.length-n);
      String b64= PKI.base64(part);
      assertEquals(Base64.getEncoder().encodeToString(part), b64);
      assertArrayEquals(part, PKI.base64(b64));
    }
    // Three characters are not a whole base64 group of four, so decoding fails.
    assertThrows(IllegalArgumentException.class, () -> PKI.base64("abc"));

    String pem= PKI.asciiArmor(ca.encode(), "CERTIFICATE");
    Files.writeString(new File(dir, "ca.pem").toPath(), pem);
    assertTrue(new String(Tools.run(dir, "openssl", "x509", "-in", "ca.pem", "-noout", "-subject")).contains("CN = Blob CA"));
    int[] pos= new int[3];
    // pos receives offsets into the text, and pos[1] to pos[2] bound the armour's label.
    assertArrayEquals(ca.encode(), PKI.asciiArmor(pem.getBytes(), 0, pos));
    assertEquals("CERTIFICATE", pem.substring(pos[1], pos[2]));

    SSLCert leaf= PKI.x509Cert(key, ca, PKI.x500Name("CN=s"), null, VALID, null, "s");
    byte[] crl= Files.readAllBytes(new File(Tools.pki(), "crl.der").toPath());
    // Text around a certificate, a CRL and a second certificate.
    byte[] blob= ("text before\n" + pem + PKI.asciiArmor(crl, "X509 CRL") + PKI.asciiArmor(leaf.encode(), "CERTIFICATE") + "after\n").getBytes();
    Object[] found= PKI.findX509(blob);
    assertTrue(found[1] instanceof SSLCRL, Arrays.toString(found));
    // certReqReply returns the two certificates in order and skips the CRL and the text. A single
    // DER certificate gives one, and text without any gives null.
    SSLCert[] certs= PKI.certReqReply(blob);
    assertEquals(2, certs.length);
    assertTrue(certs[0].equals(new SSLCert(ca.encode(), null)));
    assertTrue(certs[1].equals(leaf));
    assertEquals(1, PKI.certReqReply(leaf.encode()).length);
    assertNull(PKI.certReqReply("no certificates".getBytes()));
  }
}
