package com.ibm.hod5sslight;

/**
 * A readonly 'token' to store/access PKCS#7 bags.
 */
public class SSLPKCS7Token extends SSLToken {

	private static final byte[] P7_PRELUDE = CL3.getBytes("\u0030\u0080\u0006\u0009\u002a\u0086\u0048\u0086\u00f7\r\u0001\u0007\u0002\u00a0\u0080\u0030\u0080\u0002\u0001\u0001\u0031\u0000\u0030\u000b\u0006\u0009\u002a\u0086\u0048\u0086\u00f7\r\u0001\u0007\u0001\u00a0\u0080");

	/**
	 * Can't add data to these tokens.
	 */
	public void addData(String name, byte[] oid, byte[] value) {
		throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
	}

	/**
	 * Trusted certificates only.
	 */
	public SSLCert add(SSLCert cert, String label) {
		if (cert.type != SSLCert.PUBLIC || cert.type == SSLCert.KEY_PAIR)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		SSLCert c = super.add(cert, label);
		c.flags = CA;
		return c;
	}

	/**
	 * Open the token by scanning PKCS#7 data.
	 */
	public synchronized void open(byte[] p7) throws SSLRuntimeException {
		Object[] l = PKI.findX509(p7);
		if (l == null)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
		// Store certificates.
		for (int i = 0, nl = l.length; i < nl; i++) {
			Object x;
			if ((x = l[i]) != null && x instanceof SSLCert)
				setFlags(add((SSLCert) x, null), CA);
		}
		// Add CRLs.
		for (int i = 0, nl = l.length; i < nl; i++) {
			Object x;
			if ((x = l[i]) != null && x instanceof SSLCRL)
				try {
					addCRL((SSLCRL) x, true);
				} catch (SSLRuntimeException x2) {
				}
		}
	}

	/**
	 * Encode a p7.
	 */
	synchronized public byte[] encode() throws SSLRuntimeException {
		SSLCRL[] sc = null;
		int nsc = 0;
		int nel = 0;
		byte[] p7 = new byte[1024 * 3 * nCerts];
		byte[] data = P7_PRELUDE;
		int length = 0;
		for (int j = -1; ; ) {
			int n = (data == null ? 0 : data.length);
			if (length + n >= p7.length || j >= nCerts) {
				byte[] p8 = new byte[j < nCerts ? p7.length + 10240 // 10k
						: length + n + 10];
				System.arraycopy(p7, 0, p8, 0, length);
				p7 = p8;
			}
			if (n > 0)
				System.arraycopy(data, 0, p7, length, data.length);
			length += n;
			if (nel < nCerts) {
				data = certs[nel++].encode();
				continue;
			}
			if (j < 0) {
				// Separator between the certificates and the CRLs.
				CL3.msbf4(0xA180, p7, length);
				length += 4;
				j = 0;
			}
			if (j >= nCerts && (sc == null || nsc >= sc.length)) {
				p7[p7.length - 8] = (byte) 0x31;
				return p7;
			}
			if (sc == null || nsc >= sc.length) {
				data = null;
				nsc = 0;
				sc = certs[j++].getCRLs();
			}
			if (sc != null && nsc < sc.length) {
				// Only persistent CRLs are encoded.
				data = sc[nsc].persistent ? sc[nsc].encode() : null;
				nsc++;
			}
		}
	}
}
