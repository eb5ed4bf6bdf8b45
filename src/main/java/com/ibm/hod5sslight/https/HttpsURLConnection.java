/*
 * Implements an HTTP or HTTPS URLConnection on top of HttpsClient. Request headers live in a flat
 * String array of name/value pairs, edited by the static pair helpers. connect() only opens the
 * HttpsClient. The first getInputStream() sends the method, headers and any buffered body, follows
 * redirect and proxy responses, and exposes the response stream. Headers must be set before
 * connecting, and output must be written before input is read.
 */
package com.ibm.hod5sslight.https;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Public Class HttpsURLConnection is an HttpURLConnection for
 * HTTPS.
 * An instance of this class is returned by URL.openConnection().
 * <P>
 * See Urls, URLConnections, URLStreamHandlers and the
 *{@link Handler Handler} class.
 */
public class HttpsURLConnection extends HttpURLConnection {

  /** Handler contains the parameter for setting the ssl connection.
   * see Handler class.
   * @see Handler
   */
 Handler handler;

 HttpsClient http;
 /**
  * Holds name/value pairs: each name at an even index and its value at the next index. The first
  * pair whose value is null ends the list.
  */
 String request[];
 InputStream in;
/**
 * Request body buffered by getOutputStream(); it is sent only when getInputStream() calls
 * handleRequest.
 */
ByteArrayOutputStream out;

   /**
    * Scans pairs from index s up to the first empty pair. When addkey is set and a name matches
    * case-insensitively, that value is replaced in place. Otherwise the pair is appended at the
    * first empty slot. Callers must keep the returned array, because it may be a new one.
    */
   static String[] setProperty(String keys[], int s, String n, String v, boolean addkey) {
      int j = s;
      for (; j < keys.length; j += 2) {
         if (keys[j + 1] == null) {
            break;
         }
         if (addkey && keys[j] != null && n.equalsIgnoreCase(keys[j])) {
            keys[j + 1] = v;
            return keys;
         }
      }

      if (j == keys.length) {
         // A full array doubles in size, so a 16-slot array holding 8 pairs becomes 32 slots, with
         // the new pair at index 16.
         String str[] = new String[j * 2];
         System.arraycopy(keys, 0, str, 0, j);
         keys = str;
      }

      keys[j++] = n;
      keys[j] = v;

      return keys;
   }

   /**
    * Returns the value of the first case-insensitive name match from index s on, or null when the
    * array is null or the name is absent.
    */
   static String getProperty(String keys[], int s, String n) {
      if (keys != null) {
         for (int j = s; j < keys.length; j += 2) {
            if (keys[j + 1] == null) {
               break;
            }
            if (keys[j] != null && n.equalsIgnoreCase(keys[j])) {
               return keys[j + 1];
            }
         }
      }
      return null;
   }

   static void removeProperty(String keys[], int s, String n) {
      if (keys != null) {
         n = n.toLowerCase();
         // k starts at the last slot and walks down past empty pairs to the last used pair.
         int m, j = s, k = keys.length - 1;
         for (; j <= k; j += 2) {
            if (keys[j + 1] == null) {
               break;
            }
            if (keys[j] != null && n.equalsIgnoreCase(keys[j])) {
               // move the last used pair into the freed slot
               while (k > j + 1 && keys[k] == null) {
                  k -= 2;
               }
               // That last pair moves into the freed slot so no gap ends later scans early. For
               // example, with pairs at 0..5 and index 2 removed, k drops from 15 to 5 and the
               // pair at 4/5 moves to 2/3.
               keys[j] = keys[m = (k - 1)];
               keys[j + 1] = keys[k];
               keys[k] = null;
               keys[m] = null;
               break;
            }
         }
      }
   }

   /**
    * Constructor
    *
    * @param   u the URL to connect, works from https URLS.
    * @param   handler specifies the proxy host and port and trust manager.
    * @throws  IOException thrown by the socket layer.
    *
    * @see com.ibm.hod5sslight.https.Handler
    */
   public HttpsURLConnection(URL u, Handler handler) throws IOException {
      super(u);
      this.handler = handler;
      String hst, defaultPort;

      (request = new String[16])[0] = "accept";
      request[1] = "text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2";

      request[2] = "user-agent";
      request[3] = System.getProperty("http.agent", HttpsClient.userAgent);

      hst = u.getHost();
      defaultPort = (("https".equalsIgnoreCase(u.getProtocol())) ? "443" : "80");
      int p = u.getPort();

      request[4] = "host";
      // For example, port 8443 on https gives "h:8443", while port 443 or an absent port (-1)
      // gives just "h".
      request[5] = (p != -1 && p != Integer.parseInt(defaultPort)) ? (hst + ":" + p) : hst;
   }

   public void setRequestProperty(String u, String v) {
      if (connected) {
         throw new java.lang.IllegalAccessError("Already connected");
      }
      // Set-cookie is always appended rather than replaced, so repeated calls send several
      // headers.
      request = setProperty(request, 0, u, v, !"set-cookie".equalsIgnoreCase(u));
   }

   public String getRequestProperty(String u) {
      return getProperty(request, 0, u);
   }

   public String getHeaderField(String u) {
      try {
         getInputStream();
         // Name lookup starts at index 2, so the first response pair is never matched by name.
         return getProperty(http.response, 2, u);
      } catch (Exception E) {
         return null;
      }
   }

   public String getHeaderFieldKey(int m) {
      try {
         getInputStream();
         // The m-th pair has its key at 2m, so m = 1 reads response[2].
         if (m >= 0 && (m *= 2) < http.response.length) {
            return http.response[m];
         }
      } catch (Exception E) {
      }
      return null;
   }

   public String getHeaderField(int m) {
      try {
         getInputStream();
         if (m >= 0 && (m *= 2) < http.response.length) {
            return http.response[m + 1];
         }
      } catch (Exception E) {
      }
      return null;
   }

   public boolean usingProxy() {
      return (connected) ? http.usingProxy : false;
   }


   public void connect() throws IOException {
      // The starting redirect count is 0 when redirects are followed and 5 otherwise. A second
      // connect() only updates the open client's count.
      int redirects = (getFollowRedirects()) ? 0 : 5;

      if (connected) {
         http.redirects = redirects;
         return;
      }
      http = HttpsClient.open(url, handler.proxy, handler.proxyPort,
                                                  handler.soTimeout, redirects);
      connected = true;                                             
   }

   public void disconnect() {
      if (connected) {
         responseCode = -1;
         http.close();
         http = null;
         connected = false;
      }
   }

   public synchronized InputStream getInputStream() throws IOException {
      if (!doInput) {
         throw new ProtocolException("Cannot read from URLConnection" +
                                                " if doInput=false (call setDoInput(true))");
      }
      if (in == null) {
         try {
            connect();
            int redirects = http.redirects;
            String location;
            // handleRequest returns a location while another round is needed. On 401 the same
            // client reopens. On 305 the location names a proxy for the original URL. Any other
            // location is resolved against the current URL and replaces it.
            while ((location = http.handleRequest(method, request, out)) != null) {
               if (http.responseCode == 401) {
               http.openServer();
               } else if (http.responseCode == 305) {
                  URL nu = new URL(location);
                  http = HttpsClient.open(
                                              url, nu.getHost(), nu.getPort(),
                                              handler.soTimeout, redirects);
               } else {
                  URL nu = url = new URL(url, location);
                  String hst = nu.getHost();
                  int dp = "https".equals(nu.getProtocol()) ? 443 : 80;
                  int p;
                  if ((p = nu.getPort()) == -1) {
                     p = dp;
                  }
                  request[5] = hst + ((p != dp) ? (":" + p) : "");
                  http = HttpsClient.open(nu, handler.proxy, handler.proxyPort,
                                                  handler.soTimeout, redirects);
                  // Unless strictPostRedirect is set, a redirected POST is repeated as a GET
                  // without its body.
                  if (!HttpsClient.strictPostRedirect && method.equals("POST")) {
                     method = "GET"; // connected, so setRequestMethod would refuse
                     out = null;
                  }
               }
               ++redirects;
            }

            in = http.httpIn;

         } catch (IOException ioe) {
            if (HttpsClient.traceLevel > 3) {
               HttpsClient.trace.println("HTTP : " + ioe);
            }
            // Any failure drops the connection. IOExceptions are rethrown as they are, and other
            // exceptions are wrapped in a ProtocolException.
            disconnect();
            throw ioe;
         } catch (Exception e) {
            disconnect();
            throw new ProtocolException("HTTP: " + e);
         }
      }
      return in;
   }

   public synchronized OutputStream getOutputStream() throws IOException {
      if (!doOutput) {
         throw new ProtocolException("Cannot write to a URLConnection" +
                                                " if doOutput=false - call setDoOutput(true)");
      }
      // A GET becomes a POST. Methods other than POST and PUT cannot carry a body.
      if (method.equals("GET")) {
         setRequestMethod("POST");
      } else if (!"POST".equals(method) && !"PUT".equals(method)) {
         throw new ProtocolException("HTTP method " +
                                                 method + " doesn't support output");
      }
      if (in != null) {
         throw new ProtocolException("Cannot write output after reading input.");
      }
      connect();
      if (out == null) {
         out = new ByteArrayOutputStream();
      }
      return out;
   }

}
