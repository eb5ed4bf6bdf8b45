/*
 * Decodes an Authority Information Access extension into a flat vector that alternates
 * access-method OID strings with their location values. decode walks the outer SEQUENCE one
 * AccessDescription at a time, and addAccessInfo appends exactly two elements per entry, which
 * keeps the pairs aligned for infoAccess.
 */
package com.ibm.hod5sslight;

import java.util.Vector;

public class XAuthorityInfoAccess extends Extension {

  final static String PREFIX="1.3.6.1.5.5.7.48";
  /**
  * CA issuers access method.
  */
  static public final String        CA_ISSUERS = PREFIX + ".2";
  static public final String        OCSP       = PREFIX + ".1";
  private Vector infoAccesses = new Vector(1);

  XAuthorityInfoAccess() {}

  /**
   * Returns the location paired with the first matching method OID, or an empty string when none
   * matches.
   */
  public String infoAccess(String oid) {
          StringBuffer sb = new StringBuffer();
          // Steps by two because even indexes hold OIDs and odd indexes hold locations.
          for (int i=0; i< infoAccesses.size(); i+=2)
             if (((String) infoAccesses.elementAt(i)).equals(oid)) {
                sb.append((String) infoAccesses.elementAt(i+1));
                break;
             }
          return sb.toString();
  }

 boolean decode(int[] scopeEnds) {
  ASN1[] x = ASN1.make(2);
  ASN1.scan("30(30[0]*[1])", data, valBeg, valEnd-valBeg, x);
  addAccessInfo(x[0]);
  // x[1] holds the bytes after the current entry and is rescanned until none remain.
  while (x[1].len > 0) {
    ASN1.scan("30[0]*[1]", x[1].data, x[1].beg, x[1].len, x);
    addAccessInfo(x[0]);
  }
  return true;
 }

 private void addAccessInfo(ASN1 x) {
   Object lv;
   StringBuffer addr;
   ASN1[] y = ASN1.make(2);
   ASN1.scan("06[0&o]X[1+]", x.data, x.beg, x.len, y);
   this.infoAccesses.addElement(y[0].obj);
   ASN1.scan("X[0]", y[1].data, y[1].beg, y[1].len, y);
   switch (y[1].tag) {
    case 0x82:
    case 0x86:
    case 0x81:
       ASN1.scan("X[0&s]", y[1].data, y[1].beg, y[1].len, y);
       lv = y[0].obj;
       break;
    case 0x88:
       ASN1.scan("X[0&o]", y[1].data, y[1].beg, y[1].len, y);
       lv = y[0].obj;
       break;
    case 0x87:
       addr = new StringBuffer();
       for (int j=0; j<y[0].len; j++) {
          if (j>0) addr.append('.');
          addr.append(data[y[0].beg+j]&0xFF);
       }
       lv = addr.toString();
       break;
    case 0xA4:
        lv = PKI.x500Name(y[1].data, y[0].beg);
        break;
    // Any other tag is kept as hex text.
    default:
        lv = ASN1.toHex(y[0].data, y[0].beg, y[0].len);
        break;
   }
   this.infoAccesses.addElement(lv);
 }

  public boolean equals(Object obj) {
       if (obj==null || obj instanceof XAuthorityInfoAccess == false) return false;
       else return super.equals(obj);
  }
}
