package com.ibm.hod5sslight;

import java.net.InetAddress;

public class SSLSession {
  // roles
  public static final int CLIENT = 0, SERVER = 1;
  public static final int SSL_V_20 = 512,
                          SSL_V_30 = 768,
                          SSL_V_31 = 769;
  InetAddress peer; // peer address
  byte    session_id[]; // session identifier
  SSLCert peer_cert, site_cert;
  short   cipher_suite; // selected cipher suite
  byte    master_secret[]; // master secret
  byte    secret[][]; // traffic secrets
  boolean is_resumable = true; // must not be resumed if false
  int     context_id, version; // must match context's
  int     resumed; // counts number of times session was resumed
  // private
  private int ref; // if 0 then it's not "active"
  // used only for the client side
  private int ip_port; // passed to allocate()
  // both server and client
  private long time; // when will it become invalid
  private int  role; // CLIENT or SERVER
  private boolean cached; // if true then installed in the cache
  // allow at most this number of passive sessions in the cache
  private static int   cache[] = { 100, 100 };
  private static int   passive[] = new int[2];
  private static int   sessions[] = new int[2];
  private static SSLSession first[] = new SSLSession[2];
  private SSLSession next, priv;
  private static int id_number;
  private static long id_time;

  // forces CL3 to be loaded
  static {
    int v = CL3.VERSION;
  }

  // disconnect from cache and mark as not resumable
  static void remove(SSLSession session) {
    session.is_resumable = false;
    if (session.cached) {
      sessions[session.role]--;
      if (session.ref <= 0)
        passive[session.role]--;
      if (session.priv != null)
        session.priv.next = session.next;
      else
        first[session.role] = session.next;
      if (session.next != null)
        session.next.priv = session.priv;
      session.next = session.priv = null;
      session.cached = false;
    }
  }

  /**
   * Only sessions with an id that are still resumable are cached; anything else is unlinked so a
   * later lookup cannot find it. The caller holds the class lock, which guards the static lists
   * and counters.
   */
  static synchronized void install(SSLSession session, SSLConnection conn) {
    if (session.session_id == null ||
        session.is_resumable == false) {
      remove(session);
    } else {
      int role = session.role;
      if (session.cached) {
        // A cached session with no references counts as passive, so taking the first reference
        // takes it off the passive count.
        if (session.ref++ == 0)
          passive[role]--;
      } else {
        // add to the beginning of "active" list
        if (first[role] != null) 
          first[role].priv = session;
        // New sessions go to the head of the list, so the tail holds the oldest entries, which
        // setCacheSize trims first.
        session.next = first[role];
        first[role] = session;
        session.priv = null;
        session.cached = true;
        session.ref = 1;
        //passive[role] does not change
        sessions[role]++;
      }
      // Marks that this connection holds a reference, so uninstall drops exactly one reference per
      // install and a second uninstall does nothing.
      conn.session_ref = true; 
    }
  }

  /**
   * Returns true only when the session stays cached for later resumption. On any other path it is
   * unlinked from the cache and made not resumable.
   */
  static synchronized boolean uninstall(SSLSession session, SSLConnection conn,
                                        boolean cache) {
    int role;
    if (conn.session_ref) {
      conn.session_ref = false;
      // if session caching is true, then keep it in the cache
      if (session.is_resumable &&
          cache &&
          session.cached &&
          SSLSession.cache[role = session.role] > 0 &&
          System.currentTimeMillis() < session.time) {
        // if last reference then it becomes passive; trim the cache if over the limit
        if (--session.ref == 0 && ++passive[role] > SSLSession.cache[role])
          setCacheSize(role, SSLSession.cache[role]);
        return session.is_resumable;
      }
    }
    remove(session);
    return false;
  }

  /**
   * The id is 16 bytes. Bytes 0-3 stay zero, 4-11 hold the seconds taken on the first call, and
   * 12-15 hold a counter that wraps after 2^32 ids.
   */
  static synchronized byte[] newSessionId() {
    byte id[] = new byte[16];
    if (id_time == 0)
      id_time = System.currentTimeMillis() / 1000;
    CL3.msbf4((int) (id_time >>> 32), id, 4);
    CL3.msbf4((int) id_time, id, 8);
    CL3.msbf4(id_number++, id, 12);
    return id;
  }

  // server
  SSLSession(int cid, byte compression, short cs, InetAddress p, int timeout) {
    time = System.currentTimeMillis() + timeout;
    role = SERVER;
    session_id = newSessionId();
    cipher_suite = cs;
    context_id = cid;
    peer = p;
  }

  /**
   * Offsets point into the raw hello request. With rec_layer zero, each cipher entry is 3 bytes and
   * only entries whose first byte is zero are matched on their low two bytes. With rec_layer nonzero,
   * entries are 2 bytes. The compression list must contain method 0 unless it is empty.
   */
  static synchronized SSLSession resume(int context_id,
                                        int version,
                                        byte request[],
                                        int sess_off,
                                        int sess_len,
                                        int cs_off,
                                        int cs_len,
                                        int rec_layer,
                                        int cm_off,
                                        int cm_len) {
    SSLSession session;
    final int cs_end = cs_off + cs_len;
    final long t = System.currentTimeMillis();
    // Expired entries are unlinked while scanning, so the walk saves next before calling remove.
    for (session = first[SERVER]; session != null; ) {
      // remove expired entry
      if (t >= session.time) {
        SSLSession next = session.next;
        remove(session);
        session = next;
        continue;
      }
      if (session.session_id.length == sess_len &&
          CL3.cmp(session.session_id, 0, request, sess_off, sess_len)) {
        // A session is resumed only within the same context and at a protocol version no lower
        // than the one it was made with.
        if (context_id == session.context_id &&
            version >= session.version) {
          for (int i = cs_off; ; ) {
            if ((rec_layer != 0 ||
                 request[i++] == 0) &&
                (short) CL3.msbf2(request, i) == session.cipher_suite) {
              // An empty compression list resumes without raising the resume count. A match in the
              // list does raise it.
              if (cm_len == 0)
                return session;
              for (i = cm_off; ; i++) {
                if (request[i] == 0) {
                  session.resumed++;
                  return session;
                }
                if (i != cm_off + cm_len - 1)
                  continue;
                return null;
              }
            }
            i += 2;
            if (i >= cs_end)
              break;
          }
        }
        // A matching id whose context, version or cipher check fails ends the search. Ids are
        // unique, so no later entry can match.
        break;
      }
      session = session.next;
    }
    return null;
  }

  // client - default initialization
  SSLSession(int cid, InetAddress p, int port, int timeout) {
    time = System.currentTimeMillis() + timeout;
    role = CLIENT;
    ip_port = port;
    context_id = cid;
    peer = p;
  }

  /**
   * Returns a cached client session for the same peer and a compatible port, context, enabled
   * version and listed cipher suite. Otherwise it returns a new uncached session. A port of 0 on
   * either side matches any port.
   */
  static synchronized SSLSession allocate(SSLContext context,
                                          InetAddress p,
                                          int port,
                                          int timeout) {
    SSLSession session;
    final int cs_len = context.cs_list.length;
    final long t = System.currentTimeMillis();
    for (session = first[CLIENT]; session != null; ) {
      if (t >= session.time) {
        SSLSession next = session.next;
        remove(session);
        session = next;
        continue;
      }
      if ((session.ip_port == port ||
           session.ip_port == 0 ||
           port == 0) &&
          session.peer.equals(p)) {
        if (context.context_id == session.context_id &&
            ((session.version == SSLSession.SSL_V_20 &&
              context.SSLv20) ||
             (session.version == SSLSession.SSL_V_30 &&
              context.SSLv30) ||
             (session.version == SSLSession.SSL_V_31 &&
              context.SSLv31))) {
          for (int i = 0; i < cs_len; i++) {
            if (context.cs_list[i] == session.cipher_suite) {
              session.resumed++;
              return session;
            }
          }
        }
      }
      session = session.next;
    }
    return new SSLSession(context.context_id, p, port, timeout);
  }

  public void close() {
    synchronized (SSLSession.class) { // the class lock guards the static lists
      remove(this);
    }
  }

  public boolean resumable() {
    return is_resumable;
  }

  public byte[] getSessionId() throws CloneNotSupportedException {
    return session_id == null ? null : session_id.clone();
  }

  public String getCipherSuite() {
    return SSLContext.getCipherSuite(cipher_suite);
  }

  public String getCompressionMethod() {
    return "NULL";
  }

  public InetAddress getPeer() {
    return peer;
  }

  public int getResumeCount() {
    return resumed;
  }

  public SSLCert getPeerCertificate() {
    return peer_cert;
  }

  public SSLCert getCertificate() {
    return site_cert;
  }

  protected void finalize() {
    if (master_secret != null) {
      int i = master_secret.length;
      while (--i >= 0)
        master_secret[i] = 0;
    }
  }

  public byte[] getMasterSecret(SSLContext context)
    throws CloneNotSupportedException {
    if (context.context_id == context_id)
      return master_secret.clone();
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
  }

  /**
   * Entries are trimmed from the tail, which is the oldest end, skipping any that still have
   * references, until at most size passive entries remain. Expired entries are dropped first. A
   * size of 0 empties the passive set.
   */
  public static synchronized void setCacheSize(int role, int size) {
    if (role != CLIENT && role != SERVER || size < 0)
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
   if (passive[role] > size) {
      int rem = 0;
      SSLSession pl = null, s = null;
      // remove expired entries and count the rest
      final long t = System.currentTimeMillis();
      for (s = first[role]; s != null; ) {
        if (t >= s.time) {
          SSLSession next = s.next;
          remove(s);
          s = next;
        } else {
          // Only passive entries are counted toward the limit. Active ones stay even when the
          // cache is over the limit.
          if (s.ref <= 0)
            rem++;
          pl = s;
          s = s.next;
        }
      }
      // remove passive entries from the end of the list until within the limit
      for (s = pl; rem > size && s != null; ) {
        if (s.ref <= 0) {
          pl = s.priv;
          remove(s);
          s = pl;
          rem--;
        } else {
          s = s.priv;
        }
      }
    }
    SSLSession.cache[role] = size;
  }

  public static synchronized int getCacheSize(int role) {
    if (role != CLIENT && role != SERVER)
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    return cache[role];
  }

  public static synchronized int getCached(int role) {
    if (role != CLIENT && role != SERVER)
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    return passive[role];
  }

  public static synchronized int getSessions(int role) {
    if (role != CLIENT && role != SERVER)
      throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
    return sessions[role];
  }

  public int getProtocolVersion() {
    return version;
  }
}
