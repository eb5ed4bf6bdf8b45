/*
 * Drives the client side of an SSL handshake, in both the version-2 message format and the
 * version-3 record format. `install` starts or restarts a handshake by sending a client hello.
 * Each message the server sends then goes through `handshake`, which passes it to a per-message
 * parser only if the matching bit is set in `handshake_state`. Each parser checks its message and
 * sets the bits for the messages it will accept next. `serverHelloDone` sends the client's own
 * certificate, key exchange and finished messages. The negotiated results go into the shared
 * `session` and `random` fields.
 */
package com.ibm.hod5sslight;

import java.io.IOException;

class SSLClient extends SSLConnection {

  /**
   * Cached DH parameter sets, keyed by size in bytes: 64 for the 512-bit set and 128 for the
   * 1024-bit set. `sendClientKeyExchange` reads them and fills them lazily through `getDHParam`.
   */
  static CL3 DHParam64 = null, DHParam128 = null;
  /**
   * Any size other than 64 builds and caches the 1024-bit set. It rebuilds even if a set is
   * already cached, so callers check the field for null first.
   */
  private static synchronized CL3 getDHParam(int size) {
    CL3 p = size == 64 ? CL3.dhParamGen(CL3.DH_SHARED_PARAMS_512)
                       : CL3.dhParamGen(CL3.DH_SHARED_PARAMS_1024);
    if(size == 64)
      DHParam64 = p;
    else
      DHParam128 = p;
    return p;
  }

  /**
   * Starts a handshake when called with null (first connect) or when a finished handshake has left
   * the state exactly at HELLO_REQ. A non-null context replaces the current one and drops the old
   * session first. The return value is that of `sendClientHello`. In any other state it does
   * nothing and returns 0.
   */
  synchronized int install(SSLContext ctx)
  {
    if(ctx == null || handshake_state == HELLO_REQ)
    {
      state = OPENING;

      handshake_state = HELLO;
      if(ctx != null)
      {
        context = ctx;
        SSLSession.uninstall(session, this, true);
      }
      session = SSLSession.allocate(context, peer, server_port, context.timeout[1]);
      return sendClientHello();
    }
    return 0;
  }

  /**
   * Ignores its arguments and always returns 40.
   */
  int alert(int level, int code)
  {
    return 40;
  }

  /**
   * A non-zero `rec_layer` selects version-3 message types; zero selects version-2 types. A
   * version-3 message that is out of state or of an unknown type falls through to 10. A version-2
   * message that is out of state, of an unknown type, or throws returns -1.
   */
  int handshake(byte[] data, byte type, int off, int len, int rec_layer)
  {
    if(rec_layer != 0)
    {
      switch(type)
      {
       // Type 0 triggers renegotiation only after a completed handshake. Any failure is swallowed,
       // and the message returns 0 in every case.
       case 0:
        if((handshake_state&HELLO_REQ)!= 0)
          try
          {
            in.renegotiate(null);
          }
          catch(Exception ex)
          {
          }
        return 0;
        
       case 2:
        if((handshake_state&HELLO) != 0)
          return serverHello(data, off, len);
        break;
       
       case 14:
        if((handshake_state&HELLO_DONE) != 0)
          return serverHelloDone(data, off, len);
        break;
        
       case 12:
        if((handshake_state&(KEY_EXCHANGE|CHANGE_CS)) != 0)
          return serverKeyExchange(data, off, len);
        break;
        
       case 11:
        if((handshake_state&(CERT|CHANGE_CS)) != 0)
          return serverCertificate(data, off, len);
        break;
        
       case 13:
        if((handshake_state&CERT_REQ) != 0)
          return serverCertificateRequest(data, off, len);
        break;
        
       case 20:
        if((handshake_state&FINISHED) != 0)
        {
          int result;

          if((result = finished(data, off, len)) == 0)
          {
            // A successful finished message returns the connection to HELLO_REQ, so a later type-0
            // message or `install` can renegotiate. The session is also registered.
            reset();
            handshake_state = HELLO_REQ;
            SSLSession.install(session, this);
            return 0;
          }
          return result;
        }
        break;
      }
    }
    else
    {
      // SSLv2 messages
      try
      {
        int result;
        
        switch(type)
        {
         case 4:
          if((handshake_state&HELLO) != 0)
            result = serverHelloV2(data, off, len);
          else
            return -1;
          break;
          
         case 5:
          if((handshake_state&CERT) != 0)
            result = serverVerifyV2(data, off, len);
          else
            return -1;
          break;
          
         case 7:
          if((handshake_state&CERT_REQ) != 0)
            result = serverRequestCertificateV2(data, off, len);
          else
            return -1;
          break;
          
         case 6:
          if((handshake_state&FINISHED) != 0)
            result = serverFinishedV2(data, off, len);
          else
            return -1;
          break;
          
         default:
          return -1;
        }
        return result;
      }
      catch(Throwable ex)
      {
        return -1;
      }
    }
    
    return 10;
  } 

  /**
   * The code reads the header as: type byte, session-hit flag at +1, version at +3, certificate
   * length at +5, spec-list length at +7, connection-id length at +9. The body starts at +11. A
   * hit reuses the stored master key; a miss verifies the certificate and sends a new master key
   * first.
   */
  private int serverHelloV2(byte[] data, int off, int len)
  {
    if(len <= 11 || CL3.msbf2(data, off+3) != 2 || !context.SSLv20)
      return -1;
      
    short[] cs_list = context.cs_list;
    short cipher_suite = 0;
    int cert_len, data_off = off + 11;
    byte[] buf, msg, key;
    SSLCert peer_cert; 
    int v2cs = 0, kl;
    
    if(data[off+1] != 0)
    {
      // A hit is only valid if this client offered a session id. The 33-byte buffer is later
      // reused for the finished message.
      if(this.session.session_id == null)
        return -1;
      msg = new byte[33];
    }
    else
    {
      if(this.session.session_id != null)
      {
        // The server did not accept the offered session, so it is replaced with a fresh,
        // unregistered one.
        SSLSession.uninstall(this.session, this, false);
        this.session = new SSLSession(context.context_id, peer, server_port, context.timeout[1]);
      }
      cert_len = CL3.msbf2(data, off+5);
      System.arraycopy(data, off+11, buf = new byte[cert_len], 0, cert_len);
      try
      {
        peer_cert = new SSLCert(buf, null);
        if(!context.verify(corr, peer_cert, false))
          return 4;
      }
      catch(Exception ex)
      {
        exception = ex;
        return 4;
      }
      
      int specs_off = off + 11 + cert_len, off2 = specs_off;

      off2 += CL3.msbf2(data, off+7);
      data_off = off2;
      
      // Walks the local list in preference order, and only suites 4 and 3 have a version-2 spec.
      // The first local suite whose 3-byte spec appears among the server's specs wins. If none
      // matches, the method returns 1.
      populate: for(int i = 0; i < cs_list.length; i++)
      {
        short cs;
        if((cs = cs_list[i]) == 4 || cs == 3)
          for(int j = specs_off; j+3 <= off2; j += 3)
            if( (v2cs = CL3.msbf(data, j, 3)) == 0x10080 && cs == 4 ||
                v2cs == 0x20080 && cs == 3)
            {
              cipher_suite = cs;
              break populate;
            }
      }

      if((session.cipher_suite = cipher_suite) == 0x0000)
        return 1;

      // The pre-hello version is kept in `c_version`, and the connection drops to SSL_V_20.
      c_version = version;
      session.version = version = SSLSession.SSL_V_20;
      
      // The clear part of the key is 11 bytes for odd suites (3) and 0 for even ones (4). For
      // suite 3 the message is 10 + 11 + keyL bytes: 11 key bytes go out in clear and the other 5
      // are encrypted under the server key. For suite 4 all 16 are encrypted.
      msg = new byte[10 + (kl = 11*(cipher_suite&1)) + peer_cert.keyL];
      msg[0] = 2;
      CL3.msbf(v2cs, msg, 1, 3);
      CL3.msbf2(kl, msg, 4);
      CL3.msbf2(peer_cert.keyL, msg, 6);
      session.master_secret = new byte[16];
      CL3.rng(null, session.master_secret, 0, 16);
      // The full 16-byte copy is partly overwritten by the ciphertext, which starts at 10 + kl.
      if(kl != 0)
          System.arraycopy(session.master_secret, 0, msg, 10, 16);

      session.peer_cert = peer_cert;
      System.arraycopy(buf = peer_cert.encrypt(0, null, session.master_secret, kl, 16-kl), 0,
                       msg, kl+10, buf.length);
        
      if(sendHandshakeV2(msg, 0, msg.length, false) != 0)
        return -1;
    }
    
    // With a session hit, `data_off` is still off+11, so the connection id follows the header
    // directly.
    random[1] = new byte[cert_len = CL3.msbf2(data, off+9)];
    System.arraycopy(data, data_off, random[1], 0, cert_len);
    
    // Layout is master key (16), one separator byte, the 16-byte challenge from `random[0]`, then
    // the connection id. Separator '0' gives the read key for `in` and '1' the write key for
    // `out`.
    buf = new byte[33+random[1].length];
    System.arraycopy(session.master_secret, 0, buf, 0, 16);
    System.arraycopy(random[0], 16, buf, 17, 16);
    System.arraycopy(random[1], 0, buf, 33, random[1].length);
    
    CL3 md5 = CL3.md5Init(null);

    buf[16] = '0';
    CL3.md5(md5, buf, 0, buf.length, key = new byte[16], 0);
    in.updateV2(key);
    
    buf[16] = '1';
    CL3.md5(md5, buf, 0, buf.length, key = new byte[16], 0);
    out.updateV2(key);
    
    // Message type 3 echoes the server's connection id. Once it is sent, only a type-5 verify is
    // accepted.
    msg[0] = 3;
    System.arraycopy(random[1], 0, msg, 1, random[1].length);
    handshake_state = CERT;
    return sendHandshakeV2(msg, 0, random[1].length+1, true);
  }
  
  /**
   * The state moves on before the check, so a failed check still returns -1 to the caller. The
   * check passes only if exactly 16 bytes follow the type byte and they equal the challenge sent
   * in the hello.
   */
  private int serverVerifyV2(byte[] data, int off, int len)
  {
    handshake_state = CERT_REQ | FINISHED;
    return len-1 == 16 && CL3.cmp(data, off+1, random[0], 16, 16) ? 0 : -1;
  }
  
  /**
   * The bytes after the type byte become the session id. The context must accept the connection
   * before the streams are enabled. The output stream gets 0 and the input stream gets
   * `timeout[0]`.
   */
  private int serverFinishedV2(byte[] data, int off, int len)
  {
    System.arraycopy(data, off+1, this.session.session_id = new byte[len-1], 0, len-1);

    try
    {
      if(!context.handleConnection(corr, session, session.master_secret))
        return -1;
    }
    catch(Exception ex)
    {
      exception = ex;
      return -1;
    }

    state = OPEN;
    out.enable(0L); in.enable(context.timeout[0]);
    
    // In asynchronous mode, a thread blocked waiting for the handshake is woken. This thread then
    // waits until it is notified back.
    if(!sync_mode && waiting)
    {
      notifyAll(); waiting = false; try{wait();}catch(InterruptedException ex){}
    }

    SSLSession.install(session, this);
    reset();

    return 0;
  }
  
  /**
   * Client-certificate requests in version 2 always fail with -1.
   */
  private int serverRequestCertificateV2(byte[] data, int off, int len)
  {
    handshake_state = FINISHED;
    return -1;
  }
  
  /**
   * The hello must be exactly 42 bytes plus the session-id length: a 4-byte header, 2-byte
   * version, 32-byte random, 1-byte id length, the id, a 2-byte suite and a 1-byte compression
   * method. Anything else is rejected with 47.
   */
  private int serverHello(byte[] data, int off, int len)
  {
    int session_len = 0, cs_off = 0;
    byte compression_method = 0;
    short cipher_suite = -1;
  
    if(len >= 39)
    {
      int sv_version;
      
      sv_version = CL3.msbf2(data, off+4);
        
      // On the first hello, the server may choose any version up to the one offered, as long as
      // the offer is at least SSL_V_30. SSL_V_30 itself needs `context.SSLv30`. On renegotiation
      // the server must repeat the version already in use.
      if(c_version == 0)
      {
        c_version = version;

        if(sv_version <= version && version >= SSLSession.SSL_V_30)
        {
          if(context.SSLv30 || sv_version != SSLSession.SSL_V_30)
            version = sv_version;
          else
            return 40;
        }
        else
          return 47;
      }
      else
        if(c_version != sv_version)
          return 40; 
        
      // The first 4 random bytes are read as unsigned seconds and passed on in milliseconds.
      context.handlePeerTime(corr, (CL3.msbf(data, off+6, 4)&0xffffffffL)*1000);
      peerRandom(data, off+6, 32);
    
      cs_off = off + 39;
      if((session_len = data[cs_off-1]) < 0 || session_len > 32 || len-42 != session_len)
        return 47;
        
      cipher_suite = (short)CL3.msbf2(data, cs_off + session_len);
      compression_method = data[cs_off+session_len+2];
    }

    // Still -1 only when the message was shorter than 39 bytes.
    if(cipher_suite == -1)
      return 47;

    reg(data, off, len);
    int sgn_exp_mode = getCS(cipher_suite);
    
    try
    {
      // The server echoing the offered id means resumption. The suite must match, compression must
      // be 0, and suites without signature bits need either a 0xff high byte or the context's
      // consent. Resumption then skips straight to CHANGE_CS.
      if(session.session_id != null) //Session resumption
      {
        if(session.session_id.length == session_len &&
           CL3.cmp(data, cs_off, session.session_id, 0, session_len))
        {
          if(cipher_suite != session.cipher_suite ||
            compression_method != 0 ||
            (sgn_exp_mode&~0xffff) == 0 && (cipher_suite&0xff00) != 0xff00  && !context.handleNoPeerAuthentication(corr))
            return 40;
            
          update();
          handshake_state = CHANGE_CS;
          return 0;
        }
        else
        {
          SSLSession.uninstall(session, this, false);
          session = new SSLSession(context.context_id, peer, server_port, context.timeout[1]);
        }
      }

      // A new session takes the server's id, which may be empty, and the suite must be one the
      // client offered.
      System.arraycopy(data, cs_off, session.session_id = new byte[session_len], 0, session_len);
      session.version = version;
      
      short[] cs_list = context.cs_list;
      
      int i = 0;

      while(i < cs_list.length && cs_list[i] != cipher_suite) i++;
      if(i == cs_list.length)
        return 40;
        
      session.cipher_suite = cipher_suite;

      if(compression_method != 0)
        return 40;

      if(!context.handleSession(corr, session))
        return 40;
    
      // Suites with signature bits above the low 16 bits wait for a certificate. Unauthenticated
      // suites go straight to key exchange.
      if((sgn_exp_mode&~0xffff) != 0 || (cipher_suite&0xff00) == 0xff00  || context.handleNoPeerAuthentication(corr))
        handshake_state = (sgn_exp_mode&~0xffff) != 0 ? CERT : KEY_EXCHANGE;
      else
        return 40;
    }
    catch(Exception ex)
    {
      exception = ex;
      return 40;
    }
    
    return 0;
  }

  /**
   * Parameters are 2-byte-length-prefixed values: two for key-exchange class 0x100, three
   * otherwise. A zero length or fewer than 3 bytes left ends the scan early, and a short count
   * returns 47.
   */
  private int serverKeyExchange(byte[] data, int off, int len)
  {
    int keyL = len-4, keyLO = off+4;
    int s_dh_p, params_len;
    int component = 0, components = (getCS(session.cipher_suite)&0xf00) == 0x100 ? 2 : 3;

    while(keyL >= 3 && (s_dh_p = CL3.msbf2(data, keyLO)) != 0)
    {
      keyLO += 2+s_dh_p;
      keyL -= 2+s_dh_p;
      if(++component >= components)
        break;
    }
    if(component != components)
      return 47;
      
    key_exchange = CL3.importKey(CL3.TLS, data, off+4, keyLO-(off+4));
    params_len = len-4-keyL;

    SSLCert peer_cert;
    int sig_off = -3;

    // `sig_off` is the signature length expected in the remaining `keyL` bytes. With no server
    // certificate it is 0, so no signature bytes may remain. An RSA signature is as long as the
    // certificate key. For DSA, a leading 0x30 means no length prefix.
    if((peer_cert = session.peer_cert) == null)
      sig_off = 0;
    else
      if(keyL > 2)
        sig_off = peer_cert.alg == SSLCert.RSA ? peer_cert.keyL :
                  (data[keyLO] == 0x30 ? keyL : keyL-2);

    // Prefixed form, e.g. RSA keyL 128 with 130 bytes left: 128 == 130-2. The prefix is then read
    // into `keyL`, and it must also be 128 to pass the next test.
    if(sig_off == keyL-2)
    {
      keyL = CL3.msbf2(data, keyLO);
      keyLO += 2;
    }

    if(sig_off == keyL)
    {
      // Rejected with 40 when the suite has bit 0x1000 or the imported key is under 128 bytes. A
      // successful verification nulls the local `peer_cert` as the success marker.
      if((getCS(session.cipher_suite)&0x1000) == 0 && CL3.getSize(key_exchange) >= 128)
      {
        // a verified signature clears peer_cert
        if(peer_cert != null)
          try
          {
            byte[] signature = paramHash(data, off+4, params_len, null, 0, peer_cert.alg == SSLCert.RSA);

            if(peer_cert.verifySignature(signature, 0, signature.length, peer_cert.alg == SSLCert.DSA ? 0 : SSLCert.PLAIN, data, keyLO, keyL))
              peer_cert = null;
          }
          catch(Exception ex)
          {
            exception = ex;
          }
        
        if(peer_cert == null)
        {
          reg(data, off, len);
          // A pending CERT_REQ bit survives; everything else gives way to HELLO_DONE.
          handshake_state = handshake_state&CERT_REQ | HELLO_DONE;
          return 0;
        }
      }
      return 40;
    }
    return 47;
  }
  
  /**
   * Replies to the server's hello-done in order: certificate (if requested), key exchange,
   * certificate verify (if a client certificate exists), then finished.
   */
  private int serverHelloDone(byte[] data, int off, int len)
  {
    int result;

    reg(data, off, len);
    
    if(auth)
    {
      if(session.site_cert == null)
      {
        // With no client certificate, SSL_V_31 sends an empty type-11 message with a 3-byte body.
        // Older versions send alert level 1, code 41.
        if(version == SSLSession.SSL_V_31)
        {
          int off2 = reg(null, 0, 7);
          if(sendHandshake(11, handshake, off2, 3, false) != 0)
            return -1;
        }
        else
          if(sendAlert(1, 41) != 0)
            return -1;
      }
      else
      {
        if((result = sendCertificate()) != 0)
          return result;
      }
    }
      
    if((result = sendClientKeyExchange()) != 0)
      return result;
      
    if(session.site_cert != null && (result = sendCertificateVerify()) != 0)
      return result;
    
    update();
    handshake_state = CHANGE_CS;

    // Suites with a 0xff high byte return here without sending finished.
    if((session.cipher_suite&0xff00) == 0xff00)
      return 0;
      
    return sendFinished(true);
  }
  
  /**
   * Each byte of the suite's signature field is tried from the low end. An RSA certificate
   * matching code 1 gives 1, or 2 when class 0x100 applies and bit 0x1000 is clear or the key is
   * at most 64 bytes. A DSA certificate matching code 2 gives 1. Result 2 also accepts hello-done
   * directly.
   */
  private int serverCertificate(byte[] data, int off, int len)
  {
    int result;
    
    if((result = certificate(data, off, len)) != 0)
      return result;

    SSLCert peer_cert = session.peer_cert;
    int cscg = getCS(session.cipher_suite), i_cg = cscg >>> 16;

    result = 0;
    do
      if((i_cg&0x7f) == 1 && peer_cert.alg == SSLCert.RSA)
      {
        result = 1;
        if((cscg&0xf00) == 0x100 &&
           ((cscg&0x1000) == 0 ||
            peer_cert.keyL <= 64))
          result = 2;
        break;
      }
      else
        if((i_cg&0x7f) == 2 && peer_cert.alg == SSLCert.DSA)
        {
          result = 1;
          break;
        }
    while((i_cg >>>= 8) != 0);
    
    if(result != 0)
    {
      handshake_state = result == 1 ? CERT_REQ | KEY_EXCHANGE : HELLO_DONE | CERT_REQ | KEY_EXCHANGE;
      reg(data, off, len);
      return 0;
    }
    return 47;
  }
  
  /**
   * Layout: 4-byte header, type count at +4, the type bytes, a 2-byte DN-list length, then the
   * DNs. The DN length must equal len - count - 7. After the test, `off` points at that length
   * field.
   */
  private int serverCertificateRequest(byte[] data, int off, int len)
  {
    if(session.peer_cert == null)
      return 40;
    
    int cscg = getCS(session.cipher_suite), type_len, dn_len;
    byte type;
    
    if((type_len = (data[off+4]&0xff)) > 0 && (dn_len = len-type_len-7) >= 0 &&
       CL3.msbf2(data, (off+=type_len+5)) == dn_len)
    {
      session.site_cert = null;
      
      int info = 0;
      // Tries the server's types in order, and only types 1 and 2. The first certificate the
      // context supplies stops the loop. Class 0x300 skips types that do not match the server
      // certificate's algorithm.
      types: do
      {
        if((type = data[off-type_len+info]) == 1 ||
           type == 2)
        {
          switch(cscg&0xf00)
          {
           case 0x100:
            try
            {
              if((session.site_cert = context.getPrivateCertificate(corr, data, off+2, dn_len, type == 1 ? 1 : 0, (cscg&0x1000)!= 0)) != null)
                break types;
            }
            catch(Exception ex)
            {
              exception = ex;
              return 40;
            }
            continue;
           
           case 0x300:
            if((session.peer_cert.alg != SSLCert.RSA || type != 1) &&
               (session.peer_cert.alg != SSLCert.DSA || type != 2))
              continue;
            
            try
            {
              if((session.site_cert = context.getPrivateCertificate(corr, data, off+2, dn_len, type == 1 ? 1 : 0, (cscg&0x1000)!= 0)) != null)
                break types;
            }
            catch(Exception ex)
            {
              exception = ex;
              return 40;
            }
            continue;
          
           default:
            return 47;
          }
        }
      }while(++info < type_len);

      // Set even when no certificate was found. `serverHelloDone` then sends an empty certificate
      // or an alert.
      auth = true;
      handshake_state = HELLO_DONE;

      reg(data, off-type_len-5, len);
      return 0;
    }
    return 47;
  }

  /**
   * A zero version means a fresh connection. It comes from the context for a new session, or from
   * the session when resuming; if that is also zero the method returns -1. A non-zero version
   * marks renegotiation and is kept in `c_version`.
   */
  private int sendClientHello()
  {
    short[] cs_list = context.cs_list;
    int session_len = session.session_id == null ? 0 : session.session_id.length;
    int off;

    if(version == 0)
    {
      if((version = session_len == 0 ?
                    context.getProtocolVersion() :
                    session.version) == 0)
        return -1;
    }
    else
      c_version = version;

    // The version-2 format is used only for a first hello when version 2 is enabled and the
    // session is not newer.
    if(context.SSLv20 && session.version <= SSLSession.SSL_V_20 && c_version == 0) // not within a connection that has a version
    {
      int v2_spec = 3*cs_list.length,
          cs = 0;
      off = 9; //message type (1), major version (1), minor version(1), spec length (2), session length (2), random length (2)

      reg(null, 0, 31+v2_spec+session_len);
      
      handshake[0] = 1;
      CL3.msbf2(version, handshake, 1);
        
      for(int i = 0; i < cs_list.length; i++)
      {
        cs = 0;
        if(cs_list[i] == 4)
          cs = 0x10080;
        else
          if(cs_list[i] == 3)
            cs = 0x20080;

        if(cs != 0)
        {
          CL3.msbf(cs, handshake, off, 3);
          off += 3;
          v2_spec += 3;
        }
        // Every suite is also written as a 3-byte spec: `off` skips one byte and the 2-byte suite
        // follows. For a list {4, 10} the specs are 01 00 80, then the spec for 4, then the one
        // for 10, so `v2_spec` is 3·2 + 3 = 9.
        CL3.msbf2(cs_list[i], handshake, (off+=1));
        off += 2;
      }

      CL3.msbf2(v2_spec, handshake, 3);
      CL3.msbf2(session_len, handshake, 5);

      if(session_len != 0)
      {
        System.arraycopy(session.session_id, 0, handshake, off, session_len);
        off += session_len;
      }

      // Only bytes 16..31 of `random[0]` are filled. `serverHelloV2` and `serverVerifyV2` read the
      // challenge there.
      CL3.rng(null, random[0] = new byte[32], 16, 16);
      CL3.msbf2(16, handshake, 7);
      System.arraycopy(random[0], 16, handshake, off, 16);

      return sendHandshakeV2(handshake, 0, handshake_off = off+16, true);
    }
    else
    {
      helloRandom();
    
      // 43 covers the 4-byte header, version (2), random (32), id length (1), suite-list length
      // (2) and the compression list (2).
      off = 43 + session_len + 2*cs_list.length;
      reg(null, 0, off);

      CL3.msbf2(version, handshake, 4);

      System.arraycopy(random[0], 0, handshake, 6, 32);
      handshake[38] = (byte)session_len;
    
      if(session_len != 0)
        System.arraycopy(session.session_id, 0, handshake, 39, session_len);

      off = 39 + session_len;

      CL3.msbf2(2*cs_list.length, handshake, off);

      int i = 0;
      do
      {
        CL3.msbf2(cs_list[i], handshake, off+=2);
      }
      while(++i < cs_list.length);

      // After the loop `off` points at the last suite, so +2 is the compression-list count.
      handshake[off+2] = 1;

      return sendHandshake(1, handshake, 0, handshake_off-4, true);
    }
  }
  
  private int sendCertificateVerify()
  {
    byte[] signature = null;
    int off;
    
    try
    {
      // SSL_V_31 signs the buffered handshake bytes directly. Older versions sign `handshakeHash`
      // output, using mode 0x110 for RSA and 0x100 otherwise.
      signature = version == SSLSession.SSL_V_31 ?
                  session.site_cert.generateSignature(handshake, 0, handshake_off, session.site_cert.alg == SSLCert.RSA ? SSLCert.MD5SHA1 : SSLCert.SHA1) :
                  handshakeHash(null, null, 0, session.site_cert.alg == SSLCert.RSA ? 0x110 : 0x100);
    
      off = reg(null, 0, signature.length+6);
      CL3.msbf2(signature.length, handshake, off+4);
      System.arraycopy(signature, 0, handshake, off+6, signature.length);
    
      return sendHandshake(15, handshake, off, signature.length+2, false);
    }
    catch(Exception ex)
    {
      exception = ex;
      return 40;
    }
  }
  
  private int sendClientKeyExchange()
  {
    byte[] premaster = null, enc_dh_Yc = null;
    int off, msg_off, cipher_params_len = 0;
    
    // For class 0x100, a 48-byte premaster (version plus 46 random bytes) is encrypted. It uses
    // the certificate key, or the temporary key from a server key exchange when one arrived.
    if((getCS(this.session.cipher_suite)&0xf00) == 0x100)
    {
      premaster = new byte[48];
      
      CL3.rng(null, premaster, 2, 46);
      CL3.msbf2(version, premaster, 0);

      if(key_exchange == null)
        enc_dh_Yc = this.session.peer_cert.encrypt(0, null, premaster, 0, 48);
      else
      {
        enc_dh_Yc = new byte[CL3.getSize(key_exchange)];
        CL3.rsaEncrypt(key_exchange, CL3.RSA_PKCS1, null, premaster, 0, 48, enc_dh_Yc, 0);
      }

      // Only SSL_V_31 prefixes the encrypted premaster with its length; older versions send it
      // bare.
      if(version == SSLSession.SSL_V_31)
        cipher_params_len = 2;
    }
    else
    {
      // The client key pair is built on the server's parameters. The shared secret from the
      // server's public value becomes the premaster, and the client's public value is sent.
      CL3 client_DH = CL3.dhKeyGen(key_exchange, 0);
      byte[] Ys;
      int size;

      Ys = dh(key_exchange, null, 0, 0);
      premaster = dh(client_DH, Ys, 0, Ys.length);
      enc_dh_Yc = dh(client_DH, null, 0, 0);

      if((this.session.cipher_suite&0xff00) == 0xff00)
      {
        // A 64-byte key is checked against the 512-bit set and any other size against the 1024-bit
        // set. The client group must be a SUBSET of it.
        CL3 DHParam = (size = CL3.getSize(client_DH)) == 64 ? DHParam64 : DHParam128;

        if(DHParam == null)
          DHParam = getDHParam(size);

        if(CL3.compare(DHParam, client_DH) != CL3.SUBSET)
          return 40;
        
        try
        {
          if((session.secret = context.handleSecret(corr)) == null)
            return 40;

          // Four bytes of length prefixes: one for `secret[0]`, one for the public value. The
          // public value is RC4-encrypted under a 16-byte key that `prf` derives from `secret[1]`
          // and both randoms.
          cipher_params_len = 4 + session.secret[0].length;
          CL3.rc4(CL3.rc4Key(prf(session.secret[1], 0, random[0], random[1], 16, 0, version == SSLSession.SSL_V_31), 0, 16),
                  enc_dh_Yc, 0, enc_dh_Yc, 0, enc_dh_Yc.length);
        }
        catch(Exception ex)
        {
          exception = ex;
          return 40;
        }
      }
      else
        cipher_params_len = 2;
    }

    msg_off = reg(null, 0, 4+cipher_params_len+enc_dh_Yc.length);

    off = msg_off+4;
    if(cipher_params_len > 2)
    {
      CL3.msbf2(session.secret[0].length, handshake, off);
      System.arraycopy(session.secret[0], 0, handshake, off+2, session.secret[0].length);
      off += 2+session.secret[0].length;
    }

    if(cipher_params_len != 0)
    {
      CL3.msbf2(enc_dh_Yc.length, handshake, off);
      off += 2;
    }

    System.arraycopy(enc_dh_Yc, 0, handshake, off, enc_dh_Yc.length);
    
    // The server key is single-use; clearing it keeps a later handshake from reusing it.
    key_exchange = null;

    if(sendHandshake(16, handshake, msg_off, enc_dh_Yc.length+cipher_params_len, cipher_params_len > 2) != 0)
      return -1;

    // The 48-byte master secret uses TLS mode for SSL_V_31 or suites with a 0xfe high byte.
    this.session.master_secret = prf(premaster, 4, random[0], random[1], 48, 0, version == SSLSession.SSL_V_31 || (this.session.cipher_suite&0xff00) == 0xfe00);
    return 0;
  }
  
  /**
   * State bits specific to the client; the others come from the superclass and combine with these
   * in `handshake_state`.
   */
  static final int HELLO_REQ = 64, HELLO_DONE = 128, CERT_REQ = 32;
     
  private int server_port;
  /**
   * Set once the server has requested a client certificate; read by `serverHelloDone`.
   */
  private boolean auth;
  
  SSLClient(SSLSocket socket, boolean keep_sock, SSLContext context, int server_port, boolean sync_mode) throws IOException, SSLException
  {
    this.server_port = server_port;
    install(socket, keep_sock, SSLSession.CLIENT, context, sync_mode);
  }
}
