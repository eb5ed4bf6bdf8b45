/*
 * Holds the options of an SSL endpoint: protocol flags, the enabled cipher suites, timeouts and a
 * list of imported tokens. Cipher suite names and ids live in two parallel static tables, and
 * getTokens and getCipherSuite translate between them by index. The protected handle and confirm
 * methods are overridable callbacks with fixed defaults. verify and getPrivateCertificate ask the
 * imported tokens first and fall back to those callbacks. importToken sets the updated flag, which
 * makes getPrivateCertificate run its token search again.
 */
package com.ibm.hod5sslight;

import java.util.StringTokenizer;

/**
 * SSL context: protocol options, cipher suites, timeouts, tokens
 * and the callbacks used during the handshake.
 */
public class SSLContext implements Cloneable {

    static {
        int version=CL3.VERSION;
    }

    public static final int VERSION      = 318;
    public static final String RELEASE   = "SSLite 3.18.1719 (HOD/FIPS)";
    public static final String CL_RELEASE= CL3.RELEASE;

    /**
     * Flag if client authentication is enabled.
     */
    public boolean clientAuthentication;
    /**
     * Flag if connections without SSL are allowed
     */
    public boolean plainConnections;
    public boolean asyncConnections;
    /**
     * Flag if the private certificate is chosen by confirmCertificate
     * from all matching certificates of the tokens
     */
    public boolean certificateConfirmation;
    public boolean certificateHandling;
    /**
     * getProtocolVersion reads these three flags and reports the highest one still enabled.
     */
    public boolean SSLv20=true;
    public boolean SSLv30=true;
    public boolean SSLv31=true;
    public boolean stepUpEncryption=true;
    public boolean debug;
    public int trace;

    /**
     * The single compression method is matched by index to cmName; cm_list starts out as this
     * array, but getEnabledCompressionMethods returns cmName directly.
     */
    static final byte[] cmEnabled={
        0
    };
    static final String[] cmName= {
        "NULL"
    };
    // cipher suite ids, in the order of csName
    static final short[] csEnabled= {
        0X0004,0X0005,0X002F,0X0035,
        0X0009,(short)0XFEFE,0X000A,(short)0XFEFF,
        0X0033,0X0039,0X0015,0X0016,
        0X0032,0X0038,0X0066,0X0012,0X0013,
        0X0064,0X0062,0X0003,0X0008,0X0006,
        0X0065,0X0014,0X0063,0X0011,
        0X0001,0X0002,
        0X0034,0X003A,0X0018,0X001A,0X001B,0X0017,0X0019,
        (short)0XFF18,(short)0XFF1A,(short)0XFF1B,(short)0XFF17,(short)0XFF19
    };
    /**
     * Parsed with a null name table, so the result is a String[] of 40 names, one for each of the
     * 40 ids in csEnabled and in the same order; getTokens and getCipherSuite pair name j with
     * csEnabled[j], e.g. the third name, SSL_RSA_WITH_AES_128_CBC_SHA, with 0X002F.
     */
    static String[] csName=(String[])getTokens(
        "SSL_RSA_WITH_RC4_128_MD5 SSL_RSA_WITH_RC4_128_SHA "
        +"SSL_RSA_WITH_AES_128_CBC_SHA SSL_RSA_WITH_AES_256_CBC_SHA "
        +"SSL_RSA_WITH_DES_CBC_SHA SSL_RSA_FIPS_WITH_DES_CBC_SHA "
        +"SSL_RSA_WITH_3DES_EDE_CBC_SHA SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA "
        +"SSL_DHE_RSA_WITH_AES_128_CBC_SHA SSL_DHE_RSA_WITH_AES_256_CBC_SHA "
        +"SSL_DHE_RSA_WITH_DES_CBC_SHA SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA "
        +"SSL_DHE_DSS_WITH_AES_128_CBC_SHA SSL_DHE_DSS_WITH_AES_256_CBC_SHA "
        +"SSL_DHE_DSS_WITH_RC4_128_SHA SSL_DHE_DSS_WITH_DES_CBC_SHA "
        +"SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA "
        +"SSL_RSA_EXPORT1024_WITH_RC4_56_SHA SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA "
        +"SSL_RSA_EXPORT_WITH_RC4_40_MD5 SSL_RSA_EXPORT_WITH_DES40_CBC_SHA "
        +"SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5 "
        +"SSL_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA "
        +"SSL_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA "
        +"SSL_RSA_WITH_NULL_MD5 SSL_RSA_WITH_NULL_SHA "
        +"SSL_DH_anon_WITH_AES_128_CBC_SHA SSL_DH_anon_WITH_AES_256_CBC_SHA "
        +"SSL_DH_anon_WITH_RC4_128_MD5 SSL_DH_anon_WITH_DES_CBC_SHA "
        +"SSL_DH_anon_WITH_3DES_EDE_CBC_SHA "
        +"SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA "
        +"SSL_IBM_DH_EKE_WITH_RC4_128_MD5 SSL_IBM_DH_EKE_WITH_DES_CBC_SHA "
        +"SSL_IBM_DH_EKE_WITH_3DES_EDE_CBC_SHA "
        +"SSL_IBM_DH_EKE_EXPORT_WITH_RC4_40_MD5 SSL_IBM_DH_EKE_EXPORT_WITH_DES40_CBC_SHA ",
        null, false);

    /**
     * Splits a blank separated list: without <VAR>name</VAR> the tokens
     * are returned as String[], otherwise the names are mapped to the
     * cipher suite ids (short[]) without duplicates.
     */
    static final Object getTokens(String list, String[] name, boolean hex) {
        // The default StringTokenizer delimiters are all whitespace, so tabs and line breaks
        // separate names as well as blanks.
        StringTokenizer t=new StringTokenizer(list);
        int n = t.countTokens();
        // An empty or all-blank list is rejected, so the result is never empty.
        if (n <= 0)
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);

        String[] token = null;
        short[] res = null;
        int prev;
        int k=0;
        // Both arrays are sized for the worst case, where every token is kept.
        if (name == null)
            token = new String[n];
        else
            res = new short[n];
    // The label lets a match found in the inner loop go straight on to the next token.
    next:
        for (int i=0; i < n; i++) {
            String t1=t.nextToken();
            if (name != null) {
                // A TLS prefix is rewritten so that, e.g., TLS_RSA_WITH_RC4_128_MD5 matches the
                // SSL_RSA_WITH_RC4_128_MD5 entry.
                if (t1.startsWith("TLS"))
                    t1="SSL"+t1.substring(3);
                for (int j=0; j < name.length; j++)
                    if (t1.equals(name[j])) {
                        // The id is stored in slot k before the duplicate check; if it turns out
                        // to be a duplicate, k is not advanced and the next match overwrites the
                        // slot.
                        res[k] = csEnabled[j];
                        // Earlier ids are scanned backwards. For "SSL_RSA_WITH_RC4_128_MD5
                        // TLS_RSA_WITH_RC4_128_MD5" both names give 0X0004, k stays at 1, and the
                        // result is {0X0004}.
                        for (prev=k; --prev >= 0; )
                            if (res[prev] == res[k])
                                continue next;
                        k++;
                        continue next;
                    }
                // unknown name
                throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
            }
            else
                token[i] = t1;
        }
        if (name == null)
            return token;
        // remove duplicates
        if (k < n)
            System.arraycopy(res, 0, res=new short[k], 0, k);
        return res;
    }

    static final String getCipherSuite(short ciphersuite) {
        // Linear search of the id table; an id outside the table gives "<UNKNOWN>" instead of an
        // exception.
        for (int i = 0; i < csEnabled.length; i++)
            if (ciphersuite == csEnabled[i])
                return csName[i];
        return "<UNKNOWN>";
    }

    protected void handlePeerTime(Object context, long time) {
    }
    /**
     * Called when a plaintext connection was requested
     *
     * @return true if the connection is accepted
     */
    protected boolean handlePlainConnection(Object context) {
        // By default every plaintext request is accepted.
        return true;
    }

    protected boolean handleSession(Object context, SSLSession session) {
        return true;
    }

    protected boolean handleConnection(Object context, SSLSession session, byte[] pending_data) {
        return true;
    }

    /* certificate handling methods */

    /**
     * Called if no token verified the peer certificate
     * @return true if the certificate is accepted
     */
    protected boolean handlePeerCertificate(Object context, SSLCert cert) {
        // By default a certificate that no token verified is rejected.
        return false;
    }
    /**
     * Called after a token has verified the peer certificate chain
     * @return true if the certificate is accepted
     */
    protected boolean confirmPeerCertificate(Object context, SSLCert peer) {
        return true;
    }
    /**
     * Called for a certificate of the peer's chain which is invalid or revoked
     * @return true if the certificate should be accepted anyway
     */
    protected boolean handleInvalidPeerCertificate(
        Object context, SSLCert peer, SSLCert cert, SSLRuntimeException e
    ) {
        return false;
    }

    protected boolean handleNoPeerAuthentication(Object context) {
        return false;
    }
    /**
     * Called if private certificates have been collected with
     * <VAR>certificateConfirmation</VAR>
     * @return the certificate to use
     */
    protected SSLCert confirmCertificate(Object context, SSLCert[] cert) {
        // The default takes the first merged entry, which is the first certificate from the first
        // token that returned any.
        return cert[0];
    }

    /**
     * Called if no token provides a private certificate
     */
    protected SSLCert handleCertificate(
        Object context, byte[] peer, int offset, int length, int csid, boolean stepup
    ) {
        return null;
    }

    /* secret handling methods */

    protected byte[][] handleSecret(Object context) {
        return null;
    }

    protected byte[] handlePeerSecret(Object context, byte[] eke_answer) {
        return null;
    }

    protected synchronized boolean verify(Object context, SSLCert cert, boolean rsaonly)
    throws SSLRuntimeException {
        // e is assigned inside the conditions below, so the same exception that was passed to the
        // callback is the one thrown.
        SSLRuntimeException e;
        // Tokens are tried in import order, and the first one that verifies the certificate
        // decides the path taken.
        for (int i=0; i < nTokens; i++)
            if (tokens[i].verify(cert, rsaonly)) {
                // check each certificate of the chain up to the root
                for (SSLCert cert0=cert;;) {
                    try {
                        cert0.valid(true);
                    }
                    catch (SSLRuntimeException ex) {
                        // A WRONG_FORMAT failure is always rethrown; any other validity failure
                        // can be waived by handleInvalidPeerCertificate.
                        if (ex.reason==SSLRuntimeException.WRONG_FORMAT ||
                            !handleInvalidPeerCertificate(context, cert, cert0, ex))
                            throw ex;
                    }
                    if (cert0.isRevoked() &&
                            !handleInvalidPeerCertificate(context, cert, cert0,
                            e=new SSLRuntimeException(SSLRuntimeException.CERT_REVOKED)))
                        throw e;
                    // The walk stops at a self-signed certificate or at a missing signer;
                    // otherwise it moves up one level to the signer.
                    if (cert0.signer==cert0 || (cert0=cert0.signer)==null)
                        break;
                }
                // Returning here means later tokens are never consulted once one has verified the
                // chain.
                return confirmPeerCertificate(context, cert);
            }
        // When no token verified the certificate, only the leaf is checked for revocation before
        // handlePeerCertificate decides.
        if (cert.isRevoked() &&
                !handleInvalidPeerCertificate(context, cert, cert, e=new SSLRuntimeException(SSLRuntimeException.CERT_REVOKED)))
            throw e;
        return handlePeerCertificate(context, cert);
    }

    protected synchronized SSLCert getPrivateCertificate(
        Object context, byte[] peer, int offset, int length, int csid, boolean stepup
    ) {
        SSLCert[] certs=null;
        SSLCert cert;
        SSLCert[] c;
        do {
            // importToken sets updated under the same lock; because the lock is reentrant, a
            // handleCertificate override that calls importToken makes this loop search the tokens
            // again.
            updated=false;
            for (int i=0; i < nTokens; i++)
                try {
                    // With confirmation, the results of all tokens are gathered; without it, the
                    // first token that returns a certificate wins.
                    if (certificateConfirmation) {
                        if ((c=tokens[i].getPrivateCertificates(
                            peer, offset, length, csid, peer==null
                        ))!=null) {
                            if (certs==null)
                                certs = c;
                            else {
                                int n;
                                // The array grows so that it can be appended to; with 2
                                // certificates already held and 3 new ones, a 5-slot array gets
                                // the new ones at index 2.
                                System.arraycopy(certs, 0, certs = new SSLCert[(n=certs.length)+c.length], 0, n);
                                System.arraycopy(c, 0, certs, n, c.length);
                            }
                        }
                    }
                    else if ((cert=tokens[i].getPrivateCertificate(csid, stepup, peer==null)
                    )!=null)
                        return cert;
                }
                catch (Exception e) {}
            if (certs!=null)
                return confirmCertificate(context, certs);
            else if ((cert = handleCertificate(context, peer, offset, length, csid, stepup))!=null)
                return cert;
        }
        while (updated);
        // Reached only when no token and no callback gave a certificate and no token was imported
        // during the pass.
        return null;
    }

    /**
     * context id: each context has a unique id
     */
    private static int contextCounter;
    /**
     * Synchronized, so contexts built concurrently still get distinct ids, counting from 0.
     */
    private static synchronized int newContextId() {
        return contextCounter++;
    }
    /**
     * Creates a context with a unique id
     * @see #importToken
     */
    public SSLContext() {
        CL3.rng(null, new byte[0], 0, 0);
        // Starts with room for two tokens; importToken grows the array.
        tokens=new SSLToken[2];
        context_id=newContextId();
    }

    public synchronized String[] getEnabledCipherSuites() {
        String[] name=new String[cs_list.length];
        for (int i=0; i < name.length; i++)
            name[i]=getCipherSuite(cs_list[i]);
        return name;
    }
    public synchronized String[] getStepUpCipherSuites() {
        return null;
    }

    public synchronized void setEnabledCipherSuites(String cs) throws SSLRuntimeException {
        // If a name is unknown or the list is empty, getTokens throws before the assignment, so
        // the previous list stays in force.
        cs_list=(short[])getTokens(cs, csName, false);
    }

    public synchronized String[] getEnabledCompressionMethods() {
        return cmName;
    }

    /**
     * @param time timeout in seconds
     */
    public synchronized void setTimeout(int type, int time) throws SSLRuntimeException {
        // Limits are inclusive and in seconds; e.g. setTimeout(SESSION_TIMEOUT, 86400) is
        // accepted, while 86401 or a type of 3 throws.
        if (type < 0 || type >= timeoutLimit.length ||
            time < timeoutLimit[type][0] || time > timeoutLimit[type][1])
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
        // Stored in milliseconds, so 600 seconds becomes 600000.
        timeout[type] = time*1000;
    }

    public synchronized int getTimeout(int type) {
        if (type < 0 || type >= timeout.length)
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
        // Integer division converts back to seconds; the default CONNECT_TIMEOUT of 120000 reads
        // as 120.
        return timeout[type]/1000;
    }

    /** SSL connection timeout */
    public static final int CONNECTION_TIMEOUT = 0;
    /** SSL session timeout */
    public static final int SESSION_TIMEOUT = 1;
    /** TCP connection timeout */
    public static final int CONNECT_TIMEOUT = 2;
    // limits in seconds
    private static final int[][] timeoutLimit = {
        { 0, 3600},  // CONNECTION_TIMEOUT
        { 0,86400},  // SESSION_TIMEOUT
        { 0,  600},  // CONNECT_TIMEOUT
    };
    // milliseconds
    int[] timeout = { 0, 1*60*60*1000, 2*60*1000 };
    /**
     * Shares the static table until setEnabledCipherSuites assigns a freshly parsed array.
     */
    short[] cs_list = SSLContext.csEnabled;
    byte[] cm_list = SSLContext.cmEnabled;

    /**
     * Adds a token and seeds the random generator from it
     */
    public synchronized void importToken(SSLToken token) {
        // A null token skips adding and seeding, but updated is still set.
        if (token!=null) {
            int i=0;
            // Tokens are matched by reference; a token that is already present is not added again
            // but still reseeds the generator.
            while (i < nTokens && token!=tokens[i])
                i++;
            if (i==nTokens) {
                // When full, the array grows by two slots beyond the current count, e.g. from
                // length 2 to length 4.
                if (i+1 > tokens.length)
                    System.arraycopy(tokens, 0, tokens = new SSLToken[i+2], 0, i);
                tokens[nTokens++]=token;
            }
            byte[] seed;
            if ((seed=token.random(32))!=null)
                CL3.rngSeed(null, seed, 0, 32);
        }
        // Signals getPrivateCertificate that the set of tokens may have changed.
        updated=true;
    }
    public synchronized void removeToken(SSLToken token) {
        if (token!=null)
            for (int i=0; i < nTokens; i++)
                if (token==tokens[i]) {
                    // nTokens is decremented first. Removing B from A,B,C leaves a count of 2 and
                    // shifts C down into slot 1; removing the last token needs no copy.
                    if (i!=--nTokens)
                        System.arraycopy(tokens, i+1, tokens, i, nTokens-i);
                    return;
                }
        // Reached when the token is null or not present.
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }

    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the fields as they stand, so the clone keeps the same context_id and
        // shares cs_list and the token objects.
        SSLContext context = (SSLContext)super.clone();
        context.timeout = timeout.clone();
        // Own copies of the timeout and token arrays let the clone change timeouts and add or
        // remove tokens without touching the original.
        context.tokens = tokens.clone();
        return context;
    }

    SSLToken[] tokens = null;
    int nTokens = 0;
    int context_id;
    boolean updated;

    public final int getProtocolVersion() {
        // Returns the highest enabled version, or 0 if all three flags are off.
        return SSLv31 ? SSLSession.SSL_V_31 : SSLv30 ? SSLSession.SSL_V_30 : SSLv20 ? SSLSession.SSL_V_20 : 0;
    }
}
