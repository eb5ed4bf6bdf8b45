package com.ibm.pkcs11;

/*
 * A session with a token. Templates are parallel arrays of attribute types and values;
 * a type of -1 leaves its value out.
**/
public abstract class PKCS11Session {

    // user false: the normal user, true: the security officer
    public abstract void login (boolean so, String pin) throws PKCS11Exception;

    /**
     * Sets the normal user's PIN; PKCS#11 requires a security officer login for this.
     */
    public abstract void initPIN (String pin) throws PKCS11Exception;

    public abstract void setPIN (String oldPin, String newPin) throws PKCS11Exception;

    /**
     * The session's CKS_ state, as the token reports it.
     */
    public abstract PKCS11SessionInfo getInfo () throws PKCS11Exception;

    // null templates find every object
    public abstract void findObjectsInit (int types[], Object values[]) throws PKCS11Exception;

    // the next object found, null at the end
    public abstract PKCS11Object findObject () throws PKCS11Exception;

    /**
     * Ends the search begun by findObjectsInit; a session runs only one search at a time.
     */
    public abstract void findObjectsFinal () throws PKCS11Exception;

    /**
     * The template is built as in findObjectsInit, with -1 types left out.
     */
    public abstract PKCS11Object createObject (int types[], Object values[]) throws PKCS11Exception;

    /**
     * Fills buffer[offset..offset+length) with random bytes from the token.
     */
    public abstract void generateRandom (byte buffer[], int offset, int length) throws PKCS11Exception;

    // the public key, then the private key
    public abstract PKCS11Object[] generateKeyPair (int mechanism, Object parameter,
	    int publicTypes[], Object publicValues[], int privateTypes[], Object privateValues[])
	    throws PKCS11Exception;

    /**
     * Starts a signature with the key; sign then produces it and ends the operation.
     */
    public abstract void signInit (int mechanism, Object parameter, PKCS11Object key)
	    throws PKCS11Exception;

    // returns the length of the signature written to out
    public abstract int sign (byte in[], int offset, int length, byte out[], int outOffset)
	    throws PKCS11Exception;

    public abstract void decryptInit (int mechanism, Object parameter, PKCS11Object key)
	    throws PKCS11Exception;

    /**
     * Like sign: returns the number of plain bytes written to out at outOffset.
     */
    public abstract int decrypt (byte in[], int offset, int length, byte out[], int outOffset)
	    throws PKCS11Exception;

    // the parameter is the mechanism's byte[] (an IV), or null
    public abstract int wrapKey (int mechanism, Object parameter, PKCS11Object wrappingKey,
	    PKCS11Object key, byte out[], int outOffset) throws PKCS11Exception;

}
