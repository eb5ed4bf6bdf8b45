/*
 * Creates the https URL connections, passing each one this handler so it can read the optional
 * proxy host and port and the socket timeout.
 */
package com.ibm.hod5sslight.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    String proxy = null;
    /**
     * A value of -1 with a null proxy means no proxy was configured; soTimeout stays 0 unless the
     * three-argument constructor sets it.
     */
    int	 proxyPort  = -1;
    int	 soTimeout;

    public Handler() {
    }

    public Handler(String prox, int port) {
	proxy = prox;
	proxyPort = port;
    }

    public Handler(String prox, int port, int timeout) {
	proxy = prox;
	proxyPort = port;
	soTimeout = timeout;
    }

    protected URLConnection openConnection(URL u)
    throws IOException {
	return new HttpsURLConnection(u, this);
    }
}
