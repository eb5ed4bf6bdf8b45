/*
 * Implements the abstract PKCS#11 classes over a native module through JNA: each method fills the
 * binding's structures, calls the matching C_ function, and check turns any non-zero return value
 * into a PKCS11Exception. Slot, Session and Obj are inner classes that hold only a native slot id,
 * session handle or object handle, and they reach the library through the enclosing instance; an
 * Obj keeps its Session because attribute calls need the session handle. As the PKCS#11 standard
 * requires, libInitialize must succeed first, a search runs findObjectsInit, then findObject until
 * null, then findObjectsFinal, and signInit or decryptInit comes before sign or decrypt.
 */
package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Info;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.pkcs11.PKCS11SessionInfo;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.PKCS11SlotInfo;
import com.ibm.pkcs11.PKCS11TokenInfo;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import ru.rutoken.pkcs11jna.CK_ATTRIBUTE;
import ru.rutoken.pkcs11jna.CK_C_INITIALIZE_ARGS;
import ru.rutoken.pkcs11jna.CK_INFO;
import ru.rutoken.pkcs11jna.CK_MECHANISM;
import ru.rutoken.pkcs11jna.CK_SESSION_INFO;
import ru.rutoken.pkcs11jna.CK_SLOT_INFO;
import ru.rutoken.pkcs11jna.CK_TOKEN_INFO;
import ru.rutoken.pkcs11jna.CK_VERSION;
import ru.rutoken.pkcs11jna.Pkcs11;

/*
 * The PKCS#11 API over a module (a shared library), called through the JNA binding.
**/
public class NativePKCS11 extends PKCS11 {

    /*
     * A module is initialised once for the whole process: the instances that initialised it are
     * counted per path, and the last one to finalise it (explicitly or when collected) finalises it.
    **/
    static final java.util.Map<String, Integer> users = new java.util.HashMap<String, Integer>();

    /**
     * The binding loaded from path, shared by every Slot, Session and Obj created from this
     * instance.
     */
    final Pkcs11 lib;
    final String path;
    /**
     * True while this instance holds one count in users, so it is counted at most once and
     * libFinalize does nothing without it.
     */
    boolean initialized;

    /*
     * Loads the module at the path.
    **/
    public NativePKCS11 (String libraryPath) {
	// Native.load throws UnsatisfiedLinkError when the module cannot be found or loaded.
	lib = Native.load(libraryPath, Pkcs11.class);
	path = libraryPath;
    }

    // a return value other than CKR_OK becomes a PKCS11Exception with its code
    static void check (NativeLong rv) throws PKCS11Exception {
	if (rv.longValue() != 0)
	    throw new PKCS11Exception((int)rv.longValue());
    }

    static NativeLong ulong (long value) {
	return new NativeLong(value);
    }

    static String string (byte[] chars) {
	return new String(chars, StandardCharsets.ISO_8859_1);
    }

    static int version (CK_VERSION v) {
	// Packs major into the high byte and minor into the low byte, so version 2.40 gives 2 << 8 |
	// 40 = 552; the masks keep signed Java bytes from sign-extending over the major bits.
	return (v.major & 0xFF) << 8 | v.minor & 0xFF;
    }

    static byte[] bytes (String s) {
	// ISO-8859-1 maps each char up to 0xFF to one byte and back, so byte values round-trip between
	// strings and the module.
	return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    // the template without the entries whose type is -1; null when it is empty
    static CK_ATTRIBUTE[] template (int types[], Object values[]) {
	// The first pass counts the kept entries because the structure array has to be allocated at
	// its final size; for example, types {0, -1, 3} give n = 2, with t[0] set from index 0 and
	// t[1] from index 2.
	int n = 0;
	for (int i = 0; types != null && i < types.length; i++)
	    if (types[i] != -1)
		n++;
	if (n == 0)
	    return null;
	// toArray yields n structures in one contiguous block, which the module reads as a C array of
	// attributes.
	CK_ATTRIBUTE[] t = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(n);
	// Here types is non-null because n > 0, and values must be at least as long as types.
	for (int i = 0, j = 0; i < types.length; i++)
	    if (types[i] != -1)
		set(t[j++], types[i], values[i]);
	return t;
    }

    static void set (CK_ATTRIBUTE a, int type, Object value) {
	if (value instanceof Integer)
	    a.setAttr(type, ((Integer) value).longValue());
	else if (value instanceof Boolean)
	    a.setAttr(type, ((Boolean) value).booleanValue());
	else if (value instanceof BigInteger) {
	    byte[] b = ((BigInteger) value).toByteArray();
	    // toByteArray is two's complement and adds a leading zero byte when the top bit of the
	    // magnitude is set; dropping it gives the unsigned big-endian form, so 255 becomes {0x00,
	    // 0xFF} and then {0xFF}, while a lone zero byte is kept.
	    int skip = b.length > 1 && b[0] == 0 ? 1 : 0;
	    a.setAttr(type, java.util.Arrays.copyOfRange(b, skip, b.length));
	} else
	    a.setAttr(type, value instanceof String ? bytes((String) value) : (byte[]) value);
    }

    // CKF_OS_LOCKING_OK, and for a module that takes one, the argument string in pReserved
    void initialize (String reserved) throws PKCS11Exception {
	CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
	args.flags = ulong(2);
	if (reserved != null) {
	    // One extra byte holds the NUL terminator that setString writes after the encoded string.
	    Memory m = new Memory(bytes(reserved).length + 1);
	    m.setString(0, reserved, "ISO-8859-1");
	    args.pReserved = m;
	}
	// Locking the shared map keeps the count and the C_Initialize and C_Finalize calls of all
	// instances from interleaving.
	synchronized (users) {
	    NativeLong rv = lib.C_Initialize(args);
	    // An already-initialised module still counts, as another instance or caller initialised
	    // it; check then throws that code anyway, after the count has been taken.
	    if (!initialized && (rv.longValue() == 0 || rv.longValue() == PKCS11Exception.CRYPTOKI_ALREADY_INITIALIZED)) {
		initialized = true;
		users.merge(path, 1, Integer::sum);
	    }
	    check(rv);
	}
    }

    public void libInitialize () throws PKCS11Exception {
	initialize(null);
    }

    public void libInitialize (Object initArgs) throws PKCS11Exception {
	// initArgs must be non-null; its toString becomes the pReserved string.
	initialize(initArgs.toString());
    }

    public void libFinalize () throws PKCS11Exception {
	synchronized (users) {
	    if (!initialized)
		return;
	    initialized = false;
	    // With two instances on one path the count goes 2, 1, 0, and only the drop to 0 calls
	    // C_Finalize; if that call fails, the flag and count are already released.
	    if (users.merge(path, -1, Integer::sum) == 0)
		check(lib.C_Finalize(null));
	}
    }

    public PKCS11Info getInfo () throws PKCS11Exception {
	CK_INFO info = new CK_INFO();
	check(lib.C_GetInfo(info));
	return new PKCS11Info(version(info.cryptokiVersion), string(info.manufacturerID),
	    string(info.libraryDescription), version(info.libraryVersion));
    }

    public PKCS11Slot[] getSlotList (boolean tokenPresent) throws PKCS11Exception {
	NativeLongByReference count = new NativeLongByReference();
	// The first call, with a null array, only reports the slot count; the second fills ids and
	// rewrites count with the number actually returned.
	check(lib.C_GetSlotList((byte)(tokenPresent ? 1 : 0), null, count));
	NativeLong[] ids = new NativeLong[count.getValue().intValue()];
	if (ids.length > 0)
	    check(lib.C_GetSlotList((byte)(tokenPresent ? 1 : 0), ids, count));
	// Sized from the count after the second call, so slots never reads past the ids the module
	// filled.
	PKCS11Slot[] slots = new PKCS11Slot[count.getValue().intValue()];
	for (int i = 0; i < slots.length; i++)
	    slots[i] = new Slot(ids[i]);
	return slots;
    }

    // wait false: CKF_DONT_BLOCK, null when no slot changed
    public PKCS11Slot waitForSlotEvent (boolean wait) throws PKCS11Exception {
	NativeLongByReference id = new NativeLongByReference();
	NativeLong rv = lib.C_WaitForSlotEvent(ulong(wait ? 0 : 1), id, null);
	// The no-event code means the non-blocking wait found nothing and maps to null instead of an
	// exception.
	if (rv.longValue() == PKCS11Exception.NO_EVENT)
	    return null;
	check(rv);
	return new Slot(id.getValue());
    }

    class Slot extends PKCS11Slot {

	/**
	 * The module's slot identifier, passed to every slot-level call.
	 */
	final NativeLong id;

	Slot (NativeLong id) {
	    this.id = id;
	}

	public PKCS11 getPKCS11 () {
	    return NativePKCS11.this;
	}

	public PKCS11SlotInfo getInfo () throws PKCS11Exception {
	    CK_SLOT_INFO info = new CK_SLOT_INFO();
	    check(lib.C_GetSlotInfo(id, info));
	    return new PKCS11SlotInfo(string(info.slotDescription), string(info.manufacturerID),
		info.flags.intValue());
	}

	public PKCS11TokenInfo getTokenInfo () throws PKCS11Exception {
	    CK_TOKEN_INFO info = new CK_TOKEN_INFO();
	    check(lib.C_GetTokenInfo(id, info));
	    return new PKCS11TokenInfo(string(info.label), string(info.manufacturerID),
		string(info.model), string(info.serialNumber), info.flags.intValue());
	}

	public PKCS11Session openSession (int flags, Object application, Object notify)
		throws PKCS11Exception {
	    NativeLongByReference handle = new NativeLongByReference();
	    // The handle the module returns becomes a Session bound to this same library instance.
	    check(lib.C_OpenSession(id, ulong(flags), null, null, handle));
	    return new Session(handle.getValue());
	}

	public void closeAllSessions () throws PKCS11Exception {
	    check(lib.C_CloseAllSessions(id));
	}
    }

    class Session extends PKCS11Session {

	/**
	 * The session handle, passed to every session call and, through Obj.session, to every object
	 * call.
	 */
	final NativeLong handle;

	Session (NativeLong handle) {
	    this.handle = handle;
	}

	public void login (boolean so, String pin) throws PKCS11Exception {
	    // true maps to user type 0, the security officer, and false to 1, the normal user;
	    // pin.length() equals the byte count because ISO-8859-1 writes one byte per char.
	    check(lib.C_Login(handle, ulong(so ? 0 : 1), bytes(pin), ulong(pin.length())));
	}

	public void initPIN (String pin) throws PKCS11Exception {
	    check(lib.C_InitPIN(handle, bytes(pin), ulong(pin.length())));
	}

	public void setPIN (String oldPin, String newPin) throws PKCS11Exception {
	    check(lib.C_SetPIN(handle, bytes(oldPin), ulong(oldPin.length()), bytes(newPin),
		ulong(newPin.length())));
	}

	public PKCS11SessionInfo getInfo () throws PKCS11Exception {
	    CK_SESSION_INFO info = new CK_SESSION_INFO();
	    check(lib.C_GetSessionInfo(handle, info));
	    return new PKCS11SessionInfo(info.state.intValue());
	}

	public void findObjectsInit (int types[], Object values[]) throws PKCS11Exception {
	    CK_ATTRIBUTE[] t = template(types, values);
	    // A null template goes with a count of 0, which matches every object.
	    check(lib.C_FindObjectsInit(handle, t, ulong(t == null ? 0 : t.length)));
	}

	public PKCS11Object findObject () throws PKCS11Exception {
	    // Asks for at most one object per call; a returned count of 0 means the search is
	    // exhausted and becomes null.
	    NativeLong[] found = new NativeLong[1];
	    NativeLongByReference count = new NativeLongByReference();
	    check(lib.C_FindObjects(handle, found, ulong(1), count));
	    return count.getValue().longValue() == 0 ? null : new Obj(this, found[0]);
	}

	public void findObjectsFinal () throws PKCS11Exception {
	    check(lib.C_FindObjectsFinal(handle));
	}

	public PKCS11Object createObject (int types[], Object values[]) throws PKCS11Exception {
	    CK_ATTRIBUTE[] t = template(types, values);
	    NativeLongByReference object = new NativeLongByReference();
	    check(lib.C_CreateObject(handle, t, ulong(t == null ? 0 : t.length), object));
	    return new Obj(this, object.getValue());
	}

	public void generateRandom (byte buffer[], int offset, int length) throws PKCS11Exception {
	    // The module fills a fresh array from index 0, which is then copied to buffer at offset;
	    // buffer needs room for offset + length or arraycopy throws.
	    byte[] random = new byte[length];
	    check(lib.C_GenerateRandom(handle, random, ulong(length)));
	    System.arraycopy(random, 0, buffer, offset, length);
	}

	public PKCS11Object[] generateKeyPair (int mechanism, Object parameter,
		int publicTypes[], Object publicValues[], int privateTypes[], Object privateValues[])
		throws PKCS11Exception {
	    // Either template may be null, and is then passed with a count of 0.
	    CK_ATTRIBUTE[] pub = template(publicTypes, publicValues), prv = template(privateTypes, privateValues);
	    NativeLongByReference publicKey = new NativeLongByReference(), privateKey = new NativeLongByReference();
	    check(lib.C_GenerateKeyPair(handle, mechanism(mechanism, parameter), pub, ulong(pub == null ? 0 : pub.length),
		prv, ulong(prv == null ? 0 : prv.length), publicKey, privateKey));
	    return new PKCS11Object[] {new Obj(this, publicKey.getValue()), new Obj(this, privateKey.getValue())};
	}

	public void signInit (int mechanism, Object parameter, PKCS11Object key) throws PKCS11Exception {
	    // The key must be an Obj from this binding; any other PKCS11Object throws
	    // ClassCastException.
	    check(lib.C_SignInit(handle, mechanism(mechanism, parameter), ((Obj) key).handle));
	}

	public int sign (byte in[], int offset, int length, byte out[], int outOffset) throws PKCS11Exception {
	    // The capacity is the room left in out after outOffset, and size carries it in and returns
	    // the signature length: with out 300 bytes and outOffset 44 there are 256 bytes, enough
	    // for a 256-byte signature, and too little space comes back as a module error.
	    byte[] signature = new byte[out.length - outOffset];
	    NativeLongByReference size = new NativeLongByReference(ulong(signature.length));
	    // The input slice is copied into its own array because the binding passes the array from
	    // its first element.
	    check(lib.C_Sign(handle, java.util.Arrays.copyOfRange(in, offset, offset + length), ulong(length),
		signature, size));
	    return copy(signature, size, out, outOffset);
	}

	public void decryptInit (int mechanism, Object parameter, PKCS11Object key) throws PKCS11Exception {
	    check(lib.C_DecryptInit(handle, mechanism(mechanism, parameter), ((Obj) key).handle));
	}

	public int decrypt (byte in[], int offset, int length, byte out[], int outOffset) throws PKCS11Exception {
	    // Same capacity rule as sign: the room after outOffset bounds the plaintext, and size
	    // returns its real length.
	    byte[] plain = new byte[out.length - outOffset];
	    NativeLongByReference size = new NativeLongByReference(ulong(plain.length));
	    check(lib.C_Decrypt(handle, java.util.Arrays.copyOfRange(in, offset, offset + length), ulong(length),
		plain, size));
	    return copy(plain, size, out, outOffset);
	}

	public int wrapKey (int mechanism, Object parameter, PKCS11Object wrappingKey, PKCS11Object key,
		byte out[], int outOffset) throws PKCS11Exception {
	    // Same capacity rule as sign: the room after outOffset bounds the wrapped key, and size
	    // returns its real length.
	    byte[] wrapped = new byte[out.length - outOffset];
	    NativeLongByReference size = new NativeLongByReference(ulong(wrapped.length));
	    check(lib.C_WrapKey(handle, mechanism(mechanism, parameter), ((Obj) wrappingKey).handle,
		((Obj) key).handle, wrapped, size));
	    return copy(wrapped, size, out, outOffset);
	}
    }

    /**
     * The parameter must be a byte[] or null, and it is copied into native memory because the
     * structure holds a pointer; an empty array allocates nothing and passes a null pointer with
     * length 0.
     */
    static CK_MECHANISM mechanism (int mechanism, Object parameter) {
	byte[] p = (byte[]) parameter;
	Memory m = null;
	if (p != null && p.length > 0) {
	    m = new Memory(p.length);
	    m.write(0, p, 0, p.length);
	}
	return new CK_MECHANISM(mechanism, m, p == null ? 0 : p.length);
    }

    static int copy (byte[] result, NativeLongByReference size, byte out[], int outOffset) {
	// n is the length the module reported, and those bytes move from the start of result into out
	// at outOffset.
	int n = size.getValue().intValue();
	System.arraycopy(result, 0, out, outOffset, n);
	return n;
    }

    class Obj extends PKCS11Object {

	final Session session;
	/**
	 * The module's object handle, valid within the session's token.
	 */
	final NativeLong handle;

	Obj (Session session, NativeLong handle) {
	    this.session = session;
	    this.handle = handle;
	}

	public PKCS11Session getSession () {
	    return session;
	}

	// asks for the length, then for the value
	Pointer value (int type, int[] length) throws PKCS11Exception {
	    // The first call, with a null pointer and length 0, makes the module report the value's
	    // length in ulValueLen; the second fills a buffer of that size, and length[0] carries the
	    // length back to the caller.
	    CK_ATTRIBUTE[] a = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(1);
	    a[0].setAttr(type, null, 0);
	    // A sensitive attribute fails here with ATTRIBUTE_SENSITIVE, which check throws.
	    check(lib.C_GetAttributeValue(session.handle, handle, a, ulong(1)));
	    length[0] = a[0].ulValueLen.intValue();
	    // An empty value skips the second call and returns null.
	    if (length[0] == 0)
		return null;
	    Memory m = new Memory(length[0]);
	    a[0].setAttr(type, m, length[0]);
	    check(lib.C_GetAttributeValue(session.handle, handle, a, ulong(1)));
	    return m;
	}

	public byte[] getByteArrayAttributeValue (int type) throws PKCS11Exception {
	    int[] length = new int[1];
	    Pointer p = value(type, length);
	    // A null pointer from value becomes an empty array, so an empty attribute returns length
	    // 0.
	    return p == null ? new byte[0] : p.getByteArray(0, length[0]);
	}

	public int getIntAttributeValue (int type) throws PKCS11Exception {
	    // The value is read as a native long from the start of the buffer and narrowed to int.
	    return value(type, new int[1]).getNativeLong(0).intValue();
	}

	public void setAttributeValue (int type, Object value) throws PKCS11Exception {
	    // Builds a one-entry template with set, so value may be any type that set accepts.
	    check(lib.C_SetAttributeValue(session.handle, handle, template(new int[] {type}, new Object[] {value}),
		ulong(1)));
	}

	public void destroy () throws PKCS11Exception {
	    // After this the handle no longer names an object, though this Obj still holds it.
	    check(lib.C_DestroyObject(session.handle, handle));
	}
    }
}
