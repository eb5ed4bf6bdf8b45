package com.ibm.hod5sslight;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A DER element (data[beg..beg+len), its tag and its decoded value obj) and the DER scanner and formatter
 * driven by patterns. An item of a pattern is a tag as two hex digits or X for any tag, then ? if optional,
 * then [n] to capture the contents into asns[n] ([n+] the whole element, [n&amp;x] decoded by modifier x),
 * then (...) for the pattern of its contents. * stands for the rest of a level and : stops a level.
 * Modifiers: j Integer, J BigInteger, o dotted OID, s string by tag, a IA5, u UTF-8, b Boolean, B bit string.
 */
final class ASN1
{
  static final int OID= 6;
  private static final String KINDS= "jobBausJ";
  /**
   * These are negative so that they can never equal a byte tag of 0..255; format skips every tag
   * below ANY.
   */
  private static final int ANY= -1, REST= -2, STOP= -3;

  byte[] data;
  int beg;
  int len;
  int tag;
  Object obj;

  ASN1()
  {
  }

  ASN1(byte[] d)
  {
    data= d;
    len= d.length;
  }

  static ASN1[] make(int n)
  {
    ASN1[] asns= new ASN1[n];
    for (int i= 0; i<n; i++) asns[i]= new ASN1();
    return asns;
  }

  /* the hash of OID content bytes that the callers' OID constants are made of */
  static int oidCRC(byte[] b, int pos, int end)
  {
    // Each step folds the high half back in with oid>>>16, and the sum wraps as int. For example,
    // bytes 2A 86 give 42, then 0 + 42*61 + 134 = 2696.
    int oid= 0;
    while (pos<end) oid= (oid>>>16)+oid*61+(b[pos++]&255);
    return oid;
  }

  int oidCRC()
  {
    return oidCRC(data, beg, beg+len);
  }

  /* one item of a pattern, read at a position of it */
  private static final class Item
  {
    int start, next, tag, capture= -1, groupBeg= -1, groupEnd;
    boolean optional, whole;
    char kind;

    /**
     * Parses one item starting at p[i], e.g. "02?[3&j]": tag 0x02, optional, capture 3 decoded as
     * Integer; next is the index just past the item. A malformed pattern throws
     * IllegalArgumentException or StringIndexOutOfBoundsException.
     */
    Item(String p, int i)
    {
      start= i;
      char c= p.charAt(i);
      if (c=='*' || c==':' || c=='X')
      {
        tag= c=='*' ? REST : c==':' ? STOP : ANY;
        i++;
      } else
      {
        tag= Integer.parseInt(p.substring(i, i+2), 16);
        i+= 2;
      }
      if (i<p.length() && p.charAt(i)=='?')
      {
        optional= true;
        i++;
      }
      if (i<p.length() && p.charAt(i)=='[')
      {
        int j= ++i;
        while (Character.isDigit(p.charAt(i))) i++;
        capture= Integer.parseInt(p.substring(j, i));
        if (p.charAt(i)=='&')
        {
          kind= p.charAt(++i);
          if (KINDS.indexOf(kind)<0) throw new IllegalArgumentException(p);
          i++;
        }
        // Inside the brackets the order is fixed: digits, then &kind, then +, as in "[2&j]" or
        // "[5+]"; with + the capture keeps the raw element and the kind is not decoded.
        if (p.charAt(i)=='+')
        {
          whole= true;
          i++;
        }
        if (p.charAt(i++)!=']') throw new IllegalArgumentException(p);
      }
      if (i<p.length() && p.charAt(i)=='(')
      {
        groupBeg= ++i;
        // The group is found by counting parentheses; groupEnd is the index of its closing one, so
        // the group's pattern is p[groupBeg..groupEnd).
        for (int depth= 1; depth>0; i++)
        {
          if (p.charAt(i)=='(') depth++;
          else if (p.charAt(i)==')') depth--;
        }
        groupEnd= i-1;
      }
      next= i;
    }
  }

  /* reads the header at pos; returns the start of the contents and stores their end in end[0] */
  private static int header(byte[] d, int pos, int limit, int[] end)
  {
    // Short form or long form with 1 to 3 length bytes; 0x80 (n = 0) is rejected. For example, 30
    // 82 01 00 gives a contents length of 256 starting at pos+4.
    if (pos+2>limit) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
    int len= d[pos+1]&255, start= pos+2;
    if (len>=128)
    {
      int n= len-128;
      // At most 3 length bytes keep the length below 2^24, so it fits a positive int.
      if (n==0 || n>3 || start+n>limit) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
      len= CL3.msbf(d, start, n);
      start+= n;
    }
    // Written as len > limit-start so that a large len cannot overflow start+len.
    if (len>limit-start) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
    end[0]= start+len;
    return start;
  }

  /** Reads the header at pos: off[0] gets the start of the contents, off[1] (if there) their end; returns their length. */
  static int rdLen(byte[] data, int pos, int end, int[] off)
  {
    int[] e= new int[1];
    off[0]= header(data, pos, end, e);
    if (off.length>1) off[1]= e[0];
    return e[0]-off[0];
  }

  /**
   * Counts the elements of one level without going into them; an element running past off+len
   * throws WRONG_FORMAT.
   */
  static int cntElements(byte[] data, int off, int len)
  {
    int n= 0;
    int[] e= new int[1];
    for (int end= off+len; off<end; n++)
    {
      header(data, off, end, e);
      off= e[0];
    }
    return n;
  }

  /** Matches the pattern against data[off..off+len) (len -1: to the end) and fills the captures; returns where it stopped. */
  static int scan(String pat, byte[] data, int off, int len, ASN1[] asns)
  {
    int end= len<0 ? data.length : off+len;
    if (end>data.length) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
    return scan(pat, 0, pat.length(), data, off, end, asns);
  }

  private static int scan(String p, int pBeg, int pEnd, byte[] d, int pos, int end, ASN1[] asns)
  {
    int[] e= new int[1];
    for (int i= pBeg; i<pEnd; )
    {
      Item it= new Item(p, i);
      i= it.next;
      if (it.tag==STOP) break;
      if (it.tag==REST)
      {
        // A capture on * gets tag 0 and all the bytes left at this level.
        if (it.capture>=0) set(asns, it.capture, d, 0, pos, end-pos, null);
        pos= end;
        continue;
      }
      if (pos>=end || it.tag!=ANY && (d[pos]&255)!=it.tag)
      {
        if (!it.optional) throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
        /* an absent element: its captures and those inside it are reset */
        for (int j= p.indexOf('[', it.start); j>=0 && j<it.next; j= p.indexOf('[', j+1))
        {
          int k= j+1;
          while (Character.isDigit(p.charAt(k))) k++;
          set(asns, Integer.parseInt(p.substring(j+1, k)), null, 0, 0, 0, null);
        }
        continue;
      }
      int tag= d[pos]&255;
      int start= header(d, pos, end, e), stop= e[0];
      // The contents of a BIT STRING (tag 3) start with its unused-bits byte, which the group
      // skips.
      if (it.groupBeg>=0) scan(p, it.groupBeg, it.groupEnd, d, tag==3 ? start+1 : start, stop, asns);
      if (it.capture>=0)
      {
        // With + the capture starts at the tag byte and includes the header.
        if (it.whole) set(asns, it.capture, d, tag, pos, stop-pos, null);
        else set(asns, it.capture, d, tag, start, stop-start, it.kind==0 ? null : decode(it.kind, tag, d, start, stop-start));
      }
      pos= stop;
    }
    return pos;
  }

  private static void set(ASN1[] asns, int n, byte[] data, int tag, int beg, int len, Object obj)
  {
    // An existing ASN1 in the slot is overwritten in place; asns must be long enough for every
    // capture index in the pattern.
    ASN1 a= asns[n]==null ? asns[n]= new ASN1() : asns[n];
    a.data= data;
    a.tag= tag;
    a.beg= beg;
    a.len= len;
    a.obj= obj;
  }

  /* the charset of a string of the element's tag, or of the kind u (UTF-8) or a (IA5) that overrides it */
  private static Charset charset(char kind, int tag)
  {
    if (kind=='u') tag= 0x0C;
    else if (kind=='a') tag= 0x16;
    // Tag 0x0C is UTF8String, 0x1E BMPString and 0x1C UniversalString; any other tag is read as
    // ISO-8859-1.
    return tag==0x0C ? StandardCharsets.UTF_8 : tag==0x1E ? StandardCharsets.UTF_16BE
      : tag==0x1C ? Charset.forName("UTF-32BE") : StandardCharsets.ISO_8859_1;
  }

  /** The value of contents by kind, an index into the modifiers "jobBausJ" (4: an IA5 string). */
  static Object decodeObject(int kind, byte[] data, int off, int len)
  {
    return decode(KINDS.charAt(kind), 0, data, off, len);
  }

  private static Object decode(char kind, int tag, byte[] d, int off, int len)
  {
    switch (kind)
    {
      case 'j':
        // Empty contents give 0; otherwise the two's-complement value is cut to its low 32 bits.
        return len==0 ? 0 : new BigInteger(d, off, len).intValue();
      case 'J':
        return len==0 ? BigInteger.ZERO : new BigInteger(d, off, len);
      case 'b':
        return d[off]!=0;
      case 'B':
        int v= 0;
        // The unused-bits byte is skipped, and the content bytes fill v from bit 0 upwards, so 07
        // 80 gives 0x80.
        for (int i= 1; i<len; i++) v|= (d[off+i]&255)<<8*(i-1);
        return v;
      case 'o':
        StringBuilder s= new StringBuilder();
        long arc= 0;
        for (int i= off; i<off+len; i++)
        {
          // Base 128: a byte with its top bit set continues the arc. For example, 2A gives "1.2",
          // and 86 48 gives (6<<7)+72 = 840.
          arc= arc<<7|d[i]&127;
          if (d[i]<0) continue;
          // The first byte holds two arcs: below 80 they are arc/40 and arc%40, otherwise 2 and
          // arc-80.
          if (s.length()==0) s.append(arc<80 ? arc/40 : 2).append('.').append(arc<80 ? arc%40 : arc-80);
          else s.append('.').append(arc);
          arc= 0;
        }
        return s.toString();
    }
    return new String(d, off, len, charset(kind, tag));
  }

  private static byte[] encode(char kind, int tag, Object obj)
  {
    switch (kind)
    {
      case 'j':
      case 'J':
        // toByteArray gives the minimal two's-complement form, so 128 is written as 00 80.
        return (obj instanceof BigInteger ? (BigInteger)obj : BigInteger.valueOf(((Number)obj).longValue())).toByteArray();
      case 'b':
        return new byte[] {(byte)(((Boolean)obj) ? 0xFF : 0)};
      case 'B':
        // n is the number of bytes needed for v: 0x80 gives n = 1, and 0 gives n = 0, i.e.
        // contents of just {0}.
        int v= ((Number)obj).intValue(), n= (32-Integer.numberOfLeadingZeros(v)+7)/8;
        byte[] bits= new byte[n+1];
        for (int i= 1; i<=n; i++) bits[i]= (byte)(v>>>8*(i-1));
        // The first byte counts the zero bits at the end of the last byte, so 0x80 becomes 07 80,
        // as decode reads it.
        if (n>0) bits[0]= (byte)Integer.numberOfTrailingZeros(bits[n]&255);
        return bits;
      case 'o':
        ByteArrayOutputStream out= new ByteArrayOutputStream();
        String[] arcs= ((String)obj).split("\\.");
        for (int i= 1; i<arcs.length; i++)
        {
          // The first two arcs combine as 40*a0 + a1, so "1.2.840" gives 2A 86 48.
          long a= Long.parseLong(arcs[i])+(i==1 ? 40*Long.parseLong(arcs[0]) : 0);
          // The loop starts at the highest 7-bit group; a|1 makes an arc of 0 still produce one
          // byte.
          for (int shift= (63-Long.numberOfLeadingZeros(a|1))/7*7; shift>0; shift-= 7) out.write((int)(a>>>shift)&127|128);
          out.write((int)a&127);
        }
        return out.toByteArray();
    }
    return ((String)obj).getBytes(charset(kind, tag));
  }

  /**
   * Writes the pattern's elements from the captures so that they end at buf[end] (end -1: buf.length) and
   * returns their start; a value below -1 when buf is too short. An element whose capture is missing is left out.
   */
  static int format(String pat, byte[] buf, int end, ASN1[] asns)
  {
    if (end==-1) end= buf.length;
    // A negative end other than -1 is returned as it is, so the failure of one format call carries
    // through the calls chained after it.
    if (end<0) return end;
    ByteArrayOutputStream out= new ByteArrayOutputStream();
    format(pat, 0, pat.length(), asns, out);
    int start= end-out.size();
    // A shortfall of one byte would give -1, which means buf.length; so a 10-byte encoding ending
    // at 9 returns -2.
    if (start<0) return Math.min(start, -2);
    System.arraycopy(out.toByteArray(), 0, buf, start, out.size());
    return start;
  }

  private static void format(String p, int pBeg, int pEnd, ASN1[] asns, ByteArrayOutputStream out)
  {
    for (int i= pBeg; i<pEnd; )
    {
      Item it= new Item(p, i);
      i= it.next;
      // * and : write nothing.
      if (it.tag<ANY) continue;
      ASN1 a= it.capture>=0 ? asns[it.capture] : null;
      int tag= it.tag==ANY ? a.tag : it.tag;
      byte[] contents;
      // An element with a group is always written, even when empty; one without a group is left
      // out when its capture, or for a kind its value, is missing.
      if (it.groupBeg>=0)
      {
        ByteArrayOutputStream inner= new ByteArrayOutputStream();
        // A BIT STRING group gets a zero unused-bits byte before its contents.
        if (tag==3) inner.write(0);
        format(p, it.groupBeg, it.groupEnd, asns, inner);
        contents= inner.toByteArray();
      } else if (a==null || (it.kind==0 ? a.data==null : a.obj==null)) continue;
      else if (it.kind!=0) contents= encode(it.kind, tag, a.obj);
      else
      {
        contents= new byte[a.len];
        System.arraycopy(a.data, a.beg, contents, 0, a.len);
        if (it.whole) /* already an element: copied as it is, retagged by a hex tag */
        {
          if (it.tag!=ANY) contents[0]= (byte)tag;
          out.write(contents, 0, contents.length);
          continue;
        }
      }
      out.write(tag);
      int n= contents.length;
      // The long form uses 1 to 3 length bytes, so 300 is written as 82 01 2C.
      if (n>=128)
      {
        int bytes= n>=65536 ? 3 : n>=256 ? 2 : 1;
        out.write(128+bytes);
        while (bytes-->0) out.write(n>>>8*bytes);
      } else out.write(n);
      out.write(contents, 0, n);
    }
  }

  static String toHex(byte[] data, int off, int len)
  {
    StringBuilder s= new StringBuilder(2*len);
    for (int i= off; i<off+len; i++) s.append("0123456789ABCDEF".charAt(data[i]>>4&15)).append("0123456789ABCDEF".charAt(data[i]&15));
    return s.toString();
  }

  /** The bytes of hex digits (either case); white space and ':' are skipped. */
  static byte[] toByteArray(String hex)
  {
    // For example, "0a:FF 10" gives 0A FF 10; an odd number of digits throws.
    hex= hex.replaceAll("[\\s:]", "");
    if (hex.length()%2!=0) throw new IllegalArgumentException(hex);
    byte[] b= new byte[hex.length()/2];
    for (int i= 0; i<b.length; i++) b[i]= (byte)Integer.parseInt(hex.substring(2*i, 2*i+2), 16);
    return b;
  }
}
