package com.ibm.hod5sslight;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 *  SSL implementation of the NetSCAPE token.
 */

public class SSLNSToken extends SSLToken
{
    /**
     *  Constructs a SSLNSToken.
     */

    public SSLNSToken ()
    {
        super();
    }

    private static final byte KEYREC_ANCHOR[] = ASN1.toByteArray("060B2A864886F70D010C050103");
    private static final byte GLOBALSALT[];
    private static final byte VERSION[];
    private static final byte PWDCHK[];
    private static final byte CONTENTVERSION[];
    private static final byte C7VERSION[];

    static
    {
        try
        {
         GLOBALSALT = "global-salt".getBytes("latin1");
         VERSION = "Version".getBytes("latin1");
         PWDCHK = "password-check".getBytes("latin1");
         CONTENTVERSION = "".getBytes("latin1");
         C7VERSION = "\u0000\u0000\u0000Version".getBytes("latin1");
        }
        catch (UnsupportedEncodingException x)
        {
            throw new RuntimeException(x.toString());
        }
    }

    private static int findData (byte s[], byte d[], int beg)
    {
        int lim = d.length - s.length;
        int i, j, s0, sl = s.length;
        s0 = s[0];
        for (i = beg; i < lim; i++)
        {
            if (d[i] == s0)
            {
                for (j = 1; j < sl && d[i + j] == s[j]; j++);
                if (j >= sl) { return i; }
            }
        }
        return -1;
    }

    private static void decrypt (byte s[], byte x[], int r, int l, int n, byte a[], int b, int c)
    {
      int i;

        byte d[] = new byte [80+l];
        System.arraycopy(s, 0, d, 0, 20);
        System.arraycopy(x, r, d, 20, l);
        CL3.sha(null, d, 0, 20+l, d, 0);
        while (--n > 0) { CL3.sha(null, d, 0, 20, d, 0); }
        System.arraycopy(x, r, d, 60, l);
        System.arraycopy(x, r, d, 60+20, l);
        CL3 ctx = null;
        for (i = 0; i < 2; i++)
        {
            ctx = CL3.hmacInit(ctx, CL3.SHA, d, 0, 20);
            CL3.hmac(ctx, d, 60, 20+l, d, 20+i*20);
            ctx = CL3.hmacInit(ctx, CL3.SHA, d, 0, 20);
            CL3.hmac(ctx, d, 60, 20, d, 60);
        }
        CL3.des(CL3.desKey(d, 20, 24), CL3.DECRYPT, d, 4*13, a, b, a, b, c);
    }

    private static byte[] readFile (String n) throws IOException
    {
        FileInputStream f = null;
        File g = new File(n);
        byte[] r = (! g.exists()) ? null : new byte[(int)g.length()];
        try
        {
            f = new FileInputStream(g);
            f.read(r);
        }
        finally
        {
            try { f.close(); } catch (Exception x) {}
        }
        return r;
    }

    private String rdLabel (byte x[], int b, int L)
    {
        int i;

        if (L == -1) { for (i = 0; x[b + i] != 0; i++); L = i; }
        while (L > 0 && x[b + L - 1] == 0) { L--; }
        if (L <= 0) { return null; }
        try
        {
            for (i = 0; i < L && ((x[b + i]) & 0xff) >= 32; i++);
            if (i < L) { return null; }
            return new String(x, b, L, "UTF8");
        }
        catch (UnsupportedEncodingException y) { return new String(x, b, L); }
    }

    /**
     *  Adding data is not supported for this token.
     */

    public void addData (String label, byte encoded[], byte privateKey[])
    {
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    }

    /**
     *  Open a NetSCAPE cert7.db token.
     *
     *  @param dir  The directory containing cert7.db, key3.db.
     *  @param pass The password. If null, key3.db is not read and only the certificates in cert7.db are loaded.
     */

    public void open (String dir, String pass) throws IOException
    {
        open(readFile(dir + File.separator + "cert7.db"), (pass == null) ? null : readFile(dir + File.separator + "key3.db"), pass);
    }

    /**
     *  Open a NetSCAPE cert7.db token.
     *
     *  @param cert7Data    The cert7.db data obtained by reading cert7.db from the file system.
     *  @param key3Data     The key3.db data obtained by reading key3.db from the file system.
     *  @param pass         The password. Certificates will not be loaded if the key3Data is non-null and the password is null.
     */

    public void open (byte cert7Data[], byte key3Data[], String pass)
    {
        if (key3Data != null && pass == null) { throw new SSLRuntimeException(SSLRuntimeException.WRONG_SIGNATURE); }
        try
        {
        int i, j;

            key3Data = (key3Data == null) ? null : key3Data.clone();  // OK to shred the key3 data.
            if (key3Data != null && pass != null)
            {
                {
                int globalSalt = findData(GLOBALSALT, key3Data, 0);
                int version = findData(VERSION, key3Data, 0);
                int pwdCheck = findData(PWDCHK, key3Data, 0);
                if (globalSalt < 0 || version < 0 || pwdCheck < 0) { throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT); }
                /////////////////////////////////////////////
                // key3Data is shredded starting from here //
                /////////////////////////////////////////////
                byte x[] = new byte [16+pass.length()];
                byte s[] = new byte [20];
                System.arraycopy(key3Data, globalSalt - 16, x, 0, 16);
                for (i = pass.length(); --i >= 0; ) { x[16 + i] = (byte)pass.charAt(i); }
                CL3.sha(null, x, 0, x.length, s, 0);
                decrypt(s, key3Data, pwdCheck - 45, 16, 1, key3Data, pwdCheck - 16, 16);
                for (i = 0; i < PWDCHK.length; i++) { if (PWDCHK[i] != key3Data[pwdCheck + i - 16]) { throw new SSLRuntimeException(SSLRuntimeException.WRONG_SIGNATURE); } }
                for (j = 0; ( j = findData(KEYREC_ANCHOR, key3Data, j + 1) ) > 0; )
                {
                    if ((i = CL3.msbf4(key3Data, j + 13)) == 806159368 || i == 806683664)
                    {
                    int l1 = i & 0xff;
                    for (i = j - (6 + l1); --i > j - 256; )
                    {
                    int k;
                        for (k = 0; k < l1 && key3Data[i + k] == key3Data[j + 17 + k]; k++);
                        if (k < l1) { continue; }
                        if (key3Data[i - 3] != (byte)0x03 || key3Data[i - 2] != (byte)l1 || CL3.msbf(key3Data, j + 17 + l1, 3) != (131329)) { break; }
                        ASN1 x1[] = new ASN1 [1];
                        ASN1.scan("04[0]", key3Data, j + 17 + 3 + l1, -1, x1);
                        decrypt(s, key3Data, i, l1, 1, key3Data, x1[0].beg, x1[0].len);
                        try
                        {
                            ASN1.scan("30[0+]", key3Data, x1[0].beg, -1, x1);
                        }
                        catch (Exception x2) { continue; }
                        try
                        {
                            byte enc[] = new byte [x1[0].len];
                            System.arraycopy(key3Data, x1[0].beg, enc, 0, enc.length);
                            String label = (j - i - l1 - 1 == 0) ? null : rdLabel(key3Data, i + l1, -1);
                            add(new SSLCert(null, enc, label), label);
                        }
                        catch (Exception x3) {}
                        j = x1[0].beg + x1[0].len - 1;
                        break;
                    }
                    }
                }
                }  // end of key3.db
            }
                {
                int version = findData(C7VERSION, cert7Data, 0);
                if (version >= 0)
                {
                int trust, lLabel;
                SSLCert cert;

                    for (i = 4; i < cert7Data.length - 3; i++)
                    {
                        if (cert7Data[i] == (byte)0x30 && ((cert7Data[i + 1]) == (byte)0x81 || (cert7Data[i + 1]) == (byte)0x82) && (j = CL3.msbf2(cert7Data, i - 4)) > 127 && CL3.msbf(cert7Data, i + 2, cert7Data[i + 1] & 0x03) + (cert7Data[i + 1] & 0x03) + 2 == j)
                        {
                            try
                            {
                                String label = rdLabel(cert7Data, i + j, lLabel = CL3.msbf2(cert7Data, i - 2));

                                byte r[] = new byte [j];
                                System.arraycopy(cert7Data, i, r, 0, r.length);
                                cert = add(new SSLCert(r, label), label);
                                int flags0 = CL3.msbf2(cert7Data, i - 10);
                                int flags1 = CL3.msbf2(cert7Data, i - 10 + 2);
                                trust = flags0 | flags1 | CL3.msbf2(cert7Data, i - 10 + 4);
                                setFlags(cert, getFlags(cert) |
                                               (((trust & 0x630) != 0) ? CA : 0) |
                                               (((flags0 & 1) != 0) ? PEER : 0) |
                                               (((flags1 & 1) != 0) ? ADDRESSBOOK : 0));
                                i += r.length + lLabel;
                            }
                            catch (Exception x5) {}
                        }
                    }
                }
                else
                {
                    throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
                }
            }
        }
        catch (SSLRuntimeException x) { throw x; }
        catch (Exception x) { throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT); }
    }
}
