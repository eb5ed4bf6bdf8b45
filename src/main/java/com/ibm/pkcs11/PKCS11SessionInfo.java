package com.ibm.pkcs11;

/*
 * Information about a session: its CKS_ state.
**/
public class PKCS11SessionInfo {

    /**
     * A CKS_ value exactly as the token returned it, not checked here.
     */
    final int state;

    public PKCS11SessionInfo (int state) {
	this.state = state;
    }

    public int state () {
	return state;
    }

}
