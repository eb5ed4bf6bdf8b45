/*
 * Maps PKCS#11 CK_RV return codes to exception messages. A code passed to the int constructor goes
 * to errorMessage. That method reports any code with the top bit set as vendor defined, otherwise
 * scans the parallel CKR_types and CKR_names arrays for a matching index, and otherwise falls back
 * to a hex string. The String constructor skips the lookup and stores Integer.MIN_VALUE as the
 * code. The class extends RuntimeException, so callers need not catch or declare it.
 */
package com.ibm.pkcs11;

/*
 * Exception thrown by the PKCS#11 API functions.
**/
public class PKCS11Exception extends RuntimeException {

    /**
     * CK_RV values, one constant per return code. A value not listed here, such as 0x04, has no
     * entry in the lookup tables and produces the unknown-error message.
     */
    public static final int
	OK								= 0x00000000,
	CANCEL							= 0x00000001,
	HOST_MEMORY						= 0x00000002,
	SLOT_ID_INVALID					= 0x00000003,
	GENERAL_ERROR					= 0x00000005,
	FUNCTION_FAILED					= 0x00000006,
	ARGUMENTS_BAD					= 0x00000007,
	NO_EVENT						= 0x00000008,
	NEED_TO_CREATE_THREADS				= 0x00000009,
	CANT_LOCK						= 0x0000000A,
	ATTRIBUTE_READ_ONLY					= 0x00000010,
	ATTRIBUTE_SENSITIVE					= 0x00000011,
	ATTRIBUTE_TYPE_INVALID				= 0x00000012,
	ATTRIBUTE_VALUE_INVALID				= 0x00000013,
	DATA_INVALID						= 0x00000020,
	DATA_LEN_RANGE						= 0x00000021,
	DEVICE_ERROR						= 0x00000030,
	DEVICE_MEMORY						= 0x00000031,
	DEVICE_REMOVED							= 0x00000032,
	ENCRYPTED_DATA_INVALID				= 0x00000040,
	ENCRYPTED_DATA_LEN_RANGE				= 0x00000041,
	FUNCTION_CANCELED						= 0x00000050,
	FUNCTION_NOT_PARALLEL					= 0x00000051,
	FUNCTION_NOT_SUPPORTED				= 0x00000054,
	KEY_HANDLE_INVALID					= 0x00000060,
	KEY_SIZE_RANGE						= 0x00000062,
	KEY_TYPE_INCONSISTENT				= 0x00000063,
	KEY_NOT_NEEDED						= 0x00000064,
	KEY_CHANGED							= 0x00000065,
	KEY_NEEDED							= 0x00000066,
	KEY_INDIGESTIBLE					= 0x00000067,
	KEY_FUNCTION_NOT_PERMITTED 			= 0x00000068,
	KEY_NOT_WRAPPABLE					= 0x00000069,
	KEY_UNEXTRACTABLE					= 0x0000006A,
	MECHANISM_INVALID					= 0x00000070,
	MECHANISM_PARAM_INVALID				= 0x00000071,
	OBJECT_HANDLE_INVALID				= 0x00000082,
	OPERATION_ACTIVE					= 0x00000090,
	OPERATION_NOT_INITIALIZED			= 0x00000091,
	PIN_INCORRECT						= 0x000000A0,
	PIN_INVALID							= 0x000000A1,
	PIN_LEN_RANGE						= 0x000000A2,
	PIN_EXPIRED							= 0x000000A3,
	PIN_LOCKED							= 0x000000A4,
	SESSION_CLOSED						= 0x000000B0,
	SESSION_COUNT						= 0x000000B1,
	SESSION_HANDLE_INVALID				= 0x000000B3,
	SESSION_PARALLEL_NOT_SUPPORTED				= 0x000000B4,
	SESSION_READ_ONLY					= 0x000000B5,
	SESSION_EXISTS						= 0x000000B6,
	SESSION_READ_ONLY_EXISTS				= 0x000000B7,
	SESSION_READ_WRITE_SO_EXISTS			= 0x000000B8,
	SIGNATURE_INVALID						= 0x000000C0,
	SIGNATURE_LEN_RANGE					= 0x000000C1,
	TEMPLATE_INCOMPLETE					= 0x000000D0,
	TEMPLATE_INCONSISTENT				= 0x000000D1,
	TOKEN_NOT_PRESENT					= 0x000000E0,
	TOKEN_NOT_RECOGNIZED				= 0x000000E1,
	TOKEN_WRITE_PROTECTED					= 0x000000E2,
	UNWRAPPING_KEY_HANDLE_INVALID			= 0x000000F0,
	UNWRAPPING_KEY_SIZE_RANGE				= 0x000000F1,
	UNWRAPPING_KEY_TYPE_INCONSISTENT			= 0x000000F2,
	USER_ALREADY_LOGGED_IN				= 0x00000100,
	USER_NOT_LOGGED_IN					= 0x00000101,
	USER_PIN_NOT_INITIALIZED			= 0x00000102,
	USER_TYPE_INVALID					= 0x00000103,
	USER_ANOTHER_ALREADY_LOGGED_IN			= 0x00000104,
	USER_TOO_MANY_TYPES					= 0x00000105,
	WRAPPED_KEY_INVALID					= 0x00000110,
	WRAPPED_KEY_LEN_RANGE					= 0x00000112,
	WRAPPING_KEY_HANDLE_INVALID			= 0x00000113,
	WRAPPING_KEY_SIZE_RANGE				= 0x00000114,
	WRAPPING_KEY_TYPE_INCONSISTENT			= 0x00000115,
	RANDOM_SEED_NOT_SUPPORTED			= 0x00000120,
	RANDOM_NO_RNG						= 0x00000121,
	DOMAIN_PARAMS_INVALID				= 0x00000130,
	BUFFER_TOO_SMALL					= 0x00000150,
	SAVED_STATE_INVALID					= 0x00000160,
	INFORMATION_SENSITIVE				= 0x00000170,
	STATE_UNSAVEABLE					= 0x00000180,
	CRYPTOKI_NOT_INITIALIZED			= 0x00000190,
	CRYPTOKI_ALREADY_INITIALIZED			= 0x00000191,
	MUTEX_BAD							= 0x000001A0,
	MUTEX_NOT_LOCKED					= 0x000001A1,
	VENDOR_DEFINED						= 0x80000000;

    /**
     * Holds the same codes in the same order as CKR_names, so CKR_types[i] is described by
     * CKR_names[i]; adding or reordering an entry here needs the same change there. VENDOR_DEFINED
     * is left out because errorMessage handles it with a bit test before the scan.
     */
    static private final int CKR_types[] = {
	OK									,
	CANCEL								,
	HOST_MEMORY							,
	SLOT_ID_INVALID						,
	GENERAL_ERROR							,
	FUNCTION_FAILED						,
	ARGUMENTS_BAD							,
	NO_EVENT								,
	NEED_TO_CREATE_THREADS					,
	CANT_LOCK								,
	ATTRIBUTE_READ_ONLY						,
	ATTRIBUTE_SENSITIVE						,
	ATTRIBUTE_TYPE_INVALID					,
	ATTRIBUTE_VALUE_INVALID					,
	DATA_INVALID							,
	DATA_LEN_RANGE							,
	DEVICE_ERROR							,
	DEVICE_MEMORY							,
	DEVICE_REMOVED								,
	ENCRYPTED_DATA_INVALID					,
	ENCRYPTED_DATA_LEN_RANGE					,
	FUNCTION_CANCELED							,
	FUNCTION_NOT_PARALLEL						,
	FUNCTION_NOT_SUPPORTED					,
	KEY_HANDLE_INVALID						,
	KEY_SIZE_RANGE							,
	KEY_TYPE_INCONSISTENT					,
	KEY_NOT_NEEDED							,
	KEY_CHANGED								,
	KEY_NEEDED								,
	KEY_INDIGESTIBLE						,
	KEY_FUNCTION_NOT_PERMITTED 				,
	KEY_NOT_WRAPPABLE						,
	KEY_UNEXTRACTABLE						,
	MECHANISM_INVALID						,
	MECHANISM_PARAM_INVALID					,
	OBJECT_HANDLE_INVALID					,
	OPERATION_ACTIVE						,
	OPERATION_NOT_INITIALIZED				,
	PIN_INCORRECT							,
	PIN_INVALID								,
	PIN_LEN_RANGE							,
	PIN_EXPIRED								,
	PIN_LOCKED								,
	SESSION_CLOSED							,
	SESSION_COUNT							,
	SESSION_HANDLE_INVALID					,
	SESSION_PARALLEL_NOT_SUPPORTED					,
	SESSION_READ_ONLY						,
	SESSION_EXISTS							,
	SESSION_READ_ONLY_EXISTS				,
	SESSION_READ_WRITE_SO_EXISTS			,
	SIGNATURE_INVALID							,
	SIGNATURE_LEN_RANGE						,
	TEMPLATE_INCOMPLETE						,
	TEMPLATE_INCONSISTENT					,
	TOKEN_NOT_PRESENT						,
	TOKEN_NOT_RECOGNIZED					,
	TOKEN_WRITE_PROTECTED						,
	UNWRAPPING_KEY_HANDLE_INVALID			,
	UNWRAPPING_KEY_SIZE_RANGE				,
	UNWRAPPING_KEY_TYPE_INCONSISTENT		,
	USER_ALREADY_LOGGED_IN				,
	USER_NOT_LOGGED_IN						,
	USER_PIN_NOT_INITIALIZED				,
	USER_TYPE_INVALID						,
	USER_ANOTHER_ALREADY_LOGGED_IN			,
	USER_TOO_MANY_TYPES						,
	WRAPPED_KEY_INVALID						,
	WRAPPED_KEY_LEN_RANGE					,
	WRAPPING_KEY_HANDLE_INVALID			,
	WRAPPING_KEY_SIZE_RANGE					,
	WRAPPING_KEY_TYPE_INCONSISTENT			,
	RANDOM_SEED_NOT_SUPPORTED				,
	RANDOM_NO_RNG							,
	DOMAIN_PARAMS_INVALID					,
	BUFFER_TOO_SMALL						,
	SAVED_STATE_INVALID						,
	INFORMATION_SENSITIVE					,
	STATE_UNSAVEABLE						,
	CRYPTOKI_NOT_INITIALIZED				,
	CRYPTOKI_ALREADY_INITIALIZED			,
	MUTEX_BAD								,
	MUTEX_NOT_LOCKED						};

    /**
     * Message for each code at the matching CKR_types index, for example index 0 pairs OK with
     * "Function has completed successfully". errorMessage bounds its loop by this array's length,
     * so CKR_types must be at least as long as this array.
     */
    static final String CKR_names[] = {
	"Function has completed successfully",
	"Function should be canceled",
	"Not enough memory on host",
	"Slot ID is invalid",
	"Unrecoverable error",
	"The requested function could not be performed",
	"Supplied arguments not appropriate",
	"No new events available",
	"Native thread support required",
	"Locking not available",

	"Attribute is read-only",
	"Attribute is sensitive and cannot be revealed",
	"Attribute type is invalid",
	"Attribute value is invalid",

	"Data is invalid",
	"Invalid data length",

	"Device error",
	"Not enough memory on device",
	"Device has been removed",

	"Encrypted data is invalid",
	"Encrypted data length is out of range",

	"Function has been canceled",
	"No function is executing in parallel",
	"The requested function is not supported",

	"Key handle is invalid",
	"Key size is out of range",
	"Key type is inconsistent with mechanism",
	"Key not needed, extraneous key supplied",
	"Key has been changed",
	"Key needed, no key supplied",
	"The value of the specified key cannot be digested",
	"Function not permitted for this key",
	"Key cannot be wrapped",
	"Key is unextractable",

	"Mechanism invalid",
	"Mechanism parameter is invalid",

	"Object handle is invalid",
	"Another operation is already active",
	"Operation has not been initialized",

	"Pin is incorrect",
	"New PIN cotains invalid characters",
	"New PIN length is out of range",
	"Pin has expired",
	"Pin is locked",

	"Session has been closed",
	"Session limits have been reached",
	"Session handle is invalid",
	"Parallel execution is not supported",
	"Session is read-only",
	"A session with the token is already open",
	"A read-only session already exists and the SO cannot be logged in",
	"A read/write SO session already exists and the SO cannot be logged in",

	"Signature is invalid",
	"Signature length is out of range",

	"Template is incomplete",
	"Template is inconsistent",

	"Slot does not contain a token",
	"The token was not recognized",
	"Token is write-protected",

	"Unwrapping key handle is invalid",
	"Unwrapping key size is out of range",
	"Unwrapping key is inconsistent with mechanism",

	"A user is already logged in",
	"A user is not logged in",
	"The user's PIN has not been initialized",
	"User type is invalid",
	"Another user is already logged in",
	"Too many users logged in",

	"Wrapped key is invalid",
	"Wrapped key length is out of range",
	"Wrapping key handle is invalid",
	"Wrapping key size is invalid",
	"Wrapping key type is inconsistent with mechanism",

	"Random number generator does not accept seeding",
	"The token does not have a random number generator",

	"Invalid or unsupported domain parameters",

	"Buffer too small",
	"The saved operations state is invalid and cannot be restored",
	"The requested information is sensitive and cannot be revealed",
	"The operations state cannot be saved",

	"Cryptoki is not yet initialized",
	"Cryptoki is already initialized",

	"Mutex object is bad",
	"Mutex is not locked",

    };

    /**
     * The CK_RV value passed in, or Integer.MIN_VALUE when the exception was built from text; only
     * the constructors set it.
     */
    int code;

    /*
     * @param code CK_RV code describing the error.
    **/
    public PKCS11Exception (int code) {
	// errorMessage is static, so it can run inside the super call before the instance exists; the
	// message is fixed from the code at construction.
	super(errorMessage(code));
	this.code = code;
    }

    /*
     * @param text description of the error.
    **/
    public PKCS11Exception (String text) {
	super(text);
	// Integer.MIN_VALUE has the bit pattern 0x80000000, the same value as VENDOR_DEFINED, so
	// getCode returns the same number for a text exception as for a vendor-defined code.
	code = Integer.MIN_VALUE;
    }

    /*
     * Return the error code.
    **/
    public int getCode () {
	// Returns the stored CK_RV value, or Integer.MIN_VALUE for an exception built from text.
	return code;
    }

    /**
     * Builds the message for a CK_RV code in three steps: vendor bit, table scan, hex fallback.
     * For 0xA0 the scan stops at PIN_INCORRECT and returns "Pin is incorrect"; for 0x0B, which has
     * no entry, it returns "Unknown error (0xb)".
     */
    static String errorMessage (int code) {
	// The test is true for every code with the top bit set, that is every negative int, so
	// 0x80000001 also yields the vendor message and never reaches the table scan.
	if ((code & VENDOR_DEFINED) == VENDOR_DEFINED)
	    return "Vendor defined error";
	// Linear scan over the 84 table entries; the codes in the table are distinct, so at most one
	// index matches.
	for (int i = 0; i < CKR_names.length; i++)
	    if (CKR_types[i] == code)
		return CKR_names[i];
	// Integer.toHexString prints lowercase digits without leading zeros.
	return new StringBuffer()
		.append("Unknown error (0x")
		.append(Integer.toHexString(code))
		.append(")")
		.toString();
    }

}
