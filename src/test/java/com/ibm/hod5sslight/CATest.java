/*
 * Runs the certification authority end to end in a temporary directory, cross-checked against the
 * JDK's certificate and CRL parsers and the openssl command line. A single root CA is opened
 * before all tests and closed after them. Several tests issue and revoke under it, so they share
 * its serial numbers and CRLs. Other tests open CAs of their own in subdirectories, each with its
 * own log file, and close them before returning. The final test drives TL directly with log
 * records built by hand.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 24-29: the certification authority, each on a base directory of its own. */
class CATest
{
  /**
   * Every CA here appends its activeSpan and maxValiditySpan lines. The trailing empty element
   * makes the joined text end in a newline, so appended lines start on a line of their own.
   */
  static final String POLICY= String.join("\n", "version=1.0", "keyLength=512", "issuerNameTemplate=cn=Test CA [###], o=Test, c=US",
    "caExtensions=300F0603551D130101FF040530030101FF300E0603551D0F0101FF040403020106",
    "crlInterval=1d", "maintenanceInterval=1d", "purgeRASpan=30d", "repeatReqSpan=1H", "issueRecoverSpan=1d", "");

  @TempDir
  static File dir;
  static CA root;
  static SSLCert rootCert;

  /**
   * Passing the CA itself as superior makes it a self-signed root. The base directory is created
   * before init, and the log sits beside it as name + ".log".
   */
  static CA open(String name, CA superior, String password, String policy) throws Exception
  {
    File base= new File(dir, name);
    base.mkdirs();
    CA ca= new CA();
    ca.logFile= new File(dir, name + ".log").getPath();
    return ca.init(name, superior == null ? ca : superior, password, base.getPath(), policy);
  }

  @BeforeAll
  static void shared() throws Exception
  {
    // The root allows three years, which is what a subordinate may be issued under it.
    root= open("root", null, "secret", POLICY + "activeSpan=1y\nmaxValiditySpan=3y");
    rootCert= root.caPrivateCerts()[0];
  }

  @AfterAll
  static void closeShared()
  {
    root.close();
  }

  static X509Certificate jdk(byte[] der) throws Exception
  {
    return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
  }

  static X509CRL crl(byte[] der) throws Exception
  {
    return (X509CRL)CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
  }

  /** Issues a certificate for a new key from a PKCS#10 request made by PKI. */
  static SSLCert issue(CA ca, String dn, String unique) throws Exception
  {
    // The two results of verifyCertRequest go straight into issueCert. The issuance password is
    // "pw", which revokeCert later checks. A null unique name passes 0 in place of a name hash.
    SSLCert key= new SSLToken().generateKeyPair(1, 512, null, null);
    Object[] r= PKI.verifyCertRequest(PKI.pkcs10(key, PKI.x500Name(dn), null));
    return ca.issueCert(0, null, (byte[])r[0], CA.encodePassword("pw"), null, (SSLCert)r[1], null, unique == null ? 0 : CA.hashUniqueName(unique));
  }

  static int serial(SSLCert c)
  {
    return CA.getSerialNumber(c);
  }

  static File pem(String name, byte[] der) throws Exception
  {
    File f= new File(dir, name);
    // openssl reads the PEM text written here.
    Files.writeString(f.toPath(), PKI.asciiArmor(der, "CERTIFICATE"));
    return f;
  }

  @Test
  void rootSubordinateDsaAndReopen() throws Exception
  {
    CA sub= open("sub", root, "subpw", POLICY + "activeSpan=1y\nmaxValiditySpan=1y");
    SSLCert subCert= sub.caPrivateCerts()[0];
    assertTrue(rootCert.validates(subCert, true));
    jdk(subCert.encode()).verify(jdk(rootCert.encode()).getPublicKey());
    assertSame(root, sub.superiorCA());
    assertTrue(Arrays.asList(root.subordinateCAs()).contains(sub));
    assertTrue(jdk(subCert.encode()).getBasicConstraints() >= 0);
    sub.close();
    assertTrue(sub.isClosed());
    /* a failed init closes the CA, which leaves its superior and can be initialized again */
    CA again= new CA();
    again.logFile= new File(dir, "sub.log").getPath();
    String base= new File(dir, "sub").getPath();
    // Reusing the same object after the failed init shows that the failure left it fit to be
    // initialized again.
    assertThrows(Exception.class, () -> again.init("sub", root, "wrong", base, POLICY + "activeSpan=1y\nmaxValiditySpan=1y"));
    assertFalse(Arrays.asList(root.subordinateCAs()).contains(again));
    sub= again.init("sub", root, "subpw", base, POLICY + "activeSpan=1y\nmaxValiditySpan=1y");
    // Reopening with the right password finds the certificate already stored rather than making a
    // new one.
    assertArrayEquals(subCert.encode(), sub.caPrivateCerts()[0].encode());
    /* the superior refuses a rollover past its own validity: the sub CA keeps its key and issues */
    sub.setPolicy(POLICY + "activeSpan=3y\nmaxValiditySpan=3y");
    assertEquals(31, assertThrows(SSLRuntimeException.class, sub::retireCACert).reason);
    // The one-year policy is put back before issuing, so issuance runs under the key that was
    // kept.
    sub.setPolicy(POLICY + "activeSpan=1y\nmaxValiditySpan=1y");
    jdk(issue(sub, "CN=after a refused rollover", null).encode()).verify(jdk(subCert.encode()).getPublicKey());
    sub.close();

    CA dsa= open("dsa", null, "pw", POLICY + "keyAlg=DSA\nkeyLength=1024\nactiveSpan=1y\nmaxValiditySpan=1y");
    SSLCert dsaCert= dsa.caPrivateCerts()[0];
    assertEquals(SSLCert.DSA, dsaCert.alg);
    jdk(issue(dsa, "CN=under dsa", null).encode()).verify(jdk(dsaCert.encode()).getPublicKey());
    dsa.close();
    // The DSA CA is reopened, and its latest CRL still verifies under the first certificate's key,
    // so the key persisted across close.
    dsa= open("dsa", null, "pw", POLICY + "keyAlg=DSA\nkeyLength=1024\nactiveSpan=1y\nmaxValiditySpan=1y");
    crl(dsa.getLatestCRL(dsa.caPrivateCerts()[0])).verify(jdk(dsaCert.encode()).getPublicKey());
    dsa.close();
  }

  @Test
  void issueFromRequests() throws Exception
  {
    SSLCert key= new SSLToken().generateKeyPair(1, 512, null, null);
    byte[] csr= PKI.pkcs10(key, PKI.x500Name("CN=alice,O=Test,C=US"), null);
    Object[] r= PKI.verifyCertRequest(csr);
    SSLCert alice= root.issueCert(0, null, (byte[])r[0], CA.encodePassword("pw"), null, (SSLCert)r[1], null, CA.hashUniqueName("alice"));
    jdk(alice.encode()).verify(jdk(rootCert.encode()).getPublicKey());
    assertEquals("CN=alice,O=Test,C=US", jdk(alice.encode()).getSubjectX500Principal().getName());
    /* the same request again within issueRecoverSpan gives the same certificate */
    assertArrayEquals(alice.encode(), root.issueCert(0, null, (byte[])r[0], null, null, (SSLCert)r[1], null, CA.hashUniqueName("alice")).encode());
    /* the same key under another name, and the same name for another key */
    assertEquals(28, assertThrows(SSLRuntimeException.class,
      () -> root.issueCert(0, null, (byte[])r[0], null, null, (SSLCert)r[1], null, CA.hashUniqueName("bob"))).reason);
    // A fresh key under the unique name "alice" is refused with reason 27.
    assertEquals(27, assertThrows(SSLRuntimeException.class, () -> issue(root, "CN=alice again", "alice")).reason);

    File pki= Tools.pki();
    Object[] o= PKI.verifyCertRequest(Files.readAllBytes(new File(pki, "leaf.csr").toPath()));
    // The request here is made outside this code, and no unique name is given.
    SSLCert leaf= root.issueCert(0, null, (byte[])o[0], null, null, (SSLCert)o[1], null, 0);
    pem("root.pem", rootCert.encode());
    String out= new String(Tools.run(dir, "openssl", "verify", "-CAfile", "root.pem", pem("leaf.pem", leaf.encode()).getPath()));
    assertTrue(out.contains(": OK"), out);
    assertArrayEquals(leaf.encode(), root.getCE(serial(leaf)).getCert());
  }

  @Test
  void revokeHoldReleaseAndCRLs() throws Exception
  {
    SSLCert a= issue(root, "CN=revoked", null), b= issue(root, "CN=held", null), d= issue(root, "CN=revoked at once", null);
    // The password checked is the one given at issuance; a wrong one yields reason 30.
    assertEquals(30, assertThrows(SSLRuntimeException.class, () -> root.revokeCert(serial(a), CA.KEY_COMPROMISE, "wrong".getBytes())).reason);
    root.revokeCert(serial(a), CA.KEY_COMPROMISE, "pw".getBytes());
    // Certificate b is put on hold with flags 5, which can be undone later, unlike a's key
    // compromise.
    root.getCE(serial(b)).modify(5, CA.CERTIFICATE_HOLD, System.currentTimeMillis(), 5, null, null);
    assertEquals(5, root.getCE(serial(b)).flags);
    // Revoking an already revoked certificate yields 25, and the unknown reason code 7 yields 1.
    assertEquals(25, assertThrows(SSLRuntimeException.class, () -> root.revokeCert(serial(a), CA.KEY_COMPROMISE, null)).reason);
    assertEquals(1, assertThrows(SSLRuntimeException.class, () -> root.revokeCert(serial(a), 7, null)).reason);
    /* the CRL starts 1 ms into a 16 ms step of a new second, and d is revoked at once after it */
    for (long t= System.currentTimeMillis(), s= t/1000; t/1000 == s || t%16 != 1; t= System.currentTimeMillis());
    root.issueCRLs();
    root.revokeCert(serial(d), CA.KEY_COMPROMISE, null);
    X509CRL full= crl(root.getLatestCRL(rootCert));
    full.verify(jdk(rootCert.encode()).getPublicKey());
    assertTrue(full.isRevoked(jdk(a.encode())));
    assertTrue(full.isRevoked(jdk(b.encode())));
    // A certificate rebuilt from a's encoding is judged against the CRL by validates, which throws
    // CERT_REVOKED and marks it revoked.
    SSLCert seen= new SSLCert(a.encode(), null);
    assertEquals(SSLRuntimeException.CERT_REVOKED, assertThrows(SSLRuntimeException.class, () -> rootCert.validates(seen, true)).reason);
    assertTrue(seen.isRevoked());

    // A key compromise cannot be taken off the CRL, but b's hold can.
    assertEquals(25, assertThrows(SSLRuntimeException.class, () -> root.revokeCert(serial(a), CA.REMOVE_FROM_CRL, null)).reason);
    root.revokeCert(serial(b), CA.REMOVE_FROM_CRL, null);
    SSLCert c= issue(root, "CN=revoked later", null);
    root.revokeCert(serial(c), CA.KEY_COMPROMISE, null);
    root.issueCRLs();
    /* the full CRL lists every revocation, the delta only those since the last CRL */
    full= crl(root.getLatestCRL(rootCert));
    // The delta holds c, revoked since the second CRL, and d, revoked just after the first. It
    // does not hold a, which was already in the earlier CRL.
    X509CRL delta= crl(root.getDeltaCRL(rootCert, 0));
    delta.verify(jdk(rootCert.encode()).getPublicKey());
    assertTrue(full.isRevoked(jdk(a.encode())) && full.isRevoked(jdk(c.encode())));
    assertFalse(full.isRevoked(jdk(b.encode())));
    assertTrue(delta.isRevoked(jdk(c.encode())) && delta.isRevoked(jdk(d.encode())));
    assertFalse(delta.isRevoked(jdk(a.encode())));
    /* a PKCS#7 bundle keeps both CRLs of its last certificate */
    SSLPKCS7Token bundle= new SSLPKCS7Token();
    bundle.add(new SSLCert(rootCert.encode(), null), "root");
    bundle.addCRL(new SSLCRL(root.getDeltaCRL(rootCert, 0)), true);
    bundle.addCRL(new SSLCRL(root.getLatestCRL(rootCert)), true);
    // Both CRLs, delta and full, end up in the encoded bundle.
    assertEquals(2, CertificateFactory.getInstance("X.509").generateCRLs(new ByteArrayInputStream(bundle.encode())).size());
  }

  @Test
  void exportFormats() throws Exception
  {
    SSLCert c= issue(root, "CN=exported", null);
    assertArrayEquals(c.encode(), root.encodeCert(serial(c), CA.DER_CERT));
    // The single-certificate form holds only the leaf, and the chain adds the root. Only the
    // chain-with-CRLs form carries one CRL.
    int[] certs= {1, 2, 2}, crls= {0, 0, 1};
    int[] formats= {CA.PKCS7_CERT, CA.PKCS7_CHAIN, CA.PKCS7_CHAIN_WITH_CRLS};
    for (int i= 0; i < formats.length; i++)
    {
      File p7= new File(dir, "c" + i + ".p7");
      Files.write(p7.toPath(), root.encodeCert(serial(c), formats[i]));
      String out= new String(Tools.run(dir, "openssl", "pkcs7", "-inform", "DER", "-in", p7.getPath(), "-print_certs"));
      // Splitting on a marker gives one more piece than it has occurrences, hence the -1.
      assertEquals(certs[i], out.split("BEGIN CERTIFICATE").length-1, out);
      assertEquals(crls[i], out.split("BEGIN X509 CRL").length-1, out);
    }
    Files.write(new File(dir, "ca.p7").toPath(), root.encodeCACert(rootCert, CA.PKCS7_CERT));
    assertTrue(new String(Tools.run(dir, "openssl", "pkcs7", "-inform", "DER", "-in", "ca.p7", "-print_certs")).contains("Test CA"));
  }

  @Test
  void queryTheDirectory() throws Exception
  {
    SSLCert one= issue(root, "CN=query one,O=Q", null), two= issue(root, "CN=query two,O=Q", null);
    Object[] q= root.query("(&(cn=query*)(serialnumber>=" + serial(one) + "))");
    assertEquals(2, root.numberOfMatches(q));
    // Matches are walked downward. Passing one less than the last serial returned steps to the
    // next lower match, and -1 means none remain.
    assertEquals(serial(two), root.getNextMatch(q, Integer.MAX_VALUE));
    assertEquals(serial(one), root.getNextMatch(q, serial(two)-1));
    assertEquals(-1, root.getNextMatch(q, serial(one)-1));
    assertEquals(1, root.numberOfMatches(root.query("(&(o=Q)(!(cn=*one)))")));
    // Negation matches every certificate that has a cn except the one named.
    assertEquals(root.numberOfMatches(root.query("(cn=*)")) - 1, root.numberOfMatches(root.query("(!(cn=query one))")));
    assertEquals(2, root.numberOfMatches(root.query("(|(cn=query one)(cn=query two))")));
    // No certificate starts an hour from now.
    assertEquals(0, root.numberOfMatches(root.query("(&(cn=query*)(notbefore>=" + (System.currentTimeMillis()+3600000) + "))")));
    assertArrayEquals(two.encode(), root.getCE(serial(two)).getCert());
    // A substring pattern is anchored at the start, and these cn values begin with "query".
    assertEquals(0, root.numberOfMatches(root.query("(&(o=Q)(cn=one*))")));
    /* attribute names given in lower case match without regard to case */
    Object[] r= PKI.verifyCertRequest(PKI.pkcs10(new SSLToken().generateKeyPair(1, 512, null, null), PKI.x500Name("CN=query three"), null));
    root.issueCert(0, "cn=query three,o=Q", (byte[])r[0], null, null, (SSLCert)r[1], null, 0);
    assertEquals(1, root.numberOfMatches(root.query("(&(o=Q)(cn=QUERY THREE))")));
    /* a batch whose second certificate fails leaves no entry behind */
    Directory d= root.caKeys[0].directory;
    int csn= d.getCSN();
    CE good= d.newCE(), bad= d.newCE();
    good.attributes= good.password= bad.attributes= bad.password= new byte[0];
    good.cert= one.encode();
    assertThrows(NullPointerException.class, () -> d.addCerts(csn, new CE[] {good, bad}));
    assertEquals(csn, d.getCSN());
  }

  @Test
  void aFailingEventLeavesTheEventLoopRunning() throws Exception
  {
    CountDownLatch first= new CountDownLatch(1), second= new CountDownLatch(1);
    // The first event check throws, and the second counts down. The second latch can only fall if
    // the event loop survived the exception.
    CA ca= new CA() {
      protected void checkEvents()
      {
        if (first.getCount() == 0)
          second.countDown();
        else
        {
          first.countDown();
          throw new IllegalStateException("a failing event");
        }
      }
    };
    ca.logFile= new File(dir, "events.log").getPath();
    new File(dir, "events").mkdirs();
    ca.init("events", ca, "pw", new File(dir, "events").getPath(), POLICY + "activeSpan=1y\nmaxValiditySpan=1y");
    // addEvent triggers the failing check, and setEvent then schedules the one that proves the
    // loop still runs.
    ca.addEvent(System.currentTimeMillis());
    assertTrue(first.await(20, TimeUnit.SECONDS));
    ca.setEvent(System.currentTimeMillis());
    assertTrue(second.await(20, TimeUnit.SECONDS));
    ca.close();
  }

  @Test
  void requestRegistry() throws Exception
  {
    // purgeRASpan of one second lets the purge below act after a short sleep.
    CA ca= open("ra", null, "pw", POLICY + "activeSpan=1y\nmaxValiditySpan=1y\npurgeRASpan=1S");
    SSLCert c= issue(ca, "CN=unconfirmed", null);
    CRE r= ca.updateRequest(null, "bob", "P", "first".getBytes(), 0, 0);
    // The last-modified stamp 1 does not match the record's, so the update is refused with reason
    // 24.
    assertEquals(24, assertThrows(SSLRuntimeException.class, () -> ca.updateRequest(r.getID(), "bob", "P", "lost".getBytes(), 0, 1)).reason);
    // The correct stamp moves bob's request to state Q, carrying serial 7.
    CRE r2= ca.updateRequest(r.getID(), "bob", "Q", "second".getBytes(), 7, r.getLastModified());
    // This request is tied to certificate c through c's serial.
    CRE i= ca.updateRequest(null, "eve", "I", "issued".getBytes(), serial(c), 0);
    ca.updateRequest(null, "eve", "D", "gone".getBytes(), 0, 0);
    CRE d= ca.listPendingRequests("eve", "D")[0];
    // Updating with null data deletes the record, as the empty list after reopening shows.
    ca.updateRequest(d.getID(), "eve", "D", null, 0, d.getLastModified());
    ca.close();
    /* an unreadable record is dropped at the start */
    File broken= new File(dir, "ra/ra/broken");
    Files.write(broken.toPath(), new byte[] {0, 9, 'x'});

    CA again= open("ra", null, "pw", POLICY + "activeSpan=1y\nmaxValiditySpan=1y\npurgeRASpan=1S");
    assertFalse(broken.exists());
    assertEquals("second", new String(again.retrieveRequest(r2.getID()).getData()));
    assertEquals(7, again.retrieveRequest(r2.getID()).getCertSerial());
    // Bob's only request is now in state Q, so the state P finds nothing.
    assertEquals(1, again.listPendingRequests("bob", null).length);
    assertEquals(0, again.listPendingRequests("bob", "P").length);
    assertEquals(0, again.listPendingRequests("eve", "D").length);
    Thread.sleep(1500);
    again.purgeRA();
    // Purging drops the request tied to c once the span has passed. c is revoked with it, while r2
    // without a serial stays.
    assertNull(again.retrieveRequest(i.getID()));
    assertNotNull(again.retrieveRequest(r2.getID()));
    assertTrue(again.getCE(serial(c)).revocationTime() != 0);
    again.close();
  }

  @Test
  void rolloverMaintenancePurgeAndToken() throws Exception
  {
    // Keys stay active for 2 s and issue for at most 1 s more. dblogs=keep keeps rotated database
    // logs.
    String policy= POLICY + "activeSpan=2S\nmaxValiditySpan=1S\ndblogs=keep";
    CA ca= open("roll", null, "old", policy);
    SSLCert first= ca.caPrivateCerts()[0];
    int before= serial(issue(ca, "CN=before", null));
    ca.retireCACert();
    // After retiring, the new key comes first and the old one is still listed.
    assertEquals(2, ca.caPrivateCerts().length);
    assertFalse(Arrays.equals(first.encode(), ca.caPrivateCerts()[0].encode()));
    SSLCert after= issue(ca, "CN=after", null);
    assertTrue(serial(after) > before);
    // The certificate issued under the old key is still on record.
    assertNotNull(ca.getCE(before).getCert());
    jdk(after.encode()).verify(jdk(ca.caPrivateCerts()[0].encode()).getPublicKey());

    File base= new File(dir, "roll");
    String label= first.label();
    // The old key's database log must be non-empty or already rotated.
    assertTrue(new File(base, label + "c.log").length() > 0 || base.list((d, n) -> n.startsWith(label + "c.log.")).length > 0);
    // Maintenance empties the current log and leaves at least one rotated copy.
    ca.doMaintenance();
    assertEquals(0, new File(base, label + "c.log").length());
    assertTrue(base.list((d, n) -> n.startsWith(label + "c.log.")).length > 0);

    /* the first key expires after 3 s and is purged with its database */
    Thread.sleep(3500);
    ca.purgeCA();
    assertFalse(Arrays.stream(ca.caPrivateCerts()).anyMatch(k -> Arrays.equals(first.encode(), k.encode())));
    assertFalse(new File(base, label + "a.cdb").exists());

    // The token is re-protected with "new", so reopening with "old" must fail.
    ca.changeTokenParam("new");
    ca.log(0, "logged line");
    assertTrue(Files.readString(new File(ca.logFile).toPath()).contains("logged line"));
    ca.close();
    assertThrows(Exception.class, () -> open("roll", null, "old", policy));
    open("roll", null, "new", policy).close();
  }

  @Test
  void policyRules() throws Exception
  {
    // The last entry has a valid line before the bad one. The unchanged keyLength of 512 shows
    // that a rejected policy applies none of its lines.
    for (String bad : new String[] {"keyLength=256", "keyAlg=EC", "activeSpan=1x", "activeSpan= 1y", "version=2.0", "unknown=1",
      "caExtensions=300", "dblogs=sometimes", "keyLength=2048\nbogus=1"})
      assertEquals(2, assertThrows(SSLRuntimeException.class, () -> root.setPolicy(bad)).reason, bad);
    assertEquals(512, root.keyLength);
    // Comment lines, CRLF endings and blank lines are all accepted.
    root.setPolicy("# comment\r\n\r\nkeyLength=1024\r\n");
    assertEquals(1024, root.keyLength);
    // The shared root's key length is restored for the tests that follow.
    root.setPolicy("keyLength=512");
  }

  /** A log record of TL's format: actions (offset, bytes), then a commit with the CRC-32 unless torn. */
  static byte[] group(boolean commit, Object... actions) throws Exception
  {
    java.io.ByteArrayOutputStream g= new java.io.ByteArrayOutputStream();
    for (int i= 0; i < actions.length; i+= 2)
    {
      byte[] b= (byte[])actions[i+1], head= new byte[13];
      head[0]= 1;
      TL.wrN((Long)actions[i], head, 1, 8);
      TL.wrN(b.length, head, 9, 4);
      g.write(head);
      g.write(b);
    }
    CRC32 crc= new CRC32();
    crc.update(g.toByteArray());
    byte[] end= new byte[5];
    end[0]= 2;
    TL.wrN(crc.getValue(), end, 1, 4);
    if (commit)
      g.write(end);
    return g.toByteArray();
  }

  @Test
  void transactionLog() throws Exception
  {
    File db= new File(dir, "t.db"), log= new File(dir, "t.log");
    Files.write(db.toPath(), "0123456789".getBytes());
    /* a committed group and an unfinished one: the first is replayed whole, the second not at all */
    Files.write(log.toPath(), Tools.concat(group(true, 2L, "ab".getBytes(), 10L, "XY".getBytes()), group(false, 0L, "zz".getBytes())));
    // Opening replays the log and then empties it.
    TL tl= new TL(null, db.getPath(), dir + "/t.b", log.getPath(), false);
    assertEquals("01ab456789XY", new String(Files.readAllBytes(db.toPath())));
    assertEquals(0, log.length());

    tl.beginTransaction();
    tl.logAction(0, "rolled back".getBytes(), 0, 6);
    // A true argument discards the transaction, so "rolled" never reaches the data.
    tl.endTransaction(true);
    tl.beginTransaction();
    byte[] buf= "--kept--".getBytes();
    // Four bytes "kept" from offset 2 of buf land at data offset 4.
    tl.logAction(4, buf, 2, 4);
    // buf is overwritten after logging, yet "kept" reads back, so the bytes were taken when the
    // action was logged.
    Arrays.fill(buf, (byte)'!');
    tl.endTransaction(false);
    /* committed data reads back before a flush, and the log holds it until then */
    assertEquals("01abkept89XY", new String(tl.read(0, null, 0, 12)));
    assertTrue(log.length() > 0);
    tl.flushLog();
    assertEquals(0, log.length());
    tl.close();

    /* a damaged checksum stops the replay there */
    byte[] damaged= group(true, 0L, "QQ".getBytes());
    // Flipping one bit of the stored CRC makes the group fail its check, so nothing of it is
    // applied.
    damaged[damaged.length-1]^= 1;
    Files.write(log.toPath(), damaged);
    new TL(null, db.getPath(), dir + "/t.b", log.getPath(), false).close();
    assertEquals("01abkept89XY", new String(Files.readAllBytes(db.toPath())));
  }
}
