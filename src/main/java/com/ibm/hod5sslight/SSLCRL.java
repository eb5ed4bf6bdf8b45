package com.ibm.hod5sslight;

import java.math.BigInteger;
import java.util.Date;

public class SSLCRL {
  // parsed fields from a CRL
  // byte offsets: a sequence begins after a giving token and ends before the next one
  // e.g. "tbs" = tbsCertList begins at 'tbsB' and ends before 'tbsE'
  SSLCert cert;      // issuer's certificate
  byte[] x509;       // CRL in DER format
  int sigAlg;        // algorithm used by the issuer's signature
  int tbsB, tbsE;    // tbsCertList
  int sigB, sigE;    // signature
  int issB, issL;    // issuer's Name
  int certsB, certsE;// sequence of revoked certificates
  int extB, extE;    // extensions
  int ver;           // version
  Date thisUpdate;   // current update time
  Date nextUpdate;   // next expected update time
  BigInteger[] nums = new BigInteger[2];// CRL numbers: CRL number and delta CRL base
  SSLCRL next;       // next CRL in a chain
  boolean persistent;// persistence flag

  static {
    // forces initialization of CL3
    int version = CL3.VERSION;
  }
  
  /**
   * Check if this CRL is equal to some other CRL.
   * @param other some CRL
   * @return whether this CRL's X509 data equals.
   */
  public boolean equals(SSLCRL other) {
    // Lengths are compared first so cmp never reads past the shorter array.
    return this==other || other!=null && x509.length==other.x509.length && CL3.cmp(x509, 0, other.x509, 0, x509.length);
  }

  /**
   * Encode the CRL to an X509 data stream.
   * @return X509 encoding of this CRL.
   */
  public byte[] encode() {
    return x509.clone();
  }

  /**
   * The CRL number can be used to determine if a CRL is newer than another CRL.
   * @return CRL number, or null if no CRL number is present.
   */
  public BigInteger crlNumber() {
    return nums[0];
  }
  
  /**
   * If this CRL is a delta CRL then return the base CRL number.
   * @return base CRL number, or null if no base CRL number is present.
   */
  public BigInteger deltaTo() {
    return nums[1];
  }
  
  /**
   * Get the CRL's issuer name.
   * @return CRL issuer name. 
   */
  public SSLName issuerName() {
    return new SSLName(x509, issB, issL);
  }
  
  /**
   * Get the CRL's current update time.
   * @return CRL current update time. 
   */
  public Date thisUpdate() {
    return new Date(thisUpdate.getTime());
  }

  /**
   * Get the CRL's expected next update time.
   * @return CRL expected next update time. 
   */
  public Date nextUpdate() {
    return nextUpdate==null?null:new Date(nextUpdate.getTime());
  }  
  
  /** 
   * Verify the CRL signature.
   * @param cert  the issuer's certificate.  
   * @return whether the signature checked out
   */
  public boolean verifySignature(SSLCert cert) {
    // The issuer name must match the certificate subject byte for byte before the signature is
    // tried.
    if (cert.subL!=issL || !CL3.cmp(cert.x509, cert.sub, x509, issB, issL))
      return false;
    int alg = 0;
    // Codes not listed leave alg at 0.
    if (sigAlg==4) alg = SSLCert.MD5;
    else if (sigAlg==5) alg = SSLCert.SHA1;
    else if (sigAlg==17) alg = SSLCert.SHA256;
    else if (sigAlg==18) alg = SSLCert.SHA384;
    else if (sigAlg==19) alg = SSLCert.SHA512;
    else if (sigAlg==2) alg = SSLCert.MD2;
    else if (sigAlg==27) alg = SSLCert.SHA1;
    return cert.verifySignature(x509, tbsB, tbsE-tbsB, alg, x509, sigB, sigE-sigB);
  }
  
  /**
   * Returns the X509 version number for this CRL. Version numbers start with 1
   * (values without extensions). 
   * @return CRL version number. 
   */
  public int version() {
    return ver;
  }

  /**
   * Construct a CRL from its X509 encoding.  
   * @param x509 X509 encoding of a CRL. It is not copied, so don't edit the array.
   */
  public SSLCRL(byte[] x509) {
    int[] lens = new int[2];
    try {
      this.x509 = x509;
      tbsB = SSLCert.ckL(x509, 0, lens);
      // The outer SEQUENCE must span the whole array, so trailing bytes after the CRL are
      // rejected.
      if (lens[0]!=x509.length) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
      // tbsB..tbsE spans the whole tbsCertList including its header, which is the signed data. tmp
      // is where its contents start.
      int tmp = SSLCert.ckL(x509, tbsB, lens); tbsE = lens[0];
      SSLCert.ckL(x509, tbsE, lens); // skip the outer signature algorithm
      // The leading 1 skips the unused-bits byte of the signature BIT STRING. The signature must
      // end exactly at the end of the array.
      sigB = 1+SSLCert.ckL(x509, lens[0], lens); sigE = lens[0];
      if (sigE!=x509.length) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
      // parse the inner sequence
      this.ver = 1;
      if (x509[tmp]==0x02) {// if there is a version header then the sigAlg is after
        // The version INTEGER must be one byte long. An encoded 1 gives ver 2.
        if (x509[tmp+1]!=0x01) throw new SSLRuntimeException(-2147483627);
        this.ver = x509[tmp+2]+1;
        tmp += 2+x509[tmp+1];
      }
      sigAlg = SSLCert.ckAlg(x509, tmp, lens);
      issB = lens[0];
      SSLCert.ckL(x509, issB, lens);
      issL = lens[0]-issB;
      thisUpdate = SSLCert.rdTime(x509, lens[0], lens);
      // The tag is 0x17 for UTCTime or 0x18 for GeneralizedTime. nextUpdate is optional and stays
      // null when absent.
      if (x509[lens[0]]==0x17 || x509[lens[0]]==0x18)
        nextUpdate = SSLCert.rdTime(x509, lens[0], lens);
      // optional revoked
      if (lens[0]<tbsE && x509[lens[0]]==0x30) {
        certsB = SSLCert.ckL(x509, lens[0], lens);
        certsE = lens[0];
      }
      // optional extensions
      if (lens[0]<tbsE && x509[lens[0]]==(byte)0xA0) {
        extB = SSLCert.ckL(x509, lens[0], lens);
      }
      
      // extB stays 0 without an [0] extensions block, so both CRL numbers stay null.
      if (extB>0) {
        tmp = SSLCert.findExt(x509, extB, /*CRL number*/318074, lens); 
        if (tmp>0) readInt(x509, tmp, nums, 0, lens);
      }
      if (extB>0) {
        tmp = SSLCert.findExt(x509, extB, /*Delta CRL Indicator*/318081, lens);
        if (tmp>0) readInt(x509, tmp, nums, 1, lens); 
      }
    }
    catch (Exception e) {
      // Every failure, including index errors on truncated input and the version-length error
      // thrown above, surfaces as WRONG_FORMAT.
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
    }
  }
  
  /**
   * Parse a machine readable BigInteger and <code>lens</code> is set to the end of the number.
   * @param x509 encoding
   * @param tmp offset in x509 of the INTEGER tag
   * @param r parts
   * @param i where to set new data
   * @param lens end offsets
   * @return offset after the number
   */
  static int readInt(byte[] x509, int tmp, Object[] r, int i, int[] lens) {
    if (x509[tmp]!=0x02) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
    tmp = SSLCert.ckL(x509, tmp, lens);
    // BigInteger reads two's complement, so content bytes 00 FF give 255.
    byte[] nx = new byte[lens[0]-tmp];
    System.arraycopy(x509, tmp, nx, 0, nx.length);
    r[i] = new BigInteger(nx);
    tmp = lens[0];
    return tmp;
  }  
}
