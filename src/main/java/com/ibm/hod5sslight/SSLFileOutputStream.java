package com.ibm.hod5sslight;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Provides an SSL output stream:
 * all data sent through the stream is in SSL format unless the
 * record layer is plain
 */
final class SSLFileOutputStream extends FileOutputStream {
    
    static {
        int version=CL3.VERSION;
    }
    
    private SSLRecordLayer rl;
    private byte[] one_byte=new byte[1];
    
    SSLFileOutputStream(SSLRecordLayer rl) throws IOException {
        // rl.out must be a FileOutputStream; the superclass shares its file descriptor.
        super(((FileOutputStream)rl.out).getFD());
        this.rl=rl;
    }
    
    public void close() throws IOException {
        SSLRecordLayer rl=this.rl;
        if (rl!=null) {
            this.rl = null;
            rl.closeStream();
        }
    }
    
    /**
     * Flushes the record layer's stream rather than this descriptor.
     */
    public void flush() throws IOException {
        SSLRecordLayer rl=this.rl;
        if (rl==null)
            throw new IOException("Stream is closed");
        else rl.out.flush();
    }
    
    public synchronized void write(int b) throws IOException {
        // Only the low 8 bits of b are sent; synchronized because one_byte is shared.
        one_byte[0]=(byte)b;
        write(one_byte, 0, 1);
    }
    
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }
    
    /**
     * On a plain record layer, bytes go straight to rl.out; otherwise they pass through rl.write.
     */
    public void write(byte[] buffer, int off, int len) throws IOException {
        SSLRecordLayer rl=this.rl;
        if (rl==null)
            throw new IOException("Stream is closed");
        else if (rl.plain)
            rl.out.write(buffer, off, len);
        else rl.write(23, buffer, off, len, 1);
    }
    
    /**
     * invoked if the object is garbage collected; does nothing
     */
    protected void finalize() {
    }
}
