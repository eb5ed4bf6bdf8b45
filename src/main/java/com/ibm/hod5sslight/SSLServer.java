/*
 * Implements the server side of the SSL handshake on top of SSLConnection. handshake() routes each
 * incoming message by type, and accepts it only when the matching bit is set in handshake_state.
 * Each handler then moves that state on to the next message it expects. clientHello either resumes
 * a cached session or picks a cipher suite and certificate, then sends ServerHello, Certificate,
 * an optional ServerKeyExchange and CertificateRequest, and ServerHelloDone. Later handlers
 * recover the premaster secret, derive the master secret, check the client's signature and, after
 * Finished, install the session. Handlers return 0 on success or a nonzero code, and keep any
 * caught exception in the exception field.
 */
package com.ibm.hod5sslight;

import java.io.IOException;

class SSLServer extends SSLConnection {

  /**
   * Ephemeral RSA keys shared by every connection: the 128 one is generated once and reused, while
   * the 64 one is replaced on each request for it.
   */
  static CL3 RSAKey64;
  static CL3 RSAKey128;
  final static int CERT_VERIFY   = 0x20;

  /**
   * Synchronized because concurrent handshakes write the shared static fields. keyL is in bytes,
   * so 64 gives a 512-bit key and anything else a 1024-bit key.
   */
  private static synchronized CL3 genEphemeralRSAKey(int keyL)
   {
   if (keyL==64) return RSAKey64=CL3.rsaKeyGen(512,null);
   return RSAKey128=CL3.rsaKeyGen(1024,null);
   }

  /**
   * Starts a renegotiation only when the connection is idle in HELLO; otherwise returns 0 and
   * changes nothing. A null context only resets the state. Detaching the session means the next
   * ClientHello cannot simply keep it installed.
   */
  synchronized int install(SSLContext context)
   {
   if (context==null
    || handshake_state==HELLO) 
    {
    state=OPENING;
    handshake_state=HELLO;

    if (context==null) return 0;
    if (session!=null)
     {
     SSLSession.uninstall(session,this,false);
     session=null;
     }
    this.context=context;
    return sendHelloRequest();
    }
   return 0;
   }

  /**
   * Tolerates only alert 41, and only while a client Certificate is expected and the context
   * agrees to go on without peer authentication. Then it skips ahead to KEY_EXCHANGE. Every other
   * alert returns 40, whatever its level.
   */
  int alert(int lvl, int desc)
   {
   try
    {
    if (desc!=41 // No certificate
     || (handshake_state & CERT)==0 
     || !context.handleNoPeerAuthentication(corr)) return 40;
    handshake_state=KEY_EXCHANGE;
    return 0;
    }
   catch (Exception e)
    {
    exception=e;
    }
   return 40;
   }

  int handshake(byte[] buf, byte code, int off, int msgl, int rec_layer)
   {
   switch (code)
    {
    case 1: // ClientHello
     if ((handshake_state & HELLO) != 0)
      return clientHello(buf,off,msgl,rec_layer);
     break;
    case 11: // Certificate
     if ((handshake_state & CERT) != 0)
      return clientCertificate(buf,off,msgl);
     break;
    case 15: // CertificateVerify
     if ((handshake_state & CERT_VERIFY) != 0)
      return clientCertificateVerify(buf,off,msgl);
     break;
    case 16: // ClientKeyExchange
     if ((handshake_state & KEY_EXCHANGE) != 0)
      return clientKeyExchange(buf,off,msgl);
     break;
    case 20: // Finished
     if ((handshake_state & FINISHED) != 0)
      {
      int rc;

      // After a good Finished the session is installed and the state returns to HELLO, so a later
      // ClientHello can renegotiate.
      if ((rc=finished(buf,off,msgl))==0)
       {
       SSLSession.install(session,this);
       reset();
       handshake_state=HELLO;
       return 0;
       }
      return rc;
      }
     break;
    }
   return 10; // Unexpected message
   }

  /**
   * Verifies the client's signature over the handshake so far. It must run before reg() adds this
   * message, because the signature covers only the earlier messages.
   */
  private int clientCertificateVerify(byte[] buf, int off, int msgl)
   {
   SSLCert ccert=session.peer_cert;
   int offs=off+4, l1, l2;

   // get variable length
   if ((l2=msgl-4)>2)
    {
    // An RSA signature is expected to be keyL bytes long. For other algorithms, a body starting
    // with 0x30 is taken as the whole signature; otherwise a 2-byte length prefix is assumed.
    // Example: RSA keyL 128 and body 130 gives l1 = 128 = 130-2, so the prefix is read and must
    // also be 128.
    if ((l1= (ccert.alg==SSLCert.RSA ? ccert.keyL:
                 (buf[offs]==0x30 ? l2:l2-2)))
      ==l2-2)
     {
     l2=CL3.msbf2(buf,offs);
     offs+=2;
     }

    if (l1==l2)
     {
     try
      {
      boolean rc;

      // SSL_V_31 verifies over the raw handshake bytes, using MD5SHA1 for RSA and SHA1 for other
      // algorithms, with PLAIN for a 40-byte signature. Other versions verify a precomputed
      // handshakeHash instead.
      if (version==SSLSession.SSL_V_31)
       rc=ccert.verifySignature(handshake,0,handshake_off,
                      (ccert.alg==SSLCert.RSA ? SSLCert.MD5SHA1:
                      (SSLCert.SHA1 | (l2==40 ? SSLCert.PLAIN:0))),
                      buf,offs,l2);
      else
       {
       byte[] hash=handshakeHash(null,null,0,
            (ccert.alg==SSLCert.RSA ? 16:0));
       rc=ccert.verifySignature(hash,0,hash.length,
              (ccert.alg==SSLCert.DSA && l2!=40 ? 0:SSLCert.PLAIN),
              buf,offs,l2);
       }
      if (rc)
       {
       reg(buf,off,msgl);
       handshake_state=CHANGE_CS;
       update();
       return 0;
       }
      }
     catch (Exception e)
      {
      exception=e;
      }
     // Failed verification and a malformed length give different codes, and each differs by
     // version.
     return (version==SSLSession.SSL_V_31 ? 51:40);
     }
    }
   return (version==SSLSession.SSL_V_31 ? 50:47);
   }

  private int clientCertificate(byte[] buf, int off, int msgl)
   {
   int rc;

   if ((rc=certificate(buf,off,msgl))==0)
    {
    // For suites whose getCS group bits are not 0x100, a client certificate must match the site
    // certificate in being RSA or not; a mismatch returns 40.
    if ((getCS(session.cipher_suite) & 0xf00) != 0x100)
     if (session.peer_cert!=null
      && (session.site_cert.alg==SSLCert.RSA) ^
         (session.peer_cert.alg==SSLCert.RSA))
      rc=40;
    if (rc==0)
     {
     reg(buf,off,msgl);
     handshake_state=KEY_EXCHANGE;
     return 0;
     }
    }
   return rc;
   }

  /**
   * Recovers the premaster secret from ClientKeyExchange, derives the master secret and chooses
   * the next expected message.
   */
  private int clientKeyExchange(byte[] buf, int off, int msgl)
   {
   byte[] premaster=null;
   int keyL=0; // received length
   int l2=off+4, pms;

   if ((getCS(session.cipher_suite) & 0xf00) == 0x100)
    {
    // pms is the expected ciphertext length, taken from the ephemeral key if one was sent and from
    // the site certificate otherwise. A longer body means a 2-byte length prefix precedes it; for
    // example, 130 bytes with pms 128.
    if (key_exchange!=null)
     pms=CL3.getSize(key_exchange);
    else pms=session.site_cert.keyL;
    if ((keyL=msgl-4)>pms)
     {
     keyL=CL3.msbf2(buf,l2);
     l2+=2;
     }
    if (pms==keyL)
     {
     try
      {
      if (key_exchange!=null)
       {
       // rsaDecrypt returns the plaintext length, so the decrypted bytes are trimmed to that size.
       byte[] rsa_res=
                     new byte[CL3.rsaDecrypt(
                           key_exchange,CL3.RSA_PKCS1,
                           null,
                           buf,l2,pms,
                           premaster=new byte[pms],0)];
       System.arraycopy(premaster,0,rsa_res,0,rsa_res.length);
       premaster=rsa_res;
       }
      else premaster=session.site_cert.decrypt(
                          0,null,
                          buf,l2,pms);
      }
     catch (ArrayIndexOutOfBoundsException e)
      {
      // Only an index error aborts; other decrypt exceptions fall through to the check below.
      exception=e;
      return 40;
      }
     catch (Exception e)
      {
      }
     if (premaster==null
      || premaster.length!=48
      || premaster[0]!=0x03)
      CL3.rng(null,premaster=new byte[48],0,48); // a random premaster: the Finished check fails
     }
    }
   else
    {
    // Diffie-Hellman path: the body is a 2-byte length followed by that many bytes, and the length
    // must fit in what remains.
    int l3;
    CL3 rc4_key=null;
    if ((l3=msgl-6)>0
     && (keyL=CL3.msbf2(buf,l2))>0
     && keyL<=l3)
     {
     // For suites whose high byte is 0xff, the first field is a peer secret handed to
     // context.handlePeerSecret. The returned secret goes through prf to make a 16-byte RC4 key,
     // and the next length-prefixed field is the DH value encrypted with that key.
     if ((session.cipher_suite & 0xff00)==0xff00)
      {
      byte[][] secret=session.secret=new byte[2][];
      System.arraycopy(buf,l2+2,
        secret[0]=new byte[keyL],0,
        keyL);
      try
       {
       rc4_key=CL3.rc4Key(prf(secret[1]=context.
                                   handlePeerSecret(
                                    corr,
                                    secret[0]
                                   ),
                                  0,
                                  random[0],
                                  random[1],
                                  16,
                                  0,
                                  (version==SSLSession.SSL_V_31)),
                        0,
                        16);
       }
      catch (Exception e)
       {
       exception=e;
       }
      if (rc4_key==null) return 40;
      if ((l3-=keyL+2)<=0
       || (keyL=CL3.msbf2(buf,l2+=keyL+2))<=0)
       keyL=0;
      }
     if (keyL==l3)
      if (rc4_key!=null)
       {
       byte[] rc4res;
       CL3.rc4(rc4_key,buf,l2+2,
                      rc4res=new byte[keyL],0,keyL);
       premaster=dh(key_exchange,
                    rc4res,
                    0,
                    keyL);
       }
      else
       premaster=dh(key_exchange,
                   buf,
                   l2+2,
                   keyL);
     }
    }
   // Cleared so an ephemeral key is never reused by the next handshake.
   key_exchange=null;
   if (premaster==null)
    return 47;
   // Derives the 48-byte master secret from the premaster and both hello randoms. The last flag is
   // set for SSL_V_31 or suites with high byte 0xfe.
   session.master_secret=prf(premaster,
                             4,
                             random[0],
                             random[1],
                             48,
                             0,
             (version==SSLSession.SSL_V_31
           || (session.cipher_suite & 0xff00)==0xfe00
           ));

   reg(buf,off,msgl);
   // With a client certificate, CertificateVerify must come next. Otherwise the connection waits
   // for ChangeCipherSpec, and 0xff suites send Finished right away.
   if (session.peer_cert!=null)
    {
    handshake_state=CERT_VERIFY;
    return 0;
    }
   else
    {
    handshake_state=CHANGE_CS;
    update();
    if ((session.cipher_suite & 0xff00) == 0xff00) 
     return sendFinished(true);
    }

   return 0;
   }

  /**
   * A nonzero rec_layer means the hello arrived in record format, with random at offset 6 and the
   * session-id length at 38. Zero means the older format, whose cipher entries are 3 bytes each.
   */
  private int clientHello(byte[] buf, int off, int msgl, int rec_layer)
   {
   int sid_offs=39, sidl, csl, cs_offs, comp_offs=0, compl=0, csinfo=0, errno=0;

   reg(buf,off,msgl);
   byte[] h=this.handshake;

   // fetch data
   if (rec_layer!=0)
    {
    int rest;

    // Rejects a session id over 32 bytes, an empty or odd cipher list, or a compression list
    // longer than what remains. Example: sidl 0 puts the cipher list length at 39 and the list at
    // 41.
    if ((sidl=h[38] & 0xff)>32
     || (csl=CL3.msbf2(h,39+sidl))<=0
     || csl%2!=0
     || (rest=msgl-(42+sidl+csl))<=0
     || (compl=h[(cs_offs=41+sidl)+csl] & 0xff)>rest)
     return 47;
    comp_offs=cs_offs+csl+1;
    // The first 4 random bytes are read as unsigned seconds and converted to milliseconds.
    context.handlePeerTime(corr,
                           (CL3.msbf4(h,6) & 0xffffffffL)*1000);
    peerRandom(h,6,32);
    }
   else
    {
    int chl;

    // Old format: 9 header bytes plus the cipher, session-id and challenge lengths must equal
    // msgl. The session id must be 0 or 16 bytes, and the challenge at least 16.
    if (msgl!=9+(csl=CL3.msbf2(h,3))+(sidl=CL3.msbf2(h,5))+
               (chl=CL3.msbf2(h,7))
     || csl%3!=0
     || sidl!=0 && sidl!=16
     || chl<16)
     {
     return 47;
     }
    cs_offs=9;
    peerRandom(h,(sid_offs=9+csl)+sidl,chl);
    }

   c_version=CL3.msbf2(h,rec_layer+1);

   // If a version is already fixed, the client must match it exactly. Otherwise the context's
   // version is used, falling back to the client's lower version only when context.SSLv30 is set.
   if (version!=0)
    {
    if (c_version!=version) return 40;
    }
   else
    if (c_version<SSLSession.SSL_V_30) return 47;
    else if (c_version<(version=
                                 context.getProtocolVersion()))
          if (!context.SSLv30) return 70;
          else version=c_version;

   hello:
   try
    {
    SSLSession resumed=null;
    byte comm=(compl==0 ? 0:h[comp_offs]);
    short c_suite=0;
    int rc, keyL;

    if (sidl!=0)
     {
     // A matching cached session is resumed and replaces any current one, with compression forced
     // to 0.
     if ((resumed=SSLSession.resume(context.context_id,
                                 version,
                                 h,
                                 sid_offs,sidl,
                                 cs_offs,csl,rec_layer,comp_offs,compl
                                 ))!=null)
      {
      if (session!=null && session!=resumed)
       SSLSession.uninstall(session,this,true);
      session=resumed;
      c_suite=session.cipher_suite;
      comm=0;
      }
     } else
    if (session!=null)
     {
     SSLSession.uninstall(session,this,false);
     session=null;
     }

    if (session==null)
     {
     int limit=comp_offs+compl,
           dflt_list_offs=cs_offs, limitd=context.cs_list.length,
           hsize=cs_offs+csl;
     SSLCert server=null;

     // look for the null compression method
     for (; comm!=0; comm=h[comp_offs])
      if (++comp_offs>=limit)
       {
       errno=SSLRuntimeException.NO_COMPRESSION_METHOD;
       break hello;
       }

     // the list is scanned twice, the second pass is marked by dflt_list_offs<0
     select:
     for (;;)
      {
      if (rec_layer!=0 || h[cs_offs++]==0)
       {
       c_suite=(short)CL3.msbf2(h,cs_offs);
       for (int i=0; i<limitd; i++)
        if (c_suite==context.cs_list[i])
         {
         boolean export=((csinfo=getCS(c_suite)) & 0x1000)!=0;
         if ((rc=(csinfo >>> 16))!=0)
          {
          if (dflt_list_offs<0 // second pass
            && (rc >>>= 8)==0) break;
          // With no certificate for this entry, the next cs_list entry is tried.
          if ((server=context.getPrivateCertificate(
             corr, null, 0, 0, ((rc & 0x7f)==1 ? 1:0),
             export
             ))==null) continue;
          }
         session=new SSLSession
                    (context.context_id,
                     comm,
                     c_suite,
                     peer, context.timeout[1]);
         session.version=version;
         session.site_cert=server;
         if (!context.handleSession(corr,session)) return 40;
         break select;
         }
       }
      // At the end of the list the first pass restarts from the beginning. After the second pass
      // the error depends on the csinfo of the last matched suite.
      if ((cs_offs+=2)>=hsize)
       {
       if (dflt_list_offs<0)
        {
        errno=(csinfo==0 ? SSLRuntimeException.NO_CIPHER_SUITE:SSLRuntimeException.NO_CERTIFICATE);
        break hello;
        }
       cs_offs=dflt_list_offs;
       dflt_list_offs= -1;
       }
      }
     }

    // Server Hello
    if ((rc=sendServerHello(comm,c_suite))!=0)
     return rc;
    // if resumed
    if (resumed!=null)
     {
     update();
     handshake_state=CHANGE_CS;
     return sendFinished(true);
     }
    if (session.site_cert!=null
     && (rc=sendCertificate())!=0) return rc;
    // The bit tested here is the one named export above: 64 for those suites, 128 otherwise.
    keyL=((csinfo & 0x1000)!=0 ? 64:128);
    if ((csinfo & 0xf00)==0x100)
     {
     // An ephemeral RSA key is sent when the certificate cannot decrypt, or when an export suite
     // meets a certificate key over 64 bytes.
     if (!session.site_cert.decryptionCapability()
      || (keyL==64 && session.site_cert.keyL>64))
      key_exchange=( keyL==64 ?
                     genEphemeralRSAKey(64) : // a new export key for each handshake
                     (RSAKey128==null ? genEphemeralRSAKey(128):RSAKey128));
     }
    else
    if ((csinfo & 0xf00)==0x300)
     key_exchange=CL3.dhKeyGen(null,
                                      (keyL==64?
                              CL3.DH_SHARED_PARAMS_512:
                                  CL3.DH_SHARED_PARAMS_1024));

    if (key_exchange!=null
     && (rc=sendServerKeyExchange())!=0)
     return rc;
    handshake_state=KEY_EXCHANGE;
    if (session.site_cert!=null
     && context.clientAuthentication)
     {
     if ((rc=sendCertificateRequest())!=0) return rc;
     handshake_state=CERT;
     }
    return sendServerHelloDone();
    }
   catch (Exception e)
    {
    exception=e;
    }
   // A selection failure replaces any caught exception with a specific SSLRuntimeException.
   if (errno!=0) exception=new SSLRuntimeException(errno);
   return 40;
   }

  private int sendServerKeyExchange()
   {
   int resL, off;
   byte[] export_key;

   // Reserves the 4-byte header and then appends the exported key parameters. The site certificate
   // signs a hash of exactly those parameters, and the signature is appended with a 2-byte length.
   off=reg(null,0,4)+4; // Handshake Header
   reg(export_key=CL3.exportKey(key_exchange,CL3.TLS),0,export_key.length);

   if (session.site_cert!=null)
    {
    byte[] hash=paramHash(handshake,off,handshake_off-off,
                          null,0,
                          session.site_cert.alg==SSLCert.RSA
                          );
    try
     {
     byte[] signature=session.site_cert.
                          generateSignature(hash,0,hash.length,
                          (session.site_cert.alg==SSLCert.DSA ?
                           0:SSLCert.PLAIN));
     resL=reg(null,0,signature.length+2);
     CL3.msbf2(signature.length,handshake,resL);
     System.arraycopy(signature,0,handshake,resL+2,
                      signature.length);
     }
    catch (Exception e)
     {
     exception=e;
     return 40;
     }
    }
   return sendHandshake(12,handshake,off-4,handshake_off-off,false);
   }

  private int sendHelloRequest()
   {
   // Sent from a fresh buffer, so it is not added to the registered handshake bytes.
   return sendHandshake(0,new byte[4],0,0,true);
   }

  private int sendServerHello(byte comp, short c_suite)
   {
   int start=0, offs, session_id_len;

   helloRandom();

   session_id_len=(session.session_id!=null?session.session_id.length:0);
   // Writes the version at +4, the server random at +6, the session-id length at +38 followed by
   // the id, then the cipher suite.
   offs=4+38+session_id_len;

   start=reg(null,0,offs);
   CL3.msbf2(version,handshake,start+4);
   System.arraycopy(random[1],0,
                    handshake,start+6,
                    32);
   if (((handshake)[start+38]=(byte)session_id_len)!=0)
    System.arraycopy(session.session_id,0,
                     handshake,start+38+1,
                     session_id_len);

   CL3.msbf2(c_suite,handshake,start+38+1+session_id_len);
   return sendHandshake(2,handshake,start,offs-4,false);
   }

  private int sendServerHelloDone()
   {
   int start=reg(null,0,4);
   return sendHandshake(14,handshake,start,0,true);
   }

  private int sendCertificateRequest()
   {
   byte[] cl;
   int off, issl=0, i;
   SSLCert server;

   // Reserves 4 header bytes, up to 3 certificate-type bytes and the 2-byte issuer list length.
   // The single-type case gives back the unused byte.
   off=reg(null,0,9);

   if ((getCS(session.cipher_suite) & 0xf00)==0x100)
    // two certificate types: 1 and 2
    CL3.msbf(0x020102,
                    handshake,
                    off+4,3);
   else
    // a single certificate type
    {
    CL3.msbf2((session.site_cert.alg==SSLCert.RSA ? 0x0101:0x0102),
                    handshake,
                    off+4);
    handshake_off--;
    }

   for (i=0; i<context.nTokens; i++)
    if ((cl=context.tokens[i].getAcceptedIssuers())!=null)
     {
     issl+=cl.length;
     reg(cl,0,cl.length);
     }

   // If no token supplies issuers, walks the site certificate's signer chain until it repeats or
   // ends. Each issuer name is copied with its 2-byte prefix, which is then overwritten with issL.
   if (issl==0)
    {
    server=session.site_cert;
    do {
       i=handshake_off;
       reg(server.x509,server.iss-2,server.issL+2);
       CL3.msbf2(server.issL,handshake,i);
       issl+=server.issL+2;
       } while (server!=(server=server.signer)&& server!=null);
    }

   // The total issuer length goes immediately before the list just appended.
   CL3.msbf2(issl,handshake,handshake_off-issl-2);

   return sendHandshake(13,handshake,off,handshake_off-off-4,false);
   }

  SSLServer(SSLSocket socket, boolean keep_sock, SSLContext context,
            boolean sync_mode)
            throws IOException, SSLException {
      install(socket, keep_sock, SSLSession.SERVER, context, sync_mode);
  }
}
