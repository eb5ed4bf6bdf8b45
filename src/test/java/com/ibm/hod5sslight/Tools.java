/*
 * Builds the inputs that the tests need by running command-line tools, and offers small byte and
 * socket helpers. Every command goes through run, which merges the tool's output and fails the
 * test when the tool exits with a nonzero code. pki writes CONF into a temporary directory and
 * runs openssl steps in a fixed order. The CA comes first, then the leaf and its revocation, then
 * the CRL, and the directory is kept in a static field for the rest of the JVM. keytool caches its
 * PKCS#12 file the same way, but in a directory the caller gives. der and concat build DER by
 * hand, while freePort and listening coordinate with servers that the tests start.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/** Runs the tools that make the tests' input: keytool, openssl. */
class Tools
{
  /** Runs a command in dir and returns its output; it must succeed. */
  static byte[] run(File dir, String... cmd) throws Exception
  {
    // Sending stderr into stdout gives one stream to read, so an unread error pipe cannot stall
    // the tool, and a failure message shows both streams.
    Process p= new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    // Closing the tool's stdin gives it end of input at once, so a tool that reads standard input
    // gets EOF and does not wait.
    p.getOutputStream().close();
    ByteArrayOutputStream out= new ByteArrayOutputStream();
    // The output is read to the end before waitFor, because a tool that fills the pipe buffer
    // would block and never exit.
    try (InputStream in= p.getInputStream())
    {
      in.transferTo(out);
    }
    // The message is built only when the assertion fails, and it shows the command line and
    // everything the tool printed.
    assertEquals(0, p.waitFor(), () -> String.join(" ", cmd) + ": " + out);
    return out.toByteArray();
  }

  /**
   * The req and dn sections let openssl req run with only -subj. ca_ext and leaf_ext hold the
   * extensions for the CA and the leaf. The ca, myca and any sections serve openssl ca for the
   * revoke and gencrl steps, and name index.txt, ca.pem and ca.key in the working directory. The
   * final empty string ends the text with a newline.
   */
  static final String CONF= String.join("\n",
    "[req]", "distinguished_name=dn", "[dn]",
    "[ca_ext]", "basicConstraints=critical,CA:TRUE,pathlen:3", "keyUsage=critical,keyCertSign,cRLSign",
    "subjectKeyIdentifier=hash",
    "[leaf_ext]", "basicConstraints=critical,CA:FALSE", "keyUsage=critical,digitalSignature,keyEncipherment,decipherOnly",
    "extendedKeyUsage=serverAuth,clientAuth,1.2.3.4.5",
    "subjectAltName=DNS:www.example.com,email:a@example.com,URI:http://example.com/x,IP:127.0.0.1",
    "authorityInfoAccess=caIssuers;URI:http://example.com/ca.crt,OCSP;URI:http://ocsp.example.com/",
    "crlDistributionPoints=crldp,crldp2", "certificatePolicies=ia5org,1.2.4.5,@pol",
    "subjectKeyIdentifier=hash", "authorityKeyIdentifier=keyid",
    "[crldp]", "fullname=URI:http://example.com/c.crl", "reasons=keyCompromise,CACompromise",
    "[crldp2]", "fullname=URI:http://example.com/d.crl", "CRLissuer=dirName:crlissuer", "[crlissuer]", "CN=CRL Issuer",
    "[pol]", "policyIdentifier=1.3.5.8", "CPS.1=\"http://example.com/cps\"", "userNotice.1=@notice",
    "[notice]", "explicitText=\"Explicit Text\"", "organization=\"Org\"", "noticeNumbers=1,2,3",
    "[ca]", "default_ca=myca", "[myca]", "database=index.txt", "new_certs_dir=.", "certificate=ca.pem",
    "private_key=ca.key", "default_md=sha256", "default_crl_days=30", "policy=any", "[any]", "commonName=supplied", "");

  /**
   * Set once by pki and shared by all tests afterwards; it stays null until the first call
   * succeeds.
   */
  private static File pki;

  /**
   * A CA (ca.pem, ca.key) and a leaf with every extension type (leaf.pem, leaf.key, serial 4660) made by
   * openssl, and a CRL (crl.der) of the CA that revokes the leaf.
   */
  static synchronized File pki() throws Exception
  {
    // The method is synchronized, so tests that run in parallel build the directory once and all
    // get the same one.
    if (pki==null)
    {
      File d= Files.createTempDirectory("pki").toFile();
      Files.writeString(new File(d, "conf").toPath(), CONF);
      // openssl ca needs its database file to exist, and an empty file means that no certificate
      // is recorded yet.
      Files.writeString(new File(d, "index.txt").toPath(), "");
      run(d, "openssl", "req", "-x509", "-newkey", "rsa:1024", "-nodes", "-keyout", "ca.key", "-out", "ca.pem",
        "-subj", "/CN=Test CA/O=Test", "-days", "30", "-config", "conf", "-extensions", "ca_ext");
      run(d, "openssl", "req", "-new", "-newkey", "rsa:1024", "-nodes", "-keyout", "leaf.key", "-out", "leaf.csr",
        "-subj", "/CN=leaf/O=Test", "-config", "conf");
      run(d, "openssl", "x509", "-req", "-in", "leaf.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-set_serial", "4660",
        "-days", "30", "-extfile", "conf", "-extensions", "leaf_ext", "-out", "leaf.pem");
      // Revoking records the leaf in index.txt, so this step must come before -gencrl for the CRL
      // to list it.
      run(d, "openssl", "ca", "-config", "conf", "-revoke", "leaf.pem", "-crl_reason", "keyCompromise");
      run(d, "openssl", "ca", "-config", "conf", "-gencrl", "-out", "crl.pem");
      run(d, "openssl", "crl", "-in", "crl.pem", "-outform", "DER", "-out", "crl.der");
      // The field is set only after every command has succeeded, so a failure leaves it null and
      // the next call starts again in a new directory.
      pki= d;
    }
    return pki;
  }

  /** A DER element of the tag with the parts as its contents. */
  static byte[] der(int tag, byte[]... parts)
  {
    ByteArrayOutputStream out= new ByteArrayOutputStream();
    for (byte[] p : parts) out.writeBytes(p);
    int n= out.size();
    ByteArrayOutputStream r= new ByteArrayOutputStream();
    r.write(tag);
    // A length below 128 is one byte, 128 to 255 is 0x81 and one byte, and 256 or more is 0x82 and
    // two bytes, high byte first; for example, 300 gives 0x82 0x01 0x2C.
    if (n>=256) r.writeBytes(new byte[] {(byte)0x82, (byte)(n>>8), (byte)n});
    else if (n>=128) r.writeBytes(new byte[] {(byte)0x81, (byte)n});
    else r.write(n);
    r.writeBytes(out.toByteArray());
    return r.toByteArray();
  }

  static byte[] concat(byte[]... parts)
  {
    ByteArrayOutputStream out= new ByteArrayOutputStream();
    for (byte[] p : parts) out.writeBytes(p);
    return out.toByteArray();
  }

  static X509Certificate cert(File f) throws Exception
  {
    try (InputStream in= new FileInputStream(f))
    {
      // The JDK factory reads the first certificate in the file, in either DER or PEM form.
      return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
  }

  /** The DER inside a PEM file. */
  static byte[] pem(File f) throws Exception
  {
    // Removes every marker line of dashes and all whitespace, so only the Base64 body is left to
    // decode.
    String s= Files.readString(f.toPath()).replaceAll("-----[A-Z ]+-----|\\s", "");
    return Base64.getDecoder().decode(s);
  }

  /** A PKCS#12 key store with one self-signed key entry "k" (DSA signed with SHA-1) (password "secret") made by keytool. */
  static KeyStore keytool(File dir, String alg, int bits, String dname) throws Exception
  {
    // The file is named from the algorithm and size, for example RSA2048.p12. If it already
    // exists, it is loaded as it is, and the dname of the later call has no effect.
    File f= new File(dir, alg + bits + ".p12");
    if (!f.exists())
      run(dir, "keytool", "-genkeypair", "-keystore", f.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
        "-alias", "k", "-keyalg", alg, "-keysize", "" + bits, "-dname", dname, "-validity", "30",
        "-sigalg", alg.equals("DSA") ? "SHA1withDSA" : "SHA256withRSA");
    KeyStore ks= KeyStore.getInstance("PKCS12");
    try (InputStream in= new FileInputStream(f))
    {
      ks.load(in, "secret".toCharArray());
    }
    return ks;
  }

  /** A loopback port that is free now, for a server that a test starts. */
  static int freePort() throws IOException
  {
    // Port 0 lets the system choose a free port. The socket closes on return, which frees the port
    // but does not hold it for the server.
    try (ServerSocket free= new ServerSocket(0))
    {
      return free.getLocalPort();
    }
  }

  /** Waits until a server that a test started accepts connections on the port. */
  static void listening(String host, int port) throws Exception
  {
    // Tries to connect up to 101 times with 100 ms pauses, about 10 seconds, and then rethrows the
    // last connection error.
    for (int i= 0; ; i++)
      try (Socket s= new Socket(host, port))
      {
        // A successful connect means the server is up, and try-with-resources closes the probe
        // socket at once.
        return;
      }
      catch (IOException e)
      {
        if (i == 100)
          throw e;
        Thread.sleep(100);
      }
  }
}
