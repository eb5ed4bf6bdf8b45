/*
 * Holds the X.509 key usage extension as an int of flag bits. decode reads the BIT STRING from the
 * extension value into kuBits, and the public constructor encodes the given bits and registers
 * them under OID 2.5.29.15.
 */
package com.ibm.hod5sslight;

// the 'key use' extension for X509 v3
public class XKeyUsage extends Extension {
    /**
     * Masks for kuBits: eight flags sit in the low byte and DECIPHER_ONLY in the next, so
     * DIGITAL_SIGNATURE | KEY_ENCIPHERMENT gives 0xA0.
     */
    public final static int
	DIGITAL_SIGNATURE = 0x80,
	NON_REPUDIATION = 0x40,
	KEY_ENCIPHERMENT = 0x20,
	DATA_ENCIPHERMENT = 0x10,
	KEY_AGREEMENT = 0x08,
	KEY_CERT_SIGN = 0x04,
	CRL_SIGN = 0x02,
	ENCIPHER_ONLY = 0x01,
	DECIPHER_ONLY = 0x8000;
    //
    int kuBits;
    //
    boolean decode(int[] scopeEnds) {
	ASN1[] asn1s = ASN1.make(1);
	ASN1.scan("03[0&B]", data, valBeg, valEnd - valBeg, asn1s);
	kuBits = ((Integer) asn1s[0].obj).intValue();
	return true;
    }
    //
    XKeyUsage() {
    }
    //
    public int keyUsage() {
	return kuBits;
    }
    //
    public XKeyUsage(boolean isCritical, int keyUsageBits) {
	ASN1[] asn1s = ASN1.make(1);
	asn1s[0].obj = new Integer(keyUsageBits);
	byte[] kuval = new byte[64];
	// The 64-byte buffer is filled from its end, and the returned offset marks where the encoded
	// value starts.
	int kuvalBeg = ASN1.format("03[0&B]", kuval, kuval.length, asn1s);
	initExtension("2.5.29.15", isCritical, kuval, kuvalBeg, false);
    }
}
