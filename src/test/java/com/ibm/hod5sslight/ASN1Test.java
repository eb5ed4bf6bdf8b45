/*
 * Checks the ASN1 pattern language against a fixed 20-byte SEQUENCE. The scan calls match tags
 * given in hex and descend into "(...)". They fill ASN1 slots with "[n]" captures, where "&" picks
 * a conversion, "+" keeps the element header and "?" marks an optional element. The format calls
 * run the same patterns the other way. They write backwards from an end offset and return the
 * start.
 */
package com.ibm.hod5sslight;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** The rules of the pattern language that the certificate code rests on. */
class ASN1Test
{
  /* SEQUENCE { OID 1.2.840.113549.1.1.1, INTEGER 5, OCTET STRING 01 02 } */
  static final byte[] SEQ= ASN1.toByteArray("3012 06092A864886F70D010101 020105 04020102");

  @Test
  void scanCapturesContentsWholeElementsAndTheRest()
  {
    ASN1[] a= new ASN1[3];
    // The outer header 30 12 spans bytes 0-1 and the OID element spans bytes 2-12. The "*"
    // therefore captures from offset 13 for 20-13 = 7 bytes: the 3-byte INTEGER plus the 4-byte
    // OCTET STRING, headers included.
    ASN1.scan("30(06[0&o]*[1])", SEQ, 0, SEQ.length, a);
    assertEquals("1.2.840.113549.1.1.1", a[0].obj);
    assertEquals(-863830301, a[0].oidCRC());
    assertEquals(13, a[1].beg); /* the rest, headers included */
    assertEquals(7, a[1].len);
    assertEquals(2, ASN1.cntElements(a[1].data, a[1].beg, a[1].len));
    // The slots are reused on the captured rest. "02[0+]" keeps the whole INTEGER element starting
    // at its tag, while "04[1]" keeps only the two content bytes.
    ASN1.scan("02[0+]04[1]", a[1].data, a[1].beg, a[1].len, a);
    assertArrayEquals(new byte[] {2, 1, 5}, Arrays.copyOfRange(SEQ, a[0].beg, a[0].beg+a[0].len));
    assertArrayEquals(new byte[] {1, 2}, Arrays.copyOfRange(SEQ, a[1].beg, a[1].beg+a[1].len));
    // A length of -1 is accepted here and gives the same elements. "&J" yields a BigInteger, and
    // "&B" turns the contents 01 02 into the Integer 2.
    ASN1.scan("30(0602[0&J]04[1&B])", SEQ, 0, -1, a);
    assertEquals(BigInteger.valueOf(5), a[0].obj);
    assertEquals(0x02, a[1].obj);
  }

  @Test
  void absentOptionalElementsAreReset()
  {
    ASN1[] a= ASN1.make(3);
    // The BOOLEAN is absent and skipped, and the INTEGER matches and is converted by "&j" to the
    // Integer 5.
    ASN1.scan("30(06[0]01?[1&b]02?[2&j])", SEQ, 0, SEQ.length, a);
    assertEquals(5, a[2].obj);
    // Slot 2 still holds 5 from the previous scan. The absent optional A0 group must clear every
    // capture inside it, not only leave it untouched.
    ASN1.scan("30(06[0]01?[1&b]A0?(02[2&j]))", SEQ, 0, SEQ.length, a);
    assertNull(a[1].data);
    assertNull(a[2].data);
    assertNull(a[2].obj);
    assertEquals(0, a[2].len);
  }

  @Test
  void wrongTagMissingElementAndBadLengthThrow()
  {
    ASN1[] a= new ASN1[1];
    SSLRuntimeException e= assertThrows(SSLRuntimeException.class, () -> ASN1.scan("31[0]", SEQ, 0, SEQ.length, a));
    assertEquals(2, e.reason);
    // After the OID and INTEGER, one OCTET STRING matches but the second 04 finds nothing left.
    assertThrows(SSLRuntimeException.class, () -> ASN1.scan("30(06020404[0])", SEQ, 0, SEQ.length, a));
    // The header announces 20 bytes but only 19 are offered.
    assertThrows(SSLRuntimeException.class, () -> ASN1.scan("30[0]", SEQ, 0, SEQ.length-1, a));
    // The 11-byte OID element starting at 2 does not fit in the 10 bytes allowed.
    assertThrows(SSLRuntimeException.class, () -> ASN1.cntElements(SEQ, 2, 10));
  }

  @Test
  void formatWritesBackwardsAndReportsAShortBuffer()
  {
    ASN1[] a= ASN1.make(3);
    a[0].obj= "1.2.840.113549.1.1.1";
    a[1].obj= null; /* left out */
    a[2].obj= 5;
    byte[] buf= new byte[40];
    // Output is 2 header bytes plus 11 for the OID plus 3 for the INTEGER, 16 in all, ending at 35
    // so starting at 19. The BOOLEAN with a null object is left out.
    int start= ASN1.format("30(06[0&o]01?[1&b]02[2&j])", buf, 35, a);
    assertEquals(35-16, start);
    assertArrayEquals(ASN1.toByteArray("300E06092A864886F70D010101020105"), Arrays.copyOfRange(buf, start, 35));
    /* a source already in place is wrapped where it stands */
    a[0].data= buf;
    a[0].beg= start;
    a[0].len= 35-start;
    // The source already ends at 35, so only the 2-byte A0 10 header is added in front of it.
    int outer= ASN1.format("A0[0]", buf, 35, a);
    assertEquals(start-2, outer);
    assertEquals(ASN1.toHex(buf, outer, 2), "A010");
    assertArrayEquals(ASN1.toByteArray("300E06092A864886F70D010101020105"), Arrays.copyOfRange(buf, outer+2, 35));
    /* [n+] copies an element whole, retagged by a hex tag */
    a[1].data= ASN1.toByteArray("040401020304");
    a[1].len= 6;
    // An end of -1 means the buffer's end: 40 - 6 = 34.
    assertEquals(34, ASN1.format("80[1+]", buf, -1, a));
    assertEquals("800401020304", ASN1.toHex(buf, 34, 6));
    // The 16 bytes do not fit in 10, and a value below -1 comes back instead of a start offset.
    assertTrue(ASN1.format("30(06[0&o]02[2&j])", new byte[10], 10, a)<-1);
    ASN1[] b= ASN1.make(1);
    b[0].obj= 0x8000|0x80|0x20;
    // Five bytes end at offset 10, so they start at 5.
    assertEquals(5, ASN1.format("03[0&B]", buf, 10, b));
    assertEquals("030307A080", ASN1.toHex(buf, 5, 5));
  }
}
