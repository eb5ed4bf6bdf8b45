/*
 * Opens HTTP or HTTPS connections to a server, either directly or through a proxy, sends one
 * request at a time and parses the response header. Static settings come from system properties
 * through resetProperties, which runs at class load. All instances share those settings and one
 * HttpsCache that holds credentials and idle clients. open() reuses a cached client or builds one,
 * and the constructor connects through openServer. handleRequest writes the request and calls
 * handleResponse, which parses the header with parseHTTPHeader and returns a redirect Location or
 * an authentication header for the caller to retry, or null once httpIn is ready; close(client)
 * returns the client to the cache while its use count allows.
 */
package com.ibm.hod5sslight.https;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class HttpsClient extends SSLNetworkClient {
    /**
     * Above 0, connection events are traced. Above 1, full request and response headers are
     * traced. Above 4, the context debug flag is also set.
     */
    static int traceLevel = 0;
    static PrintStream trace = null;
    static boolean proxyDisabled = false;
    static boolean keepAliveDisabled = false;
    static boolean strictPostRedirect = false;
    static int keepAliveTime = 10;
    /**
     * The leading space lets this be appended directly after the request target.
     */
    static String httpVersion = " HTTP/1.0";
    static HttpsCache cache = null;
    static int maxConnections = 2;
    static String httpsProxyHost = null, httpProxyHost = null;
    static int httpsProxyPort = 0, httpProxyPort = 0;
    /**
     * Lowercased suffixes split from http.nonProxyHosts; openServer matches them against whole
     * trailing labels of the host.
     */
    static String[] nonProxyHosts = null;
    /**
     * handleResponse stops following Location headers once the caller's redirect count equals
     * this.
     */
    static final int MAX_REDIRECTS = 5;

    HttpsClient next = null;
    URL url = null;
    /**
     * The caller's explicit proxy; null lets openServer pick one from the properties.
     */
    String proxyHost = null;
    int proxyPort = 0;
    String serverHost = null;
    int serverPort = 0;
    /**
     * Set when the socket goes to a proxy; for plain HTTP it selects Proxy-Connection instead of
     * Connection.
     */
    boolean usingProxy = false;
    /**
     * True only after a response that allows reuse and carries Content-Length; handleRequest
     * reconnects after an I/O error only while it is set.
     */
    boolean keepAlive = false;
    /**
     * Becomes true once the Authenticator has been asked, so a repeated 401 does not prompt a
     * second time.
     */
    boolean authenticated = false;
    boolean http11 = false;

    String auth = null, scheme = null, realm = null;
    int responseCode;
    /**
     * Slot 1 holds the status line; name and value pairs start at index 2.
     */
    String[] response = null;
    /**
     * Remaining reuses, taken from Keep-Alive max= (default 100); close() decrements it, and a
     * client never given keep-alive starts at 0.
     */
    int max;
    /**
     * Absolute expiry in milliseconds, computed from the Keep-Alive timeout.
     */
    long timeout;
    int redirects;
    InputStream httpIn;


    /**
     * Re-reads every setting from system properties and resets the shared cache, so it can be
     * called again after properties change.
     */
    public static synchronized void resetProperties() {
	String x;

	if ( ( x = System.getProperty( "http.version" ) ) != null &&
	     x.toUpperCase().equals( "HTTP/1.1" ) ) {
	    httpVersion = " HTTP/1.1";
	}
	// http.proxyHost takes precedence, with the plain proxyHost/proxyPort pair as the fallback;
	// the port defaults to 8080.
	if ( ( httpProxyHost = System.getProperty( "http.proxyHost" ) ) == null ) {
	    httpProxyHost = System.getProperty( "proxyHost" );
	    httpProxyPort = Integer.getInteger( "proxyPort", 8080 ).intValue();
	}
	else {
	    httpProxyPort = Integer.getInteger( "http.proxyPort", 8080 ).intValue();
	}
	if ( httpProxyHost != null && httpProxyHost.length() == 0 ) {
	    httpProxyHost = null;
	}

	// If https.proxyHost is unset, HTTPS inherits the HTTP proxy and port; if it is set but empty,
	// HTTPS goes direct even when an HTTP proxy exists.
	if ( ( httpsProxyHost = System.getProperty( "https.proxyHost" ) ) == null ) {
	    httpsProxyHost = httpProxyHost;
	    httpsProxyPort = httpProxyPort;
	}
	else if ( httpsProxyHost.length() == 0 ) {
	    httpsProxyHost = null;
	}
	else {
	    httpsProxyPort = Integer.getInteger( "https.proxyPort", 8080 ).intValue();
	}
	if ( ( maxConnections = Integer.getInteger( "http.maxConnections", 2 ).intValue() ) <= 0 ) {
	    maxConnections= 2;
	}
	if ( ( traceLevel = Integer.getInteger( "http.traceLevel", 0 ).intValue() ) != 0 ) {
	    trace = System.out;
	}
	keepAliveTime = Integer.getInteger( "http.keepAliveTime", 10 ).intValue();
	// Keep-alive is disabled only when the property is present and not "true"; if the property is
	// absent, keep-alive stays on.
	keepAliveDisabled = System.getProperty( "http.keepAlive" ) != null && !Boolean.getBoolean( "http.keepAlive" );
	strictPostRedirect = Boolean.getBoolean( "http.strictPostRedirect" );

	if ( Boolean.getBoolean( "https.trustAll" ) && cont == null ) {
	    cont = new HttpsContext();
	}
	if ( ( x = System.getProperty( "https.keyRing" ) ) != null ) {
	    HttpsContext.setKeyRing( x );
	}
	if ( cont != null ) {
	    cont.debug = ( traceLevel > 4 );
	}

	String[] list = null;

	// For example, "localhost|intranet" becomes {"localhost", "intranet"}; an empty token list
	// leaves the array null.
	if ( ( x = System.getProperty( "http.nonProxyHosts" ) ) != null ) {
	    StringTokenizer tk = new StringTokenizer( x, "|", false );
	    int len;

	    if ( ( len = tk.countTokens() ) > 0 ) {
		list = new String[ len ];

		for ( int i = 0;  tk.hasMoreTokens();  i++ ) {
		    list[ i ] = tk.nextToken().toLowerCase();
		}
	    }
	}
	nonProxyHosts = list;

	// The cache object is created once, and later calls reset it in place.
	if ( cache == null ) {
	    cache = new HttpsCache();
	}
	else {
	    cache.reset();
	}

	if ( traceLevel > 1 ) {
	    trace.println(
		"\n--- HTTP(S) Properties ---" +
		"\nhttp.version            :" + httpVersion +
		"\nhttp.proxyHost          : " + httpProxyHost +
		"\nhttp.proxyPort          : " + httpProxyPort +
		"\nhttp.maxConnections     : " + maxConnections +
		"\nhttp.traceLevel         : " + traceLevel +
		"\nhttp.keepAlive          : " + ( !keepAliveDisabled ) +
		"\nhttp.keepAliveTime      : " + keepAliveTime +
		"\nhttp.strictPostRedirect : " + strictPostRedirect +
		"\nhttp.nonProxyHosts      : " + System.getProperty( "http.nonProxyHosts" ) +
		"\nhttps.proxyHost         : " + httpsProxyHost +
		"\nhttps.proxyPort         : " + httpsProxyPort +
		"\nhttps.trustAll          : " + Boolean.getBoolean( "https.trustAll" ) +
		"\nhttps.keyRing           : " + System.getProperty( "https.keyRing" ) +
		"\n" );
	}
    }

    static {
	resetProperties();
    }


    /**
     * Encodes as ISO8859_1 so each header character becomes one byte, falling back to the platform
     * charset if that name is rejected.
     */
    static byte[] getBytes( StringBuffer sb ) {
	String x = sb.toString();

	if ( traceLevel > 1 ) {
	    trace.println( "\n--- REQUEST  --- [Time: " +
			   System.currentTimeMillis() + " ms]" );
	    trace.println( x );
	}

	try {
	    return x.getBytes( "ISO8859_1" );
	}
	catch ( Exception e ) {
	    return x.getBytes();
	}
    }

    /* the Basic credentials: user:password in base64 (RFC 7617) */
    static String basic( String user, char[] password ) {
	return com.ibm.hod5sslight.PKI.base64( ( user + ":" + new String( password ) ).getBytes( java.nio.charset.StandardCharsets.ISO_8859_1 ) );
    }

    /**
     * Parses the digit run that directly follows the first occurrence of key. For example,
     * "timeout=15, max=100" with "max=" gives 100. A null header, a missing key or no digits
     * returns defaultValue.
     */
    static int getValue( String header, String key, int defaultValue ) {
	boolean none = true;
	int i, value = 0;

	if ( header != null && ( i = header.indexOf( key ) ) >= 0 ) {
	    int len = header.length();
	    char ch;

	    i += key.length();
	    while ( i < len && ( ch = header.charAt( i ) ) >= '0' && ch <= '9' ) {
		value = value * 10 + ( ch - '0' );
		none = false;
		i++;
	    }
	}
	return ( none ? defaultValue : value );
    }

    /**
     * A null key reads from index 0. A value in quotes runs to the closing quote; otherwise it
     * runs to the next space. For 'Basic realm="Proxy Zone"', a null key gives "Basic", and
     * "realm=" starts at 12, finds the quote and returns substring(13,23), "Proxy Zone". An empty
     * value returns defaultValue.
     */
    static String getValue( String header, String key, String defaultValue ) {
	int i = 0, len = 0, offset = 0;

	if ( key == null || ( i = header.indexOf( key ) ) >= 0 ) {
	    len = header.length();
	    offset = i + ( key == null ? 0 : key.length() );

	    if ( header.charAt( i = offset ) == '"' ) {
		for ( offset = i + 1;  ++i < len && header.charAt( i ) != '"'; );
	    }
	    else {
		for ( offset = i;  i < len && header.charAt( i ) != ' '; i++ );
	    }
	}
	return ( offset < i ? header.substring( offset, i ) : defaultValue );
    }


    private boolean openProxy( String proxyHost, int proxyPort ) throws IOException {
	StringBuffer sb = new StringBuffer( 200 );
	byte[] ba = new byte[ 256 ];
	int len;
	int status;
	String auth, x;

	// Only HTTPS opens a CONNECT tunnel; plain HTTP simply opens the socket to the proxy.
	if ( protocol == 443 ) {
	    // Returning false tells openServer that no HTTPS proxy is configured, so it connects
	    // directly.
	    if ( proxyHost == null ) {
		if ( ( proxyHost = httpsProxyHost ) == null ) {
		    return false;
		}
		proxyPort = httpsProxyPort;
	    }
	    // Proxy credentials are cached under a null realm.
	    auth = cache.getAuth( proxyHost, proxyPort, null );

	    // Each pass opens a fresh proxy connection, so a retry after 407 resends CONNECT with the
	    // new credentials.
	    for ( ;; ) {
		if ( traceLevel > 0 ) {
		    trace.println( "HTTPS: Connect " + serverHost + ":" + serverPort +
				   " Proxy " + proxyHost + ":" + proxyPort );
		}
		connectProxy( proxyHost, proxyPort );

		sb.setLength( 0 );
		sb.append( "CONNECT " ).append( serverHost ).append( ":" ).append( serverPort )
		  .append( httpVersion );

		if ( auth != null ) {
		    sb.append( "\r\nProxy-Authorization: " ).append( "Basic " ).append( auth );
		}
		sb.append( "\r\nUser-agent: " ).append( userAgent );

		if ( !keepAliveDisabled ) {
		    sb.append( "\r\nProxy-Connection: keep-alive" );
		}
		sb.append( "\r\n\r\n" );
		out.write( getBytes( sb ) );
		out.flush();

		// interim 100 responses are skipped on the same connection
		for ( ;; ) {
		    // j is 0 at the start of a line and becomes 1 after any byte other than CR or LF, so a
		    // LF while j is 0 marks the blank line that ends the header.
		    int j = 0;

		    for ( len = 0; ; ) {
			// The buffer doubles when full, for example from 256 to 512 bytes, keeping the bytes
			// already read.
			if ( len == ba.length ) {
			    System.arraycopy( ba, 0, ba = new byte[ len * 2 ], 0, len );
			}
			try {
			    int i;

			    if ( ( i = in.read() ) < 0 ) {
				throw new IOException( "HTTPS: Proxy connection failed" );
			    }
			    else if ( i == '\n' && j == 0 ) {
				ba[ len++ ] = (byte) '\n';
			    }
			    else {
				ba[ len++ ] = (byte) i;

				if ( i == '\n' ) {
				    j = 0;
				}
				else if ( i != '\r' ) {
				    j = 1;
				}
				continue;
			    }
			    break;
			}
			catch ( InterruptedIOException e ) {}
		    }

		    if ( traceLevel > 0 ) {
			trace.println( "--- PROXY RESPONSE ---\n" + new String( ba, 0, len ) );
		    }
		    // Interim 100 responses are parsed and discarded, and the next header is read.
		    if ( ( status = parseHTTPHeader( ba, len ) ) != 100 ) {
			break;
		    }
		}

		switch ( status ) {
		case 200:
		    // Credentials are cached only after the proxy accepts them.
		    if ( auth != null ) {
			cache.setAuth( proxyHost, proxyPort, null, auth );
		    }
		    connect();

		    usingProxy = true;
		    return true;

		// Stale cached credentials are dropped, and the Authenticator is asked using the scheme
		// and realm from Proxy-Authenticate. Non-empty credentials restart the outer loop;
		// anything else ends in a RuntimeException.
		case 407:
		    if ( auth != null ) {
			cache.removeAuth( proxyHost, proxyPort, null );
		    }
		    if ( ( x = HttpsURLConnection.getProperty( response, 2, "Proxy-Authenticate" ) ) != null ) {
			try {
			    String scheme = getValue( x, null, "Basic" );
			    String realm = getValue( x, "realm=", null );
			    PasswordAuthentication pa;
			    char[] pass;

			    if ( ( pa = Authenticator.requestPasswordAuthentication(
					InetAddress.getByName( proxyHost ), proxyPort,
					"https", realm, scheme ) ) != null && ( pass = pa.getPassword() ) != null &&
				( auth = basic( pa.getUserName(), pass ) ).length() != 0 ) {

				if ( traceLevel > 0 ) {
				    trace.println( "HTTPS: PROXY AUTHENTICATE : scheme=" + scheme + ", realm=" + realm );
				}
				continue;
			    }
			}
			catch ( Exception e ) {
			    throw new RuntimeException( "Proxy authentication failed: " + e );
			}
		    }
		    throw new RuntimeException( "Proxy authentication failed" );

		default:
		    throw new RuntimeException( "Proxy connection failed" );
		}
	    }
	}
	else if ( proxyHost == null ) {
	    if ( ( proxyHost = httpProxyHost ) == null ) {
		return false;
	    }
	    proxyPort = httpProxyPort;
	}
	connectProxy( proxyHost, proxyPort );

	usingProxy = true;
	return true;
    }

    void openServer() throws IOException {
	SecurityManager s;

	// The permission is checked against the target server, not the proxy.
	if ( ( s = System.getSecurityManager() ) != null ) {
	    s.checkConnect( serverHost, serverPort );
	}
	// Clearing this first means that, after handleRequest reconnects once, a second I/O failure is
	// rethrown.
	keepAlive = false;

	// An explicit proxy bypasses the nonProxyHosts check.
	if ( proxyHost != null ) {
	    openProxy( proxyHost, proxyPort );
	    return;
	}
	boolean useProxy = !proxyDisabled;
	String[] list;
	int i, j;

	if ( useProxy && ( list = nonProxyHosts ) != null ) {
	    for ( i = 0;  i < list.length; i++ ) {
		// The entry "intranet" matches "intranet" and "a.intranet" but not "myintranet", because
		// the preceding character must be a dot.
		if ( serverHost.endsWith( list[ i ] ) &&
		     ( ( j = serverHost.length() - list[ i ].length() ) == 0 ||
		       ( j > 0 && serverHost.charAt( j - 1 ) == '.' ) ) ) {
		    useProxy = false;
		    break;
		}
	    }
	}

	// openProxy returns false when no proxy is configured, and the code then falls back to a
	// direct connect.
	if ( useProxy && openProxy( null, 0 ) ) {
	    return;
	}
	if ( traceLevel > 0 ) {
	    trace.println( "HTTP : CONNECT " + serverHost + ":" + serverPort );
	}
	connect( serverHost, serverPort );

	usingProxy = false;
    }


    /**
     * Parses the status line and header fields in ba[0..len), fills response and returns the
     * status code; it throws if no status is found.
     */
    private int parseHTTPHeader( byte[] ba, int len ) throws IOException {
	int status = -1, i, j, k;
	byte ch;

	if ( response == null )
	    response = new String[ 16 ];
	else
	    for ( i = response.length; --i >= 0;) response[ i ] = null;

	// j counts status-line tokens, and k marks the start of the current token. "HTTP/1.1 200 OK"
	// sets http11 and returns 200; "HTTP/1.0" leaves http11 false.
	for ( i = 0, j = 0, k = -1; i < len; i++ ) {
	    if ( ( ch = ba[ i ] ) == ' ' || ch == '\t' || ch == '\r' || ch == '\n' ) {
		if ( k >= 0 ) {
		    if ( j == 1 ) {
			status = Integer.parseInt( new String( ba, k, i - k ) );
		    }
		    else if ( j == 0 ) {
			if ( i - k < 8 || ba[ k ] != 'H' || ba[ k + 1 ] != 'T' || ba[ k + 2 ] != 'T' || ba[ k + 3 ] != 'P' || ba[ k + 4 ] != '/' ) {
			    break;
			}
			http11 = ( ba[ k + 5 ] == '1' && ba[ k + 6 ] == '.' && ba[ k + 7 ] != '0' );
		    }
		    j++;
		    k = -1;
		}
		if ( ch == '\n' ) {
		    // The status line is stored without its trailing CR.
		    response[ 1 ] = new String( ba, 0, ( ba[ i - 1 ] == '\r' ? i - 1 : i ) );
		    break;
		}
	    }
	    else if ( k < 0 ) {
		k = i;
	    }
	}

	if ( status < 0 ) {
	    throw new RuntimeException( "Wrong response header" );
	}

	// Each pass reads one field. i1 is where the name starts, and i2 counts trailing whitespace to
	// trim from the name.
	n: for ( i++; i < len; i++ ) {
	    byte lws = 0;
	    int i1 = -1, i2 = 0;

	    for ( ; i < len; i++ ) {
		if ( ( ch = ba[ i ] ) == ':' ) {
		    break;
		}
		else if ( ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' ) {
		    // A line without a colon is stored with a null name and the whole trimmed line as its
		    // value.
		    if ( ch == '\n' && i1 >= 0 ) {
			response = HttpsURLConnection.setProperty( response, 2, null, new String( ba, i1, i - i1 - i2 ), false );
			continue n;
		    }
		    i2++;
		}
		else {
		    i2 = 0;

		    if ( i1 < 0 ) {
			i1 = i;
		    }
		}
	    }

	    // A line with no name characters is the blank line that ends the header.
	    if ( i1 < 0 ) {
		break;
	    }
	    else if ( ( j = i - i1 - i2 ) > 0 ) {
		// Whitespace after a LF continues the value, while other text after a LF starts the next
		// field. "X: a\r\n b\r\nY: c" gives X the raw value "a\r\n b", with trailing CR LF trimmed
		// by k2.
		int k1 = -1, k2 = 0;

		for ( i2 = i;  ++i2 < len; ) {
		    if ( ( ch = ba[ i2 ] ) == ' ' || ch == '\t' || ch == '\r' || ch == '\n' ) {
			lws = ch;
			k2++;
		    }
		    else if ( lws != '\n' ) {
			if ( k1 < 0 ) {
			    k1 = i2;
			}
			k2 = 0;
		    }
		    else {
			break;
		    }
		}
		// The final flag is false only for Set-Cookie, so repeated cookie fields are stored
		// differently from other names.
		response = HttpsURLConnection.setProperty( response, 2, new String( ba, i1, j ), ( k1 >= 0 ? new String( ba, k1, i2 - k2 - k1 ) : "" ), !"set-cookie".equalsIgnoreCase( new String( ba, i1, j ) ) );
		// This puts i one byte before the next field, because the outer loop increments it.
		i = --i2;
	    }
	}
	return status;
    }

    /**
     * Returns a Location for a redirect, or a WWW-Authenticate value when the request should be
     * resent with credentials. Otherwise it sets httpIn and returns null; 100 responses are
     * skipped.
     */
    String handleResponse( String method ) throws IOException {
	byte[] ba = new byte[ 1024 ];
	int len, n, k;
	String x;

	for ( ;; ) {
	    len = 0;
	    n = 0;

	    do {
		try {
		    if ( ( n = in.read( ba, len, 5 - len ) ) < 0 ) {
			break;
		    }
		} catch ( InterruptedIOException e ) {
		    continue;
		}
	    } while ( ( len += n ) < 5 );

	    // Input that does not start with "HTTP/" is handled after the loop as a response with no
	    // header.
	    if ( len != 5 || ba[ 0 ] != 'H' || ba[ 1 ] != 'T' || ba[ 2 ] != 'T' || ba[ 3 ] != 'P' || ba[ 4 ] != '/' ) {
		break;
	    }

	    // k counts down the CR LF CR LF sequence that ends the header
	    for ( k = 4; ; ) {
		try {
		    while ( k > 0 && ( n = in.read() ) >= 0 ) {
			if ( len == ba.length ) {
			    System.arraycopy( ba, 0, ba = new byte[ len * 2 ], 0, len );
			}
			ba[ len++ ] = (byte) n;

			if ( n == '\r' ) { k = ( k & 1 ) == 0 ? k - 1 : 3; }
			else if ( n == '\n' ) k = ( k & 1 ) == 1 ? k - 1 : k - 2;
			else k = 4;
		    }
		    break;
		}
		catch ( InterruptedIOException e ) {}
	    }
	    if ( n < 0 ) {
		throw new IOException( "HTTP: Unexpected EOF" );
	    }

	    responseCode = parseHTTPHeader( ba, len );

	    if ( traceLevel > 1 ) {
		trace.println( "--- RESPONSE --- [Time: " +
			       System.currentTimeMillis() + " ms]" );
		trace.println( response[ 1 ] );

		for ( k = 2; k < response.length && response[ k+1 ] != null;
		      k += 2 ) {
		    trace.println( response[ k ] + ": " + response[ k+1 ] );
		}
		trace.println();
	    }
	    if ( responseCode == 100 ) continue;

	    // Statuses 300 to 305, except 304, that have a Location are followed only below the
	    // redirect limit; the connection is closed first.
	    if ( responseCode >= 300 && responseCode <= 305 && responseCode != 304 &&
		 ( x = HttpsURLConnection.getProperty( response, 2, "Location" ) ) != null &&
		 redirects != MAX_REDIRECTS ) {

		if ( traceLevel > 0 ) {
		    trace.println( "HTTP : REDIRECT " + x );
		}
		close();
		return x;
	    }

	    // HEAD and TRACE have no body, so an empty stream is set and the connection is closed.
	    if ( method.equals( "HEAD" ) || method.equals( "TRACE" ) ) {
		httpIn = new HttpsInputStream( null, -1 );
		close();
		return null;
	    }

	    // The failed credential is removed. A credential cached for the realm is tried first;
	    // otherwise authenticated flips to true and the user is prompted once. A non-null return
	    // tells the caller to resend.
	    if ( responseCode == 401 ) {
		if ( auth != null ) {
		    cache.removeAuth( serverHost, serverPort, realm );
		}
		try {
		    if ( !authenticated &&
			 ( x = HttpsURLConnection.getProperty( response, 2, "WWW-Authenticate" ) ) != null ) {
			PasswordAuthentication pa;
			char[] pass;

			scheme = getValue( x, null, "Basic" );

			if ( ( realm = getValue( x, "realm=", null ) ) != null &&
			     ( auth = cache.getAuth( serverHost, serverPort, realm ) ) != null ||
			     ( authenticated = !authenticated ) &&
			     ( pa = Authenticator.requestPasswordAuthentication( InetAddress.getByName( serverHost ), serverPort, url.getProtocol(), realm, scheme ) ) != null && ( pass = pa.getPassword() ) != null && ( auth = basic( pa.getUserName(), pass ) ).length() != 0 ) {

			    if ( traceLevel > 0 ) {
				trace.println( "HTTP : AUTHENTICATE : scheme=" + scheme + ", realm=" + realm );
			    }
			    close();
			    return x;
			}
		    }
		}
		catch ( Exception e ) {}

		if ( traceLevel > 0 ) {
		    throw new RuntimeException( "HTTP : Authentication failed" );
		}
		// Clearing the credential state means a later request on this client starts without the
		// rejected Authorization.
		authenticated = false;
		auth = null;
	    }

	    // Only a 200 response confirms credentials for the cache.
	    if ( auth != null && responseCode == 200 ) {
		cache.setAuth( serverHost, serverPort, realm, auth );
	    }

	    // Keep-alive needs a Connection (or proxy Connection) value other than close, or HTTP/1.1
	    // when that header is absent, plus a non-negative Content-Length. For example, "timeout=5"
	    // at time T gives an expiry of T+5000 ms.
	    if ( !keepAliveDisabled &&
		 ( ( x = HttpsURLConnection.getProperty( response, 2, usingProxy &&
			    protocol != 443 ? "Proxy-Connection" : "Connection" ) ) != null ?
		   !x.equalsIgnoreCase( "close" ) : http11 ) &&
		 ( x = HttpsURLConnection.getProperty( response, 2, "Content-Length" ) ) != null &&
		 ( n = Integer.parseInt( x ) ) >= 0 ) {

		httpIn = new HttpsInputStream( this, n );
		keepAlive = true;
		x = HttpsURLConnection.getProperty( response, 2, "Keep-Alive" );
		timeout = getValue( x, "timeout=", keepAliveTime ) * 1000 +
		    System.currentTimeMillis();
		max = getValue( x, "max=", 100 );
	    }
	    else {
		// Without keep-alive, the body is read from the socket until it ends.
		httpIn = in;
	    }
	    return null;
	}

	( (PushbackInputStream) ( in = new PushbackInputStream( in, 5 ) ) ).unread( ba, 0, len );
	HttpsURLConnection.setProperty( response, 2, "Content-type", "unknown/unknown", true );
	keepAlive = false;
	httpIn = in;
	return null;
    }

    /**
     * The header array holds name and value pairs that end at the first null name. An instance
     * credential from a 401 retry is used first; otherwise a cached one with a null realm is used.
     */
    String handleRequest( String method, String[] header, ByteArrayOutputStream byteArrayOut ) throws IOException {
	StringBuffer sb = new StringBuffer( 200 );
	byte[] ba;
	String file, x;

	// An empty path becomes "/".
	if ( ( file = url.getFile() ) == null || file.length() == 0 ) {
	    file = "/";
	}
	sb.append( method ).append( " " ).append( file ).append( httpVersion );

	if ( traceLevel > 0 ) {
	    trace.println( "HTTP : REQUEST " + url + " | " + method + " " + file );
	}
	for ( int i = 0; i < header.length && header[ i ] != null; i += 2 ) {
	    sb.append( "\r\n" ).append( header[ i ] ).append( ": " ).append( header[ i+1 ] );
	}

	if ( !keepAliveDisabled ) {
	    sb.append( usingProxy && protocol != 443 ? "\r\nProxy-Connection: keep-alive"
		       : "\r\nConnection: keep-alive" );
	}
	if ( auth != null || ( auth = cache.getAuth( serverHost, serverPort, null ) ) != null ) {
	    sb.append( "\r\nAuthorization: " ).append( "Basic " ).append( auth );
	}

	// With a body, Content-type comes from the caller's headers or defaults to form encoding, and
	// Content-length is the buffered size.
	if ( byteArrayOut != null ) {
	    if ( ( x = HttpsURLConnection.getProperty( header, 2, "Content-type" ) ) == null ) {
		x = "application/x-www-form-urlencoded";
	    }
	    sb.append( "\r\nContent-type: " ).append( x );
	    sb.append( "\r\nContent-length: " ).append( byteArrayOut.size() );
	}
	sb.append( "\r\n\r\n" );
	ba = getBytes( sb );

	// If a reused connection fails, openServer reconnects and the same bytes are sent again;
	// because openServer clears keepAlive, a second failure is thrown.
	for ( ;; ) {
	    try {
		out.write( ba );
		if ( byteArrayOut != null ) byteArrayOut.writeTo( out );
		out.flush();
		return handleResponse( method );
	    }
	    catch ( IOException ioe ) {
		if ( keepAlive ) openServer(); else throw ioe;
	    }
	}
    }


    HttpsClient( URL url, String serverHost, int serverPort, int protocol,
		String proxyHost, int proxyPort ) throws IOException, UnknownHostException {
	this.url = url;
	this.serverHost = serverHost;
	this.serverPort = serverPort;
	// protocol receives the default port, 443 or 80, and openProxy compares it with 443 to decide
	// whether to tunnel.
	this.protocol   = protocol;
	this.proxyHost  = proxyHost;
	this.proxyPort  = proxyPort;
	openServer();
    }

    /**
     * A missing port becomes the scheme default. A cached client keyed by host and port is reused
     * with the new URL and keeps the proxy it was opened with; otherwise a new client connects
     * right away. The socket timeout is changed only when it differs.
     */
    static HttpsClient open( URL url, String proxyHost, int proxyPort,
	int soTimeout, int redirects ) throws IOException, UnknownHostException {
	HttpsClient client;
	int defaultPort = ( "https".equals( url.getProtocol() ) ? 443 : 80 ),
	    serverPort;
	String serverHost;

	if ( ( serverPort = url.getPort() ) == -1 ) {
	    serverPort = defaultPort;
	}

	if ( ( client = cache.getClient( serverHost = url.getHost(), serverPort, defaultPort ) ) != null ) {
	    client.url = url;

	    if ( traceLevel > 0 ) {
		trace.println( "HTTP : REUSE " + client.url + " | " +
			       client.proxyHost + ":" + client.proxyPort );
	    }
	}
	else {
	    if ( traceLevel > 0 ) {
		trace.println( "HTTP : NEW " + url + " | " + proxyHost + ":" + proxyPort );
	    }
	    client = new HttpsClient( url, serverHost, serverPort, defaultPort, proxyHost, proxyPort );
	}

	if ( client.soTimeout != soTimeout ) {
	    Socket sock = client.sock;

	    client.soTimeout = soTimeout;
	    sock.setSoTimeout( soTimeout );
	}
	client.redirects = redirects;
	return client;
    }

    /**
     * The client is cached only while max stays non-negative after the decrement. For example,
     * with max=1 the first close caches it and the next does not; a client that never got
     * keep-alive goes from 0 to -1 and is not cached.
     */
    static void close( HttpsClient client ) {
	if ( --client.max >= 0 ) {
	    if ( traceLevel > 0 ) {
		trace.println( "HTTP : CACHE " + ( client.protocol == 443 ? "https://" : "http://" ) + client.serverHost + ":" + client.serverPort + " | " + client.proxyHost + ":" + client.proxyPort );
	    }
	    client.url = null;
	    cache.putClient( client );
	}
    }

}
