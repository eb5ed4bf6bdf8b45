package com.ibm.pkcs11;

/*
 * Base class of providers of the PKCS#11 API.
**/
public abstract class PKCS11 {

    protected PKCS11 () {
    }

    /*
     * Initialize library.
     * @see libFinalize
    **/
    public void libInitialize () throws PKCS11Exception {
    }

    /*
     * Initialize library.
     * @see libFinalize
    **/
    public void libInitialize (Object initArgs)
	    throws PKCS11Exception {
    }

    /*
     * Finalize library.
     * @see libInitialize
    **/
    public void libFinalize () throws PKCS11Exception {
    }

    public abstract PKCS11Info getInfo () throws PKCS11Exception;

    public abstract PKCS11Slot[] getSlotList (boolean tokenPresent)
	    throws PKCS11Exception;

    /*
     * Return the first slot (with a present token) of the slot list.
     * @return slot, null if no slots with tokens found.
    **/
    public PKCS11Slot getFirstTokenSlot () throws PKCS11Exception {
	PKCS11Slot slots[] = getSlotList(true);
	// An empty slot list gives null rather than an exception; callers must check for null before
	// using the slot.
	return slots.length > 0 ? slots[0] : null;
    }

    public abstract PKCS11Slot waitForSlotEvent (boolean wait)
	    throws PKCS11Exception;

    /*
     * Description of this class.
    **/
    public String toString () {
	try {
	    PKCS11Info info = getInfo();
	    return info.toString();
	} catch (PKCS11Exception ex) {
	    // Wraps the checked-free PKCS11Exception in a RuntimeException holding only its text, so
	    // the original code and stack are lost to the caller.
	    throw new RuntimeException(ex.toString());
	}
    }

    /*
     * Invokes {@link #libFinalize}.
     * @see java.lang.Object#finalize
    **/
    protected void finalize () {
	// Throwable is swallowed so a failing or already-finalized library can never abort
	// finalization.
	try {
	    libFinalize();
	} catch (Throwable t) {
	    // ignored
	}
    }

    // --- static (utility) methods ---

    // joins the names of the set flags; leftover bits are appended in hex
    static String flagsToString (int flags, int values[], String names[], String delimiter) {
	// Zero is reported as "0x0" rather than an empty string, since no name would be appended.
	if (flags == 0)
	    return "0x0";
	StringBuffer buffer = new StringBuffer(64);
	String delim = "";
	for (int i = 0; i < values.length; i++)
	    if ((values[i] & flags) != 0) {
		buffer.append(delim);
		buffer.append(names[i]);
		delim = delimiter;
		// Clearing each matched bit leaves only unnamed bits for the hex tail; a value that
		// overlaps an earlier one is not named twice.
		flags &= ~values[i];
	    }
	if (flags != 0) {
	    buffer.append(delim);
	    buffer.append("0x");
	    buffer.append(Integer.toString(flags, 16));
	}
	return buffer.toString();
    }

    // major version in the high byte, minor version in the low byte
    static String versionString (int version) {
	StringBuffer buffer = new StringBuffer();
	int major = version >> 8;
	int minor = version & 0xFF;
	buffer.append(major);
	buffer.append(".");
	// Minor is printed as two decimal digits, so 0x0214 gives "2.20" and 0x0205 gives "2.05"; a
	// minor above 99 prints three digits.
	buffer.append(minor / 10);
	buffer.append(minor % 10);
	return buffer.toString();
    }

}
