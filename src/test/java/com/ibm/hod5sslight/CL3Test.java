/*
 * Checks CL3's static crypto calls against the JDK. Hashes and MACs are compared with
 * MessageDigest, signatures with Signature, and key encodings with KeyFactory and KeyStore. State
 * such as a hash context, a cipher key with its chaining IV or an RC4 stream lives in a CL3 object
 * that each call receives. Repeated calls therefore continue where the previous one stopped. A
 * null output buffer means "feed only", while an output buffer makes the call finish and write a
 * result.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CL3Test
{
  @TempDir
  static File dir;

  static final byte[] DATA= "The quick brown fox jumps over the lazy dog, twice over.".getBytes();

  static byte[] md(String alg, byte[]... parts) throws Exception
  {
    MessageDigest d= MessageDigest.getInstance(alg);
    for (byte[] p : parts) d.update(p);
    return d.digest();
  }

  @Test
  void hashContextFinalisedWithOutputStaysAsItWas() throws Exception
  {
    byte[] a= "abc".getBytes(), b= "def".getBytes(), out1= new byte[20], out2= new byte[20], out3= new byte[20];
    CL3 md5= CL3.md5Init(null), sha= CL3.shaInit(null);
    // A null output only feeds "abc" into the context.
    CL3.md5(md5, a, 0, 3, null, 0);
    CL3.sha(sha, a, 0, 3, null, 0);
    // Each finishing call digests the fed data plus this input, but leaves the context as it was
    // before the call. Two calls with "def" therefore both give MD5("abcdef"), and a call with 0
    // bytes gives MD5("abc").
    CL3.md5(md5, b, 0, 3, out1, 0);
    CL3.md5(md5, b, 0, 3, out2, 0);
    CL3.md5(md5, b, 0, 0, out3, 0);
    // MD5 fills only the first 16 of the 20 output bytes.
    assertArrayEquals(md("MD5", a, b), Arrays.copyOf(out1, 16));
    assertArrayEquals(out1, out2);
    assertArrayEquals(md("MD5", a), Arrays.copyOf(out3, 16));
    CL3.sha(sha, b, 0, 3, out1, 0);
    CL3.sha(sha, b, 0, 3, out2, 0);
    assertArrayEquals(md("SHA-1", a, b), out1);
    assertArrayEquals(out1, out2);
    // Passing an existing context to md5Init resets it to empty.
    CL3.md5Init(md5);
    CL3.md5(md5, b, 0, 3, out1, 0);
    assertArrayEquals(md("MD5", b), Arrays.copyOf(out1, 16));
    byte[] both= new byte[36];
    // Both digests of "abc" are written side by side: MD5 in 16 bytes, then SHA-1 in 20.
    CL3.md5sha(null, a, 0, 3, both, 0);
    assertArrayEquals(md("MD5", a), Arrays.copyOf(both, 16));
    assertArrayEquals(md("SHA-1", a), Arrays.copyOfRange(both, 16, 36));
  }

  @Test
  void hmacWithEmptyKeyStaysKeyed() throws Exception
  {
    byte[] ipad= new byte[64], opad= new byte[64];
    Arrays.fill(ipad, (byte)0x36);
    Arrays.fill(opad, (byte)0x5c);
    // With a zero-length key the pads hash alone, giving MD5(opad || MD5(ipad || data)).
    byte[] expected= md("MD5", opad, md("MD5", ipad, DATA));
    CL3 h= CL3.hmacInit(null, CL3.MD5, DATA, 0, 0);
    byte[] buf= Arrays.copyOf(DATA, DATA.length+16);
    // The MAC is written into the same array right after the input.
    CL3.hmac(h, buf, 0, DATA.length, buf, DATA.length);
    assertArrayEquals(expected, Arrays.copyOfRange(buf, DATA.length, DATA.length+16));
    CL3.hmac(h, DATA, 0, DATA.length, buf, 0); /* the same key again */
    assertArrayEquals(expected, Arrays.copyOf(buf, 16));
  }

  @Test
  void cbcChainsAcrossCallsThroughTheIv()
  {
    byte[] k= new byte[32];
    // The key bytes are 17*i+3, so no two of the 32 are equal.
    for (int i= 0; i<32; i++) k[i]= (byte)(17*i+3);
    byte[] k3= Arrays.copyOf(k, 24);
    // Copying the first 8 bytes to offset 16 makes k3 read K1, K2, K1.
    System.arraycopy(k, 0, k3, 16, 8);
    CL3[] keys= {CL3.desKey(k, 0, 8), CL3.desKey(k, 0, 16), CL3.desKey(k, 0, 24), CL3.rc2Key(k, 0, 16, 128),
      CL3.aesKey(k, 0, 16, 16), CL3.aesKey(k, 0, 32, 16)};
    byte[][] results= new byte[keys.length][];
    for (int n= 0; n<keys.length; n++)
    {
      CL3 key= keys[n];
      boolean aes= n>=4;
      int half= 32;
      // DATA has 56 bytes, so the 64-byte copy ends in 8 zero bytes.
      byte[] once= Arrays.copyOf(DATA, 2*half), twice= once.clone(), iv1= new byte[16], iv2= new byte[16];
      Arrays.fill(iv1, (byte)9);
      Arrays.fill(iv2, (byte)9);
      if (aes) CL3.aes(key, CL3.ENCRYPT, iv1, 0, once, 0, once, 0, 2*half);
      else if (n==3) CL3.rc2(key, CL3.ENCRYPT, iv1, 0, once, 0, once, 0, 2*half);
      else CL3.des(key, CL3.ENCRYPT, iv1, 0, once, 0, once, 0, 2*half);
      // Two calls of 32 bytes must match one call of 64, so the IV array must carry the chaining
      // block between calls.
      for (int i= 0; i<2; i++)
        if (aes) CL3.aes(key, CL3.ENCRYPT, iv2, 0, twice, i*half, twice, i*half, half);
        else if (n==3) CL3.rc2(key, CL3.ENCRYPT, iv2, 0, twice, i*half, twice, i*half, half);
        else CL3.des(key, CL3.ENCRYPT, iv2, 0, twice, i*half, twice, i*half, half);
      assertArrayEquals(once, twice);
      assertArrayEquals(iv1, iv2);
      int block= aes ? 16 : 8;
      // After encryption the IV holds the last ciphertext block: 8 bytes for DES and RC2, 16 for
      // AES.
      assertArrayEquals(Arrays.copyOfRange(once, 2*half-block, 2*half), Arrays.copyOf(iv1, block));
      Arrays.fill(iv2, (byte)9);
      for (int i= 0; i<2; i++)
        if (aes) CL3.aes(key, CL3.DECRYPT, iv2, 0, twice, i*half, twice, i*half, half);
        else if (n==3) CL3.rc2(key, CL3.DECRYPT, iv2, 0, twice, i*half, twice, i*half, half);
        else CL3.des(key, CL3.DECRYPT, iv2, 0, twice, i*half, twice, i*half, half);
      assertArrayEquals(Arrays.copyOf(DATA, 2*half), twice);
      results[n]= once;
    }
    /* a 16-byte key is two-key triple DES: K1, K2, K1 */
    byte[] iv= new byte[8], out= Arrays.copyOf(DATA, 64);
    Arrays.fill(iv, (byte)9);
    // The same K1, K2, K1 key given as 24 bytes must equal the 16-byte result. The real 24-byte
    // key with a different third part must not.
    CL3.des(CL3.desKey(k3, 0, 24), CL3.ENCRYPT, iv, 0, out, 0, out, 0, 64);
    assertArrayEquals(results[1], out);
    assertFalse(Arrays.equals(results[1], results[2]));
  }

  @Test
  void rc4KeepsItsStream()
  {
    byte[] k= "secret key bytes".getBytes(), once= new byte[DATA.length], twice= new byte[DATA.length];
    CL3.rc4(CL3.rc4Key(k, 0, 16), DATA, 0, once, 0, DATA.length);
    CL3 key= CL3.rc4Key(k, 0, 16);
    // A fresh key is split 10 bytes and then the rest, and must give the same stream as one pass.
    CL3.rc4(key, DATA, 0, twice, 0, 10);
    CL3.rc4(key, DATA, 10, twice, 10, DATA.length-10);
    assertArrayEquals(once, twice);
    assertFalse(Arrays.equals(DATA, once));
  }

  static PrivateKey jdkPrivate(CL3 key) throws Exception
  {
    byte[] der= CL3.exportKey(key, CL3.PKCS8);
    // Every key here is RSA or DSA, so anything not an RSA private key is read as DSA.
    return KeyFactory.getInstance(CL3.getType(key)==CL3.T_RSA_PRIVATE_KEY ? "RSA" : "DSA").generatePrivate(new PKCS8EncodedKeySpec(der));
  }

  static java.security.PublicKey jdkPublic(CL3 key) throws Exception
  {
    return KeyFactory.getInstance(CL3.getType(key)==CL3.T_RSA_PRIVATE_KEY ? "RSA" : "DSA")
      .generatePublic(new java.security.spec.X509EncodedKeySpec(CL3.exportKey(key, CL3.SPKI)));
  }

  @Test
  void rsaSignaturesEncryption() throws Exception
  {
    CL3 key= CL3.rsaKeyGen(1024, null);
    int size= CL3.getSize(key);
    // The names are indexed by the hash constant's own value, with null at the unused positions.
    String[] names= {null, "MD5", "SHA1", null, "MD2", "SHA256", "SHA384", "SHA512"};
    for (int h : new int[] {CL3.MD2, CL3.MD5, CL3.SHA, CL3.SHA256, CL3.SHA384, CL3.SHA512})
    {
      byte[] sig= new byte[size];
      CL3.rsaSign(key, h|CL3.RSA_HASH_DATA|CL3.RSA_PKCS1, null, DATA, 0, DATA.length, sig, 0);
      Signature s= Signature.getInstance(names[h] + "withRSA");
      s.initSign(jdkPrivate(key));
      s.update(DATA);
      assertArrayEquals(s.sign(), sig, names[h]); /* PKCS#1 v1.5 is deterministic */
      assertTrue(CL3.rsaVerify(key, h|CL3.RSA_HASH_DATA|CL3.RSA_PKCS1, null, DATA, 0, DATA.length, sig, 0, size));
    }
    /* MD5SHA signs MD5||SHA-1 with no DigestInfo; RAW signs the data as it is */
    byte[] both= new byte[36], sig= new byte[size];
    CL3.md5sha(null, DATA, 0, DATA.length, both, 0);
    // The DIGEST_INFO flag with MD5SHA still gives the bare 36 bytes, matching md5sha.
    assertArrayEquals(both, CL3.digest(CL3.MD5SHA|CL3.DIGEST_INFO, 0, DATA, 0, DATA.length, null, 0));
    Signature none= Signature.getInstance("NONEwithRSA");
    none.initVerify(jdkPublic(key));
    // NONEwithRSA checks a PKCS#1 signature over the bytes exactly as given. This shows the MD5SHA
    // signature has no DigestInfo around the 36 bytes.
    CL3.rsaSign(key, CL3.MD5SHA|CL3.RSA_HASH_DATA|CL3.RSA_PKCS1, null, DATA, 0, DATA.length, sig, 0);
    none.update(both);
    assertTrue(none.verify(sig));
    CL3.rsaSign(key, CL3.RSA_RAW|CL3.RSA_PKCS1, null, both, 0, 36, sig, 0);
    none.update(both);
    assertTrue(none.verify(sig));
    assertTrue(CL3.rsaVerify(key, CL3.RSA_RAW|CL3.RSA_PKCS1, null, both, 0, 36, sig, 0, size));
    both[0]^= 1;
    assertFalse(CL3.rsaVerify(key, CL3.RSA_RAW|CL3.RSA_PKCS1, null, both, 0, 36, sig, 0, size));
    /* ISO 9796-1 */
    CL3.rsaSign(key, CL3.SHA|CL3.RSA_HASH_DATA|CL3.RSA_ISO9796, null, DATA, 0, DATA.length, sig, 0);
    assertTrue(CL3.rsaVerify(key, CL3.SHA|CL3.RSA_HASH_DATA|CL3.RSA_ISO9796, null, DATA, 0, DATA.length, sig, 0, size));
    // The same signature fails over data shifted by one byte, and fails as a PKCS#1 signature.
    assertFalse(CL3.rsaVerify(key, CL3.SHA|CL3.RSA_HASH_DATA|CL3.RSA_ISO9796, null, DATA, 1, DATA.length-1, sig, 0, size));
    assertFalse(CL3.rsaVerify(key, CL3.SHA|CL3.RSA_HASH_DATA|CL3.RSA_PKCS1, null, DATA, 0, DATA.length, sig, 0, size));
    /* PKCS#1 encryption both ways */
    byte[] enc= new byte[size], dec= new byte[size];
    CL3.rsaEncrypt(key, CL3.RSA_PKCS1, null, DATA, 0, 48, enc, 0);
    // Decryption returns the 48-byte message length, and the padding occupies the rest of the
    // block.
    assertEquals(48, CL3.rsaDecrypt(key, CL3.RSA_PKCS1, null, enc, 0, size, dec, 0));
    assertArrayEquals(Arrays.copyOf(DATA, 48), Arrays.copyOf(dec, 48));
    enc[5]^= 1;
    // A flipped bit in the ciphertext breaks the padding check, which throws rather than returning
    // a length.
    assertThrows(SSLRuntimeException.class, () -> CL3.rsaDecrypt(key, CL3.RSA_PKCS1, null, enc, 0, size, dec, 0));
  }

  @Test
  void dsaSignaturesDerAndPlain() throws Exception
  {
    CL3 key= CL3.dsaKeyGen(null, 1024);
    byte[] sig= new byte[CL3.getSize(key)];
    int len= CL3.dsaSign(key, CL3.DSA_SHA|CL3.DSA_ASN, null, DATA, 0, DATA.length, sig, 0);
    Signature s= Signature.getInstance("SHA1withDSA");
    s.initVerify(jdkPublic(key));
    s.update(DATA);
    assertTrue(s.verify(sig, 0, len));
    // Without DSA_ASN the signature is r and s side by side, 20 bytes each.
    assertEquals(40, CL3.dsaSign(key, CL3.DSA_SHA, null, DATA, 0, DATA.length, sig, 0));
    assertTrue(CL3.dsaVerify(key, CL3.DSA_SHA, null, DATA, 0, DATA.length, sig, 0, 40));
    assertFalse(CL3.dsaVerify(key, CL3.DSA_SHA|CL3.DSA_ASN, null, DATA, 0, DATA.length, sig, 0, 40));
    byte[] hash= md("SHA-1", DATA);
    // DSA_RAW signs a SHA-1 value computed outside. The JDK still verifies it against the original
    // data.
    len= CL3.dsaSign(key, CL3.DSA_RAW|CL3.DSA_ASN, null, hash, 0, 20, sig, 0);
    s.update(DATA);
    assertTrue(s.verify(sig, 0, len));
    hash[3]^= 1;
    assertFalse(CL3.dsaVerify(key, CL3.DSA_RAW|CL3.DSA_ASN, null, hash, 0, 20, sig, 0, len));
  }

  @Test
  void dhBothSidesAgree()
  {
    CL3 server= CL3.dhKeyGen(null, CL3.DH_SHARED_PARAMS_1024);
    byte[] params= CL3.exportKey(server, CL3.TLS);
    // Importing the TLS export yields the server's public part, which is what the client receives.
    CL3 serverPublic= CL3.importKey(CL3.TLS, params, 0, params.length);
    // The client's key pair is generated on the parameters of the server's public key.
    CL3 client= CL3.dhKeyGen(serverPublic, 0);
    assertEquals(CL3.SUBSET, CL3.compare(CL3.dhParamGen(CL3.DH_SHARED_PARAMS_1024), client));
    assertEquals(CL3.DIFFERENT, CL3.compare(CL3.dhParamGen(CL3.DH_SHARED_PARAMS_512), client));
    byte[] ys= new byte[128], yc= new byte[128], s1= new byte[128], s2= new byte[128];
    // With no peer input each side writes its own public value. With the peer's value, each writes
    // the shared secret.
    int ysL= CL3.dh(serverPublic, null, 0, 0, ys, 0), ycL= CL3.dh(client, null, 0, 0, yc, 0);
    int l1= CL3.dh(client, ys, 0, ysL, s1, 0), l2= CL3.dh(server, yc, 0, ycL, s2, 0);
    assertEquals(l1, l2);
    assertArrayEquals(s1, s2);
    // The 512-bit group gives a size of 64 bytes.
    assertEquals(64, CL3.getSize(CL3.dhKeyGen(null, CL3.DH_SHARED_PARAMS_512)));
  }

  @Test
  void keyFormatsRoundTripWithTheJdk() throws Exception
  {
    for (String alg : new String[] {"RSA", "DSA"})
    {
      // The keystore entry is under alias "k" with password "secret".
      KeyStore ks= Tools.keytool(dir, alg, 1024, "CN=" + alg);
      Certificate cert= ks.getCertificate("k");
      PrivateKey pk= (PrivateKey)ks.getKey("k", "secret".toCharArray());
      byte[] der= cert.getEncoded(), spki= cert.getPublicKey().getEncoded();
      CL3 pub= CL3.importKey(CL3.X509CERT, der, 0, der.length);
      assertArrayEquals(spki, CL3.exportKey(pub, CL3.SPKI));
      assertEquals(CL3.EQUAL, CL3.compare(pub, CL3.importKey(CL3.SPKI, spki, 0, spki.length)));
      // The X509CERT import also accepts a bare SubjectPublicKeyInfo.
      assertEquals(CL3.EQUAL, CL3.compare(pub, CL3.importKey(CL3.X509CERT, spki, 0, spki.length)));
      byte[] p8= pk.getEncoded();
      CL3 priv= CL3.importKey(CL3.PKCS8, p8, 0, p8.length);
      assertEquals(CL3.SUBSET, CL3.compare(pub, priv));
      assertTrue(CL3.isKeyPair(pub, priv));
      assertEquals(pk, jdkPrivate(priv));
      assertArrayEquals(spki, CL3.exportKey(priv, CL3.SPKI));
      assertEquals(1024, CL3.getBitSize(pub));
    }
    KeyStore ks= Tools.keytool(dir, "RSA", 1024, "CN=RSA");
    PrivateKey pk= (PrivateKey)ks.getKey("k", "secret".toCharArray());
    byte[] p8= pk.getEncoded();
    CL3 priv= CL3.importKey(CL3.PKCS8, p8, 0, p8.length);
    byte[] p1= CL3.exportKey(priv, CL3.PKCS1);
    assertEquals(CL3.EQUAL, CL3.compare(priv, CL3.importKey(CL3.PKCS1, p1, 0, p1.length)));
    // The PKCS#1 key is the tail of the PKCS#8 encoding that wraps it.
    assertArrayEquals(Arrays.copyOfRange(p8, p8.length-p1.length, p8.length), p1);
    byte[] tls= CL3.exportKey(priv, CL3.TLS);
    CL3 pub= CL3.importKey(CL3.TLS, tls, 0, tls.length);
    assertEquals(CL3.SUBSET, CL3.compare(pub, priv));
    assertEquals(CL3.T_RSA_PUBLIC_KEY, CL3.getType(pub));
    assertEquals(CL3.DIFFERENT, CL3.compare(pub, CL3.rsaKeyGen(1024, null)));
    // Plain text is not a PKCS#8 structure and is rejected.
    assertThrows(SSLRuntimeException.class, () -> CL3.importKey(CL3.PKCS8, DATA, 0, DATA.length));
  }
}
