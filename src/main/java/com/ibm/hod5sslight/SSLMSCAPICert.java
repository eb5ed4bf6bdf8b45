/*
 * Holds a certificate whose private key is reached through static methods of SSLMSCAPIToken.
 * Signing hashes the data in Java when a hash is requested, then passes the digest with a hash id
 * to SSLMSCAPIToken.sign. Key export goes through SSLMSCAPIToken.getPrivateKey. An error whose
 * message starts with "SSLRuntimeException" is rebuilt as an SSLRuntimeException from the two
 * digits after that prefix.
 */
package com.ibm.hod5sslight;

class SSLMSCAPICert extends SSLCert {

    SSLMSCAPICert(SSLToken t, byte x509[], String l, byte info[][]) {
        super(x509, l);
	token = t;
	this.info = info;
    }

    /**
     * Built from a parsed CL3; only this constructor sets provider, keyContainer and keySpec.
     */
    SSLMSCAPICert(SSLToken t,CL3 cl3,String l,String provider,String keyContainer,int keySpec) {
	super(cl3,null,l);
	token = t;
	this.provider = provider;
	this.keyContainer = keyContainer;	
	this.keySpec = keySpec;	
    }

    boolean decryptionCapability() { return false; }

    public byte[] generateSignature(byte buff[], int sectStart, int sectLen,
                                         int hashAlg) {
        // Signing needs a private key, so only the types PRIVATE and KEY_PAIR are accepted.
        if (type != PRIVATE && type != KEY_PAIR)
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
	// Zero means the bytes are signed as given, with no hashing here.
	int alg = hashAlg & 0xFFFF;	    
	if (alg != 0) {
	    if ((alg & ~7) != 0 ||
		(((hashAlg & PLAIN) != 0) && (alg != MD5SHA1)))
		throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
	    // buff is replaced by its digest, read from offset 0.
	    buff = CL3.digest(alg, 0, buff, sectStart, sectLen,null,0);
	    sectStart = 0;
	    sectLen = buff.length;
	}
	// Limits the privilege request to a single retry.
	boolean enabled = false;
	while (true)
	try {
	    // Hash algorithm ids as defined by the Windows CryptoAPI (CALG_*).
	    return SSLMSCAPIToken.sign(buff,sectStart,sectLen,this,
		(alg == MD5) ? 0x8003 :
			       (alg == SHA1) ? 0x8004 :
					       (alg == SHA256) ? 0x800c :
					       (alg == SHA384) ? 0x800d :
					       (alg == SHA512) ? 0x800e : 
					       0x8008);
	} catch (Throwable e) {
	    // Retry once after requesting link access from the Netscape privilege manager.
	    if (!enabled &&
		e.getClass().getName().equals("netscape.security.AppletSecurityException"))
	    {
		enabled = true;
		try {
		    Class jpmClass = Class.forName("netscape.security.PrivilegeManager");
		    Class paramTypes[] = new Class[] {
			stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))
		    };
		    Object params[] = new Object[] {
			"UniversalLinkAccess"
		    };
		    java.lang.reflect.Method priv = jpmClass.getMethod("enablePrivilege",paramTypes);
		    priv.invoke(jpmClass, params);
		} catch (Exception e1) {
		}
		continue;
	    }
	    // Example: the message "SSLRuntimeException12" gives code 12.
	    if (e.getMessage() != null && e.getMessage().startsWith("SSLRuntimeException"))
		throw new SSLRuntimeException(
		    Integer.parseInt(
			e.getMessage().substring("SSLRuntimeException".length(), "SSLRuntimeException".length()+2))
		);
	    // Any other error is wrapped as WRONG_USAGE, keeping the cause.
	    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, e);
	}
    }    

    public byte[] encodePrivateKey() throws SSLRuntimeException 
    {
        if (type != PRIVATE && type != KEY_PAIR)
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
        try {
            return SSLMSCAPIToken.getPrivateKey(this);
        } catch (Throwable e) {
		if (e.getMessage() != null && e.getMessage().startsWith("SSLRuntimeException"))
		    throw new SSLRuntimeException(
			Integer.parseInt(
			    e.getMessage().substring("SSLRuntimeException".length(), "SSLRuntimeException".length()+2))
		    );
		throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE,e);		
        }
    }
    /**
     * Replacing an existing CRL is refused; other additions go to SSLCert.
     */
    public synchronized int addCRL(SSLCRL crl, boolean replace, boolean checkValidity)
    {
	if (replace)
	    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
        return super.addCRL(crl, replace, checkValidity);
    }

    String provider;
    String keyContainer;
    int keySpec;
    byte info[][];
    
    /**
     * Cached on first use for the reflective enablePrivilege lookup.
     */
    static Class stringClass;
    
    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError carrying the same message.
     */
    static Class classForName(String s) {
	try { return Class.forName(s); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }
}
