package com.ibm.hod5sslight;

/**
* The X509 Alternative Name extension.
* <p>
* The extension consists of pairs of entries that represent
* the alternative names returned by the {@link #names names}
* method. The first element of each pair is
* an <code>Integer</code> that identifies the type of the alternative
* name (for example, <code>XAltName.RFC822_NAME</code>).
* The second element of each pair is the actual alternative name.
*
*/
public class XAltName extends Extension {
    
    /**
    * The GeneralName type otherName.
    */
    public static final Integer OTHER_NAME       = new Integer(0);
    
    /**
    * The GeneralName type rfc822Name.
    */
    public static final Integer RFC822_NAME     = new Integer(1);
    
    /**
    * The GeneralName type dNSName.
    */
    public static final Integer DNS_NAME        = new Integer(2);
    
    /**
    * The GeneralName type directoryName.
    * The corresponding name arrives as a <code>String</code>.
    */
    public static final Integer DIRECTORY_NAME  = new Integer(4);
    
    /**
    * The GeneralName type uniformResourceIdentifier.
    */
    public static final Integer URI_NAME        = new Integer(6);
    
    /**
    * The GeneralName type iPAddress.
    * The corresponding name arrives as a dotted <code>String</code>.
    */
    public static final Integer IPADDR_NAME     = new Integer(7);
    
    /**
     * Indexed by GeneralName tag number. encode takes the type constant from here, and a null slot
     * makes it reject that tag number.
     */
    static final Integer[] TYPES = new Integer[] {
        OTHER_NAME, RFC822_NAME, DNS_NAME,
        null, DIRECTORY_NAME, null,
        URI_NAME, IPADDR_NAME,
    };


    /**
	* Array of elements that correspond
	* to the 'names' provided to the constructor.
	*/
    Object[] names;
    
    
    static Object[] decode(byte[] data, int beg, int end, int[] scopeEnds) {
        ASN1[] x = new ASN1[1];
        // asn is the same object as x[0], so every scan into x below refreshes asn's tag, beg and
        // len.
        ASN1 asn = x[0] = new ASN1();
        ASN1.scan("X(*[0])", data, beg, end-beg, x);
        int i, j=0, len, off = asn.beg;
        Object[] res = new Object[2 * ASN1.cntElements(data, off, asn.len)];
        // After the first pass, off restarts at beg. The end of each pass moves beg just past the
        // element it read.
        for (i=0; i<res.length; i+=2, off = beg) {
            ASN1.scan("X[0]*", data, off, end - off, x);
            len = asn.len;
            off = asn.beg;
            Integer nm = null;
            Object   lv = null;
            switch (asn.tag) {
            case 0x81: nm = RFC822_NAME; break;
            case 0x82: nm = DNS_NAME;    break;
            case 0x86: nm = URI_NAME;    break;
            case 0x87:
                StringBuffer addr = new StringBuffer();
                // Each byte is printed unsigned, 0 to 255, and every byte gets its own dotted
                // part, whatever the length.
                for (j=0; j<len; j++) {
                    if (j>0) addr.append('.');
                    addr.append(data[off+j]&0xFF);
                }
                nm = IPADDR_NAME;
                lv = addr.toString();
                break;
            case 0xA4:
                lv = PKI.x500Name(data, off);
                nm = DIRECTORY_NAME;
                break;
            }
            // An unlisted tag keeps its raw tag byte as the type, so 0x83 becomes Integer 131, and
            // its value becomes the hex of the content bytes. 0xA0 maps to OTHER_NAME.
            if (nm == null) {
                nm = asn.tag == 0xA0
                ?  OTHER_NAME
                : new Integer(asn.tag);
                lv = ASN1.toHex(data, off, len);
            }
            // Only the three string types reach here without a value.
            if (lv == null)
                lv = ASN1.decodeObject(4,data,off,len);
            res[i] = nm;
            res[i+1] = lv;
            beg = off + len;
        }
        return res;
    }
    
    boolean decode(int[] scopeEnds) {
        names = decode(data, valBeg, valEnd, scopeEnds);
        return true;
    }
    
    XAltName(){}
    
    /**
	* Returns a copy of the alternative names as they are
	* specified in the Alternative Name extension.
	* Alternative names come in pairs of <code>Object</code>.
	* The first element of each pair is one of the type constants like
	* {@link XAltName#DNS_NAME XAltName.DNS_NAME}
	* and is always of type <code>Integer</code>.
	* The second element is the name itself; its type
	* depends on the name type.
	*
	* @throws CloneNotSupportedException
	*/
    public Object[] names() throws CloneNotSupportedException {
        return names.clone();
    }
    
    /**
	* Provides access to the <code>n</code>th name of the 'name' type. 
    * The type is identified by its value, for example {@link
	* XAltName#DNS_NAME XAltName.DNS_NAME}.
	*
	* @param type An alternative 'name' type constant. For example, {@link
	* XAltName#DNS_NAME XAltName.DNS_NAME}.
	*
	* @param n The index of an alternative name of a given 'name' type.
	*
	* @return The object that is the <code>n</code>th element
	* of the corresponding 'name' type, or <code>null</code>
	* if there is no such element.
	*/
    public Object name(Integer type, int n) {
        // Pairs are walked two slots at a time. n counts down once per match, so n = 0 returns the
        // first name of that type.
        for (int i=0; i < names.length; i+=2)
            if (((Integer) names[i]).intValue() == type.intValue() && --n<0)
                return names[i+1];
        return null;
    }
    
    /**
     * Writes backwards: beg is the end position, each element is placed before it, and the new
     * start is returned. Pairs are taken last to first so they come out in array order. A negative
     * result means the buffer ran out of room. The array is rewritten in place: types become the
     * TYPES instances and some values become strings.
     */
    static int encode(Object[] names, byte[] out, int beg) {
        Object nm, lv;
        int i, tag;
        ASN1[] x = ASN1.make(3);
        try {
            for (i = names.length-2; i>=0; i-=2) {
                if (!(names[i] instanceof Integer)) throw
                new IllegalArgumentException("Bad GeneralName");
                tag = ((Integer) names[i]).intValue();
                if (tag < 0 || tag >= (TYPES.length) || TYPES[tag]==null)
                    throw new IllegalArgumentException("Bad GeneralName");
                // The shared constant is stored so the == tests below hold for any Integer with
                // the same value.
                names[i] = nm = TYPES[tag];
                if (nm == RFC822_NAME || nm == DNS_NAME || nm == URI_NAME) {
                    if ((names[i+1] instanceof String)) {
                        // Context tag plus type number, e.g. DNS_NAME 2 gives 0x82.
                        x[0].tag = 0x80 | tag;
                        x[0].obj = names[i+1];
                        beg = ASN1.format("X[0&a]", out, beg, x);
                    } else
                        throw new IllegalArgumentException("Bad GeneralName");
                } else
                if (nm == IPADDR_NAME){
                    lv = null;
                    if ((names[i+1] instanceof byte[])) {
                        lv = names[i+1];
                        if (((byte[]) lv).length != 4 && ((byte[]) lv).length != 6)
                            throw new IllegalArgumentException("Bad GeneralName");
                        x[1].obj = lv;
                    } else if ((names[i+1] instanceof String)) {
                        String addr = (String) names[i+1];
                        byte[] b;
                        int dots, dot;
                        dots = 1;
                        dot = -1;
                        while ((dot = addr.indexOf('.',dot+1))>0) dots++;
                        if (! (dots == 4 || dots == 6))
                            throw new IllegalArgumentException("Bad GeneralName");
                        int beg2=0, k=0;
                        lv = b = new byte[dots];
                        while(k < b.length)
                            try {
                                int end2 = addr.indexOf('.', beg2);
                                // The cast keeps the low eight bits, so "255" is stored as 0xFF.
                                b[k++] = (byte)Integer.parseInt(
                                         end2 < 0
                                         ? addr.substring(beg2)
                                         : addr.substring(beg2, end2));
                                beg2 = end2 + 1;
                            } catch (Exception ex) {
                                throw new IllegalArgumentException("Bad GeneralName");
                            }
                    }
                    if (lv == null)
                        throw new IllegalArgumentException("Bad GeneralName");
                    x[0].tag = 0x80 | tag;
                    x[0].data = (byte[]) lv;
                    x[0].len  = ((byte[]) lv).length;
                    beg = ASN1.format("X[0]", out, beg, x);
                } else
                if (nm == DIRECTORY_NAME) {
                    lv = null;
                    if ((names[i+1] instanceof String)) {
                        lv = PKI.x500Name((String) names[i+1]);
                    } else if ((names[i+1] instanceof SSLName)) {
                        lv = ((SSLName) names[i+1]).encode();
                        // The stored value becomes the string form, matching what decode yields
                        // for directoryName.
                        names[i+1] = names[i+1].toString();
                    } else if ((names[i+1] instanceof byte[])) {
                        lv = names[i+1];
                        names[i+1] = PKI.x500Name((byte[]) names[i+1], 0);
                    }
                    if ((lv instanceof byte[]) == false)
                        throw new IllegalArgumentException("Bad GeneralName");
                    // 0xA0 | 4 = 0xA4, a constructed tag wrapping the full name encoding.
                    x[0].tag = 0xA0 | tag;
                    x[0].data = (byte[]) lv;
                    x[0].len  = ((byte[]) lv).length;
                    beg = ASN1.format("X[0]", out, beg, x);
                } else
                if (nm == OTHER_NAME) {
                    lv = null;
                    if ((names[i+1] instanceof byte[])) {
                        lv = names[i+1];
                        // Stored as hex, the same form decode returns for otherName.
                        names[i+1] = ASN1.toHex((byte[]) lv, 0, ((byte[]) lv).length);
                    } else if ((names[i+1] instanceof String)) {
                        lv = ASN1.toByteArray((String) names[i+1]);
                    }
                    if ((lv instanceof byte[]) == false)
                        throw new IllegalArgumentException("Bad GeneralName");
                    x[0].tag = 0xA0 | tag;
                    x[0].data = (byte[]) lv;
                    x[0].len  = ((byte[]) lv).length;
                    beg = ASN1.format("X[0]", out, beg, x);
                } else
                    throw new IllegalArgumentException("Bad GeneralName");
                // Stops at the first element that does not fit, so the caller can grow the buffer
                // and start over.
                if (beg < 0) return beg;
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("Bad GeneralName");
        } finally {System.out.print("");}
        return beg;
    }
                                    
    /**
	* Create an instance of this class.
	*
	* @param oid The object identifier (OID) that identifies
	* this extension. Standard OIDs are defined in {@link
	* Extension Extension}.
	*
	* @param critical
	*          A flag to determine whether this extensions is
	*          critical.
	*
	* @param names A non-<code>null</code> array of pairs of
	* an <code>Integer</code> type constant (for example,
	* {@link XAltName#DNS_NAME XAltName.DNS_NAME}) followed by the
	* alternative name which it describes.
	* Names are of type <code>String</code>, {@link com.ibm.hod5sslight.SSLName SSLName}
	* or <code>byte[]</code>, depending on the name type.
	*
	* @throws IllegalArgumentException if a pair cannot be encoded.
	*
	* @throws CloneNotSupportedException (which should not happen).
	*/
    public XAltName(String oid, boolean critical, Object[] names) throws CloneNotSupportedException {
        // Starts at 256 bytes and doubles until encode fits. The value then lies from beg to the
        // end of b.
        byte[] b = new byte[256];
        int beg;
        // Cloned because encode rewrites entries, so the caller's array keeps its contents.
        this.names = names.clone();
        while ((beg = encode(this.names, b, b.length)) < 0) b = new byte[b.length*2];
        initExtension(oid, critical, b, beg, true);
    }
}
