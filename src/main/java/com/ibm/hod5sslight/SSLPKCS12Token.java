package com.ibm.hod5sslight;

// *********************************************************************
// Support SSL tokens in PKCS #12 files
// *********************************************************************

public class SSLPKCS12Token extends SSLToken
{
  private static final byte[] asn1 = CL3.getBytes("\u0030\u0009\u0006\u0005\u002b\u000e\u0003\u0002\u001a\u0005\u0000\u0006\u0009\u002a\u0086\u0048\u0086\u00f7\r\u0001\u0007\u0001\u0006\u0009\u002a\u0086\u0048\u0086\u00f7\r\u0001\u0009\u0006\n\u002a\u0086\u0048\u0086\u00f7\r\u0001\u0009\u0006\n\u002a\u0086\u0048\u0086\u00f7\r\u0001\u000c\u0001\u0006\u000b\u002a\u0086\u0048\u0086\u00f7\r\u0001\u000c\n\u0001");

  private boolean do_IKEYMAN_Bug = false;
  public boolean IKEYMAN_P12 = false;

  public static final int NONE = -1, RC4 = 0, DES = 2, RC2 = 4, WEAK = 1;

  public int pubEnc = RC2 + WEAK, privEnc = DES, iterCnt = 2000;

  private final static
  byte[] makeBMPString (String str)
  {
    byte[] bmp = new byte[2 * str.length() + 2];

    for (int i = 0, p = 0; i < str.length(); i++, p += 2)
    {
      int c = str.charAt (i);

      bmp[p    ] = (byte)(c >> 8);
      bmp[p + 1] = (byte) c;
    }

    return bmp;
  }

  /**
   * Reads an octet string. A constructed string of indefinite length has its
   * segments joined in place, starting at the index of its tag.
   * @param  abs    encoded data
   * @param  begin  index of the string's tag
   * @param  idx    returns idx[0] = end index and idx[1] = start index of
   *                the string's content
   * @return index following the string, after any end-of-contents octets
   */

  private final static
  int joinStr (byte[] abs, final int begin, int[] idx)
  {
    int i = begin, j;

    if ((abs[i] & 0x20) != 0 && abs[i + 1] == (byte) 0x80)
    {
      for (i += 2, j = begin;; )
      {
        if ((abs[i] & 0x20) != 0) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);

        int data = SSLCert.ckL (abs, i, idx);

        i = idx[0];

        int len = i - data;

        System.arraycopy (abs, data, abs, j, len);
        j += len;

        if (abs[i] == 0) break;
      }

      idx[0] = j;
      idx[1] = begin;
    }
    else
    {
      idx[1] = SSLCert.ckL (abs, i, idx);
      i = idx[0];
    }

    for (j = abs.length - 1; i < j && abs[i] == 0; i += 2) ;

    return i;
  }

  /**
   * Derives key material from a password according to PKCS #12.
   * @param  len       number of bytes to derive
   * @param  maxIter   iteration count
   * @param  id        1: encryption key, 2: IV, 3: MAC, in which case the
   *                   HMAC-SHA1 of data[macStart..macEnd] is returned in the
   *                   first 20 bytes
   * @param  pwd       BMP encoded password
   * @param  data      array holding the salt (and the data to be MAC'ed)
   * @param  di        start index of the salt
   * @param  dl        length of the salt
   * @param  macStart  start index of the data to be MAC'ed
   * @param  macEnd    end index of the data to be MAC'ed
   * @return the derived key
   */

  private final
  byte[] pbe (final int len, final int maxIter, final int id,
              byte[] pwd, byte[] data, int di, int dl, int macStart, int macEnd)
  {
    byte[] K = new byte[id == 3 ? 84 : len];

    final int v = 64; // SHA-1 block size
    final int u = 20; // SHA-1 digest size

    int P = (pwd == null) ? 0 : pwd.length;
    int IP = (P + v - 1) / v * v;
    int IS = (dl + v - 1) / v * v;

    byte[] I = new byte[v + IP + IS];
    byte[] D = new byte[(len + u - 1) / u * u];

    int q = 0;

    // diversifier, then salt and password each repeated to a multiple of v

    while (q < v) I[q++] = (byte) id;

    for (int l = 0, p = v + IS; q < p; l = (l + 1) % dl)
      I[q++] = data[di + l];

    for (int l = 0, p = v + IS + IP; q < p; l = (l + 1) % P)
      I[q++] = pwd[l];

    for (int A = 0; A < len; A += u)
    {
      CL3.sha (null, I, 0, I.length, D, A);

      int n = maxIter;

      // IKEYMAN files iterate the first block only
      if (A > 0 && do_IKEYMAN_Bug) n = 0;

      while (--n > 0)
        CL3.sha (null, D, A, u, D, A);

      if (A + u < len)
      {
        // add this block plus one to each v-byte block of salt and password
        for (int k = I.length - v; k >= v; k -= v)
        {
          int c = 1;

          for (int j = v - 1; j >= 0; j--)
          {
            c += (D[A + j % u] & 0xFF) + (I[k + j] & 0xFF);
            I[k + j] = (byte) c;
            c >>>= 8;
          }
        }
      }
    }

    System.arraycopy (D, 0, K, 0, len);

    if (id == 3) // hmac key for mac'ing
    {
      for (q = 64; --q >= 0;)
        K[q] ^= 0x36;

      CL3 MAC;

      CL3.sha (MAC = CL3.shaInit (null), K, 0, 64, null, 0);
      CL3.sha (MAC, data, macStart, macEnd - macStart, K, 64);

      for (q = 64; --q >= 0;)
        K[q] ^= 0x6A;

      CL3.sha (null, K, 0, 84, K, 0);
    }

    return K;
  }

  /**
   * En- or decrypts data in place with a PKCS #12 password based cipher.
   * When encrypting, the data is padded for block ciphers and wrapped, and
   * the algorithm identifier with a fresh salt is written in front of it.
   * When decrypting, the algorithm identifier is parsed and the padding is
   * checked.
   * @param  enc     encrypt if true, else decrypt
   * @param  alg     encryption: cipher to use (RC4, DES or RC2, plus WEAK);
   *                 decryption: 0 records the cipher in pubEnc, else in privEnc
   * @param  pass    BMP encoded password
   * @param  pos     encryption: tag to wrap the encrypted data in;
   *                 decryption: index of the algorithm identifier
   * @param  data    array holding the data
   * @param  off     start index of the data
   * @param  len     length of the data
   * @param  idx     work array for decoding (decryption only)
   * @return encryption: start index of the algorithm identifier;
   *         decryption: end index of the plain data
   */

  private final
  int crypt (boolean enc, final int alg, byte[] pass, final int pos,
             byte[] data, int off, int len, final int[] idx)
  {
    int iter;
    int saltOff;
    int saltLen;
    int id;
    int end;

    if (enc)
    {
      if (alg >= DES)
      {
        // block cipher: pad, moving the data down to make room
        int pad = 8 - len % 8;
        int n = pad;

        System.arraycopy (data, off, data, off -= pad, len);

        while (n-- > 0)
          data[off + len++] = (byte) pad;
      }

      int top = SSLCert.wTLV (data, off, pos, len, null);
      int p = top;
      int v = iter = iterCnt;

      do
        data[--p] = (byte) v;
      while ((v >>>= 8) != 0);
      if (data[p] < 0) data[--p] = 0; // a positive INTEGER

      data[p - 1] = (byte) (top - p);
      p -= 2;
      data[p] = 2;

      p -= 16;
      saltOff = p;
      saltLen = 16;
      CL3.rng (null, data, p, 16);

      p -= 2;
      data[p] = 4;
      data[p + 1] = 16;

      int q = SSLCert.wTLV (data, p, 48, top - p, null) - 12;

      System.arraycopy (asn1, 42, data, q, 11);

      id = alg;
      data[q + 11] = (byte) (alg + 1);

      end = SSLCert.wTLV (data, q, 48, top - q, null);
    }
    else
    {
      int p = SSLCert.ckL (data, pos, idx);

      if (!CL3.cmp (asn1, 42, data, p, 11) || (id = data[p + 11] - 1) < 0 || id > 5)
        throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);

      saltOff = SSLCert.ckL (data, SSLCert.ckL (data, p + 12, idx), idx);
      saltLen = idx[0] - saltOff;

      end = SSLCert.ckL (data, idx[0], idx);
      iter = CL3.msbf (data, end, idx[0] - end);

      if (alg == 0) pubEnc  = id | pubEnc & id & 1;
      else          privEnc = id | privEnc & id & 1;

      if (iter > iterCnt) iterCnt = iter;
    }

    byte[] IV = null;
    int kLen;
    byte[] key = pbe (kLen = (id == 2) ? 24 : (id != 1 && id != 5) ? 16 : 5,
                      iter, 1, pass, data, saltOff, saltLen, 0, 0);

    if (id >= 2) IV = pbe (8, iter, 2, pass, data, saltOff, saltLen, 0, 0);

    if (id == 0 || id == 1)
    {
      CL3.rc4 (CL3.rc4Key (key, 0, kLen), data, off, data, off, len);
    }
    else if (id == 2 || id == 3)
    {
      CL3.des (CL3.desKey (key, 0, kLen), enc ? CL3.ENCRYPT : CL3.DECRYPT, IV, 0, data, off, data, off, len);
    }
    else if (id == 4 || id == 5)
    {
      CL3.rc2 (CL3.rc2Key (key, 0, kLen, kLen * 8), enc ? CL3.ENCRYPT : CL3.DECRYPT, IV, 0, data, off, data, off, len);
    }
    else
      throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);

    if (!enc)
    {
      end = off + len;

      if (id >= 2)
      {
        int p;
        byte pad;

        end -= pad = data[p = end - 1];
        if (pad < 1)
          throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);

        while (--p >= end)
          if (data[p] != pad || pad < 0 || pad > 8)
            throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
      }
    }

    return end;
  }

  /**
   * Opens a PKCS #12 file given the data array. Certificates, private keys,
   * CRLs and secret data are loaded into this token. Without a password the
   * MAC is not checked and encrypted contents are skipped.
   * @param  pkcs12   array with PKCS #12-encoded private keys and/or
   *                  certificates
   * @param  password optional password
   */

  public synchronized void open (byte[] pkcs12, final String password) throws SSLRuntimeException
  {
    byte[] by = new byte[pkcs12.length];

    System.arraycopy (pkcs12, 0, by, 0, pkcs12.length);

    // bags found, as triplets: object, friendly name, local key id
    Object[] bags = new Object[30];
    int nBags = 0;
    int[] idx = new int[2];

    this.pubEnc = -1;
    this.privEnc = -1;
    this.iterCnt = 1;
    this.IKEYMAN_P12 = false;
    nCerts = 0;

    parse:
    try
    {
      int seq, oid, octets;

      if
      (
        by[0] == 48 &&
        by[seq = SSLCert.ckL (by, 0, idx)] == 2 &&
        by[seq + 1] == 1 && // version 3
        by[seq + 2] == 3 &&
        by[seq + 3] == 48 &&
        CL3.cmp (asn1, 11, by, oid = SSLCert.ckL (by, seq + 3, idx), 11) &&
        by[oid + 11] == (byte) 0xA0 &&
        (by[octets = SSLCert.ckL (by, oid + 11, idx)] & 0xDF) == 4
      )
      {
        int macTag = joinStr (by, octets, idx);
        final int authStart = idx[1];
        final int authEnd = idx[0];
        int digestInfo;

        if (by[macTag] == 48 && by[digestInfo = SSLCert.ckL (by, macTag, idx)] == 48)
        {
          int macEnd = idx[0];
          int algId = SSLCert.ckL (by, digestInfo, idx);

          if (!CL3.cmp (asn1, 2, by, algId + 2, 7))
            throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);

          byte algLen;

          if (by[algId] == 48 && by[algId + (algLen = by[algId + 1]) + 2] == 4 && by[algId + algLen + 3] == 20)
          {
            int digest, saltTag = (digest = algId + algLen + 4) + 20;

            if (by[saltTag] == 4)
            {
              int salt = SSLCert.ckL (by, saltTag, idx);
              int saltLen = idx[0] - salt;
              int macIter;

              if (macEnd > idx[0])
              {
                int t;

                if (by[t = idx[0]] != 2)
                  break parse;

                t += 2;
                macIter = CL3.msbf (by, t, by[t - 1]);
              }
              else
                macIter = 1;

              byte[] pbeKey = null;

              if
              (
                password != null &&
                !CL3.cmp (by, digest, pbe (20, macIter, 3, pbeKey = makeBMPString (password),
                                           by, salt, saltLen, authStart, authEnd), 0, 20)
              )
                throw new SSLRuntimeException(SSLRuntimeException.WRONG_SIGNATURE);

              int info = SSLCert.ckL (by, authStart, idx);

              while (info < authEnd)
              {
                int ct = SSLCert.ckL (by, info, idx);
                byte type;

                if (!CL3.cmp (asn1, 11, by, ct, 10) || (type = by[ct + 10]) != 1 && type != 6) // data or encrypted data
                  break parse;

                int content = SSLCert.ckL (by, ct + 11, idx);
                int nextInfo;
                int i;
                int end;

                if (type == 6)
                {
                  int encData = SSLCert.ckL (by, content, idx);

                  if (CL3.msbf (by, encData, 3) != 0x020100)
                    throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);

                  int encInfo = SSLCert.ckL (by, encData + 3, idx);

                  if (!CL3.cmp (asn1, 11, by, encInfo, 11))
                    break parse;

                  int algStart;

                  SSLCert.ckL (by, algStart = encInfo + 11, idx);
                  nextInfo = joinStr (by, idx[0], idx);

                  if (pbeKey == null)
                  {
                    info = nextInfo;
                    continue;
                  }

                  i = idx[1];
                  end = crypt (false, 0, pbeKey, algStart, by, i, idx[0] - i, idx);
                }
                else
                {
                  nextInfo = joinStr (by, content, idx);
                  i = idx[1];
                  end = idx[0];
                }

                if (by[i + 1] == 0)
                  i = end;
                else
                {
                  int s;

                  if (by[s = SSLCert.ckL (by, i, idx)] == 48) i = s;
                }

                while (i < end)
                {
                  int bagId = SSLCert.ckL (by, i, idx);
                  final int bagEnd = idx[0];
                  byte bagType;

                  if (!CL3.cmp (asn1, 53, by, bagId, 12) || (bagType = by[bagId + 12]) < 1 || bagType >= 6)
                    throw new SSLRuntimeException(SSLRuntimeException.UNSUPPORTED);

                  int value = SSLCert.ckL (by, bagId + 13, idx);
                  final int attrs = idx[0];

                  if (bagType == 5) // secret bag
                  {
                    for (int k = 1; k >= 0; k--)
                    {
                      int s = SSLCert.ckL (by, SSLCert.ckL (by, value, idx), idx);
                      int n = idx[0] - s;
                      byte[] b = new byte[n];

                      bags[nBags + k * 2] = b;
                      System.arraycopy (by, s, b, 0, n);
                      value = idx[0];
                    }
                  }
                  else if (bagType != 3 && bagType != 4)
                  {
                    if (bagType == 2) // shrouded key bag
                    {
                      if (pbeKey == null)
                      {
                        i = bagEnd;
                        continue;
                      }

                      int alg;

                      SSLCert.ckL (by, alg = SSLCert.ckL (by, value, idx), idx);

                      int enc = SSLCert.ckL (by, idx[0], idx);
                      int n = crypt (false, 1, pbeKey, alg, by, enc, idx[0] - enc, idx) - enc;

                      bags[nBags] = CL3.importKey (CL3.PKCS8, by, enc, n);
                    }
                    else if (bagType == 1) // key bag
                    {
                      SSLCert.ckL (by, value, idx);
                      bags[nBags] = CL3.importKey (CL3.PKCS8, by, value, idx[0] - value);
                    }
                  }
                  else // certificate or CRL bag
                  {
                    int s = SSLCert.ckL (by, value, idx);

                    if (!CL3.cmp (asn1, 32, by, s, 10) || by[s + 10] - bagType != 19 || by[s + 11] != 1)
                    {
                      i = bagEnd;
                      continue;
                    }

                    int d = SSLCert.ckL (by, SSLCert.ckL (by, s + 12, idx), idx);
                    int n = idx[0] - d;
                    byte[] der = new byte[n];

                    System.arraycopy (by, d, der, 0, n);

                    if (bagType == 3)
                    {
                      SSLCert newCert;

                      bags[nBags] = newCert = new SSLCert (der, null);
                      nCerts++;
                      newCert.token = this;
                      newCert.flags = Integer.MIN_VALUE;
                    }
                    else
                      bags[nBags] = new SSLCRL (der);
                  }

                  if (attrs < bagEnd)
                  {
                    int nextAttr;

                    for (int attr = SSLCert.ckL (by, attrs, idx); attr < bagEnd; attr = nextAttr)
                    {
                      int attrOid = SSLCert.ckL (by, attr, idx);
                      byte attrType;

                      nextAttr = idx[0];

                      if (CL3.cmp (asn1, 22, by, attrOid, 10) && (attrType = by[attrOid + 10]) >= 20 && attrType <= 22)
                      {
                        int set = SSLCert.ckL (by, attrOid + 11, idx);

                        if (attrType == 20 && by[set] == 30) // friendly name
                        {
                          int s = SSLCert.ckL (by, set, idx);
                          int n = idx[0] - s;
                          StringBuffer sb = new StringBuffer (n);

                          while ((n -= 2) >= 0)
                          {
                            sb.append ((char) CL3.msbf2 (by, s));
                            s += 2;
                          }

                          bags[nBags + 1] = sb.toString();
                          continue;
                        }

                        if ((attrType == 22 || attrType == 21) && by[set] == 4)
                        {
                          int s = SSLCert.ckL (by, set, idx);
                          int n = idx[0] - s;

                          if (attrType == 21) // local key id
                          {
                            byte[] b = new byte[n];

                            System.arraycopy (by, s, b, 0, n);
                            bags[nBags + 2] = b;
                          }
                          else if (bagType == 3)
                            ((SSLCert) bags[nBags]).flags = CL3.msbf (by, s, n);
                        }
                      }
                    }
                  }

                  i = bagEnd;
                  nBags += 3;
                  bags = SSLToken.extend (bags, nBags, 60);
                }

                info = nextInfo;
              }

              certs = new SSLCert[nCerts];
              nCerts = 0;
              blobs = new Object[nBlobs * 4];
              nBlobs = 0;

              SSLCert cert = null;

              // -1: data, 0: certificates with keys, 1: other certificates,
              // 2: keys without certificate, 3: CRLs
              for (int pass = -1; pass < 4; pass++)
              {
                for (int j = 0; j < nBags; j += 3)
                {
                  Object o;

                  if ((o = bags[j]) == null)
                    continue;

                  if (pass == -1)
                  {
                    if (o instanceof byte[])
                    {
                      addData ((String) bags[j + 1], (byte[]) bags[j + 2], (byte[]) bags[j]);
                      bags[j] = null;
                    }

                    continue;
                  }

                  if (pass == 0) // match up certificates and their keys
                  {
                    byte[] id;

                    if (!(o instanceof SSLCert) || (id = (byte[]) bags[j + 2]) == null)
                      continue;

                    int a = 0;
                    int length = id.length;

                    while (a < nBags)
                    {
                      byte[] keyId;

                      if
                      (
                        (keyId = (byte[]) bags[a + 2]) == null ||
                        !(bags[a] instanceof CL3) ||
                        length != keyId.length ||
                        !CL3.cmp (id, 0, keyId, 0, length)
                      )
                      {
                        a += 3;
                        continue;
                      }

                      (cert = (SSLCert) o).type = SSLCert.PRIVATE;
                      cert.flags = (cert.flags | PRIVATE) & 0x7FFFFFFF;
                      cert.privKey = (CL3) bags[a];
                      cert.label = (bags[a + 1] != null) ? (String) bags[a + 1] : (String) bags[j + 1];

                      bags[a] = null;
                      break;
                    }

                    if (a >= nBags)
                      continue;
                  }
                  else if (pass == 1)
                  {
                    if (!(o instanceof SSLCert))
                      continue;

                    (cert = (SSLCert) o).label = (String) bags[j + 1];

                    if ((cert.flags & 0x80000000) != 0) cert.flags = CA;
                  }
                  else if (pass == 2)
                  {
                    if (!(o instanceof CL3))
                      continue;

                    cert = new SSLCert ((CL3) o, (CL3) o, (String) bags[j + 1]);
                    cert.token = this;
                    cert.flags = KEY_PAIR;
                  }
                  else
                  {
                    try
                    {
                      addCRL ((SSLCRL) o, true);
                    }
                    catch (Exception ignored)
                    {
                    }

                    continue;
                  }

                  append (cert);
                  bags[j] = null;
                }
              }

              return;
            }
          }
        }
      }
    }
    catch (SSLRuntimeException ohmy)
    {
      if (!do_IKEYMAN_Bug)
      {
        try
        {
          do_IKEYMAN_Bug = true;
          open (pkcs12, password);

          IKEYMAN_P12 = true;
        }
        finally
        {
          do_IKEYMAN_Bug = false;
        }

        return;
      }

      throw ohmy;
    }
    catch (Exception bad)
    {
      bad.printStackTrace();
    }
    finally
    {
      System.out.print ("");
    }

    throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
  }

  /**
   * Encodes the private keys, certificates, CRLs and data in this token
   * into a PKCS #12 structure protected by the given password.
   * @param  password needed for encoding
   * @return DER encoded PKCS #12 data stream.
   */

  public synchronized byte[] encode (String password)
  {
    byte[] pbeKey = makeBMPString (password);
    byte[] out = new byte[32768 + nCerts * 1024];

    if (iterCnt < 1)
      iterCnt = 1000;

    while (true)
      try
      {
        int blob = 0;
        int iq, iqs = iq = out.length - 128;
        SSLCert cert = null;

        // *** safe bags, written backwards from the end of the buffer

        int n = nCerts + nBlobs / 4;

        for (int ci = 0; ci < n; ci++)
        {
          int b;
          String label;

          if (ci >= nCerts)
          {
            b = 4;
            blob = 4 * (ci - nCerts);
            label = (String) blobs[blob];
          }
          else
          {
            b = 1;

            if ((cert = certs[ci]) == null)
              continue;

            label = cert.label();
          }

          // 1: key, 2: certificate, 3: CRLs, 4: secret data
          for (; b < 5; b++)
          {
            if
            (
              (b == 1 && cert.privKey == null) ||
              (b == 2 && cert.type == SSLCert.KEY_PAIR)
            )
              continue;

            if (b == 3)
            {
              for (SSLCRL crl = cert.crls; crl != null; crl = crl.next)
              {
                if (!crl.persistent)
                  continue;

                int k = iqs;
                int l = SSLCert.wTLV (out, iqs, 4, -1, crl.x509);

                l = SSLCert.wTLV (out, l, 160, k - l, null) - 12;
                out[l + 11] = 1;
                out[l + 10] = 23;
                System.arraycopy (asn1, 32, out, l, 10);

                l = SSLCert.wTLV (out, l, 48, k - l, null);
                l = SSLCert.wTLV (out, l, 160, k - l, null) - 1;

                out[l] = 4;
                l -= 12;
                System.arraycopy (asn1, 53, out, l, 12);

                iqs = SSLCert.wTLV (out, l, 48, k - l, null);
              }

              break;
            }

            int attrEnd = iqs;
            int bagEnd = iqs;
            int setEnd = iqs;

            // attributes: 22 flags, 21 local key id, 20 friendly name
            for (int attr = 22; attr >= 20; attr--)
            {
              if (b == 2 && attr == 22)
              {
                int flags = cert.flags;

                iqs -= 4;
                CL3.msbf4 (flags, out, iqs);
              }
              else if (b < 4 && attr == 21 && cert.privKey != null)
              {
                iqs -= 4;
                CL3.msbf4 (ci, out, iqs);
              }
              else if (attr == 20 && label != null)
              {
                int k = label.length();

                while (--k >= 0)
                {
                  char c = label.charAt (k);

                  iqs -= 2;
                  CL3.msbf2 (c, out, iqs);
                }
              }

              if (iqs < attrEnd)
              {
                int l;
                int k = SSLCert.wTLV (out, l = SSLCert.wTLV (out, iqs, attr == 20 ? 30 : 4, attrEnd - iqs, null),
                                      49, attrEnd - l, null);

                k -= 11;
                System.arraycopy (asn1, 22, out, k, 10);
                out[k + 10] = (byte) attr;

                iqs = SSLCert.wTLV (out, k, 48, attrEnd - k, null);
                attrEnd = iqs;
              }
            }

            if (iqs < setEnd)
              iqs = SSLCert.wTLV (out, iqs, 49, setEnd - iqs, null);

            int valueEnd = iqs;
            int value;
            int bagType;

            if (b == 4)
            {
              int l = SSLCert.wTLV (out, iqs, 4, -1, (byte[]) blobs[blob + 2]);
              int k = SSLCert.wTLV (out, SSLCert.wTLV (out, l, 160, valueEnd - l, null), 6, -1,
                                    (byte[]) blobs[blob + 1]);

              value = SSLCert.wTLV (out, k, 48, valueEnd - k, null);
              bagType = 5;
            }
            else if (b == 1)
            {
              byte[] key = cert.encodePrivateKey();

              System.arraycopy (key, 0, out, value = iqs - key.length, key.length);

              if (privEnc != NONE)
              {
                int l = crypt (true, privEnc, pbeKey, 4, out, value, key.length, null);

                value = SSLCert.wTLV (out, l, 48, valueEnd - l, null);
                bagType = 2;
              }
              else
                bagType = 1;
            }
            else
            {
              int l = SSLCert.wTLV (out, iqs, 4, -1, cert.x509);
              int k = SSLCert.wTLV (out, l, 160, valueEnd - l, null) - 12;

              out[k + 11] = 1;
              out[k + 10] = 22;
              System.arraycopy (asn1, 32, out, k, 10);

              value = SSLCert.wTLV (out, k, 48, valueEnd - k, null);
              bagType = 3;
            }

            int k = SSLCert.wTLV (out, value, 160, valueEnd - value, null) - 1;

            out[k] = (byte) bagType;
            k -= 12;
            System.arraycopy (asn1, 53, out, k, 12);

            iqs = SSLCert.wTLV (out, k, 48, bagEnd - k, null);
          }
        }

        // *** safe contents, as plain or encrypted data

        int contents = SSLCert.wTLV (out, iqs, 48, iq - iqs, null);
        int info;

        if (pubEnc == NONE)
        {
          int l = SSLCert.wTLV (out, contents, 4, iq - contents, null);
          int k = SSLCert.wTLV (out, l, 160, iq - l, null);

          k -= 11;
          System.arraycopy (asn1, 11, out, k, 11);

          info = SSLCert.wTLV (out, k, 48, iq - k, null);
        }
        else
        {
          int l = crypt (true, pubEnc, pbeKey, 128, out, contents, iq - contents, null);

          l -= 11;
          System.arraycopy (asn1, 11, out, l, 11);

          int v = SSLCert.wTLV (out, l, 48, iq - l, null) - 3;

          out[v + 2] = 0;
          out[v + 1] = 1;
          out[v]     = 2;

          int k = SSLCert.wTLV (out, v, 48, iq - v, null);

          k = SSLCert.wTLV (out, k, 160, iq - k, null);
          k -= 11;
          System.arraycopy (asn1, 11, out, k, 11);
          out[k + 10] = 6;

          info = SSLCert.wTLV (out, k, 48, iq - k, null);
        }

        // *** authenticated safe and PFX header

        int macStart = SSLCert.wTLV (out, info, 48, iq - info, null);
        int k = SSLCert.wTLV (out, macStart, 4, iq - macStart, null);

        k = SSLCert.wTLV (out, k, 160, iq - k, null);
        k -= 11;
        System.arraycopy (asn1, 11, out, k, 11);

        int version = SSLCert.wTLV (out, k, 48, iq - k, null) - 3;

        out[version + 2] = 3;
        out[version + 1] = 1;
        out[version]     = 2;

        CL3.shaInit (null);

        // *** MAC data, written backwards from the very end of the buffer

        int length;
        int i = length = out.length;

        for (int v = iterCnt; v > 0; v >>>= 8)
          out[--i] = (byte) v;
        if (out[i] < 0) out[--i] = 0; // a positive INTEGER

        i -= 2;
        out[i] = 2;
        out[i + 1] = (byte) (length - i - 2);

        i -= 16;
        int salt = i;
        CL3.rng (null, out, i, 16);

        int saltStart;
        int l = saltStart = SSLCert.wTLV (out, i, 4, 16, null);

        l -= 20;
        int digest = l;

        l = SSLCert.wTLV (out, l, 4, 20, null);
        l -= 11;
        System.arraycopy (asn1, 0, out, l, 11);

        l = SSLCert.wTLV (out, l, 48, saltStart - l, null);

        int macData = SSLCert.wTLV (out, l, 48, length - l, null);
        int macLen = length - macData;
        int pfx = SSLCert.wTLV (out, version, 48, iq - version + macLen, null);

        System.arraycopy (pbe (20, iterCnt, 3, pbeKey, out, salt, 16, macStart, iq), 0, out, digest, 20);

        int pfxLen;
        byte[] result = new byte[(pfxLen = iq - pfx) + macLen];

        System.arraycopy (out, pfx, result, 0, pfxLen);
        System.arraycopy (out, macData, result, pfxLen, macLen);

        return result;
      }
      catch (IndexOutOfBoundsException nomem)
      {
        out = new byte[out.length * 2];
      }
  }
}
