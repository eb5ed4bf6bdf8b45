/*
 * Holds a slot's trimmed description and manufacturer plus its flag bits. FLAGS and NAMES pair
 * index by index so that PKCS11.flagsToString can name each set bit in toString.
 */
package com.ibm.pkcs11;

/*
 * Information about a slot.
**/
public class PKCS11SlotInfo {

    static final int[] FLAGS = {1, 2, 4};
    static final String[] NAMES = {"TOKEN_PRESENT", "REMOVABLE_DEVICE", "HW_SLOT"};

    final String description, manufacturerID;
    final int flags;

    public PKCS11SlotInfo (String description, String manufacturerID, int flags) {
	this.description = description.trim();
	this.manufacturerID = manufacturerID.trim();
	this.flags = flags;
    }

    public boolean tokenPresent () {
	// Bit 1 is the first entry of FLAGS, named TOKEN_PRESENT.
	return (flags & 1) != 0;
    }

    public String toString () {
	return "Slot " + description + ", " + manufacturerID + ", "
	    + PKCS11.flagsToString(flags, FLAGS, NAMES, "|");
    }

}
