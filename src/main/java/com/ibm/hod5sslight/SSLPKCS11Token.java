package com.ibm.hod5sslight;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.PKCS11SlotInfo;
import com.ibm.pkcs11.nat.NativePKCS11;

import java.math.BigInteger;

public class SSLPKCS11Token extends SSLToken {

	PKCS11Slot token;
	PKCS11Session session;

	public static final int PIN_LOCKED = 0;
	public static final int PIN_FINAL_TRY = 1;
	public static final int PIN_COUNT_LOW = 2;
	public static final int PIN_COUNT_OK = 3;

	// --------------------------------------------------------------------------

	/**
	 * Calculate a PKCS#11 ID as the hash of the modulus.
	 */
	static byte[] makeID(BigInteger mod) {
		byte[] value = mod.toByteArray();
		byte[] id = new byte[20];
		int i = 0;
		while (i < value.length && value[i] == 0)
			i++;
		CL3.sha(null, value, i, value.length - i, id, 0);
		return id;
	}

	/**
	 * Prefix the label with a marker for the trust flags of a certificate.
	 */
	static String mkL(String name, SSLCert cert) {
		if (name == null)
			name = "";
		if (cert == null || cert.type != SSLCert.PUBLIC)
			return name;
		if ((cert.flags & PEER) != 0)
			return '\201' + name;
		if ((cert.flags & CA) != 0)
			return name;
		return '\203' + name;
	}

	static byte[] asn1int(byte[] value) {
		if (value.length > 127)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
		byte[] asn1int = new byte[value.length + 2];
		asn1int[0] = (byte) 2;
		asn1int[1] = (byte) value.length;
		System.arraycopy(value, 0, asn1int, 2, value.length);
		return asn1int;
	}

	/**
	 * Quote single quotes and backslashes.
	 */
	static String quote(String value) {
		StringBuffer buf = new StringBuffer(64);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\'')
				buf.append('\\');
			buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * Strip flags at start of label.
	 */
	static String stripFlags(String l) {
		if (l != null && l.length() > 0 && l.charAt(0) >= 128)
			return l.substring(1);
		return l;
	}

	// --------------------------------------------------------------------------

	/**
	 * Create a PKCS#11 certificate object from cert.
	 */
	PKCS11Object importCert(SSLCert cert, String label) {
		int[] tplI = {0, 0x80, 1, 0x102, 3, 0x101, 0x81, 0x82, 0x11};
		Object[] tplO = {PKCS11Object.CERTIFICATE, PKCS11Object.X_509,
				PKCS11Object.TRUE, makeID(cert.getMod()), label,
				cert.subjectName().encode(), cert.issuerName().encode(),
				asn1int(cert.serialNumber()), cert.x509};
		if (label == null || label.length() == 0)
			tplI[4] = -1;
		return session.createObject(tplI, tplO);
	}

	/**
	 * Create a PKCS#11 data object.
	 */
	PKCS11Object importData(String label, byte[] oid, byte[] value) {
		int[] tplI = {0, 1, 2, 0x10, 3, 0x11};
		Object[] tplO = {PKCS11Object.DATA, PKCS11Object.TRUE,
				PKCS11Object.TRUE, oid, label, value};
		if (label == null || label.length() == 0)
			tplI[4] = -1;
		return session.createObject(tplI, tplO);
	}

	/**
	 * Create a PKCS#11 RSA private key object.
	 */
	PKCS11Object importRSAKey(SSLCert cert, String label) {
		int[] tplI = {0, 0x100, 1, 2, 0x162, 3, 0x102, 0x120, 0x122, 0x123, 0x124, 0x125, 0x126, 0x127, 0x128};
		BigInteger[] k = cert.getKey();
		Object[] tplO = {PKCS11Object.PRIVATE_KEY, PKCS11Object.RSA,
				PKCS11Object.TRUE, PKCS11Object.TRUE, PKCS11Object.TRUE,
				label, makeID(k[0]), k[0],// private/public modulus
				k[1], k[2], k[3], k[4], k[5], k[6], k[7]};
		if (label == null || label.length() == 0)
			tplI[5] = -1;
		return session.createObject(tplI, tplO);
	}

	// --------------------------------------------------------------------------

	/**
	 * Import an existing certificate onto the token. If 'privateOnly' is set,
	 * only accept if there already is a generated key with a matching ID.
	 */
	synchronized SSLCert add(SSLCert cert, String label, boolean privateOnly) {
		if (cert == null || cert.token == this || cert.alg != SSLCert.RSA
				|| cert.type != SSLCert.PUBLIC
				&& (cert instanceof SSLPKCS11Cert || privateOnly))
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		int i;
		for (i = nCerts; --i >= 0; )
			if (cert.equals(certs[i]))
				return privateOnly && certs[i].type != SSLCert.PRIVATE ? null : certs[i];
		if (cert.type == SSLCert.PUBLIC) {
			byte[] id = makeID(cert.getMod());
			for (i = nCerts; --i >= 0; ) {
				SSLPKCS11Cert k = (SSLPKCS11Cert) certs[i];
				if (k.type == SSLCert.KEY_PAIR) {
					byte[] j = k.pkcs11Key.getByteArrayAttributeValue(258);
					if (j != null && j.length == id.length
							&& CL3.cmp(j, 0, id, 0, j.length)) {
						if (i != --nCerts)
							System.arraycopy(certs, i + 1, certs, i, nCerts - i);
						cert = new SSLPKCS11Cert(this, importCert(cert, mkL(
								label, null)), label, cert.x509, k.pkcs11Key);
						cert.flags = PRIVATE;
						append(cert);
						k.token = null;
						return cert;
					}
				}
			}
		}
		if (privateOnly)
			return null;
		switch (cert.type) {
			case SSLCert.PUBLIC:
				cert = new SSLPKCS11Cert(this, importCert(cert, '\203' + mkL(label, null)),
						label, cert.x509);
				break;
			case SSLCert.PRIVATE:
				PKCS11Object k = importRSAKey(cert, mkL(label, null));
				PKCS11Object c;
				try {
					c = importCert(cert, mkL(label, null));
				} catch (RuntimeException x) {
					try {
						k.destroy();
					} catch (Throwable t) {
					}
					throw x;
				}
				cert = new SSLPKCS11Cert(this, c, label, cert.x509, k);
				cert.flags = PRIVATE;
				break;
			case SSLCert.KEY_PAIR:
				cert = new SSLPKCS11Cert(this, label, importRSAKey(cert,
						mkL(label, null)));
				cert.flags = KEY_PAIR;
				break;
		}
		return append(cert);
	}

	// --------------------------------------------------------------------------

	/**
	 * Create a PKCS#11 token wrapper by loading a shared library.
	 * 'reference' is a library name, optionally followed by ':' and a slot
	 * number or token label. For softoken, the part after ':' is used as the
	 * path to an NSS database directory.
	 * 
	 * @param reference
	 *            slot reference
	 */
	public SSLPKCS11Token(String reference) {
		int slot = 0;
		int colon = reference.indexOf(':', 2);
		String lib = null;
		String token = null;
		if (colon == -1 || colon >= reference.length() - 1)
			lib = reference;
		else {
			lib = reference.substring(0, colon);
			token = reference.substring(colon + 1);
		}
		NativePKCS11 pkcs11 = new NativePKCS11(lib);
		try {
			if (lib.indexOf("softokn3") < 0 || token == null)
				pkcs11.libInitialize();
			else {
				pkcs11.libInitialize("configdir='" + quote(token) + "'");
				token = "NSS Certificate DB";
			}
		} catch (PKCS11Exception x) {
			// Library already initialised
			if (x.getCode() != 401)
				throw x;
		}
		PKCS11Slot slots[] = pkcs11.getSlotList(false);
		if (token != null) {
			for (int i = 0; i < slots.length; i++)
				if (slots[i].getInfo().tokenPresent()
						&& slots[i].getTokenInfo().label().indexOf(token) >= 0) {
					this.token = slots[i];
					return;
				}
			try {
				slot = Integer.parseInt(token);
			} catch (NumberFormatException x) {
				slot = -1;
			}
		}
		if (slot < 0 || slot >= slots.length)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		this.token = slots[slot];
	}

	public String toString() {
		PKCS11SlotInfo si = token.getInfo();
		return token.getPKCS11().getInfo() + "\n\n" + si + "\n\n"
				+ (si.tokenPresent() ? token.getTokenInfo().toString()
				: "No token present.");
	}

	/**
	 * Close the PKCS#11 library.
	 */
	public synchronized void libFinalize() {
		token.getPKCS11().libFinalize();
		token = null;
	}

	// --------------------------------------------------------------------------

	/**
	 * Get token presence.
	 * 
	 * @return true if present
	 */
	public synchronized boolean present() {
		return token.getInfo().tokenPresent();
	}

	/**
	 * Check if the token is present and has an open session with user
	 * functions.
	 * 
	 * @return true if ready
	 */
	public synchronized boolean ready() {
		try {
			if (!token.getInfo().tokenPresent() || session == null)
				return false;
			token.getInfo();
			int state = session.getInfo().state();
			return state == 1 || state == 3;
		} catch (Exception x) {
			return false;
		}
	}

	/**
	 * Change user PIN.
	 * 
	 * @param oldPIN
	 *            old User PIN
	 * @param newPIN
	 *            new User PIN
	 */
	public synchronized void setPIN(String oldPIN, String newPIN) {
		session.setPIN(oldPIN, newPIN);
	}

	/**
	 * Initialise the User PIN after logging in with the Security PIN (SO PIN).
	 * Cannot be used while a session is open.
	 * 
	 * @param newSecurityPIN
	 *            Security PIN (SO)
	 * @param initUserPIN
	 *            The User PIN
	 */
	public synchronized void initPIN(String newSecurityPIN, String initUserPIN) {
		if (this.session != null) {
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		}
		PKCS11Session session = null;
		try {
			// serial, read/write session
			session = token.openSession(6, null, null);
			session.login(true, newSecurityPIN);
			session.initPIN(initUserPIN);
		} finally {
			token.closeAllSessions();
		}
	}

	/**
	 * Changes the Security PIN (SO PIN). Cannot be used while a session is
	 * open.
	 *
	 * @param oldSecurityPIN Security PIN (SO) before change
	 * @param newSecurityPIN Security PIN (SO) to set
	 */
	public synchronized void setSecurityPIN(String oldSecurityPIN, String newSecurityPIN) {
		if (this.session != null) {
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		}
		PKCS11Session session = null;
		try {
			// serial, read/write session
			session = token.openSession(6, null, null);
			session.login(true, oldSecurityPIN);
			session.setPIN(oldSecurityPIN, newSecurityPIN);
		} finally {
			token.closeAllSessions();
		}
	}

	/**
	 * Get PIN state.
	 * 
	 * @param security
	 *            true to check security PIN
	 * @return one of PIN_LOCKED, PIN_FINAL_TRY, PIN_COUNT_LOW, PIN_COUNT_OK
	 */
	public synchronized int getPinState(boolean security) {
		int flags = token.getTokenInfo().flags();
		if (security) {
			if ((flags & 0x400000) != 0)
				return PIN_LOCKED;
			if ((flags & 0x200000) != 0)
				return PIN_FINAL_TRY;
			if ((flags & 0x100000) != 0)
				return PIN_COUNT_LOW;
		} else {
			if ((flags & 0x40000) != 0)
				return PIN_LOCKED;
			if ((flags & 0x20000) != 0)
				return PIN_FINAL_TRY;
			if ((flags & 0x10000) != 0)
				return PIN_COUNT_LOW;
		}
		return PIN_COUNT_OK;
	}

	/**
	 * Delete a certificate and key from the token.
	 */
	public synchronized void delete(SSLCert cert) throws SSLRuntimeException {
		super.delete(cert);
		SSLPKCS11Cert c = (SSLPKCS11Cert) cert;
		if (c.pkcs11Key != null) {
			c.pkcs11Key.destroy();
			c.pkcs11Key = null;
		}
		if (c.pkcs11Cert != null) {
			c.pkcs11Cert.destroy();
			c.pkcs11Cert = null;
		}
	}

	/**
	 * Set certificate flags. Calls 'setLabel()' if trust flags changed.
	 */
	public void setFlags(SSLCert cert, int flags) throws SSLRuntimeException {
		int prev = cert.flags;
		super.setFlags(cert, flags);
		if (((prev ^ flags) & 3) != 0)
			setLabel(cert, cert.label);
	}

	/**
	 * Set certificate label.
	 */
	public synchronized void setLabel(SSLCert cert, String label)
			throws SSLRuntimeException {
		super.setLabel(cert, label);
		SSLPKCS11Cert c = (SSLPKCS11Cert) cert;
		if (c.pkcs11Cert != null)
			c.pkcs11Cert.setAttributeValue(3, mkL(label, c));
		if (c.pkcs11Key != null)
			c.pkcs11Key.setAttributeValue(3, mkL(label, c));
	}

	/**
	 * Import an existing certificate onto the token.
	 * 
	 * @return the certificate
	 */
	public synchronized SSLCert add(SSLCert cert, String label)
			throws SSLRuntimeException {
		return add(cert, label, false);
	}

	/**
	 * Add a revocation list for this certificate to the token. Only
	 * non-persistent lists are accepted.
	 */
	public SSLCert addCRL(SSLCRL crl, boolean persistent)
			throws SSLRuntimeException {
		if (persistent)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		return super.addCRL(crl, false);
	}

	/**
	 * Open a session on the PKCS#11 token and fetch all available certificates and
	 * keys. If pin==null do not login. Certificates and keys with matching IDs are
	 * kept together.
	 */
	public synchronized void open(String pin, boolean rw) {
		token.closeAllSessions();
		nCerts = 0;
		try {
			// serial session, read/write if requested
			session = token.openSession(4 | (rw ? 2 : 0), null, null);
			if (pin != null)
				session.login(false, pin);
			// Get objects
			Object[] cert = null;
			Object[] cid = null;
			int nC = 0;
			Object[] key = null;
			Object[] kid = null;
			int nK = 0;
			nBlobs = 0;
			session.findObjectsInit(null, null);
			PKCS11Object o;
			while ((o = session.findObject()) != null)
				if (o.getBoolAttributeValue(1)) {
					int t = o.getIntAttributeValue(0);
					if (t == PKCS11Object.CERTIFICATE.intValue()) {
						if (o.getIntAttributeValue(128) == PKCS11Object.X_509
								.intValue()) {
							cert = extend(cert, nC + 1, 8);
							cert[nC] = o;
							cid = extend(cid, nC + 1, 8);
							cid[nC++] = o.getByteArrayAttributeValue(258);
						}
					} else if (t == PKCS11Object.PRIVATE_KEY.intValue()) {
						if (o.getIntAttributeValue(256) == PKCS11Object.RSA
								.intValue()) {
							key = extend(key, nK + 1, 8);
							key[nK] = o;
							kid = extend(kid, nK + 1, 8);
							kid[nK++] = o.getByteArrayAttributeValue(258);
						}
					} else if (t == PKCS11Object.DATA.intValue()) {
						super.addData(o.getStringAttributeValue(3),
								o.getByteArrayAttributeValue(16),
								o.getByteArrayAttributeValue(17));
						blobs[nBlobs - 1] = o;
					}
				}
			session.findObjectsFinal();
			for (int j = 0; j < nC; j++) {
				PKCS11Object c = (PKCS11Object) cert[j];
				String x = c.getStringAttributeValue(3);
				byte[] value = c.getByteArrayAttributeValue(17);
				int i;
				for (i = 0; i < nK;) {
					byte[] j2k = (byte[]) cid[j];
					byte[] k2j = (byte[]) kid[i];
					if (j2k != null && k2j != null && j2k.length == k2j.length
							&& CL3.cmp(j2k, 0, k2j, 0, j2k.length)) {
						SSLCert newCert = new SSLPKCS11Cert(this, c, stripFlags(x),
								value, (PKCS11Object) key[i]);
						newCert.flags = PRIVATE;
						append(newCert);
						kid[i] = null;
						key[i] = null;
						break;
					} else
						i++;
				}
				if (i == nK) {
					int flags = CA;
					if (x != null && x.length() > 0) {
						char f = x.charAt(0);
						if (f >= 128) {
							if (f == '\201')
								flags = PEER;
							else if (f == '\203')
								flags = 0;
							x = stripFlags(x);
						}
					}
					SSLCert newCert = new SSLPKCS11Cert(this, c, x, value);
					newCert.flags = flags;
					append(newCert);
				}
			}
			for (int i = 0; i < nK; i++)
				if (key[i] != null) {
					PKCS11Object k = (PKCS11Object) key[i];
					String x = stripFlags(k.getStringAttributeValue(3));
					SSLCert newCert = new SSLPKCS11Cert(this, x, k);
					newCert.flags = KEY_PAIR;
					append(newCert);
				}
		} catch (PKCS11Exception x) {
			token.closeAllSessions();
			session = null;
			nCerts = 0;
			throw x;
		}
	}

	/**
	 * Open for read/write.
	 */
	public synchronized void open(String pin) {
		open(pin, true);
	}

	// --------------------------------------------------------------------------

	/**
	 * Close the token session.
	 */
	public synchronized void close() {
		token.closeAllSessions();
		session = null;
		nCerts = 0;
	}

	// --------------------------------------------------------------------------

	/**
	 * Get some random bytes. Return null for errors.
	 */
	public synchronized byte[] random(int length) {
		try {
			byte[] r = new byte[length];
			session.generateRandom(r, 0, length);
			return r;
		} catch (Throwable x) {
		}
		return null;
	}

	// --------------------------------------------------------------------------

	/**
	 * Generate a new RSA key pair.
	 * 
	 * @param type
	 *            RSA
	 * @param bits
	 *            key size
	 * @param e
	 *            public exponent
	 * @return new cert (without certificate)
	 */
	public synchronized SSLCert generateKeyPair(int type, int bits, byte[] e,
												String label) {
		if (type != SSLCert.RSA
				|| e != null
				&& (e.length != 1 && e.length != 3 || e.length == 1
				&& e[0] != 3 || e.length == 3
				&& (e[0] != 1 || e[1] != 0 || e[2] != 1)))
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		int[] pubtplI = {3, 0x121, 0x122, 1};
		Object[] pubtplO = {mkL(label, null), new Integer(bits),
				e == null || e.length != 1 ? BigInteger.valueOf(0x10001)
						: BigInteger.valueOf(3), PKCS11Object.FALSE};
		int[] prvtplI = {3, 1, 2, 0x108, 0x105};
		Object[] prvtplO = {mkL(label, null), PKCS11Object.TRUE,
				PKCS11Object.TRUE, PKCS11Object.TRUE, PKCS11Object.TRUE};
		PKCS11Object keys[] = session.generateKeyPair(0, null, pubtplI,
				pubtplO, prvtplI, prvtplO);
		BigInteger mod = keys[0].getBigIntegerAttributeValue(288);
		keys[1].setAttributeValue(258, makeID(mod));
		SSLPKCS11Cert cert = new SSLPKCS11Cert(this, label, keys[1]);
		cert.flags = KEY_PAIR;
		return append(cert);
	}

	// --------------------------------------------------------------------------

	/**
	 * Associate a certificate with a generated RSA key. Returns null if there is no
	 * existing, unmatched generated RSA key matching the public key of the
	 * certificate.
	 */
	public synchronized SSLCert generatePrivateCertificate(SSLCert cert,
														   String label) {
		return add(cert, label, true);
	}

	// --------------------------------------------------------------------------

	/**
	 * Add a data blob.
	 */
	public void addData(String label, byte[] oid, byte[] value) {
		deleteData(label);
		blobs = extend(blobs, nBlobs, 4 * 3);
		blobs[nBlobs] = /* label */label;
		blobs[nBlobs + 1] = /* oid */oid.clone();
		blobs[nBlobs + 2] = /* value */value.clone();
		blobs[nBlobs + 3] = /* pko */importData(label, oid, value);
		nBlobs += 4;
	}

	/**
	 * Delete a data blob.
	 */
	public void deleteData(String label) {
		int i;
		if ((i = findBlobIndex(label)) < 0)
			return;
		((PKCS11Object) blobs[i + 3]).destroy();
		System.arraycopy(blobs, i + 4, blobs, i, (nBlobs -= 4) - i);
	}
}
