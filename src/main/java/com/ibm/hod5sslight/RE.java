package com.ibm.hod5sslight;

/**
 * An entry in the revocation database.
 *
 */
public class RE {

	Directory dir;
	long dbOffset;


	/**
	 * The time (in milliseconds since 1970/1/1, 00:00:00 UTC) from which the revocation list is
	 * valid.
	 */
	public long thisUpdate;

	/**
	 * The time (in milliseconds since 1970/1/1, 00:00:00 UTC) when a new revocation list will be
	 * issued.
	 */
	public long nextUpdate;

	/**
	 * Certificate revocation list (CRL).
	 */
	public byte[] crl;

	int crlLen;

	static {
		int version = CL3.VERSION; // make sure CL3 is initialized
	}



	RE(Directory dir) {
		this.dir = dir;
	}



	/**
	 * Get CRL.
	 * If the CRL is cached, get the CRL from the cache,
	 * otherwise get it from the revocation database.
	 * The CRL is kept in the cache while it is still valid.
	 */
	public byte[] getCRL() {

		byte[] crl2 = crl == null
		    ? dir.rdbTL.read(dbOffset+20, null, 0, crlLen)
				: crl;
		if (nextUpdate > System.currentTimeMillis())
			crl = crl2;
		else
			crl = null; // invalidate
		return crl2;

	}

}
