package com.ibm.hod5sslight;

/**
 * One key set of a CA: its certificate, the directory of what it issued, and the times that
 * schedule it.
 */
class CAKey
{
  SSLCert caCert;       // the CA's private certificate; null while a rollover makes it
  Directory directory;  // the certificates and CRLs issued with this key
  long expired;         // notAfter of caCert, in ms
  long lastCRL;         // thisUpdate of the last CRL, in ms; 0 = none yet
  long nextCRL;         // nextUpdate of the last CRL, when the next one is due; 0 = now
}
