package com.ibm.hod5sslight;

/**
 * An entry in the certificate database.
 *
 */
public class CE {

	Directory dir;
	long dbOffset;

	/**
	 * Flags of the entry.
	 */
	public int flags;

	/**
	 * The time (in milliseconds since 1970/1/1, 00:00:00 UTC) since when the certificate is revoked,
	 * or 0 if the certificate is not revoked.
	 * The low four bits hold the reason code.
	 */
	public long revokedSince;

	/**
	 * The time (in milliseconds since 1970/1/1, 00:00:00 UTC) after which the certificate is valid.
	 */
	public long notBefore;

	/**
	 * The time (in milliseconds since 1970/1/1, 00:00:00 UTC) after which the certificate is not valid.
	 */
	public long notAfter;

	/**
	 * A hash of the key of the entry.
	 */
	public long keyHash;

	/**
	 * A hash of the userAttributes of the entry.
	 */
	public long uAttrHash;

	/**
	 * The formatted attributes for the entry.
	 */
	public byte[] attributes;

	/**
	 * The password of the entry.
	 */
	public byte[] password;

	int certLen;
	byte[] cert;

	static {
		int version = CL3.VERSION; // make sure CL3 is initialized
	}


	CE(Directory dir) {
		this.dir = dir;
	}



	/**
	 * Get the certificate.
	 */
	public byte[] getCert() {
		return cert == null
		    ? dir.cdbTL.read(dbOffset+50+attributes.length+password.length, null, 0, certLen)
				: cert;
	}



	/**
	 * Get the reason for revocation.
	 */
	public int revocationReason() {
		return (int)(revokedSince&0xF);
	}



	/**
	 * Get the time of revocation.
	 */
	public long revocationTime() {
		return revokedSince&~0xFL;
	}



	static final long encodeRevocation(int reason, long time) {
		return time == 0 ? 0 : reason&0xF | time&~0xFL;
	}



	/**
	 * Modify this certificate entry.
	 *
	 * @exception  SSLRuntimeException  if the entry could not be modified
	 */
	public void modify(int flags, int reason, long time, int mask,
			byte[] attributes, byte[] password) throws SSLRuntimeException {
		dir.ca.modifyCE(this, flags, mask, time, reason, attributes, password);
	}

}
