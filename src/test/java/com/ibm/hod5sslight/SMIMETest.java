/*
 * Tests the S/MIME and signed-JAR code against the openssl and JDK command-line tools, which all
 * work in one shared temporary directory. The @BeforeAll step builds a CA and two leaf
 * certificates issued by it, writes them as PEM files, and writes TEXT to the file openssl signs
 * and encrypts, so every test relies on those files and on the static certificates. Messages made
 * by SMIME go to openssl to verify or decrypt, and messages made by openssl are read back through
 * SMIME.decode or the SMIME constructor. The mail test adds a local SMTP server and the JAR test
 * adds jarsigner.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 22 and 23: S/MIME messages, checked against Debian's openssl, and JARs signed by jarsigner. */
class SMIMETest
{
  /**
   * Lines end in CRLF, so openssl's verified or decrypted output can be compared byte for byte
   * with TEXT. The line that starts with a dot lets the mail test check that such a line arrives
   * unchanged.
   */
  static final byte[] TEXT= "Content-Type: text/plain\r\n\r\nA message to sign and seal.\r\n.A line that starts with a dot.\r\n".getBytes();

  @TempDir
  static File dir;
  static SSLCert ca, signer, other;

  /**
   * Makes a 1024-bit key pair with algorithm 1 in tk, then a certificate for CN=cn issued by ca
   * and valid over PKITest.VALID, added under the label cn. ca must already be set, so this works
   * only after certificates() has made it.
   */
  static SSLCert leaf(SSLToken tk, String cn)
  {
    SSLCert key= tk.generateKeyPair(1, 1024, null, cn);
    return tk.add(PKI.x509Cert(key, ca, PKI.x500Name("CN=" + cn), null, PKITest.VALID, null, cn), cn);
  }

  /** Writes the certificate as name.pem and its key as name.key. */
  static void files(String name, SSLCert c) throws Exception
  {
    // The PEM armour is the form openssl reads for -signer, -inkey, -recip and -CAfile; only a
    // PRIVATE certificate also gets a .key file.
    Files.writeString(new File(dir, name + ".pem").toPath(), PKI.asciiArmor(c.encode(), "CERTIFICATE"));
    if (c.type() == SSLCert.PRIVATE)
      Files.writeString(new File(dir, name + ".key").toPath(), PKI.asciiArmor(c.encodePrivateKey(), "PRIVATE KEY"));
  }

  static byte[] openssl(String... args) throws Exception
  {
    // The array is one longer than args so that "openssl" can take slot 0, with the arguments
    // shifted into slots 1 onward.
    String[] cmd= new String[args.length+1];
    cmd[0]= "openssl";
    System.arraycopy(args, 0, cmd, 1, args.length);
    return Tools.run(dir, cmd);
  }

  @BeforeAll
  static void certificates() throws Exception
  {
    SSLToken tk= new SSLToken();
    // ca is assigned before leaf() runs because leaf() issues its certificates under it.
    ca= PKITest.ca(tk, 1, "CN=Mail CA");
    signer= leaf(tk, "signer");
    other= leaf(tk, "other");
    files("ca", ca);
    files("signer", signer);
    files("other", other);
    Files.write(new File(dir, "text").toPath(), TEXT);
  }

  @Test
  void signAndVerify() throws Exception
  {
    // Milliseconds are dropped so the signing time can compare equal after encoding, which keeps
    // whole seconds; for example 12345 ms becomes 12000 ms.
    Date at= new Date(System.currentTimeMillis()/1000*1000);
    for (boolean detached : new boolean[] {true, false})
    {
      // The first array names the signers and the second the certificates carried in the message;
      // carrying signer and ca is why addToToken later yields two entries.
      byte[] mime= SMIME.sign(TEXT, new SSLCert[] {signer}, new SSLCert[] {signer, ca}, detached, at);
      Files.write(new File(dir, "signed").toPath(), mime);
      // -purpose any stops openssl from checking the leaf's key usage, so only the chain to ca.pem
      // and the signature are checked.
      openssl("smime", "-verify", "-in", "signed", "-CAfile", "ca.pem", "-purpose", "any", "-out", "verified");
      assertArrayEquals(TEXT, Files.readAllBytes(new File(dir, "verified").toPath()));
      SMIME m= SMIME.decode(mime, null, false);
      assertTrue(m.validFlags[0]);
      assertEquals(at, m.signingTimes[0]);
      assertEquals(SMIME.SHA1, m.digestAlgs[0]);
      assertArrayEquals(TEXT, m.content);
      assertEquals(2, m.addToToken(new SSLToken()).getKeyRing(SSLToken.ALL).length);
      /* a changed byte of the signed text */
      String s= new String(mime, "ISO-8859-1");
      // When detached, the text is plain in the message, so a letter of "sign and seal" has its
      // case flipped by XOR 0x20. When attached, the text is encoded inside the body, so a byte 60
      // characters past the blank line is changed by XOR 0x01. That change can make decoding fail
      // outright rather than the signature check, which is why an exception also counts as
      // invalid.
      int i= detached ? s.indexOf("sign and seal") : s.indexOf("\r\n\r\n") + 60;
      mime[i]^= detached ? 0x20 : 0x01;
      boolean valid;
      try
      {
        valid= SMIME.decode(mime, null, false).validFlags[0];
      }
      catch (SSLRuntimeException e)
      {
        valid= false;
      }
      assertFalse(valid);
    }
    /* signed by openssl, with and without the content attached */
    for (String mode : new String[] {"-nodetach", "-binary"})
    {
      // -nodetach embeds the content in the signature; -binary keeps the detached form and leaves
      // TEXT's bytes as they are, CRLFs included.
      openssl("smime", "-sign", mode, "-md", "sha1", "-in", "text", "-signer", "signer.pem", "-inkey", "signer.key", "-certfile", "ca.pem", "-out", "bysl");
      SMIME m= SMIME.decode(Files.readAllBytes(new File(dir, "bysl").toPath()), null, false);
      assertTrue(m.validFlags[0], mode);
      assertEquals("signer", m.subjects[0].subjectName().getComponent(SSLName.CN, 0));
      // openssl stamps its own clock into the signing time, so only closeness within a minute is
      // checked.
      assertTrue(Math.abs(m.signingTimes[0].getTime() - System.currentTimeMillis()) < 60000);
      assertEquals(SMIME.SHA1, m.digestAlgs[0]);
    }
  }

  @Test
  void envelopeAndOpen() throws Exception
  {
    String[] names= {"rc2-40", "rc2-64", "rc2-128", "des", "des3"};
    int[] algs= {SMIME.RC2_40, SMIME.RC2_64, SMIME.RC2_128, SMIME.DES, SMIME.DES3};
    for (int i= 0; i < algs.length; i++)
    {
      // one has a single recipient for openssl to open; two has both recipients, so each private
      // key is shown to open the same message.
      byte[] one= SMIME.envelope(TEXT, new SSLCert[] {other}, algs[i]), two= SMIME.envelope(TEXT, new SSLCert[] {signer, other}, algs[i]);
      assertArrayEquals(TEXT, new SMIME(two, new SSLCert[] {signer}, false).content, names[i]);
      assertArrayEquals(TEXT, new SMIME(two, new SSLCert[] {other}, false).content, names[i]);
      Files.write(new File(dir, "sealed").toPath(), one);
      // Loading the legacy provider beside the default one gives openssl the RC2 and DES ciphers
      // listed in names.
      openssl("smime", "-decrypt", "-provider", "legacy", "-provider", "default", "-in", "sealed", "-recip", "other.pem", "-inkey", "other.key", "-out", "opened");
      assertArrayEquals(TEXT, Files.readAllBytes(new File(dir, "opened").toPath()), names[i]);
      // openssl encrypts to both certificates; opening the result with signer's key alone checks
      // that the right recipient entry is found.
      openssl("smime", "-encrypt", "-provider", "legacy", "-provider", "default", "-" + names[i], "-in", "text", "-out", "byssl", "signer.pem", "other.pem");
      assertArrayEquals(TEXT, new SMIME(Files.readAllBytes(new File(dir, "byssl").toPath()), new SSLCert[] {signer}, false).content, names[i]);
    }
    // The CA made with algorithm 0 is reduced to its certificate, and using it as a recipient
    // makes envelope throw with reason 1.
    assertEquals(1, assertThrows(SSLRuntimeException.class, () -> SMIME.envelope(TEXT, new SSLCert[] {new SSLCert(PKITest.ca(new SSLToken(), 0, "CN=DSA").encode(), null)}, SMIME.DES3)).reason);
  }

  @Test
  void signSealAndMail() throws Exception
  {
    // encode signs with signer, carries signer and ca, then envelopes the result for other with
    // 3DES. decode with true gives the outer ENVELOPEDDATA object, with the signed inner layer in
    // next.
    byte[] mime= SMIME.encode(TEXT, signer, new SSLCert[] {signer, ca}, other, SMIME.DES3);
    SMIME m= SMIME.decode(mime, new SSLCert[] {other}, true);
    assertEquals(SMIME.ENVELOPEDDATA, m.type);
    assertTrue(m.next.validFlags[0]);
    assertArrayEquals(TEXT, m.next.content);

    /* SMTP on loopback: Debian's aiosmtpd prints what it receives */
    File out= new File(dir, "smtp.out");
    // -n keeps aiosmtpd from switching user and -l sets the listen address. Its output goes to
    // smtp.out, which the loop below reads until the END MESSAGE marker appears.
    Process smtp= new ProcessBuilder("/usr/bin/python3", "-u", "-m", "aiosmtpd", "-n", "-l", "localhost:25")
      .redirectErrorStream(true).redirectOutput(out).start();
    try
    {
      // Waits until port 25 accepts connections, so the mail is not sent before the server is up.
      Tools.listening("localhost", 25);
      byte[] signed= SMIME.sign(TEXT, new SSLCert[] {signer}, null, true);
      SMIME.mail("localhost", "<signer@example.org>", "<other@example.org>", "Subject: signed\r\n", signed);
      String got= "";
      // Polls up to 50 times, 100 ms apart (about 5 seconds), because the server writes its output
      // on its own schedule.
      for (int i= 0; i < 50 && !got.contains("END MESSAGE"); i++, Thread.sleep(100))
        got= Files.readString(out.toPath());
      assertTrue(got.contains("Subject: signed"), got);
      assertTrue(got.contains("\n.A line that starts with a dot."), got);
      // Cuts the message from its Mime-Version header to the end marker and rebuilds CRLF line
      // ends. All line ends are first made LF so that existing CRLFs do not become CR CR LF; for
      // example "a\r\nb\n" becomes "a\nb\n" and then "a\r\nb\r\n".
      String body= got.substring(got.indexOf("Mime-Version"), got.indexOf("------------ END MESSAGE")).replace("\r\n", "\n").replace("\n", "\r\n");
      assertTrue(SMIME.decode(body.getBytes("ISO-8859-1"), new SSLCert[] {signer}, false).validFlags[0]);
    }
    finally
    {
      // Stops the server even when an assertion fails, so port 25 is freed.
      smtp.destroy();
    }
  }

  @Test
  void signedJar() throws Exception
  {
    // Uses the running JDK's own jar and jarsigner.
    String java= System.getProperty("java.home") + "/bin/";
    Files.createDirectories(new File(dir, "jar/pkg").toPath());
    Files.writeString(new File(dir, "jar/pkg/A.txt").toPath(), "first entry");
    // A 70000-byte entry beside the small text entry, so one entry's digest covers data much
    // larger than a single small read.
    Files.write(new File(dir, "jar/pkg/B.bin").toPath(), new byte[70000]);
    Files.createDirectories(new File(dir, "jar/META-INF/services").toPath());
    Files.writeString(new File(dir, "jar/META-INF/services/pkg.A").toPath(), "pkg.B");
    Tools.run(dir, java + "jar", "cf", "app.jar", "-C", "jar", "pkg", "-C", "jar", "META-INF/services");
    // Puts the signer's key and certificate into a PKCS#12 store under the alias "jar" with the
    // password changeit, which jarsigner then opens.
    openssl("pkcs12", "-export", "-in", "signer.pem", "-inkey", "signer.key", "-name", "jar", "-passout", "pass:changeit", "-out", "jar.p12");
    Tools.run(dir, java + "jarsigner", "-keystore", "jar.p12", "-storepass", "changeit", "-digestalg", "SHA1", "-sigalg", "SHA1withRSA",
      "app.jar", "jar");
    /* today's jarsigner names sha1WithRSAEncryption in its SignerInfo, which the code refuses (it reads rsaEncryption or
       id-dsa): the signature block over jarsigner's JAR.SF is made again by openssl */
    Tools.run(dir, java + "jar", "xf", "app.jar", "META-INF/JAR.SF");
    // -noattr leaves out signed attributes, so the signature covers JAR.SF's bytes directly.
    // -binary keeps those bytes unchanged, and -outform DER writes the block file as bare DER.
    openssl("smime", "-sign", "-binary", "-noattr", "-md", "sha1", "-in", "META-INF/JAR.SF", "-signer", "signer.pem", "-inkey", "signer.key",
      "-outform", "DER", "-out", "META-INF/JAR.RSA");
    // jar uf puts the new JAR.RSA into the archive in place of the one jarsigner wrote.
    Tools.run(dir, java + "jar", "uf", "app.jar", "META-INF/JAR.RSA");
    SignedJarInputStream in= new SignedJarInputStream(new FileInputStream(new File(dir, "app.jar")));
    int n= 0;
    // Every entry is read to its end before close(null) checks the signature and returns the
    // signer's certificate.
    for (ZipEntry e; (e= in.getNextEntry()) != null; n++)
      in.readAllBytes();
    // Three entries are counted: pkg/A.txt, pkg/B.bin and META-INF/services/pkg.A. The manifest
    // and signature files are not among them, but another META-INF file is.
    assertEquals(3, n);
    assertEquals("signer", in.close(null).subjectName().getComponent(SSLName.CN, 0));

    /* the same JAR with one entry changed */
    ByteArrayOutputStream changed= new ByteArrayOutputStream();
    // Copies the archive entry by entry into new ZipEntry objects, so the old sizes and CRCs are
    // not kept. Only pkg/A.txt gets new content; the manifest and signature files are copied as
    // they are.
    try (ZipInputStream zin= new ZipInputStream(new FileInputStream(new File(dir, "app.jar"))); ZipOutputStream zout= new ZipOutputStream(changed))
    {
      for (ZipEntry e; (e= zin.getNextEntry()) != null; )
      {
        zout.putNextEntry(new ZipEntry(e.getName()));
        zout.write(e.getName().equals("pkg/A.txt") ? "changed entry".getBytes() : zin.readAllBytes());
      }
    }
    SignedJarInputStream bad= new SignedJarInputStream(new ByteArrayInputStream(changed.toByteArray()));
    while (bad.getNextEntry() != null)
      bad.readAllBytes();
    // With A.txt's content no longer matching its digest, close fails with reason 3.
    assertEquals(3, assertThrows(SSLRuntimeException.class, () -> bad.close(null)).reason);
  }
}
