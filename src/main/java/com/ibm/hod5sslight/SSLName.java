package com.ibm.hod5sslight;

/**
 *  Class representing an X.500 Name.
 */

public class SSLName
{
    // Loads CL3 before this class is used.
    static  { int version = CL3.VERSION; }

    /**
     *  Attribute OID: Email.
     */

    public static final int EMAIL    = 0xcc8300cb;

    /**
     *  Attribute OID: Common Name.
     */

    public static final int CN       = 0x04d474;

    /**
     *  Attribute OID: Serial Number.
     */

    public static final int SERIAL   = 0x04d476;

    /**
     *  Attribute OID: Country Code.
     */

    public static final int C        = 0x04d477;

    /**
     *  Attribute OID: Locality Name, eg, city or town.
     */

    public static final int L        = 0x04d478;

    /**
     *  Attribute OID: State or Province Name.
     */

    public static final int ST       = 0x04d479;

    /**
     *  Attribute OID: Street Address.
     */

    public static final int STREET   = 0x04d47a;

    /**
     *  Attribute OID: Organization, eg, company name.
     */

    public static final int O        = 0x04d47b;

    /**
     *  Attribute OID: Organization Unit, eg, division.
     */

    public static final int OU       = 0x04d47c;

    /**
     *  Attribute OID: Title.
     */

    public static final int TITLE    = 0x04d47d;

    /**
     *  Attribute OID: ZIP or postal code.
     */

    public static final int ZIP      = 0x04d482;

    public static final int X500_ATTR = 0x04d471;

    byte x500[];
    int off, end;

    /**
     *  Construct an SSLName given a byte array containing the DER-encoded X.500 Name object.
     *
     *  @param b    The byte array.
     *  @param o    Start position within byte array.
     *  @param l    Length of substring in byte array, or -1 to go through the end of the array.
     */

    public SSLName (byte b[], int o, int l)
    {
        x500 = b; off = o; end = (l < 0) ? b.length : o + l;
    }

    /**
     *  Construct an SSLName given the DER-encoded X.500 Name string representation.
     *
     *  @param s    The string.
     */

    public SSLName (String s)
    {
        x500 = PKI.x500Name(s); end = x500.length;
    }

    /**
     *  Get a component of the X.500 Name.
     *
     *  @param oid  Attribute OID.
     *  @param i    0-based index designating one of several occurrences of the attribute.
     *
     *  @return The requested component, or null if the requested component does not exist.
     */

    public String getComponent (int oid, int i)
    {
    int i0, i1, i2, o[] = new int[1];

        for (i0 = SSLCert.ckL(x500, off, o), i1 = o[0]; i0 < i1; )
        {
            i2 = SSLCert.ckL(x500, i0, o);
            if (x500[i0] != (byte)0x31)  // Enter a SET; read the OID of anything else and skip past it.
            {
                i0 = o[0];
                if (SSLCert.rdOID(x500, i2, o) == oid && --i < 0) { return SSLCert.rdStr(0, null, x500, o[0], o); }
            }
            else
            {
                i0 = i2;
            }
        }
        return null;
    }

    /**
     *  Encode the X.500 name into DER-encoded format.
     *
     *  @return The DER-encoded bytes.
     */

    public byte[] encode ()
    {
    byte r[] = new byte [end - off];

        System.arraycopy(x500, off, r, 0, r.length);
        return r;
    }

    /**
     *  Compare another SSLName object to this object to determine whether they are equal.
     *
     *  @param n    The other SSLName object.
     *
     *  @return True if equal. This is a simple byte-wise comparison and does not make provision for
     *          different orders of name components.
     */

    public boolean equals (SSLName n)
    {
        return n != null &&
               n.end - n.off == end - off &&
               CL3.cmp(x500, off, n.x500, n.off, end - off);
    }

    /**
     *  @return This X.500 Name in normal string format, eg, "C=US,CN=example.com".
     */

    public String toString ()
    {
        return PKI.x500Name(x500, off);
    }
}
