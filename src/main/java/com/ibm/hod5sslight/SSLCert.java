/*
 * Wraps one DER-encoded X.509 certificate, a bare SubjectPublicKeyInfo or a key pair, parsing the
 * certificate once in the constructor into byte offsets that later methods read straight from the
 * x509 array. Keys are held as CL3 objects and used for RSA/DSA signing and verifying, RSA
 * encryption, and an envelope that wraps a random DES, 3DES or RC2 content key with RSA. validates
 * links a certificate to its issuer through the signer field, which signerCertificate, isRevoked,
 * chainLength and stepUpCapability then follow. CRLs are attached to the issuing certificate with
 * addCRL and kept newest first, and isRevoked scans the signer's list for this serial. Static
 * helpers read and write DER lengths, OIDs, strings and times.
 */
package com.ibm.hod5sslight;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class SSLCert
{
  public static final int VERSION = 318;
  public static final String RELEASE = "";
  public static final String CL_RELEASE = CL3.RELEASE;
  
  public static final int PUBLIC = 0;
  public static final int PRIVATE = 2;
  public static final int KEY_PAIR = 5;
  public static final int KEY = 6;

  /**
   * Hash ids taken from CL3; they go in the low 16 bits of the hash_algorithm arguments.
   */
  public static final int MD2 = CL3.MD2;
  public static final int MD5 = CL3.MD5;
  public static final int SHA1 = CL3.SHA;
  public static final int SHA256 = CL3.SHA256;
  public static final int SHA384 = CL3.SHA384;
  public static final int SHA512 = CL3.SHA512;
  public static final int MD5SHA1 = CL3.MD5SHA;

  /**
   * These flags are OR-ed above the hash id in hash_algorithm, e.g. SHA1|ISO9796 selects SHA1 with
   * ISO 9796 padding.
   */
  public static final int ISO9796 = 0x00010000; /* use ISO 9796 pad instead of PKCS#1; valid for RSA */
  public static final int PKCS1 = 0x00000000;   /* use PKCS#1 pad; valid for RSA */
  public static final int PLAIN = 0x01000000;   /* no ASN.1 encoding of the signature; valid for DSA */

  /* Algorithms */
  public static final int RSA = 1;
  public static final int DSA = 0;

  /**
   * One of PUBLIC (certificate), PRIVATE (certificate plus private key), KEY_PAIR or KEY (bare
   * public key); checks written as type>PRIVATE reject the last two where a certificate is
   * required.
   */
  int type;
  byte[] x509;
  int sigAlg;
  int alg; //RSA or DSA
  /**
   * Offset of the tbsCertificate TLV and its full length including the header; these are the
   * signed bytes an issuer verifies in validates.
   */
  int con;
  int conL;
  /**
   * Offset and length of the signature BIT STRING content, starting past its unused-bits byte.
   */
  int sig;
  int sigL;
  /**
   * Issuer and subject Name TLV offsets and full lengths; issuer-to-subject matching compares
   * these raw bytes.
   */
  int iss;
  int issL;
  int sub;
  int subL;
  /**
   * Key size from CL3.getSize, used as the byte size of RSA output buffers and compared with sigL.
   */
  int keyL;
  /**
   * Serial INTEGER content offset and length, matched byte for byte against CRL entries.
   */
  int ser;
  int serL;
  /**
   * Value start of the [3] extensions wrapper, or 0 when there is none; findExt and rdExts start
   * here.
   */
  int extB;
  CL3 pubKey;
  CL3 privKey;
  /**
   * Issuer once linked by validates; a self-signed root points to itself, and null means no issuer
   * is known yet. signerF records that signerCertificate has already attempted self-verification.
   */
  SSLCert signer;
  boolean signerF;
  /**
   * Cached result of chainLength; 0 means not yet computed.
   */
  int chainL;
  Date notBefore;
  Date notAfter;
  String label;
  String label2;
  SSLToken token;
  int flags;
  String password;
  /**
   * CRLs issued by this certificate, ordered by thisUpdate with the newest first and linked
   * through next; crlState is 0 or INCOMPLETE as set by addCRL.
   */
  SSLCRL crls;
  int crlState;
  /**
   * rcrl, crlI and rSince describe the entry isRevoked found. lastCRL is the signer's list head at
   * the last scan, so a rescan happens only when that head changes.
   */
  SSLCRL rcrl;
  SSLCRL lastCRL;
  int crlI;
  Date rSince;
  /**
   * Built lazily by rdExts; null until first requested.
   */
  Extension[] extensions;

  public static final int RC2_40 = 1;
  public static final int RC2_64 = 2;
  public static final int RC2_128 = 3;
  public static final int DES = 4;
  public static final int DES3 = 5;
  
  /**
   * Bytes 1 to 5 hold, for each ciphersuite constant, the offset of its entry below; RC2_64 and
   * RC2_128 share one entry. Each cipher entry ends where its 8 IV bytes would go.
   */
  static final byte[] ENVASN = {0, 21, 41, 41, 60, 71,
    /* [6..21) rsaEncryption */
    0x30, 0x0D, 0x06, 0x09, 0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00,
    /* 21: rc2CBC, parameter version 160 (40 bits), the 8 IV bytes left out */
    0x30, 0x1A, 0x06, 0x08, 0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x03, 0x02, 0x30, 0x0E, 0x02, 0x02, 0x00, (byte)0xA0, 0x04, 0x08,
    /* 41: rc2CBC, version 58 (128 bits); RC2-64 writes 120 over it */
    0x30, 0x19, 0x06, 0x08, 0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x03, 0x02, 0x30, 0x0D, 0x02, 0x01, 0x3A, 0x04, 0x08,
    /* 60: desCBC */
    0x30, 0x11, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x07, 0x04, 0x08,
    /* 71: des-ede3-cbc */
    0x30, 0x14, 0x06, 0x08, 0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x03, 0x07, 0x04, 0x08};
  /**
   * Modulus that stepUpCapability compares with a self-signed RSA root's key.
   */
  static final byte[] VERISIGNC3MOD = CL3.getBytes("");
  /**
   * Bit 0 is set once stepUpCapability has run, and bit 1 holds its result.
   */
  int extFlags;
  /**
   * Per-month day offsets added by rdTime, indexed by month 1 to 12.
   */
  static int[] M2D = {0, -1, 30, 58, 89, 119, 150, 180, 211, 242, 272, 303, 333};
  /* calendar fields written after the leading year digits */
  private static int[] CLDR = {1, 2, 5, 11, 12, 13};

  /* Reads a DER header at pos; stores the end of the value in scopeEnd[0] (-1 for indefinite length) and returns the value start */
  static final int ckL(byte[] x509, int pos, int[] scopeEnd)
  {
    int len;

    // Skip the tag byte; pos now points at the first length byte.
    pos++;
    // A negative byte has its high bit set, so the length is in long form. In short form, e.g.
    // 0x05, the end is pos+5.
    if ((len = x509[pos++])<0)
    {
      // -0x7f is 0x81: one length byte follows, e.g. 81 C8 gives 200.
      if (len== -0x7f) {
        len= x509[pos++]&255;
      } else
      {
        int count;
        // 0x80 without a byte count is the indefinite form; a scopeEnd of -1 tells callers that no
        // end is known.
        if ((count= len&0x7f)==0)
        {
          scopeEnd[0]=-1;
          return pos;
        }
        // Big-endian length over count bytes, e.g. 82 01 2C gives 300.
        for (len= 0; count>0; --count)
        {
          len= len<<8|x509[pos++]&255;
        }
      }
    }
    scopeEnd[0]= pos+len;
    return pos;
  }

  /* Writes a TLV backwards so that it ends at eof; returns its start */
  static final int wTLV(byte[] buf, int eof, int tag, int len, byte[] val)
  {
    // A negative len means the whole of val, or 0 when val is null.
    if (len<0) len=val==null?0:val.length;
    // The value is copied so that it ends at eof. When val is null, the caller must already have
    // placed len bytes just before eof.
    if (val!=null) System.arraycopy(val, 0, buf, eof-=len, len);

    int pos=eof;
    int rest=len;
    // Length bytes are written backwards, least significant first, with at least one byte even
    // when the length is 0.
    do
    {
      buf[--pos]=(byte)rest;
    }
    while((rest>>>=8)>0);
    // The index is decremented before the right side is evaluated, so eof-pos is the count of
    // length bytes plus one, which yields 0x80|count; e.g. len 200 writes C8, then 81.
    if (len>=0x80) buf[--pos]=(byte)(eof-pos+0x7f);
    buf[--pos]=(byte)tag;
    return pos;
  }

  final BigInteger[] getKey()
  {
    byte[] key;

    ASN1[] asns;
    // Exports the private key as a PKCS#1 RSAPrivateKey and skips the version INTEGER. The eight
    // integers come back in that structure's order: modulus, public exponent, private exponent,
    // the two primes, the two exponents and the coefficient.
    ASN1.scan("30(0202[0&J]02[1&J]02[2&J]02[3&J]02[4&J]02[5&J]02[6&J]02[7&J])", key= CL3.exportKey(privKey,CL3.PKCS1),0,key.length, asns=new ASN1[8]);
    BigInteger[] ints= new BigInteger[8];
    for(int i= 7;i>=0;--i)
    {
      ints[i]= (BigInteger) asns[i].obj;
    }
    return ints;
  }

  final BigInteger getMod()
  {
    byte[] key;
    ASN1[] asns;
    // The modulus is the first INTEGER inside the BIT STRING of the exported SubjectPublicKeyInfo.
    ASN1.scan("30(3003(30(02[0&J]02)))", key= CL3.exportKey(pubKey, CL3.SPKI), 0, key.length, asns = new ASN1[1]);
    return (BigInteger)asns[0].obj;
  }

  /* Maps an algorithm OID to an id: 1 RSA key, 0 DSA, 2/4/5/17/18/19 RSA signature with MD2/MD5/SHA1/SHA256/SHA384/SHA512, 27 SHA1 signature for DSA keys */
  static int ckAlg(byte[] x509, int pos, int[] scopeEnd)
  {
    int result;
    // pos must be an AlgorithmIdentifier SEQUENCE whose first element is an OID (tag 6).
    if (x509[pos= ckL(x509, pos, scopeEnd)] == 6 )
    {
      int scope;
      // Saves the SEQUENCE end so the caller resumes after the whole AlgorithmIdentifier,
      // parameters included, and not just after the OID.
      scope= scopeEnd[0];
      switch (rdOID(x509, pos, scopeEnd))
      {
        case -863830301: result= 1; break;
        case -863830300: result= 2; break;
        case -863830298: result= 4; break;
        case -863830297:
        case  598560482: result= 5; break;
        case -863830291: result= 17; break;
        case -863830290: result= 18; break;
        case -863830289: result= 19; break;
        case 1744466510:
        case  598560465: result= 0; break;
        case  598560466:
        case  598560480:
        case 1744466512: result= 27; break;
        default:
          throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
      }
      scopeEnd[0]=scope;
      return result;
    }
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
  }

  int chainLength()
  {
    // Sums each encoded length plus 3 along the signer links until a self-signed certificate or a
    // null signer is reached; e.g. certificates of 1000 and 800 bytes give 1806. The cached value
    // does not change when links are made later.
    if (chainL==0)
    {
      SSLCert cert= this;
      do
      {
        chainL+= cert.x509.length+3;
      }
      while(cert.signer!=cert && (cert=cert.signer)!=null);
    }
    return chainL;
  }

  public final String label()
  {
    return label;
  }

  public final int type()
  {
    return type;
  }

  public SSLToken token()
  {
    return this.token;
  }

  SSLCert(CL3 pub,CL3 priv, String label)
  {
    // Builds a KEY_PAIR from CL3 keys. x509 then holds the SubjectPublicKeyInfo, so the name and
    // serial offsets stay 0 and those accessors return null.
    alg= CL3.getType(pub);
    alg= (alg == CL3.T_RSA_PUBLIC_KEY || alg == CL3.T_RSA_PRIVATE_KEY) ? RSA : DSA;
    keyL= CL3.getSize(pub);
    x509= CL3.exportKey(pubKey=pub,CL3.SPKI);
    privKey=priv;
    this.label=label;
    type=KEY_PAIR;
  }

  public SSLCert(byte[] x509, String keyLabel)
    throws SSLRuntimeException
  {
    this(x509, null, keyLabel);
  }

  public SSLCert(byte[] x509, byte[] key, String keyLabel)
    throws SSLRuntimeException
  {
    // Accepts a certificate, a bare SubjectPublicKeyInfo, or null together with a private key. The
    // resulting type is: certificate alone PUBLIC, certificate with key PRIVATE, SPKI alone KEY,
    // and key alone or SPKI with key KEY_PAIR.
    this.label= keyLabel;
    this.x509= x509;
    if (x509!=null)
    {
      int[] scopeEnd= new int[1];
      try
      {
        // con is the offset of the outer SEQUENCE's first child, and pos is the first byte inside
        // that child. In a SubjectPublicKeyInfo that child is the AlgorithmIdentifier, which
        // starts with an OID; this tells it apart from a certificate's tbsCertificate.
        int pos= ckL(x509, (con= ckL(x509, 0, scopeEnd)), scopeEnd);
        conL= scopeEnd[0]-con;
        if (x509[pos]==6)
        {
          if (key==null)
          {
            alg= ckAlg(this.x509, con, scopeEnd);
            pubKey= CL3.importKey(CL3.SPKI, x509, 0, x509.length);
            keyL= CL3.getSize(pubKey);
            type= KEY;
            return;
          }
          // Only the local reference is cleared, so the branch below yields KEY_PAIR and replaces
          // this.x509 with the public key exported from the private key.
          x509=null;
        } else
        {
          // Skips the outer signatureAlgorithm; the next element is the signature BIT STRING, and
          // +1 skips its unused-bits byte.
          ckL(x509, scopeEnd[0], scopeEnd);
          sig=ckL(x509, scopeEnd[0], scopeEnd)+1;
          sigL= scopeEnd[0]-sig;
          // -96 is 0xA0, context tag [0]; version 1 certificates omit it.
          if (x509[pos]== -96) /* explicit version [0] */
          {
            ckL(x509, pos, scopeEnd);
            pos= scopeEnd[0];
          }
          ser= ckL(x509,pos, scopeEnd);
          serL= scopeEnd[0]-ser;
          // Reads the tbsCertificate's signature algorithm, which the issuer uses in validates to
          // verify this certificate.
          sigAlg= ckAlg(this.x509,scopeEnd[0], scopeEnd);
          ckL(x509, (iss=scopeEnd[0]), scopeEnd);
          issL= scopeEnd[0]-iss;
          // pos becomes the start of the SubjectPublicKeyInfo contents (its AlgorithmIdentifier),
          // while scopeEnd moves past the whole SPKI.
          pos= ckL(x509,scopeEnd[0], scopeEnd);
          notBefore=rdTime(x509,pos,scopeEnd);
          notAfter=rdTime(x509,scopeEnd[0],scopeEnd);
          ckL(x509,(sub=scopeEnd[0]), scopeEnd);
          subL= scopeEnd[0]-sub;
          pos=ckL(x509,scopeEnd[0], scopeEnd);
          /* optional [1] issuer unique id, [2] subject unique id, [3] extensions */
          int tag=-95;
          // The tag runs through -95, -94 and -93 (0xA1 to 0xA3). OR-ing 0x20 lets the primitive
          // form of the unique-id tags match as well. Present fields are skipped in order, and
          // only [3] records extB.
          do
          {
            if ((x509[scopeEnd[0]]|32)==tag)
            {
              int valBeg=ckL(x509,scopeEnd[0], scopeEnd);
              if (tag==-93) extB=valBeg;
            }
          } while(++tag<-92);
          // Reads the key algorithm from the SPKI's AlgorithmIdentifier: 1 for RSA, 0 for DSA.
          alg= ckAlg(this.x509, pos, scopeEnd);
          pubKey= CL3.importKey(CL3.X509CERT, x509, 0, x509.length);
        }
      }
      catch (Throwable e)
      {
        // Any parse failure, including index overruns on truncated input, is reported as
        // WRONG_FORMAT.
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
      }
      finally
      {
        System.out.print("");
      }
    } else
    {
      if (key==null)
      {
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
      }
    }
    if (key!=null)
    {
      try
      {
        // PKCS#8 is tried first, then PKCS#1; if both fail, the PKCS#8 error is thrown.
        privKey= CL3.importKey(CL3.PKCS8, key, 0, key.length);
      }
      catch(RuntimeException e)
      {
        try {privKey= CL3.importKey(CL3.PKCS1, key, 0, key.length);}catch(Exception ee){}
        if (privKey==null) throw e;
      }
      if (pubKey!=null)
      {
        // The certificate and the private key must belong together: CL3.compare has to report the
        // public key as a SUBSET of the private one.
        if (CL3.compare(pubKey, privKey)!= CL3.SUBSET)
        {
          throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
        }
      } else
      {
        alg= CL3.getType(privKey)== CL3.T_RSA_PRIVATE_KEY ? RSA : DSA;
      }
      type= (x509!=null) ? PRIVATE : KEY_PAIR;
      if (pubKey==null)
      {
        this.x509= CL3.exportKey(pubKey= privKey, CL3.SPKI);
      }
    }
    // Refreshes keyL from whichever public key ended up set.
    keyL= CL3.getSize(pubKey);
  }

  public boolean equals(SSLCert cert)
  {
    // Compares whole DER encodings byte for byte, so two objects built from the same bytes are
    // equal.
    return this==cert || (cert!=null && x509.length==cert.x509.length && CL3.cmp(x509, 0, cert.x509, 0, x509.length));
  }

  public boolean validates(SSLCert cert, boolean reject)
    throws SSLRuntimeException
  {
    // this is the candidate issuer and cert the subject. Only certificates (PUBLIC or PRIVATE) can
    // take part.
    if (type>PRIVATE || cert.type>PRIVATE)
    {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }
    int error= SSLRuntimeException.CERT_NAME;
    SSLCert parent= cert;
    SSLCert child= cert;
    check:
    {
      // First walks cert's existing signer links looking for an encoding equal to this one; if one
      // is found, the link is redirected to this object and only revocation is checked.
      if (cert!=this)
      {
        while (true)
        {
          if (equals(parent))
          {
            // A match deeper in the chain is re-pointed at this object. When cert itself matches
            // and this is self-signed, cert is marked self-signed. Otherwise cert takes over this
            // certificate's signer.
            if (child!=parent)
            {
              child.signer=this;
            } else if (parent==cert && this==this.signer)
            {
              cert.signer=cert;
              child=this;
            } else
            {
              child.signer=this.signer;
            }
            if (!child.isRevoked()) return true;
            error= SSLRuntimeException.CERT_REVOKED;
            break check;
          }
          // An unlinked top has been reached, so it is verified against this below.
          if (parent.signer==null) break;
          if (parent.signer==parent)
          {
            // A self-signed root was reached without finding this. Without reject the result is
            // false; with reject the root falls through to the name check, which supplies the
            // error.
            if (!reject) return false;
            break;
          }
          child= parent;
          parent= parent.signerCertificate();
        }
      }
      // The issuer name of the top certificate must equal this subject name byte for byte.
      if (parent.issL==subL && CL3.cmp(parent.x509, parent.iss, x509, sub, parent.issL))
      {
        int algorithm= 0;
        if (alg==RSA )
        {
          // For RSA the hash comes from the subject's signature algorithm id, and the signature
          // length must equal this key's byte size, e.g. 256 for a 2048-bit key. For DSA only id
          // 27 is accepted, with SHA1.
          if (parent.sigAlg<=19 && parent.sigL==keyL) switch (parent.sigAlg)
          {
           case 4:  algorithm= MD5;    break;
           case 5:  algorithm= SHA1;   break;
           case 17: algorithm= SHA256; break;
           case 18: algorithm= SHA384; break;
           case 19: algorithm= SHA512; break;
           case 2:  algorithm= MD2;    break;
          }
        } else if (parent.sigAlg==27) algorithm= SHA1;
        if (algorithm==0)
        {
          error= SSLRuntimeException.CERT_UNSUPPORTED;
        }
        else if (!verifySignature(parent.x509, parent.con, parent.conL, algorithm, parent.x509, parent.sig, parent.sigL))
        {
          error= SSLRuntimeException.CERT_SIGNATURE;
        }
        else if (valid(reject))
        {
          // Links the verified certificate to this issuer before checking whether it is revoked.
          parent.signer= this;
          if (!parent.isRevoked()) return true;
          error= SSLRuntimeException.CERT_REVOKED;
        }
      } else
      {
        error= SSLRuntimeException.CERT_NAME;
      }
    }
    if(!reject) return false;
    throw new SSLRuntimeException(error);
  }

  public boolean valid(boolean reject)
    throws SSLRuntimeException
  {
    // Key-only objects have no dates and get WRONG_USAGE.
    if (notBefore==null)
    {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }
    int error=SSLRuntimeException.CERT_INVALID;
    long now= System.currentTimeMillis();
    // Both bounds are inclusive, and an expired certificate reports CERT_EXPIRED ahead of the
    // not-yet-valid case.
    if (now>notAfter.getTime())
    {
      error= SSLRuntimeException.CERT_EXPIRED;
    } else if (now>=notBefore.getTime())
    {
      return true;
    }
    if(reject)
    {
      throw new SSLRuntimeException(error);
    }
    return false;
  }

  public int keyAlgorithm()
  {
    return alg;
  }

  public int keyLength()
  {
    // Reports the size in bits, unlike keyL, which is in bytes.
    return CL3.getBitSize(pubKey);
  }

  public SSLName subjectName()
  {
    return subL!=0
      ? new SSLName(x509, sub, subL)
      : null;
  }

  public SSLName issuerName()
  {
    return issL!=0
      ? new SSLName(x509, iss, issL)
      : null;
  }

  public Date[] validity()
    throws SSLRuntimeException
  {
    return notBefore==null ? null :
        new Date[]{
          new Date(notBefore.getTime()),
          new Date(notAfter.getTime())
        };
  }

  public byte[] serialNumber()
  {
    byte[] serial;
    // The copy holds the INTEGER content bytes as encoded, leading zero included; it is null when
    // no serial was parsed, as for key-only objects.
    if (serL==0) serial=null;
    else System.arraycopy(x509, ser, serial= new byte[serL], 0, serL);
    return serial;
  }

  public byte[] fingerprint(int alg)
  {
    // Digests the whole x509 array, which for key-only objects is the SubjectPublicKeyInfo.
    return CL3.digest(alg, 0, x509, 0, x509.length, null, 0);
  }

  public SSLCert signerCertificate()
  {
    // The first call on a certificate with no known issuer tests whether it is self-signed;
    // validates(this,false) sets signer to this on success. signerF limits this to one attempt; a
    // different issuer has to be linked by calling validates on that issuer.
    if (type<=PRIVATE && !this.signerF && signer==null)
    {
      this.signerF=true;
      this.validates(this,false);
    }
    return signer;
  }

  public byte[] encode()
  {
    byte[] encoded;
    // Returns a copy, so callers cannot alter the bytes the parsed offsets point into.
    System.arraycopy(this.x509, 0, encoded= new byte[x509.length], 0, this.x509.length);
    return encoded;
  }

  public byte[] encodePublicKey()
  {
    return CL3.exportKey(pubKey,CL3.SPKI);
  }

  public byte[] encodePrivateKey()
    throws SSLRuntimeException
  {
    if (privKey==null)
    {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }
    return CL3.exportKey(privKey, CL3.PKCS8);
  }

  boolean decryptionCapability()
  {
    // Only an RSA object that holds a private key can decrypt.
    return alg==RSA && (type==PRIVATE || type==KEY_PAIR);
  }

  public byte[] decrypt(int mode, Object processContext, byte[] encrypted, int encryptedBeg, int encryptedLen)
  {
    if (privKey==null || alg==DSA || mode!=PKCS1)
    {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }
    // RSA PKCS#1 decryption goes into a keyL-byte buffer, which is trimmed to the length that
    // rsaDecrypt reports.
    byte[] chunk= new byte[keyL];
    int len= CL3.rsaDecrypt(privKey,CL3.RSA_PKCS1,null,encrypted,encryptedBeg,encryptedLen,chunk, 0);
    byte[] result;
    System.arraycopy(chunk, 0, result= new byte[len], 0, len);
    return result;
  }

  public byte[] encrypt(int mode, Object processContext, byte[] data, int dataBeg, int dataLen)
  {
    if (alg==DSA || mode!=PKCS1)
    {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }
    byte[] target;
    // The result is always keyL bytes long.
    CL3.rsaEncrypt(pubKey, CL3.RSA_PKCS1, null, data, dataBeg, dataLen, target= new byte[keyL], 0);
    return target;
  }

  public byte[] generateSignature(byte[] data, int dataBeg, int dataLen, int hash_algorithm)
  {
    sign:
    if (privKey!=null)
    {
      // The low 16 bits select the hash and the upper bits carry the ISO9796 and PLAIN flags.
      int algorithm= hash_algorithm&65535;
      byte[] signature= new byte[keyL];
      if (alg==DSA )
      {
        // For DSA, SHA1 hashes the data while 0 signs the data as given; PLAIN drops the ASN.1
        // encoding of the signature.
        if (algorithm==SHA1) algorithm= CL3.DSA_SHA;
        else if (algorithm==0) algorithm= CL3.DSA_RAW;
        else break sign;
        if ((hash_algorithm & PLAIN)==0) algorithm|=CL3.DSA_ASN;
        // Trims the buffer to the length dsaSign returns, which can be shorter than keyL.
        System.arraycopy(signature, 0, signature= new byte[CL3.dsaSign(privKey, algorithm, null, data, dataBeg, dataLen, signature, 0)], 0, signature.length);
        return signature;
      }
      else if ((algorithm&~7)==0)
      {
        // RSA accepts only hash ids from 0 to 7: 0 signs the data raw, and any other id hashes it
        // first. The signature always fills keyL bytes.
        algorithm= (algorithm==0) ? CL3.RSA_RAW : algorithm | CL3.RSA_HASH_DATA;
        algorithm|= ((hash_algorithm & ISO9796)!=0) ? CL3.RSA_ISO9796 : CL3.RSA_PKCS1;
        CL3.rsaSign(privKey, algorithm, null, data, dataBeg, dataLen, signature, 0);
        return signature;
      }
    }
    // A missing private key or an unsupported hash ends here.
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
  }

  public boolean verifySignature(byte[] data, int dataBeg, int dataLen, int hash_algorithm, byte[] signature, int signatureBeg, int signatureLen)
  {
    // Maps the hash and flags exactly as generateSignature does, but uses the public key.
    int algorithm= hash_algorithm&65535;
    verify:
    if (alg==DSA )
    {
      if (algorithm==SHA1) algorithm= CL3.DSA_SHA;
      else if (algorithm==0) algorithm= CL3.DSA_RAW;
      else break verify;
      if ((hash_algorithm & PLAIN)==0) algorithm|=CL3.DSA_ASN;
      return CL3.dsaVerify(pubKey, algorithm, null, data, dataBeg, dataLen, signature, signatureBeg, signatureLen);
    }
    else if ((algorithm&~7)==0)
    {
      algorithm= (algorithm==0) ? CL3.RSA_RAW : algorithm | CL3.RSA_HASH_DATA;
      algorithm|= ((hash_algorithm & ISO9796)!=0) ? CL3.RSA_ISO9796 : CL3.RSA_PKCS1;
      return CL3.rsaVerify(pubKey, algorithm, null, data, dataBeg, dataLen, signature, signatureBeg, signatureLen);
    }
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
  }

  public int generateEnvelope(int ciphersuite, byte[][] io, byte[] target, int targetBeg, int targetLen)
  {
    // io[0] receives the key-encryption AlgorithmIdentifier, io[1] the cipher AlgorithmIdentifier
    // with a random IV, io[2] the RSA-encrypted content key, and io[3] the content key when io has
    // more than 3 slots. target is encrypted in place, with padding added after targetLen bytes.
    // With a null target, io[3] is just RSA-encrypted into io[2].
    return envelope(ciphersuite, null, io, null, 0, null, 0, null, 0, target, targetBeg, targetLen);
  }

  public int openEnvelope(int[] status, byte[] keyInfo, int keyInfoBeg, byte[] cipherInfo, int cipherInfoBeg, byte[] key, int keyBeg, byte[] envelope, int targetBeg,int targetLen)
  {
    // Decrypts envelope in place, stores the cipher id in status[0] when status is given, and
    // returns the length without padding.
    return envelope(-1, status, null, keyInfo, keyInfoBeg, cipherInfo, cipherInfoBeg, key, keyBeg, envelope, targetBeg, targetLen);
  }

  int envelope(int ciphersuite, int[] status, byte[][] io, byte[] keyInfo, int keyInfoBeg, byte[] cipherInfo, int cipherInfoBeg, byte[] key, int keyBeg, byte[] data, int dataBeg, int eofLen)
  {
    ASN1[] asnScopes= new ASN1[3];
    int error= SSLRuntimeException.WRONG_USAGE;
    check:
    if (alg==RSA && eofLen>=0) /* supports RSA only */
    {
      int decrypt;
      if (ciphersuite!=-1)
      {
        // io needs at least 3 slots, and 4 when data is null, because io[3] is read then.
        keyInfo= io[0]= new byte[15];
        keyInfoBeg= 0;
        System.arraycopy(ENVASN, 6, keyInfo, 0, 15);
        if (data==null)
        {
          io[2]= encrypt(0, null, io[3], 0, io[3].length);
          return 0;
        }
        if (ciphersuite<=0 || ciphersuite>DES3) break check;
        // The offset of the chosen entry comes from ENVASN; the entry's TLV length is its second
        // byte plus 2. All but the last 8 bytes are copied, and the zero IV left behind is filled
        // later by rng.
        int off= ENVASN[ciphersuite];
        int len= ENVASN[off+1]+2;
        cipherInfo= io[1]= new byte[len];
        cipherInfoBeg= 0;
        System.arraycopy(ENVASN, off, cipherInfo, 0, len-8);
        // Rewrites the RC2 version byte, so one shared entry serves both RC2_64 and RC2_128.
        if (ciphersuite==RC2_64) cipherInfo[len-11]=120;
        decrypt= CL3.ENCRYPT;
      }
      else decrypt= CL3.DECRYPT;
      ASN1.scan("30(06[0]*)", keyInfo, keyInfoBeg, -1, asnScopes);
      // The key algorithm must be the OID whose hash ckAlg maps to an RSA key.
      if (asnScopes[0].oidCRC()!=-863830301)
      {
        error= SSLRuntimeException.UNSUPPORTED;
      } else
      {
        int algorithm= -1, keyLength= -1, oid= -1;
        try
        {
          // The DES form is tried first: an OID followed by an 8-byte OCTET STRING IV. The RC2
          // form has a parameter SEQUENCE there instead, which makes this scan throw and is
          // handled in the catch.
          ASN1.scan("30(06[0]04[1])", cipherInfo, cipherInfoBeg, -1, asnScopes);
          if (((oid=asnScopes[0].oidCRC())==598560460
              || oid==-1915212718) && asnScopes[1].len==8)
          {
            if (oid==598560460)
            {
              keyLength= 8; algorithm= DES;
            } else
            {
              keyLength= 24; algorithm= DES3;
            }
          }
        } catch(RuntimeException e)
        {
          ASN1.scan("30(06[0]30(02[2]04[1]))", cipherInfo, cipherInfoBeg, -1, asnScopes);
          if ((oid=asnScopes[0].oidCRC())==-1915212723
            && asnScopes[2].len>0 && asnScopes[1].len==8)
          {
            // The RC2 version parameter selects the key length: 58 gives 16 bytes, 120 gives 8 and
            // 160 gives 5. Any other value leaves algorithm at -1 and ends in UNSUPPORTED.
            if ((keyLength=CL3.msbf(cipherInfo, asnScopes[2].beg,asnScopes[2].len))==58)
                    { keyLength=16; algorithm= RC2_128; }
            else if (keyLength==120) {keyLength=8; algorithm= RC2_64; }
            else if (keyLength==160) {keyLength=5; algorithm= RC2_40; }
          }
        }
        if (algorithm>=0)
        {
          if (status!=null) status[0]= algorithm;
          int ivBeg= asnScopes[1].beg;
          byte[] key2;
          if (decrypt==CL3.ENCRYPT)
          {
            CL3.rng(null, key2= new byte[keyLength], 0, keyLength);
            // The random IV is written into cipherInfo, so the io[1] the caller gets carries it.
            CL3.rng(null, cipherInfo,ivBeg,8);
            if (io.length>3) io[3]= key2;
            io[2]= encrypt(0, null, key2, 0, keyLength);
            // Adds 1 to 8 padding bytes, each holding the pad count; e.g. 13 bytes get three bytes
            // of 3 and become 16, while a multiple of 8 gains a full block. data needs that room
            // after dataBeg+eofLen.
            int pad= 8-eofLen%8;
            int n= pad;
            do data[dataBeg+(eofLen++)]=(byte)pad;
              while(--n>0);
          } else
          {
            // The encrypted content key is read as keyL bytes from key at keyBeg.
            key2= decrypt(0, null, key, keyBeg, this.keyL);
            if (key2.length<keyLength) key2= new byte[keyLength];
            // CBC input must consist of whole 8-byte blocks.
            if (eofLen==0 || eofLen%8!=0)
            {
              error= SSLRuntimeException.WRONG_FORMAT;
              break check;
            }
          }
          CL3 key3= null;
          byte[] iv;
          System.arraycopy(cipherInfo,ivBeg,iv= new byte[8],0,8);
          if (oid==-1915212723)
          {
            // Builds the RC2 key with an effective size of keyLength*8 bits, e.g. 40 for RC2_40,
            // and processes the data in place.
            CL3.rc2(key3= CL3.rc2Key(key2,0,key2.length,keyLength*8),decrypt,iv,0,data,dataBeg,data,dataBeg,eofLen);
          }
          if (oid==598560460 || oid==-1915212718)
          {
            CL3.des(key3= CL3.desKey(key2,0,keyLength),decrypt,iv,0,data,dataBeg,data,dataBeg,eofLen);
          }
          // Releases the key object after its single use.
          CL3.dispose(key3);
          // Decryption removes padding using the low three bits of the last byte: 16 bytes ending
          // in 3 give 13, and a last byte of 8 removes a full block.
          return decrypt==CL3.ENCRYPT ? eofLen :eofLen-1-((data[dataBeg+eofLen-1]-1)&7);
        }
        error= SSLRuntimeException.UNSUPPORTED;
      }
    }
    throw new SSLRuntimeException(error);
  }

  public Date revokedSince()
  {
    // Returns a copy of the revocation date, or null when the certificate is not revoked.
    return isRevoked() ? new Date(rSince.getTime()) : null;
  }

  public synchronized boolean isRevoked()
  {
    // The signer's CRL list is rescanned only when its head differs from the one last scanned;
    // otherwise the cached rSince answers.
    if (signer!=null && lastCRL!=signer.crls)
    {
      int[] scopeEnds= null;
      for (SSLCRL crl= lastCRL= signer.crls; crl!=null; crl=crl.next)
      {
        int scopeEnd= crl.certsB;
        byte[] x509= crl.x509;
        while (scopeEnd<crl.certsE)
        {
          if (scopeEnds==null) scopeEnds= new int[1];
          // Each revoked entry is a SEQUENCE holding the serial INTEGER and then the revocation
          // time; serials are compared as raw content bytes.
          int pos= ckL(x509, scopeEnd, scopeEnds);
          scopeEnd= scopeEnds[0];
          pos= ckL(x509, pos, scopeEnds);
          if (serL==scopeEnds[0]-pos
            && CL3.cmp(this.x509, ser, x509, pos, serL))
          {
            Date date= rdTime(x509, scopeEnds[0], scopeEnds);
            /* crlI is the start of the entry's extensions, or 0 */
            if (scopeEnds[0]>=scopeEnd)
            {
              scopeEnds[0]= 0;
            }
            rcrl= crl;
            crlI= scopeEnds[0];
            rSince= date;
            return true;
          }
        }
      }
      // No entry matched, so the certificate stays not revoked until the signer's list head
      // changes.
      rSince= null;
      return false;
    } else return (rSince!=null);
  }

  public synchronized int addCRL(SSLCRL crl, boolean persistent, boolean reject)
  {
    // this is the CRL issuer. The status is 0 on success or when the CRL is already attached here,
    // WRONG_USAGE when it is attached elsewhere, WRONG_SIGNATURE when this did not sign it, and
    // OBSOLETE as decided below; with reject set, a nonzero status is thrown.
    int status= 0;
    done:
    if (crl.cert!=this)
    {
      if (crl.cert!=null)
      {
        status= SSLRuntimeException.WRONG_USAGE;
      } else if (crl.verifySignature(this))
      {
        long thisUpdate=crl.thisUpdate.getTime();
        SSLCRL crl0= null;
        SSLCRL crl1;
        // Walks past entries at least as new as the incoming CRL. An equal CRL with the same
        // thisUpdate, or a passed entry whose nums[1] is null, makes the new one OBSOLETE.
        for (crl1= crls; crl1!=null && crl1.thisUpdate.getTime()>=thisUpdate; crl1=crl1.next)
        {
          if (crl1.thisUpdate.getTime()==thisUpdate && crl1.equals(crl) || crl1.nums[1]==null)
          {
            status= SSLRuntimeException.OBSOLETE;
            break done;
          }
          crl0=crl1;
        }
        crl.cert= this;
        // Without nums[0], the CRL becomes the head of the list.
        if (crl.nums[0]==null)
        {
          this.crls= crl;
          crl.persistent= persistent;
          return 0;
        }
        // A CRL whose nums[1] is null cuts off the older entries; otherwise it links to them.
        crl.next= crl.nums[1]==null ? null : crl1;
        if (crl0!=null) crl0.next= crl;
        else this.crls= crl;
        crl.persistent= persistent;
        /* crlState becomes INCOMPLETE unless nums[0] goes down by one along the list */
        BigInteger one= BigInteger.valueOf(1L);
        // Walks from the head while nums[0] is present. The numbers must fall by one per entry,
        // e.g. 7,6,5 keeps state 0 while 7,5 gives INCOMPLETE; a last entry with nums[1] set is
        // also INCOMPLETE.
        SSLCRL crl2= this.crls;
        BigInteger number= crl2.nums[0];
        if (number!=null) number= number.add(one);
        crlState= 0;
        while (crl2!=null && crl2.nums[0]!=null)
        {
          if (crl2.next==null && crl2.nums[1]!=null || number==null
            || !number.subtract(one).equals(crl2.nums[0]))
          {
            crlState= SSLRuntimeException.INCOMPLETE;
            break;
          }
          number= crl2.nums[0];
          crl2= crl2.next;
        }
      } else
      {
        status= SSLRuntimeException.WRONG_SIGNATURE;
      }
    }
    if (status!=0 && reject) throw new SSLRuntimeException(status);
    return status;
  }

  public synchronized int ckCRLs()
  {
    // INCOMPLETE from addCRL takes precedence. Otherwise OBSOLETE is returned once the newest
    // CRL's nextUpdate has passed, and 0 when there are no CRLs.
    if(crlState!=0)
    {
      return crlState;
    }
    long now= System.currentTimeMillis();
    return (crls!=null
      && crls.nextUpdate!=null
      && now>crls.nextUpdate.getTime()) ? SSLRuntimeException.OBSOLETE : 0;
  }

  public synchronized SSLCRL[] getCRLs()
  {
    SSLCRL crl;
    int n;

    // Counts the list first, then fills an array in list order, newest first; returns null when
    // there are no CRLs.
    crl= crls;
    if (crl==null) return null;
    n=0;
    while(crl!=null)
    {
      crl= crl.next;
      n++;
    }
    SSLCRL[] list= new SSLCRL[n];
    crl= crls;
    n= 0;
    while (crl!=null)
    {
      list[n++]=crl;
      crl=crl.next;
    }
    return list;
  }

  public boolean stepUpCapability()
  {
    // Returns true only if some certificate on the chain from this up to a self-signed root has an
    // extended key usage containing one particular OID, and that root is RSA with a modulus equal
    // to VERISIGNC3MOD. The answer is computed once and kept in extFlags.
    if (type>PRIVATE)
    {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }
    if ((this.extFlags & 1)==0)
    {
      SSLCert cert= this;
      boolean extOid= false, vendor= false;
      int[] scopeEnds= new int[2];
      int pos, end;
      ASN1[] asnScopes= new ASN1[1];
      while (true)
      {
        // Once extOid is true, later certificates are not searched. findExt returns the OCTET
        // STRING content, and the following ckL enters its SEQUENCE of OIDs.
        if (!extOid && cert.extB>0
          && (pos=findExt(cert.x509, cert.extB, 318091 /* extended key usage */, scopeEnds))>0)
        {
          pos=ckL(cert.x509, pos, scopeEnds);
          end= scopeEnds[0];
          for (; pos<end; pos=scopeEnds[0])
          {
            if (rdOID(cert.x509, pos, scopeEnds)== 1155257102)
            {
              extOid= true; break;
            }
          }
        }
        if (cert.signer==cert)
        {
          if (cert.alg==RSA)
          {
            byte[] key;
            // The root's modulus is compared as raw INTEGER content bytes.
            ASN1.scan("30(3003(30(02[0]02)))", key= CL3.exportKey(cert.pubKey, CL3.SPKI), 0, key.length, asnScopes);
            if (VERISIGNC3MOD.length==asnScopes[0].len && CL3.cmp(VERISIGNC3MOD, 0, key, asnScopes[0].beg, VERISIGNC3MOD.length))
            {
              vendor= true;
            }
          }
        } else if ((cert=cert.signerCertificate())!=null) continue;
        this.extFlags|= (cert!=null && extOid && vendor) ? 3 : 1;
        break;
      }
    }
    return (this.extFlags & 2)==2;
  }

  synchronized void rdExts()
  {
    // Builds the array once, with each Extension pointing into x509. A first pass counts the
    // entries and a second pass fills them.
    if (extensions==null)
    {
      if (extB!=0)
      {
        byte[] buf=x509;
        int[] scopeEnds= new int[2];
        int n;
        int pos= ckL(buf, extB, scopeEnds);
        int end= scopeEnds[0];
        n=0;
        for (int i= pos; i<end; ++n, i= scopeEnds[0])
        {
          ckL(buf, i, scopeEnds);
        }
        Extension[] exts= new Extension[n];
        Extension x;
        n= 0;
        for (int next; pos<end; pos= next)
        {
          boolean crit= false;
          int oidBeg=ckL(buf, pos, scopeEnds);
          next=scopeEnds[0];
          int oid=rdOID(buf, oidBeg, scopeEnds);
          int valBeg=scopeEnds[0];
          // The optional BOOLEAN is the critical flag; any nonzero content byte counts as true.
          if (buf[valBeg]==1)
          {
            crit=buf[ckL(buf, valBeg, scopeEnds)]!=0;
            valBeg=scopeEnds[0];
          }
          // valBeg becomes the OCTET STRING content, and valEnd is set to the end of the extension
          // SEQUENCE.
          valBeg=ckL(buf, valBeg, scopeEnds);
          // The subclass is chosen by OID hash, and unknown OIDs get a plain Extension; a failed
          // decode throws WRONG_FORMAT.
          switch(oid)
          {
        case  318068:
        case  318089:
              x= new XKeyIdentifier();
              break;
        case  318069:
              x= new XKeyUsage();
              break;
        case  318071:
        case  318072:
              x= new XAltName();
              break;
        case  318073:
              x= new XBasicConstraints();
              break;
        case  318085:
              x= new XCRLDist();
              break;
        case  318086:
              x= new XPolicyInfo();
              break;
        case  318091:
              x= new XExtKeyUsage();
              break;
        case 1987891353:
              x= new XAuthorityInfoAccess();
              break;
          default:
              x= new Extension();
              break;
          }
          x.obj=this;
          x.data=buf;
          x.extBeg=pos;
          x.oidBeg=oidBeg;
          x.valBeg=valBeg;
          x.valEnd=next;
          x.crit=crit;
          if (!x.decode(scopeEnds))
          {
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
          }
          exts[n++]=x;
        }
        extensions=exts;
      }
      else
      {
        extensions=new Extension[0];
      }
    }
  }

  public Extension[] extensions()
  {
    if (extensions==null) rdExts();
    // Returns a new array, but the Extension objects in it are shared.
    return extensions.clone();
  }

  public Extension extension(String oid)
  {
    Extension[] exts;
    if (extensions==null)
    {
      rdExts();
    }
    exts=extensions;
    // Linear search by the string oid() returns; gives the first match, or null.
    for(int i= 0; i<exts.length; i++)
    {
      if (exts[i].oid().equals(oid)) return exts[i];
    }
    return null;
  }

  /* mode 1 escapes special characters and writes non-string values as '#' and hex */
  static String rdStr(int mode, StringBuffer dst, byte[] x509, int pos, int[] scopeEnds)
  {
    byte tag= x509[pos];
    int beg= ckL(x509, pos, scopeEnds);
    StringBuffer buf= dst==null ? new StringBuffer(scopeEnds[0]-beg) : dst;
    // Handles UTF8String (12), tags 19 to 22, VisibleString (26), GeneralString (27) and BMPString
    // (30) as text. UTF-8 is decoded up to 3 bytes, BMPString as 2-byte big-endian units, and the
    // others one byte per char.
    if (tag== 12 || (tag>=19 && tag<=22) || tag==26 || tag==27 || tag== 30)
    {
      // In mode 1, '#' and space are escaped only as the first character, because special is
      // shortened after one pass. A space is also escaped when it is last, e.g. " a#" becomes "\
      // a#".
      String special= ",+\"\\<>;# ";
      while (beg<scopeEnds[0])
      {
        int c;
        if (tag==12)
        {
          c= x509[beg]&255;
          if (c>= 224)
          {
            c= ((c&0xF)<<12)
                 |((x509[beg+1]&0x3f)<<6)
                 |(x509[beg+2]&0x3f);  //3bytes
            beg+= 3;
          }
          else if (c>=192 && c<=240)
          {
            c= ((c&0x1F) << 6)
                |(x509[beg+1]&0x3f);  //2bytes
            beg+= 2;
          }
          else beg++;
        }
        else if (tag==30)
        {
          c= CL3.msbf(x509, beg, 2);
          beg+= 2;
        }
        else c= x509[beg++]&255;
        if (mode==1 && (special.indexOf(c)>=0 || (c==32 && beg==scopeEnds[0])))
        {
          buf.append('\\');
          buf.append((char)c);
        } else if (mode==1 && c>=0 && c<0x20)
        {
          buf.append('\\');
          buf.append("0123456789ABCDEF".charAt(c>>>4));
          buf.append("0123456789ABCDEF".charAt(c&15));
        } else if (c>=0 && c<0x00200000)
        {
          if (c<0x00010000) buf.append((char)c);
          else
          {
            buf.append((char)((c>>>10)|0xd800));
            buf.append((char)((c&0x3ff)|0xdc00));
          }
        } else
        {
          buf.append('?');
        }
        special= ",+\"\\<>;";
      }
    } else
    {
      // Other tags are written as hex of their content. Mode 1 adds '#' and starts at the tag, so
      // the whole TLV is written, e.g. INTEGER 5 gives #020105.
      int shift= 4;
      if (mode==1)
      {
        buf.append('#');
        beg= pos;
      }
      while (beg<scopeEnds[0])
      {
        buf.append("0123456789ABCDEF".charAt(x509[beg]>>shift&15));
        // shift alternates between 4 and 0, writing the high nibble then the low one and advancing
        // after the low.
        if ((shift^=4)==4) beg++;
      }
    }
    // When dst is given, the text is appended to it and null is returned.
    return dst==null ? buf.toString() : null;
  }

  /* Hashes the content bytes of the OID at pos */
  static int rdOID(byte[] x509, int pos, int[] scopeEnds)
  {
    // scopeEnds[0] is left at the end of the OID, so callers continue from the next element.
    pos=ckL(x509, pos, scopeEnds);
    return ASN1.oidCRC(x509, pos, scopeEnds[0]);
  }

  static Date rdTime(byte[] x509,  int pos,  int[] scopeEnds)
  {
    /* year, month, day, hour, minute, second, millisecond, zone hours, zone minutes */
    int t[]= new int[9];
    byte tag= x509[pos];
    // Accepts UTCTime (23) or GeneralizedTime (24); a +hhmm or -hhmm offset is applied to reach
    // UTC, and 'Z' or any other character ends the value with no offset.
    if (tag!= 23 && tag!= 24)
    {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
    }
    pos=ckL(x509, pos, scopeEnds);
    int n;
    if (tag==23)
    {
      n=2;
      // Two-digit years get their century from this preset value, and values below 50 have 100
      // more added below.
      t[0]=19; /* two digit year, corrected below */
    } else n=4;
    int sign=1;
    int j=0;
    do {
      byte c=x509[pos];
      // In UTCTime the seconds are optional: a non-digit in their place jumps to the zone, and
      // there is never a fraction.
      if (tag==23 && (j==6 || j==5 && (c<'0' || c>'9')))
      {
        j=7;
      }
      // In GeneralizedTime a fraction after '.' or ',' is read as up to 3 digits of milliseconds;
      // otherwise parsing skips to the zone.
      if (tag==24 && j==6)
      {
        if (c!='.' && c!=',') ++j;
        else
        {
          n=3;
          pos++;
        }
      }
      if (j==7)
      {
        // A '+' offset lies east of UTC, so it is subtracted (sign -1), while '-' keeps +1 and is
        // added; e.g. 1200-0500 becomes 17:00 UTC.
        if(c=='+') sign=-1;
        else if (c!='-') break;
        pos++;
      }
      byte d;
      while ((d=x509[pos])>='0' && d<='9')
      {
        t[j]= (t[j]*10)+(d&15);
        pos++;
        if (--n<= 0) break;
      }
      // Scales a short fraction to milliseconds: ".5" reads 5 with n left at 2, then is multiplied
      // by 10 twice to give 500.
      while (j==6)
      {
        if (n--<=0) break;
        t[j]*=10;
      }
      t[j++]*=sign;
      n=2;
    } while (j<t.length);
    if (tag==23 && t[0]<1950)
    {
      t[0]+= 100;
    }
    // January and February count leap days only through the previous year. days then counts from
    // the epoch that Date uses.
    int y=t[0]+((t[1]<=2) ? -1 : 0);
    int days=t[2]+M2D[t[1]]+(y/4-y/100+y/400)+t[0]*365-719527;
    // The zone hours and minutes in t[7] and t[8] already carry their sign.
    return new Date((((days*24L+t[3]+t[7])*60L+t[4]+t[8])*60L+t[5])*1000L+t[6]);
  }

  static final int wTime(Date date, int baseTag, byte[] buf, int bufEnd)
  {
    TimeZone zone;
    if ((zone= TimeZone.getTimeZone("UTC"))==null)
    {
      zone= new SimpleTimeZone(0, "UTC");
    }
    GregorianCalendar calendar= new GregorianCalendar(zone);
    calendar.setTime(date);
    int i=calendar.get(Calendar.YEAR);
    int tag;
    int i2;
    int field;
    int len;
    // baseTag 23 forces UTCTime, and baseTag 0 picks it for years before 2050; any other value
    // gives GeneralizedTime. The output ends with 'Z' at bufEnd-1, and the start index is
    // returned.
    if (baseTag==/* UTCTime */23 || (baseTag==0 && i<2050))
    {
      tag=/* UTCTime */23;
      i2=i%100;
      field= 0;
      len=13;
    } else
    {
      tag= /* GeneralizedTime */24;
      i2= i/100;
      // field starts at -1, so GeneralizedTime writes the century first; the first loop step then
      // adds YEAR%100.
      field= -1;
      len=15;
    }
    int start=bufEnd-(len+2);
    buf[start]=(byte)tag;
    buf[start+1]=(byte)len;
    int pos=start;
    while (true)
    {
      pos+=2;
      buf[pos]=(byte)((i2/10)+'0');
      buf[pos+1]=(byte)((i2%10)+'0');
      if (++field==CLDR.length)
      {
        buf[pos+2]=(byte)'Z';
        return start;
      }
      // CLDR holds YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND; 1 is added to MONTH
      // because Calendar months start at 0.
      i2= (calendar.get(CLDR[field])+(field==1 ? 1 : 0))%100;
    }
  }

  /* Returns the value start of the extension with the given OID hash, or 0; scopeEnds[1] gets its critical flag */
  static int findExt(byte[] x509, int pos, int oid, int[] scopeEnds)
  {
    // pos is the SEQUENCE of extensions; ckL enters it, and each loop step reads one extension
    // SEQUENCE.
    pos= ckL(x509, pos, scopeEnds);
    int scope= scopeEnds[0];
    while (pos<scope)
    {
      int oidBeg= ckL(x509, pos, scopeEnds);
      pos= scopeEnds[0];
      if (rdOID(x509, oidBeg, scopeEnds)!=oid)
      {
        continue;
      }
      int critBeg= scopeEnds[0];
      // The critical flag is stored as the raw BOOLEAN content byte, or 0 when it is absent.
      if (x509[critBeg]==0x1/* BOOLEAN */)
        scopeEnds[1]=x509[ckL(x509, critBeg, scopeEnds)];
      else scopeEnds[1]=0;
      // Returns the content start of the extension's OCTET STRING; a return of 0 means no match
      // was found.
      return ckL(x509, scopeEnds[0], scopeEnds);
    }
    return 0;
  }
  
}
