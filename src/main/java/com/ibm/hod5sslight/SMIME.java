/*
 * Encodes and decodes S/MIME messages that carry PKCS#7 signed-data and enveloped-data, and can
 * pass a finished message to an SMTP server. Encoding writes DER backwards from the end of an
 * oversized buffer with SSLCert.wTLV, then base64-wraps the result under a fixed MIME header. sign
 * and encodeSignedData build through makeP7SignedData, envelope builds its own structure, and
 * encode chains sign and envelope. Decoding starts in the MIME constructor: parseHeader finds the
 * header fields and body, splitParts separates a multipart/signed body, base64decode yields the
 * DER, and decodePKCS7 dispatches to decodeSignedData or decodeEnvelopedData. Those methods fill
 * the public result arrays, which share one index per signer or recipient, while small int[] pos
 * arrays carry offsets back from SSLCert.ckL and the helpers.
 */
package com.ibm.hod5sslight;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

/**
 * Represents a Secure Multi-Purpose Internet Mail Extensions (S/MIME) object.
 * In addition to the methods described below, this class provides static consts
 * declaring integers for each of the Content-Type types, the symmetric-key
 * algorithms used in enveloping, and the digest algorithms used for signing.
 */
public class SMIME
{
    static {
        int version = CL3.VERSION;
    }

    /** Content-Type: multipart/signed. */
    public static final int MULTIPARTSIGNED = 0;

    /** Content-Type: application/pkcs7-mime; smime-type=signed-data. */
    public static final int SIGNEDDATA = 1;

    /** Content-Type: application/pkcs7-mime; smime-type=enveloped-data. */
    public static final int ENVELOPEDDATA = 2;

    /** 40-bit RC2-CBC symmetric-key algorithm for enveloping. */
    public static final int RC2_40 = 1;

    /** 64-bit RC2-CBC symmetric-key algorithm for enveloping. */
    public static final int RC2_64 = 2;

    /** 128-bit RC2-CBC symmetric-key algorithm for enveloping. */
    public static final int RC2_128 = 3;

    /** 56-bit DES-CBC symmetric-key algorithm for enveloping. */
    public static final int DES = 4;

    /** 168-bit DES-EDE3-CBC symmetric-key algorithm for enveloping. */
    public static final int DES3 = 5;

    /** 160-bit SHA-1 digest algorithm for signing. */
    public static final int SHA1 = 5;

    /** 128-bit MD5 digest algorithm (supported for signature verification only). */
    public static final int MD5 = 6;

    private static final String[] typeNames = { "multipart/signed-data", "signed-data", "enveloped-data" };
    private static final String[] algNames = { null, "40-bit RC2-CBC", "64-bit RC2-CBC", "128-bit RC2-CBC", "56-bit DES-CBC", "168-bit DES-EDE3-CBC", "SHA-1", "MD5" };
    /**
     * parseAttributes multiplies entries 0 to 2 by 8 and compares the products with the bit count
     * of an RC2 capability.
     */
    private static final int[] algBytes = { 0, 5, 8, 16, 8, 24, 20, 16 };
    // DER encodings of the object identifiers and algorithm identifiers used below
    private static final byte[] pkcs7 = { 6,9,42,-122,72,-122,-9,13,1,7,1 };
    /**
     * rsa or dsa is written as each signer's signature algorithm, chosen by its key algorithm, and
     * sha is the digest algorithm written for every signer.
     */
    private static final byte[] rsa = { 48,13,6,9,42,-122,72,-122,-9,13,1,1,1, 5,0 };
    private static final byte[] dsa = { 48,11,6,7,42,-122,72,-50,56,4,1, 5,0 };
    private static final byte[] sha = { 48,9,6,5,43,14,3,2,26, 5,0 };
    private static final byte[] md5 = { 6,8,42,-122,72,-122,-9,13,2,5 };

    /** Template of the authenticated attributes: content type, signing time, message digest and S/MIME capabilities. */
    static byte[] authenticatedAttributes = {
        49,-127,-79, 48,24, 6,9,42,-122,72,-122,-9,13,1,9,3, 49,11, 6,9,42,-122,72,-122,-9,13,1,7,1,
        48,28, 6,9,42,-122,72,-122,-9,13,1,9,5, 49,15, 23,13, 0,0,0,0,0,0,0,0,0,0,0,0,'Z',
        48,35, 6,9,42,-122,72,-122,-9,13,1,9,4, 49,22, 4,20, 0,0,0,0,0,0,0,0,0,0, 0,0,0,0,0,0,0,0,0,0,
        48,82, 6,9,42,-122,72,-122,-9,13,1,9,15, 49,69,
        48,67, 48,10, 6,8,42,-122,72,-122,-9,13,3,7, // DES-EDE3-CBC
        48,14, 6,8,42,-122,72,-122,-9,13,3,2, 2,2,0,-128, // RC2-CBC, 128 bits
        48,13, 6,8,42,-122,72,-122,-9,13,3,2, 2,1,64, // RC2-CBC, 64 bits
        48,7, 6,5,43,14,3,2,7, // DES-CBC
        48,13, 6,8,42,-122,72,-122,-9,13,3,2, 2,1,40, // RC2-CBC, 40 bits
    };

    /** MIME header & data for a certificates-only S/MIME message. */
    static final byte[] certsOnlyHeader = strbytes("Mime-Version: 1.0\r\n"
        + "Content-Type: application/pkcs7-mime; smime-type=certs-only; name=smime.p7c\r\n"
        + "Content-Transfer-Encoding: base64\r\n"
        + "Content-Disposition: attachment; filename=smime.p7c\r\n\r\n");

    /** MIME header & data for a signed-data S/MIME message. */
    static final byte[] signedDataHeader = strbytes("Mime-Version: 1.0\r\n"
        + "Content-Type: application/pkcs7-mime; smime-type=signed-data; name=smime.p7m\r\n"
        + "Content-Transfer-Encoding: base64\r\n"
        + "Content-Disposition: attachment; filename=smime.p7m\r\n\r\n");

    /** MIME header & data for an enveloped-data S/MIME message. */
    static final byte[] envelopedDataHeader = strbytes("Mime-Version: 1.0\r\n"
        + "Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m\r\n"
        + "Content-Transfer-Encoding: base64\r\n"
        + "Content-Disposition: attachment; filename=smime.p7m\r\n\r\n");

    /** Search strings for splitParts: the "boundary" parameter, its closing quote and a delimiter line start. */
    static final byte[] boundary = strbytes("boundary\"\n--");
    /**
     * Filled once at class load with A to Z, a to z, 0 to 9, then + and /, giving the 64-entry
     * encoding table used by base64encode.
     */
    private static byte[] base64Alphabet = new byte[64];
    static {
        for (int a=0; a<26; a++) {
            base64Alphabet[a] = (byte) ('A' + a);
            base64Alphabet[a + 26] = (byte) ('a' + a);
            if (a < 10) base64Alphabet[a + 52] = (byte) ('0' + a);
        }
        base64Alphabet[62] = '+';
        base64Alphabet[63] = '/';
    }

    /** The raw MIME message this object was decoded from, if any. */
    public byte[] message;
    /** The type of this S/MIME object: MULTIPARTSIGNED, SIGNEDDATA or ENVELOPEDDATA. */
    public int type;
    /** The encapsulated content contained in this MIME object, if any. */
    public byte[] content;
    /** The S/MIME object decoded from the content of this one, if any. */
    public SMIME next;
    /** The value of the Content-Type: field from the MIME object header. */
    public String contentType;
    /** The value of the Content-Transfer-Encoding: field from the MIME object header. */
    public String contentTransferEncoding;
    /** The value of the Content-Disposition: field from the MIME object header. */
    public String contentDisposition;

    /** After decoding, the issuer name of each signer or recipient. */
    public SSLName[] issuers;
    /** After decoding, the serial number of each signer or recipient certificate. */
    public byte[][] serialNumbers;
    /** After decoding, the local certificate matching each issuer and serial number, or null. */
    public SSLCert[] subjects;
    /** After decodeSignedData, whether each signature verified; after decodeEnvelopedData, which recipient's private key opened the envelope. */
    public boolean[] validFlags;
    /** After decodeSignedData, the digest algorithms used for each signature, either SHA1 or MD5. */
    public int[] digestAlgs;
    /** After decodeSignedData, the signing time specified in each signer's attributes. */
    public Date[] signingTimes;
    /** After decodeSignedData, the preferred symmetric-key algorithm from each signer's attributes. */
    public int[] preferredAlgs;
    /** After decodeSignedData, the certificates included in the signed-data. */
    public SSLCert[] certs;
    /** After decodeSignedData, the CRLs specified in the signed-data. */
    public SSLCRL[] crls;
    /** After decodeEnvelopedData, the algorithm used to decrypt content. */
    public int encAlg;

    /**
     * ISO8859_1 maps each char from 0 to 255 to exactly one byte, so offsets into the byte array
     * line up with the string's characters; the platform charset is used only if that encoding is
     * refused.
     */
    private static byte[] strbytes(String str) {
        try { return str.getBytes("ISO8859_1"); } catch (Throwable z) { return str.getBytes(); }
    }
    /**
     * A len of -1 means up to the end of the array; for example, bytestr(a, 4, -1) on a 10-byte
     * array reads 6 bytes.
     */
    private static final String bytestr(byte[] a, int off, int len) {
        if (len == -1) len = a.length - off;
        try { return new String(a, off, len, "ISO8859_1"); } catch (Throwable z) { return new String(a, off, len); }
    }

    /**
     * Counts the children of the constructed element at off by stepping from child to child with
     * SSLCert.ckL, whose return is used as the content start while pos[0] is read as the element
     * end. On return, pos[1] holds the first child's offset and pos[0] the offset just past the
     * element. A definite length stops at the element end. An indefinite length (-1) stops at the
     * 00 end-of-contents byte and then moves pos[0] 2 bytes past it. A child that reports end -1
     * is a format error.
     */
    private static final int countElements(byte[] a, int off, int[] pos) {
        int rlen = pos[1] = SSLCert.ckL(a, off, pos);
        int len = pos[0];
        int i = 0;
        while (rlen < len || (len == -1 && a[rlen] != 0)) {
            SSLCert.ckL(a, rlen, pos);
            rlen = pos[0];
            if (rlen == -1) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
            i++;
        }
        if (len == -1) pos[0] += 2;
        return i;
    }

    /**
     * Linear search for the first certificate whose issuer and serial number bytes equal the given
     * ranges of a; the lengths are compared before the bytes, and a null array yields null.
     */
    private static final SSLCert findcert(SSLCert[] certs, byte[] a, int ioff, int ilen, int soff, int slen) {
        for (int i=0; certs!=null && i<certs.length; i++) {
            SSLCert cert = certs[i];
            if (cert.issL == ilen && CL3.cmp(cert.x509, cert.iss, a, ioff, ilen)
             && cert.serL == slen && CL3.cmp(cert.x509, cert.ser, a, soff, slen))
                return cert;
        }
        return null;
    }

    /**
     * Base64-encodes len bytes from in[off] into out[o]. It breaks lines with CRLF after every 76
     * output characters and ends a partial last line with CRLF. Called with out null, it only
     * returns the size, which callers use to allocate a buffer before a second, writing call. Each
     * input byte adds 8 bits to accum, and every complete 6-bit group is emitted.
     */
    static final int base64encode(byte[] in, int off, int len, byte[] out, int o) {
        if (out != null) {
            int len2 = off + len;
            int accum = 0, bits = 0, cons = 0;
            while (off < len2) {
                accum = (accum << 8) + (in[off++] & 0xff);
                bits += 8;
                while (bits >= 6) {
                    bits -= 6;
                    out[o++] = base64Alphabet[(accum >>> bits) & 0x3F];
                    if (++cons == 76) {
                        out[o++] = '\r';
                        out[o++] = '\n';
                        cons = 0;
                    }
                }
            }
            // Leftover bits are shifted up to a full sextet and padded. Example: the single byte
            // 0x4D emits T and leaves bits at 2; the remaining bits 01, shifted left by 4, give
            // 16, which is Q, so the output is TQ== followed by CRLF.
            if (bits == 2) {
                out[o++] = base64Alphabet[(accum & 0x03) << 4];
                out[o++] = '=';
                out[o++] = '=';
            } else if (bits == 4) {
                out[o++] = base64Alphabet[(accum & 0x0F) << 2];
                out[o++] = '=';
            }
            if (cons != 0) {
                out[o++] = '\r';
                out[o++] = '\n';
            }
        }
        // The size is 4 characters per started 3-byte group plus 2 CRLF bytes per started
        // 76-character line. For 1 byte, olen is 4 and (4+75)/76 is 1, giving 6, which matches
        // TQ== plus CRLF. For 100 bytes, olen is 136 over 2 lines, giving 140.
        int olen = (len + 2) / 3 * 4;
        return olen + (olen + 75) / 76 * 2;
    }
    /**
     * Decodes base64 text into out[o] and returns the number of bytes written. Letters and digits
     * map by ASCII offset (a minus 71 gives 26, 0 plus 4 gives 52). Spaces, tabs and line breaks
     * are skipped, the first = ends decoding, and any other character throws
     * IllegalArgumentException. out needs room for at most 3 bytes per 4 characters.
     */
    static final int base64decode(byte[] in, int off, int len, byte[] out, int o) {
        int len2 = o;
        int accum = 0, cons = 0;
        len += off;
        while (off < len) {
            int val = in[off++];
            if (val >= 'A' && val <= 'Z') val -= 65;
            else if (val >= 'a' && val <= 'z') val -= 71;
            else if (val >= '0' && val <= '9') val += 4;
            else if (val == '+') val = 62;
            else if (val == '/') val = 63;
            else if (val == '=') break;
            else if (val == ' ' || val == '\t' || val == '\r' || val == '\n') continue;
            else throw new IllegalArgumentException("Illegal character in Base64 encoding: " + in[off-1]);
            // Each sextet is shifted into accum; after the 2nd, 3rd and 4th sextet of a group one
            // byte is complete and is taken from the matching bit position. Example: T then Q give
            // 19 and 16, accum becomes 0x4D0, and case 1 yields (0x4D0 & 0xFF0) >>> 4 = 0x4D.
            accum = (accum << 6) | val;
            switch (cons++ % 4) {
                case 1: out[o++] = (byte) ((accum & 0x00000FF0) >>> 4); break;
                case 2: out[o++] = (byte) ((accum & 0x0000FFFC) >>> 2); break;
                case 3: out[o++] = (byte) ((accum & 0x000000FF)      ); break;
            }
        }
        return o - len2;
    }

    /**
     * Sends one SMTP command, skipped when cmd is null as for the greeting, and reads the reply
     * one byte at a time into a 512-byte line buffer. Each line must end in LF within 512 bytes
     * and start with three digits. A space in column four marks the last line of the reply; any
     * other character marks a continuation line, which is discarded. If expect is given, the last
     * line must begin with it, otherwise IOException shows the line without its final two bytes.
     */
    static final void mailcmd(OutputStream os, String cmd, InputStream is, String expect) throws IOException {
        if (cmd != null) {
            os.write(strbytes(cmd + "\r\n"));
            os.flush();
        }
        byte[] b = new byte[512];
        int i = 0;
        while (true) {
            int r = is.read();
            if (r == -1) throw new IOException("premature EOF");
            b[i++] = (byte) r;
            if (i < b.length && r != '\n') continue;
            if (r != '\n') throw new IOException("Unterminated SMTP response");
            for (int j=0; j<3; j++) if (b[j]<'0' || b[j]>'9') throw new IOException("Malformed SMTP response code");
            if (b[3] == ' ') {
                if (expect != null && (i < expect.length() || !CL3.cmp(b, 0, strbytes(expect), 0, expect.length())))
                    throw new IOException("Unexpected SMTP response: " + bytestr(b, 0, i-2));
                return;
            }
            // continuation line of a multi-line reply; read the next line
            i = 0;
        }
    }

    /**
     * Scans a MIME header from off, one field at a time, and fills pos. pos[0..1], pos[2..3] and
     * pos[4..5] hold the offset and length of the Content-Type, Content-Transfer-Encoding and
     * Content-Disposition values, or stay 0 when absent. pos[6] and pos[7] hold the offset and
     * length of the body after the blank line. Running out of bytes before the blank line throws
     * WRONG_FORMAT. A passed pos is cleared and reused, which the multipart path relies on when it
     * re-parses the signature part.
     */
    static final int[] parseHeader(byte[] a, int off, int len, int[] pos) {
        int len2 = off + len, j = 8;
        if (pos == null) pos = new int[8];
        while (j-- > 0) pos[j] = 0;
        int i = off;
        int line, eol;
        do {
            int hash = 0, start = -1;
            // Reads one field and joins continuation lines that begin with space or tab, so hash
            // and start persist across them. Until the first colon, each byte is lower-cased and
            // folded in as hash * 31 + c, so field names match regardless of case.
            do {
                line = i;
                while (i < len2 && a[i] != '\n') {
                    int c = a[i++] & 255;
                    if (start == -1) {
                        if (c == ':') {
                            start = i;
                            continue;
                        }
                        if (c >= 'A' && c <= 'Z') c += 32;
                        hash = hash * 31 + c;
                    }
                }
                if (i == len2) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
            } while (++i < len2 && (a[i] == ' ' || a[i] == '\t'));
            // eol is the length of the line ending, 2 for CRLF and 1 for a bare LF, so value
            // lengths leave it out.
            eol = 1;
            if (i >= line + 2 && a[i-2] == '\r') eol++;
            if (start != -1) {
                start = skipwhitespace(a, start);
                int c;
                // lower-cased field name hashes: Content-Type, Content-Transfer-Encoding, Content-Disposition
                switch (hash & 0x7FFFFFFF) {
                    case 785670158: c = 0; break;
                    case 1140185249: c = 1; break;
                    case 880216163: c = 2; break;
                    default: c = -1;
                }
                // The value runs from after the colon and any whitespace to just before the final
                // line ending, so a folded value keeps its inner line breaks.
                if (c != -1) { pos[c*2] = start; pos[c*2+1] = i - eol - start; }
            }
        } while (i - eol > line);
        pos[6] = i;
        pos[7] = len2 - i;
        return pos;
    }

    /**
     * Finds the part boundaries of a multipart body. off and len delimit the Content-Type value in
     * which the quoted boundary parameter is searched; len is an end offset. coff is the body
     * start and clen the body end. Returns coords with the first part's offset and length in
     * [0..1] and the second's in [2..3]. It returns null if the parameter is missing or unquoted,
     * no delimiter is found, or a delimiter line is malformed.
     */
    static final int[] splitParts(byte[] a, int coff, int clen, int off, int len, int[] coords) {
        if (coords == null) coords = new int[4];
        // The first 8 bytes of boundary, matched with the message case-folded, locate the
        // parameter name; the delimiter value ends at the closing quote, byte 8.
        int i = find(a, off, len, boundary, 0, 8, false);
        if (i == -1) return null;
        i = skipwhitespace(a, i + 8);
        if (a[i] != '=') return null;
        i = skipwhitespace(a, i + 1);
        if (a[i] != '"') return null;
        int dstart = i + 1;
        int dstop = find(a, dstart, len, boundary, 8, 9, true);
        if (dstop == -1) return null;
        int dlen = dstop - dstart;
        int cnum = 0;
        // Delimiter lines are found as LF followed by two dashes (bytes 9 to 11). Starting one
        // byte before coff lets the blank line's LF match a delimiter on the first body line.
        int cbase = coff - 1;
        boolean cdata = false;
        while (true) {
            i = find(a, cbase, clen - dlen - 2, boundary, 9, 12, true);
            if (i < 0) return null;
            // Only LF, dash, dash followed by the exact delimiter counts; any other match resumes
            // the search just past it. Each delimiter after the first closes the current part. The
            // part's length excludes the CRLF or LF before the delimiter line, because that line
            // break belongs to the delimiter.
            if (CL3.cmp(a, i + 3, a, dstart, dlen)) {
                if (cdata) {
                    coords[cnum++] = coff;
                    coords[cnum++] = ((a[i-1] == '\r') ? i - 1 : i) - coff;
                }
                cdata = true;
                coff = i + 3 + dlen;
                // Two dashes right after the delimiter mark the closing delimiter and end the
                // parse. Otherwise the delimiter line must end in CRLF or LF, and the next part
                // starts after it.
                if (a[coff] == '-' && a[coff + 1] == '-') return coords;
                if (a[coff  ] == '\r') coff++;
                if (a[coff++] != '\n') return null;
                cbase = coff - 1;
            } else
                cbase = i + 3;
        }
    }

    /**
     * Advances past spaces, tabs, CR and LF and stops at the array end, so the returned index may
     * equal a.length.
     */
    static final int skipwhitespace(byte[] a, int i) {
        while (i < a.length && (a[i] == ' ' || a[i] == '\t' || a[i] == '\r' || a[i] == '\n')) i++;
        return i;
    }

    /**
     * Compares bytes with str after lower-casing str's letters, so the message bytes must be
     * lower-case to match. A len of 0 compares only the first str.length() bytes, a prefix test
     * used for Content-Type values that carry parameters. Any other len must equal str's length.
     */
    static final boolean valcmp(byte[] a, int off, int len, String str) {
        if (len == 0) len = str.length();
        if (len != str.length() || off + len > a.length) return false;
        for (int i=0; i<len; i++) {
            int v1 = str.charAt(i);
            if (v1 >= 'A' && v1 <= 'Z') v1 += 32;
            if ((a[off+i] & 255) != v1) return false;
        }
        return true;
    }

    /**
     * Returns the first index in [off, len) where bytes so to slen of str occur, or -1. len and
     * slen are end offsets, so the last start tried is len minus the pattern length. With exact
     * false, upper-case letters in a are folded to lower case first, so the pattern itself must be
     * lower-case.
     */
    static final int find(byte[] a, int off, int len, byte[] str, int so, int slen, boolean exact) {
        len -= slen - so;
        slen -= so;
        scan:
        for (int i = off; i <= len; i++) {
            for (int j=0; j<slen; j++) {
                int c = a[i+j];
                if (!exact && (c >= 'A' && c <= 'Z')) c += 32;
                if (c != str[so+j]) continue scan;
            }
            return i;
        }
        return -1;
    }

    /**
     * Gives the content of the OCTET STRING at off as one contiguous range, pos[1] to pos[0], and
     * returns the offset after it. A primitive string is used where it lies. A constructed string
     * of indefinite length has its primitive segments copied down over their own headers starting
     * at off, so a is modified and the joined bytes begin at off. Nested constructed segments are
     * rejected.
     */
    static final int joinStr(byte[] a, int off, int[] pos) {
        int term;
        if ((a[off] & 32) != 0 && a[off+1] == (byte) 0x80) {
            // constructed string of indefinite length: concatenate its segments in place
            int len = off;
            int start = off + 2;
            do {
                if ((a[start] & 32) != 0) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
                int soff = SSLCert.ckL(a, start, pos);
                int slen = pos[0] - soff;
                System.arraycopy(a, soff, a, len, slen);
                start = pos[0];
                len += slen;
            } while (a[start] != 0);
            pos[0] = len;
            pos[1] = off;
            term = start;
        } else {
            pos[1] = SSLCert.ckL(a, off, pos);
            term = pos[0];
        }
        while (term < a.length - 1 && a[term] == 0) term += 2;  // skip end-of-contents octets
        // The returned offset skips any 00 00 end-of-contents pairs that close enclosing
        // indefinite-length elements, so callers such as decodeSignedData continue at the next
        // real element.
        return term;
    }

    // Builds a PKCS#7 signed-data structure backwards from the end of the returned buffer;
    // the offset where it starts is stored in the first four bytes.
    static final byte[] makeP7SignedData(byte[] data, SSLCert[] signers, SSLCert[] chain, boolean noEncap, boolean aa, Date time) {
        // Content is required whenever there are signers, since it is hashed or signed, and also
        // whenever noEncap is set.
        if (((signers != null && signers.length > 0) || noEncap) && data == null) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE); // "bad key"
        int certs = 0, crls = 0;
        for (int i=0; chain!=null && i<chain.length; i++) {
            certs += chain[i].x509.length;
            SSLCRL[] l = chain[i].getCRLs();
            for (int j=0; l!=null && j<l.length; j++) crls += l[j].x509.length;
        }
        // The buffer holds a margin of 4096 bytes, 1024 per signer, and the exact sizes of
        // certificates, CRLs and, when encapsulated, the content. Everything is written from the
        // end downwards, so the start offset o is known only at the end.
        byte[] ctx = new byte[4096 + ((signers != null) ? (signers.length * 1024) : 0) + crls + certs + ((data == null || noEncap) ? 0 : data.length)];
        int o = ctx.length;
        if (signers != null && signers.length > 0) {
            byte[] authAttrs = data;
            // With attributes, the signature covers a filled copy of the template rather than the
            // data: the signing time is written at offset 59 and the SHA-1 digest of data at
            // offset 76. Copying leaves the shared static template unchanged between calls.
            if (aa) {
                authAttrs = new byte[SMIME.authenticatedAttributes.length];
                System.arraycopy(SMIME.authenticatedAttributes, 0, authAttrs, 0, authAttrs.length);
                SSLCert.wTime((time == null) ? new Date() : time, 0, authAttrs, 59 + 0);
                CL3.sha(null, data, 0, data.length, authAttrs, 59 + 17);
            }
            // Signer infos are prepended, so the last signer in the array appears first in the
            // encoding. Each is built back to front: signature, signature algorithm, attributes,
            // digest algorithm, serial INTEGER, issuer, then the issuerAndSerialNumber and
            // SignerInfo wrappers.
            for (int i=0; i<signers.length; i++) {
                SSLCert cert = signers[i];
                if (cert.type != SSLCert.PRIVATE) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE); // "bad key"
                int se = o;
                // The signature is always made with SSLCert.SHA1. It covers the attribute bytes
                // when aa is set, or data itself otherwise, because authAttrs then refers to data.
                o = SSLCert.wTLV(ctx, o, 4, -1, cert.generateSignature(authAttrs, 0, authAttrs.length, SSLCert.SHA1));
                byte[] ident = (cert.keyAlgorithm() == SSLCert.RSA) ? rsa : dsa;
                o -= ident.length;
                System.arraycopy(ident, 0, ctx, o, ident.length);
                if (aa) {
                    o -= authAttrs.length;
                    System.arraycopy(authAttrs, 0, ctx, o, authAttrs.length);
                    // The attributes are signed in their SET form (tag 49) but stored under the
                    // implicit [0] tag, so only the first copied byte is replaced;
                    // decodeSignedData changes it back before verifying.
                    ctx[o] = (byte) 0xA0;
                }
                // sha1 records where the digest algorithm begins, which is where the
                // issuerAndSerialNumber SEQUENCE written below must end.
                int sha1 = o -= SMIME.sha.length;
                System.arraycopy(SMIME.sha, 0, ctx, o, SMIME.sha.length);
                o -= cert.serL;
                System.arraycopy(cert.x509, cert.ser, ctx, o, cert.serL);
                o = SSLCert.wTLV(ctx, o, 2, cert.serL, null);
                o -= cert.issL;
                System.arraycopy(cert.x509, cert.iss, ctx, o, cert.issL);
                o = SSLCert.wTLV(ctx, o, 48, sha1 - o, null);
                // The three bytes 0x02 0x01 0x01 are the version INTEGER 1.
                o -= 3;
                CL3.msbf(0x20101, ctx, o, 3);
                o = SSLCert.wTLV(ctx, o, 48, se - o, null);
            }
        }
        // The SET of signer infos is written even without signers, giving an empty set in a
        // certificates-only message.
        o = SSLCert.wTLV(ctx, o, 49, ctx.length - o, null);
        // CRLs go under [1] and certificates under [0]. Because they are written backwards, the
        // certificates end up before the CRLs, and within each group the chain order is reversed.
        if (crls != 0) {
            int ce = o;
            for (int i=0; i<chain.length; i++) {
                SSLCRL[] l = chain[i].getCRLs();
                for (int j=0; l!=null && j<l.length; j++) {
                    byte[] a = l[j].x509;
                    o -= a.length;
                    System.arraycopy(a, 0, ctx, o, a.length);
                }
            }
            o = SSLCert.wTLV(ctx, o, 161, ce - o, null);
        }
        if (certs != 0) {
            int ce = o;
            for (int i=0; i<chain.length; i++) {
                byte[] a = chain[i].x509;
                o -= a.length;
                System.arraycopy(a, 0, ctx, o, a.length);
            }
            o = SSLCert.wTLV(ctx, o, 160, ce - o, null);
        }
        // ce marks the end of the encapsulated ContentInfo. The [0] content wrapper is added only
        // when data is carried, so a detached signature holds the content type alone.
        int ce = o;
        if (data != null && !noEncap) {
            o = SSLCert.wTLV(ctx, o, 4, -1, data);
            o = SSLCert.wTLV(ctx, o, 160, ce - o, null);
        }
        o -= SMIME.pkcs7.length;
        System.arraycopy(SMIME.pkcs7, 0, ctx, o, SMIME.pkcs7.length);
        o = SSLCert.wTLV(ctx, o, 48, ce - o, null);
        // The digest algorithm set holds only the SHA-1 identifier, matching the hash used for
        // every signer.
        o = SSLCert.wTLV(ctx, o, 49, -1, SMIME.sha);
        o -= 3;
        CL3.msbf(0x20101, ctx, o, 3);
        o = SSLCert.wTLV(ctx, o, 48, ctx.length - o, null);
        o = SSLCert.wTLV(ctx, o, 160, ctx.length - o, null);
        o -= SMIME.pkcs7.length;
        // The outer content type reuses pkcs7 with its last byte set to 2, the byte decodePKCS7
        // reads to choose signed-data.
        System.arraycopy(SMIME.pkcs7, 0, ctx, o, SMIME.pkcs7.length - 1);
        ctx[o + SMIME.pkcs7.length - 1] = 2;
        // The start offset is stored big-endian in ctx[0..3]; callers read it with CL3.msbf4 and
        // use ctx from there to the end.
        CL3.msbf4(SSLCert.wTLV(ctx, o, 48, ctx.length - o, null), ctx, 0);
        return ctx;
    }

    /**
     * Checks the outer SEQUENCE, compares the first 10 bytes of the content type with pkcs7, and
     * requires the [0] tag after it. Byte 10 then selects the decoder: 3 for enveloped-data, 2 for
     * signed-data, and any other value is a format error. cf is the content offset inside the [0]
     * wrapper.
     */
    void decodePKCS7(byte[] a, SSLCert[] certs) {
        int[] pos = new int[1];
        int oid;
        if (a[0] != 48 || !CL3.cmp(pkcs7, 0, a, oid = SSLCert.ckL(a, 0, pos), 10) || a[oid + 11] != (byte) 0xA0)
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
        int cf = SSLCert.ckL(a, oid + 11, pos);
        if (a[oid + 10] == 3) {
            decodeEnvelopedData(a, cf, certs);
        } else if (a[oid + 10] == 2) {
            decodeSignedData(a, cf, certs);
        } else throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
    }

    /**
     * Reads the recipient infos and fills issuers, serialNumbers and subjects for each, then opens
     * the envelope with the first recipient that matches a private-key certificate in certs.
     * Arrays are filled from the last index down, so the first recipient in the encoding lands at
     * the highest index. Throws NO_CERTIFICATE when no private key matches. Any structural
     * mismatch leaves the check block and throws WRONG_FORMAT.
     */
    void decodeEnvelopedData(byte[] a, int off, SSLCert[] certs) {
        int[] pos = new int[2];
        SSLCert cert = null;
        type = ENVELOPEDDATA;
        check:
        {
            int q;
            // version 0 followed by the set of recipient infos
            if (a[off] != 48 || CL3.msbf(a, q = SSLCert.ckL(a, off, pos), 3) != 0x20100) break check;
            q += 3;
            if (a[q] != 49) break check;
            // pos0 is the offset after the recipient set, where the encrypted content info begins;
            // rlen walks the recipient infos.
            int i = countElements(a, q, pos);
            int pos0 = pos[0];
            int rlen = pos[1];
            issuers = new SSLName[i];
            serialNumbers = new byte[i][];
            subjects = new SSLCert[i];
            validFlags = new boolean[i];
            int key = 0, se = 0;
            while (i > 0) {
                int ri;
                if (a[rlen] != 48 || CL3.msbf(a, ri = SSLCert.ckL(a, rlen, pos), 3) != 0x20100) break check;
                ri += 3;
                if (a[ri] != 48) break check;
                i--;
                // ii is where the issuer name starts and ie where it ends, inside the
                // issuerAndSerialNumber SEQUENCE.
                int ii = SSLCert.ckL(a, ri, pos);
                SSLCert.ckL(a, ii, pos);
                int ie = pos[0];
                int il = ie - ii;
                issuers[i] = new SSLName(a, ii, il);
                if (a[ie] != 2) break check;
                int soff = SSLCert.ckL(a, ie, pos);
                int send = pos[0];
                int slen = send - soff;
                serialNumbers[i] = new byte[slen];
                System.arraycopy(a, soff, serialNumbers[i], 0, slen);
                // send is where the key encryption algorithm begins. The encrypted key OCTET
                // STRING must follow it, and koff is the start of its content.
                se = send;
                SSLCert.ckL(a, send, pos);
                int ko;
                if (a[send] != 48 || a[ko = pos[0]] != 4) break check;
                int koff = SSLCert.ckL(a, ko, pos);
                SSLCert found = findcert(certs, a, ii, il, soff, slen);
                if (found != null) {
                    subjects[i] = found;
                    // Only the first matching private key is used, and validFlags marks its index.
                    // Later matches only get their subject recorded.
                    if (key == 0 && found.type == SSLCert.PRIVATE) {
                        cert = found;
                        key = koff;
                        validFlags[i] = true;
                    }
                }
                rlen = pos[0];
            }
            if (cert == null) throw new SSLRuntimeException(SSLRuntimeException.NO_CERTIFICATE);
            // Skips the content type OID to ai, the content encryption algorithm, and then to the
            // encrypted content. That content may be primitive (0x80) or constructed (0xA0) and is
            // joined into one range first.
            if (a[pos0] == 48) {
                SSLCert.ckL(a, SSLCert.ckL(a, pos0, pos), pos);
                int ai = pos[0];
                if (a[ai] == 48) {
                    SSLCert.ckL(a, ai, pos);
                    int aoff = pos[0];
                    if (a[aoff] == (byte) 0xA0 || a[aoff] == (byte) 0x80) {
                        joinStr(a, aoff, pos);
                        // openEnvelope receives the key encryption algorithm, the content
                        // encryption algorithm, the encrypted key and the encrypted range. This
                        // code takes the return value as the plain length, pos[0] as the
                        // algorithm, and the decrypted bytes from a at pos[1].
                        int len = cert.openEnvelope(pos, a, se, a, ai, a, key, a, pos[1], pos[0] - pos[1]);
                        this.encAlg = pos[0];
                        content = new byte[len];
                        System.arraycopy(a, pos[1], content, 0, len);
                        return;
                    }
                }
            }
        }
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
    }

    /**
     * Walks a SignedData: version, digest algorithms, encapsulated content, optional certificates
     * [0] and CRLs [1], then the signer infos. When content is already set, the signature is
     * detached and the object is typed MULTIPARTSIGNED; embedded content is then a format error.
     * doff and dlen select the part of content that is hashed, all of it by default.
     */
    void decodeSignedData(byte[] a, int q, SSLCert[] c) {
        int[] pos = new int[2];
        int doff = 0, dlen = -1;
        type = (content == null) ? SIGNEDDATA : MULTIPARTSIGNED;
        check:
        {
            int ii;
            // version 1 followed by the set of digest algorithms
            if (a[q] != 48 || CL3.msbf(a, ii = SSLCert.ckL(a, q, pos), 3) != 0x20101) break check;
            ii += 3;
            if (a[ii] != 49) break check;
            SSLCert.ckL(a, ii, pos);
            q = pos[0];
            if (a[q] != 48) break check;
            // se is the end of the encapsulated ContentInfo and q the offset after its content
            // type. An indefinite length (-1) is resolved here: an immediate end-of-contents means
            // no content, otherwise the array end serves as the bound.
            ii = SSLCert.ckL(a, q, pos);
            int se = pos[0];
            SSLCert.ckL(a, ii, pos);
            q = pos[0];
            if (se == -1) {
                if (a[q] == 0) {
                    q += 2;
                    se = q;
                } else se = a.length;
            }
            if (q < se && a[q] == (byte) 0xA0) {
                if (content != null) break check;
                int ll;
                // An OCTET STRING, primitive (4) or constructed (36), is joined into its octets.
                // Any other inner type is kept whole, with doff and dlen set to its value part so
                // the digest skips its header. pos[0] is then restored to the end of the [0]
                // wrapper for the copy below.
                if ((a[ll = SSLCert.ckL(a, q, pos)] == 4) || (a[ll] == 36)) {
                    // encapsulated content as a primitive or constructed octet string
                    q = joinStr(a, ll, pos);
                } else {
                    pos[1] = ll;
                    q = pos[0];
                    ii = SSLCert.ckL(a, pos[1], pos);
                    dlen = pos[0] - ii;
                    doff = ii - pos[1];
                    pos[0] = q;
                }
                content = new byte[pos[0] - pos[1]];
                System.arraycopy(a, pos[1], content, 0, pos[0] - pos[1]);
            }
            if (dlen == -1 && content != null) dlen = content.length;
            // Embedded certificates are copied one by one into new SSLCert objects, stored from
            // the last index down, and q then moves past the set.
            if (a[q] == (byte) 0xA0) {
                int i = countElements(a, q, pos);
                int pos0 = pos[0];
                int rlen = pos[1];
                certs = new SSLCert[i];
                while (i > 0) {
                    if (a[rlen] != 48) break check;
                    SSLCert.ckL(a, rlen, pos);
                    byte[] ident = new byte[pos[0] - rlen];
                    System.arraycopy(a, rlen, ident, 0, pos[0] - rlen);
                    certs[--i] = new SSLCert(ident, null);
                    rlen = pos[0];
                }
                q = pos0;
            }
            // CRLs under [1] are read the same way into crls.
            if (a[q] == (byte) 0xA1) {
                int i = countElements(a, q, pos);
                int rlen = pos[1];
                int pos0 = pos[0];
                crls = new SSLCRL[i];
                while (i > 0) {
                    if (a[rlen] != 48) break check;
                    SSLCert.ckL(a, rlen, pos);
                    byte[] ident = new byte[pos[0] - rlen];
                    System.arraycopy(a, rlen, ident, 0, pos[0] - rlen);
                    crls[--i] = new SSLCRL(ident);
                    rlen = pos[0];
                }
                q = pos0;
            }
            if (a[q] == 49) {
                int i;
                // The result arrays are allocated only when there is at least one signer info;
                // with none, the loop is skipped and decoding succeeds with the arrays left null.
                if (0 < (i = countElements(a, q, pos))) {
                    issuers = new SSLName[i];
                    serialNumbers = new byte[i][];
                    subjects = new SSLCert[i];
                    validFlags = new boolean[i];
                    digestAlgs = new int[i];
                    signingTimes = new Date[i];
                    preferredAlgs = new int[i];
                }
                int rlen = pos[1];
                while (i > 0) {
                    // By default the signature is checked directly over the content range;
                    // authenticated attributes replace that below.
                    byte[] verifyBytes = content;
                    int verifyOff = doff;
                    int verifyLen = dlen;
                    if (a[rlen] != 48 || CL3.msbf(a, ii = SSLCert.ckL(a, rlen, pos), 3) != 0x20101) break check;
                    int siEnd = pos[0];
                    ii += 3;
                    if (a[ii] != 48) break check;
                    // preferredAlgs starts at -1 so parseAttributes can tell whether a capability
                    // has been recorded yet.
                    preferredAlgs[--i] = -1;
                    int io = SSLCert.ckL(a, ii, pos);
                    SSLCert.ckL(a, io, pos);
                    int ie = pos[0];
                    int il = ie - io;
                    issuers[i] = new SSLName(a, io, il);
                    if (a[ie] != 2) break check;
                    int so = SSLCert.ckL(a, ie, pos);
                    ie = pos[0];
                    int sl = ie - so;
                    serialNumbers[i] = new byte[sl];
                    System.arraycopy(a, so, serialNumbers[i], 0, sl);
                    // The signer's certificate is looked up first among the embedded certs, then
                    // among the caller's c.
                    subjects[i] = findcert(certs, a, io, il, so, sl);
                    if (subjects[i] == null) subjects[i] = findcert(c, a, io, il, so, sl);

                    if (a[ie] != 48) break check;
                    // The digest algorithm element is matched against the 7 bytes of sha from
                    // index 2, or against the 10 bytes of md5; anything else is a format error.
                    if (CL3.cmp(sha, 2, a, ii = SSLCert.ckL(a, ie, pos), 7)) digestAlgs[i] = SHA1;
                    else if (CL3.cmp(md5, 0, a, ii, 10)) digestAlgs[i] = MD5;
                    else break check;
                    int si = pos[0];
                    boolean verified = true;
                    // With authenticated attributes, the content digest is computed with the
                    // signer's algorithm and must equal the message-digest attribute. Only then is
                    // the signature checked over the attributes, whose tag byte in a is rewritten
                    // from [0] to 49. A mismatch leaves verified false, so validFlags[i] stays
                    // false.
                    if (a[si] == (byte) 0xA0) {
                        byte[] hash;
                        if (digestAlgs[i] == SHA1) {
                            hash = new byte[20];
                            CL3.sha(null, content, doff, dlen, hash, 0);
                        } else {
                            hash = new byte[16];
                            CL3.md5(null, content, doff, dlen, hash, 0);
                        }
                        if (verified = parseAttributes(a, si, i, hash, pos)) {
                            // the signature covers the authenticated attributes encoded as a SET
                            verifyBytes = a;
                            verifyOff = si;
                            verifyLen = pos[0] - si;
                            a[si] = 49;
                        }
                        si = pos[0];
                    }
                    // The signature algorithm must be a SEQUENCE holding one of two accepted OIDs,
                    // followed by the signature OCTET STRING. With the first OID, the hash follows
                    // the signer's digest algorithm; with the second, SHA-1 is used.
                    int oidstart = SSLCert.ckL(a, si, pos);
                    int algEnd = pos[0];
                    int oid;
                    if (a[si] != 48 || a[oidstart] != 6
                            || ((oid = SSLCert.rdOID(a, oidstart, pos)) != -863830301 && oid != 1744466510)
                            || a[algEnd] != 4) break check;
                    int algid = oid == -863830301 ? (digestAlgs[i] == SHA1 ? SSLCert.SHA1 : SSLCert.MD5) : SSLCert.SHA1;
                    int soff = SSLCert.ckL(a, algEnd, pos);
                    int slen = pos[0] - soff;
                    // validFlags[i] stays false when no certificate was found or the attribute
                    // digest did not match.
                    if (verified && subjects[i] != null)
                        validFlags[i] = subjects[i].verifySignature(verifyBytes, verifyOff, verifyLen, algid, a, soff, slen);

                    rlen = pos[0];
                    // Unauthenticated attributes ([1]) inside this signer info are also scanned
                    // for signing time and capabilities, with no digest to check.
                    if (rlen < siEnd && a[rlen] == (byte) 0xA1) {
                        parseAttributes(a, rlen, i, null, pos);
                        rlen = pos[0];
                    }
                    // Without any recognized capability, the preference defaults to RC2_40.
                    if (preferredAlgs[i] == -1) preferredAlgs[i] = RC2_40;
                }
                return;
            }
        }
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
    }

    /**
     * Walks the attribute set at off and records the signing time and the first recognized S/MIME
     * capability for signer index in; pos[0] is set to the offset after the set. Returns true when
     * stamp is null, otherwise only when a message-digest attribute equals stamp byte for byte.
     * Attribute types are matched against 11-byte slices of the authenticatedAttributes template
     * at offsets 31, 61 and 98. Unknown attributes are skipped, while a known attribute with an
     * unexpected shape throws WRONG_FORMAT.
     */
    boolean parseAttributes(byte[] a, int off, int in, byte[] stamp, int[] pos) {
        int[] npos = new int[1];
        boolean verified = (stamp == null);
        int o = SSLCert.ckL(a, off, npos);
        int len = npos[0];
        while (o < len) {
            check:
            if (a[o] == 48) {
                int ai = SSLCert.ckL(a, o, npos);
                int l = npos[0];
                if (a[ai] == 6) {
                    int si;
                    if (CL3.cmp(SMIME.authenticatedAttributes, 1 + 30, a, ai, 11)) {
                        // signing time
                        if (a[ai += 11] == 49 && ((a[si = SSLCert.ckL(a, ai, npos)] == 23) || (a[si] == 24)) && signingTimes[in] == null) {
                            // The value must be UTCTime (23) or GeneralizedTime (24), and only the
                            // first signing time for a signer is accepted; a second one fails the
                            // test above and ends in the format error.
                            signingTimes[in] = SSLCert.rdTime(a, si, npos);
                            o = l;
                            continue;
                        }
                    } else if (CL3.cmp(SMIME.authenticatedAttributes, 1 + 60, a, ai, 11)) {
                        // message digest
                        if (a[ai += 11] == 49 && a[si = SSLCert.ckL(a, ai, npos)] == 4) {
                            si = SSLCert.ckL(a, si, npos);
                            // A digest of another length or with different bytes leaves verified
                            // unchanged without raising an error.
                            if (stamp != null && npos[0] - si == stamp.length && CL3.cmp(a, si, stamp, 0, stamp.length)) {
                                verified = true;
                            }
                            o = l;
                            continue;
                        }
                    } else if (CL3.cmp(SMIME.authenticatedAttributes, 1 + 97, a, ai, 11)) {
                        // S/MIME capabilities
                        if (a[ai += 11] == 49 && a[si = SSLCert.ckL(a, ai, npos)] == 48) {
                            si = SSLCert.ckL(a, si, npos);
                            int se = npos[0];
                            // Each capability must be a SEQUENCE starting with an OID. si moves to
                            // the capability's end before its OID is read, and only the first
                            // recognized capability sets the preference.
                            while (si < se) {
                                int i;
                                if (a[si] != 48 || a[i = SSLCert.ckL(a, si, npos)] != 6) break check;
                                si = npos[0];
                                int j = SSLCert.rdOID(a, i, npos);
                                if (preferredAlgs[in] == -1) {
                                    if (j == -1915212718) preferredAlgs[in] = DES3;
                                    else if (j == 598560460) preferredAlgs[in] = DES;
                                    else if (j == -1915212723) {
                                        // For the RC2 capability, a parameter INTEGER must follow
                                        // the 10-byte OID element. The capability's last byte is
                                        // compared with algBytes[j] * 8 for j below 3 (0, 40 or
                                        // 64), and a match stores j, so 40 gives 1 and 64 gives 2.
                                        // Other sizes leave the preference at -1, so a later
                                        // capability can still set it.
                                        i += 10;
                                        if (a[i] != 2) break check;
                                        SSLCert.ckL(a, i, npos);
                                        int alg = a[si - 1] & 255;
                                        for (j = 0; j < 3; j++)
                                            if (alg == algBytes[j] * 8) {
                                                preferredAlgs[in] = j;
                                                break;
                                            }
                                    }
                                }
                            }
                            o = l;
                            continue;
                        }
                    } else {
                        o = l;
                        continue;
                    }
                }
            }
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
        }
        pos[0] = o;
        return verified;
    }

    /**
     * Inject an S/MIME message into an SMTP server. Only one recipient and the ASCII character set are supported.
     *
     * @param host The host to inject to.
     * @param from An RFC 822 reverse-path.
     * @param to An RFC 822 forward-path.
     * @param headers Headers to add before encapsulating the S/MIME message.
     * @param smime The S/MIME message itself.
     */
    public static void mail(String host, String from, String to, String headers, byte[] smime) throws IOException {
        // Connects to port 25 and runs one transaction: greeting 220, HELO with the local host
        // name, MAIL FROM, one RCPT TO, DATA expecting 354, the message, the closing period and
        // QUIT. The socket is closed in finally, whether the exchange succeeds or throws.
        Socket s = new Socket(host, 25);
        try {
            InputStream is = s.getInputStream();
            OutputStream os = s.getOutputStream();
            mailcmd(os, null, is, "220");
            mailcmd(os, "HELO " + s.getLocalAddress().getHostName(), is, "250");
            mailcmd(os, "MAIL FROM: " + from, is, "250");
            mailcmd(os, "RCPT TO: " + to, is, "250");
            mailcmd(os, "DATA", is, "354");
            // headers are sent verbatim and followed directly by the message bytes, so they must
            // carry their own line endings.
            if (headers != null) os.write(strbytes(headers));
            int start = 0;
            int i=0;
            // Each period at the start of a line is sent twice: the segment is written up to and
            // including the period, and the next segment starts at the same period. Example: the
            // bytes a, LF, period, b go out as a, LF, period, period, b.
            for (; i<smime.length; i++) {
                if (smime[i] == '.' && (i == 0 || smime[i-1] == '\n')) {
                    os.write(smime, start, i+1-start);
                    start = i;
                }
            }
            if (start != smime.length) os.write(smime, start, smime.length-start);
            // The data must end with a line break before the lone period, so CRLF is added when
            // the message does not end in LF, including when it is empty.
            if (i < 1 || smime[i-1] != '\n') {
                os.write('\r');
                os.write('\n');
            }
            mailcmd(os, ".", is, "250");
            mailcmd(os, "QUIT", is, "221");
        } finally {
            s.close();
        }
    }

    /**
     * Generate an S/MIME-formatted signature message.
     *
     * @param content The content to sign, or null for a certificates-only message.
     * @param signers The private-key certificates to sign with; may be null.
     * @param certs The certificates in the chains of certification of the signers, included in the message; may be null.
     * @param detached Whether to produce a multipart/signed message with the content in clear and a detached signature,
     * rather than a signed-data message with the content encapsulated.
     * @see #sign(byte[],SSLCert[],SSLCert[],boolean,java.util.Date)
     */
    public static byte[] sign(byte[] content, SSLCert[] signers, SSLCert[] certs, boolean detached) {
        return sign(content, signers, certs, detached, null);
    }

    /**
     * Generate an S/MIME-formatted signature message.
     *
     * @param time Specifies the time of signing. If it is null and the message contains a signature, the current time is used.
     * @see #sign(byte[],SSLCert[],SSLCert[],boolean)
     */
    public static byte[] sign(byte[] content, SSLCert[] signers, SSLCert[] certs, boolean detached, Date time) {
        // Builds the signed-data with attributes, encapsulating the content unless detached, then
        // base64-wraps only the used range of ctx, from the stored offset to its end.
        byte[] ctx = makeP7SignedData(content, signers, certs, detached, true, time);
        int off = CL3.msbf4(ctx, 0);
        int len = ctx.length - off;
        byte[] mime;
        if (detached) {
            // The boundary string comes from the current time in milliseconds. The content is
            // placed raw between the header and the signature part.
            long s = System.currentTimeMillis();
            String bnd = "-------------" + s;
            byte[] header = strbytes("Mime-Version: 1.0\r\n"
                + "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=sha1; boundary=\"" + bnd + "\"\r\n\r\n--" + bnd + "\r\n");
            byte[] boundary = strbytes("\r\n--" + bnd + "\r\n"
                + "Mime-Version: 1.0\r\n"
                + "Content-Type: application/pkcs7-signature; name=smime.p7s\r\n"
                + "Content-Transfer-Encoding: base64\r\n"
                + "Content-Disposition: attachment; filename=smime.p7s\r\n\r\n");
            byte[] footer = strbytes("\r\n\r\n--" + bnd + "--\r\n");
            // The total size uses the size-only base64encode call, and the footer is copied to the
            // very end, which relies on the writing call producing exactly that many bytes.
            mime = new byte[header.length + content.length + boundary.length + base64encode(null, 0, len, null, 0) + footer.length];
            System.arraycopy(header, 0, mime, 0, header.length);
            System.arraycopy(content, 0, mime, header.length, content.length);
            System.arraycopy(boundary, 0, mime, header.length + content.length, boundary.length);
            base64encode(ctx, off, len, mime, header.length + content.length + boundary.length);
            System.arraycopy(footer, 0, mime, mime.length - footer.length, footer.length);
        } else {
            // Null content gives a certs-only message, since makeP7SignedData then writes no
            // encapsulated content.
            byte[] header = (content != null) ? SMIME.signedDataHeader : SMIME.certsOnlyHeader;
            mime = new byte[header.length + base64encode(null, 0, len, null, 0)];
            System.arraycopy(header, 0, mime, 0, header.length);
            base64encode(ctx, off, len, mime, header.length);
        }
        return mime;
    }

    /**
     * Generate a signed CMS message.
     *
     * @param encapsulate Whether the content is included in the signed message. If false, the signature is detached and the content must be
     * supplied separately to verify the message.
     * @param attributes Whether authenticated attributes are included in the signatures.
     */
    public static byte[] encodeSignedData(byte[] content, SSLCert[] signers, SSLCert[] certs, boolean encapsulate, boolean attributes) {
        return encodeSignedData(content, signers, certs, encapsulate, attributes, null);
    }

    /**
     * @see #encodeSignedData(byte[],SSLCert[],SSLCert[],boolean,boolean)
     * @param time Specifies the time of signing. If it is null and the message contains a signature, the current time is used. 
     */
    public static byte[] encodeSignedData(byte[] content, SSLCert[] signers, SSLCert[] certs, boolean encapsulate, boolean attributes, Date time) {
        // encapsulate is inverted into noEncap, and the DER is copied out of the oversized work
        // buffer from the stored offset.
        byte[] ctx = makeP7SignedData(content, signers, certs, !encapsulate, attributes, time);
        int off = CL3.msbf4(ctx, 0);
        int len = ctx.length - off;
        byte[] out = new byte[len];
        System.arraycopy(ctx, off, out, 0, len);
        return out;
    }

    /**
     * Sign and/or envelope content as an S/MIME message. Signers and recipients may each be given as a single SSLCert or as an
     * SSLCert[]. Without recipients the signature is detached (multipart/signed); with recipients the signed message is enveloped.
     */
    public static byte[] encode(byte[] content, Object signers, SSLCert[] chain, Object recipients, int symmetricKeyAlgorithm) {
        // A single SSLCert is wrapped in a one-element array; any other non-null type is rejected
        // with WRONG_USAGE.
        SSLCert[] s = null;
        if (signers != null) {
            if (signers instanceof SSLCert) {
                s = new SSLCert[1];
                s[0] = (SSLCert) signers;
            } else if (signers instanceof SSLCert[])
                s = (SSLCert[]) signers;
            else
                throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE); // "bad key"
        }
        SSLCert[] r = null;
        if (recipients != null) {
            if (recipients instanceof SSLCert) {
                r = new SSLCert[1];
                r[0] = (SSLCert) recipients;
            } else if (recipients instanceof SSLCert[]) r = (SSLCert[]) recipients;
            else throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE); // "bad key"
        }
        // Signing happens when signers or a chain are given, and the signature is detached only
        // when there are no recipients. The resulting MIME text is what gets enveloped, so an
        // enveloped signed message holds a signed-data entity.
        if (s != null || chain != null) {
            content = sign(content, s, chain, r == null);
        }
        // With no signers, chain or recipients, the content is returned unchanged.
        if (r != null) content = envelope(content, r, symmetricKeyAlgorithm);
        return content;
    }

    /**
     * Encrypts c for every recipient and returns a base64 enveloped-data MIME message; a must lie
     * between 0 and DES3. The structure is built backwards: first the encrypted content info, then
     * one recipient info per recipient, then the version, the wrappers and the content type.
     */
    public static byte[] envelope(byte[] c, SSLCert[] recipients, int a) {
        if (c == null || recipients == null || recipients.length == 0 || a < 0 || a > DES3) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE); // "bad key"
        byte[] ctx = new byte[c.length + (recipients.length * 1024) + 1024];
        byte[][] keys = new byte[4][];
        int o = ctx.length - c.length;
        // pad is 1 to 8 bytes, and 8 when the length is already a multiple of 8; the content is
        // copied so that pad bytes stay free after it. For 20 bytes pad is 4, for 16 it is 8.
        int pad = 8 - (c.length % 8);
        o -= pad;
        System.arraycopy(c, 0, ctx, o, c.length);
        // encrypted content info, built backwards from the end of the buffer
        o = SSLCert.wTLV(ctx, o, 0x80, recipients[0].generateEnvelope(a, keys, ctx, o, c.length), null);
        // The first recipient's generateEnvelope call gets the content range and fills keys, and
        // its return value is the length of the [0] encrypted content element. keys[1] goes
        // between the content type and the encrypted content, and the SEQUENCE around them extends
        // to the buffer end.
        o -= keys[1].length;
        System.arraycopy(keys[1], 0, ctx, o, keys[1].length);
        o -= SMIME.pkcs7.length;
        System.arraycopy(SMIME.pkcs7, 0, ctx, o, SMIME.pkcs7.length);
        o = SSLCert.wTLV(ctx, o, 48, ctx.length - o, null);
        int re = o;
        // Recipients are prepended, so the last one appears first, and only RSA certificates not
        // of type KEY_PAIR are accepted. For later recipients, generateEnvelope is called without
        // data, and keys[0] and keys[2] are then read for that recipient.
        for (int r=0; r<recipients.length; r++) {
            SSLCert cert = recipients[r];
            if (cert.type == SSLCert.KEY_PAIR || cert.alg != SSLCert.RSA) throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
            if (r > 0) cert.generateEnvelope(a, keys, null, 0, 0);
            int roff = o;
            o = SSLCert.wTLV(ctx, o, 4, -1, keys[2]);
            o -= keys[0].length;
            System.arraycopy(keys[0], 0, ctx, o, keys[0].length);
            int se = o;
            o -= cert.serL;
            System.arraycopy(cert.x509, cert.ser, ctx, o, cert.serL);
            o = SSLCert.wTLV(ctx, o, 2, cert.serL, null);
            o -= cert.issL;
            System.arraycopy(cert.x509, cert.iss, ctx, o, cert.issL);
            o = SSLCert.wTLV(ctx, o, 48, se - o, null);
            o -= 3;
            // 0x02 0x01 0x00 is the version INTEGER 0, used for each recipient info and for the
            // enveloped-data itself.
            CL3.msbf(0x20100, ctx, o, 3);
            o = SSLCert.wTLV(ctx, o, 48, roff - o, null);
        }
        o = SSLCert.wTLV(ctx, o, 49, re - o, null);
        o -= 3;
        CL3.msbf(0x20100, ctx, o, 3);
        o = SSLCert.wTLV(ctx, o, 48, ctx.length - o, null);
        o = SSLCert.wTLV(ctx, o, 160, ctx.length - o, null);
        o -= SMIME.pkcs7.length;
        // The content type reuses pkcs7 with its last byte set to 3, the value decodePKCS7 maps to
        // enveloped-data.
        System.arraycopy(SMIME.pkcs7, 0, ctx, o, SMIME.pkcs7.length - 1);
        ctx[o + SMIME.pkcs7.length - 1] = 3;
        o = SSLCert.wTLV(ctx, o, 48, ctx.length - o, null);
        byte[] mime = new byte[envelopedDataHeader.length + base64encode(null, 0, ctx.length - o, null, 0)];
        System.arraycopy(envelopedDataHeader, 0, mime, 0, envelopedDataHeader.length);
        base64encode(ctx, o, ctx.length - o, mime, envelopedDataHeader.length);
        return mime;
    }

    /**
     * Decode an S/MIME-formatted message and return it as an SMIME object.
     *
     * @param mime The S/MIME message.
     * @param certs Local certificates matched against signers and recipients; optional.
     * @param next Whether the content is in turn decoded as an S/MIME object.
     */
    public static SMIME decode(byte[] mime, SSLCert[] certs, boolean next) {
        return new SMIME(mime, certs, next);
    }

    /**
     * Turn specified raw signed/enveloped data into an SMIME object.
     *
     * @param p7 Raw PKCS#7 data to decode.
     * @param content If signed data is being decoded and content is null, then the <code>content</code> field is filled in when the message is decoded.
     * @param certs If enveloped data is being decoded, the private-key certificate that the message is encrypted to and can be decrypted by must be
     * included in certs.
     */
    public SMIME(byte[] p7, byte[] content, SSLCert[] certs) {
        // content must be set before decoding, so that decodeSignedData sees a detached
        // signature's content, types the object MULTIPARTSIGNED and hashes it.
        this.content = content;
        decodePKCS7(p7, certs);
    }

    public SMIME(byte[] mime, SSLCert[] certs, boolean next) {
        // Field values come from the top-level header. For multipart/signed, the first part
        // becomes content, its own headers included, and pos is overwritten with the second part's
        // header, so the checks below apply to the signature part.
        int[] pos = parseHeader(mime, 0, mime.length, null);
        this.message = mime;
        contentType = bytestr(mime, pos[0], pos[1]);
        contentTransferEncoding = bytestr(mime, pos[2], pos[3]);
        contentDisposition = bytestr(mime, pos[4], pos[5]);
        check:
        {
            if (valcmp(mime, pos[0], 0, "multipart/signed")) {
                // splitParts gets the body range and the Content-Type value range, from which it
                // reads the boundary parameter.
                int[] parts = splitParts(mime, pos[6], pos[6] + pos[7], pos[0], pos[0] + pos[1], null);
                if (parts == null) break check;
                content = new byte[parts[1]];
                System.arraycopy(mime, parts[0], content, 0, parts[1]);
                parseHeader(mime, parts[2], parts[3], pos);
            }
            // Only base64 transfer encoding is handled, and the Content-Type test is a lower-case
            // prefix match.
            if ((valcmp(mime, pos[0], 0, "application/pkcs7-mime") || valcmp(mime, pos[0], 0, "application/x-pkcs7-mime")
                || valcmp(mime, pos[0], 0, "application/pkcs7-signature") || valcmp(mime, pos[0], 0, "application/x-pkcs7-signature"))
                && valcmp(mime, pos[2], pos[3], "base64")) {
                // Three quarters of the body length bounds the decoded size, since line breaks and
                // padding consume characters without producing bytes.
                byte[] p7 = new byte[pos[7] * 3 / 4];
                base64decode(mime, pos[6], pos[7], p7, 0);
                decodePKCS7(p7, certs);
                // With next set, the content (decrypted or encapsulated MIME text) is decoded
                // again recursively; any failure, such as content that is not S/MIME, leaves next
                // null.
                if (next) {
                    try {
                        this.next = new SMIME(content, certs, next);
                    } catch (Exception z) {
                    }
                }
                return;
            }
        }
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
    }

    /**
     * Add certificates and CRLs carried by this S/MIME object to the specified token, if it is a signed-data object.
     */
    public SSLToken addToToken(SSLToken tk) {
        // Certificates are added one by one. A CRL rejected with NO_CERTIFICATE or WRONG_USAGE is
        // skipped, while any other failure propagates.
        for (int i=0; certs!=null && i<certs.length; i++) tk.add(certs[i], null);
        if (crls != null) for (int i=0; i<crls.length; i++) {
            try {
                tk.addCRL(crls[i], true);
            } catch (SSLRuntimeException z) {
                if (z.reason != SSLRuntimeException.NO_CERTIFICATE && z.reason != SSLRuntimeException.WRONG_USAGE) throw z;
            }
        }
        return tk;
    }
}
