/*
 * Keeps two record files in memory, one of certificate entries and one of CRL entries, loading
 * both in the constructor through readDB and appending with addCerts, addCert and addCRLs, which
 * write every byte through logAction calls between beginTransaction and endTransaction(!success).
 * In each file, entry k carries serial startSN + k, records begin at byte 6, and the last 4 bytes
 * hold the next serial. A bitmap of the two per-entry hashes lets findCE skip its backward scan.
 * query turns a parenthesised filter into a bit-set of matching entries, which getNextMatch walks
 * and numberOfMatches counts. workBuf is one scratch buffer shared by every writer and by readDB.
 */
package com.ibm.hod5sslight;

import java.io.RandomAccessFile;

public class Directory
{
   /**
    * Receives every load failure from readDB through desaster.
    */
   CA     ca;
   CAKey  caKey;
   /**
    * Bits are only ever set, never cleared, so a clear bit proves no entry has that hash while a
    * set bit only makes one possible; updateMap sizes and fills it.
    */
   int[]  map;          //bitmap for cdb
   TL     cdbTL;        //transaction logging for cdb
   /**
    * The entry at index k has serial cdbStartSN + k; the value is read from bytes 2..5 of the
    * file, or taken from the constructor for a new file.
    */
   int    cdbStartSN;   //serial number of first CE
   /**
    * Also the index the next entry takes, so cdbStartSN + cdbNext is the only serial addCert
    * accepts.
    */
   int    cdbNext;      //number of CE
   CE[]   cdb;          //certificate database
   /**
    * Includes the 4-byte next-serial trailer, so the next record is written at cdbLen - 4.
    */
   long   cdbLen;       //length of database
   TL     rdbTL;        //transaction logging for rdb
   int    rdbStartSN;   //serial number of first RE
   /**
    * After the first pair, each addCRLs rewrites slot rdbNext-1 and appends one, so a pair adds
    * one slot net.
    */
   int    rdbNext;      //number of RE
   RE[]   rdb;          //CRL database
   /**
    * Can run past the end of the live records, since addCRLs may leave a gap before the trailer.
    */
   long   rdbLen;       //length of database
   /**
    * A certificate header of 50 bytes plus its attributes and password must fit in these 1024
    * bytes.
    */
   private byte[] workBuf = new byte[1024];
   private int    queries,hits;


   static final int  DB_MAJOR_VERSION = 0;
   static final int  DB_MINOR_VERSION = 1;

   /**
    * Compared with the hashes parseAttribute returns: SERIALNUMBER and NOTBEFORE select index
    * ranges, NOTAFTER, REVOKEDSINCE, CRLREASON and FLAGS take integers, and any other hash is
    * matched against an entry's attribute values as a pattern.
    */
   private static final int SERIALNUMBER = 999920189;
   private static final int NOTBEFORE    = 1700216850;
   private static final int NOTAFTER     = 1577985769;
   private static final int FLAGS        = 97513095;
   private static final int REVOKEDSINCE = 167387996;
   private static final int CRLREASON    = -1306297759;



   /**
    * nBits[i] is the number of set bits in byte value i, e.g. nBits[0x0B] = 3; numberOfMatches
    * adds four lookups per int.
    */
   private static final byte[] nBits = new byte[256];
   static{
      int version = CL3.VERSION;   //makes sure CL3 is initialized
      // j is shifted right until zero, adding its low bit each time: 6 = 110b gives 0 + 1 + 1 = 2.
      for (int i=0; i < 256; i++){
         int c = 0;
         for (int j=i ; j != 0 ; j >>>= 1)
             c += j & 1;
         nBits[i] = (byte)c;
      }
   }

   /**
    * Adds the hashes of entries startIdx..cdbNext-1. Each non-zero hash sets bit (hash & 31) of
    * int (hash >>> 5) % map.length; e.g. hash 0x45 sets bit 5 of int 2 when the map has more than
    * 2 ints.
    */
   private void updateMap(int startIdx){
      int endIdx = cdbNext;
      // A new length changes every position, so the map is rebuilt from entry 0 when missing or
      // below one int per four entries: cdbNext 4100 gives 4100/4 = 1025 > 1024, so a 4100-int map
      // is made and every entry rehashed.
      if (map == null || endIdx/4 > map.length){
          startIdx = 0;
          map = new int[endIdx < 1024 ? 1024 : endIdx];
      }
      while (startIdx < endIdx){
         CE ce = cdb[startIdx++];
         long hash;
         // A zero hash means no value and is not recorded, matching findCE, which ignores zero
         // arguments.
         if ((hash = ce.uAttrHash) != 0)
            map[(int)((hash >>> 5) % map.length)] |= 1 << (int)(hash & 0x1f);
         if ((hash = ce.keyHash) != 0)
            map[(int)((hash >>> 5) % map.length)] |= 1 << (int)(hash & 0x1f);
      }
   }

   public final void deleteDatabases(){
      cdbTL.delete();
      rdbTL.delete();
   }

   public final void close(){
      cdbTL.close();
      rdbTL.close();
   }

   /**
    * Flushes both logs, then drops cached certificate and CRL bytes, walking from the newest entry
    * back and stopping at the first null entry or, for CRLs, the first entry whose bytes are
    * already null.
    */
   public void doMaintenance(){
      cdbTL.flushLog();
      rdbTL.flushLog();
      for (int i=cdbNext-1; i >= 0 && cdb[i] != null; i--)
         cdb[i].cert = null;
      for (int i=rdbNext-1; i >= 0 && rdb[i].crl != null ; i--)
         rdb[i].crl = null;
   }


   /**
    * Binds the entry to this directory; addCert and modifyCE refuse entries whose dir is another
    * directory.
    */
   public CE newCE(){
      return new CE(this);
   }

   public RE newRE(){
      return new RE(this);
   }


   /**
    * Adds elems[0], elems[1], ... with serials cSN, cSN + 1, ... up to the first null element, all
    * in one transaction; cSN must equal getCSN().
    */
   public void addCerts(int cSN, CE[] elems){
      cdbTL.beginTransaction();
      boolean success = false;
      // Count and length snapshot, restored below if any add fails.
      int next = cdbNext;
      long len = cdbLen;
      try{
         int k = 0;
         while (k < elems.length && elems[k] != null){
            addCert(elems[k], cSN + k);
            k++;
         }
         success = true;
      }
      finally{
         // Passing true to endTransaction rolls back when any add threw, so a failed batch leaves
         // no partial records, on disk or in memory.
         cdbTL.endTransaction(!success);
         if (!success){
            // Clears the slots this batch filled so cdbNext returns to the snapshot; bits the adds
            // put in map stay set, which only costs findCE a scan.
            while (cdbNext > next)
               cdb[--cdbNext] = null;
            cdbLen = len;
         }
      }
   }

   /**
    * Adds one entry with serial serialNum in its own transaction, which endTransaction rolls back
    * if the add throws.
    */
   public void addCert(int serialNum, CE ce){
      cdbTL.beginTransaction();
      boolean success = false;
      try{
         addCert(ce, serialNum);
         success = true;
      }
      finally{
         cdbTL.endTransaction(!success);
      }
   }

   /**
    * serialNum must be the next serial: with cdbStartSN 100 and 3 entries only 103 passes. The
    * 50-byte header holds flags (4 bytes), then revokedSince, notBefore, notAfter, keyHash and
    * uAttrHash (8 each from offset 4), then attribute, password and certificate lengths (2 each at
    * 44, 46, 48); attribute, password and certificate bytes follow.
    */
   private void addCert(CE ce, int serialNum){
      if (serialNum != cdbStartSN + cdbNext || ce.dir != this)
         throw new SSLRuntimeException(SSLRuntimeException.BAD_SERIAL_NUMBER);
      final int attrLen = ce.attributes.length;
      final int pwLen   = ce.password.length;
      // The record is written over the 4-byte trailer that holds the next serial number. A new
      // trailer is appended after the record, so the file always ends with the next serial
      // number.
      ce.dbOffset = cdbLen - 4;
      // Lengths are stored in 2 bytes, the same width readDB reads back.
      ce.certLen = ce.cert.length;
      TL.wrN(ce.flags,         workBuf,  0, 4);
      TL.wrN(ce.revokedSince,  workBuf,  4, 8);
      TL.wrN(ce.notBefore,     workBuf, 12, 8);
      TL.wrN(ce.notAfter,      workBuf, 20, 8);
      TL.wrN(ce.keyHash,       workBuf, 28, 8);
      TL.wrN(ce.uAttrHash,     workBuf, 36, 8);
      TL.wrN(attrLen,          workBuf, 44, 2);
      TL.wrN(pwLen,            workBuf, 46, 2);
      TL.wrN(ce.certLen,       workBuf, 48, 2);
      System.arraycopy(ce.attributes, 0, workBuf, 50, attrLen);
      System.arraycopy(ce.password,   0, workBuf,      50+attrLen, pwLen);
      int logLen = 50 + attrLen + pwLen;
      // Header, attributes and password go in one write and the certificate bytes directly after
      // it, both starting on the old trailer position.
      cdbTL.logAction(cdbLen - 4, workBuf, 0, logLen);
      cdbTL.logAction(cdbLen - 4 + logLen, ce.cert, 0, ce.certLen);
      // E.g. an empty file (cdbLen 10) and a record of 50 + 20 + 8 + 500 bytes: the record fills
      // bytes 6..583, cdbLen becomes 588 and the new trailer, written next, sits at 584.
      cdbLen += logLen + ce.certLen;
      TL.wrN(serialNum + 1, workBuf, 0, 4);
      cdbTL.logAction(cdbLen - 4, workBuf, 0, 4);
      // The array grows by 1024 slots when full; only the new entry is added to map.
      if (cdbNext == cdb.length){
         CE[] newCDB = new CE[cdbNext + 1024];
         System.arraycopy(cdb, 0, newCDB, 0, cdbNext);
         cdb = newCDB;
      }
      cdb[cdbNext++] = ce;
      updateMap(cdbNext-1);
   }


   /**
    * Changes, in memory and in the record at ce.dbOffset, any of three fields in one transaction:
    * flags when flagsMask is non-zero, revokedSince when not negative, the password when newPW is
    * not null. Offsets follow the addCert layout: flags at +0, revokedSince at +4, password at +50
    * plus the attribute length.
    */
   public void modifyCE(CE ce, int flagsMask, int flagsChange, long revokedSince, byte[] newPW){
      if (ce.dir != this)
         throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
      cdbTL.beginTransaction();
      boolean success = false;
      try{
         if (flagsMask != 0){
            // Only bits in flagsMask change: flags 1010b, mask 0011b, change 0001b gives 1000b |
            // 0001b = 1001b.
            ce.flags = ce.flags & ~flagsMask | flagsChange & flagsMask ;
            TL.wrN(ce.flags, workBuf, 0, 4);
            cdbTL.logAction(ce.dbOffset, workBuf, 0, 4);
         }
         if (revokedSince >= 0){
            ce.revokedSince = revokedSince;
            TL.wrN(ce.revokedSince, workBuf, 0, 8);
            cdbTL.logAction(ce.dbOffset + 4, workBuf, 0, 8);
         }
         if (newPW != null){
            // The record has a fixed size, so the password cannot grow; a shorter one overwrites
            // only the leading bytes, the remaining old bytes stay, and the whole stored length is
            // written out.
            if (newPW.length > ce.password.length)
               throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
            System.arraycopy(newPW, 0, ce.password, 0, newPW.length);
            cdbTL.logAction(ce.dbOffset + 50 + ce.attributes.length, ce.password, 0, ce.password.length);
         }
         success = true;
      }
      finally{
         cdbTL.endTransaction(!success);
      }
   }



   public void addCRLs(int cSN, RE crl1, RE crl2){
      // CRLs come in pairs. The first pair must use cSN 0. After that, cSN + 1 must equal the
      // current next serial, because crl1 overwrites the last stored entry (its slot is reused)
      // and crl2 is appended.
      if ((rdbNext == 0 && cSN != 0) || (rdbNext > 0 && cSN+1 != rdbStartSN + rdbNext))
         throw new SSLRuntimeException(SSLRuntimeException.BAD_SERIAL_NUMBER);
      rdbTL.beginTransaction();
      boolean success = false;
      try{
         // The first pair starts on the trailer after the 6-byte header; later pairs start where
         // the last stored entry began, so crl1 replaces it in the file as well as in rdb.
         long dbOffset = rdbNext == 0 ? rdbLen - 4 : rdb[rdbNext-1].dbOffset;
         crl1.dbOffset = dbOffset;
         crl1.crlLen = crl1.crl.length;
         crl2.crlLen = crl2.crl.length;
         // Each CRL record is a 20-byte header, thisUpdate (8), nextUpdate (8) and length (4),
         // then the CRL bytes.
         TL.wrN(crl1.thisUpdate, workBuf, 0, 8);
         TL.wrN(crl1.nextUpdate, workBuf, 8, 8);
         TL.wrN(crl1.crlLen,     workBuf, 16, 4);
         rdbTL.logAction(dbOffset, workBuf, 0, 20);
         rdbTL.logAction(dbOffset + 20, crl1.crl, 0, crl1.crlLen);
         dbOffset += 20 + crl1.crlLen;
         crl2.dbOffset = dbOffset;
         // Only the length field is rewritten. crl2's record reuses crl1's thisUpdate and
         // nextUpdate values still in workBuf.
         TL.wrN(crl2.crlLen, workBuf, 16, 4);
         rdbTL.logAction(dbOffset, workBuf, 0, 20);
         rdbTL.logAction(dbOffset + 20, crl2.crl, 0, crl2.crlLen);
         dbOffset += 20 + crl2.crlLen;
         // The next serial after the pair is cSN + 2.
         TL.wrN(cSN + 2, workBuf, 0, 4);
         // If the pair reaches the old trailer, the trailer goes after it and rdbLen grows;
         // otherwise the new serial replaces the old trailer in place and the bytes in between
         // become a gap readDB skips. E.g. rdbLen 1000 and a pair ending at 900: the serial goes
         // to 996 and rdbLen stays 1000.
         if (dbOffset >= rdbLen - 4){
            rdbTL.logAction(dbOffset, workBuf, 0, 4);
            rdbLen = dbOffset + 4;
         }
         else
            rdbTL.logAction(rdbLen - 4, workBuf, 0, 4);
         success = true;
      }
      finally{
         rdbTL.endTransaction(!success);
      }
      // Memory changes only after the transaction ends; if a log call threw, the exception has
      // already left and rdb is untouched. The array grows by 256 slots.
      if (rdbNext+1 > rdb.length){
         RE[] newRDB = new RE[rdbNext + 256];
         System.arraycopy(rdb, 0, newRDB, 0, rdbNext);
         rdb = newRDB;
      }
      // For the first pair, slot 0 is reserved for crl1, so rdbNext ends at 2. Afterwards crl1
      // overwrites the last slot and only crl2 adds one.
      if (rdbNext == 0)
         rdbNext++;
      rdb[rdbNext-1] = crl1;
      rdb[rdbNext++] = crl2;
   }


   /**
    * Looks up index certSN - cdbStartSN; serials outside cdbStartSN..getCSN()-1 throw.
    */
   public final CE getCE(int certSN){
      int startSN = cdbStartSN;
      if (certSN < startSN || certSN >= startSN + cdbNext)
         throw new SSLRuntimeException(SSLRuntimeException.BAD_SERIAL_NUMBER);
      return cdb[certSN - startSN];
   }

   /**
    * Same lookup for CRL entries, by index crlSN - rdbStartSN.
    */
   public final RE getRE(int crlSN){
      int startSN = rdbStartSN;
      if (crlSN < startSN || crlSN >= startSN + rdbNext)
         throw new SSLRuntimeException(SSLRuntimeException.BAD_SERIAL_NUMBER);
      return rdb[crlSN - startSN];
   }

   public int getBaseCSN(){
      return cdbStartSN;
   }

   /**
    * The next certificate serial, the only one addCert accepts.
    */
   public int getCSN(){
      return cdbStartSN + cdbNext;
   }

   public int getBaseRSN(){
      return rdbStartSN;
   }

   /**
    * With rdbStartSN 0 and rdbNext 2 this gives 1, and the next addCRLs must then pass cSN 1.
    */
   public int getRSN(){
      return rdbNext == 0 ? 0 : rdbStartSN + rdbNext - 1;
   }

   /**
    * Returns the serial of the newest entry that either has uAttrHash, is not revoked and has
    * notAfter after notAfterAfter, or has keyHash and is revoked or has notAfter after
    * notAfterAfter; -1 if none. A zero hash argument turns its test off.
    */
   public int findCE(long uAttrHash, long keyHash, long notAfterAfter){
      int k = cdbNext;
      if (k > 0){
       // The map is built on first use.
       if (map == null)
         updateMap(0);
       // If neither hash has its map bit set, no entry can match and the scan is skipped; a set
       // bit only allows a match.
       if ((uAttrHash != 0 && (map[(int)((uAttrHash >>> 5) % map.length)] & (1 << (int)(uAttrHash & 0x1f))) != 0) ||
           (keyHash   != 0 && (map[(int)((keyHash   >>> 5) % map.length)] & (1 << (int)(keyHash   & 0x1f))) != 0)){
         CE[] r = cdb;
         // Scans from the newest entry down, so the latest match wins.
         while(--k >= 0){
            CE ce = cdb[k];
            if ((uAttrHash != 0 && ce.uAttrHash == uAttrHash && ce.revocationTime() == 0 && ce.notAfter > notAfterAfter) ||
                (keyHash   != 0 && ce.keyHash == keyHash && (ce.revocationTime() > 0  || ce.notAfter > notAfterAfter)))
               return cdbStartSN + k;
         }
        }
      }
      return -1;
   }


   /**
    * Evaluates the filter as an OR group from offset 0; null means the filter held no test. Bit k
    * of int k/32 stands for serial cdbStartSN + k.
    */
   public Object query(byte[] filter){
      int[] matches = evalQuery(false, filter, new int[1]);
      if (matches != null){
         int offset = matches.length - 2;
         matches[offset++] = cdbStartSN;    //matches[length-2]: base serial number
         matches[offset] = 0;               //matches[length-1]: next posting offset
      }
      return matches;
   }

   /**
    * Returns ')' at a closing parenthesis or the end of the filter, '&', '|' or '!' for a group,
    * else the hash of an attribute name, leaving the offset on the operator. The hash is 31 * h +
    * c over letters, digits, '-', '.' and ';' with upper case lowered, e.g. "(CN=" gives 31 * 'c'
    * + 'n' = 3179.
    */
   private final int parseAttribute(byte[] filter, int[] filterOffset){
      // A filter whose first byte is negative is rejected; each parser below opens with the same
      // check.
      if (filter[0] < 0)
         throw new IllegalArgumentException("LDAPFilter not implemented");
      int hash = 0;
      int k = filterOffset[0];
      // A ')' or the end of the filter closes the current group; ')' is returned as the end marker.
      if (k >= filter.length || filter[k] == ')'){
         filterOffset[0]++;
         return ')';
      }
      if (filter[k] != '(')
         throw new IllegalArgumentException("Bad filter");
      byte b;
      if ((b=filter[k+1]) == '&' || b == '|' || b == '!'){
         filterOffset[0] += 2;
         return b;
      }
      while (true){
         b = filter[++k];
         if (      (b >= 'A' && b <= 'Z')
                || (b >= 'a' && b <= 'z')
                || (b >= '0' && b <= '9')
                || b == '-'
                || b == '.'
                || b == ';')
            hash = 31 * hash + (b >= 'A' && b <= 'Z' ? b + 32 : b);
         else
            break;
      }
      filterOffset[0] = k;
      return hash;
   }


   /**
    * Reads decimal digits up to ')' and leaves the offset after it, e.g. "42)" gives 42.
    */
   private final long parseIntegerValue(byte[] filter, int[] filterOffset){
      if (filter[0] < 0)
         throw new IllegalArgumentException("LDAPFilter not implemented");
      long n = 0;
      int k = filterOffset[0] - 1;
      while (true){
         byte b = filter[++k];
         if (b == ')')
            break;
         n = n * 10 + b - '0';
      }
      filterOffset[0] = k+1;
      return n;
   }

   /**
    * A value without '*' gives -1 followed by its bytes, e.g. "abc" gives [-1,a,b,c]. Otherwise
    * each piece is preceded by its length byte: "ab*c" gives [2,a,b,1,c] and "*" gives [0,0]. The
    * first pass only counts bytes into w; at ')' the array is made and the value parsed again.
    */
   private final byte[] parsePatternValue(byte[] filter, int[] filterOffset){
      if (filter[0] < 0)
         throw new IllegalArgumentException("LDAPFilter not implemented");
      int j = filterOffset[0] - 1;
      int i,c,w=0,k=0;
      byte[] pat = null;    //first pass only counts the bytes
      while (true){
         c = filter[++j];
         if (c == ')'){
            if (pat == null){
               pat = new byte[w + 1];  //add leading marker/length byte
               pat[0] = -1;
               w = 1;
               k = 0;
               j = filterOffset[0] - 1;
               continue;
            }
            if (k > 0){
               if ((i = pat.length - k - 1) > 255)
                  throw new IllegalArgumentException("Substring too big");
               pat[k] = (byte)(pat.length - k - 1);
            }
            filterOffset[0] = ++j;
            return pat;
         }
         else{
            if (c == '*'){
               // A piece longer than a length byte can hold is rejected.
               if (w - k > (k == 0 ? 254 : 255))
                  throw new IllegalArgumentException("Substring too big");
               // Back-fills the length of the piece that started at k; the new placeholder at w is
               // filled at the next '*' or at ')'.
               if (pat != null)
                  pat[k] = (byte)(w - k - 1);
               k = w;
               c = 0;   //placeholder for the length of the next substring
            }
            else if (c == '\\'){
               // A backslash takes the two following bytes as hex digits; when the combined value
               // is negative, the byte right after the backslash is kept as it is.
               j += 2;
               if ((c = PKI.isHex(filter[j-1]) << 4 | PKI.isHex(filter[j])) < 0){
                  j--;
                  c = filter[j];
               }
            }
            if (pat != null)
               pat[w] = (byte)c;
            w++;
         }
      }
   }

   /**
    * Accepts '=' or the two-byte forms "<=", ">=" and "~=", returning the first byte, so '<' and
    * '>' mean less-or-equal and greater-or-equal.
    */
   private final int parseAssertionOperator(byte[] filter, int[] filterOffset){
      if (filter[0] < 0)
         throw new IllegalArgumentException("LDAPFilter not implemented");
      int k = filterOffset[0];
      byte b;
      if ((b = filter[k]) == '='){
         filterOffset[0] = k+1;
         return b;
      }
      if ((b == '<' || b == '>' || b== '~') &&
           filter[++k] == '=')
         filterOffset[0] = k+1;
      else
         throw new IllegalArgumentException("Bad filter operator");
      return b;
   }

   /**
    * Sets bits ifrom..ito inclusive, making an all-zero array of (cdbNext + 31)/32 + 2 ints when
    * result is null; an empty range (ifrom > ito) only allocates, which evalQuery uses to get an
    * empty set.
    */
   private final int[] setBits(int[] result, final int ifrom, final int ito){
      if (result == null)
         result = new int[(cdbNext + 31)/32 + 2];   //add room for base and next posting offset
      int from,to;
      if (ifrom > ito)
         return result;
      // Within one int, ones from bit ifrom%32 XOR ones from bit ito%32 + 1 leaves bits
      // ifrom..ito: for 3..5, ...11111000 ^ ...11000000 = 0x38.
      if ((from = ifrom/32) == (to = ito/32))
         result[from] |= (0xffffffff << (ifrom%32)) ^ (0xfffffffe << (ito%32));
      else{
         if (from >= 0)
             result[from] |= 0xffffffff << (ifrom%32);
         if (to < result.length)
             result[to] |= 0xffffffff >>> (31-ito%32);
      }
      // Ints strictly between the first and last are filled whole.
      ++from;
      while (from < to)
         result[from++] = 0xffffffff;
      return result;
   }

   /**
    * Keeps only bits ifrom..ito and zeroes the rest of the array, the two trailing ints included;
    * an empty range clears everything.
    */
   private final void clearBits(final int[] result, final int ifrom, final int ito){
      if (ifrom > ito){
          for (int k=result.length-1; k >= 0 ; k--)
             result[k] = 0;
          return;
      }
      int from,to;
      if ((from = ifrom/32) == (to = ito/32))
         result[from] &= (0xffffffff << (ifrom%32)) ^ (0xfffffffe << (ito%32));
      else{
         if (from >= 0)
          result[from] &= 0xffffffff << (ifrom%32);
         if (to < result.length)
          result[to] &= 0xffffffff >>> (31-ito%32);
      }
      --from;
      while (from >= 0)
         result[from--] = 0;
      int n = result.length;
      while (to + 1 < n)
         result[++to] = 0;
   }


   /**
    * Evaluates one group up to its ')', combining items by AND when and is true, else by OR; '!'
    * groups are evaluated as OR and then inverted. SERIALNUMBER and NOTBEFORE tests are held as
    * one index range lKey..lVal and applied at the end, while other tests mark bits in r. Returns
    * null when the group held no test.
    */
   private int[] evalQuery(boolean and, byte[] filter, int[] filterOffset){
      int[] r = null;
      int attribute;
      int assertionOp;
      boolean rangeCond = false;
      int lKey,lVal;       //index range from serialnumber/notbefore assertions
      // AND starts from the full range 0..cdbNext-1, OR from the empty range cdbNext..-1, the form
      // used for empty throughout.
      if (and){
         lKey = 0;
         lVal = cdbNext - 1;
      }
      else{
         lKey = cdbNext;
         lVal = -1;
      }
      while ((attribute = parseAttribute(filter, filterOffset)) != ')'){
         if (attribute == '&' || attribute == '|' || attribute == '!'){
            // A sub-group consumes its own ')'; one that yields null adds nothing here.
            int[] subMatches = evalQuery(attribute == '&', filter, filterOffset);
            if (subMatches == null)
               continue;
            if (attribute == '!'){   //NOT
               // Negation flips every int; the bits past the last entry and the trailer ints are
               // cleared again.
               for (int k=subMatches.length-1; k >= 0 ; k--)
                  subMatches[k] ^= 0xffffffff;
               clearBits(subMatches, 0, cdbNext - 1);
            }
            if (r == null){
               r = subMatches;
               continue;
             }
             // Sub-results and r come from the same allocation size, so they combine int by int,
             // trailing ints included.
             if (and){
                for (int k=subMatches.length-1; k >= 0 ; k--)
                   r[k] &= subMatches[k];
             }
            else{
                for (int k=subMatches.length-1; k >= 0 ; k--)
                   r[k] |= subMatches[k];
            }
            continue;
         }
         assertionOp = parseAssertionOperator(filter, filterOffset);
         if (attribute == SERIALNUMBER || attribute == NOTBEFORE){
            int lKey2,lVal2;
            if (attribute == SERIALNUMBER){
               // With cdbStartSN 100 and 10 entries, "<=105" gives 0..5, ">=95" gives 0..9 and
               // "=120" gives the empty range.
               lKey2 = (int)parseIntegerValue(filter, filterOffset) - cdbStartSN;
               if ((assertionOp == '=' || assertionOp == '<') && lKey2 < 0){
                  lKey2 = cdbNext;
                  lVal2 = -1;
               }
               else if ((assertionOp == '=' || assertionOp == '>') && lKey2 >= cdbNext){
                  lKey2 = cdbNext;
                  lVal2 = -1;
               }
               else if (assertionOp == '='){
                  lVal2 = lKey2;
               }
               else if (assertionOp == '<'){
                  if (lKey2 >= cdbNext)
                      lVal2 = cdbNext - 1;
                  else
                      lVal2 = lKey2;
                  lKey2 = 0;
               }
               else if (assertionOp == '>'){
                 if (lKey2 < 0)
                     lKey2 = 0;
                  lVal2 = cdbNext - 1;
               }
               else
                  throw new IllegalArgumentException("Unsupported operator for attribute");
            }
            else{
               long nb = parseIntegerValue(filter, filterOffset);
               // The binary search reads notBefore by index, so it presumes entries are stored in
               // notBefore order; values below the first or above the last get bracketing indexes
               // just outside the entries.
               if (nb < cdb[0].notBefore){
                   lKey2 = -1;
                   lVal2 = 0;
               }
               else if (nb > cdb[cdbNext-1].notBefore){
                   lVal2 = cdbNext;
                   lKey2 = cdbNext-1;
               }
               else{
                  // Ends with lKey2 == lVal2 on an exact hit, else bracketing nb: with notBefore
                  // 10, 20, 30 and nb 25 it ends at 1 and 2, so "<=" gives 0..1 and ">=" gives
                  // 2..2.
                  lKey2 = 0;
                  lVal2 = cdbNext - 1;
                  while (lKey2 + 1 < lVal2){
                     int mid = (lKey2 + lVal2)/2;
                     long midVal = cdb[mid].notBefore;
                     if (nb < midVal)
                      lVal2 = mid;
                     else if (nb > midVal)
                         lKey2 = mid;
                     else{
                        lKey2 = lVal2 = mid;
                        break;
                     }
                  }
               }
               // '=' needs an exact hit, otherwise the range is empty.
               if (assertionOp == '='){
                  if (lKey2 != lVal2){
                     lKey2 = cdbNext;
                     lVal2 = -1;
                  }
               }
               else if (assertionOp == '<'){
                  lVal2 = lKey2;
                  lKey2 = 0;
               }
               else if (assertionOp == '>'){
                  lKey2 = lVal2;
                  lVal2 = cdbNext - 1;
               }
               else
                  throw new IllegalArgumentException("Unsupported operator for attribute");
            }
            // AND intersects with the current range, and a disjoint pair empties it.
            if (rangeCond){
               if (and){   //intersect with the current range
                  if (lVal >= lKey2 && lKey <= lVal2){
                     lKey = lKey2 < lKey ? lKey : lKey2;
                     lVal = lVal2 > lVal ? lVal : lVal2;
                     continue;
                  }
                  lKey = cdbNext;
                  lVal = -1;
                  continue;
               }
               //OR: extend the current range if possible, else mark the new range in the bitmap
               if ((lVal == -1 && lKey == cdbNext) || (lVal >= lKey2 && lVal < lVal2) || (lKey >= lKey2 && lKey <= lVal2)){
                  lKey = lKey2 < lKey ? lKey2 : lKey;
                  lVal = lVal2 > lVal ? lVal2 : lVal;
                  continue;
               }
               // A disjoint range goes into r at once, since only one range is held.
               r = setBits(r, lKey2, lVal2);
               continue;
            }
            rangeCond = true;
            lKey = lKey2;
            lVal = lVal2;
            continue;
         }
         long parsedVal = 0;        //integer value
         byte[] pattern = null;     //substring or absolute match value
         // NOTAFTER and REVOKEDSINCE accept only '<' and '>'; every other value attribute accepts
         // only '=' and '~', which are matched alike.
         if ((attribute == NOTAFTER || attribute == REVOKEDSINCE) && (assertionOp != '>' && assertionOp != '<'))
            throw new IllegalArgumentException("Unsupported operator for attribute");
         if (!(attribute == NOTAFTER || attribute == REVOKEDSINCE || assertionOp == '=' || assertionOp == '~'))
            throw new IllegalArgumentException("Unsupported operator for attribute");
         // These four take a decimal integer; any other attribute takes a pattern from
         // parsePatternValue.
         if (attribute == NOTAFTER || attribute == REVOKEDSINCE || attribute == CRLREASON || attribute == FLAGS)
            parsedVal = parseIntegerValue(filter, filterOffset);
         else
            pattern = parsePatternValue(filter, filterOffset);
         // For AND, r starts with every entry set and tests clear bits; for OR, it starts empty
         // and tests set bits.
         if (r == null)
             r = (and && r == null) ? setBits(r, 0, cdbNext-1) : setBits(r, 1, 0);
         // In OR, entries inside the pending range get their bits at the end anyway, so the scan
         // jumps over them.
         boolean skipRange = !and && lKey <= lVal;   //range bits are set at the end
         int k,kTo;
         // AND only tests entries inside the current range, since the range is intersected at the
         // end.
         if (and){
            k = lKey;
            kTo = lVal;
         }
         else{
            k = 0;
            kTo   = cdbNext - 1;
         }
         while (k <= kTo){
            boolean found = false;
            int rOffs = k/32;
            // For AND, rMask is this entry's bit if still set. For OR, r[rOffs] ^ bit is zero only
            // when the int holds exactly this bit, already matched; otherwise OR-ing it in sets
            // the bit and leaves the others as they were.
            int rMask = and ? r[rOffs] & (1 << (k%32)) : r[rOffs] ^ (1 << (k%32));
            if (rMask != 0){
               CE ce = cdb[k];
               // FLAGS packs a mask in the high 32 bits and the expected value in the low 32:
               // 17179869188 = 4 * 2^32 + 4 matches entries with flag bit 4 set. CRLREASON 0
               // matches unrevoked entries, otherwise bit n selects reason n, so 6 matches reasons
               // 1 and 2. REVOKEDSINCE only matches revoked entries; both time tests include
               // equality.
               if (attribute == FLAGS)
                  found = (ce.flags & (int)(parsedVal >>> 32)) == (int)parsedVal;
               else if (attribute == CRLREASON)
                  found = parsedVal == 0L ? ce.revocationTime() == 0 : ce.revocationTime() > 0 && ((1L << ce.revocationReason()) & parsedVal) != 0;
               else if (attribute == REVOKEDSINCE)
                  found = ce.revocationTime() > 0 &&
                          (assertionOp == '<' ? ce.revocationTime() <= parsedVal : ce.revocationTime() >= parsedVal);
               else if (attribute == NOTAFTER)
                  found = assertionOp == '<' ? ce.notAfter <= parsedVal : ce.notAfter >= parsedVal;
               else{
                  // Name bytes above 32 are hashed as 31 * h + b, then a byte of 32 or less
                  // follows, where bit 0x10 clear means case-insensitive and the low four bits
                  // count the values, each ending with -1. Only the first matching name is tested,
                  // and any one of its values may match.
                  int m = 0;
                  byte[] bAttr = ce.attributes;
                  int bAttrLen = bAttr.length;
                  while (true){
                     int attr = 0;
                     byte bSum;
                     while ((bSum = bAttr[m++]) > 32)
                         attr = 31 * attr + bSum;
                     if (attr == attribute){  //attribute found
                        final boolean ignoreCase = (bSum & 0x10) == 0;
                        int substrCount = bSum & 0x0f;
                        int k0,k1;
                        while (!found && substrCount-- > 0){
                           k0 = m;
                           while (bAttr[m++] != -1) //skip to end of value
                              ; //empty body
                           k1 = m-1;
                           found = matchPattern(ignoreCase, bAttr, k0, k1, pattern);
                        }
                        break;
                     }
                     else{
                        int substrCount = bSum & 0x0f;
                        while (substrCount-- > 0)
                           while (bAttr[m++] != -1) //skip to end of value
                              ; //empty body
                     }
                     if (m >= bAttrLen)
                        break;
                  }
               }
               if (and){
                   if (!found)
                      r[rOffs] &= ~rMask;
               }
               else{
                   if (found)
                      r[rOffs] |= rMask;
               }
            }
            // OR scanning jumps from lKey to lVal + 1, over the pending range.
            if (++k == lKey && skipRange)
               k = lVal + 1;
         }
      }
      // AND keeps only bits inside the range; otherwise, or when no bit test ran, the range is set
      // as bits, allocating r if needed.
      if (rangeCond){
         if (and && r != null)
            clearBits(r, lKey, lVal);
         else
            r = setBits(r, lKey, lVal);
      }
      return r;
   }

   /**
    * Tests bAttr[k..l-1]. A -1 pattern needs equal length and equal bytes. Otherwise the first
    * piece must match at the start, the last at the end and each middle one at its leftmost place
    * after the previous: [2,a,b,1,c] matches "abxc" with "ab" at 0, then "c" at 3 = 4 - 1.
    * ignoreCase compares through Character.toLowerCase.
    */
   private boolean matchPattern(boolean ignoreCase, byte[] bAttr, int k, int l, byte[] pattern){
      int bLen = l-k;
      int pLen = pattern.length;
      if (pattern[0] == -1){
         if (bLen != pLen - 1)
            return false;
         int i = 1;
         byte b1, b2;
         while (i < pLen)
            if ((b1 = pattern[i++]) != (b2 = bAttr[k++]) && (!ignoreCase ||
                 Character.toLowerCase((char)(b1&0xff)) != Character.toLowerCase((char)(b2&0xff))))
               return false;
         return true;
      }
      int p = 0;
      int substI = 0;
      while (true){
         int k0 = p;
         byte substL = pattern[k0++];   //length of next substring
         // The last piece is tried only at bLen minus its length; an empty last piece, as in
         // "ab*", matches whatever is left.
         if (substL + k0 == pLen){      //last substring has to match at the end
            if (substL == 0)
               return true;
            substI = bLen - substL;
         }
         p = k0 + substL;

         search:
         while (true){
            if (substI + substL > bLen)
               return false;
            int myI = substI;
            int i = k0;
            while (i < p){
               byte b1,b2;
               if ((b1 = pattern[i++]) != (b2 = bAttr[k+myI++]) && (!ignoreCase ||
                    Character.toLowerCase((char)(b1&0xff)) != Character.toLowerCase((char)(b2&0xff)))){
                  // The first piece, whose length byte is at 0, cannot move, so a mismatch fails;
                  // a later piece slides right by one.
                  if (k0 == 1)   // the leading substring has to match at the start
                     return false;
                  substI++;
                  continue search;
               }
            }
            break;
         }

         substI += substL;

         if (p >= pLen)
             return true;
      }
   }



   /**
    * Returns the highest matching serial at or below previous, or -1; previous is clamped to the
    * newest entry, and values below the base give -1. Passing one less than the last result
    * continues the walk: with base 100 and bits 2 and 7, 1000 gives 107, 106 gives 102, 101 gives
    * -1. The last int gets k + 1 of the hit, or 0 at the end.
    */
   public int getNextMatch(Object matches, int previous){
      if (matches == null)
         return -1;
      int k = 0;
      int[] myMatches = (int[])matches;
      int l = myMatches.length - 1;
      int base = myMatches[l - 1];
      if (previous < base)
          return -1;
      if (previous >= cdbStartSN + cdbNext)
         previous = cdbStartSN + cdbNext - 1;
      k = previous - base;
      int kOffs = k/32;
      int mask = 1 << (k%32);
      while (kOffs >= 0){
         if ((myMatches[kOffs] & mask) != 0){
            myMatches[l] = k+1;
            return base + k;
         }
         k--;
         if ((mask >>>= 1) == 0){
            kOffs--;
            mask = 0x80000000;
         }
      }
      myMatches[l] = 0;
      return -1;
   }

   /**
    * Counts set bits in all ints except the two trailing ones, one nBits lookup per byte.
    */
   public int numberOfMatches(Object matches){
      if (matches == null)
         return 0;
      int[] mat = (int[])matches;
      int res = 0;
      int l = mat.length - 2;
      while (--l >= 0){
         int el = mat[l];
         if (el != 0)
            res += nBits[el & 0xff] + nBits[(el>>>8) & 0xff] + nBits[(el>>>16) & 0xff] + nBits[el >>> 24];
      }
      return res;
   }

   /**
    * An empty file is started as version bytes plus cSN written into both the start-serial field
    * and the trailer, 10 bytes in all; a negative cSN is refused for the certificate file and
    * taken as 0 for the CRL file. Otherwise records from byte 6 are parsed up to the trailer, and
    * every problem ends in ca.desaster with msg.
    */
   private void readDB(TL tl, int cSN){
      String msg = "Corrupted database " + tl;
      Exception ex = null;
      RandomAccessFile db = tl.getDatabase();
      done:
      try{
         long nBytes = db.length();
         if (nBytes == 0){
            tl.releaseDatabase();
            if (cSN < 0){
               if (tl == cdbTL){
                  msg = "Database " + tl + " does not exist or is empty!";
                  break done;
               }
               cSN = 0;
            }
            workBuf[0] = DB_MAJOR_VERSION;
            workBuf[1] = DB_MINOR_VERSION;
            TL.wrN((long)cSN << 32 | (long)cSN, workBuf, 2, 8);
            tl.logAction(0, workBuf, 0, 10);
            if (tl == cdbTL){
               cdbStartSN = cSN;
               cdbLen = 10L;
               cdb = new CE[256];
            }
            else{
               rdbStartSN = cSN;
               rdbLen = 10L;
               rdb = new RE[256];
            }
            return;
         }
         if (nBytes >= 10){
            db.readFully(workBuf, 0, 6);
            if (workBuf[0] != DB_MAJOR_VERSION || workBuf[1] != DB_MINOR_VERSION)
               msg = "Cannot read database " + tl + " - wrong version: " + (workBuf[0] & 0xff) + '.' + (workBuf[1] & 0xff);
            else{
               final int startSN = (int)TL.rdN(workBuf, 2, 4);
               final int nextSN;
               db.seek(nBytes - 4);
               db.readFully(workBuf, 0, 4);
               // A trailer below the start serial keeps the "Corrupted" message and falls through
               // to the failure report.
               if ((nextSN = (int)TL.rdN(workBuf, 0, 4)) < startSN)
                  ;
               else{
                  db.seek(6);
                  // Trailer minus start serial gives the entry count; the arrays get 256 spare
                  // slots for later adds.
                  final int nElems = nextSN - startSN;
                  Object[] elems = tl == cdbTL ?
                         (Object[])new CE[nElems + 256]
                         :
                         (Object[])new RE[nElems + 256];
                  int nRead = 0;
                  while (db.getFilePointer() < nBytes-4){
                     if (tl == cdbTL){
                        CE cert = new CE(this);
                        elems[nRead++] = cert;
                        cert.dbOffset = db.getFilePointer();
                        db.readFully(workBuf, 0, 50);
                        cert.flags         = (int)TL.rdN(workBuf,  0, 4);
                        cert.revokedSince  = TL.rdN(workBuf,       4, 8);
                        cert.notBefore     = TL.rdN(workBuf,      12, 8);
                        cert.notAfter      = TL.rdN(workBuf,      20, 8);
                        cert.keyHash       = TL.rdN(workBuf,      28, 8);
                        cert.uAttrHash     = TL.rdN(workBuf,      36, 8);
                        final int attrLen  = (int)TL.rdN(workBuf, 44, 2);
                        final int pwLen    = (int)TL.rdN(workBuf, 46, 2);
                        cert.certLen       = (int)TL.rdN(workBuf, 48, 2);
                        db.readFully(cert.attributes = new byte[attrLen]);
                        db.readFully(cert.password   = new byte[pwLen]);
                        // Certificate bytes are skipped, not loaded; only certLen and dbOffset are
                        // kept for them.
                        db.skipBytes(cert.certLen);
                     }
                     else{
                        RE crl = new RE(this);
                        elems[nRead++] = crl;
                        crl.dbOffset = db.getFilePointer();
                        db.readFully(workBuf, 0, 20);
                        crl.thisUpdate = TL.rdN(workBuf,  0, 8);
                        crl.nextUpdate = TL.rdN(workBuf,  8, 8);
                        crl.crlLen     = (int)TL.rdN(workBuf, 16, 4);
                        db.skipBytes(crl.crlLen);
                        // After the last CRL entry, any gap left by a shorter pair rewrite is
                        // skipped so the pointer reaches the trailer.
                        if (nRead == nElems && db.getFilePointer() + 4 < nBytes)
                           db.skipBytes((int)(nBytes-4 - db.getFilePointer()));
                     }

                  }
                  // The load is accepted only when parsing ends exactly at the trailer; otherwise
                  // control falls to the failure report with the "Corrupted" message.
                  if (db.getFilePointer() + 4 == nBytes){       //success
                     tl.releaseDatabase();
                     if (tl == cdbTL){
                        cdbStartSN = startSN;
                        cdbNext    = nElems;
                        cdbLen     = nBytes;
                        cdb        = (CE[])elems;
                     }
                     else{
                        rdbStartSN = startSN;
                        rdbNext    = nElems;
                        rdbLen     = nBytes;
                        rdb        = (RE[])elems;
                     }
                     return;
                  }
               }
            }
         }
      }
      catch(Exception e1){
         msg = "Failed to read database " + tl;
         ex = e1;
      }
      ca.desaster(8, msg, ex);
   }


   /**
    * writeMode "keep" sets the changeLog flag of both logs. A negative startSN requires an
    * existing certificate file; the CRL file is read with -1 or 0, and either way a new CRL file
    * starts at serial 0.
    */
   public Directory(CA ca, String prefix, int startSN, String writeMode){
      boolean changeLog = "keep".equals(writeMode);
      this.ca = ca;
      cdbTL = new TL(this,   prefix + "a.cdb",
                             prefix + "b.cdb",
                             prefix + "c.log",
                             changeLog);
      rdbTL = new TL(this,   prefix + "a.rdb",
                             prefix + "b.rdb",
                             prefix + "r.log",
                             changeLog);
      readDB(cdbTL, startSN);
      final int crlBase = startSN < 0 ? -1 : 0;
      readDB(rdbTL, crlBase);
   }

}
