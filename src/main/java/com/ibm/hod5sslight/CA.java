package com.ibm.hod5sslight;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**  A Certification Authority.
**   Each CA instance keeps its key ring, its certificate directories and its
**   request registry below a base directory. A CA may have a superior CA and
**   subordinate CAs. A background thread issues CRLs, rolls over CA keys,
**   runs maintenance and purges expired data on schedule.
*/

public class CA
{
	private static Thread eventHandler;
	private static CA[] eventQueue;
	private long eventTime;	// Wake-up time for event loop
	// [0] = active readers, [1] = waiting writers, [2] = write lock nesting depth
	private int[] lockCounts = new int[3];
	private Thread writer;

	//------------------------------------
	String name;		// CA name
	String baseDir;
	Object tokParams;
	SSLToken token;
	byte[] crlExtensions;
	String issuerNameTemplate;
	int keyLength;
	int keyAlg;		// RSA (1) or DSA (0)
	String activeSpan;	// Time span a CA key is active
	String maxValiditySpan;	// Max time span certificates can be valid
	String purgeCASpan;	// Time after expiry before an old CA key is removed
	String crlInterval;	// CRL refresh rate
	String maintenanceInterval;	// Maintenance interval
	String issueRecoverSpan;// Time span in which a repeated request returns the already issued certificate
	String purgeRASpan;	// Time after which RA records are purged
	String clockDriftSpan;
	String repeatReqSpan;	// Delay before a failed rollover is retried
	byte[] caExtensions;
	byte[] certExtensions;
	String dblogs;		// keep/dispose CA db logs

	long retiring;		// Time when current keyset will roll over
	long purgingCA;		// Time when the oldest CA keyset can be deleted
	long nextMaintenance;	// Time when maintenance will run
	long purgingRegistry;	// Time when RA records are purged next
	long repeatReq;
	long customEvent;

	CA superiorCA;
	CA[] subordinates;
	CAKey[] caKeys;

	private byte[] serialNo = new byte[4];
	private Date[] validity = new Date[2];
	private static BigInteger Prime64bit;
	private int lastCRLSize = 2048;

	// CRL revocation reason codes:
	public static final int UNSPECIFIED = 0;
	public static final int KEY_COMPROMISE = 1;
	public static final int CA_COMPROMISE = 2;
	public static final int AFFILIATION_CHANGED = 3;
	public static final int SUPERSEDED = 4;
	public static final int CESSATION_OF_OPERATION = 5;
	public static final int CERTIFICATE_HOLD = 6;
	public static final int REMOVE_FROM_CRL = 8;
	public static final int PRIVILEGE_WITHDRAWN = 9;
	public static final int ACA_COMPROMISE = 10;

	private static final byte[] P7_PRELUDE;

	// Encoding formats for encodeCert()/encodeCACert():
	public static final int DER_CERT = 0;
	public static final int PKCS7_CERT = 1;
	public static final int PKCS7_CHAIN = 3;
	public static final int PKCS7_CHAIN_WITH_CRLS = 7;

	private CRE[] registryRecords;
	private int nRegRecords;
	private final Object registryLock = new Object();	// registryRecords is replaced as it grows

	/** Mask of the severity bits in a log code.
	**/ public static final int SEVERITY  = 0x000f0000;
	/** Severity: fatal failure.
	**/ public static final int DESASTER   = 0x00010000;
	/** Severity: error.
	**/ public static final int ERROR      = 0x00020000;
	/** Severity: information.
	**/ public static final int INFO       = 0x00030000;
	/** Severity: trace.
	**/ public static final int TRACE      = 0x00040000;

	public String logFile = "CA.LOG";

	private static final byte[] LOGLOCK;
	private static final SimpleDateFormat dateFmt;

	// Static initializer & thread
	static
	{
		int version = CL3.VERSION;
		eventQueue = new CA[0];
		eventHandler = new Thread()
			{
				public void run()
				{
					eventLoop();
				}
			};
		eventHandler.setDaemon(true);
		eventHandler.setName("");
		eventHandler.setPriority(Thread.MAX_PRIORITY);
		eventHandler.start();
		Prime64bit = new BigInteger("FFFFFFFFFFFFFFC5",16);
		P7_PRELUDE = CL3.getBytes("\u0030\u0080\u0006\u0009\u002a\u0086\u0048\u0086\u00f7\r\u0001\u0007\u0002\u00a0\u0080\u0030\u0080\u0002\u0001\u0001\u0031\u0000\u0030\u000b\u0006\u0009\u002a\u0086\u0048\u0086\u00f7\r\u0001\u0007\u0001\u00a0\u0080");
		LOGLOCK = new byte[0];
		dateFmt = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss");
	}
	
	void addEvent(long d)
	{
		synchronized(eventHandler)
		{
			if (d < eventTime)
			{
				eventTime = d;
				eventHandler.notify();
			}
		}
	}
	
	static void eventLoop()
	{
		CA ca = null;
		while(true)
		{
			try
			{
				while(true)
				{
					long now;
					synchronized(eventHandler)
					{
						CA[] list = eventQueue;
						long next = Long.MAX_VALUE;
						for(int x=0; x<list.length; x++)
						{
							CA t = list[x];
							if (t.eventTime < next)
							{
								ca = t;
								next = t.eventTime;
							}
						} // for
						now = System.currentTimeMillis();
						if (next > now)
						{
							try
							{
								eventHandler.wait(next-now);
							}
							catch(InterruptedException e)
							{
							}
							continue;
						}
						ca.eventTime = Long.MAX_VALUE;
					}
					ca.handleEvent(now);
				} // while
			} // try
			catch(Throwable e)
			{
				if (ca == null)
				{
					System.err.println("Spurious exception in CA event loop:\n"+stackToStr(e));
					continue;
				}
				ca.eventTime = System.currentTimeMillis()+1000;
				try
				{
					ca.desaster(1,"Unexpected exception in CA event loop",e);
				}
				catch(Error x)
				{
					// logged; the loop goes on for every CA
				}
			}
		} // while(true)
	}

   /**     Handling of events, in this order:
   **        1) CRL issue
   **        2) CA key rollover
   **        3) CA purge
   **        4) RA purge
   **        5) Maintenance
   **        6) Custom events
   */
	private void handleEvent(long now)
	{
		if (lockCounts == null)
			return;

		long t;

	// 1) CRL issue:
		writeLock();
		t = System.currentTimeMillis();
		try
		{
			if (caKeys.length > 0)
			if (!caKeys[0].caCert.isRevoked())
			{
				if (caKeys[0].nextCRL <= t)
				try
				{
					issueCRLs();
				}
				catch(SSLRuntimeException e)
				{
				}
				else
				addEvent(caKeys[0].nextCRL);
			}
		}
		finally
		{
			unlock();
		}

	// 2) Scheduled rollover:
		t = System.currentTimeMillis();
		if (caKeys.length > 0)
		{
			if (retiring <= t)
			{
				try
				{
					rollover(false,null);
				}
				catch(SSLRuntimeException e)
				{
				}
			}
			else
			{
				addEvent(retiring);
			}
		}

	// 3) CA purge:
		t = System.currentTimeMillis();
		if (purgingCA <= t)
		{
			purgeCA();
		}
		else
		{
			addEvent(purgingCA);
		}

	// 4) RA purge
		t = System.currentTimeMillis();
		if (purgingRegistry <= t)
		{
			purgeRA();
		}
		else
		{
			addEvent(purgingRegistry);
		}

	// 5) Maintenance
		t = System.currentTimeMillis();
		if (nextMaintenance <= t)
		{
			doMaintenance();
		}
		else
		{
			addEvent(nextMaintenance);
		}

	// 6) Custom events
		t = System.currentTimeMillis();
		if (customEvent <= t)
		{
			customEvent = Long.MAX_VALUE;
			checkEvents();
		}
		else
		{
			addEvent(customEvent);
		}
	}
	
	private void readLock()
	{
		synchronized(lockCounts)
		{
			if (writer != Thread.currentThread())
			{
				while(true)
				{
					if (writer == null)
					{
						if (lockCounts[1] == 0)
							break;
					}
					try
					{
						lockCounts.wait();
					}
					catch(InterruptedException e)
					{
					}
				}
				lockCounts[0]++;
			}
			else
				lockCounts[2]++;
		}
	}
	
	private void writeLock()
	{
		synchronized(lockCounts)
		{
			if (writer != Thread.currentThread())
			{
				lockCounts[1]++;
				while(true)
				{
					if (lockCounts[0] <= 0)
					if (writer == null)
						break;
					try
					{
						lockCounts.wait();
					}
					catch(InterruptedException e)
					{
					}
				}
				writer = Thread.currentThread();
				lockCounts[1]--;
				lockCounts[2]++;
			}
			else
				lockCounts[2]++;
		}
	}

	private void unlock()
	{
		synchronized(lockCounts)
		{
			if (writer == null)
				lockCounts[0]--;
			else
			{
				if (writer != Thread.currentThread())
					desaster(0,"Concurrency control: Illegal unlock",null);
				if (--lockCounts[2] == 0)
					writer = null;
			}
			lockCounts.notifyAll();
		}
	}


   /**   Runs the maintenance of all CA key directories under a write lock
   **    and schedules the next maintenance run.
   */
	public void doMaintenance()
	{
		writeLock();
		try
		{
			for (int x=0; x<caKeys.length; x++)
				caKeys[x].directory.doMaintenance();
			addEvent(nextMaintenance = addSpan(new Date(),maintenanceInterval,1).getTime());
		}
		finally
		{
			unlock();
		}
	}

   /**   Returns a new key label for a CA key. The previous label is parsed as a base-26
   **   number and incremented; if that fails, a label is derived from the current time
   **   (modulo the range of six base-26 digits).
   */
	protected String uniqueKeyLabel(String last)
	{
		try
		{
			return Long.toString(Long.parseLong(last,26)+1,26).toUpperCase();
		}
		catch(Exception e)
		{
			return Long.toString((System.currentTimeMillis()%(26*26*26*26*26*26)),26).toUpperCase();
		}
	}
	
   /**Links the certificates to their signers and returns the certificate
   ** with the longest chain of signers.
   */
	public static SSLCert buildCertChain(SSLCert[] roots)
	{
		for (int x=0; x<roots.length; x++)
		{
			SSLCert c;
			if ((c = roots[x]).type() == SSLCert.KEY_PAIR)
				continue;
			for (int y=0; y<roots.length; y++)
			{
				SSLCert c2;
				if ((c2 = roots[y]).type() == SSLCert.KEY_PAIR)
					continue;
				if (c2.signerCertificate() == null)
					c.validates(c2,false);
			}
		}
	// Find last level of certificates:
		int max = 0;
		SSLCert maxChild = null;
		for (int x=0; x<roots.length; x++)
		{
			SSLCert cert = roots[x];
			int l = 1;
			while(true)
			{
				SSLCert cert2 = cert.signerCertificate();
				if (cert2 == null)
					break;
				if (cert == cert2)
					break;
				cert = cert2;
				l++;
			}
			if (l > max)
			{
				max = l;
				maxChild = roots[x];
			}
		}
		return maxChild;
	}

   /**   Rolls over to a new CA key pair and CA certificate.
   **   A pending key pair in the key ring is reused; otherwise a new one is generated.
   */
	void rollover(boolean force,SSLCert caPvt)
	{
		SSLCert cacert;
		RuntimeException rte = null;

		writeLock();
	failed:
		{
		try
		{
			long now = System.currentTimeMillis();
			if (!force)
				if (caKeys.length > 0)
					if (now < retiring)
						if (!caKeys[0].caCert.isRevoked())
							return;		// No rollover

			if (!force && caKeys.length > 0)
			{
				// Check if roll-over is acceptable (may have been revoked)
				if (!grantRollover(caKeys[0].caCert.isRevoked() ? SSLRuntimeException.CERT_REVOKED : SSLRuntimeException.CA_RETIRED))
				{
					addEvent(retiring = addSpan(new Date(),repeatReqSpan,1).getTime());
					return;
				}
			}

		// Reuse keys from key-ring (prior run has failed):
			SSLCert[] kr;

			if ((kr = token.getKeyRing(SSLToken.KEY_PAIR)).length == 0)
			{
				// An imported certificate requires a pending key pair
				if (caPvt != null)
					break failed;

		// Generate new key pair:
				cacert = token.generateKeyPair(keyAlg,keyLength,
					null,uniqueKeyLabel(caKeys.length == 0 ? null : caKeys[0].caCert.label()));
				updateToken(token,tokParams);
			}
			else
			{
				if (kr.length > 1)
				{
					log(ERROR|10,"More than one key pair in key ring - using one of those!");
				}
				cacert = kr[0];
			}

			Date dateTo = null;
			int issuerSN = 0;
			if (caKeys.length > 0)
			{
				dateTo = caKeys[0].caCert.validity()[1];
			}

			Date validTo;
			validTo = addSpan(new Date(),activeSpan,1);
			validTo = addSpan(validTo,maxValiditySpan,1);	// Max VALIDITY
			String name;

			name = issuerNameTemplate;
			int x;
			if ((x = name.indexOf("[###]")) > 0)
				name = name.substring(0,x)+cacert.label()+name.substring(x+5);

			// Without a superior CA the certificate must be requested externally
			if (superiorCA == null)
			{
			if (caPvt == null)
			{
				caPvt = requestCACertificate(dateTo,name,validTo,cacert,getCAExtensions(name,validTo,cacert));
				if (caPvt == null)
				{
					addEvent(retiring = addSpan(new Date(),repeatReqSpan,1).getTime());
					return;
				}
			}
			}

		// Create new keyset object:
			CAKey ck2[] = caKeys, ck[];
			int slot;

			if ((slot = caKeys.length) == 0)
			ck = new CAKey[1];
			else
			{
				issuerSN = caKeys[0].directory.getCSN();	// Continue serial numbers of the previous key
				System.arraycopy(caKeys,0,ck=new CAKey[slot+1],1,slot);	// Displace old keys
			}
			caKeys = ck;
			ck[0] = new CAKey();
			ck[0].directory = openCA(cacert.label(),issuerSN);
			ck[0].directory.caKey = ck[0];	// Needed for certificate -> CA key translation

		// Let the superior CA (or this CA itself, for a root) issue the certificate:
			if (caPvt == null)
			{
				try
				{
					caPvt = superiorCA.issueCert(this,0,
								null,PKI.x500Name(name),null,validTo,cacert,getCAExtensions(name,validTo,cacert),0);
				}
				catch(SSLRuntimeException e)
				{
					addEvent(retiring = addSpan(new Date(),repeatReqSpan,1).getTime());
					caKeys = ck2;
					rte = e;
					break failed;
				}
			}
			SSLCert cert;

		// caPvt contains the CA certificate
			if (superiorCA == null)
			{
				try
				{
				if ((cert = token.generatePrivateCertificate(caPvt,cacert.label())) == null
					|| !cert.label().equals(cacert.label()))
					throw new SSLRuntimeException(SSLRuntimeException.CERT_ERROR);

			// The signer chain and its CRLs are stored in the token:
				SSLCert signer = caPvt.signerCertificate();
				while(signer != null)
				{
					boolean external =
							signer.token() != null && signer.token() != token;

					token.add(external ?
						new SSLCert(signer.encode(),null) : signer,null);

					SSLCRL[] crlarr;
					if ((crlarr = signer.getCRLs()) != null)
						for (int y=0; y<crlarr.length; y++)
						try
						{
							token.addCRL(external ?
								new SSLCRL(crlarr[y].encode()) : crlarr[y],true);
						}
						catch(SSLRuntimeException e)
						{
						}
					if (signer == signer.signerCertificate())
						break;
					signer = signer.signerCertificate();
				} // while
				}
				catch(RuntimeException exc)
				{
					caKeys = ck2;
					rte = exc;
					break failed;
				}
			}
			else
			{
			cert = token.generatePrivateCertificate(caPvt,cacert.label());
			if (superiorCA != this)
				superiorCA.caKeys[0].caCert.validates(cert,false);	// Initializes the sub CA signer cert
			}

			ck[0].caCert = cert;
			Date dateTo2 = cert.validity()[1];
			ck[0].expired = dateTo2.getTime();
			addEvent(retiring = addSpan(dateTo2,maxValiditySpan,-1).getTime());
			updateToken(token,tokParams);	// Update the state (new active keyset), and key ring

			issueCRLs();
		}
		catch(Exception e)
		{
			desaster(2,"Rollover to new CA key/certificate failed",e);
			break failed;
		}
		finally
		{
			unlock();
		}
		return;
		}
		if (rte == null)
			rte = new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
		throw rte;
	}

   /**   Called from rollover() to ask whether the CA key/certificate rollover may be performed.
   **   Derived classes may obtain confirmations from humans or automatic scripts.
   **
   **   @param cause CERT_REVOKED if the current CA certificate was revoked, CA_RETIRED otherwise.
   **   @return true if the rollover was granted, false if the rollover should be deferred.
   */
	protected boolean grantRollover(int cause)
	{
		return true;
	}

   /**Returns the extensions to encode into the CA's certificate.
   ** @param issuerDN the DN of the CA
   ** @param validity the end of the validity of the CA certificate
   ** @param parentKey the certificate holding the new CA key
   */
	protected byte[] getCAExtensions(String issuerDN,Date validity,SSLCert parentKey)
	{
		return caExtensions;
	}

   /**   Requests a CA certificate for a CA without a superior CA.
   **   Plug-ins can override this method. If it returns null, the request is repeated later.
   */
	protected SSLCert requestCACertificate(Date validFrom,String issuerDN,Date validTo,SSLCert issuerKey,byte[] extensions)
	{
		desaster(7,"Unable to request CA certificate",null);
		return null;
	}

   /**Imports the CA certificate for a CA without a superior CA and rolls over to it.
   */
	public void importCACertificate(SSLCert cert) throws SSLRuntimeException
	{
		if (superiorCA != null)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);

		rollover(true,cert);
	}

   /**Imports a CRL of the signer of the CA certificate, for a CA without a superior CA.
	*/
	public void importCACRL(SSLCRL crl) throws SSLRuntimeException
	{
		if (superiorCA != null || caKeys.length == 0)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);

		writeLock();
		try
		{
			SSLCert cert = caKeys[0].caCert;
			if (cert.signerCertificate() == null)
				throw new SSLRuntimeException(SSLRuntimeException.NO_CERTIFICATE);
			cert.signerCertificate().addCRL(crl,true,true);
			if (cert.isRevoked())
			{
				try
				{
					updateToken(token,tokParams);
				}
				catch(Exception e)
				{
					desaster(3,"Purge operation failed",e);
				}
				rollover(false,null);
			}
		}
		finally
		{
			unlock();
		}
	}

   /**   Deletes the oldest CA keyset once its purge time has passed, unless it is the
   **   current one, and schedules the next purge.
   */
	public void purgeCA()
	{
		writeLock();
		try
		{
			long now = System.currentTimeMillis();
			int slot = caKeys.length-1;	// Oldest keyset

			if (slot < 0)
			{
				purgingCA = Long.MAX_VALUE;
				return;
			}

			if (purgingCA == 0)
			{
				purgingCA = addSpan(caKeys[slot].caCert.validity()[1],purgeCASpan,1).getTime();
			}

			if (now < purgingCA)
				return;

			if (slot == 0)
			{
			// The current keyset is the oldest one: reset purge schedule
				if ((purgingCA = caKeys[slot].caCert.validity()[1].getTime()) <= now)
					purgingCA = now+1000*60*60*24*7;
				return;
			}

		// Dispose keyset:
			CAKey ck = caKeys[slot];
			ck.directory.deleteDatabases();
			token.delete(ck.caCert);	// Remove CA cert and its private key
			updateToken(token,tokParams);

		// Schedule next:
			purgingCA = addSpan(caKeys[slot-1].caCert.validity()[1],purgeCASpan,1).getTime();
		// Shrink the caKeys[] array:
			System.arraycopy(caKeys,0,caKeys=new CAKey[slot],0,slot);
		}
		catch(Exception e)
		{
			desaster(3,"Purge operation failed",e);
		}
		finally
		{
			addEvent(purgingCA);
			unlock();
		}
	}

   /** Returns the name of the CA.
	**/
	public String toString()
	{
		return name;
	}


	public SSLCert[] caPrivateCerts()
	{
		readLock();
		try
		{
			CAKey[] caKeys2 = caKeys;
			SSLCert[] copy = new SSLCert[caKeys2.length];
			for (int x=0; x<caKeys2.length; x++)
				copy[x] = caKeys2[x].caCert;
			return copy;
		}
		finally
		{
			unlock();
		}
	}

   /** Returns an array of subordinate CA's.
	**/
	public synchronized CA[] subordinateCAs()
	{
		return subordinates.clone();
	}

   /** Returns the superior CA.
	**/
	public CA superiorCA()
	{
		return superiorCA;
	}

   /**Issues a new certificate.
   ** <ul>
   **  <li><code>flags</code>: flags stored with the certificate entry.</li>
   **  <li><code>DN</code>: the subject name (or null to use <code>encDN</code>).</li>
   **  <li><code>encDN</code>: the subject name in DER encoding.</li>
   **  <li><code>keyToBOEncoded</code>: the password for revocation, or null.</li>
   **  <li><code>notAfter</code>: the end of the validity, or null for the maximum.</li>
   **  <li><code>pkcs10cert</code>: the certificate holding the public key.</li>
   **  <li><code>extensions</code>: the extensions, or null for the default ones.</li>
   **  <li><code>uAttrHash</code>: hash of the unique attributes.</li>
   ** </ul>
   */
	public SSLCert issueCert(int flags,String DN,byte[] encDN,byte[] keyToBOEncoded,
				Date notAfter,SSLCert pkcs10cert,byte[] extensions,long uAttrHash) throws SSLRuntimeException
	{
		return issueCert(null,flags,DN,encDN,keyToBOEncoded,notAfter,pkcs10cert,
				extensions == null ? certExtensions : extensions,uAttrHash);
	}

   /** Issues a new certificate. <code>forCA</code> is the subordinate CA requesting its
	** own certificate, or null; in the latter case the validity is capped to the maximum.
	**/
	private SSLCert issueCert(Object forCA,int flags,String DN,byte[] encDN,byte[] password,
										Date caRequestDate,SSLCert pkcs10cert,byte[] extensions,long uAttrHash) throws SSLRuntimeException
	{
		try
		{
		long pidhi = 0;

	// Key hash: the first 64 bits of the SHA-1 hash of the public key
		if (pkcs10cert.alg == SSLCert.RSA || pkcs10cert.alg == SSLCert.DSA)
		{
			byte[] tbh2 = CL3.exportKey(pkcs10cert.pubKey,CL3.SPKI);
			byte[] pid2 = new byte[20];
			CL3.sha(null,tbh2,0,tbh2.length,pid2,0);

			pidhi = (((long)CL3.msbf4(pid2,0))<<32)
				| (((long)CL3.msbf4(pid2,4))&0xffffffffL);
		}

		Date now = new Date();
		Date notBefore;

		Date maxExpire;
		maxExpire = addSpan(now,maxValiditySpan,1);
		if (caRequestDate == null)
		caRequestDate = maxExpire;
		if (forCA == null)
		if (maxExpire.before(caRequestDate))
		caRequestDate = maxExpire;

		writeLock();
		try
		{
			if (caKeys.length == 0)
				throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);

			if (caKeys[0].caCert != null)
			{
				if (caRequestDate.getTime() > caKeys[0].expired)
					throw new SSLRuntimeException(SSLRuntimeException.CA_RETIRED);
				if (caKeys[0].caCert.isRevoked())
					throw new SSLRuntimeException(SSLRuntimeException.CERT_REVOKED);
			}

			Directory ct = caKeys[0].directory;
			CE ce = ct.newCE();
			notBefore = addSpan(now,clockDriftSpan,-1);

			if (DN == null)
				DN = PKI.x500Name(encDN,0);

			ce.flags = flags;
			ce.password = password == null ?
						new byte[1] : password.clone();
			ce.attributes = encodeAttributes(parseAttributes(DN));
			validity[0] = notBefore;
			ce.notBefore = notBefore.getTime();
			validity[1] = caRequestDate;
			ce.notAfter = caRequestDate.getTime();
			ce.keyHash = pidhi;
			ce.uAttrHash = uAttrHash;

			if (ce.notBefore >= ce.notAfter)
				throw new SSLRuntimeException(SSLRuntimeException.CERT_INVALID);

		// Check for existing database entry:
		if (pidhi != 0 || uAttrHash != 0)
		{
			int slot;
			if ((slot = ct.findCE(uAttrHash,pidhi,ce.notBefore)) >= 0)
			{
				CE t2 = ct.getCE(slot);

				if (ce.keyHash==t2.keyHash
				&& ce.uAttrHash==t2.uAttrHash
				&& System.currentTimeMillis()
					< addSpan(new Date(t2.notBefore),issueRecoverSpan,1).getTime())
				{
					// Return the certificate issued before:
					SSLCert cert = new SSLCert(t2.getCert(),null);
					caKeys[findCAKey(getSerialNumber(cert))].caCert.validates(cert,true);
					return cert;
				}

				throw new SSLRuntimeException(ce.keyHash == t2.keyHash ? SSLRuntimeException.KEY_EXISTS : SSLRuntimeException.NAME_EXISTS);
			} // if (Found)
		}

			int SN;
			TL.wrN(SN=ct.getCSN(),serialNo,0,4);
			SSLCert cert =
				PKI.x509Cert(pkcs10cert,caKeys[0].caCert,encDN,serialNo,validity,extensions,null);

			(caKeys[0].caCert == null ? cert : caKeys[0].caCert).validates(cert,true);

			ce.cert = cert.x509;
			ct.addCert(SN,ce);

			return cert;
		}
		finally
		{
			unlock();
		}
		}
		catch(Throwable t)
		{
			throw CA.<RuntimeException>sneakyThrow(t);
		}
	}

   /**   Issues a full CRL and a delta CRL for every CA key and schedules the next CRL issue.
   */
	public void issueCRLs()
	{
		long now = System.currentTimeMillis();
		writeLock();
		try
		{
			if (caKeys.length == 0)
				throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
			if (now > caKeys[0].expired)
				throw new SSLRuntimeException(SSLRuntimeException.CA_RETIRED);
			if (caKeys[0].caCert.isRevoked())
				throw new SSLRuntimeException(SSLRuntimeException.CERT_REVOKED);

			for (int s=0; s<caKeys.length; s++)
			{
				CAKey ai2 = caKeys[s];

				// Both CRLs are built backwards from the end of the buffers
				byte[] crl = new byte[lastCRLSize];
				byte[] delta = new byte[lastCRLSize];

				SSLCert certs = ai2.caCert;
				int masterCRLNo = ai2.directory.getRSN();

				long now2;
				while ((now2 = System.currentTimeMillis())/1000 <= ai2.lastCRL/1000)
				{
					// Keep the times of consecutive CRLs apart:
					try {Thread.sleep(500); } catch(Exception ee) {}
				}
				long nextThis = addSpan(new Date(now2),crlInterval,1).getTime();
				now = now2;

			// 532 bytes at the end are reserved for the signature
				int crlEnd = crl.length-532;
				int crlIdx = crlEnd;
				int deltaEnd = delta.length-532;
				int deltaIdx = deltaEnd;

				if (crlExtensions != null)
					System.arraycopy(crlExtensions,0,crl,crlIdx-=crlExtensions.length,crlExtensions.length);

			// CRL number extension (OID 2.5.29.20):
				int extEnd = crlIdx;
				int p = PKI.wrInt(masterCRLNo,crl,crlIdx);
				p = SSLCert.wTLV(crl,p,4,extEnd-p,null);
				p -= 5;
				crl[p] = 6;
				CL3.msbf4(0x03551D14,crl,p+1);
				int crlExt = SSLCert.wTLV(crl,p,48,extEnd-p,null);

			// The delta CRL gets the same extensions plus the delta CRL indicator (OID 2.5.29.27):
				int extLen = crlEnd-crlExt;
				int deltaExtEnd;
				System.arraycopy(crl,crlExt,delta,deltaExtEnd=deltaIdx-extLen,extLen);
				int q = PKI.wrInt(masterCRLNo-1,delta,deltaExtEnd);
				q = SSLCert.wTLV(delta,q,4,deltaExtEnd-q,null);
				q -= 5;
				delta[q] = 6;
				CL3.msbf4(0x03551D1B,delta,q+1);
				int deltaExt = SSLCert.wTLV(delta,q,48,deltaExtEnd-q,null);

			// Wrap the extensions in SEQUENCE and [0]:
				crlIdx = SSLCert.wTLV(crl,crlExt,48,crlEnd-crlExt,null);
				crlIdx = SSLCert.wTLV(crl,crlIdx,160,crlEnd-crlIdx,null);
				deltaIdx = SSLCert.wTLV(delta,deltaExt,48,deltaEnd-deltaExt,null);
				deltaIdx = SSLCert.wTLV(delta,deltaIdx,160,deltaEnd-deltaIdx,null);

				CE[] ctlocal = ai2.directory.cdb;
				int ncrl = ai2.directory.cdbNext;
				int crlTBSI = crlIdx;
				int crlTBSR = deltaIdx;
				long lastCRLStep = CE.encodeRevocation(0,ai2.lastCRL);	// revocation times keep only their 16 ms step
				while (--ncrl >= 0)
				{
				// Skip entries that are not revoked, or expired and already listed before:
					CE ce = ctlocal[ncrl];
					if (ce.revocationTime() == 0)
						continue;
					if (now > ce.notAfter)
					if (ce.revocationTime() <= lastCRLStep)
						continue;

				// Grow buffers:
					if (crlIdx-256 < 0)
					{
						int size = crl.length;
						System.arraycopy(crl,0,crl=new byte[size+10240],10240,size);
						crlIdx += 10240;
						crlEnd += 10240;
						crlTBSI += 10240;
					}
					if (deltaIdx-256 < 0)
					{
						int size = delta.length;
						System.arraycopy(delta,0,delta=new byte[size+10240],10240,size);
						deltaIdx += 10240;
						deltaEnd += 10240;
						crlTBSR += 10240;
					}

				// Revoked entry: serial number, revocation time and reason code extension (OID 2.5.29.21)
					int startCRL = crlIdx;
					crl[crlIdx-1] = (byte)ce.revocationReason();
					CL3.msbf4(0x04030A01,crl,crlIdx-5);
					crlIdx -= 10;
					crl[crlIdx] = 6;
					CL3.msbf4(0x03551D15,crl,crlIdx+1);
					int e = SSLCert.wTLV(crl,crlIdx,48,startCRL-crlIdx,null);
					e = SSLCert.wTLV(crl,e,48,startCRL-e,null);
					e = SSLCert.wTime(new Date(ce.revocationTime()),0,crl,e);
					e = PKI.wrInt(ncrl+ai2.directory.cdbStartSN,crl,e);	// Serial number
					crlIdx = SSLCert.wTLV(crl,e,48,startCRL-e,null);

				// Revocations since the last CRL also go into the delta CRL:
					if (ce.revocationTime() > lastCRLStep)
					{
						int size = startCRL-crlIdx;
						System.arraycopy(crl,crlIdx,delta,deltaIdx-=size,size);
					}
				} // while

				if (crlIdx < crlTBSI)
					crlIdx = SSLCert.wTLV(crl,crlIdx,48,crlTBSI-crlIdx,null);
				if (deltaIdx < crlTBSR)
					deltaIdx = SSLCert.wTLV(delta,deltaIdx,48,crlTBSR-deltaIdx,null);

			// Header: version, algorithm, issuer, thisUpdate and nextUpdate
				int headEnd = crlIdx;
				int t = SSLCert.wTime(new Date(nextThis),0,crl,crlIdx);
				t = SSLCert.wTime(new Date(now),0,crl,t);
				int issuer;
				System.arraycopy(certs.x509,certs.sub,crl,issuer=t-certs.subL,certs.subL);
				int tbsStart = PKI.wrInt(1,crl,certs.alg == SSLCert.RSA ?
									 SSLCert.wTLV(crl,issuer,48,13,PKI.ASN1_RSA_SHA256) :
								  	 SSLCert.wTLV(crl,issuer,48,11,PKI.ASN1_DSA));
			// The delta CRL uses the same header
				int headLen = headEnd-tbsStart;
				int deltaStart;
				System.arraycopy(crl,tbsStart,delta,deltaStart=deltaIdx-headLen,headLen);

				RE rec = ai2.directory.newRE();
				RE rec2 = ai2.directory.newRE();
				rec.thisUpdate = now;
				rec.nextUpdate = nextThis;

				rec.crl = PKI.generate(crl,tbsStart,crlEnd,certs);

				rec2.thisUpdate = now;
				rec2.nextUpdate = nextThis;

				rec2.crl = PKI.generate(delta,deltaStart,deltaEnd,certs);

				ai2.directory.addCRLs(masterCRLNo,rec2,rec);
				ai2.caCert.addCRL(new SSLCRL(rec.crl),false,true);
				lastCRLSize = crl.length;	// Keep as minimum crl buffer size for later
				ai2.lastCRL = now;
				ai2.nextCRL = nextThis;
		} // for (Each CA key)
			addEvent(caKeys[0].nextCRL);
			// Revocation times keep only their 16 ms step: let no later revocation share the step of these CRLs
			while (CE.encodeRevocation(0,System.currentTimeMillis()) == CE.encodeRevocation(0,now))
			{
				try {Thread.sleep(1); } catch(Exception ee) {}
			}
		}
		finally
		{
			unlock();
		}
	}

   /**   Revokes a certificate by serial number.
   ** <ul>
   **  <li><code>index</code>: the serial number of the certificate.</li>
   **  <li><code>revocationReason</code>: one of the revocation reason constants of this class;
   **      <code>REMOVE_FROM_CRL</code> releases a certificate on hold.</li>
   **  <li><code>password</code>: the password for revocation, or null.</li>
   ** </ul>
   */
	public void revokeCert(int index,int revocationReason,byte[] password) throws SSLRuntimeException
	{
		CE ce = caKeys[findCAKey(index)].directory.getCE(index);
		modifyCE(ce,0,0,
			   (revocationReason == REMOVE_FROM_CRL ? 0 : System.currentTimeMillis()),
			    revocationReason,null,password);
	}

   /**   Forces a rollover to a new CA key and certificate.
   */
	public void retireCACert()
	{
		rollover(true,null);
	}


	private byte[] getCRL(int index,SSLCert cert)
	{
		readLock();
		try
		{
			for (int x=0; x<caKeys.length; x++)
				if (caKeys[x].caCert.equals(cert))
				{
					Directory table = caKeys[x].directory;
					int slot = index == -1 ? table.getRSN() : (index == 0 ? table.getRSN()-1 : index);
					return table.getRE(slot).getCRL();
				} // if
			return null;
		}
		finally
		{
			unlock();
		}
	}

	public byte[] getLatestCRL(SSLCert caKey)
	{
		return getCRL(-1,caKey);
	}

   /**   Returns the CRL with the given number; 0 selects the one before the latest.
   */
	public byte[] getDeltaCRL(SSLCert caKey,int bounding)
	{
		return getCRL(bounding,caKey);
	}

	// Finds the CA key whose serial number range contains the serial number:
	private int findCAKey(int index) throws SSLRuntimeException
	{
		int x = -1;
		int end = caKeys.length-1;
		while(index < caKeys[++x].directory.getBaseCSN() && x != end)
			;
		return x;
	}
		
   /**Gets the corresponding CA certificate for a serial number.
	**/
	public SSLCert getPrivateCACert(int index)
	{
		readLock();
		try
		{
			return caKeys[findCAKey(index)].caCert;
		}
		finally
		{
			unlock();
		}
	}

   /**Returns the CE for a certificate.
	**/
	public CE getCE(int index)
	{
		readLock();
		try
		{
			return caKeys[findCAKey(index)].directory.getCE(index);
		}
		finally
		{
			unlock();
		}
	}

   /**   Modifies the fields of a CE; a non-negative revocation time revokes or releases it.
	*/
	void modifyCE(CE ce,int flags,int mask,long revocationTime,int revocationReason,byte[] attrs, byte[] password)
	{
		writeLock();
		try
		{
			if (password != null)
			if (password.length > 0)
			if (ce.password.length != password.length
			||  !CL3.cmp(ce.password,0,password,0,password.length))
			if (!verifyPassword(password,ce.password))
			throw new SSLRuntimeException(SSLRuntimeException.AUTH_FAILED);

			if (revocationTime >= 0)
			{
				if (revocationReason < 0 || revocationReason > ACA_COMPROMISE || revocationReason == 7)
				throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);

				if (revocationTime > ce.notAfter)
				throw new SSLRuntimeException(SSLRuntimeException.CERT_EXPIRED);
				// Only certificates on hold can be released, and only unrevoked ones revoked:
				if ((revocationReason == REMOVE_FROM_CRL)
				? (ce.revocationTime() == 0 || ce.revocationReason() != CERTIFICATE_HOLD)
				: (ce.revocationTime() != 0 || revocationTime == 0))
				throw new SSLRuntimeException(SSLRuntimeException.CERT_REVOKED);
				revocationTime = revocationTime == 0 ? 0L :
						    CE.encodeRevocation(revocationReason,revocationTime);
			} // if (Revoke)
			ce.dir.modifyCE(ce,mask,flags,revocationTime,attrs);
		}
		finally
		{
			unlock();
		}
		return;
	}

   /**   Encodes an issued certificate.
   **   @param format One of the following:<ul>
   **       <li><code>DER_CERT</code></li>
   **       <li><code>PKCS7_CERT</code></li>
   **       <li><code>PKCS7_CHAIN</code></li>
   **       <li><code>PKCS7_CHAIN_WITH_CRLS</code></li>
   **       </ul>
	**/
	public byte[] encodeCert(int caSerNo,int format)
	{
		return encodeCert(null,caSerNo,format);
	}

   /**   Encodes a CA certificate.
   **   @param format One of the following:<ul>
   **       <li><code>DER_CERT</code></li>
   **       <li><code>PKCS7_CERT</code></li>
   **       <li><code>PKCS7_CHAIN</code></li>
   **       <li><code>PKCS7_CHAIN_WITH_CRLS</code></li>
   **       </ul>
	**/
	public byte[] encodeCACert(SSLCert signer,int format)
	{
		return encodeCert(signer,-1,format);
	}

	private byte[] encodeCert(SSLCert caCert,int caSerNo,int format)
	{
		try
		{
		readLock();
		try
		{
			byte[] enc;

			if (caCert == null)
			{
				CAKey ai = caKeys[findCAKey(caSerNo)];
				caCert = ai.caCert;
				enc = ai.directory.getCE(caSerNo).getCert();
			}
			else
				enc = new byte[0];

			if (format == DER_CERT)
				return caSerNo < 0 ? caCert.encode() : enc.clone();

			boolean recurse = format == PKCS7_CHAIN_WITH_CRLS;
			int idx = enc.length;
			int crlPacketLength = 0;
			byte[] fifo = null;

			// The first pass computes the sizes, the second one fills the buffer
			while(true)
			{
				if (format != PKCS7_CERT || caSerNo < 0)
				{
					SSLCert tb = caCert;
					do
					{
						if (fifo != null)
							System.arraycopy(tb.x509,0,fifo,idx,tb.x509.length);
						idx += tb.x509.length;

						if (recurse)
						{
							for (SSLCRL crl = tb.crls; crl != null; crl = crl.next)
							{
								if (crl.next == null)
								{
									if (fifo != null)
										System.arraycopy(crl.x509,0,fifo,crlPacketLength,crl.x509.length);
									crlPacketLength += crl.x509.length;
								}
							}
						}
					}
					while(format != PKCS7_CERT && tb.signer != tb && (tb = tb.signer) != null);
				}
				if (fifo != null)
					return fifo;

				// Create the PKCS7 prelude:
				System.arraycopy(P7_PRELUDE,0,fifo = new byte[idx+crlPacketLength+(recurse ? 51 : 47)],0,37);
				System.arraycopy(enc,0,fifo,37,enc.length);
				if (recurse)
				{
				// Start of the CRL packet:
					crlPacketLength = 37+idx+4;
					fifo[crlPacketLength-2] = (byte)0xA1;
					fifo[crlPacketLength-1] = (byte)0x80;
				}

				fifo[fifo.length-8] = 0x31;
				idx = 37+enc.length;
			}
		}
		finally
		{
			unlock();
		}
		}
		catch(Throwable t)
		{
			throw CA.<RuntimeException>sneakyThrow(t);
		}
	}

   /** Creates (id == null), updates or deletes (data == null) a request record.
	*  The record is updated in memory and persistently.
	*  @param id The RA ID of an existing record, or null for a new record
	*  @param lastModified Must equal the last modification time of the record
	*  @param data The data to be stored, or null to delete the record
	*/
	public CRE updateRequest(String id,String owner,String states,byte[] data,int certSerNo,long lastModified)
			throws SSLRuntimeException
	{
		int clip = -1;
		CRE r;
		synchronized(registryLock)
		{
		found:
			{
				if (id != null)
				{
					if (owner != null && states != null)
					{
						for (int x=0; x<nRegRecords; x++)
							if (registryRecords[x] != null && id.equals(registryRecords[x].id))
							{
								clip = x;
								r = registryRecords[x];
								break found;
							}
					}
					throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
				}

			// Create new request:
				r = new CRE();
				long high = ((long)CL3.msbf4(SSLToken.getRandom(4),0))<<32;
				r.id = Long.toString((high^CL3.msbf4(SSLToken.getRandom(4),0))>>>1,36);
				r.file = baseDir+"/ra/"+r.id;

				lastModified = 0L;
				for (int x=0; ; x++)
				{
					if (x >= nRegRecords)
					{
						System.arraycopy(registryRecords,0,registryRecords=new CRE[nRegRecords+256],0,nRegRecords);
						registryRecords[nRegRecords++] = r;
						break;
					}
					if (registryRecords[x] == null)
					{
						clip = x;
						registryRecords[x] = r;
						break;
					}
				}
			}

			if (lastModified != r.lastModified)
				throw new SSLRuntimeException(SSLRuntimeException.OBSOLETE);

			byte[] d2;
			if (data != null)
			{
				r.owner = owner;
				r.state = states;
				r.data = data;
				r.certSerial = certSerNo;
				r.lastModified = System.currentTimeMillis();
				if (r.state.length() > 0)
				if ("I".indexOf(r.state.charAt(0)) >= 0)
				{
					long t2 = addSpan(new Date(r.lastModified),purgeRASpan,1).getTime();
					if (t2 < purgingRegistry)
					{
						purgingRegistry = t2;
						addEvent(t2);
					}
				}

			// Record layout: owner, state (each with 2-byte length), lastModified, certSerial, data
				byte[] ownerBytes = utf8(r.owner);
				byte[] stateBytes = utf8(r.state);
				d2 = new byte[2+2+8+4+ownerBytes.length+stateBytes.length+data.length];
				CL3.msbf2(ownerBytes.length,d2,0);
				System.arraycopy(ownerBytes,0,d2,2,ownerBytes.length);
				CL3.msbf2(stateBytes.length,d2,2+ownerBytes.length);
				System.arraycopy(stateBytes,0,d2,
					4+ownerBytes.length,
					stateBytes.length);
				int dx = 4+ownerBytes.length+stateBytes.length;
				CL3.msbf4((int)(r.lastModified>>32),d2,dx);
				CL3.msbf4((int)(r.lastModified),d2,dx+=4);

				CL3.msbf4(r.certSerial,d2,dx+=4);
				System.arraycopy(data,0,d2,dx+4,data.length);
			}
			else
			{
				r.data = null;
				d2 = null;
				registryRecords[clip] = null;
			}

			saveRequest(r,d2);
		}  // synchronized
		return r;
	}

   /** Retrieves the request record with the given id.
	*/
	public CRE retrieveRequest(String id)
	{
		synchronized(registryLock)
		{
			CRE[] registryRecords2 = registryRecords;
			for (int clip=0; clip<nRegRecords; clip++)
			{
				CRE r;
				if ((r = registryRecords2[clip]) != null)
				if (r.id.equals(id))
					return r;
			}
			return null;
		}
	}

   /** Lists the request records of the given owner whose state starts with one of
	* the characters in 'states'. A null argument matches any value.
	*/
	public CRE[] listPendingRequests(String owner,String states)
	{
		CRE[] c;
		synchronized(registryLock)
		{
			int n = 0;
			CRE[] list = new CRE[nRegRecords];
			for (int x=0; x<nRegRecords; x++)
			{
				CRE query;
				String state;
				if ((query = registryRecords[x]) == null)
					continue;
				if (owner != null)
				if (!owner.equals(query.owner))
					continue;
				if (states != null)
				{
					if (!((state = query.state).length() > 0))
						continue;
					if (states.indexOf(state.charAt(0)) < 0)
						continue;
				}
				if (list != null)
					list[n] = registryRecords[x];
				n++;
			}
			System.arraycopy(list,0,c = new CRE[n],0,n);
		} // synchronized
		return c;
	}

   /** Saves the request record to persistent storage; null data deletes it.
	*/
	protected void saveRequest(CRE ddr,byte[] data)
	{
		try
		{
			updateData(ddr.file,data);
		}
		catch (Exception e)
		{
			desaster(13,"Cannot update RA entry '"+ddr.id+"'",e);
		}
	}

   /** Loads all records of the RA. Unreadable records are deleted.
	*/
	protected CRE[] openRA()
	{
		try
		{
			String[] list = listData(baseDir+"/ra");
			CRE[] regRecs = new CRE[list.length];
			for (int x=0; x<regRecs.length; x++)
			{
				String fn = list[x];
				CRE ddr = regRecs[x] = new CRE();
				ddr.file = fn;
				byte[] buf = readData(fn);
				try
				{
					ddr.id = fn.substring(fn.lastIndexOf('/')+1);
					int p;
					ddr.owner = utf8(buf,2,(p=2+CL3.msbf2(buf,0)));
					ddr.state = utf8(buf,p+2,(p=p+2+CL3.msbf2(buf,p)));
					ddr.lastModified = (((long)CL3.msbf4(buf,p))<<32)
									 | (((long)CL3.msbf4(buf,p+4))&0xffffffffL);
					ddr.certSerial = CL3.msbf4(buf,p+8);
					ddr.data = new byte[buf.length-(p+=12)];
					System.arraycopy(buf,p,ddr.data,0,ddr.data.length);
				}
				catch(Exception e)
				{
					updateData(list[x],null);
					regRecs[x] = null;
				}
			}
			return regRecs;
		}
		catch(Exception e)
		{
			desaster(5,"Failed to initialize registry components",e);
		}
		return null;
	}

   /** Purges expired RA records. For an expired record in state 'I' the certificate
	*  is revoked. The method also schedules the next purge run.
	*/
	protected void purgeRA()
	{
		synchronized(registryLock)
		{
			long minCRE = Long.MAX_VALUE;
			long now = addSpan(new Date(),purgeRASpan,-1).getTime();	// Records modified up to this time expire
			for (int clip=0; clip<nRegRecords; clip++)
			{
				CRE r;
				char s2;

				if ((r = registryRecords[clip]) == null)
					continue;
				if (r.state.length() == 0)
					continue;
				if ("I".indexOf(s2 = r.state.charAt(0)) < 0)
					continue;

				long expires = r.lastModified;

				if (expires <= now)
				{
				// Revoke affected certificate:
					if (s2 == 'I')
					{
						try
						{
							revokeCert(r.certSerial,0,null);    // Revoke unconfirmed
						}
						catch(Exception e)
						{
							log(ERROR|12,"Unable to revoke unconfirmed certificate #"+r.certSerial+": "+stackToStr(e));
						}
					}

					try
					{
						saveRequest(r,null);
					}
					catch(Exception e)
					{
						desaster(4,"Cannot update RA record '"+r.id+"'",e);
					}
					r.id = null;
					registryRecords[clip] = null;
				}
				else
				{
					if (expires < minCRE)
					{
						minCRE = expires;
					}
				}
			}
			addEvent(purgingRegistry = addSpan(minCRE!=Long.MAX_VALUE?new Date(minCRE):new Date(),purgeRASpan,1).getTime());
		} // synchronized(registryLock)
	}

   /** Schedules a custom event; checkEvents() is called when it is due.
	**/
	public void setEvent(long time)
	{
		if (time < customEvent)
		{
			customEvent = time;
			addEvent(time);
		}
	}

	/** Called when a custom event set by setEvent() is due. Override as needed.
	**/
	protected void checkEvents()
	{
	}

   /** Starts a query across the directories of all CA keys.
	** @param defn The query, as String or as UTF-8 encoded bytes.
	** @return The query data.
	**/
	public Object[] query(Object defn)
	{
		Object[] q = new Object[caKeys.length];
		byte[] d = defn instanceof String ? utf8((String)defn,null,0,null) : (byte[])defn;
		for (int x=0; x<caKeys.length; x++)
			q[x] = caKeys[x].directory.query(d);
		return q;
	}

   /** Returns the serial number of the next match of a query, or -1 if there is none.
	**/
	public int getNextMatch(Object[] query,int lastSerialNo)
	{
		for (int x=0; x<query.length; x++)
		{
			int sn;
			if ((sn = caKeys[x].directory.getNextMatch(query[x],lastSerialNo)) >= 0)
				return sn;
		}
		return -1; // No more records
	}

   /** Counts the matches of a query.
	**/
	public int numberOfMatches(Object[] query)
	{
		int num = 0;
		for (int x=0; x<query.length; x++)
		{
			num += caKeys[x].directory.numberOfMatches(query[x]);
		}
		return num;
	}


	// Logs a fatal failure and throws an Error:
	public final void desaster(int seq,String msg,Throwable e)
	{
		log(DESASTER|seq,msg = e == null ? msg : msg+"\n"+stackToStr(e));
		throw new Error("DESASTER: "+(e == null ? msg : msg+": "+e));
	}

	static String stackToStr(Throwable e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.close();
		return sw.toString();
	}

   /** Logs a message with a code (severity and number) to the log file.
	*  The log file is restarted when it exceeds 60000 bytes.
	*/
	public void log(int code,String description)
	{
		synchronized(LOGLOCK)
		{
			String txt = ""+Integer.toString(code,16)+"] "
							+dateFmt.format(new Date())+""+name+" : "
							+description;
			RandomAccessFile raf = null;
			try
			{
				File f;
				if ((f = new File(logFile)).length() > 60000)
					f.delete();
				(raf = new RandomAccessFile(logFile,"rw")).seek(raf.length());
				raf.write(txt.getBytes());
			}
			catch(Exception e)
			{
				System.err.println("Cannot log to file <"+logFile+">: "+e+"\n"+txt);
				e.printStackTrace();
			}
			finally
			{
				try
				{
					raf.close();
				}
				catch(Exception ee)
				{
				}
			}
		}
	}


	/**Opens the Directory of a CA key. <code>skipToCSN</code> is the first serial number,
	**or -1 for an existing directory.
	**/
	protected Directory openCA(String nameIdx,int skipToCSN) throws Exception
	{
		return new Directory(this,baseDir+"/"+nameIdx,skipToCSN,dblogs);
	}
	
	protected void updateToken(SSLToken t,Object parm) throws Exception
	{
		if (!(t instanceof SSLPKCS12Token))
			return;	// Updates not used for external tokens
		try
		{
			updateData(baseDir+"/cakeys.pfx",((SSLPKCS12Token)t).encode(parm.toString()));
		}
		catch(Exception e)
		{
			desaster(6,"Unable to update CA state: "+baseDir+"/cakeys.pfx",e);
		}
	}
	
	protected SSLToken loadToken(Object parm) throws Exception
	{
		SSLPKCS12Token t = new SSLPKCS12Token();
		byte[] buf;
		if ((buf = readData(baseDir+"/cakeys.pfx")).length > 0)
		t.open(buf,(String)parm);
		return t;
	}

	protected void changeTokenParam(SSLToken t,Object parm,Object oldParm) throws Exception
	{
		updateToken(t,parm);
	}

   /**Changes the token parameter (e.g. the password protecting the CA key ring).
   **@param parm The new parameter
	**/
	public void changeTokenParam(Object parm) throws Exception
	{
		writeLock();
		try
		{
			changeTokenParam(token,parm,tokParams);
			tokParams = parm;	
		}
		finally
		{
			unlock();
		}
	}

	public synchronized boolean isClosed()
	{
		return caKeys == null;
	}

	public synchronized void close()
	{
		writeLock();
		try
		{
			synchronized(eventHandler)
			{
				for (int x=0; x<eventQueue.length; x++)
				{
					if (eventQueue[x] == this)
					{
						CA[] list = new CA[eventQueue.length-1];
						System.arraycopy(eventQueue,0,list,0,x);
						System.arraycopy(eventQueue,x+1,list,x,eventQueue.length-x-1);
						eventQueue = list;
						break;
					}
				}
			}
			eventTime = Long.MAX_VALUE;
			if (superiorCA != null && superiorCA != this)
			{
				CA[] subs = superiorCA.subordinates;
				CA[] list = new CA[subs.length-1];
				int n = 0;
				for (int x=0; x<subs.length; x++)
					if (subs[x] != this)
						list[n++] = subs[x];
				superiorCA.subordinates = list;
			}
			if (caKeys != null)
			{
				synchronized(lockCounts)
				{
					for (int x=0; x<caKeys.length; x++)
					{
						try
						{
							caKeys[x].directory.close();
						}
						catch(Exception e)
						{
							log(ERROR|14,"Exception while closing DB:\n"+stackToStr(e));
						}
					}
				}
			}
		}
		finally
		{
			unlock();
		}
		name = null;
		tokParams = null;
		baseDir = null;
		subordinates = null;
		caKeys = null;
		registryRecords = null;
	}

   /** Sets the policy. The policy consists of lines <code>keyword=value</code>;
	*  lines starting with '#' are comments. Keywords are identified by their hash value.
	*  Nothing is changed if any line is invalid.
	*/
	public synchronized void setPolicy(String policy) throws SSLRuntimeException
	{
		String issuerNameTemplate = this.issuerNameTemplate;
		int keyLength = this.keyLength;
		int keyAlg = this.keyAlg;
		String activeSpan = this.activeSpan;
		String maxValiditySpan = this.maxValiditySpan;
		String issueRecoverSpan = this.issueRecoverSpan;
		String purgeCASpan = this.purgeCASpan;
		String crlInterval = this.crlInterval;
		String maintenanceInterval = this.maintenanceInterval;
		String purgeRASpan = this.purgeRASpan;
		String clockDriftSpan = this.clockDriftSpan;
		String repeatReqSpan = this.repeatReqSpan;
		byte[] caExtensions = this.caExtensions;
		byte[] certExtensions = this.certExtensions;
		String dblogs = this.dblogs;
		try
		{
			int len = policy.length();
			int x = -1;
		parse:
			while(true)
			{
				if (++x >= len)
				{
					this.keyAlg = keyAlg;
					this.keyLength = keyLength;
					this.activeSpan = activeSpan;
					this.maxValiditySpan = maxValiditySpan;
					this.issueRecoverSpan = issueRecoverSpan;
					this.purgeCASpan = purgeCASpan;
					this.crlInterval = crlInterval;
					this.maintenanceInterval = maintenanceInterval;
					this.purgeRASpan = purgeRASpan;
					this.issuerNameTemplate = issuerNameTemplate;
					this.clockDriftSpan = clockDriftSpan;
					this.repeatReqSpan = repeatReqSpan;
					this.caExtensions = caExtensions;
					this.certExtensions = certExtensions;
					this.dblogs = dblogs;
					addEvent(0L);
					return;
				}
				char c;
				if ((c = policy.charAt(x)) != '#' && c != '\n' && c != '\r')
				{
				// Hash the keyword:
					int key = 0;
					char k;
					while(x < len && (k = policy.charAt(x++)) != '=')
						key = key*31+k;
					if (key == -597994965)
					{
						System.err.println("Deprecated policy keyword. Rename keepRegRecSpan -> purgeRASpan!");
						key = 170887812;
					}
					if (key == -1680191851)
					{
						System.err.println("Deprecated policy keyword. Rename purgeSpan -> purgeCASpan!");
						key = -258549453;
					}
					int start = x;
					for (; x < len && policy.charAt(x) != '\n'; x++)
						;
					String value = policy.substring(start,x-(policy.charAt(x-1) == '\r' ? 1 : 0));

					if (key == 351608024)
					{
						// Policy version
						if (!value.equals("1.0"))
							break parse;
					}
					else if (key == -1896978050)
					{
						issuerNameTemplate = value;
						PKI.x500Name(value);
					}
					else if (key == 2092319269)
					{
						keyLength = Integer.parseInt(value);
						if (keyLength < 512)
							break parse;
					}
					else if (key == -1134701891)
					{
						if ("RSA".equals(value))
							keyAlg = SSLCert.RSA;
						else if ("DSA".equals(value))
							keyAlg = SSLCert.DSA;
						else
							break parse;
					}
					else if (key == 1867708178 || key == 1647015256)
					{
					// Hex encoded extensions:
						int vlen = value.length();
						if ((vlen & 1) != 0)
							break parse;
						byte[] bs = new byte[vlen/2];
						for (int y=0; y<vlen; y+=2)
						{
							int v;
							if ((v = PKI.isHex(value.charAt(y))<<4 | PKI.isHex(value.charAt(y+1))) < 0)
								break parse;
							bs[y/2] = (byte)v;
						}
						if (key == 1867708178)
							caExtensions = bs;
						else
							certExtensions = bs;
					}
					else if (key == -1338219731)
					{
						if ("keep".equals(value))
							dblogs = "keep";
						else if ("dispose".equals(value))
							dblogs = "dispose";
						else
							break parse;
					}
					else
					{
					// Time spans; the value is validated first:
						addSpan(new Date(),value,1);
						if (key == 2043934576)
							activeSpan = value;
						else if (key == -1754677984)
							maxValiditySpan = value;
						else if (key == -331779019)
							issueRecoverSpan = value;
						else if (key == -258549453)
							purgeCASpan = value;
						else if (key == 266247618)
							crlInterval = value;
						else if (key == 1631222008)
							maintenanceInterval = value;
						else if (key == 170887812)
							purgeRASpan = value;
						else if (key == 145750565)
							clockDriftSpan = value;
						else if (key == -1461347603)
							repeatReqSpan = value;
						else
							break parse;
					}
				}
				else if (c == '#')
				{
				// Skip comment line:
					char k;
					while(++x < len && (k = policy.charAt(x)) != '\n'
						&& (k != '\r' || x+1 >= len || policy.charAt(x+1) == '\n'))
						;
				}
				else if (c == '\r' && x+1 < len && policy.charAt(x+1) == '\n')
				{
					x++;
				}
			}
		}
		catch(Exception e)
		{
		}
		throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
	}

   /** Initializes the CA: sets the policy, loads the token and the CA keys, registers the
	*  CA for scheduled events and performs the pending rollover, purge and maintenance.
	*/
	public synchronized CA init(String name,CA superiorCA,Object tokParams,String baseDir,String policy) throws Exception
	{
		if (name == null || baseDir == null || policy == null || this.name != null)
			throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);

		boolean failed = true;
		try
		{
			this.name = name;
			this.tokParams = tokParams;
			this.baseDir = baseDir;
			this.subordinates = new CA[0];
			caKeys = new CAKey[0];
			keyAlg = SSLCert.RSA;
			keyLength = 1024;
			activeSpan = superiorCA != this ? "" : "";
			maxValiditySpan = superiorCA != this ? "" : "";
			issueRecoverSpan = "";
			purgeCASpan = "";
			crlInterval = "";
			maintenanceInterval = "";
			purgeRASpan = "";
			clockDriftSpan = "";
			repeatReqSpan = "";
			issuerNameTemplate = "cn=Demo CA Setup ([###]), o=Trust Take Away, c=UU";
			dblogs = "dispose";
			if (policy != null)
				setPolicy(policy);
			this.superiorCA = superiorCA;
			if (superiorCA != null && superiorCA != this)
			{
				CA[] subs = this.superiorCA.subordinates;
				CA[] list = new CA[subs.length+1];
				System.arraycopy(subs,0,list,0,subs.length);
				this.superiorCA.subordinates = list;
				list[subs.length] = this;
			}
			token = loadToken(tokParams);
			SSLCert[] keyRing = token.getKeyRing(SSLToken.PRIVATE);
			if (keyRing.length > 0)
			{
				caKeys = new CAKey[keyRing.length];
				Date[][] dates = new Date[keyRing.length][2];
				for (int x=0; x<keyRing.length; x++)
					dates[x] = keyRing[x].validity();
			// Order the CA keys from the newest to the oldest:
			keys:
				for (int x=0; x<caKeys.length; x++)
				{
					int newest = -1;
					for (int y=0; y<dates.length; y++)
						if (dates[y] != null && (newest < 0 || dates[y][0].after(dates[newest][0])))
							newest = y;
					CAKey key = caKeys[x] = new CAKey();
					key.expired = dates[newest][1].getTime();
					Directory directory;
					key.directory = directory = openCA((key.caCert = keyRing[newest]).label(),-1);
					key.directory.caKey = key;
					if (directory.getRSN() > 0)
						key.caCert.addCRL(new SSLCRL(directory.getRE(directory.getRSN()).getCRL()),false,true);
					dates[newest] = null;
					if (this.superiorCA != null && this.superiorCA != this)
					{
						int n = this.superiorCA.caKeys.length;
						while(--n >= 0)
						{
							try
							{
								if (this.superiorCA.caKeys[n].caCert.validates(key.caCert,true))
									continue keys;
							}
							catch(SSLRuntimeException e)
							{
								if (e.reason == SSLRuntimeException.CERT_REVOKED)
									continue keys;
							}
						}
						log(ERROR|11,"Unable to find signer certificate - broken CA setup");
					}
				}
				CAKey key;
				int rsn;
				if ((rsn = (key = caKeys[0]).directory.getRSN()) > 0)
				{
					RE re = key.directory.getRE(rsn);
					key.lastCRL = re.thisUpdate;
					key.nextCRL = re.nextUpdate;
				}
			}
			synchronized(eventHandler)
			{
				CA[] list = new CA[eventQueue.length+1];
				System.arraycopy(eventQueue,0,list,0,eventQueue.length);
				list[list.length-1] = this;
				eventQueue = list;
				eventTime = Long.MAX_VALUE;
			}
			// the event handler's monitor is not held while the superior CA is locked (rollover)
			retiring = 0L;
			if (caKeys.length > 0)
			{
				addEvent(retiring = addSpan(caKeys[0].caCert.validity()[1],maxValiditySpan,-1).getTime());
				if (caKeys[0].directory.getRSN() == 0)
				{
					try
					{
						issueCRLs();
						addEvent(caKeys[0].nextCRL);
					}
					catch(SSLRuntimeException e)
					{
					}
				}
			}
			try
			{
				rollover(caKeys.length == 0 || token.getKeyRing(SSLToken.KEY_PAIR).length > 0,null);
			}
			catch(SSLRuntimeException e)
			{
			}
			purgeCA();
			doMaintenance();
			nRegRecords = (registryRecords = openRA()).length;
			purgeRA();
			failed = false;
		}
		finally
		{
			if (failed)
				close();
		}
		return this;
	}

   /** Encodes a password as a 4 byte salt (high bit set) followed by 10 bytes of a SHA-1 hash.
	*/
	public static byte[] encodePassword(Object pwd)
	{
		byte[] bs = pwd instanceof byte[] ? (byte[])pwd : utf8((String)pwd);
		byte[] buf = new byte[4+(bs.length < 20 ? 20 : bs.length)];
		System.arraycopy(SSLToken.getRandom(4),0,buf,0,4);
		System.arraycopy(bs,0,buf,4,bs.length);
		buf[0] |= 0x80;
		CL3.sha(null,buf,0,4+bs.length,buf,4);
		byte[] res = new byte[14];
		System.arraycopy(buf,0,res,0,14);
		return res;
	}

   /** Checks a password against a value created by encodePassword().
	*/
	public static boolean verifyPassword(Object pwd,byte[] encoded)
	{
		if (pwd != null && encoded.length == 14 && (encoded[0] & 0x80) != 0)
		{
			byte[] bs = pwd instanceof byte[] ? (byte[])pwd : utf8((String)pwd);
			byte[] buf = new byte[4+(bs.length < 20 ? 20 : bs.length)];
			System.arraycopy(encoded,0,buf,0,4);
			System.arraycopy(bs,0,buf,4,bs.length);
			CL3.sha(null,buf,0,4+bs.length,buf,4);
			return CL3.cmp(buf,0,encoded,0,encoded.length);
		}
		return false;
	}

   /** Adds a time span to a date, multiplied by 'factor'.
	*  The span is a sequence of numbers with units y, m (month), d, H, M, S and ms.
	*/
	public static final Date addSpan(Date date,String span,int factor)
	{
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		calendar.setTime(date);
		int n = 0;
		int x = 0;
		char[] cs;
		int len = (cs = span.toCharArray()).length;
		while(x < len)
		{
			char c;
			if ((c = cs[x++]) >= '0' && c <= '9')
			{
				n = n*10+c-'0';
				continue;
			}
			int field;
			switch(c)
			{
			case 'H':
				field = GregorianCalendar.HOUR;
				break;
			case 'M':
				field = GregorianCalendar.MINUTE;
				break;
			case 'S':
				field = GregorianCalendar.SECOND;
				break;
			case 'd':
				field = GregorianCalendar.DATE;
				break;
			case 'm':
				if (x < len && cs[x] == 's')
				{
					x++;
					field = GregorianCalendar.MILLISECOND;
				}
				else
					field = GregorianCalendar.MONTH;
				break;
			case 'y':
				field = GregorianCalendar.YEAR;
				break;
			default:
				throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
			}
			calendar.add(field,n*factor);
			n = 0;
		}
		return calendar.getTime();
	}

	public String[] listData(String prefix) throws IOException
	{
		return listFiles(prefix);
	}

	public byte[] readData(String fileName) throws IOException
	{
		return readFile(fileName);
	}

	public void updateData(String fileName,byte[] data) throws IOException
	{
		updateFile(fileName,data);
	}

	public static String[] listFiles(String prefix) throws IOException
	{
		int ni = 0;
		new File(prefix).mkdirs();
		String[] list = new File(prefix).list();
		int nf = 0;
	next:
		while(ni < list.length)
		{
			String it;
			if ((it = list[ni++]) == null)
				continue;
			if (it.equals(".") || it.equals(".."))
				continue;
			if (it.endsWith(".tmp"))
			{
				// Skip the temporary copy if the file itself exists:
				it = it.substring(0,it.length()-4);
				for (int nx=0; nx<list.length; nx++)
					if (it.equals(list[nx]))
						continue next;
			}
			list[nf++] = it;
		}
		String[] shrink = new String[nf];
		for (ni=0; ni<nf; ni++)
			shrink[ni] = prefix+"/"+list[ni];
		return shrink;
	}

	public static byte[] readFile(String f) throws IOException
	{
		// Recover the temporary copy if the file itself is missing:
		File file, rec;
		if (!(file = new File(f)).exists())
		if ((rec = new File(f+".tmp")).exists())
		{
			if (!rec.renameTo(file))
				throw new IOException("Cannot rename file: "+rec);
		}

		byte[] arr = new byte[(int)file.length()];
		if (!file.exists())
			return arr;
		FileInputStream is = null;
		try
		{
			is = new FileInputStream(file);
			if (is.read(arr) != arr.length)
				throw new EOFException("Too few data");
		}
		finally
		{
			try { is.close(); } catch(Exception e) {}
		}
		return arr;
	}

	// Writes to a temporary copy first, then replaces the file; null data deletes it.
	public static void updateFile(String f,byte[] data) throws IOException
	{
		File file = new File(f);
		File rec = new File(f+".tmp");
		if (data == null)
		{
			if (rec.exists() && !rec.delete() || file.exists() && !file.delete())
				throw new IOException("File delete failed: "+file);
			return;
		}

		FileOutputStream os = null;
		try
		{
			os = new FileOutputStream(rec);
			os.write(data);
			os.getFD().sync();
		}
		finally
		{
			try { os.close(); } catch(Exception e) {}
		}
		if (file.exists())
		if (!file.delete())
		{
			throw new IOException("File delete failed: "+file);
		}
		if (!rec.renameTo(file))
		{
			throw new IOException("File rename failed: "+file);
		}
	}

	/**Encodes a String as UTF-8.
	**/
	public static byte[] utf8(String str)
	{
		return utf8(str,null,0,null);
	}

	/**Encodes a String as UTF-8 into 'array' at 'off', or into a new array if 'array' is null.
	**/
	public static byte[] utf8(String str,byte[] array,int off,int[] updatedOff)
	{
		try
		{
			byte[] res = str.getBytes("UTF8");
			if (array == null)
				return res;
			System.arraycopy(res,0,array,off,res.length);
			if (updatedOff != null)
				updatedOff[0] = off+res.length;
			return array;
		}
		catch(UnsupportedEncodingException e) {}
		return null;
	}

	/**Decodes UTF-8 bytes from 'off' up to 'endOff' (or the end, if negative).
	**/
	public static String utf8(byte[] bytes,int off,int endOff)
	{
		try
		{
			if (endOff < 0)
				endOff = bytes.length;
			return new String(bytes,off,endOff-off,"UTF8");
		}
		catch(UnsupportedEncodingException e) {}
		return null;
	}

	/**Escapes the ',' and '+' characters in an attribute value.
	**/
	public static String quoteValue(String v)
	{
		if (v.indexOf(',') >= 0
		||  v.indexOf('+') >= 0)
		{
			int len;
			StringBuffer b2 = new StringBuffer(12+(len=v.length()));
			int x=0;
			while(x < len)
			{
				char c = v.charAt(x++);
				if (c == ',')
					b2.append("\\,");
				else
				if (c == '+')
					b2.append("\\+");
				else
					b2.append(c);
			}
			v = b2.toString();
		}
		return v;
	}

	public static long hashUniqueName(String un)
	{
		long rv = 0;
		int ni = -1;
		int nx = un.length();
		while(++ni < nx)
		{
			rv = (rv >>> 32)
				+ rv*97
				+ (un.charAt(ni)&0xffff);
		}
		return rv;
	}

	/**Parses attributes of the form <code>cn=name,sn=...</code> (values separated by ',' or '+')
	** and returns an array with the structure
	** (attrname,{value1,value2,...})*, followed by nulls.
	** Each attribute can hold up to 15 values.
	** @param pd The attribute string; '\' escapes a character or a hex encoded byte
	**/
	public static Object[] parseAttributes(String pd)
	{
		String error = "Syntax error";
	fail:
		{
		try
		{
			StringBuffer buf = new StringBuffer();
			Object[] attrs = new Object[64];
			int len = pd.length();
			int used = 0;
			for (int x=-1; ++x<len;)
			{
				// Isolate fields of attrName=value
				while(pd.charAt(x) == ' ')
					x++;
				int p = x;
				while(pd.charAt(x) != '=')
					x++;
				String attrName = pd.substring(p,x);
				do
					x++;
				while(pd.charAt(x) == ' ');
				p = x;
				int c;
				while(x<len && (c=pd.charAt(x)) != ',' && c != '+')
				{
					// Spaces are only kept between other characters
					if (c == ' ')
					{
						p = x++;
						continue;
					}
					while(++p <= x)
						buf.append(' ');

					if (c == '\\')
					{
						int hex;
						if ((hex = PKI.isHex(c = pd.charAt(++x))) >= 0)
							c = hex<<4 | PKI.isHex(pd.charAt(++x));
						if (c == -1)
							break fail;
					}
					buf.append((char)c);
					p = ++x;
				}

				// Does the attribute already exist?
				int y;
				for (y=0; y<used && !attrName.equalsIgnoreCase((String)attrs[y]); y+=2)
					;
				String[] val;
				if (y >= 64 || (val = (String[])attrs[y+1]) != null && val[val.length-1] != null)
				{
					error = "";
					break fail;
				}

				if (y == used)
				{
					attrs[y] = attrName;
					attrs[y+1] = val = new String[15];
					used += 2;
				}
				for (y=0; val[y] != null; y++)
					;	// get end of val array
				val[y] = buf.toString();
				buf.setLength(0);
			}
			return attrs;
		}
		catch(Exception e)
		{
		}
		}
		throw new IllegalArgumentException(error);
	}

	/**Encodes an array of attributes as returned by parseAttributes().
	** Each attribute is encoded as its lower case name, a type byte
	** (0x10 if the name had upper case letters, plus the number of values)
	** and the UTF-8 values, each terminated by 0xff.
	**/
	public static byte[] encodeAttributes(Object[] attrs)
	{
		byte[] buf = new byte[1024];
		int[] uPos = new int[1];
		try
		{
			int pos = 0;
			for (int x=0; ; x+=2)
			{
				String attrName;
				if (x >= attrs.length || (attrName = (String)attrs[x]) == null)
				{
					byte[] res = new byte[pos];
					System.arraycopy(buf,0,res,0,pos);
					return res;
				}
				int anyUC = 0;
				for (int y=attrName.length(); --y>=0;)
				{
					int c;
					if ((c=attrName.charAt(y)) >= 32 && c <= 126)
					{
						if (c >= 'A' && c <= 'Z')
						{
							c += 'a'-'A';
							anyUC = 0x10;
						}
					}
					else
						c = '?';
					buf[pos+y] = (byte)c;
				}
				String[] allAttrs;
				if ((allAttrs = (String[])attrs[x+1]).length > 0xf)
					break;

				int typePos = pos += attrName.length();
				int n;
				for (n=0; n<allAttrs.length && allAttrs[n] != null; n++)
				{
					utf8(allAttrs[n],buf,pos+1,uPos);
					buf[pos = uPos[0]] = (byte)0xff;
				}
				buf[typePos] = (byte)(anyUC+n);
				pos++;
			}
		}
		catch(Exception ee)
		{
		}
		throw new IllegalArgumentException("");
	}

	/**Decodes an attribute list created by encodeAttributes().
	**/
	public static Object[] decodeAttributes(byte[] attrData)
	{
		Object[] r = new Object[0];
		String[] allAttrs = null;
		// First pass counts the attributes, second pass decodes them
		int pass = 0;
		while(pass < 2)
		{
			int cntC = 0;
			int dPos = 0;
			while(dPos<attrData.length)
			{
				int p1 = dPos;
				byte b;
				while((b = attrData[dPos++]) >= 32);
				int elmType = b&0xf;
				if (pass>0)
				{
					r[cntC] = utf8(attrData,p1,dPos-1);
					r[cntC+1] = allAttrs = new String[elmType];
				}
				int c2 = -1;
				while(++c2<elmType)
				{
					p1 = dPos;
					while(attrData[dPos++] != (byte)0xff);
					if (pass > 0)
					allAttrs[c2] = utf8(attrData,p1,dPos-1);
				}
				cntC += 2;
			}
			if (++pass == 1)
			{
				r = new Object[cntC];
			}
		}
		return r;
	}

	/**Returns the serial number for a certificate.
	**/
	public static int getSerialNumber(SSLCert cert) throws SSLRuntimeException
	{
		int SN;
		if (cert.serL <= 4)
		if (cert.serL > 0)
	 	{
			int ssp;
			SN = 0;
			int max = (ssp=cert.ser)+cert.serL;
			while(ssp < max)
			SN = (SN<<8)+(cert.x509[ssp++]&0xff);
	 	}
	 	else
	 		throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
	 	else
	 		throw new SSLRuntimeException(SSLRuntimeException.WRONG_FORMAT);
		return SN;
	}

	// Rethrows any throwable without declaring it:
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
