package com.ibm.hod5sslight;

/**
 * An entry in the certificate request database.
 *
 */
public class CRE {

	String id;
	String state;
	String file;
	String owner;
	long lastModified;
	int certSerial;
	byte[] data;

	static {
		int version = CL3.VERSION; // make sure CL3 is initialized
	}

	CRE() {
	}



	/**
	 * Get the ID.
	 */
	public String getID() {
		return id;
	}



	/**
	 * Get the owner.
	 */
	public String getOwner() {
		return owner;
	}



	/**
	 * Get the request state.
	 */
	public String getState() {
		return state;
	}



	/**
	 * Get the certificate serial number.
	 */
	public int getCertSerial() {
		return certSerial;
	}



	/**
	 * Get the time (in milliseconds since 1970/1/1, 00:00:00 UTC) of last update.
	 */
	public long getLastModified() {
		return lastModified;
	}



	/**
	 * Get the content.
	 */
	public byte[] getData() {
		return data;
	}

}
