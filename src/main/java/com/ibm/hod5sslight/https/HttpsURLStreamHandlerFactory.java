package com.ibm.hod5sslight.https;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 *URLStreamHandlerFactory for HTTPS URLs which enables them to handle
 *http URLs too.
 * @see  HttpsURLConnection
 * @see  Handler
 */
public class HttpsURLStreamHandlerFactory implements URLStreamHandlerFactory {

   /** Creates the handler for https, and for http when the system
    * property https.handleHttp is true.
    * @param protocol the protocol to handle.
    */
   public URLStreamHandler createURLStreamHandler(String protocol) {
      // https is always handled. http is handled only when the https.handleHttp system property is
      // "true". Returning null leaves the protocol to the JDK default handler.
      if (protocol.equals("https") ||
             (protocol.equals("http") && Boolean.getBoolean("https.handleHttp"))) {
         return new Handler();
      }
      return null;
   }
}
