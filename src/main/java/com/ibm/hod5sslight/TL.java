package com.ibm.hod5sslight;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

/**
 * Transaction log over one database file. An action means "write these bytes at that offset".
 * The actions of a transaction are appended to the log as one group, ended by a commit record with
 * the group's CRC-32, and the log is forced to disk before the group is written to the database.
 * So after a crash each group is either applied whole, when the next open replays it from the
 * log, or not at all, when its commit record is missing or damaged. flushLog forces the database
 * and then empties the log, or with keepLog moves it aside as log.&lt;time&gt;.
 * Log records: action = 1, offset(8), length(4), bytes; commit = 2, CRC-32(4); big-endian.
 */
class TL
{
  private static final int ACTION= 1, COMMIT= 2;

  private final Directory owner;
  private final File db, spare, log;
  private final boolean keepLog;
  private RandomAccessFile dbFile, logFile;
  private final ByteArrayOutputStream group= new ByteArrayOutputStream();
  private boolean inTransaction;

  /** Opens or creates the database and its log and replays the committed groups still in the log. */
  TL(Directory owner, String dbA, String dbB, String log, boolean keepLog)
  {
    this.owner= owner;
    db= new File(dbA);
    spare= new File(dbB);
    this.log= new File(log);
    this.keepLog= keepLog;
    try
    {
      dbFile= new RandomAccessFile(db, "rw");
      logFile= new RandomAccessFile(this.log, "rw");
      byte[] b= new byte[(int)logFile.length()];
      logFile.readFully(b);
      CRC32 crc= new CRC32();
      int start= 0, p= 0;
      while (p < b.length)
      {
        // An action is 13 header bytes plus its data. A record cut short at the end stops replay,
        // so a group whose commit record never reached the log is not applied.
        if (b[p] == ACTION && p+13 <= b.length && p+13+rdN(b, p+9, 4) <= b.length)
          p+= 13+(int)rdN(b, p+9, 4);
        else if (b[p] == COMMIT && p+5 <= b.length)
        {
          // The CRC covers only the group's action records, from start up to this commit record.
          crc.reset();
          crc.update(b, start, p-start);
          // A damaged group stops replay, and every group after it is dropped as well.
          if (crc.getValue() != rdN(b, p+1, 4))
            break;
          apply(b, start, p);
          // Both move past the commit record, so the next group begins there.
          start= p+= 5;
        }
        else
          break;
      }
      // Forces the replayed writes to disk and clears the log, torn tail included, so it is not
      // parsed again.
      flushLog();
    }
    catch (IOException e)
    {
      failed("open", e);
    }
  }

  private void failed(String what, Exception e)
  {
    owner.ca.desaster(8, "Cannot " + what + " database " + this, e);
  }

  /** Writes the actions of b[from..to) to the database. */
  private void apply(byte[] b, int from, int to) throws IOException
  {
    while (from < to)
    {
      int len= (int)rdN(b, from+9, 4);
      dbFile.seek(rdN(b, from+1, 8));
      dbFile.write(b, from+13, len);
      from+= 13+len;
    }
  }

  /** The committed database, positioned at 0; a missing file has length 0. */
  synchronized RandomAccessFile getDatabase()
  {
    try
    {
      dbFile.seek(0);
    }
    catch (IOException e)
    {
      failed("read", e);
    }
    return dbFile;
  }

  void releaseDatabase()
  {
  }

  synchronized void beginTransaction()
  {
    group.reset();
    inTransaction= true;
  }

  /** Commits the actions since beginTransaction, or with rollback discards them. */
  synchronized void endTransaction(boolean rollback)
  {
    inTransaction= false;
    if (rollback)
      group.reset();
    else
      commit();
  }

  /** Writes b[off..off+len) at dbOffset when the transaction commits; outside one it commits at once. */
  synchronized void logAction(long dbOffset, byte[] b, int off, int len)
  {
    byte[] head= new byte[13];
    head[0]= ACTION;
    wrN(dbOffset, head, 1, 8);
    wrN(len, head, 9, 4);
    group.write(head, 0, 13);
    group.write(b, off, len);
    // Outside a transaction each action becomes a group of its own.
    if (!inTransaction)
      commit();
  }

  private void commit()
  {
    byte[] g= group.toByteArray();
    group.reset();
    // A group with no actions writes nothing to the log.
    if (g.length == 0)
      return;
    CRC32 crc= new CRC32();
    crc.update(g);
    byte[] end= new byte[5];
    end[0]= COMMIT;
    wrN(crc.getValue(), end, 1, 4);
    try
    {
      logFile.seek(logFile.length());
      logFile.write(g);
      logFile.write(end);
      // The log must reach disk before the database is touched; a crash during apply is then
      // repaired by replay at the next open.
      logFile.getFD().sync();
      apply(g, 0, g.length);
    }
    catch (IOException e)
    {
      failed("write", e);
    }
  }

  /** Returns len committed bytes at dbOffset, in buf at off or, with buf null, in a new array. */
  synchronized byte[] read(long dbOffset, byte[] buf, int off, int len)
  {
    if (buf == null)
      buf= new byte[off+len];
    try
    {
      dbFile.seek(dbOffset);
      dbFile.readFully(buf, off, len);
    }
    catch (IOException e)
    {
      failed("read", e);
    }
    return buf;
  }

  /** Forces the database to disk, then empties the log or, with keepLog, moves it aside. */
  synchronized void flushLog()
  {
    try
    {
      // The database goes to disk before the log is emptied; otherwise a crash could lose writes
      // that no log can redo.
      dbFile.getFD().sync();
      if (logFile.length() == 0)
        return;
      if (keepLog)
      {
        // Closed before the rename, then reopened under the old name as a new, empty log.
        logFile.close();
        if (!log.renameTo(new File(log.getPath() + "." + System.currentTimeMillis())))
          throw new IOException("rename failed: " + log);
        logFile= new RandomAccessFile(log, "rw");
      }
      else
        logFile.setLength(0);
    }
    catch (IOException e)
    {
      failed("flush", e);
    }
  }

  /** Closes the files and deletes the database, its spare name, the log and the kept logs. */
  synchronized void delete()
  {
    close();
    // Kept logs are the files in the log's directory whose name is the log's name, a dot and
    // anything after it.
    File[] kept= log.getAbsoluteFile().getParentFile().listFiles((d, n) -> n.startsWith(log.getName() + "."));
    for (int i= 0; kept != null && i < kept.length; i++)
      kept[i].delete();
    db.delete();
    spare.delete();
    log.delete();
  }

  synchronized void close()
  {
    try
    {
      dbFile.close();
      logFile.close();
    }
    catch (IOException e)
    {
    }
  }

  public String toString()
  {
    return db.getPath();
  }

  /** Writes the low n bytes of v big-endian into b at off. */
  static void wrN(long v, byte[] b, int off, int n)
  {
    // Example: wrN(0x1234, b, 0, 4) stores 00 00 12 34; bytes of v above the low n are dropped.
    while (--n >= 0)
    {
      b[off+n]= (byte)v;
      v>>>= 8;
    }
  }

  /** Reads n bytes big-endian at off, zero-extended. */
  static long rdN(byte[] b, int off, int n)
  {
    long v= 0;
    for (int i= 0; i < n; i++)
      v= v << 8 | b[off+i] & 0xff;
    return v;
  }
}
