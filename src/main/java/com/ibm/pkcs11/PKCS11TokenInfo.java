/*
 * Holds a token's information. The label alone is stored untrimmed, so label() returns it with its
 * padding and only toString trims it, while the other three strings are trimmed on construction
 * and the flags are kept as given.
 */
package com.ibm.pkcs11;

/*
 * Information about a token: its label (32 chars, blank padded) and its CKF_ flags.
**/
public class PKCS11TokenInfo {

    /**
     * Pairs index by index with NAMES, eleven entries each; for example 0x400 is TOKEN_INITIALIZED
     * and 0x400000 is SO_PIN_LOCKED.
     */
    static final int[] FLAGS = {1, 2, 4, 8, 0x400, 0x10000, 0x20000, 0x40000, 0x100000, 0x200000, 0x400000};
    static final String[] NAMES = {"RNG", "WRITE_PROTECTED", "LOGIN_REQUIRED", "USER_PIN_INITIALIZED",
	"TOKEN_INITIALIZED", "USER_PIN_COUNT_LOW", "USER_PIN_FINAL_TRY", "USER_PIN_LOCKED",
	"SO_PIN_COUNT_LOW", "SO_PIN_FINAL_TRY", "SO_PIN_LOCKED"};

    final String label, manufacturerID, model, serialNumber;
    final int flags;

    public PKCS11TokenInfo (String label, String manufacturerID, String model, String serialNumber,
	    int flags) {
	this.label = label;
	this.manufacturerID = manufacturerID.trim();
	this.model = model.trim();
	this.serialNumber = serialNumber.trim();
	this.flags = flags;
    }

    public String label () {
	return label;
    }

    public int flags () {
	return flags;
    }

    public String toString () {
	return "Token " + label.trim() + ", " + manufacturerID + " " + model + " " + serialNumber + ", "
	    + PKCS11.flagsToString(flags, FLAGS, NAMES, "|");
    }

}
