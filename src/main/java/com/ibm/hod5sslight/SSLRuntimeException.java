package com.ibm.hod5sslight;

	/**
	Exception carrying a reason code for errors during certificate loading,
	 including security errors, token errors, certificate errors, key errors
      */

	public class SSLRuntimeException
		extends CL3Exception
	{
		static {int i = CL3.VERSION;}

		// Reasons
		/** A requested cryptographic operation is not supported. */
		public static final int WRONG_USAGE        = 1;
		/** content of the <code>SSLObject</code>initialized from external source doesn't correspond to the format implied by the type of the <code>SSLObject</code> */
		public static final int WRONG_FORMAT       = 2;
		/** Signature check has failed, usually implies tampering with data. */
		public static final int WRONG_SIGNATURE    = 3;
		/** A password used in PKCS 8 operation is incorrect. */
		public static final int WRONG_PASSWORD     = 4;
		/** A requested cryptographic mechanism is blocked in a respective token. */
		public static final int TOKEN_BLOCKED      = 5;

		/** Certificate name doesn't match name of the site where this certificate was found. */
		public static final int CERT_NAME          = 10;

		/** Unsupported version of an X.509 certificate.*/
		public static final int CERT_UNSUPPORTED   = 11;
		/** Certificate is broken.*/
		public static final int CERT_INVALID       = 12;
		/** Certificate lifetime has expired.*/
		public static final int CERT_EXPIRED       = 13;
		/** Signature check has failed. */
		public static final int CERT_SIGNATURE     = 14;
		/** Unspecified certificate error.*/
		public static final int CERT_ERROR         = 15;

		/** SSL/TLS specific */
		public static final int NO_CIPHER_SUITE = 20;
		/**
		 * NO_COMPRESSION_METHOD and NO_CERTIFICATE belong with NO_CIPHER_SUITE in the SSL/TLS
		 * specific group.
		 */
		public static final int NO_COMPRESSION_METHOD = 21;
		public static final int NO_CERTIFICATE     = 22;

		/** Unsupported request. */
		public static final int UNSUPPORTED        = 23;
		/** Deprecated request. */
		public static final int OBSOLETE           = 24;
		/** Certificate has been revoked. */
		public static final int CERT_REVOKED       = 25;
		/** Argument is incomplete. */
		public static final int INCOMPLETE         = 26;
		/** Name already exists in internal SSLObject database.*/
		public static final int NAME_EXISTS        = 27;
		/** Key already exists in internal security objects database.*/
		public static final int KEY_EXISTS         = 28;
		/** Serial has been already used, appears only if serial generation is supported by the CA. */
		public static final int BAD_SERIAL_NUMBER  = 29;
		/** Authentication failed. */
		public static final int AUTH_FAILED        = 30;
		/** CA is retired (for SCEP)*/
		public static final int CA_RETIRED         = 31;
		/** Nonce is missing in OCSPResponse (for OCSP) */
		public static final int MISSING_NONCE      = 32;
		/** Nonce in OCSPResponse does not match nonce in OCSPRequest (for OCSP) */
		public static final int WRONG_NONCE        = 33;

		/**
		 * getMessage reports only the number, so every reason value must stay distinct.
		 */
		public static final int EXTERNAL		   = 40;
	
		public SSLRuntimeException() {}
		/**
		 * The reason goes to CL3Exception, which holds the reason field read by getMessage.
		 */
		public SSLRuntimeException(int reason) {super(reason);}
		public SSLRuntimeException(int reason, Throwable cause) {super(reason, cause);}
		public SSLRuntimeException(int reason, String msg, Throwable cause) {super(reason, msg, cause);}

		/**
		 * The message carries only the reason code, such as "reason=13". Text given to the
		 * three-argument constructor is not part of it.
		 */
		public String getMessage() {return "reason=" + reason;}

	} // SSLRuntimeException

// eof (SSLRuntimeException.java)
