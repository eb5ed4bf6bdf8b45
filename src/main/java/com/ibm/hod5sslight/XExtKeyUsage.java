package com.ibm.hod5sslight;

public class XExtKeyUsage extends Extension {

  final static String PKIX_KP="1.3.6.1.5.5.7.3";
  /**
  * TLS Web Server Authentication.
  */
  static public final String        SERVER_AUTH= PKIX_KP + ".1";
  /**
  * TLS Web Client Authentication.
  */
  static public final String        CLIENT_AUTH= PKIX_KP + ".2";
  /**
  * Signing of downloadable executable code.
  */
  static public final String      CODE_SIGNING = PKIX_KP + ".3";
  /**
  * E-mail protection.
  */
  static public final String EMAIL_PROTECTION  = PKIX_KP + ".4";
  /**
  * Bind the hash of an object to a time.
  */
  static public final String        TIME_STAMPING = PKIX_KP + ".8";
  /**
  * Signing OCSP Responses
  */
  static public final String       OCSP_SIGNING = PKIX_KP + ".9";

  /**
  * Step-up crypto
  */
  static public final String       STEP_UP_CRYPTO = "2.16.840.1.113730.4.1";

  String[] purposes;

/**
 * OIDs are written back to front so they keep array order. The array is cloned so the caller's
 * later changes have no effect.
 */
public XExtKeyUsage(boolean critical, String[] oids)
throws CloneNotSupportedException {
   ASN1[] x = ASN1.make(1);
   byte[] b = new byte[1024];
   int beg = b.length;
   this.purposes = oids.clone();
   for (int i=purposes.length-1; i>=0; i--) {
	x[0].obj = purposes[i];
        // On overflow the buffer doubles and i is reset, so the loop restarts at the last OID.
        if ((beg=ASN1.format("06[0&o]", b, beg, x))<0)
            { beg = (b = new byte[b.length*2]).length; i=purposes.length; }
   }
   initExtension("2.5.29.37", critical, b, beg, true);
}

   boolean decode(int[] scopeEnds) {
		int beg = SSLCert.ckL(data,valBeg,scopeEnds);
		int end = scopeEnds[0];
		int cnt = 0;
		String[]  tmp = new String[32];
		while (beg < end) {
			// Each element must be an OID (tag 6) with a one-byte length of 0 to 127 that stays
			// within the value. Otherwise decoding fails.
			if (data[beg]!=6 || beg + 1 >= end || data[beg+1] < 0
			    || beg + 2 + (int)data[beg+1] > end) {
				this.purposes = tmp;
				return false;
			}
			// The temporary array grows 32 slots at a time.
			if (cnt==tmp.length)
                            System.arraycopy(tmp,0,tmp=new String[cnt+32],0,cnt);
			tmp[cnt++] = Extension.oid2str(null,data,beg);
			beg = beg + 2 + (int)data[beg+1];
		}
		// Cut zeros
		System.arraycopy(tmp,0,tmp=new String[cnt],0,cnt);
		this.purposes = tmp;
		return true;
     }

    XExtKeyUsage(){}

  /**
  * Returns an array containing the Object Identifiers (OIDs)
  * describing the permissible extended key uses for this certificate.
  *
  */
	public String[] keyPurposes() throws CloneNotSupportedException{
				return this.purposes.clone();
		}

	/**
	 * Exact match on the dotted OID string.
	 */
	public boolean keyPurpose(String purpose) {
		for (int i=0; i<purposes.length; i++)
			if (this.purposes[i].equals(purpose)) return true;
		return false;
	}
}
