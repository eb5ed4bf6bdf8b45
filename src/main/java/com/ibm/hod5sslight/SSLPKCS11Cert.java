/*
 * Wraps PKCS#11 certificate and key objects so that signing, RSA decryption and private key export
 * run on the device session instead of on local key material. Each constructor records the owning
 * token, and every device operation synchronizes on that token before taking the key's session and
 * running an init call followed by its operation call. Key-only instances build their public key
 * from the modulus and exponent attributes of the device key. Exporting the private key first
 * reads its eight components directly and, when the device reports them as sensitive, falls back
 * to wrapping the key with a temporary DES key.
 */
package com.ibm.hod5sslight;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;

import java.math.BigInteger;

class SSLPKCS11Cert extends SSLCert
{
    PKCS11Object pkcs11Cert, pkcs11Key;
    boolean decrypt;

    private static byte tmpkeydata[] = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
    private static int tmpkeytypes[] = {0, 0x100, 1, 0x106, 0x11};
    /**
     * Attribute values for the temporary wrapping key, paired by position with the attribute types
     * in tmpkeytypes; the last entry is tmpkeydata, which encodePrivateKey also uses to unwrap
     * locally.
     */
    private static Object tmpkeyvalues[] = new Object []
    {
        PKCS11Object.SECRET_KEY,
        PKCS11Object.DES,
        PKCS11Object.FALSE,
        PKCS11Object.TRUE,
        tmpkeydata,
    };

    SSLPKCS11Cert (SSLToken t, PKCS11Object c, String label, byte encoded[], PKCS11Object k)
    {
        super(encoded, null, label);
        type = 2;
        token = t;
        pkcs11Cert = c;
        pkcs11Key = k;
        decrypt = pkcs11Key.getBoolAttributeValue(261);  // CKA_DECRYPT
    }

    SSLPKCS11Cert (SSLToken t, PKCS11Object c, String label, byte encoded[])
    {
        super(encoded, label);
        token = t;
        pkcs11Cert = c;
    }

    SSLPKCS11Cert (SSLToken t, String label, PKCS11Object k)
    {
    // The public key comes from the device key itself, since no encoded certificate is given.
    super(getComponents(k), (CL3)null, label);
    type = 5;
    token = t;
    pkcs11Key = k;
    decrypt = pkcs11Key.getBoolAttributeValue(261);  // CKA_DECRYPT
    }

    static CL3 getComponents (PKCS11Object k)
    {
        BigInteger r[] = new BigInteger [2];
        r[0] = k.getBigIntegerAttributeValue(288);  // CKA_MODULUS

        try
        { r[1] = k.getBigIntegerAttributeValue(290); }  // CKA_PUBLIC_EXPONENT
        catch (Throwable x) { r[1] = BigInteger.valueOf(65537); }

        byte b[] = CL3.encodeKeyMaterial(r);
        return CL3.importKey(CL3.SPKI, b, 0, b.length);
    }

    boolean decryptionCapability ()
    {
        return alg != DSA && (pkcs11Key != null) && decrypt;
    }

    public byte[] generateSignature (byte b[], int o, int l, int h)
    {
    byte sig[] = new byte [keyL];
    int i, j;

        if (pkcs11Key == null) { throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE); }
        if (alg != RSA) { throw new SSLRuntimeException(SSLRuntimeException.CERT_UNSUPPORTED); }
        // Only the low 16 bits of h select the digest; zero means b is signed as given, otherwise
        // b is first hashed and wrapped in a DigestInfo structure.
        j = h & 0xffff;
        // Reject any bits other than the 3 digest specification bits.
        if ((j & ~7) != 0) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
        if (j != 0)
        {
            b = CL3.digest(CL3.DIGEST_INFO | j, 0, b, o, l, null, 0);
            o = 0;
            l = b.length;
        }
        synchronized (token)
        {
            PKCS11Session session = pkcs11Key.getSession();
            session.signInit(1, null, pkcs11Key);  // CKM_RSA_PKCS
            i = session.sign(b, o, l, sig, 0);
        }
        // A short signature is right-aligned with leading zeros so the result always has the key
        // length.
        if (i < sig.length) { fill(sig, 0, i, sig); }
        return sig;
    }

    public byte[] decrypt (int padOptions, Object opt, byte b[], int o, int l)
    {
    byte r[] = new byte [keyL], result[];
    int i;

        if (padOptions != 0) { throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE); }
        synchronized (token)
        {
            PKCS11Session session = pkcs11Key.getSession();
            session.decryptInit(1, null, pkcs11Key);  // CKM_RSA_PKCS
            i = session.decrypt(b, o, l, r, 0);
        }
        // The buffer is sized to the key length; the result is trimmed to the byte count the
        // device returns.
        System.arraycopy(r, 0, result = new byte [i], 0, result.length);
        return result;
    }

    /**
     * Copies l1 bytes from b1 at o1 into the end of b2 and zero-fills the front. It walks
     * backwards, so passing the same array works: with 128-byte sig and i = 127, byte 126 moves to
     * 127 first, and sig[0] becomes 0.
     */
    static void fill (byte b1[], int o1, int l1, byte b2[])
    {
        for (int i1 = b2.length - 1, i2 = l1 - 1; i1 >= 0; i1--, i2--)
        {
            b2[i1] = (i2 >= 0) ? b1[o1 + i2] : 0;
        }
    }

    public synchronized int addCRL (SSLCRL crl, boolean delta, boolean decode)
    {
        if (delta) { throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE); }
        return super.addCRL(crl, delta, decode);
    }

    public byte[] encodePrivateKey () throws SSLRuntimeException
    {
    byte r[][];
    PKCS11Object tmpKey;

        if (pkcs11Key == null || alg != RSA) { throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE); }
        synchronized (token)
        {
            try
            {
                r = new byte [8][];
                for (int i = 0; i < 8; i++)
                { r[i] = pkcs11Key.getByteArrayAttributeValue(keycomponents[i]); }
                return CL3.encodeKeyMaterial(r);
            }
            catch (PKCS11Exception x)
            {
                // Any other device error propagates; only the sensitive-attribute case falls back
                // to key wrapping.
                if (x.getCode() != 17) { throw x; }  // CKR_ATTRIBUTE_SENSITIVE
                tmpKey = null;
                try
                {
                    byte w[] = new byte [2048];
                    PKCS11Session session = pkcs11Key.getSession();
                    tmpKey = session.createObject(tmpkeytypes, tmpkeyvalues);
                    // The device encrypts the key under the temporary DES key, which is then
                    // decrypted here with the same tmpkeydata.
                    int keyL = session.wrapKey(293, tmpkeydata, tmpKey, pkcs11Key, w, 0);  // CKM_DES_CBC_PAD
                    CL3.des(CL3.desKey(tmpkeydata, 0, 8), CL3.DECRYPT, tmpkeydata, 0, w, 0, w, 0, keyL);
                    // The last byte gives the pad length to strip, e.g. keyL 24 with final byte 3
                    // leaves 21 bytes.
                    byte b[] = new byte [keyL - w[keyL - 1]];
                    System.arraycopy(w, 0, b, 0, b.length);
                    return b;
                }
                finally
                {
                    // The temporary key is destroyed even when wrapping or decryption throws.
                    if (tmpKey != null) { tmpKey.destroy(); }
                }
            }
        }
    }

    // CKA_MODULUS through CKA_COEFFICIENT.
    private static int keycomponents[] =
    {
        288,
        290,
        291,
        292,
        293,
        294,
        295,
        296,
    };
}
