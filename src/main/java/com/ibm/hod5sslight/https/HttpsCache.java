/*
 * Caches idle HTTPS clients for reuse and stores authorization strings keyed by server and port.
 * cache is packed from index 0 and each slot heads a linked list, chained by next, of clients for
 * one host, port and protocol. putClient starts a background thread that checks every five
 * seconds, closes clients whose timeout has passed, and ends itself once no slot remains.
 */
package com.ibm.hod5sslight.https;

class HttpsCache implements Runnable {

    String[] authCache;
    HttpsClient[] cache  = new HttpsClient[16];
    Thread thread;

    synchronized String getAuth(String server, int port, String user) {
	// Keys join server and port with no separator, so host plus 443 gives host443, and with a user
	// the key becomes user@host443.
	return HttpsURLConnection.getProperty(authCache, 0,
	    user == null ? server + port : user + "@" + server + port);
    }

    synchronized void setAuth(String server, int port, String user, String auth) {
	// Stores the value under the plain server key and also under the user key, so a lookup with or
	// without the user finds it.
	authCache = HttpsURLConnection.setProperty(authCache, 0, server + port, auth, true);
	if (user != null)
	    authCache = HttpsURLConnection.setProperty(authCache, 0,
		user + "@" + server + port, auth, true);
    }

    synchronized void removeAuth(String server, int port, String user) {
	HttpsURLConnection.removeProperty(authCache, 0,
	    user == null ? server + port : user + "@" + server + port);
    }

    HttpsCache() {
	authCache = new String[32];
    }

    synchronized void reset() {
	// With Long.MAX_VALUE every client counts as expired, so reset closes them all before clearing
	// the credentials.
	control(Long.MAX_VALUE);
	for (int i = authCache.length; --i >= 0;) authCache[i] = null;
    }

    synchronized HttpsClient getClient(String server, int port, int protocol) {
	int i, n = cache.length;
	HttpsClient cl;
	for (i = 0; i < n; i++) {
	    cl = cache[i];
	    if (cl == null) break;
	    if (cl.serverHost.equals(server) && cl.serverPort == port &&
		cl.protocol == protocol) {
		// Takes the head of the list. When that empties the slot, the last used slot moves into
		// the gap, which keeps the array packed so the null check can stop the search.
		if ((cache[i] = cl.next) == null) {
		    while (--n > i && cache[n] == null) // the last used slot fills the gap
			;
		    cache[i] = cache[n];
		    cache[n] = null;
		} else
		    cl.next = null;
		return cl;
	    }
	}
	return null;
    }

    synchronized void putClient(HttpsClient cl) {
	int i, n = cache.length;
	HttpsClient last;
	for (i = 0; i < n; i++) {
	    last = cache[i];
	    if (last == null) break;
	    if (last.serverHost.equals(cl.serverHost) &&
		last.serverPort == cl.serverPort &&
		last.protocol == cl.protocol)
		break;
	}
	if (i == n)
	    System.arraycopy(cache, 0, cache = new HttpsClient[n = 2 * i], 0, i);
	cl.next = cache[i];
	cache[i] = cl;
	// The thread field is read and set inside this synchronized method, and run clears it only
	// after it has emptied the cache, so at most one sweeper thread runs at a time.
	if (thread == null) {
	    (thread = new Thread(this, "Keep-Alive-Cache")).setPriority(8);
	    thread.start();
	}
    }

    synchronized int control(long now) {
	int i = 0, n = cache.length;
	HttpsClient cl, next, prev;
	while (i < n) {
	    cl = cache[i];
	    if (cl == null) break;
	    prev = null;
	    do {
		next = cl.next;
		// Expired clients are unlinked, have their next field cleared, and are closed; prev only
		// moves forward past clients that are kept.
		if (cl.timeout <= now) {
		    if (prev == null)
			cache[i] = next;
		    else
			prev.next = next;
		    cl.next = null;
		    if (HttpsClient.traceLevel > 1)
			HttpsClient.trace.println("HTTP: CACHE timeout " + cl.serverHost + ":" + cl.serverPort);
		    cl.close();
		} else
		    prev = cl;
		cl = next;
	    } while (cl != null);
	    // A slot left empty is refilled from the last used slot and checked again without
	    // advancing i.
	    if (cache[i] == null) {
		while (--n > i && cache[n] == null) // the last used slot fills the gap
		    ;
		cache[i] = cache[n];
		cache[n] = null;
	    } else
		i++;
	}
	return i;
    }

    public synchronized void run() {
	for (; ; ) {
	    try {
		wait(5000L);
	    } catch (InterruptedException x) {
	    }
	    // control returns the number of occupied slots, so the thread exits when none are left and
	    // a later putClient starts a new one.
	    if (control(System.currentTimeMillis()) == 0) {
		thread = null;
		break;
	    }
	}
    }
}
