/*
 * Loads a java.security.KeyStore into the SSLToken certificate list and writes that list back out
 * into a new KeyStore. open walks every alias. A key entry becomes a plain SSLCert when no
 * provider is set and its key is PKCS#8, and otherwise an SSLKSCert holding the PrivateKey; its
 * chain certificates are added as separate entries. Certificate entries become CA-flagged
 * SSLCerts. write rebuilds a store of the same type, wrapping key bytes in SSLKSPrivateKey.
 * getPrivateKey serves both open and SSLKSCert's lazy key loading, and it, like write, needs ks,
 * which only open sets.
 */
package com.ibm.hod5sslight;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

public class SSLKSToken extends SSLToken
{
    /**
     * A minimal PrivateKey carrying only encoded bytes and an algorithm name, handed to
     * setKeyEntry by write. getFormat reports PKCS#8 whatever the bytes are.
     */
    private class SSLKSPrivateKey implements PrivateKey
    {
        public SSLKSPrivateKey(byte[] pkey, int alg)
        {
            encodedKey = pkey;
            // RSA, or else DSA.
            algorithm = (alg == SSLCert.RSA) ? "RSA" : "DSA";
        }

        public String getAlgorithm()
        {
            return algorithm;
        }

        public String getFormat()
        {
            return "PKCS#8";
        }

        public byte[] getEncoded()
        {
            // Returns the stored array itself, not a copy.
            return encodedKey;
        }

        String algorithm;
        byte encodedKey[];
    }

    public SSLKSToken() {}

    /**
     * A null password returns null without touching the store. An entry whose key is not a
     * PrivateKey also gives null, through the ClassCastException. For example, a wrong password
     * raises UnrecoverableKeyException, which becomes WRONG_PASSWORD. Unlisted exceptions end as
     * WRONG_SIGNATURE.
     */
    PrivateKey getPrivateKey(String alias, String priv_pass)
    {
        try {
            return (priv_pass != null) ?
                   (PrivateKey) ks.getKey(alias, priv_pass.toCharArray()) :
                   null;
        } catch (ClassCastException e3) {
            return null;
        } catch (UnrecoverableKeyException e) {
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_PASSWORD);
        } catch (KeyStoreException e2) {
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
        } catch (NoSuchAlgorithmException e1) {
            throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);
        } catch (Exception e) {
    	}
	    throw new SSLRuntimeException(SSLRuntimeException.WRONG_SIGNATURE);
    }
    
    /**
     * The same prov string serves as a provider name for the lookup and as a class name to
     * instantiate when no provider by that name is registered.
     */
    public synchronized void open(KeyStore ks, String token_pass, String prov) throws SSLRuntimeException {
        tokenPassword = token_pass;
        try {
            SSLCert cert = null;
            nCerts = 0;
            provider = prov;
            if (prov != null && Security.getProvider(prov) == null)
                Security.addProvider((Provider)Class.forName(prov).newInstance());
            this.ks = ks;
            for(Enumeration e = ks.aliases(); e.hasMoreElements(); ) {
    		String alias = (String)e.nextElement();
		if (ks.isKeyEntry(alias)) {
		    // A null password answer makes getPrivateKey return null, and the alias is skipped.
		    String priv_pass = (String)handlePassword(alias, true);
		    PrivateKey pk = getPrivateKey(alias,priv_pass);
		    if (pk == null)
			continue;
		    Certificate sslCerts[] = ks.getCertificateChain(alias);
		    // Only the first certificate of the chain is attached to the key; the remaining ones
		    // are added below.
		    byte x509[] = sslCerts != null ? sslCerts[0].getEncoded() : null;
		    makeCert: {
		    // Once provider is set, by prov or by an earlier non-PKCS#8 key, every later key is
		    // wrapped in SSLKSCert. Example: if the first key is not PKCS#8, provider becomes the
		    // store's provider name, and later PKCS#8 keys also become SSLKSCert.
		    if (this.provider == null) {
			// A private key available in PKCS#8 form is held directly by a plain SSLCert.
			try {
			    String pkFormat;
			    if (pk != null &&
				((pkFormat = pk.getFormat().toUpperCase()).equals("PKCS#8") || pkFormat.equals("PKCS8"))) {
				cert = new SSLCert(x509,pk.getEncoded(),null);
				break makeCert;
    			    }
    			} catch (Exception e4) {
    			}
    			// This name becomes the provider SSLKSCert uses for its Signature and Cipher
    			// lookups.
    			this.provider = ks.getProvider().getName();
    		    }
    		    cert = new SSLKSCert(x509,null,pk);
		    }
		    // PRIVATE marks a key entry with a chain, KEY_PAIR a key entry without one.
		    cert.flags = (sslCerts != null) ? PRIVATE : KEY_PAIR;
		    // A backward linear scan finds an equal certificate already in the list, for example
		    // one added earlier as a chain member.
		    int i = nCerts;
		    while (--i >= 0 && !cert.equals(certs[i]));
		    if (i < 0)
    			append(cert);
		    else {
    			// On a duplicate the key cert replaces the earlier entry and keeps its label in
    			// label2, with the CA flag also set so write() emits the trusted-certificate entry too.
    			cert.flags |= CA;
    			cert.label2 = certs[i].label;
    			certs[i] = cert;
		    }
		    // Set after the duplicate check, so both the append path and the replace path get the
		    // token, label and password.
		    cert.token = this;
		    cert.label = alias;
		    cert.password = priv_pass;
		    if (sslCerts != null) {
    			// Runs from the last index down to 1, skipping index 0, the leaf. Chain
    			// certificates get no label.
    			for (i = sslCerts.length; --i > 0; ) {
                            add(new SSLCert(sslCerts[i].getEncoded(), null), null);
    			}
                    }
                } else {
                    // add may return a certificate already in the list, so the alias is used only
                    // if that certificate has no label yet.
                    byte b[] = ks.getCertificate(alias).getEncoded();
                    SSLCert sslcert = add(new SSLCert(b, null),alias);
                    // The CA flag marks a trusted-certificate entry.
                    sslcert.flags = sslcert.flags | CA;
                    if (sslcert.label == null)
                    {
                        sslcert.label = alias;
                    }
                }
            }

        } catch (KeyStoreException ex) {
	    // SSLRuntimeExceptions from getPrivateKey, such as WRONG_PASSWORD, pass through unchanged;
	    // other exceptions become WRONG_USAGE.
	    throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
	} catch (SSLRuntimeException x) {
	    throw x;
	} catch (Exception e) {
	    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
	}
    }

    public synchronized void open(KeyStore ks, String token_pass) throws SSLRuntimeException {
    	open(ks,token_pass,null);
    }

    /**
     * new_pass becomes both the token password and the new store's load password. A null new_pass
     * fails at toCharArray and ends in WRONG_USAGE.
     */
    public synchronized KeyStore write(String new_pass) throws SSLRuntimeException {
        tokenPassword = new_pass;
        try {
            // Uses the type of the store read by open, so open must run first.
            KeyStore ks1 = KeyStore.getInstance(ks.getType());
    	    // Loading from a null stream creates an empty store.
    	    ks1.load(null,new_pass.toCharArray());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            int k = nCerts;
            long labelExt = System.currentTimeMillis();
            for ( ; --k >= 0;) {
                SSLCert cert = certs[k];
                int flags = cert.flags;
                String label = null;
                // Only the CA, PRIVATE and KEY_PAIR flags are supported; any other bit aborts the write.
                if ((flags & ~(CA|PRIVATE|KEY_PAIR)) != 0)
                    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
                // Unlabeled entries get "_" plus the current milliseconds in base 36, incremented
                // for each use. Example: 1000 gives "_rs", and the next one is "_rt".
                label = (cert.label != null) ? cert.label : "_" +
                        Long.toString(labelExt++, 36);
                if ((flags & (PRIVATE|KEY_PAIR)) != 0) {
                    Certificate certs_[] = null;
                    int i;
                    if ((flags & PRIVATE) != 0) {
                        int l = 1;
                        // Counts the chain by following signer links until a self-signed
                        // certificate or a null. Example: leaf, then intermediate, then a root
                        // whose signer is itself gives l = 3.
                        for(SSLCert sslcert1 = cert; sslcert1.signer != sslcert1 && (sslcert1 = sslcert1.signer) != null; l++);
                        certs_ = new Certificate[l];
                        SSLCert chainCert = cert;
                        for (i = 0; i < certs_.length; i++, chainCert = chainCert.signer) {
                            certs_[i] = cf.generateCertificate(new ByteArrayInputStream(chainCert.x509));
                        }
                    }
                    // handlePassword(cert, false) supplies the password for this key entry.
                    char password[] = ((String)handlePassword(cert,false)).toCharArray();
                    byte[] key = cert instanceof SSLKSCert ? ((SSLKSCert)cert).ksKey.getEncoded() : cert.encodePrivateKey();
                    // A KEY_PAIR entry without PRIVATE gets an empty chain.
                    ks1.setKeyEntry(label, new SSLKSPrivateKey(key, cert.alg), password, certs_ != null ? certs_ : new Certificate[0]);
                }
                if ((flags & CA) != 0) {
                    // A certificate that is both PRIVATE and CA needs a second alias: label2 from
                    // a merged duplicate, otherwise the label plus " CA".
                    if ((flags & PRIVATE) != 0)
                        label = cert.label2 != null ? cert.label2 : label + " CA";
                    ks1.setCertificateEntry(label, cf.generateCertificate(new ByteArrayInputStream(cert.x509)));
                }
            }
            // ks is replaced only after the whole new store has been built.
            ks = ks1;
            return ks1;
        } catch (Exception e) {
        }
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }

    public SSLCert addCRL(SSLCRL sslcrl, boolean persistent) throws SSLRuntimeException {
	// Persistent CRLs are not supported on a keystore token.
	if (persistent)
	    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
        return super.addCRL(sslcrl,false);
    }

    public void addData(String label, byte[] type, byte[] data) {
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }

    /**
     * Set by open, read by getPrivateKey and write, and replaced by write.
     */
    KeyStore ks;
    /**
     * Provider name that SSLKSCert reads; it is set in open from prov or from the store's
     * provider.
     */
    String provider;
    static long unique = System.currentTimeMillis();
}
