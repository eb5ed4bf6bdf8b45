package com.ibm.hod5sslight;

import java.math.BigInteger;

/**
 * The <code>SSLToken</code> encapsulates an in-memory cryptography token
 * that holds certificates, key pairs, private keys and additional
 * labelled data.
 */

public class SSLToken {
  // forces initialization of the crypto library
  static {int v = CL3.VERSION;}
  /**
   * Selects <em>CA</em> certificates in a
   * {@link #getKeyRing(int) getKeyRing(int)} call.
   */
	public static final int CA = 1;
  /**
   * Selects <em>peer addressbook</em>, i.e., trusted certificates in a
   * {@link #getKeyRing(int) getKeyRing(int)} call.
   */
	public static final int PEER = 2;
  /**
   * Selects <em>private personal certificates</em>
   * in a {@link #getKeyRing(int) getKeyRing(int)} call.
   */
	public static final int PRIVATE = 4;
  /**
   * Selects <em>key pairs</em>
   * in a {@link #getKeyRing(int) getKeyRing(int)} call.
   */
	public static final int KEY_PAIR = 8;
  /**
   * Selects <em>additional personal addressbook</em>
   * in a {@link #getKeyRing(int) getKeyRing(int)} call.
   */
	public static final int ADDRESSBOOK = 16;
  /**
   * Selects <em>system defined</em>
   * in a {@link #getKeyRing(int) getKeyRing(int)} call.
   */
	public static final int SYSTEM = 32;
  /**
   * Selects <em>SSLite certificate</em>
   * in a {@link #getKeyRing(int) getKeyRing(int)} call.
   */
	public static final int SSLITE = 64;
	/**
   * Selects all certificates in a
   * {@link #getKeyRing(int) getKeyRing(int)} call.
   */
	public static final int ALL = -1;

	/**
	 * Additional data in groups of four slots: label, type bytes, data and one unused slot. nBlobs
	 * counts slots, so it is always a multiple of 4.
	 */
	Object[] blobs;
  int nBlobs;
	/**
	 * Certificates and key pairs in the order they were appended. Only the first nCerts slots are
	 * in use.
	 */
	SSLCert[] certs = new SSLCert[8];
  int nCerts;
	/**
	 * Cached result of getAcceptedIssuers. Only append clears it, and only for entries that are
	 * not key pairs; delete and setFlags leave it.
	 */
	byte[] auth;
  protected Object tokenPassword;


	/**
	 * Returns an array with room at index n, grown by e slots when full; a null array yields a new
	 * array of e slots. With n 12 and a 12-slot array, the result has 24 slots with the first 12
	 * copied.
	 */
	static final Object[] extend(Object[] a, int n, int e) {
		if (a == null)
			return new Object[e];
		if (n >= a.length)
			System.arraycopy(a, 0, a = new Object[n + e], 0, n);
    return a;
	}

	/**
	 * Grows by 32 slots when full. Key pairs do not reorder signers or invalidate the
	 * accepted-issuer cache.
	 */
	final SSLCert append(SSLCert c) {
    if (nCerts >= certs.length) {
      SSLCert[] n = new SSLCert[nCerts + 32];
      System.arraycopy(certs, 0, n, 0, nCerts);
      certs = n;
    }
    certs[nCerts++] = c;
    if (c.type != SSLCert.KEY_PAIR) {
      updateSigners();
      auth = null;
    }
    return c;
	}

	/**
	 * Walks from the last slot down, including the appended entry itself. An entry swaps places
	 * with the appended one, moving to the last slot, when all of these hold: it validates the
	 * appended one, the appended one has no signer, and it either has a signer or is not validated
	 * by the appended one.
	 */
	final void updateSigners() {
    int i = nCerts - 1;
    SSLCert c, o;
    if ((c = certs[i]).type == SSLCert.KEY_PAIR)
      return;
    do {
      if ((o = certs[i]).type != SSLCert.KEY_PAIR &&
          (o.signer != null ||
           !c.validates(o, false)) &&
          c.signer == null && o.validates(c, false)) {
        certs[nCerts - 1] = o;
        certs[i] = c;
      }
    } while (--i >= 0);
  }

	/**
	 * Accepts only entries that currently belong to this token; entries detached by delete or by
	 * key pair replacement have no token and fail here.
	 */
	final SSLCert ckC(SSLCert c) throws SSLRuntimeException {
    if (c == null || c.token != this)
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    return c;
	}
	
	/**
   * Generates a new pseudo-random byte array.
   * @param len length of the array
   * @return the new array
   */
	public static byte[] getRandom(int len) {
    byte[] r = new byte[len];
    CL3.rng(null, r, 0, len);
    return r;
	}
	
	/**
	 * Labels sit at every fourth slot; the scan runs from the last group backwards and gives -1
	 * for an empty token.
	 */
	int findBlobIndex(String l) {
    int i = nBlobs;
    do {
      if ((i -= 4) < 0)
        return -1;
    } while (!l.equals(blobs[i]));
    return i;
	}
	
	/**
   * Collects an array of all additional data labels currently 
   * defined in the token.
   * @return the array of additional data labels.
   */
	public String[] getDataLabels() {
    // Filling r from its end while scanning backwards keeps the labels in slot order.
    String[] r = new String[nBlobs >> 2];
    int i = nBlobs;
    int j = r.length;
    while ((i -= 4) >= 0)
      r[--j] = (String) blobs[i];
    return r;
	}
	
	/**
   * Retrieves the type of an additional data value
   * from the token.
   * @param l the data label
   * @return a copy of the bytes that describe the data type,
   * or <code>null</code> if the label is not defined
   */
	public byte[] getDataType(String l) {
    int i;
    return (i = findBlobIndex(l)) < 0 ? null : ((byte[])blobs[i + 1]).clone();
	}
	
	/**
   * Retrieves an additional data value
   * from the token.
   * @param l the data label
   * @return a copy of the data stored in the token,
   * or <code>null</code> if the label is not defined
   */
	public byte[] getData(String l) {
    int i;
    return (i = findBlobIndex(l)) < 0 ? null : ((byte[]) blobs[i + 2]).clone();	
	}
	
	/**
   * Stores an additional data value in the token.
   * @param l the data label
   * @param o the bytes that describe the data type
   * @param f the data
   */
	public synchronized void addData(String l, byte[] o, byte[] f) {
	  int i;
	  // An existing label keeps its group and has type and data replaced. Both arrays are copied,
	  // so later changes by the caller do not reach the token.
	  if ((i = findBlobIndex(l)) < 0)
      blobs = extend(blobs, i = (nBlobs += 4) - 4, 12);
	  blobs[i] = l;
	  blobs[i + 1] = o.clone();
	  blobs[i + 2] = f.clone();	  
	}
	
	/**
   * Removes an additional data value from the token.
   * @param l the data label
   */
	public synchronized void deleteData(String l) {
    int i;
    if ((i = findBlobIndex(l)) < 0)
      return;
    System.arraycopy(blobs, i + 4, blobs, i, (nBlobs -= 4) - i);	
	}
	
  /**
   * Collects an array of a category of the currently present 
   * certificates and private keys.
   * @param flags collected categories are binary <b>or</b> of any of
   * {@link #CA CA}, {@link #PEER PEER},
	 * {@link #PRIVATE PRIVATE},
	 * {@link #KEY_PAIR KEY_PAIR},
	 * {@link #ADDRESSBOOK ADDRESSBOOK},
	 * {@link #SYSTEM SYSTEM} and {@link #SSLITE SSLITE}, or simply
	 * {@link #ALL ALL}, to collect all categories
   * @return the array of keys and certificates.
   * @exception SSLRuntimeException on failure
   */
	public SSLCert[] getKeyRing(int flags) throws SSLRuntimeException {
    SSLCert[] r = null;
    int i = 0;
    int n = 0;
    // first pass counts the matches, second pass fills the array
    while (true) {
      if (i == nCerts) {
        if (r != null)
          return r;
        r = new SSLCert[n];
        n = i = 0;
        continue;
      }
      // ALL also matches entries whose flags are 0, which no other selector reaches. An empty
      // selection gives an empty array, not null.
      if (flags == ALL || (certs[i].flags & flags) != 0) {
        if (r != null)
          r[n] = certs[i];
        ++n;
      }
      ++i;
    }
  }
	
	/**
   * Adds a certificate, a key pair or a private key to the token.
   * The entity to be added is specified by its {@link SSLCert
   * com.ibm.hod5sslight.SSLCert} object.  A certificate that matches a
   * key pair of the token replaces that key pair with a private certificate.
   * @param c the object that describes the entity
   * to be added
   * @param l the label for the entity
   * @return the object that describes the entity as added, or the
   * equal object that is already present in the token
	 * @exception SSLRuntimeException if the entity is <code>null</code>
	 * or already belongs to this token
   */
	public SSLCert add(SSLCert c, String l) throws SSLRuntimeException {
    return add(c, l, false);
	}

	/**
   * Turns a certificate that matches a key pair of the token into a
   * private certificate that uses the private key of that key pair.
   * @param c the certificate object
	 * @param l the label for the private certificate, or <code>null</code>
	 * to keep the label of the key pair
	 * @return the private certificate, or <code>null</code> if no key pair
	 * matches the certificate or an equal certificate in the token is not
	 * a private certificate
   */
	public SSLCert generatePrivateCertificate(SSLCert c, String l) {
	  return add(c, l, true);
	}
	
  synchronized SSLCert add(SSLCert c, String l, boolean pk) throws SSLRuntimeException {
    SSLCert k;
    // Entries already owned by this token are rejected; others are rebuilt or taken over below.
    if (c == null || c.token == this)
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    int i = nCerts;
    while (--i >= 0) {
      if (c.equals(certs[i]))
        return pk && certs[i].type != SSLCert.PRIVATE ? null : certs[i];
    }
    // A public certificate whose key matches a key pair of the same algorithm replaces that key
    // pair; SSLPKCS7Token skips this.
    if (c.type == SSLCert.PUBLIC && !(this instanceof SSLPKCS7Token)) {
      i = nCerts;
      while (--i >= 0) {
        if ((k = certs[i]).type == SSLCert.KEY_PAIR &&
            k.alg == c.alg &&
            CL3.isKeyPair(c.pubKey, k.privKey)) {
          // No shift is needed when the key pair was the last entry.
          if (i != --nCerts)
            System.arraycopy(certs, i + 1, certs, i, nCerts - i);
          SSLCert p = new SSLCert(c.x509, null, l != null ? l : k.label());
          p.token = this;
          p.privKey = k.privKey;
          p.type = SSLCert.PRIVATE;
          p.flags = PRIVATE;
          append(p);
          // The replaced key pair is detached, so later calls passing it fail in ckC.
          k.token = null;
          return p;
        }
      }
    }
    if (pk)
      return null;
    // SSLKSCert entries are kept as they are. Others are rebuilt from their encoding; plain
    // certificates start with flags 0.
    if (!(c instanceof SSLKSCert)) {
      byte[] b = c.encode();
      int t;
      if ((t = c.type) != SSLCert.KEY_PAIR && t != SSLCert.PRIVATE) {
        c = new SSLCert(b, l);
        c.flags = 0;
      }
      else {
        c = new SSLCert(b, c.encodePrivateKey(), l);
        c.flags = t == SSLCert.KEY_PAIR ? KEY_PAIR : PRIVATE;
      }
    }
    c.token = this;
    return append(c);
  }

	/**
   * Adds a certificate revocation list to a certificate in the token.
   * If the CRL names no certificate, each certificate of the token is
   * offered the CRL until one accepts it.
   * @param u the certificate revocation list
   * @param p set to <code>true</code> to keep the CRL persistent,
   *        <code>false</code> otherwise
   * @return the certificate that accepted the CRL
   * @exception SSLRuntimeException if no certificate accepted the CRL
   */
  public synchronized SSLCert addCRL(SSLCRL u, boolean p) throws SSLRuntimeException {
		int rc = SSLRuntimeException.WRONG_USAGE;
		SSLCert c;
		int i = nCerts;
    // Without a named certificate, entries are tried from the last one back. With no entries, or
    // only WRONG_SIGNATURE answers, the error is NO_CERTIFICATE.
    if ((c = u.cert) == null) {
    	rc = SSLRuntimeException.NO_CERTIFICATE;
    	int r;
  		while (--i >= 0) {
  			if ((r = certs[i].addCRL(u, p, false)) == 0)
  				return certs[i];
  			// a certificate that did not sign the CRL (WRONG_SIGNATURE) passes it on; any other result ends the search
  			if (r != SSLRuntimeException.WRONG_SIGNATURE) {
  				rc = r;
  				break;
  			}
  		}
    }
    else if (c.token == this) {
      // A named certificate of this token does not check the CRL here; only persistence is set.
      u.persistent = p;
      return c;
    }
		throw new SSLRuntimeException(rc);
  }

	/**
   * Removes a key pair, private certificate or certificate from the token.
   * If the deleted certificate signed other certificates, the
   * parent-child relationship is reset.
   * @param c the <code>SSLCert</code> object that describes the
   *          certificate
   * @exception SSLRuntimeException if the certificate does not belong
   * to this token
   */
	public synchronized void delete(SSLCert c) throws SSLRuntimeException {
		ckC(c);
		int i = nCerts;
    SSLCert cc;
    // Scanning downwards means the removal shifts only already visited entries. The loop goes on
    // so every entry signed by c loses that link.
    while (--i >= 0) {
      if ((cc = certs[i]) == c) {
        cc.token = null;
        cc.signer = null;
        System.arraycopy(certs, i + 1, certs, i, --nCerts - i);
      }
      else if (cc.signer == c)
        cc.signer = null;
    }
	}
	
	/**
	 * Gets the flags of a token created, imported, or added certificate.
	 * @param c the created or imported object
	 * @return the list of flags
	 * @exception SSLRuntimeException if the certificate does not belong
	 * to this token
	 */
	public int getFlags(SSLCert c) throws SSLRuntimeException {
		return ckC(c).flags;
	}
	
	/**
   * Sets the flags of a token created, imported, or added certificate.
   * @param c the created, imported, or added object
   * @param f the list of flags
   * @exception SSLRuntimeException if the certificate does not belong
   * to this token
   */
	public void setFlags(SSLCert c, int f) throws SSLRuntimeException {
	  ckC(c).flags = f;
	}
	
	/**
	 * Sets the label that is associated with the
	 * certificate or key.
   * @param c the created, imported, or added object
   * @param l the label to set
	 * @exception SSLRuntimeException if the certificate does not belong
	 * to this token
	 */
	public void setLabel(SSLCert c, String l) throws SSLRuntimeException {
    ckC(c).label = l;
	}
	
	/**
   * Not supported by this token.
   * @param n the number of random bytes
   * @return always <code>null</code>
   */
	public byte[] random(int n) {
		return null;
	}
	
	/**
   * Generates a key pair and adds it to the token.
   * @param a the generated key algorithm; <em>0</em> for DSA,
   * <em>1</em> for RSA
   * @param n the key size
   * @param p for DSA an optional X.509 or PKCS#8 encoded key that supplies
   * the key parameters, for RSA the public exponent, or <code>null</code>
   * to use 65537
   * @param l the label of the key pair
   * @return the <code>SSLCert</code> object for reference
   * @exception SSLRuntimeException if the key generation failed
   * @see #generatePrivateCertificate(SSLCert, String) 
	 */
	public synchronized SSLCert generateKeyPair(int a, int n, byte[] p, String l) {
    CL3 c = null;

    try {
      if (a == SSLCert.RSA) {
        if (p == null)
          p = BigInteger.valueOf(65537L).toByteArray();
        c = CL3.rsaKeyGen(n, p);
      }
      else if (a == SSLCert.DSA) {
        if (p != null) {
          try {
            c = CL3.importKey(CL3.X509CERT, p, 0, p.length);
          }
          catch (Throwable t) {
            c = CL3.importKey(CL3.PKCS8, p, 0, p.length);
          }
        }
        c = CL3.dsaKeyGen(c, n);
      }
    }
    catch (Throwable t) {
    }
    // Any generation failure, and any algorithm other than RSA or DSA, ends here.
    if (c == null)
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    SSLCert r = new SSLCert(c, c, l);
    r.token = this;
    r.flags = KEY_PAIR;
    return append(r);
	}
	
	/**
   * Checks whether a certificate is trusted by the token, i.e., whether
   * it is present as a peer certificate or validated by a CA certificate.
   * @param c the certificate to be checked
   * @param h unused
	 * @return <code>true</code> if the certificate is trusted, 
	 * <code>false</code> otherwise
	 */
	public synchronized boolean verify(SSLCert c, boolean h) {
		int i;
    SSLCert k;
    // The first PEER entry equal to c, or CA entry validating it, decides. Validation errors count
    // as no match.
    for (i = 0; i < nCerts; i++) {
      if ((((k = certs[i]).flags & PEER) != 0) && c.equals(k))
        return true;
      if ((k.flags & CA) != 0) {
        try {
          if (k.validates(c, false))
            return true;
        }
        catch (Exception e) {}
      }
    }
    return false;
  }
	
	/**
   * Collects an array of private certificates that match a list of
   * length-prefixed issuer names.
   * A certificate is collected if it or one of its signers was issued
   * by one of the listed names.  If the list is <code>null</code>,
   * all private certificates of the algorithm are collected.
   * The array is not sorted.
   * @param a the encoded list of issuer names
   * @param off the offset in <code>a</code>
   * @param len the length from <code>off</code> in <code>a</code>
   * @param t the key algorithm of the certificates
   * @param l unused
   * @return the array of the collected objects, or <code>null</code>
   * if none was collected
   * @exception SSLRuntimeException if the list is malformed
   */
  public synchronized SSLCert[] getPrivateCertificates(byte[] a, int off, int len, int t, boolean l) {
    Object[] o = null;
    SSLCert c;
    int n = 0;
    certLoop: for (int i = 0; i < nCerts; ++i) {
      if (((c = certs[i]).flags & PRIVATE) != 0 && c.alg == t) {
        if (a != null) {
          // An empty list collects nothing, while a null list collects every candidate. A
          // malformed list is only detected when a candidate reaches it.
          if (len == 0)
            continue;
          int j = 0;
          match: for (;;) {
            int k = CL3.msbf2(a, off + j);
			  		j += 2;
			  		if (len - j >= k && k > 0) {
			  			SSLCert p = c;
			  			do {
				  			// A name matches the issuer of the certificate or of any signer up the
				  			// chain; the chain stops at a self-signed signer or a missing one.
				  			if (k == p.issL && CL3.cmp(p.x509, p.iss, a, off + j, k))
				  				break match;
				  		} while (p.signer != p && (p = p.signer) != null);
			  			// Another name is read only when at least six bytes remain. Ending exactly
			  			// at len skips the certificate; any other stop, such as a zero or overlong
			  			// length, is WRONG_FORMAT. With len 10 and one 8-byte name, j reaches 10
			  			// and the certificate is skipped.
			  			if ((j += k) + 5 < len)
			  				continue;
			  		}
			  		if (j == len)
			  			continue certLoop;
			  		throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
			  	}
			  }
        (o = extend(o, n, 4))[n++] = c;
      }
    }
    SSLCert[] r = null;
    if (o != null)
      System.arraycopy(o, 0, r = new SSLCert[n], 0, n);
    return r;
	}

  /**
   * Returns the first private certificate of the token with the given
   * key algorithm.
   * @param a the key algorithm
   * @param cs unused
   * @param ca unused
   * @return the private certificate, or <code>null</code>
   */
  public synchronized SSLCert getPrivateCertificate(int a, boolean cs, boolean ca) {
    for (int i = 0; i < nCerts; i++)
      if (((certs[i]).flags & PRIVATE) != 0 && (certs[i]).alg == a)
        return certs[i];
    return null;
  }

  /**
   * Collects the distinct subject names of the CA certificates and issuer
   * names of the peer certificates, each preceded by its two-byte length.
   * The result is cached until a certificate is added.
   * @return the encoded names, or <code>null</code> if there are none
   */
  public synchronized byte[] getAcceptedIssuers() {
    // The cached array itself is returned, so all callers share it.
    if (auth != null)
      return auth;
    byte[] r = null;
    int m = CA;
    int n = 0;
    SSLCert c;
    // Each entry is tested as CA, then as PEER, before i advances.
    for (int i = 0; i < nCerts; ) {
      if (((c = certs[i]).flags & m) != 0) {
        int o, j, k , l;
        // CA entries give their subject, PEER entries their issuer; a name already collected is
        // not added again.
        o = m == CA ? c.sub : c.iss;
        j = m == CA ? c.subL : c.issL;
        for (k = 0; k < n; ) {
          if ((l = CL3.msbf2(r, k)) == j &&
              CL3.cmp(r, k + 2, c.x509, o, j))
            break;
          k += 2 + l;
        }
        if (k == n) {
          if (r == null || r.length - n < j + 2) {
            byte[] q = r;
            // Leaves 256 spare bytes beyond the name and its two-byte length; the result is
            // trimmed to n at the end.
            r = new byte[n + j + 256];
            if (q != null)
              System.arraycopy(q, 0, r, 0, n);
          }
          CL3.msbf2(j, r, n);
          System.arraycopy(c.x509, o, r, n += 2, j);
          n += j;
        }
      }
      // each certificate is checked as CA first, then as peer
      if ((m = m == PEER ? CA : PEER) == CA)
        ++i;
    }
    if (r != null)
      System.arraycopy(r, 0, r = new byte[n], 0, n);
    return auth = r;
  }
  
  /**
   * Both arguments are ignored.
   */
  protected Object handlePassword(Object t, boolean m) {
    return tokenPassword;
  }

}
