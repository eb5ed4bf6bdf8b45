package com.ibm.pkcs11;

import java.math.BigInteger;

/*
 * An object on a token: a certificate, a key or data, with its attributes.
**/
public abstract class PKCS11Object {

    // CKO_ object classes, CKC_ certificate types and CKK_ key types
    public static final Integer
	DATA		= Integer.valueOf(0),
	CERTIFICATE	= Integer.valueOf(1),
	PRIVATE_KEY	= Integer.valueOf(3),
	SECRET_KEY	= Integer.valueOf(4),
	X_509		= Integer.valueOf(0),
	RSA		= Integer.valueOf(0),
	DES		= Integer.valueOf(0x13);

    public static final Boolean TRUE = Boolean.TRUE, FALSE = Boolean.FALSE;

    /*
     * The value of an attribute as bytes, an empty array for an empty value; a sensitive value
     * throws the code ATTRIBUTE_SENSITIVE.
    **/
    public abstract byte[] getByteArrayAttributeValue (int type) throws PKCS11Exception;

    public boolean getBoolAttributeValue (int type) throws PKCS11Exception {
	byte[] value = getByteArrayAttributeValue(type);
	// An empty value reads as false, and any nonzero first byte reads as true.
	return value.length > 0 && value[0] != 0;
    }

    public abstract int getIntAttributeValue (int type) throws PKCS11Exception;

    // one char per byte, so that any label byte comes back as it was written
    public String getStringAttributeValue (int type) throws PKCS11Exception {
	byte[] value = getByteArrayAttributeValue(type);
	// Latin-1 mapping: byte 0xE9 becomes char U+00E9, and no byte is ever replaced.
	char[] chars = new char[value.length];
	for (int i = 0; i < chars.length; i++)
	    chars[i] = (char)(value[i] & 0xFF);
	return new String(chars);
    }

    // an unsigned big-endian value
    public BigInteger getBigIntegerAttributeValue (int type) throws PKCS11Exception {
	// Signum 1 keeps a set top bit positive, so bytes FF 01 give 65281, not -255.
	return new BigInteger(1, getByteArrayAttributeValue(type));
    }

    /*
     * Sets an attribute: Integer, Boolean, String (one byte per char), BigInteger or byte[].
    **/
    public abstract void setAttributeValue (int type, Object value) throws PKCS11Exception;

    public abstract void destroy () throws PKCS11Exception;

    /*
     * The session that created or found this object.
    **/
    public abstract PKCS11Session getSession ();

}
