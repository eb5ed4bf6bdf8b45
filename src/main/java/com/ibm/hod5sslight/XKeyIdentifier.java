package com.ibm.hod5sslight;

/**
* KeyIdentifier X509 certificate extension.
* <p>
* This extension provides another way to identify the persistent
* identity and/or the public key that a certificate contains.
*
*/
public class XKeyIdentifier extends Extension {

	/**
	 * The value is accepted without parsing.
	 */
	boolean decode(int[] scopeEnds) {
		return true;
	}

    XKeyIdentifier(){}

    public boolean equals(Object obj) {
          if (obj==null || obj instanceof XKeyIdentifier == false) return false;
           else return super.equals(obj);
       }
    
  /**
  * Construct an XKeyIdentifier.
  * <p>
  * The source can be an SSLCert; in that case the identifier is
  * derived from a SHA hash of the SSLCert encoded public key.
  * Otherwise the source is the key identifier itself as a
  * <code>byte[]</code> of at most 127 bytes.
  * If <code>oid</code> is <code>null</code>, "2.5.29.14" is used.
  */
  public XKeyIdentifier(String oid, Object source) {
        byte[] keyPart;
        int keyOffset;
        if (source instanceof SSLCert) {
                int[] scopeEnds = new int[2];
                byte[] bcrt = ((SSLCert) source).encodePublicKey(); // Work on the public key
                ASN1.rdLen(bcrt, 0, bcrt.length, scopeEnds);
                keyOffset = 1 + scopeEnds[0];
                byte[] bff = new byte[20];
                CL3.sha(null, bcrt, keyOffset, bcrt.length-keyOffset, bff, 0);
                // The identifier is the last 8 of the 20 hash bytes, with the top four bits of the
                // first forced to 0100. That gives a fixed type field followed by the low 60 bits
                // of the hash.
                bff[12] = (byte)((bff[12] & 0x0F) | 0x40);
                bff[11] = 0x08;
                // Formulate the offsets
                keyPart  = bff;
                // The value spans bytes 10 to 19: tag 4 (OCTET STRING), length 8, then the 8
                // identifier bytes.
                keyOffset= 10;
                keyPart[10]= 4;
        } else {
                // Source IS the key
                byte[] tmp = (byte[]) source;
                int i;
                // The length must fit one short-form length byte, hence at most 127.
                if ((i=tmp.length) > 127) throw
                        new IllegalArgumentException("Too big");
                // Two header bytes precede the key: tag 4 (OCTET STRING) and the length.
                keyPart = new byte[i+2];
                System.arraycopy(tmp, 0, keyPart, 2, i);
                keyPart[1] = (byte) i;
                keyOffset = 0;
                keyPart[0]= 4;
        }
        // Without an oid, the subject key identifier OID is used.
        initExtension(oid == null ? "2.5.29.14": oid, false, keyPart, keyOffset, false);
  }
  /**
   * Construct an authority key identifier extension ("2.5.29.35").
   * <p>
   * Each of the three components is optional. The key source is
   * accepted in the same forms as by the other constructor; the
   * issuer name and the serial number are given in encoded form.
   */
public XKeyIdentifier(Object kObj, byte[] dName, byte[] serial) {
   // b[0] is the output buffer, with 40 spare bytes beyond the issuer and serial sizes. b[1] to
   // b[3] are the optional parts, and a null entry is left out by the "?" in the format.
   ASN1[] b = {
      new ASN1(new byte[40 + (dName==null?0:dName.length) + (serial==null?0:serial.length)]),
      (kObj == null ? null : new ASN1(new XKeyIdentifier("2.5.29.35", kObj).value())),
      (dName== null ? null : new ASN1(dName)),
      (serial == null ? null : new ASN1(serial)),
   };
   // format returns the offset where the output begins, and len is reduced by that offset.
   b[0].len -= (b[0].beg = ASN1.format(
                "30(80?[1+]A1?[2+]82?[3])",
                b[0].data, -1, b));          
    initExtension("2.5.29.35", false, b[0].data, b[0].beg, false);
    }
}
