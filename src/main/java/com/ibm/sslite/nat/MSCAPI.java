/*
 * Declares native entry points into a library named mscapi and decides once, when the class is
 * first initialized, whether that library gets loaded. The static block probes for two browser
 * security classes and loads the library only when neither exists. noMSCAPI records whether that
 * load threw, so callers can read it before invoking any native method.
 */
package com.ibm.sslite.nat;

public class MSCAPI {
    /**
     * True only when System.loadLibrary threw; the class lookups catch their own failures, so
     * finding either browser class leaves it false without loading anything.
     */
    public static final boolean noMSCAPI;
    private static final String LIB = "mscapi";

    // the native library is only loaded when no browser security manager class is present
    static {
	// A local is needed because a static final field may be assigned only once, and assigning it
	// in both the try and the catch would not compile.
	boolean temp;
	try {
	    Class c = null;
	    try {
	        // Catching Throwable also covers linkage errors from Class.forName, not only
	        // ClassNotFoundException.
	        c = Class.forName("netscape.security.PrivilegeManager");
	    } catch(Throwable t) {
		try {
		    // Tried only when the first lookup failed; if both fail, c stays null.
		    c = Class.forName("com.ms.security.PermissionID");
		} catch (Throwable tt) {
		}
	    }
	    // System.loadLibrary maps the name to the platform's file name, such as mscapi.dll on
	    // Windows, and throws UnsatisfiedLinkError if no such library is found.
	    if (c == null)
		System.loadLibrary(LIB);
	    temp = false;   
	}
	catch(Throwable t) {
	    temp = true;
	}
	noMSCAPI = temp;
    }

    /**
     * Invoking any of these native methods when the library was not loaded throws
     * UnsatisfiedLinkError.
     */
    public static native byte[] queryCerts(int svchandle) throws Exception;
    public static native byte[] queryCertsFromCSPs(int svchandle, String[] csps) throws Exception;
    public static native byte[] queryKeyPairs() throws Exception;
    public static native byte[] queryKeyPairsFromCSPs(String[] csps) throws Exception;
    public static native byte[] sign(String csp, String szPrivKey, int keyType, byte[] data, int flags, int verifyCsr) throws Exception;
    public static native byte[] verifyAndSign(String csp, String szPrivKey, int keyType, byte[] data, int flags, int verifyCsr, byte[] cert) throws Exception;
    public static native byte[] getPrivateKey(String csp, String szPrivKey, int keyType, byte[] cert) throws Exception;
    public static native byte[] addCertToStore(byte[] cert, String csp, String szPrivKey, int keyType, String storename, int storetype) throws Exception;
    public static native void importKeyPair(String csp, String szPrivKey, int keyType, byte[] certContext, int flags, int svc, byte[] cn, byte[] error, byte[] ca, byte[] key, byte[] cert, byte[] rootcert) throws Exception;
    public static native void importKeyPairPwd(String csp, String szPrivKey, int keyType, byte[] certContext, int flags, int svc, byte[] cn, byte[] error, byte[] ca, byte[] key, byte[] cert, byte[] rootcert, byte[] password) throws Exception;
    public static native void deleteCertFromStore(byte[] cert, byte[] storename, int storetype) throws Exception;
   public static native void deleteKeyPair(String csp, String szPrivKey) throws Exception;
    public static native byte[] generateKeyPair(String csp, String szPrivKey, int keyType, int flags) throws Exception;
    public static native byte[] generateKeyPairEx(String csp, String szPrivKey, int keyType, int flags, boolean bDefaultContainer) throws Exception;
    public static native void setFriendlyName(String csp, byte[] certContext, byte[] store, int storetype) throws Exception;
    public static native void setFlags(byte[] certContext, byte[] store, byte[] name, int storetype) throws Exception;
    public static native byte[] queryProviders() throws Exception;
    public static native byte[] queryProvidersByType(int type) throws Exception;
    public static native byte[] generateRandom(String csp, int length) throws Exception;
    public static native int getDLLVersion() throws Exception;
    public static native int getProviderType(String csp) throws Exception;
    public static native boolean nxPersonalHasPAP(String csp, String szPrivKey) throws Exception;
    public static native boolean nxPersonalIsHwToken(String csp, String szPrivKey) throws Exception;
   
 }
