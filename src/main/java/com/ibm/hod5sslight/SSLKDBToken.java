/*
 * Loads a key database held in a byte array into this token: it checks the header, then checks the
 * password against a stored MD5 digest, then walks fixed-size records. Each record holds a
 * certificate and, in the 0XA2 form, a DES-encrypted private key. The key is decrypted with a key
 * derived from the password and a salt by repeated MD5. Each record is added under its label.
 * addData and encode always throw WRONG_USAGE.
 */
package com.ibm.hod5sslight;

/**
  * Token read from a key database (KDB)
  */
public class SSLKDBToken extends SSLToken {

    public static final int MAGIC=0X00003748;
    public static final int MAJOR=3, MINOR=2;

    public void addData(String label, byte[] type, byte[] data) {
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }

    public byte[] encode(String ServerIDX) {
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }

    public void open(byte[] keydb, String password) {
        try {
            // The first word must equal (MAGIC<<16|MAJOR<<8|MINOR), i.e. 0X37480302; any mismatch
            // falls through to WRONG_USAGE at the end.
            if (CL3.msbf(keydb, 0, 4)==(MAGIC<<16|MAJOR<<8|MINOR) &&
                CL3.msbf(keydb, 8, 4)==0X58353039 &&
                CL3.msbf(keydb,12, 4)==0X4B455900) {
                int i=-1, size, count;
                ASN1[] asn1=new ASN1[8];
                byte[] data=new byte[256], oct, key;
                // A null password throws NullPointerException here, which is caught below and
                // becomes WRONG_USAGE.
                byte[] passwd = password.getBytes("UTF8");
                // The digest covers the 48 header bytes followed by the password. A password
                // longer than 208 bytes overflows the 256-byte buffer and also ends in
                // WRONG_USAGE.
                System.arraycopy(keydb, 0, data, 0, 48);
                System.arraycopy(passwd, 0, data, 48, passwd.length);
                CL3.md5(null, data, 0, 48+passwd.length, data, 0);
                // wrong password?
                if (!CL3.cmp(data, 0, keydb, 48, 16))
                    throw new SSLRuntimeException(SSLRuntimeException.WRONG_SIGNATURE);
                size=CL3.msbf(keydb, 16, 4);
                count=CL3.msbf(keydb, 20, 4);
                // Records start at offset 80 and follow each other at the fixed size read from the
                // header.
                for (int offset=80; ++i < count; offset += size) {
                    oct=null;
                    ASN1.scan("30(02[0&j]X[1]X[2&s]03[3])",
                        keydb, offset+12, CL3.msbf(keydb, offset+8, 4), asn1);
                    if (asn1[1].tag==0XA2) {
                        // This scan overwrites asn1[1], so for an 0XA2 record the certificate
                        // copied below is the one found inside the structure.
                        ASN1.scan("30(30[1+]30(30(06[4]30(04[5]02[6&j]))04[7]))",
                            keydb, asn1[1].beg, asn1[1].len, asn1
                        );
                        if (asn1[4].oidCRC()!=0XCC82FFD9)
                            throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);
                        // PBE-MD5-DES CBC
                        int iterations=((Integer)asn1[6].obj).intValue();
                        System.arraycopy(passwd, 0, data, 0, passwd.length);
                        System.arraycopy(keydb, asn1[5].beg, data, passwd.length, asn1[5].len);
                        CL3.md5(null, data, 0,
                            passwd.length+asn1[5].len, data, 0
                        );
                        // With 3 iterations, the loop hashes the 16-byte digest twice more, giving
                        // three MD5 rounds in all.
                        while (--iterations > 0)
                            CL3.md5(null, data, 0, 16, data, 0);
                        CL3.des(CL3.desKey(data, 0, 8), CL3.DECRYPT,
                            data, 8,
                            keydb, asn1[7].beg, key=new byte[asn1[7].len], 0, asn1[7].len
                        );
                        // strip the padding
                        int length=key.length-key[key.length-1];
                        // The last byte gives the pad count; 24 decrypted bytes ending in 8 leave
                        // a 16-byte key.
                        System.arraycopy(key, 0, oct = new byte[length], 0, length);
                    }
                    else if (asn1[1].tag!=0XA1)
                        throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);
                    byte[] cert=new byte[asn1[1].len];
                    System.arraycopy(keydb, asn1[1].beg, cert, 0, cert.length);
                    String name=(String)asn1[2].obj;
                    add(new SSLCert(cert, oct, name), name);
                }
                return;
            }
        }
        catch (SSLRuntimeException e) {
            // Keeps the specific reason, such as WRONG_SIGNATURE for a wrong password; any other
            // exception becomes WRONG_USAGE.
            throw e;
        }
        catch (Exception e) {}

        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }
}
