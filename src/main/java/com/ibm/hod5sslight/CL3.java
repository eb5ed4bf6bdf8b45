package com.ibm.hod5sslight;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The crypto core: byte helpers, hashes, HMAC, random numbers, RC4/DES/3DES/RC2/AES in CBC mode and RSA, DSA and
 * DH keys. The work is done by the JDK's providers; instances are opaque keys and contexts handed back to CL3.
 */
public final class CL3
{
  public static final int VERSION;
  public static final String RELEASE;

  /* hash ids: a permutation of 1..7, so that they fit the 3 digest bits of the signature flags */
  public static final int MD5= 1, SHA= 2, MD5SHA= 3, MD2= 4, SHA256= 5, SHA384= 6, SHA512= 7;
  /**
   * This bit lies above the 3 hash bits, so alg&7 is still the hash id.
   */
  public static final int DIGEST_INFO= 0x100;
  /**
   * These flags are ORed with a hash id, which signedData takes from flags&7.
   */
  public static final int RSA_HASH_DATA= 0x200, RSA_RAW= 0x400, RSA_PKCS1= 0x1000, RSA_ISO9796= 0x2000;
  public static final int DSA_SHA= 0x10, DSA_RAW= 0x20, DSA_ASN= 0x100;
  public static final int ENCRYPT= 1, DECRYPT= 2;
  public static final int SPKI= 1, PKCS8= 2, PKCS1= 3, X509CERT= 4, TLS= 5;
  public static final int DH_SHARED_PARAMS_512= 1, DH_SHARED_PARAMS_1024= 2;
  public static final int T_RSA_PUBLIC_KEY= 1, T_RSA_PRIVATE_KEY= 2, T_DSA_PUBLIC_KEY= 3, T_DSA_PRIVATE_KEY= 4,
    T_DH_PARAMS= 5, T_DH_PUBLIC_KEY= 6, T_DH_PRIVATE_KEY= 7, T_CONTEXT= 8;
  public static final int DIFFERENT= 0, EQUAL= 1, SUBSET= 2, SUPERSET= 3;

  /**
   * Indexed by hash id; MD5SHA has no single JDK name and is built by md5sha.
   */
  private static final String[] HASH= {null, "MD5", "SHA-1", null, "MD2", "SHA-256", "SHA-384", "SHA-512"};
  /* DER DigestInfo headers (PKCS#1 v1.5) by hash id; MD5SHA has none */
  private static final String[] INFO= {null, "3020300c06082a864886f70d020505000410", "3021300906052b0e03021a05000414",
    null, "3020300c06082a864886f70d020205000410", "3031300d060960864801650304020105000420",
    "3041300d060960864801650304020205000430", "3051300d060960864801650304020305000440"};
  /* the shadow nibbles of ISO/IEC 9796-1 */
  private static final int[] SHADOW= {14, 3, 5, 8, 9, 4, 2, 15, 0, 13, 11, 6, 7, 10, 12, 1};
  /* the built-in DH groups (generator 2): safe primes of 512 and 1024 bits (the latter is RFC 2409 group 2) */
  private static final BigInteger P512= new BigInteger("ffffffffffffffff8b479b3a6e8de86c294188f0bf2cd86cdb950adb36d0f6"
    + "1fd51e46f69c99ed95abe5a7bbb230a6ed1d0b4506b5317284ffffffffffffffff", 16);
  private static final BigInteger P1024= new BigInteger("ffffffffffffffffc90fdaa22168c234c4c6628b80dc1cd129024e088a67cc74"
    + "020bbea63b139b22514a08798e3404ddef9519b3cd3a431b302b0a6df25f14374fe1356d6d51c245e485b576625e7ec6f44c42e9a637ed6b0b"
    + "ff5cb6f406b7edee386bfb5a899fa5ae9f24117c4b1fe649286651ece65381ffffffffffffffff", 16);
  private static final SecureRandom RNG;

  static
  {
    // One generator serves all keys, ciphers and rng calls; rngSeed adds to its seed rather than
    // replacing it.
    RNG= new SecureRandom();
    VERSION= 318;
    RELEASE= "CL3 " + VERSION;
  }

  private final int type;
  private MessageDigest md;      /* hash context */
  private Mac mac;               /* HMAC context */
  private Cipher stream;         /* RC4 key stream */
  private SecretKeySpec key;     /* block cipher key */
  private int block;
  private int effectiveBits;     /* RC2 only */
  private PublicKey pub;         /* RSA or DSA */
  private PrivateKey priv;
  private BigInteger[] dh;       /* p, g[, y[, x]] */

  private CL3(int type)
  {
    this.type= type;
  }

  /* ---- byte helpers ---- */

  public static int msbf(byte[] b, int off, int len)
  {
    // Big-endian, meaningful for len up to 4: 01 00 gives 256.
    int r= 0;
    while (len-->0) r= r<<8|b[off++]&255;
    return r;
  }

  public static void msbf(int v, byte[] b, int off, int len)
  {
    // Fills from the last byte backwards and drops the bits of v beyond len bytes, so 0x1234 with
    // len 2 becomes 12 34.
    while (len-->0)
    {
      b[off+len]= (byte)v;
      v>>>= 8;
    }
  }

  public static int msbf2(byte[] b, int off)
  {
    return msbf(b, off, 2);
  }

  public static void msbf2(int v, byte[] b, int off)
  {
    msbf(v, b, off, 2);
  }

  public static int msbf4(byte[] b, int off)
  {
    return msbf(b, off, 4);
  }

  public static void msbf4(int v, byte[] b, int off)
  {
    msbf(v, b, off, 4);
  }

  public static int lsbf4(byte[] b, int off)
  {
    // The top byte needs no mask, because the shift by 24 drops its sign extension.
    return b[off]&255|(b[off+1]&255)<<8|(b[off+2]&255)<<16|b[off+3]<<24;
  }

  public static boolean cmp(byte[] a, int aOff, byte[] b, int bOff, int len)
  {
    int diff= 0;
    // Every byte is visited whatever the differences, so the running time does not depend on where
    // a and b differ.
    for (int i= 0; i<len; i++) diff|= a[aOff+i]^b[bOff+i];
    return diff==0;
  }

  /** A binary constant from a string literal: one byte per char. */
  public static byte[] getBytes(String s)
  {
    byte[] b= new byte[s.length()];
    // Chars above 255 lose their high bits.
    for (int i= 0; i<b.length; i++) b[i]= (byte)s.charAt(i);
    return b;
  }

  private static byte[] copy(byte[] b, int off, int len)
  {
    byte[] r= new byte[len];
    System.arraycopy(b, off, r, 0, len);
    return r;
  }

  private static int put(byte[] r, byte[] out, int off)
  {
    System.arraycopy(r, 0, out, off, r.length);
    return r.length;
  }

  private static byte[] hex(String s)
  {
    byte[] b= new byte[s.length()/2];
    for (int i= 0; i<b.length; i++) b[i]= (byte)Integer.parseInt(s.substring(2*i, 2*i+2), 16);
    return b;
  }

  /* reads the DER header at pos; returns the start of the value and stores its end in end[0] */
  private static int header(byte[] b, int pos, int[] end)
  {
    // Short or long form: 30 82 01 0A gives the value start pos+4 and end pos+4+266.
    int len= b[++pos]&255;
    pos++;
    if (len>=128)
    {
      int n= len-128;
      len= msbf(b, pos, n);
      pos+= n;
    }
    end[0]= pos+len;
    return pos;
  }

  private static int skip(byte[] b, int pos)
  {
    int[] end= new int[1];
    header(b, pos, end);
    return end[0];
  }

  /* the unsigned big-endian magnitude of v */
  private static byte[] unsigned(BigInteger v)
  {
    byte[] b= v.toByteArray();
    // Drops the sign byte that toByteArray adds, so 255 gives FF instead of 00 FF; zero stays {0}.
    return b[0]==0 && b.length>1 ? copy(b, 1, b.length-1) : b;
  }

  private static byte[] leftPad(byte[] b, int len)
  {
    // An RSA result whose leading bytes are zero comes back shorter than the modulus and is padded
    // with zeros on the left.
    if (b.length>=len) return b;
    byte[] r= new byte[len];
    System.arraycopy(b, 0, r, len-b.length, b.length);
    return r;
  }

  /* ---- hashes ---- */

  public static CL3 md5Init(CL3 ctx)
  {
    return hashInit(ctx, MD5);
  }

  public static CL3 shaInit(CL3 ctx)
  {
    return hashInit(ctx, SHA);
  }

  private static CL3 hashInit(CL3 ctx, int alg)
  {
    // A reused context is only reset and keeps its original hash; alg then has no effect.
    if (ctx==null)
    {
      ctx= new CL3(T_CONTEXT);
      ctx.md= digester(alg);
    } else ctx.md.reset();
    return ctx;
  }

  private static MessageDigest digester(int alg)
  {
    try
    {
      return MessageDigest.getInstance(HASH[alg]);
    }
    catch (GeneralSecurityException e)
    {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, e);
    }
  }

  public static void md5(CL3 ctx, byte[] in, int inOff, int inLen, byte[] out, int outOff)
  {
    hash(ctx, MD5, in, inOff, inLen, out, outOff);
  }

  public static void sha(CL3 ctx, byte[] in, int inOff, int inLen, byte[] out, int outOff)
  {
    hash(ctx, SHA, in, inOff, inLen, out, outOff);
  }

  /* no context: one shot; no output: update; both: the digest of context and input, the context left as it was */
  private static void hash(CL3 ctx, int alg, byte[] in, int inOff, int inLen, byte[] out, int outOff)
  {
    MessageDigest d;
    try
    {
      d= ctx==null ? digester(alg) : out==null ? ctx.md : (MessageDigest)ctx.md.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, e);
    }
    // With inLen 0 no update happens, so in may then be null.
    if (inLen>0) d.update(in, inOff, inLen);
    if (out!=null) put(d.digest(), out, outOff);
  }

  public static void md5sha(CL3 ctx, byte[] in, int inOff, int inLen, byte[] out, int outOff)
  {
    // 16 bytes of MD5 followed by 20 bytes of SHA-1.
    byte[] r= new byte[36];
    md5(null, in, inOff, inLen, r, 0);
    sha(null, in, inOff, inLen, r, 16);
    put(r, out, outOff);
  }

  /** The digest of a hash id; with DIGEST_INFO it comes as a DER DigestInfo (MD5SHA stays bare). */
  public static byte[] digest(int alg, int reserved, byte[] in, int inOff, int inLen, byte[] out, int outOff)
  {
    int h= alg&7;
    byte[] r;
    // Hash id 0, or any flag bit other than the hash and DIGEST_INFO, is rejected; MD5SHA accepts
    // DIGEST_INFO but stays bare.
    if (h==MD5SHA) md5sha(null, in, inOff, inLen, r= new byte[36], 0);
    else if (h==0 || (alg&~(7|DIGEST_INFO))!=0) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    else
    {
      MessageDigest d= digester(h);
      if (inLen>0) d.update(in, inOff, inLen);
      r= d.digest();
      if ((alg&DIGEST_INFO)!=0)
      {
        byte[] info= hex(INFO[h]), t= new byte[info.length+r.length];
        System.arraycopy(info, 0, t, 0, info.length);
        System.arraycopy(r, 0, t, info.length, r.length);
        r= t;
      }
    }
    // With out null a new array is returned; otherwise out itself is returned.
    if (out==null) return r;
    put(r, out, outOff);
    return out;
  }

  /* ---- HMAC ---- */

  public static CL3 hmacInit(CL3 ctx, int alg, byte[] key, int keyOff, int keyLen)
  {
    if (ctx==null) ctx= new CL3(T_CONTEXT);
    try
    {
      // The name drops the dash, so "SHA-256" becomes "HmacSHA256".
      ctx.mac= Mac.getInstance("Hmac" + HASH[alg].replace("-", ""));
      /* an empty key equals one zero byte after HMAC's zero padding */
      ctx.mac.init(keyLen==0 ? new SecretKeySpec(new byte[1], "HMAC") : new SecretKeySpec(key, keyOff, keyLen, "HMAC"));
    }
    catch (GeneralSecurityException e)
    {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, e);
    }
    return ctx;
  }

  public static void hmac(CL3 ctx, byte[] in, int inOff, int inLen, byte[] out, int outOff)
  {
    if (inLen>0) ctx.mac.update(in, inOff, inLen);
    // doFinal resets the Mac, so the same context then MACs the next message with the same key.
    put(ctx.mac.doFinal(), out, outOff);
  }

  /* ---- random numbers ---- */

  public static void rng(CL3 ctx, byte[] out, int off, int len)
  {
    byte[] r= new byte[len];
    RNG.nextBytes(r);
    put(r, out, off);
  }

  public static void rngSeed(CL3 ctx, byte[] seed, int off, int len)
  {
    RNG.setSeed(copy(seed, off, len));
  }

  /* ---- symmetric ciphers ---- */

  private static Cipher cipher(String alg, int mode, Key key, AlgorithmParameterSpec params)
  {
    try
    {
      Cipher c= Cipher.getInstance(alg);
      c.init(mode, key, params, RNG);
      return c;
    }
    catch (GeneralSecurityException e)
    {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, e);
    }
  }

  public static CL3 rc4Key(byte[] key, int off, int len)
  {
    CL3 k= new CL3(T_CONTEXT);
    // Encrypt mode also decrypts, because RC4 XORs the same key stream either way.
    k.stream= cipher("ARCFOUR", Cipher.ENCRYPT_MODE, new SecretKeySpec(key, off, len, "ARCFOUR"), null);
    return k;
  }

  /** RC4 continues its key stream from call to call. */
  public static void rc4(CL3 key, byte[] in, int inOff, byte[] out, int outOff, int len)
  {
    try
    {
      key.stream.update(in, inOff, len, out, outOff);
    }
    catch (ShortBufferException e)
    {
      // A short output buffer is reported as an index error at the end the caller asked for.
      throw new ArrayIndexOutOfBoundsException(outOff+len);
    }
  }

  /** 8 bytes give DES, 24 three-key and 16 two-key (K1,K2,K1) triple DES. */
  public static CL3 desKey(byte[] key, int off, int len)
  {
    if (len==16)
    {
      // The first 8 bytes are copied again to bytes 16..23, giving K1, K2, K1.
      byte[] k3= new byte[24];
      System.arraycopy(key, off, k3, 0, 16);
      System.arraycopy(key, off, k3, 16, 8);
      key= k3;
      off= 0;
      len= 24;
    }
    return blockKey(len==8 ? "DES" : "DESede", key, off, len, 8, 0);
  }

  public static CL3 rc2Key(byte[] key, int off, int len, int effectiveBits)
  {
    return blockKey("RC2", key, off, len, 8, effectiveBits);
  }

  public static CL3 aesKey(byte[] key, int off, int len, int blockSize)
  {
    // Only 16-byte blocks are accepted; the JDK decides which key lengths are valid.
    if (blockSize!=16) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    return blockKey("AES", key, off, len, 16, 0);
  }

  private static CL3 blockKey(String alg, byte[] key, int off, int len, int block, int effectiveBits)
  {
    CL3 k= new CL3(T_CONTEXT);
    k.key= new SecretKeySpec(key, off, len, alg);
    k.block= block;
    k.effectiveBits= effectiveBits;
    return k;
  }

  public static void des(CL3 key, int mode, byte[] iv, int ivOff, byte[] in, int inOff, byte[] out, int outOff, int len)
  {
    cbc(key, mode, iv, ivOff, in, inOff, out, outOff, len);
  }

  public static void rc2(CL3 key, int mode, byte[] iv, int ivOff, byte[] in, int inOff, byte[] out, int outOff, int len)
  {
    cbc(key, mode, iv, ivOff, in, inOff, out, outOff, len);
  }

  public static void aes(CL3 key, int mode, byte[] iv, int ivOff, byte[] in, int inOff, byte[] out, int outOff, int len)
  {
    cbc(key, mode, iv, ivOff, in, inOff, out, outOff, len);
  }

  /* CBC without padding; the last ciphertext block is written back into iv to chain the next call */
  private static void cbc(CL3 key, int mode, byte[] iv, int ivOff, byte[] in, int inOff, byte[] out, int outOff, int len)
  {
    if (len==0) return;
    int n= key.block;
    // For decryption the last ciphertext block is saved first, because out may be the same array
    // as in and doFinal would overwrite it. len must be a multiple of the block size, or
    // WRONG_FORMAT is thrown.
    byte[] chain= mode==DECRYPT ? copy(in, inOff+len-n, n) : null;
    // The RC2 parameters are used only when effectiveBits is non-zero; rc2Key with 0 uses a plain
    // IV.
    Cipher c= cipher(key.key.getAlgorithm() + "/CBC/NoPadding", mode==ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
      key.key, key.effectiveBits!=0 ? new RC2ParameterSpec(key.effectiveBits, iv, ivOff) : new IvParameterSpec(iv, ivOff, n));
    try
    {
      c.doFinal(in, inOff, len, out, outOff);
    }
    catch (ShortBufferException e)
    {
      throw new ArrayIndexOutOfBoundsException(outOff+len);
    }
    catch (GeneralSecurityException e)
    {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT, e);
    }
    if (chain==null) System.arraycopy(out, outOff+len-n, iv, ivOff, n);
    else System.arraycopy(chain, 0, iv, ivOff, n);
  }

  /** Drops a key or context. */
  public static void dispose(CL3 obj)
  {
    if (obj!=null)
    {
      obj.md= null;
      obj.mac= null;
      obj.stream= null;
      obj.key= null;
      obj.priv= null;
      obj.dh= null;
    }
  }

  /* ---- keys ---- */

  private static KeyFactory factory(String alg) throws GeneralSecurityException
  {
    return KeyFactory.getInstance(alg);
  }

  private static CL3 key(PublicKey pub, PrivateKey priv)
  {
    // The private type is the public one plus 1, so T_RSA_PUBLIC_KEY 1 becomes T_RSA_PRIVATE_KEY
    // 2; any non-RSA key is typed as DSA.
    CL3 k= new CL3((pub instanceof RSAPublicKey ? T_RSA_PUBLIC_KEY : T_DSA_PUBLIC_KEY) + (priv==null ? 0 : 1));
    k.pub= pub;
    k.priv= priv;
    return k;
  }

  /* a private key with its public half: n and e of an RSA CRT key, y = g^x mod p for DSA */
  private static CL3 key(PrivateKey priv) throws GeneralSecurityException
  {
    if (priv instanceof RSAPrivateCrtKey)
    {
      RSAPrivateCrtKey r= (RSAPrivateCrtKey)priv;
      return key(factory("RSA").generatePublic(new RSAPublicKeySpec(r.getModulus(), r.getPublicExponent())), priv);
    }
    DSAParams ps= ((DSAPrivateKey)priv).getParams();
    BigInteger y= ps.getG().modPow(((DSAPrivateKey)priv).getX(), ps.getP());
    return key(factory("DSA").generatePublic(new DSAPublicKeySpec(y, ps.getP(), ps.getQ(), ps.getG())), priv);
  }

  private static CL3 dhKey(int type, BigInteger... values)
  {
    CL3 k= new CL3(type);
    k.dh= values;
    return k;
  }

  /* an SPKI or PKCS#8 key of either algorithm */
  private static Key decode(byte[] der, boolean isPrivate) throws GeneralSecurityException
  {
    GeneralSecurityException error= null;
    // Tries RSA, then DSA; if both fail, the DSA error is thrown.
    for (String alg : new String[] {"RSA", "DSA"})
    {
      try
      {
        KeyFactory f= factory(alg);
        return isPrivate ? f.generatePrivate(new PKCS8EncodedKeySpec(der)) : f.generatePublic(new X509EncodedKeySpec(der));
      }
      catch (GeneralSecurityException e)
      {
        error= e;
      }
    }
    throw error;
  }

  /** Imports a key from SPKI, a certificate (or SPKI), PKCS#8, PKCS#1 RSAPrivateKey or TLS key parameters. */
  public static CL3 importKey(int format, byte[] buf, int off, int len)
  {
    int[] end= new int[1];
    try
    {
      byte[] der= copy(buf, off, len);
      switch (format)
      {
        case X509CERT:
          // The byte tested is the first one inside the first inner element: an OID (6) in SPKI's
          // AlgorithmIdentifier, or a version [0] or serial INTEGER in a certificate's
          // TBSCertificate.
          int pos= header(der, 0, end);
          if (der[header(der, pos, end)]!=6) /* not an AlgorithmIdentifier first: the SPKI of a certificate */
          {
            pos= header(der, pos, end);
            // Skips the optional version [0].
            if (der[pos]==(byte)0xA0) pos= skip(der, pos);
            for (int i= 0; i<5; i++) pos= skip(der, pos); /* serial, signature, issuer, validity, subject */
            der= copy(der, pos, skip(der, pos)-pos);
          }
          /* fall through */
        case SPKI:
          return key((PublicKey)decode(der, false), null);
        case PKCS8:
          return key((PrivateKey)decode(der, true));
        case PKCS1:
          BigInteger[] v= new BigInteger[9];
          // RSAPrivateKey holds nine INTEGERs: version, n, e, d, p, q, dP, dQ, qInv; the version
          // in v[0] is not passed on.
          for (int i= 0, p= header(der, 0, end); i<9; i++, p= end[0])
          {
            int beg= header(der, p, end);
            v[i]= new BigInteger(der, beg, end[0]-beg);
          }
          return key(factory("RSA").generatePrivate(new RSAPrivateCrtKeySpec(v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8])));
        case TLS:
          /* u16-prefixed values: (n, e) is an RSA key, (p, g, Ys) a DH key */
          BigInteger[] t= new BigInteger[3];
          int n= 0;
          // Each value carries a u16 length, so 00 01 03 is the value 3; more than three values
          // end in WRONG_FORMAT.
          for (int p= 0; p<der.length; p+= 2+msbf2(der, p)) t[n++]= new BigInteger(1, der, p+2, msbf2(der, p));
          if (n==2) return key(factory("RSA").generatePublic(new RSAPublicKeySpec(t[0], t[1])), null);
          if (n==3) return dhKey(T_DH_PUBLIC_KEY, t);
      }
    }
    catch (GeneralSecurityException | RuntimeException e)
    {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT, e);
    }
    // Reached for an unknown format, or for TLS data with other than 2 or 3 values.
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
  }

  /** Exports a key as SPKI (the public half of any key), PKCS#8, PKCS#1 or TLS key parameters. */
  public static byte[] exportKey(CL3 key, int format)
  {
    // A DH key has no pub, so it cannot be exported as SPKI.
    if (format==SPKI && key.pub!=null) return key.pub.getEncoded();
    if ((format==PKCS8 || format==PKCS1) && key.priv!=null)
    {
      byte[] der= key.priv.getEncoded();
      if (format==PKCS8) return der;
      int[] end= new int[1];
      // PKCS#8 is SEQUENCE { version, AlgorithmIdentifier, OCTET STRING }; for RSA the OCTET
      // STRING's contents are the PKCS#1 key.
      int pos= header(der, skip(der, skip(der, header(der, 0, end))), end); /* the OCTET STRING after version and algorithm */
      return copy(der, pos, end[0]-pos);
    }
    if (format==TLS)
    {
      // DH exports p, g and y without x, and RSA exports n and e, in the order that importKey TLS
      // reads them.
      BigInteger[] v= key.dh!=null ? new BigInteger[] {key.dh[0], key.dh[1], key.dh[2]}
        : new BigInteger[] {((RSAPublicKey)key.pub).getModulus(), ((RSAPublicKey)key.pub).getPublicExponent()};
      byte[] r= new byte[0];
      for (BigInteger i : v)
      {
        byte[] b= unsigned(i);
        byte[] t= new byte[r.length+2+b.length];
        System.arraycopy(r, 0, t, 0, r.length);
        msbf2(b.length, t, r.length);
        System.arraycopy(b, 0, t, r.length+2, b.length);
        r= t;
      }
      return r;
    }
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
  }

  /** {n, e} gives an RSA SPKI; {n, e, d, p, q, dP, dQ, qInv} an RSA PKCS#8 key. */
  public static byte[] encodeKeyMaterial(BigInteger[] v)
  {
    try
    {
      KeyFactory f= factory("RSA");
      if (v.length==2) return f.generatePublic(new RSAPublicKeySpec(v[0], v[1])).getEncoded();
      return f.generatePrivate(new RSAPrivateCrtKeySpec(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7])).getEncoded();
    }
    catch (GeneralSecurityException e)
    {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT, e);
    }
  }

  /** As encodeKeyMaterial(BigInteger[]), from unsigned big-endian magnitudes. */
  public static byte[] encodeKeyMaterial(byte[][] v)
  {
    BigInteger[] b= new BigInteger[v.length];
    for (int i= 0; i<v.length; i++) b[i]= new BigInteger(1, v[i]);
    return encodeKeyMaterial(b);
  }

  public static int getType(CL3 key)
  {
    return key.type;
  }

  public static int getBitSize(CL3 key)
  {
    return key.dh!=null ? key.dh[0].bitLength()
      : key.pub instanceof RSAPublicKey ? ((RSAPublicKey)key.pub).getModulus().bitLength()
      : ((DSAPublicKey)key.pub).getParams().getP().bitLength();
  }

  /** The size in bytes of the RSA modulus or the DSA/DH prime. */
  public static int getSize(CL3 key)
  {
    return (getBitSize(key)+7)/8;
  }

  private int family()
  {
    // 0 is DH, 1 RSA, 2 DSA; keys of different families always compare DIFFERENT.
    return dh!=null ? 0 : pub instanceof RSAPublicKey ? 1 : 2;
  }

  /* the key's values, so that those of a public key or DH parameters come first */
  private BigInteger[] components()
  {
    // The public values come first, so a public key's values are a prefix of its private key's.
    if (dh!=null) return dh;
    if (pub instanceof RSAPublicKey)
    {
      RSAPublicKey r= (RSAPublicKey)pub;
      return priv==null ? new BigInteger[] {r.getModulus(), r.getPublicExponent()}
        : new BigInteger[] {r.getModulus(), r.getPublicExponent(), ((RSAPrivateKey)priv).getPrivateExponent()};
    }
    DSAPublicKey d= (DSAPublicKey)pub;
    DSAParams ps= d.getParams();
    return priv==null ? new BigInteger[] {ps.getP(), ps.getQ(), ps.getG(), d.getY()}
      : new BigInteger[] {ps.getP(), ps.getQ(), ps.getG(), d.getY(), ((DSAPrivateKey)priv).getX()};
  }

  /** EQUAL for the same values, SUBSET when b holds all of a's and more, SUPERSET the other way round. */
  public static int compare(CL3 a, CL3 b)
  {
    if (a.family()!=b.family()) return DIFFERENT;
    BigInteger[] x= a.components(), y= b.components();
    // Only the common prefix is compared: an RSA {n, e} against {n, e, d} with the same n and e
    // gives SUBSET.
    for (int i= Math.min(x.length, y.length)-1; i>=0; i--) if (!x[i].equals(y[i])) return DIFFERENT;
    return x.length==y.length ? EQUAL : x.length<y.length ? SUBSET : SUPERSET;
  }

  public static boolean isKeyPair(CL3 pub, CL3 priv)
  {
    int c= compare(pub, priv);
    // priv must hold a private key and at least all of pub's values.
    return priv.priv!=null && (c==SUBSET || c==EQUAL);
  }

  /* ---- RSA ---- */

  public static CL3 rsaKeyGen(int bits, byte[] publicExponent)
  {
    try
    {
      KeyPairGenerator g= KeyPairGenerator.getInstance("RSA");
      // null gives F4 (65537); a given exponent is read as signed, so a first byte with its top
      // bit set needs a 00 before it.
      g.initialize(new RSAKeyGenParameterSpec(bits,
        publicExponent==null ? RSAKeyGenParameterSpec.F4 : new BigInteger(publicExponent)), RNG);
      KeyPair p= g.generateKeyPair();
      return key(p.getPublic(), p.getPrivate());
    }
    catch (GeneralSecurityException e)
    {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, e);
    }
  }

  private static byte[] rsa(String padding, int mode, Key key, byte[] in)
  {
    try
    {
      return cipher("RSA/ECB/" + padding, mode, key, null).doFinal(in);
    }
    catch (GeneralSecurityException e)
    {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT, e);
    }
  }

  /** PKCS#1 v1.5 encryption; writes exactly the modulus size. */
  public static int rsaEncrypt(CL3 key, int flags, CL3 ctx, byte[] in, int off, int len, byte[] out, int outOff)
  {
    // The result is padded to exactly getSize(key) bytes.
    return put(leftPad(rsa("PKCS1Padding", Cipher.ENCRYPT_MODE, key.pub, copy(in, off, len)), getSize(key)), out, outOff);
  }

  /** PKCS#1 v1.5 decryption; returns the plaintext length. */
  public static int rsaDecrypt(CL3 key, int flags, CL3 ctx, byte[] in, int off, int len, byte[] out, int outOff)
  {
    return put(rsa("PKCS1Padding", Cipher.DECRYPT_MODE, key.priv, copy(in, off, len)), out, outOff);
  }

  /* what is padded and signed: the data, or its hash (in a DigestInfo for PKCS#1 unless MD5SHA) */
  private static byte[] signedData(int flags, byte[] data, int off, int len)
  {
    if ((flags&RSA_HASH_DATA)==0) return copy(data, off, len);
    // Only PKCS#1 wraps the hash in a DigestInfo; ISO 9796 and MD5SHA sign it bare.
    return digest(flags&7|((flags&RSA_ISO9796)==0 ? DIGEST_INFO : 0), 0, data, off, len, null, 0);
  }

  /* the ISO/IEC 9796-1 representative of m for a modulus of k+1 bits */
  private static BigInteger iso9796(byte[] m, int k)
  {
    byte[] b= new byte[(k+7)/8];
    // For a 1023-bit k, b has 128 bytes and t = 64: the message fills the last 64 bytes and the
    // last 128 get byte and shadow pairs.
    int z= m.length, t= (k+13)/16;
    for (int i= 0; i<t; i+= z) /* the message, repeated to fill the last t bytes */
    {
      if (i>t-z) System.arraycopy(m, z-(t-i), b, b.length-t, t-i);
      else System.arraycopy(m, 0, b, b.length-(i+z), z);
    }
    for (int i= b.length-2*t; i<b.length; i+= 2) /* each byte after its shadow */
    {
      int v= b[b.length-t+i/2]&255;
      b[i]= (byte)(SHADOW[v>>>4]<<4|SHADOW[v&15]);
      b[i+1]= (byte)v;
    }
    // Flips the low bit of the byte before the first copy of the message.
    b[b.length-2*z]^= 1;
    // The last byte takes its own low nibble shifted up, followed by 6.
    b[b.length-1]= (byte)(b[b.length-1]<<4|6);
    // The result is cut to k bits with bit k-1 set, so it always has exactly k bits.
    return new BigInteger(1, b).mod(BigInteger.ONE.shiftLeft(k)).setBit(k-1);
  }

  public static int rsaSign(CL3 key, int flags, CL3 ctx, byte[] data, int off, int len, byte[] sig, int sigOff)
  {
    byte[] m= signedData(flags, data, off, len);
    byte[] s;
    // For PKCS#1 the JDK's RSA cipher with a private key pads as block type 1, which gives a v1.5
    // signature of m.
    if ((flags&RSA_ISO9796)!=0)
    {
      BigInteger n= ((RSAPublicKey)key.pub).getModulus();
      s= unsigned(iso9796(m, n.bitLength()-1).modPow(((RSAPrivateKey)key.priv).getPrivateExponent(), n));
    } else s= rsa("PKCS1Padding", Cipher.ENCRYPT_MODE, key.priv, m);
    return put(leftPad(s, getSize(key)), sig, sigOff);
  }

  public static boolean rsaVerify(CL3 key, int flags, CL3 ctx, byte[] data, int off, int len, byte[] sig, int sigOff, int sigLen)
  {
    try
    {
      byte[] m= signedData(flags, data, off, len);
      byte[] s= leftPad(copy(sig, sigOff, sigLen), getSize(key));
      if ((flags&RSA_ISO9796)!=0)
      {
        RSAPublicKey r= (RSAPublicKey)key.pub;
        BigInteger n= r.getModulus(), i= iso9796(m, n.bitLength()-1);
        BigInteger v= new BigInteger(1, s).modPow(r.getPublicExponent(), n);
        // Either the recovered value or n minus it is accepted as the representative.
        return v.equals(i) || n.subtract(v).equals(i);
      }
      // What the public key recovers must match the hash or DigestInfo in full.
      return MessageDigest.isEqual(m, rsa("PKCS1Padding", Cipher.DECRYPT_MODE, key.pub, s));
    }
    catch (RuntimeException e)
    {
      // Any failure in decoding or padding counts as a failed verification.
      return false;
    }
  }

  /* ---- DSA ---- */

  public static CL3 dsaKeyGen(CL3 params, int bits)
  {
    try
    {
      KeyPairGenerator g= KeyPairGenerator.getInstance("DSA");
      if (params==null) g.initialize(bits, RNG);
      else
      {
        DSAParams ps= ((DSAPublicKey)params.pub).getParams();
        g.initialize(new DSAParameterSpec(ps.getP(), ps.getQ(), ps.getG()), RNG);
      }
      KeyPair p= g.generateKeyPair();
      return key(p.getPublic(), p.getPrivate());
    }
    catch (GeneralSecurityException e)
    {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, e);
    }
  }

  /* DSA_SHA hashes with SHA-1, DSA_RAW signs a given hash; DSA_ASN gives a DER SEQUENCE, else r||s */
  private static Signature dsa(int flags) throws GeneralSecurityException
  {
    // For example, DSA_SHA gives "SHA1withDSAinP1363Format" (fixed-length r||s); with DSA_RAW the
    // data must already be the hash.
    return Signature.getInstance(((flags&DSA_SHA)!=0 ? "SHA1" : "NONE") + "withDSA" + ((flags&DSA_ASN)!=0 ? "" : "inP1363Format"));
  }

  /** Returns the length of the signature. */
  public static int dsaSign(CL3 key, int flags, CL3 ctx, byte[] data, int off, int len, byte[] sig, int sigOff)
  {
    try
    {
      Signature s= dsa(flags);
      s.initSign(key.priv, RNG);
      s.update(data, off, len);
      return put(s.sign(), sig, sigOff);
    }
    catch (GeneralSecurityException e)
    {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, e);
    }
  }

  public static boolean dsaVerify(CL3 key, int flags, CL3 ctx, byte[] data, int off, int len, byte[] sig, int sigOff, int sigLen)
  {
    try
    {
      Signature s= dsa(flags);
      s.initVerify(key.pub);
      s.update(data, off, len);
      return s.verify(sig, sigOff, sigLen);
    }
    catch (GeneralSecurityException | RuntimeException e)
    {
      return false;
    }
  }

  /* ---- Diffie-Hellman ---- */

  /** One of the built-in groups. */
  public static CL3 dhParamGen(int which)
  {
    // Any which other than DH_SHARED_PARAMS_512 gives the 1024-bit group.
    return dhKey(T_DH_PARAMS, which==DH_SHARED_PARAMS_512 ? P512 : P1024, BigInteger.TWO);
  }

  /** A new key in the group of params, or with no params in the built-in group which. */
  public static CL3 dhKeyGen(CL3 params, int which)
  {
    if (params==null) params= dhParamGen(which);
    BigInteger p= params.dh[0], g= params.dh[1];
    // x lies from 2 to 2^(b-2)+1 for a b-bit p, so it is always below p; for 1024 bits that is at
    // most 2^1022+1.
    BigInteger x= new BigInteger(p.bitLength()-2, RNG).add(BigInteger.TWO);
    return dhKey(T_DH_PRIVATE_KEY, p, g, g.modPow(x, p), x);
  }

  /** Writes the key's own public value (no peer) or the secret shared with the peer's; returns its length. */
  public static int dh(CL3 key, byte[] peer, int peerOff, int peerLen, byte[] out, int outOff)
  {
    // The result is minimal unsigned, so it can be shorter than the prime when its top bytes are
    // zero.
    BigInteger v= peer==null ? key.dh[2] : new BigInteger(1, peer, peerOff, peerLen).modPow(key.dh[3], key.dh[0]);
    return put(unsigned(v), out, outOff);
  }
}
