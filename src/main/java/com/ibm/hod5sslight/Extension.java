package com.ibm.hod5sslight;

/**
 * An X.509 extension.
 *
 */
public class Extension {

	Object obj;

	byte[] data; // extension, oid, value
	int extBeg;
	int oidBeg;
	int valBeg;
	int valEnd;
	String oidstr;
	boolean crit;

	static {
		int version = CL3.VERSION; // make sure CL3 is initialized
	}



	/**
	 * Compares this Extension to the specified object.
	 * This method compares the encoded extensions.
	 */
	public boolean equals(Object obj) {
		Extension obj1;
		int len;
		return obj != null
		    && obj instanceof Extension
		    && (len=valEnd-extBeg) == (obj1=(Extension)obj).valEnd-obj1.extBeg
		    && CL3.cmp(data, extBeg, obj1.data, obj1.extBeg, len);
	}



	/**
	 * Get the object id of this Extension.
	 */
	public String oid() {
		return oidstr == null ? oidstr = oid2str(null, data, oidBeg) : oidstr;
	}



	/**
	 * Get the value of this unknown Extension.
	 */
	public byte[] value() {
		byte[] value = new byte[valEnd-valBeg];
		System.arraycopy(data, valBeg, value, 0, valEnd-valBeg);
		return value;
	}



	/**
	 * Get the object that the Extension class extends.
	 */
	public Object extendsObject() {
		return obj;
	}



	/**
	 * Encode extension
	 */
	public byte[] encode() {
		byte[] enc = new byte[valEnd-extBeg];
		System.arraycopy(data, extBeg, enc, 0, enc.length);
		return enc;
	}


	/**
	 * Whether this extension is critical.
	 */
	public boolean isCritical() {

		return crit;

	}


	boolean decode(int[] scopeEnds) {
		return true;
	}

	Extension() {
	}



	/**
	 * Convert an encoded OID to dotted form. If sb is given, the result is
	 * appended to it and null is returned.
	 */
	static String oid2str(StringBuffer sb, byte[] data, int pos) {
		int val;
		int end;
		int start;
		byte c;
		StringBuffer sb1 = sb == null ? new StringBuffer(64) : sb;
		pos += 2;
		start = pos;
		end = pos+data[pos-1];
		sb1.append((data[pos]&0xFF)/40);
		do {
			sb1.append('.');
			if (pos != start) {
				val = 0;
				do
					val = (val<<7)+((c=data[pos++])&0x7F);
				while (c < 0 && pos < end);
			} else
				val = (data[pos++]&0xFF)%40;
			sb1.append(val);
		} while (pos < end);
		return sb == null ? sb1.toString() : null;
	}



	static byte[] str2oid(String oid) {
		int pos, c, val, rpos, len, shift;
		byte[] oid1 = new byte[64];
		len = oid.length();
		rpos = pos = -1;
		while (++pos < len) {
			int pos1;
			val = 0;
			pos1 = pos;
			while ((c=oid.charAt(pos)) >= '0' && c <= '9') {
				val = val*10+(c-'0');
				if (++pos == len) {
					c = -1;
					break;
				}
			}
			if (c != -1 && c != '.' || pos1 == pos || val == 0)
				throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
			if (rpos < 0)
				oid1[++rpos] = (byte)(val*40);
			else if (rpos == 0)
				oid1[rpos++] += (byte)val;
			else {
				// base 128, most significant group first
				for (shift = 28; val>>>shift == 0; shift -= 7)
					;
				for (; shift > 0; shift -= 7)
					oid1[rpos++] = (byte)(val>>>shift&0x7F|0x80);
				oid1[rpos++] = (byte)(val&0x7F);
			}
		}
		byte[] oid2 = new byte[rpos+2];
		System.arraycopy(oid1, 0, oid2, 2, rpos);
		oid2[0] = 6;
		oid2[1] = (byte)rpos;
		return oid2;
	}



	void initExtension(String oid, boolean crit, byte[] data,
			int beg, boolean primitive) {

		/*
			ASN1s[0].obj is String (OID)
			ASN1s[1].obj is Boolean (criticality)
			ASN1s[2].data is byte[] (extn value)
		 */

		int[] off;
		byte[] enc;
		ASN1[] ASN1s = ASN1.make(3);
		ASN1s[0].obj = oid;
		if (crit)
			ASN1s[1].obj = Boolean.TRUE;
		else
			ASN1s[1].obj = null;
		ASN1s[2].data = data;
		ASN1s[2].beg = beg;
		ASN1s[2].len = data.length-beg;
		enc = new byte[ASN1s[2].len+64];
		int i = ASN1.format(primitive ? "30(06[0&o]01?[1&b]04(30[2]))" : "30(06[0&o]01?[1&b]04[2])", enc, enc.length, ASN1s);
		ASN1.rdLen(enc, i, enc.length, off=new int[2]);

		this.oidstr = oid;
		this.crit = crit;
		this.data = enc;
		this.extBeg = i;
		this.oidBeg = off[0];
		this.valBeg = enc.length-ASN1s[2].len;
		this.valEnd = enc.length;
	}

}
