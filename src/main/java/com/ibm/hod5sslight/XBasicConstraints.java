package com.ibm.hod5sslight;

/**
* The BasicConstraints extension.
*/
public class XBasicConstraints extends Extension {

             boolean isCA;
             int pathLimit;

   /**
    * Parses the value by hand, with scopeEnds[0] as the end bound. Tag 1 is the optional BOOLEAN and
    * tag 2 the optional INTEGER. Any length running past the end returns false.
    */
   boolean decode(int[] scopeEnds) {
	int off;
        off = SSLCert.ckL(data, valBeg, scopeEnds);
	// Only the first content byte decides isCA. A zero length is rejected.
	if (off < scopeEnds[0] && data[off] == 1) {
            if (off + 1 >= scopeEnds[0] || data[off+1] < 1
                || off + 2 + data[off+1] > scopeEnds[0]) return false;
            isCA = (data[off+2] != 0);
            off += 2 + data[off+1];
	}
        if (off < scopeEnds[0]) {
	    if (data[off]!=2 || off + 1 >= scopeEnds[0]) return false;
	    // At most four content bytes, so the value fits an int. A zero length leaves pathLimit
	    // untouched.
	    if (data[off+1]>4 || data[off+1]<0
	        || off + 2 + data[off+1] > scopeEnds[0]) return false;
            if (data[off+1] > 0)
                pathLimit = CL3.msbf(data, off+2, data[off+1]);
	} else pathLimit = 0x7FFFFFFF;
	return true;
   }

        XBasicConstraints() {}
        
	/**
	* Determines whether this extension accepts certificates used for
        * certificate signing.
	*/
	public boolean isCA() {
            return this.isCA;
        }

	/**
	* Determines the maximum number of certificates that can be in
        * the chain following this certificate.
	*/
        public int pathLimit() {
            return this.pathLimit;
        }
                
        /**
        * Construct a <code>BasicConstraints</code> object.
        * <p>
        * <code>isCA</code> is a <code>boolean</code> typed flag 
        * that determines whether the certificate can be 
        * used for certificate signing.
        * <p>
        * <code>pathLimit</code> is an integer typed argument
        * that determines the maximum length of a certificate chain
        * following the signing certificate.  A negative value or
        * value <code>Integer.MAX_VALUE</code> mean ignore (or not applicable)
        * this value.  A zero value indicates that the certificate
        * being signed should be considered usable "only" for 
        * signing (only) end-entity certificates.
        */
        public XBasicConstraints(boolean critical, boolean isCA, int pathLimit) {
           ASN1[] x = ASN1.make(2);
           byte[] b = new byte[128];
           // A null entry is left out of the encoding, so false is written by omitting the field.
           x[0].obj = (isCA ? Boolean.TRUE : null); 
           x[1].obj = (pathLimit < 0 || pathLimit == Integer.MAX_VALUE)
                    ? null
                    : new Integer(pathLimit);
           initExtension("2.5.29.19", critical, b,
                         ASN1.format("01?[0&b]02?[1&j]",b,b.length,x), true);
        }
}
