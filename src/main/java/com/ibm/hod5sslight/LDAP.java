package com.ibm.hod5sslight;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

/**
 * A minimal LDAP client.
 *
 */
public class LDAP {

	/**
	 * The default LDAP port.
	 */
	public final static int PORT = 389;


	/**
	 * Search Scope Parameter
	 */
	/**
	 * Search scope
	 */
	public final static int BASE = 2;


	public final static int SINGLE = 1;


	public final static int SUBTREE = 0;


	/**
	 * Dereference Alias Parameter
	 */
	/**
	 * Dereference aliases
	 */
	public final static int DEREF_IN_SEARCHING = 4;


	public final static int DEREF_FINDING_BASE = 8;


	public final static int DEREF_ALWAYS = 12;


	/**
	 * LDAPResult.resultCode
	 */
	public final static int SUCCESS = 0;


	private Socket ldapSocket;
	private OutputStream ldapOut;
	private InputStream ldapIn;

	private int msgID;
	private byte[] buffer	     = new byte[4096];
	private int protOp;
	private int resultCode;
	private String matchedDN;
	private String errorMessage;
	private String[] referral;
	private byte[] serverSaslCreds;

	private int msgEnd;
	private int rcvEnd;
	private int appElem;
	private int currElem;
	private int nxtElem;

	static {
		int version = CL3.VERSION; // make sure CL3 is initialized
	}



	/**
	 * write TLV backwards, ending at pos
	 */
	private final int wTLV(int pos, int tag, int len, byte[] val) {

		if (val != null) {
			if (len < 0)
				len = val.length;
			pos -= len;
			System.arraycopy(val, 0, buffer, pos, len);
		} else
			len = len <= 0 ? 0 : len - pos;
		int pos1 = pos;
		int len1 = len;
		do
			buffer[--pos1] = (byte)len1;
		while ((len1 >>>= 8) > 0);
		if (len >= 128) {
			--pos1;
			buffer[pos1] = (byte)(pos-pos1+127);
		}
		buffer[--pos1] = (byte)tag;
		return pos1;

	}


	/**
	 * write tag, length and UTF8 value
	 */
	private final int wUTF8(int pos, int tag, String val) throws IOException {

		return wTLV(pos, tag, -1, val.getBytes("UTF8"));

	}


	/**
	 * write tag, length and integer
	 */
	private final int wInt(int pos, int tag, int val) {

		int len0 = pos;
		do
			buffer[--pos] = (byte)val;
		while ((val >>>= 8) > 0);
		if ((tag == 2 || tag == 10) && buffer[pos] < 0)   // keep INTEGER and ENUMERATED values positive
			buffer[--pos] = 0;
		buffer[pos-1] = (byte)(len0-pos);
		buffer[pos-2] = (byte)tag;
		return pos-2;

	}


	/**
	 * read Tag+Length. {@link #nxtElem} will be set to the end of the element.
	 *
	 * @param  pos  position in {@link #buffer}
	 * @param  tag  tag to check or -1 to don't check
	 *
	 * @return  position of first content byte
	 *
	 * @exception  IOException  if the tag does not match
	 */
	private final int rTL(int pos, int tag) throws IOException {

		int len;
		if (tag > 0 && (buffer[pos]&0xFF) != tag) // check ASN.1 tag
			close("Bad LDAP message");
		if ((len=buffer[pos += 2-1]) < 0) {
			int len2 = len&0x7F;
			if (len2 > 4)
				close("Bad LDAP message");
			for (len = 0; --len2 >= 0; )
				len = (len<<8)+(buffer[++pos]&0xFF);
			if (len < 0 || len > Integer.MAX_VALUE-pos-1)
				close("Bad LDAP message");
		}
		nxtElem = ++pos+len;
		return pos; // start of value

	}


	/**
	 * read ASN.1 INTEGER
	 */
	private final int rInt(int pos, int tag) throws IOException {

		int int1 = 0;
		for (pos = rTL(pos, tag); pos < nxtElem; )
			int1 = (int1<<8)+(buffer[pos++]&0xFF);
		return int1;

	}


	/**
	 * get substring of buffer
	 */
	private final byte[] rBA(int pos, int tag) throws IOException {

		pos = rTL(pos, tag);
		byte[] bs = new byte[nxtElem-pos];
		System.arraycopy(buffer, pos, bs, 0, bs.length);
		return bs;

	}


	/**
	 * return ASN.1 UTF8String or ia5String
	 */
	private final String rUTF8(int pos, int tag) throws IOException {

		pos = rTL(pos, tag);
		return new String(buffer, pos, nxtElem-pos, "UTF8");

	}



	private int cntElems(int pos) throws IOException {

		int pos1;
		int len = 0;
		pos1 = nxtElem;
		for (nxtElem = pos; nxtElem < pos1; ) {
			rTL(nxtElem, -1);
			len++;
		}
		nxtElem = pos1;
		return len;

	}



	private final String[] rUTF8s(int pos, int tag) throws IOException {

		String[] strs = new String[cntElems(pos=rTL(pos, tag))];
		int endPos = nxtElem;
		int i = 0;
		for (nxtElem = pos; nxtElem < endPos; )
			strs[i++] = rUTF8(nxtElem, 4);
		return strs;

	}



	private final byte[][] rBAs(int pos, int tag) throws IOException {

		byte[][] bas = new byte[cntElems(pos=rTL(pos, tag))][];
		int pos1 = nxtElem;
		for (nxtElem = pos, pos = 0; nxtElem < pos1; )
			bas[pos++] = rBA(nxtElem, 4);
		return bas;

	}



	final int setupSend(int len) throws IOException {

		resultCode= -1;
		matchedDN = errorMessage = null;
		referral = null;
		rMsg(0, -1);
		if (buffer.length < len)
			buffer = new byte[len];
		return buffer.length;

	}



	final synchronized void close(String err) throws IOException {

		try {
			try {
				ldapOut.write("\u0030\u0005\u0002\u0001\u0001\u0042\u0000".getBytes("ISO8859_1"));
			} catch (UnsupportedEncodingException uve) {
				ldapOut.write("\u0030\u0005\u0002\u0001\u0001\u0042\u0000".getBytes());
			}
		} catch (Throwable e) {
		}
		try {
			ldapSocket.close();
		} catch (Exception e1) {
		}
		ldapSocket = null;
		ldapIn = null;
		ldapOut = null;
		if (err != null)
			throw new IOException(err);

	}



	final int rMsg(int sendPos, int protOpExp) throws IOException {

		int bLen;
		int mlen;
		int off;
		if (sendPos > 0) { // send message
			synchronized (this) { // sync send and msgID++
				sendPos = wTLV(wInt(sendPos, 2, ++msgID), 48, buffer.length, null);
				ldapOut.write(buffer, sendPos, buffer.length-sendPos);
			}
			if (protOpExp == -2) // no receive
				return 0;
		}
		if (protOpExp == -1 && msgEnd == rcvEnd)
			return 0; // nothing pending
		for (;;) {
			sendPos = 0;
			bLen = 0;
			if (msgEnd < rcvEnd) // move the unread rest to the start
				System.arraycopy(buffer, msgEnd, buffer, 0, bLen=rcvEnd-msgEnd);
			for (mlen = -1; mlen == -1 || bLen < mlen; ) {
				if (bLen < 5 || bLen < mlen) {
					if (bLen == buffer.length) { // enlarge buffer as data arrives
						byte[] bs;
						System.arraycopy(buffer, 0, bs=new byte[bLen+Math.min(mlen-bLen, bLen)], 0, bLen);
						buffer = bs;
					}
					int len = ldapIn.read(buffer, bLen, buffer.length-bLen);
					if (len <= 0)
						throw new EOFException("LDAP");
					bLen += len; // read more
				}
				if (bLen < 5 || mlen != -1)
					continue;
				if (buffer[0] != (byte)0x30)
					break;
				sendPos = rTL(0, 48); // start of message
				mlen = nxtElem;
			}
			if (mlen == -1)
				close("Bad LDAP message");
			msgEnd = nxtElem;
			rcvEnd = bLen;
			if (protOpExp == -1 ? msgEnd == rcvEnd : rInt(sendPos, 2) == msgID)
				break; // the reply, or the pending messages are drained
		}
		if (protOpExp == -1)
			return 0;
		sendPos = nxtElem;
		appElem = sendPos;
		protOp = buffer[sendPos];
		off = rTL(sendPos, protOpExp); // get start position

		if ((protOp&0xE0) == 0x60 // LDAPResult ::= CHOICE {
				&& (0x100aaa2&1<<(protOp&0x1F)) != 0) { // bindResponse, ...
			int endPos = nxtElem;
			resultCode = rInt(off, 10);
			matchedDN = rUTF8(nxtElem, 4);
			errorMessage = rUTF8(nxtElem, 4);
			referral = this.buffer[sendPos = nxtElem] == (byte)0xA3
			    ? rUTF8s(sendPos, -1)
					: null;
			off = nxtElem;
			nxtElem = endPos;
		}
		currElem = off;
		return off; // get start position

	}



	/**
	 * get resultCode of LDAPResult
	 */
	public int getResultCode() {

		return resultCode;

	}



	/**
	 * get matchedDN of LDAPResult
	 */
	public String getMatchedDN() {

		return matchedDN;

	}



	/**
	 * get errorMessage of LDAPResult
	 */
	public String getErrorMessage() {

		return errorMessage;

	}



	/**
	 * get referral of LDAPResult
	 */
	public String[] getReferral() {

		return referral;

	}



	public int bind(int version, String user, byte[] pass) throws IOException {

		/*
		    BindRequest ::= [APPLICATION 0] SEQUENCE {
		         version                 INTEGER (1...127),
		         name                    LDAPDN,
		         authentication          AuthenticationChoice }

		    AuthenticationChoice ::= CHOICE {
		         simple                  [0] OCTET STRING,
		         sasl                    [3] SaslCredentials, ... }

		    SaslCredentials ::= SEQUENCE {
		         mechanism               LDAPString,
		         credentials             OCTET STRING OPTIONAL }

		    BindResponse ::= [APPLICATION 1] SEQUENCE {
		         COMPONENTS OF LDAPResult,
		         serverSaslCreds  [7] OCTET STRING OPTIONAL }
		 */

		int endPos = setupSend(user.length()*2+(pass==null ? 0 : pass.length)+128);
		int sendPos = wInt(wUTF8(wTLV(endPos, 128, pass==null ? endPos : -1, pass), 4, user), 2, version);
		sendPos = rMsg(wTLV(sendPos, 0x60, endPos, null), 0x61); // BindRequest
		serverSaslCreds = buffer[sendPos] == (byte)(128+ 0x07) ? rBA(sendPos, -1) : null;
		return resultCode;

	}



	public void unbind() throws IOException {

		close(null);

	}


	int parseFilter(String str, int pos) throws IOException {

		/*
		    Filter ::= CHOICE {
		         and                [0] SET OF Filter,
		         or                 [1] SET OF Filter,
		         not                [2] Filter,
		         equalityMatch      [3] AttributeValueAssertion,
		         substrings         [4] SubstringFilter,
		         greaterOrEqual     [5] AttributeValueAssertion,
		         lessOrEqual        [6] AttributeValueAssertion,
		         present            [7] AttributeType,
		         approxMatch        [8] AttributeValueAssertion,  ... }

		    SubstringFilter ::= SEQUENCE {
		         type               AttributeType,
		         substrings         SEQUENCE OF CHOICE {	 --  at least one must be present
		              initial       [0] LDAPString,
		              any           [1] LDAPString,
		              final         [2] LDAPString } }

		    AttributeValueAssertion ::= SEQUENCE {
		         attributeDesc   AttributeDescription,
		         assertionValue  AssertionValue }
		 */

		int depth = 0;
		int[] sepos = new int[32];
		int strPos = str.length();
		int tag = 0;

		bad: {
			try {
				if (str.length() != 0) {
					if (str.charAt(strPos-1) != ')') {
						str = "("+str+")";
						strPos += 2;
					}
					// the filter is parsed and written from the end backwards
					while (--strPos >= 0) {
						if (str.charAt(strPos) != ')')
							break bad;

						sepos[ depth++ ] = pos;
						int valEnd = strPos;
						if (str.charAt(strPos-1) == ')')
							continue;

						do strPos--; while (str.charAt(strPos) != '(');

						int substrPos = strPos;
						int dnPos = 0;
						int addPos = strPos + 1;
						int attrPos = 0;
						int rulePos = 0;
						int ch;

						do {
							substrPos++;
						} while ( ((ch=str.charAt(substrPos)) >= 'A' && ch <= 'Z') // attributeType, [;options]
						    || ch >= 'a' && ch <= 'z'
						    || (ch >= '0' && ch <= '9')
						    || ch == '-'
						    || ch == '.'
						    || ch == ';');
						int valPos = substrPos + 2;
						int ch1 = str.charAt(valPos-1); // a following character

						if (ch == ':') { // extensible match
							if (ch1 == 'd' && str.charAt(valPos) == 'n' && str.charAt(valPos+1) == ':') {
								dnPos = 1;
								valPos += 3;
								ch1 = str.charAt(valPos-1);
							}
							if (ch1 != '=') {
								rulePos = valPos;
								attrPos = valPos - 1;
								do {
									rulePos++; // [;matchingrule]
								} while ( (ch=str.charAt(rulePos)) >= 'A' && ch <= 'Z'
								    || ch >= 'a' && ch <= 'z'
								    || (ch >= '0' && ch <= '9')
								    || ch == '-'
								    || ch == '.');
								valPos = rulePos + 2;
								ch1 = str.charAt(valPos-1);
							}
							if (ch != ':' || ch1 != '=') {
								break bad;
							}
							tag = 169;

						} else if (ch == '=') {
							tag = 163;
							valPos--;
						} else if (ch1 == '=') {
							if (ch == '>')	 tag =  165;
							else if (ch == '<')	tag =  166;
							else if (ch == '~')   tag =  168;
							else break bad;
						}

						String typeStr = str.substring(addPos, substrPos);
						String subStr = str.substring(valPos, valEnd);

						if (tag == 163	&& subStr.indexOf('*') >= 0)
							tag = 164;
						if (subStr.length() == 1 && tag == 164)
							tag = 135;

						byte substrBytes[] = subStr.getBytes("UTF8");
						int substrLen = substrBytes.length;

						if (subStr.indexOf('\\') >= 0) { // resolve escapes
							int tmpLen = 0;
							for (int rdPos = 0; rdPos < substrBytes.length; ) {
								int substrByte = substrBytes[rdPos++];
								if (substrByte == '\\') {
									if (rdPos+2 > substrBytes.length)
										break bad;
									// the leading 1 ends the loop after two hex digits
									for (substrByte = 1; substrByte < 256; ) {
										int escByte;
										if ((escByte=(char)substrBytes[rdPos++]) >= '0'
										    && escByte <= '9') {
											substrByte = substrByte*16+(escByte-'0');
										} else if (escByte >= 'A' && escByte <= 'F') {
											substrByte = substrByte*16+(escByte-'A'+10);
										} else if (escByte >= 'a' && escByte <= 'f') {
											substrByte = substrByte*16+(escByte-'a'+10);
										} else {
											break bad;
										}
									}
								}
								substrBytes[tmpLen++] = (byte)substrByte;
							}
							substrLen = tmpLen;
						}

						int elemPos;
						if (tag == 164) { // substring
							int segEnd = substrLen;
							int subTag = 130;
							for (int rdPos = substrLen; --rdPos >= 0; )
								if (substrBytes[rdPos] == '*') {
									int segLen;
									if ( (segLen=segEnd-(rdPos+1)) > 0) {
										System.arraycopy(substrBytes, rdPos+1, buffer, pos-segLen, segLen);
										pos = wTLV(pos - segLen, subTag, pos, null);
									}
									subTag = 129;
									segEnd = rdPos;
								}
							if (segEnd > 0)
								pos = wTLV(pos, 128, segEnd, substrBytes);
							elemPos = wUTF8(wTLV(pos, 48, sepos[depth-1], null), 4, typeStr);
						} else if (tag == 169) {	 // extensibleMatch [1] MatchingRuleAssertion
							elemPos = wTLV(wInt(pos, 0x84, dnPos!=0 ? 0xFF : 0), 0x83, substrLen, substrBytes);
							if (addPos < substrPos)
								elemPos = wUTF8(elemPos, 0x82, typeStr);
							if (attrPos != 0)
								elemPos = wUTF8(elemPos, 0x81, str.substring(attrPos, rulePos));
						} else if (tag == 135) { // present: the type alone is the content of [7]
							byte[] type = typeStr.getBytes("UTF8");
							System.arraycopy(type, 0, buffer, elemPos = pos - type.length, type.length);
						} else {
							elemPos = wUTF8(wTLV(pos, 4, substrLen, substrBytes), 4, typeStr);
						}

						pos = wTLV(elemPos, tag, sepos[--depth], null);
						int opCh;
						if (strPos > 0 && (opCh = str.charAt(strPos-1)) != ')') {
							if (opCh == '&') tag = 0xA0;
							if (opCh == '|') tag = 0xA1;
							if (opCh == '!') tag = 0xA2;
							if (pos != sepos[depth-1]) {
								strPos -= 2;
								// check for identical levels
								if (str.charAt(strPos) == '(') {
									pos = wTLV(pos, tag, sepos[--depth], null);
									continue;
								}
							}
							break bad;
						}
					}
					return pos;
				}
			} catch (IndexOutOfBoundsException ioob) {
			}
		}
		throw new IllegalArgumentException("Bad LDAP filter ("+strPos+")");

	}


	public void search(String base, int scope, int sizeLimit, int timeLimit, boolean typesOnly, String filter,
			String attrs[]) throws IOException {

		/*
		    SearchRequest ::= [APPLICATION 3] SEQUENCE {
		         baseObject      LDAPDN,
		         scope           ENUMERATED {
		              baseObject    (0),
		              singleLevel   (1),
		              wholeSubtree  (2) },
		         derefAliases    ENUMERATED {
		              neverDerefAliases   (0),
		              derefInSearching    (1),
		              derefFindingBaseObj (2),
		              derefAlways         (3) },
		         sizeLimit       INTEGER (0 ... maxInt),
		         timeLimit       INTEGER (0 ... maxInt),
		         typesOnly       BOOLEAN,
		         filter          Filter,
		         attributes      cb(LDAPString) }
		 */

		int endPos;
		int attrLen = 0;

		if (attrs != null)
			for (int i = 0; i < attrs.length; i++)
				attrLen += attrs[i].length()+3;

		endPos = setupSend(
				128 + base.length() + filter.length()*4 + attrLen);

		int sendPos = endPos;
		if (attrs != null)
			for (int i = 0; i < attrs.length; i++)
				sendPos = wUTF8(sendPos, 4, attrs[i]);

		// written backwards, so the last element comes first
		sendPos = parseFilter(filter, wTLV(sendPos, 48, endPos, null));
		sendPos = wInt(sendPos, 1, typesOnly ? 0xFF : 0);
		sendPos = wInt(sendPos, 2, timeLimit);
		sendPos = wInt(sendPos, 2, sizeLimit);
		sendPos = wInt(sendPos, 10, scope>>2);
		sendPos = wInt(sendPos, 10, 2-(scope&3));
		sendPos = wUTF8(sendPos, 4, base);
		rMsg(wTLV(sendPos, 0x63, endPos, null), -2); // SearchRequest

	}



	/**
	 * Get next entry
	 *
	 * @return	 entry with array of strings containing object name and values of
	 *					 attributes, or null after last entry.
	 */
	public Object[] nextSearchResult() throws IOException {

		/*
		    SearchResultEntry ::= [APPLICATION 4] SEQUENCE {
		         objectName      LDAPDN,
		         attributes      PartialAttributeList,  cb(SEQUENCE {
		                 type    AttributeDescription,
		                 vals    SET OF AttributeValue { SOH 0x31 Len Val }}) }

		    SearchResultDone ::= [APPLICATION 5] LDAPResult
		 */

		Object[] attr1;
		rMsg(0, 0);
		if (protOp == 0x64) { // SearchResultEntry
			String objn = rUTF8(currElem, 4);
			int pos = rTL(nxtElem, 0x30);
			int len = cntElems(pos);
			int endPos;
			attr1 = new Object[len*2+1];
			attr1[0] = objn;
			endPos = nxtElem;
			nxtElem = pos;
			len = 1;
			while (nxtElem < endPos) {
				String attr1Name;
				attr1[len++] = attr1Name = rUTF8(rTL(nxtElem, 0x30), 4);
				int binPos = attr1Name.indexOf(";binary");
				attr1[len++] = binPos > 0 && (binPos+7 == attr1Name.length() || attr1Name.charAt(binPos+7) == ';')
				    ? (Object)rBAs(nxtElem, 0x31)
						: rUTF8s(nxtElem, 0x31);
			}
		} else if (protOp == 0x73) { // SearchResultRef
			attr1 = rUTF8s(appElem, 0x73);
		} else if (protOp == 0x65) { // SearchResultDone
			attr1 = null;
		} else
			throw new IOException("Illegal LDAP message: "+protOp);
		return attr1;

	}



	public LDAP(Socket sock)
			throws IOException {
		this.ldapSocket=sock;
		ldapIn=sock.getInputStream();
		ldapOut=sock.getOutputStream();
	}

}
