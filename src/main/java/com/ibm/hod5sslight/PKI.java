package com.ibm.hod5sslight;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class contains routines for common public-key infrastructure tasks such as X.509 and
 * PKCS#10 certificate generation.
 */
public class PKI {

    /**
     * Property prefix to use with {@link #x500Name(String, Properties) PKI.x500Name}
     */
    static final String PKCS10_ENCODING_PROP_PREFIX = "sslite.pkcs10.";

    /**
     * Property name of an external properties file to use with
     * {@link #x500Name(String, Properties) PKI.x500Name}
     */
    static final String PKCS10_ENCODING_PROP_FILE = "sslite.pkcs10.propfile";

    /* Common conversion values, defined under {@link #x500Name(String, Properties) x500Name}
     */
    static final String PKCS10_ENCODING_PRINTABLE = "PrintableString";
    static final String PKCS10_ENCODING_BMP = "BMPString";
    static final String PKCS10_ENCODING_UTF8 = "UTF8String";

    static final byte[] ASN1_RSA = CL3.getBytes("\u0006\u0009\u002a\u0086\u0048\u0086\u00f7\r\u0001\u0001\u0005\u0005\u0000");

    static final byte[] ASN1_RSA_SHA256 = CL3.getBytes("\u0006\u0009\u002a\u0086\u0048\u0086\u00f7\r\u0001\u0001\u000b\u0005\u0000");

    static final byte[] ASN1_RSA_SHA384 = CL3.getBytes("\u0006\u0009\u002a\u0086\u0048\u0086\u00f7\r\u0001\u0001\u000c\u0005\u0000");

    static final byte[] ASN1_RSA_SHA512 = CL3.getBytes("\u0006\u0009\u002a\u0086\u0048\u0086\u00f7\r\u0001\u0001\r\u0005\u0000");

    static final byte[] ASN1_DSA = CL3.getBytes("\u0006\u0007\u002a\u0086\u0048\u00ce\u0038\u0004\u0003\u0005\u0000");

    static final byte[] emailOID = CL3.getBytes("\u0006\u0009\u002a\u0086\u0048\u0086\u00f7\r\u0001\u0009\u0001");

    static final byte[] ituX500_OIDs = CL3.getBytes("\u0006\n\u0009\u0092\u0026\u0089\u0093\u00f2\u002c\u0064\u0001");

    /*
     * Routines to encode and decode binary data with Base64 (RFC 1421).
     */
    private static byte[] base64Alphabet;

    /* Attribute names, indexed by the last OID component */
    static final String[] x500AttrNames;

    private static final byte[] x500AttrOidPrefix;

    private static int[] x509TagTemplate;

    static {
        int version = CL3.VERSION;
        int a, b, i;
        base64Alphabet = new byte[64];
        for (i = 0;  i < 26;  i++) {
            base64Alphabet[i]    = (byte)('A'+i);
            base64Alphabet[i+26] = (byte)('a'+i);
            if (i < 10)
                base64Alphabet[i+52] = (byte)('0'+i);
        }
        base64Alphabet[62] = '+';
        base64Alphabet[63] = '/';

        x500AttrNames = new String[66];
        for (a = 0;  a < 2;  a++) {
            i = (a==0) ? 3 : 41;
            String an = (a==0)
                        ? "CN|SN|serialNumber|C|L|ST|STREET|O|OU|TITLE|||||postalCode|"
                        : "name|givenName|initials|generationQualifier|x500UniqueIdentifier|dnQualifier|";
            for (b = 0;  b < an.length();  i++) {
                int e = an.indexOf('|', b);
                if (b < e)
                    x500AttrNames[i] = an.substring(b, e);
                b = e+1;
            }
        }
        x500AttrNames[65] = "pseudonym";
        x500AttrOidPrefix = new byte[] {0x06, 0x03, 0x55, 0x04};
        String OTAGS = "\u0030\u0030\u0003\u01a0\u0002\u0030\u0030\u0030\u0030\u0030\u0030\u0003";
        int otl = OTAGS.length();
        x509TagTemplate = new int[12];
        i = 0;
        do {
            x509TagTemplate[i] = OTAGS.charAt(i);
        } while (++i < otl);
    }


    /** Wraps the to-be-signed part into a SEQUENCE, signs it and builds the signed
      * structure (to-be-signed part, algorithm identifier, signature).
      * @param data  work buffer; the to-be-signed content lies between from and eTBS.
      *              The buffer gets modified.
      * @param from  start offset of the to-be-signed content within data
      * @param eTBS  end offset of the to-be-signed content within data
      * @param signKey  signing key; its key algorithm selects RSA or DSA
      * @param hashAlg  the hash algorithm to use: SSLCert.SHA1 or similar
      * @return DER encoding of the signed structure
      */
    static final byte[] generate (byte[] data, int from, int eTBS,
                                  SSLCert signKey, int hashAlg)
    {
        int tbs = SSLCert.wTLV(data, from, (byte)0x30, eTBS - from, null);
        byte[] sig = signKey.generateSignature(data, tbs, eTBS - tbs, hashAlg);
        int len2;
        System.arraycopy(sig, 0, data, len2 = data.length - sig.length, sig.length);
        len2--;     /* BIT STRING unused-bits byte */
        len2 = SSLCert.wTLV(data, len2, (byte)3, data.length - len2, null);

        int sigLen = (hashAlg & 0xFFFF);
        if (signKey.alg == SSLCert.RSA) {
            if (sigLen == SSLCert.SHA1)
                 sigLen = SSLCert.wTLV(data, len2, (byte)0x30, 13, ASN1_RSA);
            else if (sigLen == SSLCert.SHA256)
                 sigLen = SSLCert.wTLV(data, len2, (byte)0x30, 13, ASN1_RSA_SHA256);
            else if (sigLen == SSLCert.SHA384)
                 sigLen = SSLCert.wTLV(data, len2, (byte)0x30, 13, ASN1_RSA_SHA384);
            else if (sigLen == SSLCert.SHA512)
                 sigLen = SSLCert.wTLV(data, len2, (byte)0x30, 13, ASN1_RSA_SHA512);
            else
                 throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
        } else
            sigLen = SSLCert.wTLV(data, len2, (byte)0x30, 11, ASN1_DSA);
        System.arraycopy(data, sigLen, data, eTBS, data.length - sigLen);
        len2 = SSLCert.wTLV(data, tbs, (byte)0x30, (eTBS += data.length - sigLen) - tbs, null);
        byte[] d = new byte[eTBS - len2];
        System.arraycopy(data, len2, d, 0, d.length);
        return d;
    }

    static final byte[] generate (byte[] data, int from, int eTBS, SSLCert signKey)
    {
        return generate(data, from, eTBS, signKey, signKey.alg == SSLCert.RSA ? SSLCert.SHA256 : SSLCert.SHA1);
    }


    /* Checks the tag layout of the structure whose length field starts at len;
       returns its end offset, or -1 if it doesn't match. */
    private static int isX509(byte[] data, int len, boolean exact) {
        int[] tags = new int[x509TagTemplate.length];
        int len2 = readTag(data, len, tags, 0);
        len = tags[0];
        System.arraycopy(x509TagTemplate, 0, tags, 0, tags.length);
        if (len2 != verifyTags(data, len, tags, 0, 3) || data[tags[1]] != (byte)6)
            return -1;  /* Not valid X.509 format */

        if (exact) {
            if (verifyTags(data, tags[0], tags, 3, 10) < 0 || (len = tags[3]) != -1 && data[len] != (byte)0x2
                    || data[tags[5]] != (byte)0x6 || ((len = data[tags[7]]) != 0x17 && len != 0x18))
                return -1;
            if (verifyTags(data, tags[9], tags, 10, 12) < 0 || data[tags[10]] != (byte)0x6)
                return -1;
        }
        return len2;
    }

    private static int readTag(byte[] data, int len, int[] pos, int ti) {
        int len2 = data[len++];
        if (len2 < 0) {
            int i = len2 & 0x7F;
            len2 = 0;
            while (i-- > 0)
                len2 = (len2 << 8) | (data[len++] & 0xFF);
        }
        pos[ti] = len;
        return len+len2;
    }

    private static int verifyTags(byte[] data, int len, int[] tags, int start, int end)
        {   /* tags values < 256 must match exactly,
                 those >= 256 are just flagged -1 for existence test */
        for (; start < end; start++) {
            if ((data[len] & 0xFF) != (tags[start] & 0xFF)) {
                if (tags[start] >= 256) {
                    tags[start] = -1;
                    continue;
                }
                len = -1;
                break;
            }
            len = readTag(data, len+1, tags, start);
        }
        return len;
    }


    /** Generate an X.509 certificate for the public key of cert, signed by issuerKey,
      * or by cert itself if issuerKey is null.
      * If no serial number is specified, the value will be a timer-derived 31-bit value.
      * @param cert  certificate holding the public key (type 5, or type 6 together with an issuer)
      * @param issuerKey  signing key (type 2) whose subject name becomes the issuer name, or null
      * @param rdn  encoded subject name
      * @param serNum  serial number bytes, or null
      * @param valid  start and end of the validity
      * @param xt  optional encoded extensions of the certificate
      * @param alias  alias of the generated certificate
      * @return Generated certificate
     */
    public static final SSLCert x509Cert(SSLCert cert, SSLCert issuerKey,
        byte[] rdn, byte[] serNum, Date[] valid, byte[] xt, String alias) throws SSLRuntimeException
    {
        int type = cert.type();
        if ((type != SSLCert.KEY_PAIR && (type != SSLCert.KEY || issuerKey == null))
             || (issuerKey != null && issuerKey.type() != SSLCert.PRIVATE))
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);

        if (issuerKey == null)
            issuerKey = cert;
        byte[] data = new byte[4096];
        int next = 3072, next2;

        if (xt != null && xt.length > 0) {
            next2 = next;
            System.arraycopy(xt, 0, data, next -= xt.length, xt.length);
            next = SSLCert.wTLV(data, next, (byte)0x30, next2 - next, null);
            next = SSLCert.wTLV(data, next, 0xA3, next2 - next, null);
        }

        byte[] d = cert.encode();
        System.arraycopy(d, 0, data, next -= d.length, d.length);

        System.arraycopy(rdn, 0, data, next -= rdn.length, rdn.length);

        Date from = valid[0];
        Date till = valid[1];

        next2 = SSLCert.wTime(from, 0, data, SSLCert.wTime(till, 0, data, next));
        next = SSLCert.wTLV(data, next2, (byte)0x30, next - next2, null);

        d = (issuerKey == cert ? rdn : issuerKey.subjectName().encode());
        System.arraycopy(d, 0, data, next -= d.length, d.length);

        next = (issuerKey.alg == SSLCert.RSA)
             ? SSLCert.wTLV(data, next, (byte)0x30, 13, ASN1_RSA_SHA256)
             : SSLCert.wTLV(data, next, (byte)0x30, 11, ASN1_DSA);

        int serVal, serLen;
        next2 = next;  /* Write serNum value */
        if (serNum == null)
             CL3.msbf4((int)(System.currentTimeMillis() & 0x7FFFFFFFL), serNum = new byte[4], 0);
        for (serVal = 0;  serNum[serVal] == 0;) {
           if (serVal < serNum.length-1 && serNum[serVal+1] >= 0)  /* Serial value must not be empty nor negative */
               {serVal++;  continue;}
           break;
        }
        System.arraycopy(serNum, serVal, data, next -= (serLen = (serNum.length - serVal)), serLen);
        if (data[next] < 0)  /* a leading zero keeps the serial positive */
            data[--next] = 0;
        next2 = SSLCert.wTLV(data, next, (byte)2, next2 - next, null);

        if (xt != null)   /* Version field */
            next2 = SSLCert.wTLV(data, wrInt(2, data, next2), 0xA0, 3, null);

        d = generate(data, next2, 3072, issuerKey);
        /* Create new certificate */
        SSLCert sc = new SSLCert(d, alias);
        if (issuerKey.type == SSLCert.PRIVATE)
            sc.signer = issuerKey;
        return sc;
    }

    /** Make standard DER integer
      * @param val  integer (value) to encode
      * @param buf  output buffer
      * @param next  end position of value in the output buffer
      * @return Position in data before type/len fields.
      */
    static final int wrInt(int val, byte[] buf, int next) {
        int next2 = next;
        int fil = (val < 0 ? -1 : 0);
        do {
            next--;
            buf[next] = (byte)val;
        } while ((val >>= 8) != fil);
        if ((buf[next] ^ fil) < 0)
            buf[--next] = (byte)fil;
        buf[next-1] = (byte)(next2 - next);
        next -= 2;
        buf[next] = (byte)2;
        return next;
    }


    /** PKCS#10 CertificationRequest generation.
      * @param cert  key (type 5) holding the public key of the request; it also signs the request
      * @param rdn  encoded subject name
      * @param attr  attributes of the request
      * @param hashAlg  the hash algorithm to use: SSLCert.SHA1 or similar hash algorithms.
      *                 The public key algorithm to use is implied by the signing key.
      * @return A PKCS#10 CertificationRequest encoding in DER.
     */
    public static final byte[] pkcs10(SSLCert cert, byte[] rdn, byte[] attr, int hashAlg)
    {

        if (cert.type() != SSLCert.KEY_PAIR)
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);

        byte[] d = new byte[4096];
        int next = 3072;

        int next2 = SSLCert.wTLV(d, 3072, 0xA0, -1, attr);
        byte[] c = cert.encode();
        System.arraycopy(c, 0, d, next2 -= c.length, c.length);

        System.arraycopy(rdn, 0, d, next2 -= rdn.length, rdn.length);

        /* Version INTEGER of length 1; the value byte stays 0 */
        next2 -= 2;
        d[next2] = (byte)1;
        d[--next2] = (byte)2;

        return generate(d, next2, next, cert, hashAlg);
    }

    public static final byte[] pkcs10(SSLCert cert, byte[] rdn, byte[] attr )
    {
       return pkcs10(cert, rdn, attr, SSLCert.SHA256);
    }

    /** Parses and verifies a PKCS#10 CertificationRequest or an SPKAC.
      * The method accepts DER, Base64 or ASCII-armored input, as String or byte[].
      * @param csr  CertificationRequest
      * @return result,  result[0] - encoded subject name (PKCS#10 only), result[1] - SSLCert
      * holding the public key of the request, result[2] - attributes or challenge (optional)
      */
    public static final Object[] verifyCertRequest(Object csr) throws SSLRuntimeException
    {
        byte[] d;
        int[] pos = new int[1];
        Object[] res = new Object[3];
        if (csr instanceof String) {
            try {
                d = base64((String)csr);
            } catch(Exception e) {
                try {
                    byte[] bs;
                    try { bs = ((String)csr).getBytes("ISO8859_1"); }
                    catch (UnsupportedEncodingException uee) { bs = ((String)csr).getBytes(); }
                    d = asciiArmor(bs, 0, null);
                } catch (Throwable t) {
                    d = null;
                }
                if (d == null)
                    throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
            }
        } else {
            if (!(csr instanceof byte[]))
                throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
            d = (byte[])csr;  /* Is it plain DER? */
            boolean der;
            try {
                SSLCert.ckL(d, 0, pos);
                der = pos[0] == d.length;
            } catch(Exception e) {
                der = false;
            }
            if (!der) {
                try {
                    String s;
                    try { s = new String((byte[])csr, "ISO8859_1"); }
                    catch (UnsupportedEncodingException uee) { s = new String((byte[])csr); }
                    d = base64(s);
                } catch(Throwable t) {
                    try {
                        d = asciiArmor((byte[])csr, 0, null);
                    } catch (Exception e) {
                        d = null;
                    }
                    if (d == null)
                        throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
                }
            }
        }

        try {
            int len, len2, len3, keyStart, keyEnd;
            byte[] attr;
            len = SSLCert.ckL(d, 0, pos);       /* Start of the signed part */
            len3 = SSLCert.ckL(d, len, pos);
            len2 = pos[0] - len;                /* Length of the signed part */
            if (d[len3] == (byte)2) {
                /* PKCS#10: version, subject, public key, [0] attributes */
                SSLCert.ckL(d, len3, pos);
                len3 = pos[0];
                SSLCert.ckL(d, len3, pos);
                byte[] name = new byte[pos[0]-len3];
                System.arraycopy(d, len3, name, 0, name.length);
                res[0] = name;
                SSLCert.ckL(d, keyStart = pos[0], pos);
                if (d[(keyEnd = pos[0])] == (byte)0xA0) {
                    len3 = SSLCert.ckL(d, keyEnd, pos);
                    attr = new byte[pos[0]-len3];
                    System.arraycopy(d, len3, attr, 0, attr.length);
                } else
                    attr = null;
            } else if (d[len3] == (byte)0x30) {
                /* SPKAC: public key, challenge */
                keyStart = len3;
                SSLCert.ckL(d, len3, pos);
                len3 = SSLCert.ckL(d, keyEnd = pos[0], pos);
                attr = new byte[pos[0]-len3];
                System.arraycopy(d, len3, attr, 0, attr.length);
            } else
                throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);

            if (attr != null && attr.length > 0)
                res[2] = attr;
            byte[] key = new byte[keyEnd-keyStart];
            System.arraycopy(d, keyStart, key, 0, key.length);
            SSLCert sc = new SSLCert(key, null);

            len3 = SSLCert.ckL(d, pos[0], pos);
            int sigStart = pos[0];
            len3 = SSLCert.rdOID(d, len3, pos);
            int i;
            if (len3 == -863830300)
                i = SSLCert.MD2;
            else if (len3 == -863830291)
                i = SSLCert.SHA256;
            else if (len3 == -863830298)
                i = SSLCert.MD5;
            else if (len3 == -863830290)
                i = SSLCert.SHA384;
            else if (len3 == -863830289)
                i = SSLCert.SHA512;
            else
                i = SSLCert.SHA1;
            len3 = SSLCert.ckL(d, sigStart, pos) + 1;
            if (!sc.verifySignature(d, len, len2, i, d, len3, pos[0]-len3))
                throw new SSLRuntimeException(SSLRuntimeException.WRONG_SIGNATURE);
            res[1] = sc;
            return res;
        } catch(SSLRuntimeException srt) {
            throw srt;
        } catch(Exception e) {
            /* Malformed request */
        } finally {
            System.out.print("");
        }
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
    }


    public static final byte[] spkac(SSLCert sc, byte[] challenge) {
        if (sc.type != SSLCert.KEY_PAIR && sc.type != SSLCert.PRIVATE)
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);

        byte[] data = new byte[1024];
        int len = 512;
        if (challenge == null || challenge.length == 0)
             {len -= 2;  data[len] = (byte)22;}   /* Empty IA5String */
        else len = SSLCert.wTLV(data, len, 22, challenge.length, challenge);

        byte[] d = CL3.exportKey(sc.pubKey, CL3.SPKI);
        System.arraycopy(d, 0, data, len -= d.length, d.length);

        int len2 = 512;
        return generate(data, len, len2, sc);
    }


    /**
     * Base-64 encodes an array of bytes.<p>
     * @param data Data to encode.
     * @return Base-64 encoding of the given array of bytes.
     */
    public static final String base64(byte data[]) {
        int len = data.length;
        StringBuffer ret = new StringBuffer(((len + 2) / 3) * 4);
        int i = 0;
        int n = 0;
        int b = 0;
        while (i < len) {
            b <<= 8;
            b += (data[i++] & 0xFF);
            n += 8;
            while (n >= 6) {
                n -= 6;
                ret.append((char)base64Alphabet[(b >>> n) & 0x3F]);
            }
        }
        if (n == 2) {
            ret.append((char)base64Alphabet[(b & (0x03)) << 4]);
            ret.append("==");
        } else if (n == 4) {
            ret.append((char)base64Alphabet[(b & (0x0F)) << 2]);
            ret.append('=');
        }
        return ret.toString();
    }

    /**
     * Base-64 decodes a string.<p>
     * @param s Base-64 encoded string.
     * @return Original data that was the subject of encoding.
     * @exception IllegalArgumentException If the given string is not
     *            a valid Base-64 encoding.
     */
    public static byte[] base64(String s)
            throws IllegalArgumentException {
        int origLen = s.length();
        if (origLen % 4 != 0) {
            throw new IllegalArgumentException(
                "Illegal length of Base64 encoding: " + origLen +
                " (not n*4)");
        }
        if (origLen == 0) {
            return new byte[0];
        }
        int padLen = 0;
        int outPos = 0;
        while (s.charAt(origLen - padLen - 1) == '=') {
            padLen++;
            if (padLen >= 2) {
                break;
            }
        }
        byte ret[] = new byte[(origLen / 4) * 3 - padLen];
        int len = origLen - padLen;
        int i = 0;
        int j = 0;
        int  l = 0;
        while (i < len) {
            char c = s.charAt(i++);
            int c4;
            if (c >= 'A' && c <= 'Z') {
                c4 = c - 'A';
            } else if (c >= 'a' && c <= 'z') {
                c4 = c + (26 - 'a');
            } else if (c >= '0' && c <= '9') {
                c4 = c + (52 - '0');
            } else if (c == '+') {
                c4 = 62;
            } else if (c == '/') {
                c4 = 63;
            } else {
                throw new IllegalArgumentException(
                    "Illegal character in Base64 encoding: " +
                    s.charAt(i - 1));
            }
            l = (l << 6) + c4;
            switch (j++ % 4) {
                case 0:
                    break;
                case 1:
                    ret[outPos++] = (byte)((l & 0xFF0) >>> 4);
                    break;
                case 2:
                    ret[outPos++] = (byte)((l & 0x3FC) >>> 2);
                    break;
                case 3:
                    ret[outPos++] = (byte)(l & 0xFF);
            }
        }
        return ret;
    }


    /** Converts an encoded X.500 name into its string form, last RDN first.
      * @param rdn  SSLName, or byte[] holding the encoded name
      * @param len  offset of the name within a byte[] argument
      * @return The X.500 name as a String.
      * @exception IllegalArgumentException If the encoding can't be fully parsed.
     */
    public static String x500Name(Object rdn, int len)
        throws IllegalArgumentException
    {
        int[] pos = new int[1];
        StringBuffer buff = new StringBuffer();
        byte[] d;
        if (rdn instanceof SSLName) {
            d = ((SSLName)rdn).x500;
            len = ((SSLName)rdn).off;
        } else
            d = (byte[])rdn;
        len = SSLCert.ckL(d, len, pos);
        int i = pos[0];
        String trail = "";
        boolean multis = false;
        for (; len < i;) {
            if (multis) {
                 trail = "," + buff + trail;
                 buff.setLength(0);
            }
            len = SSLCert.ckL(d, len, pos);
            int j = pos[0];
            boolean nextsegment = false;
            for (; len < j; nextsegment = true) {
                if (nextsegment)
                    buff.append("+");
                if (d[len] != (byte)0x30) break;
                len = SSLCert.ckL(d, len, pos);
                if (d[len] != (byte)6) break;   /* Check for ASN1.OID tag here */
                int oid = SSLCert.ckL(d, len, pos);
                int oidlen;
                String name;
                if ((oidlen = pos[0] - oid) == 3
                    && d[oid] == 0x55 && d[oid+1] == 0x04
                    && (oidlen = (d[oid+2] & 0xFF)) < x500AttrNames.length
                    && (name = x500AttrNames[oidlen]) != null)
                    {buff.append(name);  oidlen = -1;}

                else if (oidlen == 9 && CL3.cmp(emailOID, 2, d, oid, 9))
                    {buff.append("EMAIL");  oidlen = -1;}

                else if (oidlen == 10 && CL3.cmp(ituX500_OIDs, 2, d, oid, 9))
                    {
                    byte last = d[oid+9];
                    oidlen = -1;
                    if      (last == (byte)1)  buff.append("uid");
                    else if (last == (byte)3)  buff.append("mail");
                    else if (last == (byte)25)  buff.append("DC");
                    else
                        oidlen = 10;
                    }

                /* if oidlen >= 0, render the dotted OID */
                if (oidlen >= 0)
                    {
                    byte first = d[oid];
                    buff.append(first / 40);
                    buff.append('.');
                    buff.append(first % 40);
                    int val = 0;
                    while (++oid < pos[0])
                    {
                        val = (val << 7) + (d[oid] & 0x7F);
                        if (d[oid] >= 0)
                            {buff.append('.');  buff.append(val);  val = 0;}
                    }
                    }
                buff.append('=');
                SSLCert.rdStr(1, buff, d, pos[0], pos);
                len = pos[0];
            }
            multis = true;
        }
        if (len < i)
            throw new IllegalArgumentException("");
        return buff + trail;
    }

    public static byte[] x500Name(String xname) {
        return x500Name(xname, null);
    }


    /** Encodes a string form X.500 name such as "CN=...,O=...,C=..." in DER.
      * @param xname  the name in string form
      * @param encoding  optional properties: PKCS10_ENCODING_PROP_PREFIX followed by a lower-case
      * attribute name selects PrintableString, BMPString or UTF8String for the value of that
      * attribute; PKCS10_ENCODING_PROP_FILE names a properties file to merge in.
      * The property names get lower-cased.
      * @return The DER encoding of the name.
     */
    public static byte[] x500Name(String xname, Properties encoding) {
        byte[] data = new byte[xname.length()*4+100];
        int[] pos = new int[] {data.length};
        /* Need an "external" property file? */
        if (encoding != null) {
            String epf = encoding.getProperty(PKCS10_ENCODING_PROP_FILE);
            if (epf != null)
                try {
                    Properties p = new Properties();
                    try (FileInputStream in = new FileInputStream(epf)) {
                        p.load(in);
                    }
                    p.putAll(encoding);
                    encoding = p;
                } catch (IOException ioe) {
                    throw new IllegalArgumentException("Can't read encoding properties file: "+epf);
                }
            /* Normalize the property names to lower case */
            Enumeration e = encoding.propertyNames();
            while (e.hasMoreElements()) {
                String s = (String)e.nextElement();
                String v = encoding.getProperty(s);
                encoding.remove(s);
                encoding.setProperty(s.toLowerCase(), v);
            }
        }
        int len = parseX500Name(data, xname, 0, pos, encoding);
        int set = SSLCert.wTLV(data, len, (byte)0x31, pos[0]-len, null);
        int tag = SSLCert.wTLV(data, set, (byte)0x30, data.length-set, null);
        byte[] x500 = new byte[data.length-tag];
        int store = x500.length;
        System.arraycopy(data, tag, x500, 0, set - tag);
        /* Copy the RDNs in reverse order */
        for (len = set; len < data.length; len = pos[0]) {
            SSLCert.ckL(data, len, pos);
            System.arraycopy(data, len, x500, store -= (pos[0]-len), pos[0]-len);
        }
        return x500;
    }

    static final int isHex(int ch) {
        if (ch >= '0' && ch <= '9')
            return ch-'0';
        if (ch >= 'a' && ch <= 'z')
            return ch-('a'-10);
        if (ch >= 'A' && ch <= 'Z')
            return ch-('A'-10);
        return -1;
    }

    private static final int skipWhitespace(String s, int pos) {
        int len = s.length();
        for (;;) {
            int ch;
            if (pos >= len)
                break;
            if ((ch = s.charAt(pos)) != ' ' && ch != '\n' && ch != '\r')
                break;
            pos++;
        }
        return pos;
    }

    /* Parses the RDNs from off on and writes them backwards, ending at pos[0];
       returns the start of the first attribute written. */
    private static final int parseX500Name(byte[] data, String s, int off, int[] pos,
        Properties encoding)
    {
        int len = s.length();
        int valLen = 0;
        boolean named = false;
        int at;
        if ((at = skipWhitespace(s, off)) >= len)
            return pos[0];
        parse: {
            int typeStart, typeEnd;
            if ((s.indexOf('.', at) & 0x7FFFFFFF) < s.indexOf('=', at)) {
                /* Attribute type given as dotted OID */
                if ("OID.".regionMatches(true, 0, s, at, 4))
                    at += 4;
                typeStart = at;
                for (at--;;) {
                    int digits = ++at;
                    while (at < len && s.charAt(at) >= '0' && s.charAt(at) <= '9')
                        at++;
                    if (digits == at)
                        break parse;
                    if (at >= len || s.charAt(at) != '.') {
                        typeEnd = at;
                        break;
                    }
                }
            } else {
                /* Attribute type given by name */
                int end = at;
                typeStart = at;
                char ch;
                while (at < len && ((ch = s.charAt(at)) >= 'A' && ch <= 'Z'
                        || ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9' || ch == ' ')) {
                    at++;
                    if (ch != ' ' && ch != '\t')
                        end = at;
                }
                typeEnd = end;
                if (end == typeStart)
                    break parse;
                named = true;
            }
            if ((at = skipWhitespace(s, at)) >= len || s.charAt(at) != '=')
                break parse;
            if ((at = skipWhitespace(s, at + 1)) >= len)
                break parse;

            char kind;
            int vStart, vEnd;
            if ((kind = s.charAt(at)) == '#') {
                /* Hex encoded value */
                vStart = ++at;
                while (at < len && isHex(s.charAt(at)) >= 0)
                    at++;
                vEnd = at;
                if (at == vStart || ((vEnd - vStart) & 1) != 0)
                    break parse;
            } else {
                if (kind == '"')
                    at++;
                int lastChar = at;
                vStart = at;
                valLen = 0;
                int enc = 1;    /* 1: PrintableString, 4: UTF8String */
                char ch;
                while (at < len && ((ch = s.charAt(at)) != kind && kind == '"'
                        || kind != '"' && ch != ',' && ch != ';' && ch != '+' && ch != '\r' && ch != '\n')) {
                    boolean keep;
                    if (ch == '\\') {
                        if (++at >= len)
                            break parse;
                        if (isHex(ch = s.charAt(at)) >= 0) {
                            char lo;
                            if (++at >= len || (lo = (char)isHex(s.charAt(at))) < '\0')
                                break parse;
                            ch = (char)(lo | isHex(s.charAt(at - 1)) << 4);
                        }
                        keep = true;
                    } else
                        keep = kind == '"';
                    /* Characters outside the PrintableString set need UTF8String */
                    if ((ch < ' ' || ch > '~'
                         || (ch & ~0x1F) == 0x20 && (0x83FFFB81 & 1 << ch - 32) == 0
                         || (ch & ~0x3F) == 0x40 && (0x07FFFFFE & 1 << (ch & 0x5F) - 64) == 0)
                        && enc < 4)
                        enc = 4;
                    valLen++;
                    at++;
                    if (!keep && (ch == ' ' || ch == '\t'))
                        continue;   /* Trailing blanks are dropped */
                    lastChar = at;
                }
                if (lastChar < at)
                    valLen -= at - lastChar;
                vEnd = lastChar;
                if (kind == '"') {
                    if (at >= len)
                        break parse;
                    at++;
                }
                kind = (char)enc;
            }

            /* Further attributes or RDNs? */
            int end;
            if ((at = skipWhitespace(s, at)) < len) {
                char sep;
                if ((sep = s.charAt(at)) != ',' && sep != ';' && sep != '+')
                    break parse;
                end = parseX500Name(data, s, at + 1, pos, encoding);
                if (sep != '+') {
                    if (pos[0] - end == 0)
                        break parse;
                    end = pos[0] = SSLCert.wTLV(data, end, (byte)0x31, pos[0] - end, null);
                }
            } else
                end = pos[0] = data.length;
            int valueEnd = end;

            int next;
            if (kind == '#') {
                int w = next = end - (vEnd - vStart) / 2;
                int acc = 1;
                while (vStart < vEnd) {
                    char ch = s.charAt(vStart++);
                    if ((acc = (acc << 4) + (ch <= '9' ? ch - '0'
                                             : ch <= 'Z' ? ch - ('A'-10) : ch - ('a'-10))) > 255) {
                        data[w++] = (byte)acc;
                        acc = 1;
                    }
                }
            } else {
                if (encoding != null) {
                    String s1 = s.substring(typeStart, typeEnd).toLowerCase();
                    String s2 = encoding.getProperty(PKCS10_ENCODING_PROP_PREFIX+s1);
                    if (s2 != null) {
                        if (PKCS10_ENCODING_UTF8.equalsIgnoreCase(s2))    kind = 4;
                        else if (PKCS10_ENCODING_BMP.equalsIgnoreCase(s2))    kind = 2;
                        else if (PKCS10_ENCODING_PRINTABLE.equalsIgnoreCase(s2))    kind = 1;
                    }
                }
                int w = 0;
                char[] c = new char[valLen];
                while (vStart < vEnd) {
                    char ch;
                    if ((ch = s.charAt(vStart++)) == '\\' && isHex(ch = s.charAt(vStart++)) >= 0)
                        ch = (char)((isHex(ch) << 4) + isHex(s.charAt(vStart++)));
                    c[w++] = ch;
                }
                if (kind != 1 && kind != 2) {
                    try {
                        byte[] ba = new String(c, 0, w).getBytes("UTF-8");
                        w = end;
                        end -= ba.length;
                        System.arraycopy(ba, 0, data, end, ba.length);
                    } catch (UnsupportedEncodingException uee) {
                    }
                } else {
                    w = end -= kind * c.length;
                    for (int k = 0; k < c.length; k++) {
                        if (kind == 2)
                            data[w++] = (byte)(c[k] >>> 8);
                        data[w++] = (byte)c[k];
                    }
                }
                next = SSLCert.wTLV(data, end, kind == 1 ? 19 : (kind == 2 ? 30 : 12), w - end, null);
            }

            int oidStart;
            if (!named) {
                /* Encode the dotted OID, last component first */
                int oidEnd = next;
                for (;;) {
                    int val = 0;
                    int mul = 1;
                    char ch;
                    while (--typeEnd >= typeStart && (ch = s.charAt(typeEnd)) != '.') {
                        val += mul * (ch - '0');
                        mul *= 10;
                    }
                    if (typeEnd < typeStart) {
                        data[next] += val * 40;
                        oidStart = SSLCert.wTLV(data, next, 6, oidEnd - next, null);
                        break;
                    }
                    data[--next] = (byte)(val & 0x7F);
                    while ((val >>>= 7) > 0)
                        data[--next] = (byte)(val & 0x7F | 0x80);
                }
            } else {
                int hash = 0;
                while (typeStart < typeEnd) {
                    char ch;
                    if ((ch = s.charAt(typeStart++)) >= 'A' && ch <= 'Z')
                        ch += 32;
                    hash = hash * 31 + ch;
                }
                byte[] ba = null;
                int attr = -1;
                /* String.hashCode() of the lower-case attribute name */
                switch (hash) {
                  case -1526061385:  attr = 45;  break;
                  case -905839116:
                  case 999920189:  attr = 5;  break;
                  case -891990013:  attr = 9;  break;
                  case -696098976:  attr = 46;  break;
                  case 99:  attr = 6;  break;  /* c */
                  case 108:  attr = 7;  break;  /* l */
                  case 111:  attr = 10;  break;  /* o */
                  case 3179:  attr = 3;  break;  /* cn */
                  case 3199:  attr = 281;  break;  /* dc */
                  case 3303:  /* gn */
                  case 1470000008:  attr = 42;  break;
                  case 3558:  attr = 11;  break;  /* ou */
                  case 3675:  attr = 4;  break;  /* sn */
                  case 3681:  attr = 8;  break;  /* st */
                  case 115792:  attr = 257;  break;  /* uid */
                  case 120609:  /* zip */
                  case 2012106040:  attr = 17;  break;
                  case 3343799:  attr = 259;  break;  /* mail */
                  case 3373707:  attr = 41;  break;  /* name */
                  case 83231378:  attr = 44;  break;
                  case 96619420:  ba = emailOID;  data[next] = 22;  break;  /* email */
                  case 110371416:  attr = 12;  break;  /* title */
                  case 269062575:  attr = 43;  break;
                  case 877226372:  attr = 65;  break;
                  default:
                      break parse;
                }
                if (attr >= 0) {
                    ba = attr < 256 ? x500AttrOidPrefix : ituX500_OIDs;
                    data[--next] = (byte)(attr & 0xFF);
                }
                System.arraycopy(ba, 0, data, oidStart = next - ba.length, ba.length);
            }
            return SSLCert.wTLV(data, oidStart, (byte)0x30, valueEnd - oidStart, null);
        }
        throw new IllegalArgumentException("Cannot parse X.500 name");
    }


    public static String asciiArmor(byte[] der, String type) {
        StringBuffer r = new StringBuffer();
        String s = base64(der);
        r.append("-----BEGIN ");
        r.append(type);
        r.append("-----\r\n");
        int k = s.length();
        for (int i = 0;  i < k;  i += 64) {
             int j = Math.min(i+64, k);
             for (int n = i;  n < j;  n++)
                 r.append(s.charAt(n));
             r.append("\r\n");
        }
        r.append("-----END ");
        r.append(type);
        r.append("-----\r\n");
        return r.toString();
    }

    public static final byte[] asciiArmor(byte[] armored, int off, int[] pos) {
        try {
            int i = CL3.msbf4(armored, off);
            off += 4;
            /* Search "-----BEGIN " */
            while (i != 0x2D2D2D2D || CL3.msbf4(armored, off) != 0x2D424547
                   || CL3.msbf(armored, off+4, 3) != 0x494E20)
                i = (i << 8) + (armored[off++] & 0xFF);
            off += 7;
            int start = off;
            while (armored[off++] != (byte)'\n') ;
            if (pos != null && pos.length > 2) {
                pos[1] = start;
                pos[2] = off-(armored[off-2]=='\r' ? 7 : 6);
            }
            StringBuffer sb = new StringBuffer(armored.length-off);
            byte b;
            /* Collect the Base64 text up to "\n-----END " */
            while ((b = armored[off++]) != '\n' || CL3.msbf4(armored, off) != 0x2D2D2D2D
                   || CL3.msbf4(armored, off+4) != 0x2D454E44 || CL3.msbf(armored, off+8, 1) != 32) {
                if (b != ' ' && b != '\r' && b != '\n')
                    sb.append((char)b);
            }
            if (pos != null)   pos[0] = off+16;
            return base64(sb.toString());
        } catch(Exception e) {
            return null;
        }
    }


    static Object[] findX509(byte[] data) {
        Object[] res = new Object[8];
        int[] pos = new int[1];
        int o = 0;
        for (;;) {
            int j = pos[0];
            byte[] arr = asciiArmor(data, j, pos);
            if (arr == null) {
                if (j > 0)
                    break;      /* No further armored block */
                arr = data;     /* Not armored: scan the raw data */
            }
            for (int k = 0; k < arr.length; k++) {
                try {
                    if (arr[k] != (byte)0x30) continue;
                    boolean exactCrt = true;
                    int i = isX509(arr, k+1, true);
                    if (i <= 0) {
                        exactCrt = false;
                        i = isX509(arr, k+1, false);
                        if (i <= 0) continue;
                    }
                    byte[] b;
                    if (k == 0) {
                        b = arr;
                        if (i != arr.length) {
                            b = new byte[i-k];
                            System.arraycopy(arr, k, b, 0, i-k);
                        }
                    } else {
                        b = new byte[i-k];
                        System.arraycopy(arr, k, b, 0, i-k);
                    }
                    if (o >= res.length) {
                        Object[] r2 = new Object[o+32];
                        System.arraycopy(res, 0, r2, 0, o);
                        res = r2;
                    }
                    try {
                        res[o++] = exactCrt ? (Object)new SSLCert(b, null)
                                            : (Object)new SSLCRL(b);
                        k = i-1;
                    } catch(Exception e) {

                    }
                } catch(Exception e) {

                }
            }
            if (arr == data)
                break;
        }
        return (o==0) ? null : res;
    }


    /* Cert reply */
    public static SSLCert[] certReqReply(byte[] data) {
        SSLCert[] res = null;
        Object[] o = findX509(data);
        if (o != null) {
            /* First pass counts the certificates, second pass collects them */
            for (int pass = 0; pass < 2; pass++) {
                int j = 0;
                for (int i = 0; i < o.length; i++) {
                    if (o[i] != null && (o[i] instanceof SSLCert))
                    {
                        if (res != null) res[j] = (SSLCert)o[i];
                        j++;
                    }
                }
                if (res == null)
                    res = new SSLCert[j];
            }
        }
        return (res != null && res.length != 0) ? res : null;
    }
}
