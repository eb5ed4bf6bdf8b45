/*
 * Runs the record and handshake state machine shared by SSL 2.0, SSL 3.0 and SSL 3.1 (TLS) client
 * and server connections, and leaves message-specific steps to subclasses through handshake, alert
 * and install. install wires two SSLRecordLayer instances to the raw socket streams and then
 * blocks until the handshake ends. In sync mode it reads records on the calling thread; otherwise
 * it waits on this object's monitor until finished wakes it. Incoming records reach handleData,
 * handleHandshakeV2 or handleException, which reassemble and dispatch messages and, on failure,
 * send an alert and call terminate. Handshake messages are logged through reg so that
 * handshakeHash and prf can compute Finished values, and update derives the per-direction secrets
 * that sendFinished and ChangeCipherSpec install into the record layers.
 */
package com.ibm.hod5sslight;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Abstract base class for SSL client and server connections.
 */
abstract class SSLConnection {

	/**
	 * Labels indexed by prf's label argument: 0 and 1 are the Finished labels for role 0 and 1, 2
	 * and 3 the write-key labels, 4 the master secret, 5 key expansion and 6 the IV block.
	 */
	final static byte[][] prf_str = new byte[7][];

	/**
	 * 0x36 bytes; handshakeHash appends 48 of them after the master secret for the inner MD5 and
	 * 40 for the inner SHA-1.
	 */
	final static byte[] Pad1;

	/**
	 * 0x5C bytes placed after the master secret in the outer-hash input of handshakeHash.
	 */
	final static byte[] Pad2;

	final static byte[][] senderMagic = { new byte[] { 0x43, 0x4C, 0x4E, 0x54 }, // "CLNT"
			new byte[] { 0x53, 0x52, 0x56, 0x52 } // "SRVR"
	};

	/**
	 * Property words looked up through getCS; update reads the low nibble as the MAC size, bits
	 * 0xF0 as the key/IV layout and bits 0x6000 as export flags.
	 */
	final static int[] cipherSuite;

	/**
	 * The connection state moves from OPENING to OPEN or PLAIN, then to CLOSING and CLOSED; PLAIN
	 * makes install switch the output layer to plain writes.
	 */
	final static int OPENING = 0;

	final static int OPEN = 1;

	final static int CLOSING = 2;

	final static int CLOSED = 3;

	final static int PLAIN = 4;

	/**
	 * Bits of handshake_state; handleData accepts ChangeCipherSpec only while CHANGE_CS is set,
	 * and then replaces the whole state with FINISHED.
	 */
	final static int CHANGE_CS = 1;

	final static int HELLO = 2;

	final static int CERT = 4;

	final static int KEY_EXCHANGE = 8;

	final static int FINISHED = 16;

	/**
	 * When true, the calling thread reads records itself in install and close; when false, another
	 * thread delivers records and the monitor of this object is used to wait and notify.
	 */
	boolean sync_mode;

	boolean session_ref;

	boolean keep_sock;

	/**
	 * Set by install before it blocks; finished clears it after notifying, and install, seeing it
	 * cleared, notifies back to release the thread waiting in finished.
	 */
	boolean waiting;

	SSLSocket sock;

	/**
	 * Copied from the socket, passed to every context callback and attached to thrown
	 * SSLExceptions.
	 */
	Object corr;

	InetAddress peer;

	SSLContext context;

	SSLSession session;

	/**
	 * Set only in finished, after the peer's Finished verifies and the context accepts the
	 * connection, so getSession returns null before that.
	 */
	SSLSession validSession;

	SSLRecordLayer in;

	SSLRecordLayer out;

	CL3 key_exchange;

	int state;

	/**
	 * Zero means no failure; terminate(false) sets 1, a clean close sets -1, and close also stores
	 * receiveRecord results here; closeIn throws for any nonzero value.
	 */
	int error;

	int c_version;

	int version;

	/**
	 * Bit 1 suppresses the alerts sent by close and the close_notify reply in handleData.
	 */
	int policy;

	Exception exception;

	/**
	 * Index 0 or 1 into random, mac, key, iv and senderMagic; sendFinished uses senderMagic[role]
	 * for its own Finished, so role 0 is the client side.
	 */
	private int role;

	int handshake_state;

	/**
	 * Log of handshake messages for hashing; only the first handshake_off bytes are valid, and
	 * capacity is usually larger.
	 */
	byte[] handshake;

	int handshake_off;

	/**
	 * True once this side has sent its Finished; finished uses it to decide whether to reply with
	 * its own.
	 */
	private boolean finished_done;

	/**
	 * random[role] holds this side's hello random and random[role ^ 1] the peer's.
	 */
	final byte[][] random = new byte[2][];

	/**
	 * mac, key and iv are indexed by role: entry [role] is installed for output, entry [role ^ 1]
	 * for input.
	 */
	private final byte[][] mac = new byte[2][];

	private final byte[][] key = new byte[2][];

	private final byte[][] iv = new byte[2][];

	/**
	 * message, message_length and message_done reassemble one message that spans several records.
	 */
	private byte[] message;

	private int message_length;

	private int message_done;

	/**
	 * Two-byte scratch for alert and ChangeCipherSpec bodies.
	 */
	private byte[] control = new byte[2];

	/**
	 * HMAC states keyed with the halves of the master secret, cached by prf and cleared by reset.
	 */
	CL3 h_md5;

	CL3 h_sha;

	static {
		for (int version = CL3.VERSION, i = 0; i < 7; ++i) {
			try {
				// If the ISO8859_1 encoding is unavailable, the catch below falls back to the
				// platform default encoding.
				prf_str[i] = new String[] { "client finished", "server finished",
					"client write key", "server write key", "master secret", "key expansion",
					"IV block" }[i].getBytes("ISO8859_1");
			} catch (Throwable exc) {
				prf_str[i] = new String[] { "client finished", "server finished",
					"client write key", "server write key", "master secret", "key expansion",
					"IV block" }[i].getBytes();
			}
		}
		Pad1 = new byte[64];
		Pad2 = new byte[64];
		for (int i = 0; i < 64; ++i) {
			Pad1[i] = 0x36;
			Pad2[i] = 0x5C;
		}

		cipherSuite = new int[] { 0x00000000, 0x82810101, 0x82810102, 0x82813111, 0x82810111,
				0x82810112, 0x82813121, 0x82810142, 0x82813132, 0x82810132, 0x82810152, 0x00043232,
				0x00040232, 0x00040252, 0x00033232, 0x00030232, 0x00030252, 0x00023332, 0x00020332,
				0x00020352, 0x00013332, 0x00010332, 0x00010352, 0x00003311, 0x00000311, 0x00003332,
				0x00000332, 0x00000352, 0x82814132, 0x00024332, 0x82814112, 0x00024312, 0x00020312,
				0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
				0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
				0x82810162, 0x00040262, 0x00030262, 0x00020362, 0x00010362, 0x00000362, 0x82810172,
				0x00040272, 0x00030272, 0x00020372, 0x00010372, 0x00000372 };
	}

	/**
	 * Maps the low byte of a suite code to a cipherSuite index: values below 98 index directly, 98
	 * to 253 drop by 70, and 254 and 255 drop by 245. For example, 0x62 (98) gives 28 and 0xFE
	 * gives 9.
	 */
	static int getCS(int cipher_suite) {
		if ((cipher_suite &= 0xFF) >= 98)
			cipher_suite -= (cipher_suite >= 254) ? 245 : 70;
		return cipherSuite[cipher_suite];
	}

	/**
	 * Binds this connection to a socket, starts the handshake through the subclass and returns
	 * only once the connection is OPEN or PLAIN; otherwise it throws.
	 */
	synchronized void install(SSLSocket sock, boolean keep_sock, int role, SSLContext context,
		boolean sync_mode) throws IOException, SSLException {
		this.context = context;
		this.sock = sock;
		this.corr = sock.corr;
		this.keep_sock = keep_sock;
		this.role = role;
		this.sync_mode = sync_mode;
		peer = sock.getInetAddress();
		// Each record layer gets one raw stream: out writes to the socket and in reads from it.
		out = new SSLRecordLayer(this, sock.getRawOutputStream(), null, sync_mode);
		in = new SSLRecordLayer(this, null, sock.getRawInputStream(), sync_mode);
		// A nonzero result from the subclass skips the wait and goes straight to the exception
		// path below.
		if (install(null) == 0) {
			// timeout[2] bounds the handshake; in async mode zero means waiting without limit, and
			// in sync mode it is passed to each receiveRecord call.
			int timeout = context.timeout[2];
			try {
				// In sync mode, the loop below reads records on this thread until receiveRecord
				// returns nonzero or the state leaves OPENING.
				if (!sync_mode) {
					waiting = true;
					if (timeout == 0)
						wait(); // wait for record layer notifications
					else
						wait(timeout);
					// A cleared flag means finished woke this thread and is itself blocked in
					// wait(), so it is released here.
					if (!waiting)
						notifyAll();
				}
				else {
					while (in.receiveRecord(timeout) == 0 && state == OPENING);
				}
			} catch (InterruptedException exc) {
			}
			if (state == OPEN || state == PLAIN) {
				if (state != OPEN)
					out.plain = true;
				// Restores the timeout configured on the socket before handing it back to the
				// caller.
				this.sock.setSoTimeout(this.sock.timeout);
				return;
			}
			else if (state == OPENING) {
				// Still opening after the wait means the handshake timed out; the socket is not
				// kept.
				this.keep_sock = false;
				close();
			}
		}
		SSLException exc;
		// Non-SSL exceptions are rethrown unchanged, and any checked exception is cast to
		// IOException.
		if (exception != null && !(exception instanceof SSLException)) {
			if (exception instanceof RuntimeException)
				throw (RuntimeException) exception;
			else
				throw (IOException) exception;
		}
		// Without a recorded exception, code 4 is used after a non-graceful terminate (error 1),
		// and 3 otherwise.
		if (exception == null)
			exc = new SSLException((error == 1) ? 4 : 3, 0, null);
		else
			exc = (SSLException) exception;
		exc.peer = peer;
		exc.correlator = corr;
		throw exc;
	}

	synchronized SSLSession getSession() {
		return validSession;
	}

	/**
	 * Uninstalls the session, closes output and marks CLOSED; in async mode it wakes any thread
	 * waiting in install or close.
	 */
	private void terminate(boolean graceful) {
		if (session != null)
			SSLSession.uninstall(session, this, graceful);
		out.close();
		if (!graceful)
			error = 1;
		state = CLOSED;
		if (sock != null) {
			try {
				// The socket is kept only if keep_sock was requested and no error or exception
				// occurred.
				sock.uninstall(keep_sock && error == 0 && exception == null);
			} catch (Exception exc) {
			}
			sock = null;
		}
		if (!sync_mode)
			notifyAll();
	}

	/**
	 * Closes a connection that is still open when collected, without keeping its socket.
	 */
	protected void finalize() {
		if (state != CLOSED) {
			try {
				keep_sock = false;
				close();
			} catch (Exception exc) {
			}
		}
	}

	/**
	 * Appends len bytes from buf to the handshake log, or only reserves them when buf is null, and
	 * returns their start offset. When room runs short, the log grows to old capacity + len +
	 * 4096; for example, an empty log with len 100 becomes 4196 bytes and returns 0. Callers must
	 * re-read handshake afterwards, because the array may be replaced.
	 */
	final int reg(byte[] buf, int off, int len) {
		int reged = handshake_off;
		int hlen = (handshake == null) ? 0 : handshake.length;
		if (hlen - handshake_off < len) {
			byte[] reg = new byte[hlen + len + 4096];
			if (hlen != 0)
				System.arraycopy(handshake, 0, reg, 0, handshake_off);
			handshake = reg;
		}
		if (buf != null)
			System.arraycopy(buf, off, handshake, handshake_off, len);
		handshake_off += len;
		return reged;
	}

	/**
	 * Computes the SSL 3.0 style hash over the log, optionally followed by a sender magic. Flag 16
	 * prepends 16 bytes of MD5 to the 20 bytes of SHA-1. Flag 256 returns a site_cert signature
	 * instead of the hash bytes.
	 */
	final byte[] handshakeHash(byte[] magic, byte[] buf, int off, int flags) {
		byte[] ret, ctx, md;
		int reged, finish, hm_size = flags & 16; // ret: md5|sha
		if (buf != null || (flags & (256 + 16)) == 256)
			ret = buf;
		else
			ret = new byte[off + hm_size + 20];
		// ctx holds the outer MD5 input: master secret, 48 pad bytes and a 16-byte slot at 96. The
		// inner SHA-1 later lands at 88, making the outer SHA-1 input master + 40 pad bytes + 20
		// hash bytes = 108.
		System.arraycopy(session.master_secret, 0, ctx = new byte[112], 0, 48);
		System.arraycopy(Pad2, 0, ctx, 48, 48);
		// Reserves 100 bytes past the log for magic(4), master(48) and pad(48); handshake_off is
		// restored at the end, so the log is unchanged.
		reged = reg(null, 0, 100);
		// With magic, finish = reged + 100 and the secret starts at reged + 4; without magic,
		// finish = reged + 96 and the secret starts at reged.
		if (magic != null) {
			System.arraycopy(magic, 0, handshake, (finish = reged), 4); // finish hash
			finish = handshake_off;
		}
		else
			finish = handshake_off - 4;
		System.arraycopy(session.master_secret, 0, handshake, finish - 96, 48);
		System.arraycopy(Pad1, 0, handshake, finish - 48, 48);
		if (hm_size != 0) {
			// The outer MD5 must run before the inner SHA-1 below overwrites ctx from byte 88.
			CL3.md5(null, handshake, 0, finish, ctx, 96);
			CL3.md5(null, ctx, 0, 112, ret, off); // finish hash of md5
		}
		// Stops 8 bytes earlier than MD5, because SHA-1 uses only 40 pad bytes.
		CL3.sha(null, handshake, 0, finish - 8, ctx, 88);
		handshake_off = reged;
		if (hm_size != 0 || (flags & 256) == 0)
			CL3.sha(null, ctx, 0, 108, ret, off + hm_size); // finish hash of sha
		// In signature mode, the 36-byte MD5+SHA-1 value is signed as PLAIN; without MD5, the
		// 108-byte outer SHA-1 input is passed for SHA1 signing.
		if ((flags & 256) == 0)
			return ret;
		else if (hm_size != 0)
			return session.site_cert.generateSignature(ret, 0, 36, SSLCert.PLAIN);
		else
			return session.site_cert.generateSignature(ctx, 0, 108, SSLCert.SHA1);
	}

	/**
	 * Clears randoms, derived secrets, the log and the cached HMAC states, so nothing from an
	 * earlier handshake is reused.
	 */
	final void reset() {
		random[0] = null;
		mac[0] = null;
		key[0] = null;
		iv[0] = null;
		random[1] = null;
		mac[1] = null;
		key[1] = null;
		iv[1] = null;
		handshake = null;
		handshake_off = 0;
		h_md5 = null;
		h_sha = null;
		finished_done = false;
	}

	final void helloRandom() {
		// Big-endian seconds since the epoch fill the first 4 bytes; rng fills the remaining 28.
		CL3.msbf4((int) (System.currentTimeMillis() / 1000), random[role] = new byte[32], 0);
		CL3.rng(null, random[role], 4, 28);
	}

	/**
	 * Stores the peer random as 32 bytes: longer input keeps its last 32 bytes, and shorter input
	 * is right-aligned after zeros (16 bytes land at 16..31).
	 */
	final void peerRandom(byte[] buf, int off, int len) {
		if (len > 32) {
			off += len - 32;
			len = 32;
		}
		System.arraycopy(buf, off, random[role ^ 1] = new byte[32], 32 - len, len);
	}

	/**
	 * Returns len derived bytes at offset off in a len + off array, leaving the first off bytes
	 * zero for a message header. The false branch follows SSL 3.0 and ignores label; the true
	 * branch is TLS P_MD5 XOR P_SHA1 over prf_str[label].
	 */
	final byte[] prf(byte[] secret, int label, byte[] seed1, byte[] seed2, int len, int off,
		boolean version) {
		byte[] out = new byte[len + off];
		// Block i is MD5(secret + SHA-1(L + secret + seed1 + seed2)), where L is i+1 copies of
		// 'A'+i; both seeds must be 32 bytes.
		if (!version) {
			byte[] buf;
			int outp = off;
			off += len; // end of output
			// One label byte is reserved per 16-byte block, and labels are written backward so
			// they end just before the secret; len 48 at off 0 gives labels A, BB and CCC.
			int seed1_len = (off + 15) / 16;
			int seed2_off = seed1_len + secret.length + 64;
			buf = new byte[seed2_off + secret.length + 20];
			System.arraycopy(secret, 0, buf, seed1_len, secret.length);
			System.arraycopy(secret, 0, buf, seed2_off, secret.length);
			System.arraycopy(seed1, 0, buf, seed1_len + secret.length, 32);
			System.arraycopy(seed2, 0, buf, seed1_len + secret.length + 32, 32);
			for (int pns = 0; ; ++pns) {
				for (int i = 0; ; ++i) {
					buf[seed1_len - 1 - i] = (byte) (0x41 + pns);
					if (i >= pns)
						break;
				}
				CL3.sha(null, buf, seed1_len - 1 - pns, seed2_off - (seed1_len - 1 - pns), buf,
					seed2_off + secret.length);
				// Full blocks go straight into out; a final partial block is hashed into scratch
				// and only the remaining bytes are copied.
				if (off - outp >= 16) {
					CL3.md5(null, buf, seed2_off, buf.length - seed2_off, out, outp);
					if ((outp += 16) == off)
						break;
				}
				else {
					CL3.md5(null, buf, seed2_off, buf.length - seed2_off, buf,
						seed2_off + secret.length);
					for (int i = 0;; ++i) {
						out[outp] = buf[seed2_off + secret.length + i];
						if (++outp == off)
							break;
						else if (i == 15)
							break;
					}
					if (outp == off)
						break;
				}
			}
			return out;
		}
		else {
			byte[] buf;
			// Layout: SHA-1 output at 0..20, SHA-1 A(i) at 20..40, MD5 A(i) at 24..40 (safe
			// because the MD5 pass ends first), label + seed from 40, then blen bytes of P_MD5
			// output, where blen is len rounded up to 16.
			int blen = (len + 15) & ~0xF;
			int outp, hmac_len, ret_len;
			CL3 md5 = null, sha = null;
			outp = prf_str[label].length;
			hmac_len = outp + 40;
			if (seed1 != null) {
				buf = new byte[hmac_len + blen + seed1.length + seed2.length];
				System.arraycopy(seed1, 0, buf, hmac_len, seed1.length);
				System.arraycopy(seed2, 0, buf, hmac_len + seed1.length, seed2.length);
			}
			else {
				buf = new byte[hmac_len + blen + 36];
				// A null seed means the seed is the 36-byte MD5+SHA-1 of the handshake log, as
				// Finished requires.
				CL3.md5sha(null, handshake, 0, handshake_off, buf, hmac_len);
			}
			ret_len = buf.length - blen;
			System.arraycopy(prf_str[label], 0, buf, 40, outp);
			hmac_len = ret_len - 40;
			if (secret == null) {
				// A null secret keys both HMACs from the label with offset and length zero.
				md5 = CL3.hmacInit(null, CL3.MD5, prf_str[label], 0, 0);
				sha = CL3.hmacInit(null, CL3.SHA, prf_str[label], 0, 0);
			}
			else if (secret == session.master_secret && h_md5 != null) {
				md5 = h_md5;
				sha = h_sha;
			}
			else {
				// MD5 takes the first half and SHA-1 the last; odd lengths share the middle byte.
				// For example, 48 splits into 0..23 and 24..47, and 5 into 0..2 and 2..4.
				int half = (secret.length + 1) / 2;
				md5 = CL3.hmacInit(null, CL3.MD5, secret, 0, half);
				sha = CL3.hmacInit(null, CL3.SHA, secret, secret.length - half, half);
				if (secret == session.master_secret) {
					h_md5 = md5;
					h_sha = sha;
				}
			}
			// P_MD5 fills the whole output area first, 16 bytes per round.
			CL3.hmac(md5, buf, 40, hmac_len, buf, 24); // A(md5)
			for (;;) {
				CL3.hmac(md5, buf, 24, 16 + hmac_len, buf, ret_len);
				if ((ret_len += 16) >= buf.length)
					break;
				CL3.hmac(md5, buf, 24, 16, buf, 24); // A(n+1)
			}
			ret_len = hmac_len + 40;
			// P_SHA1 then produces 20 bytes per round and XORs them with the stored P_MD5 stream,
			// stopping at exactly len bytes.
			CL3.hmac(sha, buf, 40, hmac_len, buf, 20); // A(sha)
			for (int i = 0;;) {
				CL3.hmac(sha, buf, 20, 20 + hmac_len, buf, 0);
				do {
					out[off + i] = (byte) (buf[ret_len + i] ^ buf[i % 20]);
					if (++i == len)
						return out;
				} while (i % 20 != 0);
				CL3.hmac(sha, buf, 20, 20, buf, 20); // A(n+1)
			}
		}
	}

	/**
	 * Hashes client random + server random + params (64 + length bytes). With the flag set, MD5
	 * goes at out_off and SHA-1 at out_off + 16; with it clear, only SHA-1 is written at out_off.
	 */
	final byte[] paramHash(byte[] params, int off, int length, byte[] out, int out_off, boolean sha) {
		byte[] buf;
		int pos = out_off + (sha ? 16 : 0);
		if (out == null)
			out = new byte[pos + 20];
		buf = new byte[64 + length];
		System.arraycopy(random[0], 0, buf, 0, 32);
		System.arraycopy(random[1], 0, buf, 32, 32);
		System.arraycopy(params, off, buf, 64, length);
		if (sha)
			CL3.md5(null, buf, 0, buf.length, out, out_off);
		CL3.sha(null, buf, 0, buf.length, out, pos);
		return out;
	}

	/**
	 * Expands the master secret with label 5 (random[1] before random[0]) into two MAC secrets of
	 * hlen, two key-material chunks of len3 and two IVs of len2. len1 is the final key length, and
	 * export suites expand len3 bytes to len1. For example, word 0x82810132 gives hlen 20, len1 =
	 * len3 = 8, len2 = 8 and no export, so the block is 2*(20+8) + 16 = 72 bytes.
	 */
	final void update() {
		int len1, len2, len3, hlen, iv_off, outp = 0;
		int cs = getCS(session.cipher_suite);
		byte[] buf, iv_buf, key_expansion;
		boolean export = ((cs & 0x00006000) != 0), version;
		// Low nibble 1 selects a 16-byte MAC secret; any other value selects 20.
		hlen = ((cs & 0x0F) == 1) ? 16 : 20;
		switch (cs & 0xF0) {
			case 0x30:
			len1 = 8;
			len3 = ((cs & 0x00002000) != 0) ? 5 : 8;
			len2 = 8;
			break;
			case 0x50:
			len3 = 24;
			len1 = len3;
			len2 = 8;
			break;
			case 0x60:
			len2 = 16;
			len1 = 16;
			len3 = 16;
			break;
			default:
			if ((cs & 0xF0) >= 0x70) {
				len2 = 16;
				len1 = 32;
				len3 = 32;
				break;
			}
			// Other nonzero layouts take 16 material bytes, or 5 or 7 for export, a 16-byte key,
			// and an 8-byte IV only above 0x10.
			if ((cs & 0xF0) != 0) {
				if (export)
					len3 = ((cs & 0x00004000) == 0) ? 5 : 7;
				else
					len3 = 16;
				len1 = 16;
				len2 = ((cs & 0xF0) > 0x10) ? 8 : 0;
				break;
			}
			len3 = 0;
			len1 = len3;
			len2 = len3;
		}
		// IVs follow the MAC secrets and keys in the key block
		iv_off = 2 * (hlen + len3);
		// Suite codes whose second byte is 0xFE also take this derivation, whatever the negotiated
		// version.
		version = this.version == SSLSession.SSL_V_31 || (session.cipher_suite & 0xFF00) == 0xFE00; // TLS
		iv_buf = buf = prf(session.master_secret, 5, random[1], random[0], iv_off + 2 * len2, 0, version);
		for (int i = 0; i < 2; ++i) {
			System.arraycopy(buf, outp, mac[i] = new byte[hlen], 0, hlen);
			outp += hlen;
		}
		if (len3 != 0) {
			key_expansion = null;
			if (export)
				key_expansion = new byte[len3 + (version ? 0 : 64)];
			for (int i = 0; i < 2; ++i) {
				key[i] = new byte[len1];
				System.arraycopy(buf, outp, (export) ? key_expansion : key[i], 0, len3);
				outp += len3;
				if (export) {
					// The TLS PRF uses the write-key labels (2 + i); SSL 3.0 uses MD5 of material
					// + random[i] + random[i ^ 1], computed into the start of the key block, whose
					// MAC secrets are already copied.
					if (version)
						key[i] = prf(key_expansion, i + 2, random[0], random[1], len1, 0, true);
					else {
						System.arraycopy(random[i], 0, key_expansion, len3, 32);
						System.arraycopy(random[i ^ 1], 0, key_expansion, len3 + 32, 32);
						CL3.md5(null, key_expansion, 0, key_expansion.length, buf, 0);
						System.arraycopy(buf, 0, key[i], 0, len1);
					}
				}
				if (len2 != 0) {
					if (export) {
						if (version) {
							// TLS export computes one IV block of 2*len2 from a null secret on the
							// first pass, and each side takes its len2 slice from it.
							if (i == 0) {
								iv_off = 0;
								iv_buf = prf(null, 6, random[0], random[1], 2 * len2, 0, true);
							}
						}
						else {
							// SSL 3.0 export IV is the MD5 of the two randoms stored after the key
							// material, in this side's order.
							CL3.md5(null, key_expansion, len3, 64, iv_buf, 0); // iv
							iv_off = 0;
						}
					}
					System.arraycopy(iv_buf, iv_off, iv[i] = new byte[len2], 0, len2);
					iv_off += len2;
				}
			}
		}
	}

	/**
	 * Handles one SSL 2.0 record and returns 0 while the handshake continues, or -1 after
	 * terminating. On the client side, a record starting with 0 is an error message whose code
	 * maps to 40 + code/2 (code 4 gives 42).
	 */
	final synchronized int handleHandshakeV2(byte[] buf, int off, int len) {
		if (state == CLOSED)
			return -1;
		// Stays 10 when no handshake step runs because the role or state does not allow it.
		int error = 10;
		try {
			if (role != SSLSession.CLIENT && state == OPENING
				&& (error = handshake(buf, buf[off], off, len, 0)) == 0)
				return 0;
		} catch (Throwable t) {
			error = 47;
		}
		if (role == SSLSession.CLIENT && context.SSLv20) {
			error = -1;
			if (state == OPENING)
				if (buf[off] == 0) {
					len = 40 + CL3.msbf2(buf, off + 1) / 2;
					exception = new SSLException(2, len, null);
				}
				else if ((error = handshake(buf, buf[off], off, len, 0)) == 0)
					return 0;
			// sendAlertV2 returns -1, so no SSL 3.0 alert follows an SSL 2.0 one.
			if (error > 0)
				error = sendAlertV2(2, error);
		}
		if (error > 0)
			sendAlert(2, error);
		terminate(false);
		return -1;
	}

	/**
	 * Consumes av_bytes of a record at p, reassembling messages across records and dispatching
	 * each complete one, possibly several per record. Returns 0 when the record is used up, the
	 * type while a message is incomplete, -2 after close_notify, and -1 after a failure, which
	 * terminates the connection.
	 */
	final synchronized int handleData(int type, byte[] record, int p, int av_bytes) {
		int error = -1;
		byte[] buf;
		try {
			for (;;) {
				int start;
				if (av_bytes <= 0)
					return 0;
				else if (message == null) {
					message = record;
					if (type == 0x14) {
						message_length = 1; // ChangeCipherSpec is 1 byte long
					}
					else if (type == 0x15) {
						message_length = 2; // Alert is 2 bytes long
					}
					else if (type == 0x16) {
						// The body length is read from the 3-byte header only when the whole
						// header is present; otherwise the branch at 583 completes it.
						message_length = 4; // Handshake Header is 4 bytes long
						if (av_bytes >= 4)
							message_length += CL3.msbf(record, p + 1, 3);
					}

					// For example, a header announcing 1000 body bytes with 300 bytes available
					// creates a 1004-byte buffer, sets message_done to 300 and returns 0x16.
					if (message_length > av_bytes) {
						message = new byte[message_length];
						System.arraycopy(record, p, message, 0, av_bytes);
						message_done = av_bytes;
						return type;
					}

					start = p;
					p += message_length;
					av_bytes -= message_length;
				}
				else {
					// The handshake header itself was split; it is completed first so the buffer
					// can grow to the full length.
					if (type == 0x16 && message_done < 4) {
						int l;
						if ((l = 4 - message_done) > av_bytes)
							l = av_bytes;
						System.arraycopy(record, p, message, message_done, l);
						message_done += l;
						if (message_done < 4)
							return type;
						p += l;
						av_bytes -= l;
						message_length += CL3.msbf(message, 1, 3);
						buf = new byte[message_length];
						System.arraycopy(message, 0, buf, 0, message_done);
						message = buf;
					}

					int l;
					if ((l = message_length - message_done) > av_bytes)
						l = av_bytes;
					System.arraycopy(record, p, message, message_done, l);
					message_done += l;
					if (message_done < message_length)
						return type;
					p += l;
					av_bytes -= l;
					// message[0 .. message_length] carries a complete message
					start = 0;
				}
				// p, av_bytes adjusted
				record = message;
				message = null;

				if (state == CLOSED)
					return -1;
				else if (type == 0x16) {
					// A zero result continues with the next message in the same record.
					if (state != CLOSING && (error = handshake(record, record[start], start, message_length, 3)) == 0)
						continue;
					else
						break;
				}
				else if (type == 0x14) {
					if (state != CLOSING) {
						if (record[start] == 1) {
							// Outside CHANGE_CS the message is unexpected (10), and a body other
							// than 1 gives 47.
							if ((handshake_state & CHANGE_CS) != 0) {
								int peer_role = role ^ 1;
								in.update(mac[peer_role], key[peer_role], iv[peer_role]);
								handshake_state = FINISHED;
								continue;
							}
							else
								error = 10;
						}
						else
							error = 47;
					}
					break;
				}
				else if (type == 0x15) {
					byte level, description;
					if ((level = record[start]) != 1 && level != 2) {
						error = 47;
						break;
					}
					// Answers a warning close_notify with its own unless already closing or policy
					// bit 1 is set.
					if ((description = record[start + 1]) == 0) {
						if (level == 1 && state != CLOSING && (policy & 1) == 0)
							sendAlert(1, 0);
						terminate(true);
						return -2;
					}
					if (state != CLOSING) {
						if (level == 1) {
							if (version == SSLSession.SSL_V_31) {
								if (description == 90) // user canceled
									continue;
								else if (description == 100) { // no renegotiation
									error = 40;
									break;
								}
							}
							// Warnings 42 to 46 go to the subclass; under SSL 3.0 the lower bound
							// is 42 - role, so role 1 also accepts 41.
							if (description >= ((version == SSLSession.SSL_V_30) ? 42 - role : 42) && description <= 46) {
								if ((error = alert(level, description)) == 0)
									continue;
								else
									break;
							}
							else {
								error = 47;
								break;
							}
						}
						else if (exception == null)
							exception = new SSLException(2, description, null);
					}
					break;
				}
				else
					break;
			}
		} catch (Throwable t) {
			error = 47;
		}
		// The sendAlert result is ignored, and -1 is returned.
		if (error > 0) {
			sendAlert(2, error);
			error = -1;
		}
		terminate(false);
		return error;
	}

	/**
	 * Handles failures reported by the record layer. Type -2 while OPEN or CLOSING is a graceful
	 * end returning -2. A positive type is an alert code, recorded as an exception under SSL 2.0
	 * and sent as a fatal alert otherwise.
	 */
	final synchronized int handleException(int type, Exception exc) {
		if (state == CLOSED)
			return -1;
		if (type == -2) {
			if (state == OPEN || state == CLOSING) {
				terminate(true);
				return -2;
			}
		}
		else if (type > 0 && state != CLOSING) {
			if (version == SSLSession.SSL_V_20)
				exception = new SSLException(1, type, null);
			else
				sendAlert(2, type);
		}
		if (exception == null && exc != null) {
			exception = exc;
			// Type -1 while OPEN or CLOSING ends gracefully, but the exception is still kept.
			if (type == -1 && (state == CLOSING || state == OPEN)) {
				terminate(true);
				return -1;
			}
		}
		terminate(false);
		return -1;
	}

	abstract int alert(int level, int error);

	abstract int handshake(byte[] buf, byte cmd, int off, int len, int flags);

	abstract int install(SSLContext context);

	/**
	 * buf at p holds a 4-byte header and a 3-byte list length, which must equal av_bytes - 7. An
	 * empty list is accepted only on a TLS server through handleNoPeerAuthentication; other empty
	 * lists reach 47 at the end.
	 */
	final int certificate(byte[] buf, int p, int av_bytes) {
		int len = av_bytes - 7;
		if (len < 0 || CL3.msbf(buf, p + 4, 3) != len)
			return 47;
		if (len == 0 && version == SSLSession.SSL_V_31 && role != SSLSession.CLIENT) {
			try {
				if (context.handleNoPeerAuthentication(corr))
					return 0;
			} catch (Exception exc) {
				exception = exc;
			}
			return 40;
		}
		p += 7;
		SSLCert peer_cert = null, signer = null;
		// The first entry is the peer certificate, and each later one is checked with validates
		// against the one before it. Once the list is used up exactly, context.verify decides; 1
		// or 2 leftover bytes give 47.
		while (len >= 3) {
			try {
				int cert_len = CL3.msbf(buf, p, 3);
				p += 3;
				if (cert_len <= 0)
					return 47;
				len -= 3;
				if (len < cert_len)
					return 47;
				byte[] x509;
				System.arraycopy(buf, p, x509 = new byte[cert_len], 0, cert_len);
				SSLCert cert = new SSLCert(x509, null, null);
				if (peer_cert == null)
					peer_cert = cert;
				else
					cert.validates(signer, true);
				signer = cert;
				p += cert_len;
				if ((len -= cert_len) != 0)
					continue;
				if (context.verify(corr, peer_cert, role != SSLSession.CLIENT)) {
					session.peer_cert = peer_cert;
					return 0;
				}
				return version == SSLSession.SSL_V_31 ? 48 : 46;
			} catch (SSLRuntimeException exc) {
				exception = exc;
				if (exc.reason == SSLRuntimeException.CERT_INVALID || exc.reason == SSLRuntimeException.CERT_EXPIRED)
					return 45;
				else if (exc.reason == SSLRuntimeException.CERT_REVOKED)
					return 44;
				else if (exc.reason == SSLRuntimeException.CERT_UNSUPPORTED)
					return 43;
			} catch (Exception exc) {
				exception = exc;
			}
			return 42;
		}
		return 47;
	}

	/**
	 * The expected value is computed from the log before this message is added, because the peer
	 * hashed only earlier messages. TLS expects 12 PRF bytes under the peer's label (role ^ 1);
	 * SSL 3.0 expects 36 bytes hashed with the peer's sender magic.
	 */
	final int finished(byte[] buf, int p, int av_bytes) {
		int len0 = av_bytes - 4;
		byte[] buf0;
		if (version == SSLSession.SSL_V_31) {
			if (len0 != 12)
				return 50; // DECODE_ERROR
			else
				buf0 = prf(session.master_secret, role ^ 1, null, null, 12, 0, true);
		}
		else {
			if (len0 != 36)
				return 47; // illegal_parameter
			else
				buf0 = handshakeHash(senderMagic[role ^ 1], null, 0, 16);
		}
		if (!CL3.cmp(buf, p + 4, buf0, 0, len0))
			return (version == SSLSession.SSL_V_31) ? 51 : 40;
		// If this side has not sent its Finished yet, the peer's Finished is logged first, so the
		// reply's hash covers it.
		if (!finished_done) {
			reg(buf, p, av_bytes);
			if (sendFinished(false) != 0)
				return -1;
		}

		try {
			if (context.handleConnection(corr, validSession = session, session.master_secret))
				state = OPEN;
			else
				return 40;
		} catch (Exception exc) {
			exception = exc;
			return 40;
		}
		// Input gets timeout[0] as its read timeout.
		out.enable(0);
		in.enable(context.timeout[0]);
		// Wakes install, then waits until install notifies back, so the installer has seen OPEN
		// before this thread continues.
		if (!sync_mode && waiting) {
			notifyAll(); // from in thread
			waiting = false;
			try {
				wait();
			} catch (InterruptedException exc) {
			}
		}
		return 0;
	}

	/**
	 * Sends nothing under SSL 2.0. A fatal alert wraps the current non-SSL exception as its cause.
	 * A failed close_notify write is ignored. Returns -1 for fatal alerts and 0 for warnings.
	 */
	final int sendAlert(int level, int description) {
		if (version == SSLSession.SSL_V_20)
			return -1;
		if ((control[0] = (byte) level) == 2 && !(exception instanceof SSLException))
			exception = new SSLException(1, description, exception);
		control[1] = (byte) description;
		try {
			out.write(0x15, control, 0, 2, 2);
		} catch (Exception exc) {
			if (description != 0) { // close_notify
				if (exception == null)
					exception = exc;
				return -1;
			}
		}
		return (level == 2) ? -1 : 0;
	}

	/**
	 * Writes the type and 3-byte length into the 4 bytes at off, which callers reserve; len
	 * excludes them. Write timeouts retry without limit, and other IOExceptions are recorded and
	 * return -1.
	 */
	final int sendHandshake(int hmessage, byte[] buf, int off, int len, boolean buffered) {
		buf[off] = (byte) hmessage;
		CL3.msbf(len, buf, off + 1, 3);
		for (;;) {
			try {
				out.write(0x16, buf, off, len + 4, (buffered) ? 2 : 0);
				return 0;
			} catch (InterruptedIOException i) {
			} catch (IOException exc) {
				if (exception == null)
					exception = exc;
				return -1;
			}
		}
	}

	/**
	 * ChangeCipherSpec is written before output switches to this side's keys, so the Finished
	 * after it uses the new keys. The Finished body starts at offset 4, leaving room for the
	 * header.
	 */
	final int sendFinished(boolean reg) {
		byte[] buf;
		int len;
		control[0] = 0x01;
		try {
			out.write(0x14, control, 0, 1, 1); // ChangeCipherSpec
		} catch (Exception exc) {
			if (exception == null)
				exception = exc;
			return -1;
		}
		out.update(mac[this.role], key[this.role], iv[this.role]);
		if (version == SSLSession.SSL_V_31) {
			buf = prf(session.master_secret, this.role, null, null, (len = 12), 4, true);
		}
		else {
			buf = handshakeHash(senderMagic[this.role], null, 4, 16);
			len = 36;
		}
		if (sendHandshake(0x14, buf, 0, len, true) != 0)
			return -1;
		// Logging this Finished lets finished verify the peer's later Finished over a log that
		// includes it.
		if (reg)
			reg(buf, 0, len + 4);
		finished_done = true;
		return 0;
	}

	/**
	 * Builds the Certificate message directly inside the reserved log space, so it is logged as it
	 * is sent. chainLength must count each certificate plus its 3-byte prefix, because the loop
	 * stops at that end. For example, one 1000-byte certificate gives chainLength 1003, reserves
	 * 1010 bytes and sends a 1006-byte body.
	 */
	final int sendCertificate() {
		byte[] buf;
		int reged, off;
		SSLCert cert = session.site_cert;
		try {
			int chain_len = cert.chainLength(), l;
			off = reged = reg(null, 0, 7 + chain_len);
			off += 4;
			CL3.msbf(chain_len, buf = handshake, off, 3);
			chain_len += (off += 3);
			do {
				CL3.msbf((l = cert.x509.length), buf, off, 3);
				System.arraycopy(cert.x509, 0, buf, off + 3, l);
				off += 3 + l;
				cert = cert.signer;
			} while (off < chain_len);
			return sendHandshake(0x0B, buf, reged, chain_len - reged - 4, false);
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Stops input and terminates if needed. A positive error throws a handshake failure, a
	 * negative one throws the recorded IOException or "socket closed", and zero becomes -1 so
	 * later calls throw.
	 */
	void closeIn(boolean graceful) throws IOException {
		in.terminate();
		if (state != CLOSED)
			terminate(graceful);
		if (error != 0)
			throw (error > 0) ? new SocketException("SSL handshake failure")
				: ((exception instanceof IOException) ? (IOException) exception
					: new SocketException("socket closed"));
		else
			error = -1;
	}

	/**
	 * OPEN sends a warning close_notify; OPENING sends a fatal alert and counts as non-graceful.
	 */
	void close() throws IOException {
		boolean graceful = true;
		synchronized (this) {
			if (state == OPEN) {
				if ((policy & 1) == 0)
					sendAlert(1, 0); // close_notify
			}
			else if (state == OPENING) {
				graceful = false;
				if ((policy & 1) == 0)
					sendAlert(2, 0);
			}
			else if (state == CLOSED) {
				if (error == 0 && exception == null)
					error = -1;
				return;
			}
			if (state != CLOSING) {
				state = CLOSING;
				in.closing = true;
				out.close();
				if (!sync_mode)
					notifyAll();
				else if (!keep_sock || error != 0) {
					try {
						sock.uninstall(false);
					} catch (IOException x) {
					}
					sock = null;
				}
			}
			if (sync_mode && (!keep_sock || error != 0)) {
				closeIn(graceful);
				return;
			}
		}
		// wait for close_notify from other
		synchronized (in) {
			synchronized (this) {
				// Async mode waits 3 s per pass while CLOSING; sync mode reads with a 3 s timeout,
				// where -2 means close_notify arrived and resets error to 0.
				while (keep_sock && error == 0 && state == CLOSING) {
					in.closing = false;
					try {
						if (!sync_mode) {
							wait(3000);
							continue;
						}
						sock.setSoTimeout(3000);
						if ((error = in.receiveRecord(3000)) != -2)
							continue;
						error = 0; // a clean close_notify
					} catch (InterruptedException exc) {
					}
					break;
				}
				closeIn(graceful);
			}
		}
	}

	synchronized OutputStream getOutputStream() throws IOException {
		if (state != CLOSED && out.ssl_out != null)
			return out.ssl_out;
		else
			throw new SocketException("Socket closed");
	}

	synchronized InputStream getInputStream() throws IOException {
		// Also refuses the input stream once in.data_error is -1.
		if (state != CLOSED && in.ssl_in != null && in.data_error != -1)
			return in.ssl_in;
		else
			throw new SocketException("Socket closed");
	}

	/**
	 * SSL 2.0 counterpart of sendHandshake, with the same retry on write timeouts.
	 */
	final int sendHandshakeV2(byte[] buf, int off, int len, boolean buffered) {
		for (;;) {
			try {
				out.writeV2(buf, off, len, (buffered) ? 2 : 0);
				return 0;
			} catch (InterruptedIOException i) {
			} catch (IOException exc) {
				if (exception == null)
					exception = exc;
				return -1;
			}
		}
	}

	/**
	 * Sends a 5-byte SSL 2.0 error record, with byte 0 zero and a 2-byte code at 3. A fatal level
	 * records the code as 40 + code/2, the mapping handleHandshakeV2 applies on receipt.
	 */
	final int sendAlertV2(int level, int description) {
		if (level == 2 && !(exception instanceof SSLException))
			exception = new SSLException(1, 40 + description / 2, exception);
		byte[] buf = new byte[5];
		CL3.msbf2(description, buf, 3);
		try {
			out.writeV2(buf, 0, 5, 2);
		} catch (Exception exc) {
			if (exception == null)
				exception = exc;
			return -1;
		}
		return (level == 2) ? -1 : 0;
	}

	/**
	 * Computes the shared secret in a buffer of the key size and strips leading zero bytes; for
	 * example, a 128-byte result starting with one zero becomes 127 bytes.
	 */
	byte[] dh(CL3 key_exchange, byte[] peer_key, int off, int len) {
		byte[] master_secret;
		int	secret_len = CL3.dh(key_exchange, peer_key, off, len, master_secret = new byte[CL3.getSize(key_exchange)], 0);
		if (secret_len == master_secret.length && master_secret[0] != 0)
			return master_secret;
		int non_zero;
		for (non_zero = 0; master_secret[non_zero] == 0; ++non_zero);
		System.arraycopy(master_secret, non_zero, master_secret = new byte[secret_len - non_zero], 0, secret_len - non_zero);
		return master_secret;
	}

}
