/*
 * Runs the LDAP client against a real slapd server, started once for the class on a free loopback
 * port. The setup writes a config and an LDIF of entries into a temporary directory and loads them
 * offline with slapadd. It then starts slapd with its log sent to a file there. Each test opens
 * its own socket through connect. Searches go through found, which drains nextSearchResult until
 * null, checks the final result code and returns the sorted cn values as one string. The last test
 * reads the server log to see what reached the wire.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 30: the LDAP client against an instance of Debian's slapd on a loopback port, with entries of the test's own. */
class LDAPTest
{
  /**
   * BASE is the suffix of the mdb database and ADMIN its rootdn, whose password "secret" comes
   * from rootpw in the config.
   */
  static final String BASE= "dc=example,dc=org", ADMIN= "cn=admin," + BASE;

  @TempDir
  static File dir;
  static Process slapd;
  static int port;
  /**
   * DER bytes read once, written into the LDIF as binary values and compared with what
   * binaryValues gets back.
   */
  static byte[] cert, crl;

  @BeforeAll
  static void start() throws Exception
  {
    File pki= Tools.pki();
    cert= Tools.pem(new File(pki, "leaf.pem"));
    crl= Files.readAllBytes(new File(pki, "crl.der").toPath());
    // slapadd needs the database directory named in the config to exist before it loads anything.
    new File(dir, "db").mkdirs();
    Files.writeString(new File(dir, "slapd.conf").toPath(), String.join("\n",
      "include /etc/ldap/schema/core.schema", "include /etc/ldap/schema/cosine.schema", "include /etc/ldap/schema/inetorgperson.schema",
      "pidfile " + dir + "/slapd.pid", "modulepath /usr/lib/ldap", "moduleload back_mdb",
      "database mdb", "suffix \"" + BASE + "\"", "rootdn \"" + ADMIN + "\"", "rootpw secret", "directory " + dir + "/db", ""));
    // In LDIF the "::" separator marks a base64 value, which is how the DER certificate and CRL
    // get into the binary attributes.
    String b64= Base64.getEncoder().encodeToString(cert);
    // The dnQualifier values b, m and x give the ordering filters something to compare: >=m
    // matches bob and carol, and <=m matches alice and bob.
    Files.writeString(new File(dir, "data.ldif").toPath(), String.join("\n",
      "dn: " + BASE, "objectClass: dcObject", "objectClass: organization", "o: Example", "dc: example", "",
      "dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people", "",
      "dn: cn=alice,ou=people," + BASE, "objectClass: inetOrgPerson", "objectClass: extensibleObject", "cn: alice", "sn: Smith",
      "mail: alice@example.org", "dnQualifier: b", "userCertificate;binary:: " + b64, "",
      "dn: cn=bob,ou=people," + BASE, "objectClass: inetOrgPerson", "objectClass: extensibleObject", "cn: bob", "sn: Jones",
      "mail: bob@example.org", "dnQualifier: m", "",
      "dn: cn=carol,ou=people," + BASE, "objectClass: inetOrgPerson", "objectClass: extensibleObject", "cn: carol", "sn: Smithers",
      "dnQualifier: x", "",
      "dn: cn=ca," + BASE, "objectClass: organizationalRole", "objectClass: pkiCA", "cn: ca",
      "certificateRevocationList;binary:: " + Base64.getEncoder().encodeToString(crl), ""));
    // The entries are loaded before the server starts, so slapd opens an already filled database.
    Tools.run(dir, "/usr/sbin/slapadd", "-f", "slapd.conf", "-l", "data.ldif");
    port= Tools.freePort();
    // The -d flag keeps slapd in the foreground, so the Process handle tracks it and destroy stops
    // it. Level 256 logs one stats line per operation and per connection event, and
    // manyOperationsAndCleanUnbind reads those lines from slapd.log.
    slapd= new ProcessBuilder("/usr/sbin/slapd", "-f", "slapd.conf", "-h", "ldap://127.0.0.1:" + port + "/", "-d", "256")
      .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "slapd.log")).start();
    Tools.listening("127.0.0.1", port);
  }

  @AfterAll
  static void stop()
  {
    slapd.destroy();
  }

  static LDAP connect() throws Exception
  {
    Socket s= new Socket("127.0.0.1", port);
    // A 20 second read timeout makes a missing reply fail the test instead of blocking it.
    s.setSoTimeout(20000);
    return new LDAP(s);
  }

  static String found(LDAP l, String base, int scope, String filter) throws Exception
  {
    // A size limit of 0 asks the server for no client-side limit.
    return found(l, base, scope, filter, 0);
  }

  /** The names (cn) of what the search finds, sorted. */
  static String found(LDAP l, String base, int scope, String filter, int sizeLimit) throws Exception
  {
    // Only cn is requested, with a time limit of 0 and typesOnly false.
    l.search(base, scope, sizeLimit, 0, false, filter, new String[] {"cn"});
    TreeSet<String> names= new TreeSet<>();
    // A result with more than two elements carries the requested cn values in element 2, and the
    // first value is taken. A shorter one contributes its DN from element 0. The TreeSet sorts and
    // drops duplicates, so the order of replies does not matter.
    for (Object[] r; (r= l.nextSearchResult()) != null; )
      names.add(r.length > 2 ? ((String[])r[2])[0] : (String)r[0]);
    // The code is checked only after the loop, once the search's final status has been read; the
    // filter becomes the failure message.
    assertEquals(LDAP.SUCCESS, l.getResultCode(), filter);
    return String.join(",", names);
  }

  @Test
  void bind() throws Exception
  {
    LDAP l= connect();
    assertEquals(LDAP.SUCCESS, l.bind(3, ADMIN, "secret".getBytes()));
    assertEquals(49, l.bind(3, ADMIN, "wrong".getBytes()));   // invalidCredentials
    // An empty DN with no password is an anonymous bind, and it succeeds even after the failed
    // bind on the same connection.
    assertEquals(LDAP.SUCCESS, l.bind(3, "", null));
    l.unbind();
  }

  @Test
  void searchFiltersAndScopes() throws Exception
  {
    LDAP l= connect();
    l.bind(3, ADMIN, "secret".getBytes());
    String people= "ou=people," + BASE;
    assertEquals("alice", found(l, BASE, LDAP.SUBTREE, "(cn=alice)"));
    assertEquals("alice,carol", found(l, BASE, LDAP.SUBTREE, "(sn=Smi*)"));
    // The filter needs "th" followed later by a final "rs", and only Smithers has that.
    assertEquals("carol", found(l, BASE, LDAP.SUBTREE, "(sn=*th*rs)"));
    // Of the two Smi* entries only alice has a mail attribute.
    assertEquals("alice", found(l, BASE, LDAP.SUBTREE, "(&(sn=Smi*)(mail=*))"));
    assertEquals("bob,carol", found(l, BASE, LDAP.SUBTREE, "(|(cn=bob)(cn=carol))"));
    // SINGLE scope looks only at the direct children of ou=people, which are the three people, and
    // the NOT removes alice.
    assertEquals("bob,carol", found(l, people, LDAP.SINGLE, "(&(objectClass=inetOrgPerson)(!(cn=alice)))"));
    assertEquals("bob,carol", found(l, people, LDAP.SINGLE, "(dnQualifier>=m)"));
    assertEquals("alice,bob", found(l, people, LDAP.SINGLE, "(dnQualifier<=m)"));
    // A filter without outer parentheses, and a size limit of 200, well above the three matches,
    // still yields all three.
    assertEquals("alice,bob,carol", found(l, people, LDAP.SINGLE, "cn=*", 200));
    // BASE scope tests only the ou=people entry itself, which has no cn.
    assertEquals("", found(l, people, LDAP.BASE, "(cn=*)"));
    // \61 is the RFC 4515 hex escape for "a", so this is (cn=ca), and of the base's direct
    // children only the CA entry matches.
    assertEquals("ca", found(l, BASE, LDAP.SINGLE, "(cn=c\\61)"));
    // With :dn: the match also looks at attributes in the entry's DN, so ou=people in each
    // person's name matches although the entries hold no ou. Without it, as on the next line,
    // nothing matches.
    assertEquals("alice,bob,carol", found(l, people, LDAP.SINGLE, "(ou:dn:=people)"));
    assertEquals("", found(l, people, LDAP.SINGLE, "(ou:=people)"));
    /* a bind while results of a search are still unread */
    l.search(people, LDAP.SINGLE, 0, 0, false, "(cn=*)", new String[] {"cn"});
    // Leaves the other results of this search unread on the connection; the bind that follows must
    // get past those pending replies and still report SUCCESS.
    assertNotNull(l.nextSearchResult());
    assertEquals(LDAP.SUCCESS, l.bind(3, ADMIN, "secret".getBytes()));
    l.close(null);
  }

  @Test
  void binaryValues() throws Exception
  {
    LDAP l= connect();
    l.bind(3, "", null);
    // With the ;binary option the values come back as byte arrays in element 2, and element 1
    // names the attribute.
    l.search(BASE, LDAP.SUBTREE, 0, 0, false, "(|(cn=alice)(cn=ca))", new String[] {"userCertificate;binary", "certificateRevocationList;binary"});
    List<Object[]> all= new ArrayList<>();
    for (Object[] r; (r= l.nextSearchResult()) != null; )
      all.add(r);
    // The OR filter matches alice and the CA entry, which gives one result each.
    assertEquals(2, all.size());
    for (Object[] r : all)
      if (((String)r[0]).startsWith("cn=alice"))
      {
        assertEquals("userCertificate;binary", r[1]);
        assertArrayEquals(cert, ((byte[][])r[2])[0]);
        // Parses the returned bytes back into a certificate and reads the CN of its subject.
        assertEquals("leaf", new SSLCert(((byte[][])r[2])[0], null).subjectName().getComponent(SSLName.CN, 0));
      }
      else
        assertArrayEquals(crl, ((byte[][])r[2])[0]);
    l.unbind();
  }

  @Test
  void manyOperationsAndCleanUnbind() throws Exception
  {
    LDAP l= connect();
    // 130 binds use message ids 1 to 130, which passes 127, the largest positive value that one
    // BER content byte can hold. slapd counts operations from 0, so the binds are op=0 to op=129
    // and the unbind is op=130, as the pattern expects.
    for (int i= 0; i < 130; i++)
      assertEquals(LDAP.SUCCESS, l.bind(3, ADMIN, "secret".getBytes()), "bind " + (i+1));
    l.unbind();
    /* message ids from 128 on reach the server as they were sent; the connection ends with an UnbindRequest */
    java.util.regex.Pattern unbind= java.util.regex.Pattern.compile("(conn=\\d+) op=130 UNBIND\n(?:.*\n)*?.*\\1 fd=\\d+ closed(.*)");
    String log= "";
    java.util.regex.Matcher m= unbind.matcher(log);
    // Rereads the log up to 50 times at 100 ms intervals, about five seconds in all, because slapd
    // writes the lines after the client has gone.
    for (int i= 0; i < 50 && !m.find(); i++, Thread.sleep(100))
      m= unbind.matcher(log= Files.readString(new File(dir, "slapd.log").toPath()));
    // find(0) resets the matcher and searches from the start, so the check holds whatever state
    // the loop left it in.
    assertTrue(m.find(0), log);
    assertEquals("", m.group(2).trim(), log);
  }
}
