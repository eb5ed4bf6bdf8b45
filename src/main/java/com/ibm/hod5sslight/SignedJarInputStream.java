package com.ibm.hod5sslight;

import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>SignedJarInputStream</code> is a <code>ZipInputStream</code>
 * that computes the digests of the entries read and verifies them against
 * the manifest, the signature file and the signature block when the
 * stream is closed with
 * {@link com.ibm.hod5sslight.SignedJarInputStream#close(SSLCert[])
 * close(SSLCert[])}.
 */
public class SignedJarInputStream extends java.util.zip.ZipInputStream {
  // forces initialization of the crypto library
  static {int v = CL3.VERSION;}
  /**
   * Triples of entry name, MD5 and SHA-1 digest of the entry, and the
   * file (<code>"mf"</code> or <code>"sf"</code>) that last verified it.
   */
  private Object[] entries = new Object[256];
  /**
   * Slots in use in entries, three per recorded entry.
   */
  private int nEntries;
  private byte[] mf;
  private byte[] sf;
  private byte[] p7;
  private String entryName;
  private CL3 md5;
  private CL3 sha;
  /**
   * Holds the read data that does not yet fill a 64-byte block; hashBufLen stays between 0 and 63.
   */
  private byte[] hashBuf = new byte[64];
  private int hashBufLen;

  /**
   * Creates the input stream from an existing <code>InputStream</code>.
   * @param s the underlying input stream
   */
  public SignedJarInputStream(InputStream s) {
    super(s);
  }

  /**
   * Gets the next entry.
   * Directories are skipped; the manifest and signature files in <code>META-INF</code>
   * are read and kept for the verification.
   * @return the next <code>ZipEntry</code>, or <code>null</code>
   * @exception IOException error in reading the entry
   */
  public java.util.zip.ZipEntry getNextEntry() throws IOException {
    closeEntry();
    java.util.zip.ZipEntry e;
    for (;;) {
      if ((e = super.getNextEntry()) == null) {
        entryName = null;
        return null;
      }
      if (e.isDirectory())
        continue;
      String n = (entryName = e.getName()).toLowerCase();
      // Only these META-INF files, matched case-insensitively, are consumed here; all other
      // entries go to the caller.
      if (!n.startsWith("meta-inf/") || !n.endsWith(".rsa") && !n.endsWith(".dsa") && !n.endsWith(".sf") && !n.endsWith(".mf"))
        break;
      // An unknown size starts at 8192 bytes. The buffer grows by 8192 whenever full and is
      // trimmed to the bytes read.
      byte[] b = new byte[e.getSize() < 0 ? 8192 : (int) e.getSize()];
      int o = 0;
      int l = 0;
      while ((o = super.read(b, l, b.length - l)) > 0) {
        if ((l += o) == b.length)
          System.arraycopy(b, 0, b = new byte[l + 8192], 0, l);
      }
      if (l != b.length)
        System.arraycopy(b, 0, b = new byte[l], 0, l);
      super.closeEntry();
      // A later file of the same kind replaces an earlier one; .rsa and .dsa both fill the
      // signature block.
      if (n.endsWith(".rsa"))
        p7 = b;
      else if (n.endsWith(".dsa"))
        p7 = b;
      else if (n.endsWith(".sf"))
        sf = b;
      else if (n.endsWith(".mf"))
        mf = b;
      // Consumed files are not recorded as entries.
      entryName = null;
    }
    hashBufLen = 0;
    digest(true, null, 0, 0, null);
    return e;
  }

  /**
   * Completes the current entry and records its digest.
   * @exception IOException error in reading the entry
   */
  public void closeEntry() throws IOException {
    super.closeEntry();
    if (entryName == null)
      return;
    byte[] d;
    // The buffered tail is digested last; MD5 goes to bytes 0 to 15 and SHA-1 to 16 to 35.
    digest(false, hashBuf, 0, hashBufLen, d = new byte[36]);
    entries[nEntries] = entryName;
    entries[nEntries + 1] = d;
    // Keeps room for one more triple.
    if ((nEntries += 3) + 3 > entries.length) {
      System.arraycopy(entries, 0, entries = new Object[nEntries + 256], 0, nEntries);
    }
    entryName = null;
  }

  /**
   * Skips bytes of the current entry by reading them, so that they are
   * included in the digest.
   * @param k the number of bytes to skip
   * @return the number of bytes actually skipped
   * @exception IOException error in reading the entry
   */
  public long skip(long k) throws IOException {
    byte[] b = new byte[1024];
    long l = k;
    int m;
    while (l > 0 && (m = read(b, 0, l > b.length ? b.length : (int) l)) > 0)
      l -= m;
    return k - l;
  }

  /**
   * Reads data from the current entry and adds it to the digest.
   * @param a the input buffer
   * @param b start offset of data
   * @param l maximum number of bytes to read
   * @return the actual number of bytes read,
   or <code>-1</code> if the end of the entry is reached
   * @exception IOException error in reading the entry
   */
  public int read(byte[] a, int b, int l) throws IOException {
    int j, r;
    if ((r = j = super.read(a, b, l)) <= 0)
      return r;
    // data is digested in 64-byte blocks, the remainder is buffered
    if (hashBufLen > 0) {
      if (hashBufLen + j < 64) {
        System.arraycopy(a, b, hashBuf, hashBufLen, j);
        hashBufLen += j;
        return j;
      }
      // With 10 bytes buffered and 100 read, 54 complete the block and the other 46, less than a
      // block, are buffered.
      System.arraycopy(a, b, hashBuf, hashBufLen, j = 64 - hashBufLen);
      digest(false, hashBuf, 0, 64, null);
      b += j;
      j = r - j;
    }
    // Rounds down to whole blocks: 150 bytes digest 128 and buffer 22.
    digest(false, a, b, l = j & ~63, null);
    if ((hashBufLen = j - l) != 0)
      System.arraycopy(a, b + l, hashBuf, 0, hashBufLen);
    return r;
  }

  /**
   * Closes the current entry and this stream, verifies the signature,
   * and returns the signer.
   * @param a the certificates used for the signature verification
   * @return the <code>SSLCert</code> object of the signer
   * @exception IOException I/O error
   * @exception SSLRuntimeException if the signature files are missing
   * or the verification failed
   */
  public SSLCert close(SSLCert[] a) throws IOException {
    SMIME f;
    int i;
    closeEntry();
    super.close();
    if (mf == null || sf == null || p7 == null) {
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }
    // The manifest goes first: it replaces each verified entry's digest with the digest of its
    // manifest section, which the signature file is then compared against.
    checkEntries(mf, "mf");
    checkEntries(sf, "sf");
    // every entry must have been verified against the signature file
    for (i = 2; i < nEntries; i += 3) {
      // Only the literals "mf" and "sf" are stored, so reference comparison is enough.
      if (entries[i] != "sf")
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_SIGNATURE);
    }
    f = new SMIME(p7, sf, a);
    if (f.type == SMIME.SIGNEDDATA)
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
    if (f.validFlags == null || !f.validFlags[0])
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_SIGNATURE);
    return f.subjects[0];
  }

  /**
   * Checks the digests listed in a manifest or signature file.
   * @param e the file contents
   * @param tag <code>"mf"</code> for the manifest, <code>"sf"</code>
   * for the signature file
   */
  private void checkEntries(byte[] e, String tag) throws IOException {
    byte[] d = new byte[40];
    StringBuffer b = new StringBuffer();
    int v = 0;        // start of the current header value
    int s = 0;        // start of the current section
    int k = 0;        // read position
    int c = e.length;
    int u = -2;       // entry index of the current section, -2 in the main section
    String ok = null; // set once the current section's digest was verified
    // Continues past the end of the data while a named section is open, so the last section is
    // closed without a trailing blank line.
    while (k < c || u >= 0) {
      int h = 0;
      b.setLength(0);
      hdr: {
        if (k < c) {
          byte o;
          // hash of the header name
          while ((o = e[k++]) != ':' && o != '\n')
            h = h * 31 + o;
          if (o != '\n') {
            while (e[k] == ' ')
              ++k;
            int p = k;
            int q = k;
            v = k;
            for (;;) {
              k = p;
              byte x;
              if ((x = e[p]) == '\n' || x == '\r' && e[k = p + 1] == '\n') {
                if (++k >= c || e[k] != ' ') {
                  // This is the hash of "Name" under the formula above; only its value is
                  // collected, continuations included.
                  if (h == 'e' + 31 * ('m' + 31 * ('a' + 31 * 'N')))
                    b.append(new String(e, q, p - q, "UTF8"));
                  break hdr;
                }
                // continuation line
                b.append(new String(e, q, p - q, "UTF8"));
                // The leading space of a continuation line is dropped.
                p = q = k + 1;
              }
              ++p;
            }
          }
          h = 0;
        }
      }
      // blank line or end of file closes the section
      if (h == 0) {
        if (u >= 0 && ok != null) {
          entries[u + 2] = ok;
          // The section bytes from s to k, including the line that ended it, are digested into the
          // entry's digest slot.
          if (ok == "mf")
            digest(true, e, s, k - s, (byte[]) entries[u + 1]);
        }
        s = k;
        u = -1;
        ok = null;
        continue;
      }
      if (h == 'e' + 31 * ('m' + 31 * ('a' + 31 * 'N'))) {
        String n = b.toString();
        // A name ending in "/" leaves the section unnamed. Any other name must match an entry read
        // through this stream.
        if (!n.endsWith("/")) {
          for (u = 0; u < nEntries && !n.equals(entries[u]); u += 3)
            ;
          if (u >= nEntries)
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_SIGNATURE);
        }
        continue;
      }
      // Digest headers count only in named sections, and in the main section only of the signature
      // file.
      if (u < 0 && (tag != "sf" || u != -2) || h != 610058515 && h != 229981765 && h != 1220640652)
        continue;
      int off, len;
      // 610058515 selects the MD5 part of the digest, the others the SHA-1 part
      if (h == 610058515) {
        off = 0;
        len = 16;
      }
      else {
        off = 16;
        len = 20;
      }
      if (u >= 0) {
        SMIME.base64decode(e, v, k - v, d, off);
        if (!CL3.cmp(d, off, (byte[]) entries[u + 1], off, len))
          throw new SSLRuntimeException(SSLRuntimeException.WRONG_SIGNATURE);
        ok = tag;
        continue;
      }
      // main section of the signature file: digest of the whole manifest
      if (h == 610058515)
        CL3.md5(null, mf, 0, mf.length, d, 0);
      else
        CL3.sha(null, mf, 0, mf.length, d, 0);
      // d holds the computed digest at 0 and the decoded one at len; for SHA-1 that is bytes 0 to
      // 19 and 20 to 39, hence 40 bytes.
      SMIME.base64decode(e, v, k - v, d, len);
      if (!CL3.cmp(d, 0, d, len, len))
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_SIGNATURE);
    }
  }

  /**
   * i resets both digests; a null b only resets. A given d receives MD5 at 0 and SHA-1 at 16.
   */
  private void digest(boolean i, byte[] b, int o, int l, byte[] d) {
    if (i) {
      md5 = CL3.md5Init(md5);
      sha = CL3.shaInit(sha);
    }
    if (b == null)
      return;
    CL3.md5(md5, b, o, l, d, 0);
    CL3.sha(sha, b, o, l, d, 16);
  }

}
