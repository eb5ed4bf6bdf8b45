package com.ibm.hod5sslight;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  Class defining a stream that can be used to send application data over an SSL connection.
 */

final class SSLOutputStream extends OutputStream
{
    // Loads CL3 before this class is used.
    static  { int version = CL3.VERSION; }

    private byte one_byte[] = new byte [1];

    SSLOutputStream (SSLRecordLayer r) throws IOException
    {
        rl = r;
    }

    private SSLRecordLayer rl;

    /**
     *  Closes the stream through the record layer.
     */

    public void close () throws IOException
    {
        if (rl != null) { SSLRecordLayer r = rl; rl = null; r.closeStream(); }
    }

    /**
     *  Flushes the underlying output stream.
     */

    public void flush () throws IOException
    {
        if (rl == null) { throw new IOException("Stream is closed"); }
        rl.out.flush();
    }

    /**
     *  Writes a single byte.
     */

    public synchronized void write (int b) throws IOException
    {
        one_byte[0] = (byte)b;
        write(one_byte, 0, 1);
    }

    /**
     *  Writes the specified byte array.
     *
     *  @param b    The data to be written. See also other write method.
     *
     *  @exception IOException   Exception from underlying implementation.
     */

    public void write (byte b[]) throws IOException
    {
        write(b, 0, b.length);
    }

    /**
     *  Writes the specified byte array, from offset for length.
     *
     *  @param b    The data to be written.
     *  @param o    The start offset of the data.
     *  @param l    The length of the data.
     *
     *   @exception IOException Exception from underlying implementation.
     */
    public void write (byte b[], int o, int l) throws IOException
    {
        if (rl == null) { throw new IOException("Stream is closed"); }
        if (rl.plain) { rl.out.write(b, o, l); return; }
        rl.write(23, b, o, l, 1);
    }

    protected void finalize ()
    {
    }
}
