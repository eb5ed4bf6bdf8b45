/*
 * Decodes and builds the certificate policies extension as parallel arrays: policies[i] holds a
 * policy OID and qualifiers[i] holds its qualifiers, or null when it has none. decode walks the
 * nested SEQUENCEs and fills each Qualifier with its raw bytes and with whichever CPS URI or
 * user-notice fields it carries. The public constructors of XPolicyInfo and Qualifier work the
 * other way: each Qualifier encodes itself into its own buffer, and XPolicyInfo copies those bytes
 * into one backward-filled buffer before passing it to initExtension.
 */
package com.ibm.hod5sslight;

// the 'policy information' extension for X509 v3
public class XPolicyInfo
    extends Extension {

    private String[]    policies;
    /**
     * Indexed like policies; an entry is null when that policy has no qualifiers.
     */
    private Qualifier[][] qualifiers;

    public int policies() {
	return policies.length;
    }

    public String  policy(int i) {
	return policies[i];
    }

    public Qualifier[]  qualifiers(int i)
	throws CloneNotSupportedException {
	// Returns a shallow copy, so callers can reorder the array but share the Qualifier objects.
	return qualifiers[i] == null ? null : qualifiers[i].clone();
    }

    boolean decode(int[] scopeEnds) {
	byte[] data = this.data;		// PolicyInformations
	ASN1[] asns = new ASN1[6];
	asns[0] = new ASN1();		// PolicyInformation[]
	asns[1] = new ASN1();		// PolicyQualifierInfo[]
	// Slot 0 receives the contents of the outer SEQUENCE and slot 1 a placeholder for qualifier
	// lists; cntElements then sizes both arrays.
	ASN1.scan("30(*[0])*:", data, valBeg, valEnd - valBeg, asns);
	int npi = ASN1.cntElements(data, asns[0].beg, asns[0].len);
	policies = new String[npi];
	qualifiers = new Qualifier[npi][];
	for (int i = 0; i < npi; i++) {	// iterate over PolicyInformations
	    // Each scan takes one PolicyInformation from slot 0, and its trailing *[0] puts the
	    // remainder back in slot 0, so the next pass reads the next element.
	    ASN1.scan("30(06[2&o]30?[1])*[0]", data, asns[0].beg, asns[0].len, asns);
	    policies[i] = (String) asns[2].obj;
	    // A null data field in slot 1 means the optional qualifier SEQUENCE was absent, which
	    // leaves qualifiers[i] null.
	    if (asns[1].data == null) continue;
	    int nqi = ASN1.cntElements(data, asns[1].beg, asns[1].len);
	    qualifiers[i] = new Qualifier[nqi];
	    for (int j = 0; j < nqi; j ++) {  // iterate over PolicyQualifierInfos
		Qualifier q = qualifiers[i][j] = new Qualifier();
		ASN1.scan("30(06[3&o]*[2])*[1]", data, asns[1].beg, asns[1].len, asns);
		q.qid = (String) asns[3].obj;
		q.qdata = data;
		q.qdbeg = asns[2].beg;
		q.qdlen = asns[2].len;
		// Chooses how to parse the qualifier by a CRC of its OID. The two constants are the values
		// the code pairs with a CPS pointer and a user notice, and any other OID keeps only its
		// raw bytes.
		int oid = asns[3].oidCRC();
		if (oid == 1987891414) {		// CPS pointer
		    ASN1.scan("16[3&a]", q.qdata, q.qdbeg, q.qdlen, asns);
		    q.cpsuri = (String) asns[3].obj;
		} else if (oid == 1987891415) {	// user notice
		    ASN1.scan("30(30?[3](X[4&s]30[5])X?[2&s])", q.qdata, q.qdbeg, q.qdlen, asns);
		    if (asns[2].data != null)
			q.xtxt = (String) asns[2].obj;
		    if (asns[3].data != null) {
			q.noorg = (String) asns[4].obj;
			int n = ASN1.cntElements(q.qdata, asns[5].beg, asns[5].len);
			q.nonums = new int[n];
			int p = asns[5].beg;
			for (int k = 0; k < q.nonums.length; k++) {
			    // Each notice number is read assuming a one-byte length. For bytes 02 01 05 it
			    // reads 5 and then advances p by 3.
			    q.nonums[k] = CL3.msbf(q.qdata, p + 2, q.qdata[p + 1]);
			    p += 2 + (q.qdata[p + 1] & 0xFF);
			}
		    }
		}
	    }
	}
	return true;
    }

    XPolicyInfo() {}

    public XPolicyInfo(boolean isCritical, String[] poids, Qualifier[][] qualrs)
	throws CloneNotSupportedException {
	// A null qualifier array is allowed, and then every policy is encoded without qualifiers.
	if (qualrs != null && poids.length != qualrs.length)
	    throw new IllegalArgumentException("Inconsistent");
	policies = poids.clone();
	qualifiers = qualrs == null ? new Qualifier[poids.length][] :
	    qualrs.clone();
	ASN1[] asns = ASN1.make(2);
	// The buffer starts at 2048 bytes and doubles after an index overflow, but only when the write
	// position has dropped below zero; any other overflow is rethrown.
	for (int sz = 2048; ; sz *= 2) {
	    byte[] pbuf = new byte[sz];
	    int p = sz;
	    try {
		// Encoding runs from the last policy to the first because ASN1.format writes backwards
		// from the offset it is given and returns the new start.
		for (int i = poids.length - 1; i >= 0; i--) {
		    int j = p;
		    if (qualrs != null && qualrs[i] != null) {
			Qualifier[] q = qualrs[i];
			for (int k = q.length - 1; k >= 0; k--) {
			    p -= q[k].qdlen;
			    System.arraycopy(q[k].qdata, q[k].qdbeg, pbuf, p, q[k].qdlen);
			}
			asns[0].data = pbuf;
			asns[0].beg = p;
			asns[0].len = j - p;
			// Wraps the copied qualifier bytes, which end at j, in a SEQUENCE and repoints slot 0
			// at the wrapped result.
			asns[0].beg = p = ASN1.format("30[0]", pbuf, j, asns);
			asns[0].len = j - p;
		    } else asns[0].data = null;
		    asns[1].obj = poids[i];
		    // Slot 0 set to null makes the X[0+] part produce nothing, so the policy gets only its
		    // OID.
		    p = ASN1.format("30(06[1&o]X[0+])", pbuf, j, asns);
		}
		initExtension("2.5.29.32", isCritical, pbuf, p, true);
		return;
	    } catch (ArrayIndexOutOfBoundsException x) {
		// buffer too small: retry with a larger one
		if (p >= 0) throw x;
	    }
	}
    }

    /**
     * Built either by decode or by one of the two public constructors, and each instance owns the
     * qdata bytes of its qualifier.
     */
    public static class Qualifier {		// PolicyQualifierInfos
	String qid;
	String cpsuri;
	String noorg;
	String xtxt;
	int[]  nonums;
	int    qdbeg;
	int    qdlen;
	byte[] qdata;

	public String id() {
	    return qid;
	}

	public String cpsUri() {
	    return cpsuri;
	}	// either this

	public String explicitText() {
	    return xtxt;
	}	// or this

	public String noticeOrg() {
	    return noorg;
	}	// or this

	public int[] noticeNumbers()	// and this
		throws CloneNotSupportedException {
	    return nonums == null ? null : nonums.clone();
	}

	/**
	 * Copies out just the encoded qualifier bytes, from qdbeg for qdlen bytes.
	 */
	public byte[] value() {
	    byte[] b = new byte[qdlen];
	    System.arraycopy(qdata, qdbeg, b, 0, qdlen);
	    return b;
	}

	private Qualifier() {
	}

	public Qualifier(String cpsUri) {
	    ASN1[] asns = ASN1.make(2);
	    (asns[0]).obj = qid = "1.3.6.1.5.5.7.2.1";
	    (asns[1]).obj = cpsuri = cpsUri;
	    qdata = new byte[cpsUri.length() + 64];
	    // The buffer is sized as the URI length plus 64 so the IA5String and OID headers fit, and
	    // it is written from its end.
	    qdbeg = ASN1.format("30(06[0&o]16[1&a])", qdata, qdata.length, asns);
	    qdlen = qdata.length - qdbeg;
	}

	public Qualifier(String explicitText, String noticeOrg, int[] noticeNumbers) {
	    // The notice organisation and the notice numbers must both be given or both be null,
	    // because they form one notice reference.
	    if (noticeOrg == null ^ noticeNumbers == null)
		throw new IllegalArgumentException();
	    ASN1[] asns = ASN1.make(3);
	    // Allows four bytes per character or number, plus 64 for the headers.
	    qdata = new byte[4 * ((explicitText == null ? 0 : explicitText.length()) +
		(noticeOrg == null ? 0 : noticeOrg.length()) +
		(noticeNumbers == null ? 0 : noticeNumbers.length)) + 64];
	    int p = qdata.length;
	    if ((xtxt = explicitText) != null) {
		asns[0].obj = xtxt;
		// The explicit text goes at the very end of the buffer, so it follows the notice reference
		// in the encoding.
		p = ASN1.format("0C[0&u]", qdata, qdata.length, asns);
	    }
	    if ((noorg = noticeOrg) != null) {
		nonums = noticeNumbers;
		int q = p;
		// The integers are written last to first, each in front of the previous one, so they come
		// out in their original order between p and q.
		for (int i = nonums.length - 1; i >= 0; i--) {
		    (asns[0]).obj = new Integer(nonums[i]);
		    p = ASN1.format("02[0&j]", qdata, p, asns);
		}
		asns[0].obj = noorg;
		asns[1].data = qdata;
		asns[1].beg = p;
		asns[1].len = q - p;
		p = ASN1.format("30(0C[0&u]30[1])", qdata, q, asns);
	    }
	    (asns[0]).obj = qid = "1.3.6.1.5.5.7.2.2";
	    asns[1].data = qdata;
	    asns[1].beg = p;
	    asns[1].len = qdata.length - p;
	    // Wraps the notice body from p to the end of the buffer in a SEQUENCE after the
	    // user-notice OID, and qdbeg and qdlen then mark the finished qualifier.
	    qdbeg = ASN1.format("30(06[0&o]30[1])", qdata, qdata.length, asns);
	    qdlen = qdata.length - qdbeg;
	}
    }
}
