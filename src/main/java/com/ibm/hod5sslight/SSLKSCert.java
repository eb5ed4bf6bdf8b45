/*
 * Signs data and RSA-decrypts with a private key from a KeyStore, going through JCA Signature and
 * Cipher objects. The key is either passed to a constructor or, on first use, fetched from the
 * owning SSLKSToken with a password from handlePassword, and is then kept in ksKey. Both
 * operations try the token's provider name first, then each name in ksProviders in order. Any
 * failure ends in an SSLRuntimeException.
 */
package com.ibm.hod5sslight;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;

import javax.crypto.Cipher;

public class SSLKSCert extends SSLCert {

    /**
     * Extra provider names, tried in array order after the token's provider; null means there are
     * none.
     */
    String[] ksProviders;

    /**
     * The key may be null; it is then loaded from the token on the first signing or decryption. No
     * encoded key bytes go to SSLCert, because the key stays a PrivateKey object.
     */
    SSLKSCert(byte[] x509,
	      String label,
	      PrivateKey ksKey)
    {
        super(x509, null, label);
        // With a certificate the type is PRIVATE, without one KEY_PAIR; the MSCAPI code accepts
        // only these two types for signing.
        this.type = (x509 != null) ? PRIVATE : KEY_PAIR;
        this.ksKey = ksKey;
    }

    /**
     * The provider array is stored as given.
     */
    public SSLKSCert(byte[] x509, String label, PrivateKey pkey,String[] pprov) {
    super(x509, null, label);
    this.type = (x509 != null) ? PRIVATE : KEY_PAIR;
    this.ksKey = pkey;
    this.ksProviders = pprov;
    }



    /**
     * Maps the low 16 bits of hashAlg to a JCA signature name, with a second name as a fallback.
     * Example: MD5SHA1 with the PLAIN bit set first digests the section with CL3, then signs that
     * digest with NoHashwithRSA, or with MD5SHA1withRSA if the provider lacks NoHashwithRSA.
     */
    public byte[] generateSignature(byte buff[], int sectStart, int sectLen, int hashAlg) {
    	try {
            // The condition has side effects: it assigns password and ksKey. The token is
            // therefore asked for a password only while ksKey is still null. If any step yields
            // null, control falls through to WRONG_USAGE.
            if (ksKey != null ||
                (token instanceof SSLKSToken &&
                 (password = (String)token.handlePassword(this,true)) != null &&
                 (ksKey = ((SSLKSToken)token).getPrivateKey(label,password)) != null)) {
                // The bits above the low 16 carry flags such as PLAIN.
                int alg = hashAlg & 0xFFFF;
                String ksAlgorithm = null;
                String ksProvider = null;
                String ksAlgorithm2 = null;
    	    // The PLAIN flag in hashAlg is rejected for DSA keys.
    	    if (this.alg == DSA) {
                    if ((hashAlg & PLAIN) != 0)
                        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
                    if (alg == SHA1)
                        ksAlgorithm = "SHA1withDSA";
                    else if (alg == 0)
                        ksAlgorithm = "NoHashwithDSA";
		    else
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
	        }
		else if (alg == 0) {
                    // Zero means the caller has already hashed, so the bytes are signed as they
                    // are.
                    ksAlgorithm = "NoHashwithRSA";
                    ksAlgorithm2 = "MD5SHA1withRSA";
                }
    	        else if ((alg & ~7) != 0 ||
			 (((hashAlg & PLAIN) != 0) && (alg != MD5SHA1)))
                    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    	       	else if (alg == SHA1)
                    ksAlgorithm = "SHA1withRSA";
    	       	else if (alg == MD5)
                    ksAlgorithm = "MD5withRSA";
    	       	else if (alg == MD5SHA1) {
                    // After this, buff holds only the combined digest, read from offset 0 to its
                    // full length.
                    buff = CL3.digest(MD5SHA1,0,buff,sectStart,sectLen,null,0);
                    sectStart = 0;
                    sectLen = buff.length;
                    ksAlgorithm = "NoHashwithRSA";
                    ksAlgorithm2 = "MD5SHA1withRSA";
                }
    	       	else if (alg == MD2)
                    ksAlgorithm = "MD2withRSA";
		else
		    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		// A null provider skips the first attempt and goes straight to the list.
		ksProvider = (token instanceof SSLKSToken) ?
			((SSLKSToken)token).provider : null;
		// Try the token's provider first, then each configured provider in turn.
		int i = -1;
		// i starts at -1, so the first ++i selects index 0.
		int j = ksProviders == null ? 0 : ksProviders.length;
    	        while (true) {
		    try {
			if (ksProvider != null) {
			    Signature jSig = Signature.getInstance(ksAlgorithm, ksProvider);
                            jSig.initSign(ksKey);
                            jSig.update(buff, sectStart, sectLen);
			    return jSig.sign();
			}
                    } catch (NoSuchAlgorithmException e) {
                        // The switch to the second name sticks: a second miss compares equal by
                        // reference, and every later provider also uses the second name.
                        if (ksAlgorithm2 != null && ksAlgorithm2 != ksAlgorithm) {
                            ksAlgorithm = ksAlgorithm2;
                            continue;
                        }
		    } catch (Throwable e) {
                    }
		    // Every other failure moves on to the next configured provider; CERT_UNSUPPORTED is
		    // thrown after the last one, including when the list is null or empty.
		    if (++i == j)
			throw new SSLRuntimeException(SSLRuntimeException.CERT_UNSUPPORTED);
		    ksProvider = ksProviders[i];
		}
            }
        } catch (Exception e) {
	}
        // Reached when no key can be obtained, or when an Exception escapes the block above.
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }

    /**
     * Decrypts buf[offset, offset+len) with RSA. The key is obtained the same lazy way as in
     * generateSignature.
     */
    public byte[] decrypt(int mode, Object alghdr, byte[] buf, int offset, int len) {
    	try {
    	    // Only mode 0 with a non-DSA key can decrypt.
    	    if (mode != 0 || alg == DSA)
    		throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
            if (ksKey != null ||
                (token instanceof SSLKSToken &&
                 (password = (String)token.handlePassword(this,true)) != null &&
                 (ksKey = ((SSLKSToken)token).getPrivateKey(label,password)) != null)) {
		// Without a mode or padding, the transformation details are left to the provider.
		String ksAlgorithm = "RSA";
		String ksProvider = null;
		ksProvider = (token instanceof SSLKSToken) ?
				    ((SSLKSToken)token).provider : null;
		// Same provider order as signing: the token's provider first, then ksProviders, then
		// CERT_UNSUPPORTED.
		int i = -1;
		int j = ksProviders == null ? 0 : ksProviders.length;
		while (true) {
		    try {
			if (ksProvider != null) {
			    Cipher jCipher = Cipher.getInstance(ksAlgorithm, ksProvider);
			    jCipher.init(Cipher.DECRYPT_MODE, ksKey);
			    return jCipher.doFinal(buf, offset, len);
			}
                    } catch (Throwable e) {
                    }
		    if (++i == j)
			throw new SSLRuntimeException(SSLRuntimeException.CERT_UNSUPPORTED);
		    ksProvider = ksProviders[i];
		}
	    }
	} catch (Throwable e) {
    	}
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }

    /**
     * Set by a constructor or loaded lazily from the token. SSLKSToken.write reads its encoding.
     */
    PrivateKey ksKey;
}
