/*
 * Holds a library's information: the two version numbers are packed ints that PKCS11.versionString
 * formats for toString. The constructor trims both strings, so a null string throws
 * NullPointerException.
 */
package com.ibm.pkcs11;

/*
 * General information about a PKCS#11 library.
**/
public class PKCS11Info {

    final int cryptokiVersion, libraryVersion;
    final String manufacturerID, libraryDescription;

    public PKCS11Info (int cryptokiVersion, String manufacturerID, String libraryDescription,
	    int libraryVersion) {
	this.cryptokiVersion = cryptokiVersion;
	this.manufacturerID = manufacturerID.trim();
	this.libraryDescription = libraryDescription.trim();
	this.libraryVersion = libraryVersion;
    }

    public String toString () {
	return "Cryptoki " + PKCS11.versionString(cryptokiVersion) + ", " + manufacturerID + ", "
	    + libraryDescription + " " + PKCS11.versionString(libraryVersion);
    }

}
