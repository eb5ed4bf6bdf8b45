package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/** Runs the tools that make the tests' input: keytool, openssl. */
class Tools
{
  /** Runs a command in dir and returns its output; it must succeed. */
  static byte[] run(File dir, String... cmd) throws Exception
  {
    Process p= new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    p.getOutputStream().close();
    ByteArrayOutputStream out= new ByteArrayOutputStream();
    try (InputStream in= p.getInputStream())
    {
      in.transferTo(out);
    }
    assertEquals(0, p.waitFor(), () -> String.join(" ", cmd) + ": " + out);
    return out.toByteArray();
  }

  /** A PKCS#12 key store with one self-signed key entry "k" (password "secret") made by keytool. */
  static KeyStore keytool(File dir, String alg, int bits, String dname) throws Exception
  {
    File f= new File(dir, alg + bits + ".p12");
    if (!f.exists())
      run(dir, "keytool", "-genkeypair", "-keystore", f.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
        "-alias", "k", "-keyalg", alg, "-keysize", "" + bits, "-dname", dname, "-validity", "30");
    KeyStore ks= KeyStore.getInstance("PKCS12");
    try (InputStream in= new FileInputStream(f))
    {
      ks.load(in, "secret".toCharArray());
    }
    return ks;
  }
}
