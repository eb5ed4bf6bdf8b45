/*
 * Frames, protects and unframes SSL 2.0, SSL 3.0 and TLS 1.0 records over a raw stream. Each
 * instance serves one direction: role 0 reads from an InputStream and role 1 writes to an
 * OutputStream. Outgoing bytes collect in a shared buffer behind a 5-byte header slot at HEAD,
 * then receive a MAC and bulk encryption before the whole record is written. Incoming records come
 * from receiveRecord, called either by a daemon thread (run) that hands each record to read()
 * through wait/notifyAll, or directly from read/available when sync is set. Handshake records go
 * to the SSLConnection, and update/updateV2 install fresh keys and reset the sequence number.
 */
package com.ibm.hod5sslight;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;

	/**
	 * The buffer layout depends on DATA being HEAD plus 5. The bytes below HEAD are scratch space
	 * for MAC input, so computeMac can hash prefix and payload as one contiguous range ending
	 * where the payload starts.
	 */
	final class SSLRecordLayer
		implements Runnable
	{
		static {int i = CL3.VERSION;}

		// Constants:
		static final int
		DATA_OUT_L  = 8 * 1024,
		HEAD = 72,        // offset of the record header in the buffer
		DATA = (HEAD + 5); // offset of the record payload in the buffer

		// Fields:
		private int data_start = DATA;
		/**
		 * Capacity of the payload region. It grows once, to 18432 for SSL 3/TLS records or 33792
		 * for SSL 2.0 records, and the DATA prefix is copied across so a header that was already
		 * read survives the growth.
		 */
		private int dataL = 10240;
		private byte[] data = new byte[10240 + DATA];
		/**
		 * Aliases data. Both are always replaced together, and plain reads set both to null once
		 * the buffered bytes are drained.
		 */
		private byte[] idata = data;
		/**
		 * Holds the SSL 3.0 outer pad, the inner digest and the computed MAC at offset 64. After
		 * updateV2 it is the SSL 2.0 secret array itself.
		 */
		private byte mac[] = new byte[84];

		int data_error;
		InterruptedIOException ioe;
		InputStream in, ssl_in;
		OutputStream out, ssl_out;
		SSLConnection conn;
		boolean closing, plain;
		boolean rcvAct; // receiver activated (in receiveRecord method)

		private Thread thread;

		private int cipher, hash, data_read, data_type, data_len,
		cm;
		private long time, seq;
		private CL3 key, macCtx1, macCtx2;
		private byte[] iv;

		private boolean header_done, reopen, enabled, term, sync;
		private int role;
		private SSLContext context;

		// Methods
		void computeMac(
				int len,
				byte out[],
				int pos,
				int content_type)
		{
			// The length lands at 75..76, just before the payload at DATA (77). For TLS the hashed
			// range is sequence (64..71), type (72), version (73..74) and length, so 64 + 13 = 77
			// and the data follows directly.
			CL3.msbf2(len, data, 75);
			if (conn.version == SSLSession.SSL_V_31) {
				// TLS 1.0: HMAC over sequence number, type, version, length and data
				data[73] = 3;
				data[74] = 1;
				data[72] = (byte) content_type;
				if ((int) (seq >>> 32) != 0) {
					CL3.msbf4((int) (seq >>> 32), data, 64);
				} else {
					data[64] = 0;
					data[65] = 0;
					data[66] = 0;
					data[67] = 0;
				}
				data[68] = (byte) (seq >>> 24);
				data[69] = (byte) (seq >>> 16);
				data[70] = (byte) (seq >>> 8);
				data[71] = (byte) seq;
				CL3.hmac(macCtx1, data, 64, len + 13, out, pos);
			} else {
				// SSL 3.0: inner and outer hash over sequence number, type, length and data
				data[74] = (byte) content_type;
				// SSL 3.0 uses no version bytes, so the sequence sits at 66..73 and the type at
				// 74, giving 11 bytes before the payload.
				if ((int) (seq >>> 32) != 0) {
					CL3.msbf4((int) (seq >>> 32), data, 66);
				} else {
					data[66] = 0;
					data[67] = 0;
					data[68] = 0;
					data[69] = 0;
				}
				data[70] = (byte) (seq >>> 24);
				data[71] = (byte) (seq >>> 16);
				data[72] = (byte) (seq >>> 8);
				data[73] = (byte) seq;
				if (hash == 16) {
					// macCtx1 was preloaded with the secret plus pad1 (64 bytes). The inner digest
					// goes to mac[64..79], and the outer hash runs over that digest from a context
					// preloaded with the secret plus pad2.
					CL3.md5(macCtx1, data, 66, len + 11, mac, 64);
					CL3.md5(macCtx2, mac, 64, 16, out, pos);
				} else {
					// The SHA inner context already hashed 64 bytes ending in four zero bytes,
					// which serve as the upper half of the sequence, so hashing resumes at offset
					// 70. The inner digest written to mac[60..79] follows secret (20) plus 40 pad2
					// bytes, and the outer hash covers all 80 bytes.
					CL3.sha(macCtx1, data, 70, len + 7, mac, 60);
					CL3.sha(macCtx2, mac, 0, 80, out, pos);
				}
			}
			// Each record consumes one sequence number, so computeMac must run exactly once per
			// record, in record order.
			seq++;
		} // computeMac

		private int bulkCipher(int dataL) throws SSLException {
			int dataLL;

			if (cipher == 16) { // RC4
				CL3.rc4(key, data, DATA, data, DATA, dataL);
				return dataL;
			}
			// Encrypting side. At least one padding byte is always added, each holding pad.
			// Example with 8-byte blocks: dataL 37 gives 40, so pad is 2 and three bytes of value
			// 2 are written. dataL 40 gives 48 with eight bytes of 7. With AES, 37 gives 48 and
			// pad 10.
			if (role != 0) {
				if (cipher >= 96) {
					// mask bits, so dataLL become AES block (16) aligned
					dataLL = (dataL + 16) & ~0xF;
				} else {
					// mask bits, so dataLL become 8 byte block aligned
					dataLL = (dataL + 8) & ~7;
				}
				int pad = dataLL - dataL - 1;
				do
				{
					data[DATA + dataL] = (byte) pad;
				}
				while (++dataL < dataLL);
				if (cipher == 48 || cipher == 80) {
					CL3.des(key, CL3.ENCRYPT, iv, 0, data, DATA, data, DATA, dataL);
				} else if (cipher >= 96) {
					CL3.aes(key, CL3.ENCRYPT, iv, 0, data, DATA, data, DATA, dataL);
				} else if (cipher == 32) {
					CL3.rc2(key, CL3.ENCRYPT, iv, 0, data, DATA, data, DATA, dataL);
				}
				return dataL;
			}
			if (cipher == 48 || cipher == 80) {
				CL3.des(key, CL3.DECRYPT, iv, 0, data, DATA, data, DATA, dataL);
			} else if (cipher >= 96) {
				CL3.aes(key, CL3.DECRYPT, iv, 0, data, DATA, data, DATA, dataL);
			} else if (cipher == 32) {
				CL3.rc2(key, CL3.DECRYPT, iv, 0, data, DATA, data, DATA, dataL);
			}
			// The last decrypted byte is the padding length. The result is the content length
			// minus that padding and the length byte itself.
			int lb = data[DATA + dataL - 1] & 0xFF;
			boolean padOk = lb < dataL;
			if (conn.version >= SSLSession.SSL_V_31) {
				// TLS: every padding byte must hold the padding length
				for (int i = 1; i <= lb && i < dataL; i++) {
					if ((data[DATA + dataL - 1 - i] & 0xFF) != lb) {
						padOk = false;
					}
				}
			}
			// a malformed padding is reported by the caller as a MAC failure
			return padOk ? dataL - lb - 1 : -1;
		}

		void update(byte write_MAC_secret[],
								byte write_key[],
								byte write_IV[]) {
			// The high nibble of cs selects the bulk cipher and the low nibble selects the MAC: 1
			// means MD5 (16 bytes), and anything else means SHA-1 (20 bytes).
			int i, l, cs = SSLConnection.getCS(conn.session.cipher_suite);

			if (key != null) {
				CL3.dispose(key);
			}

			if ( (cipher = cs & 0xF0) != 0) {
				l = write_key.length;
				if (cipher == 16) {
					key = CL3.rc4Key(write_key, 0, l);
				} else if (cipher >= 96) {
					key = CL3.aesKey(write_key, 0, l, 16);
				} else if (cipher == 48 || cipher == 80) {
					key = CL3.desKey(write_key, 0, l);
				} else if (cipher == 32) {
					key = CL3.rc2Key(write_key, 0, l, 8 * l);
				}
				// wipe the key material
				i = l;
				do
					write_key[--i] = 0;
				while (i > 0);
			}
			// The IV array is kept by reference and passed to every cipher call.
			iv = write_IV;
			hash = (cs & 0xF) == 1 ? 16 : 20; // MD5 or SHA-1 MAC length
			if (conn.version == SSLSession.SSL_V_31) {
				macCtx2 = null;
				macCtx1 =
				    (hash == 16)
					? CL3.hmacInit(null, CL3.MD5, write_MAC_secret, 0, 16)
					: CL3.hmacInit(null, CL3.SHA, write_MAC_secret, 0, 20)
					;
			} else {
			// Lays out the secret followed by 48 pad bytes in data[0..] and mac[0..], so the first
			// 64 bytes can be hashed once here and reused by every computeMac call.
			System.arraycopy(SSLConnection.Pad1, 0, data, hash, 48);
			System.arraycopy(SSLConnection.Pad2, 0, mac, hash, 48);

			i = 0;
			do {
				data[i] = mac[i] = write_MAC_secret[i];
				i++;
			} while (i < hash);
			if (hash == 16) {
				macCtx1 = CL3.md5Init(null);
				CL3.md5(macCtx1, data, 0, 64, null, 0);
				macCtx2 = CL3.md5Init(null);
				CL3.md5(macCtx2, mac, 0, 64, null, 0);
			} else {
				macCtx2 = CL3.shaInit(null);
				CL3.msbf4(0, data, 60);
				macCtx1 = CL3.shaInit(null);
				CL3.sha(macCtx1, data, 0, 64, null, 0);
			}
			}
			// New keys restart the sequence at zero.
			seq = 0;
		}

		/**
		 * Only the writer holds ssl_out. Once it is null, write throws "Socket closed".
		 */
		synchronized void close() {
			if (ssl_out != null) {
				if (key != null) {
					CL3.dispose(key);
					key = null;
				}
				ssl_out  = null;
			}
		}
		synchronized void renegotiate(SSLContext context)
			throws IOException
		{
			// Skips when a rehandshake is already pending and no new context is given, or when the
			// connection fell back to plain mode.
			if (reopen && context == null ||  plain) return;
			reopen = true;
			time = 0;
			// With a context, drives the handshake by reading zero-length chunks until the state
			// leaves OPENING. It stops early if application data is buffered, because that data
			// must be consumed first.
			if ((this.context = context) != null) do {
				if (data_len != 0) return;
				read(null, 0, 0);
			} while (conn.state == SSLConnection.OPENING);
		}

		void closeStream()
			throws IOException
		{
			// The inner else binds to the role test: a plain reader closes in and a plain writer
			// closes out. Otherwise the whole connection is closed.
			if (plain) if (role == 0) in.close();
			else out.close();
			else conn.close();
		}

		/**
		 * Allows application data records. A nonzero timeout schedules a rehandshake with
		 * conn.context once that time has passed.
		 */
		synchronized void enable(long timeout) {
			enabled = true;
			if (timeout != 0) {
				reopen = true;
				time = timeout + System.currentTimeMillis();
			}
		}

		/**
		 * flags 0 only buffers until DATA_OUT_L bytes are collected, any other value sends at
		 * once, and 2 also flushes. Example: 10000 bytes into an empty buffer copies 8192. Because
		 * content_type was cleared to 0, the next pass sees a type mismatch, so that full record
		 * is sent, and the remaining 1808 bytes are then buffered.
		 */
		synchronized void write(
			int content_type,
			byte data[],
			int data_start,
			int data_length,
			int flags)
		throws IOException {
			int l, l1;
			if (ssl_out == null) throw new IOException("Socket closed");

			if (content_type == 23 && conn.version == SSLSession.SSL_V_20) {
				writeV2(data, data_start, data_length, flags);
				return;
			}
			for (;;) {
				// A buffered record goes out whenever the new type differs, including the 0 used
				// for continuation passes.
				if (this.data_len != 0 && this.data_type != content_type) {
					// send the buffered record first
					l1 = this.data_len;
					this.data_len = 0;
					if (hash != 0) {
						computeMac(l1, this.data, DATA + l1, this.data_type);
						// The MAC is appended after the payload, and the encrypted length (with
						// padding) becomes the header length.
						l1 = (cipher == 0) ? l1 + hash : bulkCipher(l1 + hash);
						l = l1 + 5;
					} else if (content_type == 20) {
						// append the change cipher spec record
						this.data[data_start = DATA + l1] = 20;
						CL3.msbf2(conn.version, this.data, data_start + 1);
						this.data[data_start + 3] = 0;
						this.data[data_start + 5] =
						this.data[data_start + 4] = 1;
						l = l1 + 11;
						data_length = 0; // and return
					} else {
						l = l1 + 5;
					}
					this.data[HEAD     ]  = (byte) this.data_type;
					CL3.msbf2(conn.version, this.data, HEAD + 1);
					CL3.msbf2(l1, this.data, HEAD + 3);

					out.write(this.data, HEAD, l);
				}
				if (data_length <= 0) {
					if (flags == 2) out.flush();
					return;
				}
				if (content_type != 0) {
					this.data_type = content_type;
					content_type = 0;
				}
				l = data_length;
				data_length = (data_length > DATA_OUT_L - this.data_len)
						? data_length - (l = DATA_OUT_L - this.data_len)
						: 0;
				System.arraycopy(data, data_start, idata, DATA + this.data_len, l);
				if ((this.data_len += l) < DATA_OUT_L && flags == 0) return;
				data_start += l;
			}
		}

		/**
		 * Reads exactly len bytes into b. Partial progress is kept in data_read, so a later call
		 * resumes after a return of 0. It returns len, 0 for incomplete, or -1 at end of stream,
		 * and throws InterruptedException once term is set.
		 */
		final int receive(byte b[], int off, int len, int timeout)
			throws InterruptedException, IOException {
			long limit = (timeout > 0) ? (timeout + System.currentTimeMillis()) : 0L;
			// continue a partially received block
			int l, total = data_read;
			data_read = 0;
			// Negative timeout is a poll: it reads at most what available() reports and never
			// blocks.
			if (timeout < 0) {
				// poll: take only what is already available
				if ((l = in.available()) != 0) {
					int n;
					if ((n = in.read(b, off + total,
							(l <= len - total && l >= 0) ? l : len - total)) < 0) {
						return -1;
					}
					if ((total += n) == len) {
						return len;
					}
				}
				data_read = total;
				return 0;
			}
			while (term == false) {
				try {
					l = in.read(b, total + off, len - total);
				} catch (InterruptedIOException e) {
					// Socket timeouts are retried until the deadline passes, or forever when
					// timeout is 0. When closing, it returns 0 and keeps the progress instead.
					if (e.getMessage().toLowerCase().indexOf("timed out") != -1
							&& (timeout <= 0 || limit > System.currentTimeMillis())) {
						if (closing) {
							data_read = total;
							return 0;
						}
						continue;
					}
					data_read = total;
					throw e;
				} catch (SocketException e) {
					data_read = total;
					throw e;
				}
				if (l > 0) {
					if ((total += l) == len) {
						return len;
					}
					continue;
				}
				if (l < 0) {
					return -1;
				}
			}
			data_read = total;
			throw new InterruptedException();
		}

		SSLRecordLayer(SSLConnection conn, OutputStream out, InputStream in, boolean sync)
			throws IOException
		{
			this.conn = conn;
			// An input stream makes this the reader (role 0). Unless sync is set, a daemon thread
			// runs receiveRecord in a loop.
			if (in != null) {
				this.in = in;
				if (in instanceof FileInputStream) {
					try {
						ssl_in = new SSLFileInputStream(this);
					} catch (Throwable t) {
						// fall back to the generic stream
					}
				}
				if (ssl_in == null) ssl_in = new SSLInputStream(this);
				if ((this.sync = sync) == false) {
					thread = new Thread(this);
					thread.setDaemon(true);
					thread.start();
				}
			} else {
				role = 1;
				this.out = out;
				if (out instanceof FileOutputStream) {
					try {
						ssl_out = new SSLFileOutputStream(this);
						return;
					} catch (Throwable t) {
						// fall back to the generic stream
					}
				}
				ssl_out = new SSLOutputStream(this);
			}
		}

		public void run() {
			int l;

			try {
				for (;;) {
					// The returned value is the end offset (DATA plus length) of application data,
					// 0 for nothing to deliver, or a negative error.
					l = receiveRecord(0);
					synchronized (this) {
						notifyAll();
						if (term) break;
						if (l < 0) {
							data_error = l;
							break;
						}
						if (ssl_in == null) continue;
						// Hands the record to read() and waits until read drains it, resets
						// data_len to 0 and notifies.
						data_len = l;
						while (data_len > 0 && term == false) wait();
					}
				}
			} catch(InterruptedException e) {
			}
		}

		/**
		 * Returns the end index in idata of application data, 0 when nothing is complete, or a
		 * negative code. -3 means a socket timeout, with the exception saved in ioe. Other results
		 * come from conn.handleData, conn.install or conn.handleException.
		 */
		int receiveRecord(int timeout) {
			rcvAct = true;
			if (term) {
					rcvAct = false;
					return 0;
			}
			int l, len, expected_type = 0;
			try {
				for (;;) {
					int alert;
					Failed: {

						if (conn.version == SSLSession.SSL_V_20) {
							// SSL 2.0 record
							if (header_done == false) {
								if ((l = receive(data, 0, 2, timeout)) < 0) {
									alert = -2;
									break Failed;
								}
								if (l == 0) {
									break;
								}
								header_done = true;
							}

							len = CL3.msbf2( data, 0);
							// Only the 2-byte SSL 2.0 header form, with the high bit set, is
							// accepted.
							if ((len & 0x8000) == 0) {
								alert = 10;
								break Failed;
							}
							len &= 0x7FFF;

							if (len > dataL) {
								byte d[] = data;
								dataL = 33792;
								this.data = idata = new byte[33792];
								System.arraycopy(d, 0, data, 0, DATA);
							}
							// With a key, the body lands at DATA-16 so its leading 16-byte MAC
							// sits just before the data.
							if ((l = receive(data, (key == null) ? DATA : DATA - 16, len, timeout)) < 0) {
								alert = -2;
								break Failed;
							}
							if (l == 0) {
								break;
							}
							header_done = false;
							if (key == null) {
								seq++;
								l = (enabled) ? l + DATA : conn.handleHandshakeV2(data, DATA, l);
								break;
							}
							// decrypt and check the MD5 MAC in front of the data
							CL3.rc4(key, data, DATA - 16, data, DATA - 16, l);
							// The received MAC is moved to data[0..15], and the secret takes its
							// place. MD5 then runs over secret, data and a 4-byte sequence number,
							// and the result is compared with the saved MAC.
							System.arraycopy(data, DATA - 16, data, 0, 16);
							System.arraycopy(mac, 0, data, DATA - 16, 16);
							CL3.msbf4((int) seq, data, DATA - 16 + l);
							CL3.md5(macCtx1, data, DATA - 16, l + 4, data, DATA - 16);

							if (CL3.cmp(data, 0, data, DATA - 16, 16)) {
								l -= 16;
								seq++;
								l = (enabled) ? l + DATA : conn.handleHandshakeV2(data, DATA, l);
								break;
							}
							alert = 20;
							break Failed;
						}
						if (header_done  == false) {
							// A pending rehandshake is started only when not polling. It uses the
							// supplied context, or conn.context once the enable deadline has
							// passed, and returns any nonzero install result.
							if (reopen && timeout >= 0) {
								if (context == null
										&& (time == 0 || time < System.currentTimeMillis())) {
									context = conn.context;
								}
								if (context != null) {
									reopen = false;
									if ((l = conn.install(context)) != 0) {
										break;
									}
									context = null;
								}
							}
							if ((l = receive(data, HEAD, 5, timeout)) <= 0) {
								if (l == 0) {
										break;
								}
								alert = -2;
								break Failed;
							}
							header_done = true;
						}
						byte content_type = data[HEAD];
						if (expected_type != 0 && expected_type != content_type) {
							alert = 10;
							break Failed;
						}
						// Types 20 to 22 are always accepted, while 23 is accepted only after
						// enable. The major version byte must be 3.
						if (content_type == 23 && enabled
								|| content_type >= 20 && content_type <= 22) {
							if (data[HEAD + 1] != 3) {
								alert = 10;
								break Failed;
							}
							if ((len = CL3.msbf2( data, HEAD + 3)) > dataL) {
								if (len > 18432) {
									alert = (conn.version == SSLSession.SSL_V_31) ? 22 : 10;
									break Failed;
								}
								byte d[] = data;
								dataL = 18432;
								this.data = idata = new byte[DATA + 18432];
								System.arraycopy(d, 0, data, 0, DATA);
							}
							// Once the header has arrived, the body is read with timeout 0, which
							// retries socket timeouts until the whole body is in.
							if ((l = receive(data, DATA, len, 0)) <= 0) {
								if (l == 0) {
									break;
								}
								alert = -2;
								break Failed;
							}
							header_done = false;

							// A result below hash, including -1 for bad padding, is clamped to
							// hash. The MAC then covers zero bytes and the comparison fails.
							if (cipher != 0 && (l = bulkCipher(l)) < hash) {
								l = hash;
							}
							if (hash != 0) {
								computeMac(l -= hash, mac, 64, content_type);

								if (CL3.cmp(data, DATA + l, mac, 64, hash) == false) {
									alert = 20;
									break Failed;
								}
							}
							if (content_type == 23) {
								if (l > 0) l += DATA; // an empty record gives no data: 0, like a read that timed out
								break;
							}
							// A positive result is the content type the next record must carry,
							// checked before that record is handled.
							if ((expected_type = conn.handleData( content_type, idata, DATA, l)) <= 0) {
								l = expected_type;
								break;
							}
							continue;
						}
						if ((content_type & 0x80) != 0) {
							// SSL 2.0 formatted hello
							if ((len = CL3.msbf2( data, HEAD) & 0x7FFF) > 5) {
								if (len > dataL) {
									byte d[] = data;
									dataL = 33792;
									this.data = idata = new byte[33792];
									System.arraycopy(d, 0, data, 0, DATA);
								}
								if ((l = receive(data, DATA, len - 3, timeout)) < 0) {
									alert = -2;
									break Failed;
								}
								if (l == 0) {
									break;
								}
								header_done = false;
								l = conn.handleHandshakeV2(data, HEAD + 2, len);
								break;
							}
							if (len == 3 && data[2] == 0) {
								l = conn.handleHandshakeV2(data, HEAD + 2, len);
								break;
							}
						}
						// The 5 header bytes are moved to DATA with data_len set to DATA+5, so the
						// first plain read returns them before reading from the stream.
						if (enabled == false
								&& conn.context.plainConnections
								&& conn.context.handlePlainConnection(conn.corr)) {
							// for plain connections data are already read (5 bytes)
							data_len = DATA + 5;
							System.arraycopy(data, HEAD, data, DATA, 5);
							conn.state = SSLConnection.PLAIN;
							plain = true;
							l = -1;
							break;
						}
						alert = 10;
					}
					l = conn.handleException(alert, null);
					break;
				}
			} catch (InterruptedIOException e) {
				ioe = e;							// save InterruptedIOException (timeout)
				l = -3;
			} catch (InterruptedException e) {
				l = 0;
			} catch (Exception e) {
				l = conn.handleException(-1, e);
			}
			// terminate skips key disposal while a receive is active, so it is done here instead.
			if (term && key != null) {
				CL3.dispose(key);
				key = null;
			}
			rcvAct = false;
			return l;
		}

		/**
		 * Dropping ssl_in makes later reads fail with "Socket closed".
		 */
		void terminate() {
			term = true;
			ssl_in = null;
			if(rcvAct) {
				return;
			}
			if (key != null) {
				CL3.dispose(key);
				key = null;
			}
			if (sync == false) {
				notifyAll();
			}
		}

		synchronized int read(byte b[], int off, int len)
			throws IOException
		{
			// Plain mode serves leftover buffered bytes first, then reads from the stream.
			// Buffered bytes are still returned when the stream is at end.
			if (plain) {
				int l = 0;
				if ((l = this.data_len) != 0) {
					if (len < (l = this.data_len - data_start)) {
						l = len;
					}
					System.arraycopy(data, data_start, b, off, l);
					if ((data_start += l) == this.data_len) {
						this.data_len = 0;

						// set buffer references to null to enable finalization:
						idata = data = null;
					}

					if ((len -= l) == 0) {
						return l;
					}
					off += l;
				}
				int n = in.read(b, off, len);
				return (n < 0) ? ((l > 0) ? l : n) : l + n;
			}

			ReadLoop:
			for (; ;) {
				if (ssl_in == null) {
					throw new IOException("Socket closed");
				}
				// data_len is the end index and data_start is the read position. Draining resets
				// data_start to DATA and wakes the receiver thread.
				if (this.data_len > 0){
					if (len > (this.data_len - this.data_start)) {
						len = this.data_len - this.data_start;
					}
					System.arraycopy(this.idata, this.data_start, b, off, len);
					if ((this.data_start += len) == this.data_len) {
						this.data_len = 0;
						data_start = DATA;
						if (sync == false) {
							notifyAll();
						}
					}
					return len;
				}
				if (this.data_error != 0)
				{
					// A timeout is reported once and then cleared, while -2 stays set, so every
					// later read returns -1.
					if (data_error == -3) {
						this.data_error = 0;
						throw ((ioe != null) ? ioe : new InterruptedIOException("Read timed out"));
					}
					else if (data_error == -2){				// closed connection
						return -1; // end of stream condition
					}
					else {								// failure
						throw (conn.exception instanceof IOException) ?
								(IOException) conn.exception : new IOException("SSL failure");
					}
				}
				int timeout = conn.sock.timeout;
				try {
					if (sync == false) {
						if (timeout != 0) {
							long limit = System.currentTimeMillis() + timeout;
							// Waits in slices until data or an error arrives. On expiry, -3 is
							// set, and the next pass throws it.
							do {
								wait(timeout);
								if (this.data_len > 0 || this.data_error != 0) {
									continue ReadLoop;
								}
							} while((timeout = (int) (limit - System.currentTimeMillis())) > 0);
							data_error = -3;
						}
						else {
							wait();
						}
					}
					else if ((this.data_len = receiveRecord(timeout)) < 0) {
						this.data_error = this.data_len;
						this.data_len = 0;
					}
					else if (len == 0) {
						return 0;
					}
				}  catch (InterruptedException e) {
					throw new IOException("Interrupted read");
				}

			}
		}

		synchronized int available()
			throws IOException
		{
			if (plain) {
				int l, n = (this.data_len != 0) ? this.data_len - data_start : 0;
				return ((l = in.available()) <= 0) ? n : n + l;
			}
			if (ssl_in == null) throw new IOException("Socket closed");

			// In sync mode it polls for one record without blocking on the header.
			if (sync && data_len == 0 && data_error == 0) {
				if ((data_len = receiveRecord(-1)) < 0) {
					data_error = data_len;
					data_len = 0;
				}
			}
			if (data_error != 0) {
				if (data_error == -2) {// closed connection
					return -1;	// end of stream condition
				}
				else { // failure
					throw (conn.exception instanceof IOException) ?
							(IOException) conn.exception : new IOException("SSL failure");
				}
			}
			return (data_len > 0) ? data_len - this.data_start : 0;
		}

		/**
		 * p serves both as the RC4 key and as the MAC secret. The reader starts its sequence at 1
		 * and gets a larger buffer.
		 */
		synchronized void updateV2(byte[] p) {
			mac = p;
			key = CL3.rc4Key(p, 0, p.length);
			macCtx1 = CL3.md5Init(null);
			if (role == 0) {
				seq  = 1;
				data = idata = new byte[32844];
			}
		}

		/**
		 * Each chunk of up to DATA_OUT_L bytes gets a 2-byte length with the high bit set.
		 * Example: 100 data bytes with a key gives 116 | 0x8000, and 118 bytes are written from
		 * DATA-18.
		 */
		void writeV2(byte data[], int off, int data_length, int flush) throws IOException {
			int l1;
			if (ssl_out == null) throw new IOException();

			while (data_length > 0) {
				l1 = (data_length < DATA_OUT_L) ? data_length : DATA_OUT_L;
				data_length    -= l1;
				System.arraycopy(data, off, this.data, DATA, l1);
				off += l1;
				if (key != null) {
					// MD5 MAC over secret, data and sequence number, placed in front of the data
					System.arraycopy(mac, 0, this.data, DATA - 16, 16);
					CL3.msbf4((int)seq, this.data, DATA + l1);
					// The hashed range is secret (16), data and the 4-byte sequence. The digest
					// overwrites the secret, then RC4 encrypts the MAC and the data together.
					CL3.md5(macCtx1, this.data, DATA - 16, l1 + 4 + 16, this.data, DATA - 16);
					CL3.rc4(key, this.data, DATA - 16, this.data, DATA - 16, l1 + 16);
					CL3.msbf2((l1 += 16) | 0x8000, this.data, DATA - 16 - 2);
					out.write(this.data, DATA - 16 - 2, l1 + 2);
				} else {
					CL3.msbf2(l1 | 0x8000, this.data, DATA - 2);
					out.write(this.data, DATA - 2, l1 + 2);
				}
				if (flush == 2) out.flush();
				// The sequence advances per chunk even without a key, so it stays in step for
				// later MAC checks.
				seq++;
			}
		}
} // SSLRecordLayer
