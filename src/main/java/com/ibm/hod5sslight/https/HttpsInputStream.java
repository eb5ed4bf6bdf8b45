package com.ibm.hod5sslight.https;

import java.io.IOException;
import java.io.InputStream;

/**
 * Handles the &quot;content-length&quot; HTTPS header properly,
 * by managing an internal counter.  Returns EOF when we've
 * reached the limit specified by the &quot;content-length&quot;
 * header, even if additional data is otherwise available.
 *
 * The caller of this (filtered) InputStream does not need
 * to handle the internal byte counts; the stream performs all
 * that logic internally.  As this stream is only returned from
 * HTTPS connections, we know that when the content-length is
 * exceeded, the call should close() and possibly reopen the
 * connection.
 */
final class HttpsInputStream extends InputStream {

        /**
         * counter holds the bytes left to read. It is -1 after the underlying EOF or after close.
         */
        HttpsClient     http;
	InputStream	in;
	int		counter;

	/**
	 * Check the HTTPS header "content-length", and use that
	 * to initialize the counter.
	 */
	HttpsInputStream(HttpsClient http, int contentLength) {
			this.http = http;
		in = http.in;
		// A length of zero or less makes every read report EOF at once.
		counter = contentLength;
	}

	/**
	 * Reads up to len bytes, never past the content length.
	 * Returns the number of bytes read, or -1 at the end.
	 */
	public synchronized int read(byte b [], int off, int len)
	throws IOException {
	    if (counter <= 0)
		return -1;
	    // Clamps the request to what is left; e.g. counter 10 and len 4096 reads at most 10 bytes.
	    if (counter < len)
		len = counter;
	    // An early EOF sets counter to -1, so close() will not hand back the connection.
	    if ((len = in.read(b, off, len)) >= 0)
		counter -= len;
	    else
		counter = -1;
	    return len;
	}

	/**
	 * Reads into the whole array, never past the content length.
	 * Returns the number of bytes read, or -1 at the end.
	 */
	public int read(byte b []) throws IOException {
	    return read(b, 0, b.length);
	}

	/**
	 * Reads one byte, or returns -1 once the content length
	 * has been reached.
	 */
	public synchronized int read() throws IOException {
	    if (counter <= 0)
		return -1;
	    int retval;
	    if ((retval = in.read()) >= 0)
		counter--;
	    else
		counter = -1;
	    return retval;
	}


	/**
	 * The number of bytes which may be read before EOF will be
	 * reported.  Does not account for data which may be
	 * buffered and returned to the application (e.g. compressed
	 * data).
	 *
	 * <P> Most examples you'll see of <em>available()</em> in use
 	 * are wrong.  Remember that it just says that a read can safely
	 * be done which returns that much data (or less) without blocking;
	 * it doesn't say that there will ever be any more bytes available.
	 * A certain input stream could have N bytes buffered and available
	 * now, yet still not return N+1 bytes without significant blocking.
	 * </P>
	 */
	public synchronized int available() throws IOException {
	    if (counter <= 0)
		return 0;
	    int avail = in.available();
	    // Never reports more than the remaining content length.
	    return (avail > counter ? counter : avail);
	}

        /**
         * Closes the stream.  When all content has been read the
         * connection is handed back to HttpsClient, otherwise the
         * underlying stream is closed.
         */
        public synchronized void close() throws IOException {
            // Only a fully consumed body (exactly 0 left) returns the connection to HttpsClient;
            // anything else closes the underlying stream.
            if (counter == 0)
                HttpsClient.close(http);
            else if (in != null)
                in.close();
            // With counter -1 and in null, a second close does nothing.
            counter = -1;
	    http = null;
            in = null;
        }

	// just in case someone bypasses this subclass ...
	protected void finalize() {
	    // Exceptions are ignored because finalization cannot report them.
	    try { close(); } catch (Exception e) { }
	}

}
