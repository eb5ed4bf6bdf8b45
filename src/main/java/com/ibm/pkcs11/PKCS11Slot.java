package com.ibm.pkcs11;

/*
 * A slot of a PKCS#11 library, which may hold a token.
**/
public abstract class PKCS11Slot {

    /**
     * The library this slot was listed by.
     */
    public abstract PKCS11 getPKCS11 ();

    public abstract PKCS11SlotInfo getInfo () throws PKCS11Exception;

    public abstract PKCS11TokenInfo getTokenInfo () throws PKCS11Exception;

    // CKF_ session flags; application and notification are not used
    public abstract PKCS11Session openSession (int flags, Object application, Object notify)
	    throws PKCS11Exception;

    /**
     * Closes every session the application has with the token in this slot.
     */
    public abstract void closeAllSessions () throws PKCS11Exception;

}
