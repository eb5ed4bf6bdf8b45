package com.ibm.hod5sslight;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides an SSL input stream:
 * all data received through the stream is in SSL format
 */
final class SSLInputStream extends InputStream {
    
    static {
        int version=CL3.VERSION;
    }
    
    private SSLRecordLayer rl;
    private byte[] one_byte;
    
    SSLInputStream(SSLRecordLayer rl) throws IOException {
        this.rl=rl;
        one_byte=new byte[1];
    }
    
    public void close() throws IOException {
        SSLRecordLayer rl=this.rl;
        if (rl!=null) {
            // rl is cleared before closeStream, so a repeated close does nothing and later reads
            // or available throw "Stream is closed".
            this.rl = null;
            rl.closeStream();
        }
    }
    
    public int read(byte[] buffer) throws IOException {
         return read(buffer, 0, buffer.length);
    }
    
    public synchronized int read() throws IOException {
        // synchronized because one_byte is shared; the mask returns 0..255 and keeps -1 for end of
        // stream.
        return (read(one_byte, 0, 1)==-1) ? -1 : (one_byte[0] & 0XFF);
    }
    
    public int read(byte[] buffer, int off, int len) throws IOException {
        // rl is read once into a local, so a close on another thread between the check and the
        // call cannot cause a null dereference.
        SSLRecordLayer rl=this.rl;
        if (rl==null)
            throw new IOException("Stream is closed");
        else return rl.read(buffer, off, len);
    }
    
    /**
     * @return the number of bytes available from the record layer;
     *  throws an exception if the stream is closed
     */
    public int available() throws IOException {
        SSLRecordLayer rl=this.rl;
        if (rl==null)
            throw new IOException("Stream is closed");
        else return rl.available();
    }
    
    /**
     * Skip and discard as many as <VAR>n</VAR> bytes in the SSL session.
     * This method might block until input is received.
     */
    public synchronized long skip(long n) throws IOException {
        long skipped;
        // Skips one byte at a time through read(), stopping early at end of stream; n <= 0 skips
        // nothing.
        for (skipped=0; skipped < n && read() >= 0; skipped++);
        return skipped;
    }
    
    /**
     * invoked if the object is garbage collected; does nothing
     */
    protected void finalize() {
    }
}
