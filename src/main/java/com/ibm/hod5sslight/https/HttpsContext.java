package com.ibm.hod5sslight.https;

import com.ibm.hod5sslight.SSLCert;
import com.ibm.hod5sslight.SSLContext;
import com.ibm.hod5sslight.SSLKSToken;
import com.ibm.hod5sslight.SSLMSCAPIToken;
import com.ibm.hod5sslight.SSLName;
import com.ibm.hod5sslight.SSLPKCS11Token;
import com.ibm.hod5sslight.SSLPKCS12Token;
import com.ibm.hod5sslight.SSLPKCS7Token;
import com.ibm.hod5sslight.SSLRuntimeException;
import com.ibm.hod5sslight.SSLToken;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * This is the default context for HttpsClient.
 * It allows a callback to handlePeerCertificate() for validate the server
 * certificate.
 * @see      HttpsClient
 * @see      com.ibm.hod5sslight.SSLContext
 */
class HttpsContext extends SSLContext {

   /**
    * Loads key rings into the default SSL context.
    * @param kr key ring definitions separated by '|', each one written as
    *           type:path or type:path:password
    */
   static void setKeyRing(String kr) {
      // Reused for each file-based entry; a new array is allocated for every entry that reads a
      // file.
      byte[] buff = null;
      // Entries are split on '|'. An empty string yields no entries and loads nothing.
      StringTokenizer st = new StringTokenizer(kr, "|");
      while (st.hasMoreTokens()) {
         String passwd = null;
         String tok = st.nextToken();
         // the definition as traced, without its password
         String shown = tok;
         try {
            int x = tok.indexOf(':');
            // The type must have at least two characters, so a missing type is skipped rather than
            // opened; e.g. "c:\keys.p12" gives x = 1.
            if (x <= 1) {
               if (HttpsClient.traceLevel > 0) {
                  HttpsClient.trace.println("HTTPS: Wrong KeyRing definition " + tok);
               }
               continue;
            }
            String ktype = tok.substring(0, x).trim();
            String kname = ktype.toLowerCase();
            String kpath = tok.substring(x + 1).trim();
            // The search starts at index 2 so a drive colon is not read as the password separator;
            // e.g. "pkcs12:C:\k.p12:pw" gives path "C:\k.p12" and password "pw". Colons after that
            // stay in the password.
            if ( (x = kpath.indexOf(':', 2)) > 0) {
               passwd = kpath.substring(x + 1).trim();
               kpath = kpath.substring(0, x).trim();
            }
            // From here on, traces show type and path only, never the password.
            shown = ktype + ":" + kpath;
            SSLToken tk;
            // The type is matched case-insensitively; the original spelling is kept for
            // KeyStore.getInstance.
            if (kname.equals("pkcs12")) {
               // The whole file is read into memory; its length is cast to int.
               buff = new byte[ (int) (new File(kpath)).length()];
               try (java.io.FileInputStream in = new java.io.FileInputStream(kpath)) {
                  in.read(buff);
               }
               tk = new SSLPKCS12Token();
               ( (SSLPKCS12Token) tk).open(buff, passwd);
            }
            else if (kname.equals("pkcs7")) {
               buff = new byte[ (int) (new File(kpath)).length()];
               try (java.io.FileInputStream in = new java.io.FileInputStream(kpath)) {
                  in.read(buff);
               }
               tk = new SSLPKCS7Token();
               ( (SSLPKCS7Token) tk).open(buff);
            }
            else if (kname.equals("pkcs11")) {
               tk = new SSLPKCS11Token(kpath);
               ( (SSLPKCS11Token) tk).open(passwd);
            }
            else if  (kname.equals("mscapi")) {
               tk = new SSLMSCAPIToken(kpath);
               ( (SSLMSCAPIToken) tk).open();
            }
            else { // any other key store type the JDK supports
               // An unknown type makes getInstance throw, which is handled below like any other
               // bad entry; e.g. "jks:/keys/store.jks:pw".
               KeyStore stor = KeyStore.getInstance(ktype);
               try (java.io.FileInputStream in = new java.io.FileInputStream(kpath)) {
                  // A null password loads the store without checking its integrity.
                  stor.load(in, passwd == null ? null : passwd.toCharArray());
               }

               tk = new SSLKSToken();
               ( (SSLKSToken) tk).open(stor, passwd);
            }

            // The shared default context is created lazily, and only once a token has opened
            // without error. Every entry is imported into that one context.
            if (SSLNetworkClient.cont == null) {
               SSLNetworkClient.cont = new SSLContext();
            }
            SSLNetworkClient.cont.importToken(tk);
            if (HttpsClient.traceLevel > 0) {
               HttpsClient.trace.println("HTTPS: KeyRing " + shown);
            }
         }
         catch (Exception e) {
            // A failing entry is skipped and the rest still load. The failure is reported only
            // when tracing is on.
            if (HttpsClient.traceLevel > 0) {
               HttpsClient.trace.println("HTTPS: Wrong KeyRing " + shown + ", Exception " + e);
            }
            continue;
         }
      }
   }

   /**
    * Handle an invalid server certificate. Invalid certificates are rejected.
    * @param    sess user can pass an object to retrieve the current SSL session.
    * @param    cert the invalid certificate the context will use in case of compatibility
    *           with peer.
    * @param    ncert the certificate that has sent by the peer
    * @param    e handshake exception trace if failed.
    * @return true if is accepted, false if not
    */
   protected boolean handleInvalidPeerCertificate(Object sess, SSLCert cert,
                                                                  SSLCert ncert,
                                                                  SSLRuntimeException e) {
      // Every invalid server certificate is rejected.
      return false;
   }

   /**
    * Handle a peer certificate. The SSL session after completing an SSL handshake.
    * @param    sess user can pass an object to retrieve the current SSL session.
    * @param    cert the certificate sent by the peer.
    * @return true if is accepted, false if not
    */
   protected boolean handlePeerCertificate(Object sess, SSLCert cert) {
      // Details are traced only above level 1; the certificate is accepted either way.
      if (HttpsClient.traceLevel > 1) {
         SSLName nn = cert.subjectName();
         Date dates[] = cert.validity();
         HttpsClient.trace.println("HTTPS: Peer Certificate\n" +
                         nn.getComponent(SSLName.CN, 0) + " " +
                         nn.getComponent(SSLName.OU, 0) + " " +
                         nn.getComponent(SSLName.O, 0) + "\n" +
                         "Valid From: " + dates[0] + "\n" +
                         "        To: " + dates[1]);
      }
      return true;
   }
}
