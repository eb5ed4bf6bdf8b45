package com.ibm.hod5sslight;

/**
* CRLDistributionPoints X509 certificate extension.
* <p>
* The CRL Distribution Point extension identifies
* how CRL information is obtained.
*/
public class XCRLDist extends Extension {
             
        private Point[] distPoints;

        boolean decode(int[] scopeEnds) {
                ASN1[] x = new ASN1[4];
                ASN1 xi, xo;
                byte[] data = this.data;
                // x[0] takes the contents of the outer SEQUENCE.
                ASN1.scan("30(*[0])",data,valBeg,valEnd-valBeg,x);
                xo = x[0];
                Point ptr;
                // One Point per DistributionPoint in the list.
                Point[] distPoints = new Point[ASN1.cntElements(data,xo.beg,xo.len)];
                for (int i=0; i<distPoints.length; i++) {
                        ptr = distPoints[i] = new Point();
                        // The Point refers to the extension's own byte array rather than a copy.
                        ptr.encoding = data;
                        ptr.encoff   = xo.beg;
                        // Reads one DistributionPoint: the [0] name into x[1], the [1] reasons
                        // bits into x[2], the [2] issuer into x[3], and the remaining list into
                        // x[0]. xo is x[0], so the next pass starts after this element.
                        ASN1.scan("30(A0?[1]81?[2&B]A2?[3+])*[0]", data, xo.beg, xo.len, x);
                        ptr.enclen   = xo.beg - ptr.encoff;
                        // Bit 31 marks that a reasons field was present, matching the Point
                        // constants. 0 means the field was absent.
                        if ((xi = x[2]) != null && xi.obj != null)
                                ptr.reasons  = 0x80000000 | ((Integer) xi.obj).intValue();
                        else
                                ptr.reasons  = 0;
                        // A name is either fullName (0xA0), decoded as GeneralNames, or a relative
                        // name (0xA1). A point with neither a name nor an issuer fails.
                        if ((xi = x[1]) != null && xi.data != null)
                                if (data[xi.beg] == ((byte) 0xA0))
                                        ptr.fullname = XAltName.decode(data, xi.beg, xi.beg + xi.len, scopeEnds);
                                else if (data[xi.beg] == ((byte) 0xA1))
                                        ptr.relname = PKI.x500Name(data,xi.beg);
                                else return false;
                        if ((xi = x[3]) != null && xi.data != null)
                                ptr.crlissuer = XAltName.decode(data, xi.beg, xi.beg + xi.len, scopeEnds);
                        else if (ptr.fullname == null && ptr.relname == null)
                                return false;
                }
                // The field is set only once every point has parsed. An early false leaves it as
                // it was.
                this.distPoints = distPoints;
                return true;
        }

        public Point[] distPoints() throws CloneNotSupportedException {
                // Shallow copy: the Point objects are shared.
                return distPoints.clone();
        }

        XCRLDist(){}
        
        /**
        * Creates a CRL Distribution point object.
        * <p>
        * The object is constructed from an array of Point objects.
        */
        public XCRLDist(boolean critical, Point[] pts) throws CloneNotSupportedException {
                int i, xlen;
                // The buffer holds all point encodings plus 32 spare bytes ahead of them.
                int beg = 32;
                for (i = 0, xlen=pts.length; i<xlen; i++) beg += pts[i].enclen;
                byte[] b = new byte[beg];
                // Copied back to front, filling the buffer from its end
                for (i-- ; i >= 0; i--)
                     System.arraycopy(pts[i].encoding, pts[i].encoff,
                                      b, beg -= pts[i].enclen, pts[i].enclen);
                // Copied so later changes to the caller's array do not reach this extension.
                this.distPoints = pts.clone();
                initExtension("2.5.29.31", critical, b, beg, true);
        }
        
        
    /**
     * DistributionPoint.
     *
     */
    public static class Point {
  
  	Object[]   fullname, crlissuer;
  	String     relname;
  	/**
  	 * 0 when there is no reasons field. Otherwise it holds bit 31 plus the reason bits.
  	 */
  	int        reasons;
   
  		  byte[]  encoding;
  		  int     encoff;
  		  int     enclen;
  	
      /**
     * CRLReason Unspecified.
     */
  	public static final         int UNSPECIFIED           = 0x80000000 |  0x80;
  	
      /**
     * CRLReason KeyCompromise.
     */
  	public static final         int KEY_COMPROMISE        = 0x80000000 |  0x40;
  	
      /**
     * CRLReason CaCompromise.
     */
  	public static final         int CA_COMPROMISE         = 0x80000000 |  0x20;
  	
      /**
     * CRLReason AffiliationChanged.
     */
  	public static final         int AFFILIATION_CHANGED   = 0x80000000 |  0x10;
  	
      /**
     * CRLReason Superseded.
     */
  	public static final         int SUPERSEDED            = 0x80000000 |  0x08;
  	
      /**
     * CRLReason CessationOfOperation.
     */
  	public static final         int CESSATION_OF_OPERATION= 0x80000000 |  0x04;
  	
      /**
     * CRLReason CertificateHold.
     */
  	public static final         int CERTIFICATE_HOLD      = 0x80000000 |  0x02;
  	
      /**
     * CRLReason PrivilegeWithdrawn.
     */
  	public static final         int PRIVILEGE_WITHDRAWN   = 0x80000000 |  0x01;
  						  									
      /**
     * CRLReason AaCompromise.
     */  	
  	public static final         int ACA_COMPROMISE        = 0x80000000 | 0x8000;
   
  	 	        Point(){}				
     /**
     * Return distribution point Full Names.
     */      
  	public Object[] distPointFullNames() throws CloneNotSupportedException {
   		    return fullname == null ? null : fullname.clone();
  	}
      /**
      *  Return CRL distribution point relative name.
      */
	public String distPointRelativeName() {return relname;}
     /**
      *  Return CRL reason list for this distribution point.
      */
	public int reasons() {return reasons;}
     /**
      *  Return CRL issuer for this distribution point.
      */
	public Object[] crlIssuer() throws CloneNotSupportedException {
                               return crlissuer == null ? null: crlissuer.clone();
					}
     /**
     * Build a DistributionPoint.
     * <p>
     * Exactly one of <code>name</code> and <code>crlIssuer</code> must be supplied.
     *
     * @param reasons Zero, or reason constants defined in this class
     *        combined by bitwise or.
     * @param name Either an array of alternative name pairs (as accepted by
     *        {@link XAltName XAltName}) used as the full name, or an
     *        <code>SSLName</code>, <code>String</code> or encoded
     *        <code>byte[]</code> used as the name relative to the CRL issuer.
     * @param crlIssuer An array of alternative name pairs naming the CRL issuer.
     * @throws SSLRuntimeException If <code>reasons</code> is positive or not
     *        exactly one of <code>name</code> and <code>crlIssuer</code> is given.
     * @throws IllegalArgumentException If an argument has an unsupported type.
     */
    public Point(int reasons, Object name, Object crlIssuer)
         throws CloneNotSupportedException {
		int xlen, beg;
                ASN1[] x = ASN1.make(1);
                byte[] xi = null;
                byte[] b;
                // Valid reasons are 0 or values carrying bit 31, which makes them negative.
                // Exactly one of name and crlIssuer must be non-null.
                if (reasons > 0 || (name == null) == (crlIssuer == null))
                   throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
                // The encoding is built back to front from index beg. A retry restarts with beg
                // equal to the new buffer length.
                beg = 1024;
                b = new byte[beg];
                // Retried with a doubled buffer while the encoding does not fit
                while (true) {
                try {
                    // Written first because it is the last field: issuer [2], then reasons [1],
                    // then name [0], so they end up in field order.
                    if (crlIssuer != null) {
                        if ((crlIssuer instanceof Object[])==false)
                                throw new IllegalArgumentException("Bad argument");
                        // Cloned because XAltName.encode rewrites the entries.
                        this.crlissuer = ((Object[]) crlIssuer).clone();
                        beg=XAltName.encode(this.crlissuer,b,beg);
                        x[0].data = b;
                        x[0].beg  = beg;
                        x[0].len  = b.length - beg;
                        beg = ASN1.format("A2[0]", b, b.length, x);
                    }
                    if (reasons != 0) {
                         this.reasons = reasons;
    			     // Bit 31 is only the presence marker and is stripped before encoding as a bit
    			     // string.
    			     x[0].obj = new Integer(reasons&0x7FFFFFFF);
        			 beg = ASN1.format("81[0&B]", b, beg, x);
                    }
                    if (name != null) {
              	     if ((name instanceof Object[]) == true) {
                        this.fullname = ((Object[]) name).clone();
                        // xlen marks where the GeneralNames end, so their length is xlen - beg.
                        // They are wrapped twice, in the [0] distributionPoint tag and the [0]
                        // fullName tag.
                        xlen = beg;
                        beg=XAltName.encode(this.fullname,b,beg);
                        x[0].data = b;
                        x[0].beg  = beg;
                        x[0].len  = xlen-beg;
                        beg = ASN1.format("A0(A0[0])", b, xlen, x);
                     } else {
                        if ((name instanceof SSLName)) {
                                xi = ((SSLName) name).encode();
                                this.relname = PKI.x500Name(xi,0);
                        } else if ((name instanceof String)) {
                                this.relname = (String) name;
                                xi = PKI.x500Name(this.relname);
                        } else if ((name instanceof byte[])) {
                                xi = (byte[]) name;
                        } else
                                throw new IllegalArgumentException("Bad argument");
                        x[0].data = xi;
                        x[0].beg  = 0;
                        x[0].len  = xi.length;
                        // The first byte of the name encoding becomes the [1] tag for
                        // nameRelativeToCRLIssuer.
                        xi[0] = (byte) 0xA1;
                        beg = ASN1.format("A0[0]", b, beg, x);
                     }
                  }
                  // Everything from beg to the end of b is wrapped in the outer SEQUENCE.
                  x[0].data = b;
                  x[0].beg  = beg;
                  x[0].len  = b.length - beg;
 		    	  beg = ASN1.format("30[0]", b, b.length, x); 
		       // Copied into an exact-size array, so encoff is always 0 for a built Point.
		       this.encoding = new byte[this.enclen = b.length-beg];
		       this.encoff = 0;
		       System.arraycopy(b,beg,this.encoding,0,this.enclen);
             } catch (ArrayIndexOutOfBoundsException e) {
                 // Only a negative beg means the buffer was too small, and then the whole encoding
                 // restarts in a doubled buffer. Other index errors propagate.
                 if (beg < 0) { b = new byte[beg = b.length*2]; continue; }
                 else throw e;
                } finally {System.out.print("");}
                return;
                }
            }
        }
}
