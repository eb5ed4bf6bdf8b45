/*
 * Exposes the Windows CryptoAPI certificate stores and key containers as an SSL token through
 * native MSCAPI calls. openToken queries each selected store as a blob of length-prefixed records,
 * decode turns each blob into SSLMSCAPICert entries, and the results are merged into the inherited
 * certs/nCerts list: key pairs are matched to certificates by public key, and a certificate found
 * in several stores is listed once with its flags combined. add, setLabel, delete and setFlags map
 * flag bits onto store numbers (1 for keyed certificates, 2 or 3 depending on whether the
 * certificate signs itself, 4, and 5 for everything else) and then update the list. New keys are
 * generated or imported into fresh containers in targetCSP, whose name newContainer makes unique.
 */
package com.ibm.hod5sslight;

import com.ibm.sslite.nat.MSCAPI;

import java.math.BigInteger;

public class SSLMSCAPIToken extends SSLToken
{

/**
 * CryptoAPI key spec used for every imported or generated key pair; openToken also uses this value
 * as the store number holding keyed certificates.
 */
static final int AT_KEYEXCHANGE = 1;
        
/**
 * Standard CryptoAPI provider types; getProviderNames() lists providers for these five in this
 * order.
 */
public static final int PROV_RSA_FULL    = 1;
public static final int PROV_RSA_SIG     = 2;
public static final int PROV_SSL         = 6;
public static final int PROV_RSA_SCHANNEL= 12;
public static final int PROV_RSA_AES     = 24;

/**
 * Provider that receives imported and generated keys and supplies random bytes; setTargetCSP never
 * leaves it null or empty without throwing.
 */
String targetCSP;
/**
 * Exportability used by the four-argument generateKeyPair.
 */
private boolean ivExportableKeys;
/**
 * Last timestamp used for a container name; raising it by at least one keeps names distinct within
 * a millisecond, e.g. two calls at time 1000 yield 1000 and 1001.
 */
private static long lastContainer;

/**
 * A new key container name from the current time in base 36, never the same twice in this process.
 */
private static synchronized String newContainer()
{
  lastContainer = Math.max(System.currentTimeMillis(), lastContainer + 1);
  return "SSLite-" + Long.toString(lastContainer, 36);
}
        
/**
 * Reads nItems records, each a 4-byte length (CL3.lsbf4) followed by that many bytes, into ptr; a
 * zero length stores null, and the offset just past the last record is returned, e.g. lengths 3
 * then 0 from offset 0 return 11.
 */
private static int getItems(byte[] buffer, int start, byte[][] ptr, int nItems)
{
  int lBlob, i = 0;

  do
  {
    if ((lBlob = CL3.lsbf4(buffer, start)) != 0)
    {
      ptr[i] = new byte[lBlob];
      System.arraycopy(buffer, start + 4, ptr[i], 0, lBlob);
    }
    else
      ptr[i] = null;

    start += 4 + lBlob;
  }
  while (++i < nItems);
  
  return start;
}
        
/**
 * Adds the certificate to native store `type`, optionally tied to a provider and container, and
 * returns the two records of the reply, which serve as the entry's info pair (hash and cas in
 * handle).
 */
private static byte[][] addAndDecode(byte[] pkcs10, String prov, String cont, int keySpec, String label, int type) throws SSLRuntimeException
{
  if (MSCAPI.noMSCAPI)
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, new Exception("mscapi.dll not found"));

  byte[] retVal;
  byte[][] ptr = new byte[2][];

  try
  {
    retVal = MSCAPI.addCertToStore(pkcs10, prov, cont, keySpec, label, type);
    getItems(retVal, 0, ptr, 2);
  }
  catch (Throwable x)
  {
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, x);
  }
  return ptr;
}
        
/**
 * Parses a count-prefixed blob in one of two layouts. With certs given, records are bare key
 * pairs: a match by public key upgrades that certificate to PRIVATE and leaves the slot null, and
 * an unmatched key becomes an entry labelled with its container name. Without certs, records are
 * certificates followed by info pair, label, provider, container, key spec and flags. Entries that
 * fail to build stay null, so callers must skip nulls.
 */
private SSLMSCAPICert[] decode(byte[] infoBlob, SSLMSCAPICert[] certs, int aFlag)
{
  int i, j, lIml, lCnt, lPrv, lKnt, lSpec, pos = 0;
  byte[][] ptr = new byte[1][];
  byte[] mod;
  SSLMSCAPICert[] retVal = new SSLMSCAPICert[CL3.lsbf4(infoBlob, pos)];
  CL3 x;
  BigInteger[] keyPart;
  SSLMSCAPICert sc;

  pos += 4;

  for (i = 0; i < retVal.length; i++)
  {
    if (certs != null)
    {
      // key pair entry: provider, container, modulus, key spec, public exponent
      lPrv = CL3.lsbf4(infoBlob, pos);
      String prov = new String(infoBlob, pos + 4, lPrv);
      pos += 4 + lPrv;
      lCnt = CL3.lsbf4(infoBlob, pos);
      String cont = new String(infoBlob, pos + 4, lCnt);
      pos += 4 + lCnt;
      keyPart = new BigInteger[2];
      lKnt = CL3.lsbf4(infoBlob, pos);
      mod = new byte[lKnt];
      System.arraycopy(infoBlob, pos + 4, mod, 0, lKnt);
      // The modulus bytes are read as an unsigned magnitude.
      keyPart[0] = new BigInteger(1, mod);
      pos += 4 + lKnt;
      lSpec = CL3.lsbf4(infoBlob, pos);
      keyPart[1] = BigInteger.valueOf(CL3.lsbf4(infoBlob, pos + 4));
      pos += 8;
      byte[] spki = CL3.encodeKeyMaterial(keyPart);
      x = CL3.importKey(CL3.SPKI, spki, 0, spki.length);
      for (j = 0; j < certs.length; j++)
      {
        sc = certs[j];
        if (sc != null && CL3.compare(x, sc.pubKey) == CL3.EQUAL)
        {
          if (sc.type != SSLCert.PRIVATE)
          {
            sc.provider = prov;
            sc.keyContainer = cont;
            sc.keySpec = lSpec;
            sc.type = SSLCert.PRIVATE;
          }
          break;
        }
      }
      // the key pair already belongs to a known certificate
      if (j < certs.length)
        continue;
      try
      {
        retVal[i] = new SSLMSCAPICert(this, x, cont, prov, cont, lSpec);
      }
      catch (Exception e)
      {
        // The record is already fully consumed, so skipping it keeps pos aligned.
        continue;
      }
    } 
    else
    {
      byte[][] info = new byte[2][];
      // The first record is the certificate encoding.
      pos = getItems(infoBlob, pos, info, 1);
      mod = info[0];
      // The next two records overwrite info and become the entry's info pair.
      pos = getItems(infoBlob, pos, info, 2);
      try
      {
        // A zero-length label becomes null.
        retVal[i] = new SSLMSCAPICert(this, mod, (lIml = CL3.lsbf4(infoBlob, pos)) != 0 ? new String(infoBlob, pos + 4, lIml) : null, info);
      }
      catch (Exception e)
      {
        // skip label, provider, container, key spec and flags of the rejected entry
        pos += 4 + CL3.lsbf4(infoBlob, pos);
        pos += 4 + CL3.lsbf4(infoBlob, pos);
        pos += 4 + CL3.lsbf4(infoBlob, pos) + 4;
        pos += 4 + CL3.lsbf4(infoBlob, pos);
        continue;
      }
      pos += 4 + lIml;
      if ((lCnt = CL3.lsbf4(infoBlob, pos)) != 0)
      {
        retVal[i].provider = new String(infoBlob, pos + 4, lCnt);
        pos += 4 + lCnt;
        retVal[i].keyContainer = new String(infoBlob, pos + 4, lCnt = CL3.lsbf4(infoBlob, pos));
        retVal[i].keySpec = CL3.lsbf4(infoBlob, pos = pos + 4 + lCnt);
        retVal[i].type = SSLCert.PRIVATE;
        pos += 4;
      }
      else
        pos += 12;
      pos = getItems(infoBlob, pos, ptr, 1);
      // Stores queried with aFlag 0 carry per-entry flags in the first 4 bytes of the flags
      // record, read with CL3.msbf4; a record shorter than 4 bytes leaves flags untouched.
      if (aFlag == 0)
      {
        if ((mod = ptr[0]) != null && mod.length >= 4)
          retVal[i].flags = CL3.msbf4(mod, 0);
        continue;
      }
    }
    // Key pair records, and certificate records decoded with a non-zero aFlag, all get aFlag.
    retVal[i].flags = aFlag;
  }
  return retVal;
}
        
/**
 * Applies op to every native store implied by aFlag: op 0 renames, op 1 deletes, and op 2 (from
 * setFlags) removes the certificate without touching the inherited list. For example, aFlag 0x5
 * with op 1 deletes the key pair, the store-1 copy and the store-2 or store-3 copy. Native steps
 * run in order, so a failure part way leaves the earlier stores already changed.
 */
private synchronized void handle(SSLCert cert, String label, int aFlag, int op) throws SSLRuntimeException
{
  SSLMSCAPICert sc = (SSLMSCAPICert)ckC(cert);
  byte[] hash = null;
  byte[] cas = null;

  if (sc.info != null)
  {
    hash = sc.info[0];
    cas = sc.info[1];
  }
  try
  {
    // 0x1d covers bits 1, 4, 8 and 0x10, which have their own stores; any other bit, or no bit at
    // all, means store 5.
    if (aFlag == 0 || (aFlag & ~0x1d) != 0)
    {
      if (op == 0)
        MSCAPI.setFriendlyName(label, hash, cas, 5);
      else
        MSCAPI.deleteCertFromStore(hash, cas, 5);
    }
    if ((aFlag & 0xc) != 0)
    {
      if (op == 0)
      {
        // Renaming an entry flagged 8 is refused.
        if ((aFlag & 8) != 0)
          throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
        MSCAPI.setFriendlyName(label, hash, cas, 1);
      }
      else
      {
        // Bits 4 and 8 both remove the key container, but only bit 4 also removes the store-1
        // certificate.
        MSCAPI.deleteKeyPair(sc.provider, sc.keyContainer);
        if ((aFlag & 4) != 0)
          MSCAPI.deleteCertFromStore(hash, cas, 1);
      }
    }
    if ((aFlag & 1) != 0)
    {
      if (op == 0)
        MSCAPI.setFriendlyName(label, hash, cas, (cert.equals(cert.signer)) ? 2 : 3);
      else
        MSCAPI.deleteCertFromStore(hash, cas, (cert.equals(cert.signer)) ? 2 : 3);
    }
    if ((aFlag & 0x10) != 0)
    {
      if (op == 0)
        MSCAPI.setFriendlyName(label, hash, cas, 4);
      else
        MSCAPI.deleteCertFromStore(hash, cas, 4);
    }
  }
  catch (Throwable x)
  {
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, x);
  }


  // op 2 leaves the list unchanged, so setFlags can move a certificate between stores.
  if (op == 0)
    super.setLabel(cert, label);
  else if (op == 1)
    super.delete(cert);
}
           
/**
 * Rebuilds the list from scratch. ptr is indexed by store number, with slot 0 holding key pairs.
 * The order of the steps below matters because decoding the key pairs against the store-1 entries
 * is what marks those entries PRIVATE before they are appended.
 */
private synchronized void openToken(int flags, String[] prov) throws SSLRuntimeException
{
  SSLMSCAPICert[] arrObj = new SSLMSCAPICert[0];
  SSLMSCAPICert[] keyPairs = arrObj;
  SSLMSCAPICert sc;
  byte[][] ptr = new byte[7][];

  nCerts = 0;

  for (int j = 0; j < certs.length; j++)
    certs[j] = null;


  try
  {
    if ((flags & PRIVATE) != 0)
    {
      ptr[AT_KEYEXCHANGE] = MSCAPI.queryCertsFromCSPs(AT_KEYEXCHANGE, prov);
      arrObj = decode(ptr[AT_KEYEXCHANGE], null, PRIVATE);
      // Any store-1 certificate still lacking its key forces the key pair query, so that decode
      // can attach provider and container.
      if ((flags & KEY_PAIR) == 0)
      {
        for (int j = 0; j < arrObj.length; j++)
        {
          if (arrObj[j] != null && arrObj[j].type != SSLCert.PRIVATE)
          {
            flags |= KEY_PAIR;
            break;
          }
        }
      }
    }
    if ((flags & KEY_PAIR) != 0 && ptr[0] == null )
    {
      if (prov == null)
        ptr[0] = MSCAPI.queryKeyPairs();
      else
        ptr[0] = MSCAPI.queryKeyPairsFromCSPs(prov);
    }
    if ((flags & CA) != 0)
    {
      ptr[2] = MSCAPI.queryCertsFromCSPs(2, prov);
      ptr[3] = MSCAPI.queryCertsFromCSPs(3, prov);
    }
    if ((flags & ADDRESSBOOK) != 0)
      ptr[4] = MSCAPI.queryCertsFromCSPs(4, prov);
    if ((flags & SSLITE) != 0)
      ptr[5] = MSCAPI.queryCertsFromCSPs(5, prov);
    if ((flags & SYSTEM) != 0)
      ptr[6] = MSCAPI.queryCertsFromCSPs(6, prov);
  }
  catch (Throwable x)
  {
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, x);
  }
  if (ptr[0] != null)
    keyPairs = decode(ptr[0], arrObj, KEY_PAIR);
  // Store-1 certificates that no key pair matched are left out of the list.
  for (int j = 0; j < arrObj.length; j++)
  {
    sc = arrObj[j];
    if (sc != null && sc.type == SSLCert.PRIVATE)
      append(sc);
  }
  if ((flags & KEY_PAIR) != 0)
  {
    for (int j = 0; j < keyPairs.length; j++)
    {
      if (keyPairs[j] != null)
      {
        int k = nCerts;
        // Searches backwards through the listed entries so that a key pair equal to one already
        // listed is not added twice.
        while (--k >= 0)
        {
          if (keyPairs[j].equals(certs[k]))
            break;
        }
        if (k < 0)
          append(keyPairs[j]);
      }
    }
  }
  for (int j = 2; j <= 6; j++)
  {
    if (ptr[j] != null)
    {
      // Stores 2 and 3 map to CA and store 4 to ADDRESSBOOK. Other stores pass 0, so each entry's
      // flags are read from its data.
      arrObj = decode(ptr[j], null, ((j < 4) ? CA : ((j == 4) ? ADDRESSBOOK : 0)));
      for (int k = 0; k < arrObj.length; k++)
      {
        SSLMSCAPICert sc1 = arrObj[k];
        if (sc1 != null)
        {
          sc = sc1;
          int l = nCerts;
          while (--l >= 0)
            if (sc1.equals(certs[l]))
            {
              sc = (SSLMSCAPICert) certs[l];
              break;
            }

          // merge flags into an already listed certificate
          if (sc == arrObj[k])
            append(sc);
          else
            sc.flags |= arrObj[k].flags;
        }
      }
    } 
  }
}
        
/**
 * Adds a certificate from another token. An equal listed entry is returned as is, or null when
 * priv asks for a key it lacks. A public certificate whose key matches a listed bare key pair is
 * merged with that key pair. Otherwise priv yields null, a public certificate goes to store 5, and
 * a keyed one is imported into a new container in targetCSP.
 */
synchronized SSLCert add(SSLCert cert, String passw, boolean priv) throws SSLRuntimeException
{
  String newProv;

  SSLMSCAPICert sc = null;
  SSLMSCAPICert sc1;
  
  // Only RSA from another token is accepted. Keyed certificates are refused when they come
  // from this token type or when priv is set.
  if (cert == null || cert.token == this || cert.alg != SSLCert.RSA || (cert.type != SSLCert.PUBLIC && ((cert instanceof SSLMSCAPICert) || priv)))
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
  int i = nCerts;
  while (--i >= 0)
  {
    if (cert.equals(certs[i]))
    {
      if (priv && certs[i].type != SSLCert.PRIVATE)
        return null;
      return certs[i];
    }
  }
  if (cert.type == SSLCert.PUBLIC)
  {
    i = nCerts;
    while(--i >= 0)
    {
      sc1 = (SSLMSCAPICert)certs[i];
      // A certificate matching a listed bare key pair (KEY_PAIR) replaces it: it takes over that
      // key's provider and container, and the old entry is dropped from the list.
      if (sc1.type == SSLCert.KEY_PAIR && CL3.compare(cert.pubKey, sc1.pubKey) == CL3.EQUAL)
      {
        if (passw == null)
          passw = sc1.label;
        // passw doubles as the label and falls back to the key pair's label; store 1 ties the
        // certificate to the existing container.
        sc = new SSLMSCAPICert(this, cert.x509, passw, addAndDecode(cert.x509, sc1.provider, sc1.keyContainer, sc1.keySpec, passw, 1));
        // Removes slot i by shrinking nCerts and shifting the tail left, e.g. nCerts 5 and i 2
        // copy two entries from slots 3..4 to 2..3; when i is the last slot, shrinking alone
        // removes it.
        if (i != --nCerts)
          System.arraycopy(certs, i + 1, certs, i, nCerts - i);
        sc.provider      = sc1.provider;
        sc.keyContainer  = sc1.keyContainer;
        sc.keySpec       = sc1.keySpec;
        sc.type          = SSLCert.PRIVATE;
        sc.flags         = PRIVATE;
        append(sc);
        // Detaches the replaced entry from this token.
        sc1.token = null;
        break;
      }
    }
    if (sc != null)
    {
      return sc;
    }
  }
  if (priv)
    return null;
  if (cert.type == SSLCert.PUBLIC)
  {
    sc = new SSLMSCAPICert(this, cert.x509, passw, addAndDecode(cert.x509, null, null, 0, passw, 5));
  }
  else
  {
    String cont = newContainer();
    BigInteger[] key = cert.getKey();
    try
    {
      byte[] keyPassw;

      // A non-null result from handlePassword selects the password-protected import.
      if ((keyPassw = (byte[]) handlePassword(cert, false)) != null)
      {
        // key[0] is passed with its bit length as the key size and key[1] as a 32-bit int; the
        // remaining parts go over as big-endian two's-complement bytes.
        MSCAPI.importKeyPairPwd(targetCSP, cont, AT_KEYEXCHANGE, key[0].toByteArray(), key[0].bitLength(), (int)key[1].longValue(), key[2].toByteArray(), key[3].toByteArray(),
                                                   key[4].toByteArray(), key[5].toByteArray(), key[6].toByteArray(), key[7].toByteArray(), keyPassw);
      }
      else
      {
        MSCAPI.importKeyPair(targetCSP, cont, AT_KEYEXCHANGE, key[0].toByteArray(), key[0].bitLength(), (int)key[1].longValue(), key[2].toByteArray(), key[3].toByteArray(),
                                                   key[4].toByteArray(), key[5].toByteArray(), key[6].toByteArray(), key[7].toByteArray());
      }
    }
    catch(Exception x)
    {
      // the native layer reports the error code right after the exception class name
      if (x.getMessage() != null && x.getMessage().startsWith("SSLRuntimeException"))
        throw new SSLRuntimeException( Integer.parseInt(x.getMessage().substring("SSLRuntimeException".length(), "SSLRuntimeException".length() + 2)));
      else
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, x);
    }
    // A KEY_PAIR source has no certificate, so only its public key is listed, flagged as a key pair.
    if (cert.type == SSLCert.KEY_PAIR)
    {
      // The public key is rebuilt from the private key, since there is no certificate to take it
      // from.
      byte[] spki = CL3.exportKey(cert.privKey, CL3.SPKI);
      sc = new SSLMSCAPICert(this, CL3.importKey(CL3.SPKI, spki, 0, spki.length), passw, targetCSP, cont, AT_KEYEXCHANGE);
      sc.flags = KEY_PAIR;
    }
    else
    {
      // Store 1 links the certificate to the newly filled container.
      sc = new SSLMSCAPICert(this, cert.x509, passw, addAndDecode(cert.x509, newProv = targetCSP, cont, AT_KEYEXCHANGE, passw, 1));
      sc.provider = newProv;
      sc.keyContainer = cont;
      sc.keySpec = AT_KEYEXCHANGE;
      sc.type = SSLCert.PRIVATE;
      sc.flags = PRIVATE;
    }
  }
  return append(sc);
}

/**
 * Signs with the entry's container key; copying the slice hands the native call exactly dataLen
 * bytes starting at offset. A password from handlePassword switches to verifyAndSign.
 */
static synchronized byte[] sign(byte[] data, int offset, int dataLen, SSLMSCAPICert cert, int hashAlg) throws Exception
{
  byte[] pass;
  byte[] dataToBeSigned = new byte[dataLen];
  System.arraycopy(data, offset, dataToBeSigned, 0, dataLen);
  if ((pass = (byte[]) cert.token().handlePassword(cert, true)) != null)
    return MSCAPI.verifyAndSign(cert.provider, cert.keyContainer, cert.keySpec, dataToBeSigned, dataLen, hashAlg, pass);
  else
    return MSCAPI.sign(cert.provider, cert.keyContainer, cert.keySpec, dataToBeSigned, dataLen, hashAlg);
}

/**
 * Splits the native key blob, laid out as 9*l+4 bytes, into eight parts and encodes them. For a
 * 580-byte blob, l is 64: parts 0 and 2 are 128 bytes at offsets 0 and 132, the exponent is at
 * 128, and parts 3..7 are 64 bytes each at 260, 324, 388, 452 and 516.
 */
static synchronized byte[] getPrivateKey(SSLMSCAPICert cert) throws Exception
{
  byte[] keyEncoding = MSCAPI.getPrivateKey(cert.provider, cert.keyContainer, cert.keySpec, (byte[])cert.token().handlePassword(cert, true));
  int i = 0;
  int l = (keyEncoding.length - 4)/9;
  byte[][] parms = new byte[8][];
  int aDiff = 2*l;
  int aPos = 0;
  // parts 0 and 2 are double length, part 1 is the 4 byte exponent, parts 3..7 are single length
  do
  {
    parms[i] = new byte[aDiff];
    System.arraycopy(keyEncoding, aPos, parms[i], 0, aDiff);
    // Steps past a double-length part plus the 4-byte exponent, reaching part 2.
    aPos += 2 * (l + 2);
  }
  while ((i += 2) < 3);

  parms[1] = new byte[4];
  System.arraycopy(keyEncoding, aDiff, parms[1], 0, 4);
  aPos = 4 * l + 4;

  for (i = 3; i < 8; i++)
  {
    parms[i] = new byte[l];
    System.arraycopy(keyEncoding, aPos, parms[i], 0, l);
    aPos += l;
  }

  return CL3.encodeKeyMaterial(parms);
}

/**
 * Fails at once when the native library is missing, then resolves the target provider.
 */
public SSLMSCAPIToken(String targetCSP) throws SSLRuntimeException
{
  if (MSCAPI.noMSCAPI)
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, new Exception("mscapi.dll not found"));

  setTargetCSP(targetCSP);
}

public String getTargetCSP()
{
  return targetCSP;
}

public void setTargetCSP(String targetCSP)
{
	this.targetCSP = targetCSP;
	// A null or empty name picks the first PROV_RSA_FULL provider; with none available the call
	// throws, leaving the field null or empty.
	if (targetCSP == null || targetCSP.length() == 0)
	{
       String[] csps = getProviderNames(PROV_RSA_FULL);
       if (csps.length > 0)
       {
    	  this.targetCSP = csps[0];
       }	
       else
       {
      	Exception x = new Exception("No target CSP found!");
        throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, x);
       }
	}
}

public void setExportableKeys(boolean value)
{
  ivExportableKeys = value;
}

public boolean isExportableKeys()
{
  return this.ivExportableKeys;
}
/**
 * Two passes: the first collects each type's names and totals their count, the second copies them
 * into one array in type order.
 */
public static String[] getProviderNames() throws SSLRuntimeException
{
  int[] types = { PROV_RSA_FULL, PROV_RSA_SIG, PROV_SSL, PROV_RSA_SCHANNEL, PROV_RSA_AES };
  int i = 0, j = 0, l = 0;
  String[][] names = new String[types.length][];

  for (i = 0; i < types.length; i++)
  {
    l += (names[i] = getProviderNames(types[i])).length;
  }

  String[] allNames = new String[l];

  for (i = 0; i < types.length; i++)
  {
    for (int k = 0; k < names[i].length; k++)
      allNames[j++] = names[i][k];
  }
  return allNames;
}

public static String[] getProviderNames(int provType) throws SSLRuntimeException
{
  if (MSCAPI.noMSCAPI)
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, new Exception("mscapi.dll not found"));
  
  int lLen;
  byte [] buf;

  try
  {
    // The reply begins with a count; each name follows its 4-byte length, so the first length is
    // at 4 and its text at 8. With lengths 5 and 3, the second length is at 13 and its text at 17.
    String[] names = new String[CL3.lsbf4((buf = MSCAPI.queryProvidersByType(provType)), lLen = 0)];
    int start = 8;
    for (int i = 0; i < names.length; i++)
    {
      names[i] = new String(buf, start, lLen = CL3.lsbf4(buf, start - 4));
      start += lLen + 4;
    }
    return names;
  }
  catch (Throwable x)
  {
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, x);
  }
}

public void open(int flags, String[] prov) throws SSLRuntimeException
{
  // A null provider list means every provider of the five types.
  openToken(flags, (prov != null ? prov : getProviderNames()));
}
        
public void open() throws SSLRuntimeException
{
  // -1 sets every flag bit, so every store and the key pairs are read.
  openToken(-1, getProviderNames());
}
        
public void delete(SSLCert cert) throws SSLRuntimeException
{
  handle(cert, null, cert.flags, 1);
}
        
public synchronized void setLabel(SSLCert cert, String label) throws SSLRuntimeException
{
  handle(cert, label, cert.flags, 0);
}

/**
 * Moves a certificate between stores so that they reflect the new flags. Bits being cleared
 * (jRepl) are removed through handle op 2, and old flags of 0 remove it from store 5. Newly set
 * bits add it to their store. For example, going from 0x1 to 0x10 removes it from store 2 or 3 and
 * adds it to store 4; a newly set bit 8 adds nothing.
 */
public void setFlags(SSLCert cert, int flags) throws SSLRuntimeException
{
  int jRepl;
  if (ckC(cert).flags == flags)
    return;
  if (((jRepl = cert.flags & (cert.flags ^ flags)) != 0) || cert.flags == 0)
  {
    handle(cert, null, jRepl, 2);
  }
  try
  {
    int jClear;
    // Bits outside 0x1d, or no bits, keep the certificate in store 5, with those extra bits saved
    // natively as 4 bytes written by CL3.msbf4.
    if (((jClear = (flags & ~0x1d)) != 0) || flags == 0)
    {
      MSCAPI.addCertToStore(cert.x509, null, null, 0, cert.label, 5);
      if (jClear != 0)
      {
        byte[] nFlags = new byte[4];
        CL3.msbf4(jClear, nFlags, 0);
        MSCAPI.setFlags(nFlags, ((SSLMSCAPICert)cert).info[0], ((SSLMSCAPICert)cert).info[1], 5);
      }
    }
    int jCld;
    if ((jCld = (flags & (cert.flags ^ flags))) != 0)
    {
      if ((jCld & 4) != 0)
      {
        MSCAPI.addCertToStore(cert.x509, null, null, 0, cert.label, 1);
      }
      if ((jCld & 1) != 0)
      {
        MSCAPI.addCertToStore(cert.x509, null, null, 0, cert.label, (cert.equals(cert.signer) ? 2 : 3));
      }
      if ((jCld & 0x10) != 0)
      {
        MSCAPI.addCertToStore(cert.x509, null, null, 0, cert.label, 4);
      }
    }
    // The flags are recorded only after every native call has succeeded.
    cert.flags = flags;
  }
  catch (Throwable x)
  {
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, x);
  }
}

public SSLCert addCRL(SSLCRL crl, boolean priv) throws SSLRuntimeException
{
  // CRLs can only be added as public data.
  if (priv)
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);

  return super.addCRL(crl, false);
}

public void addData(String label, byte[] certs, byte[] CRLs)
{
  throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
}
        
public synchronized SSLCert generateKeyPair(int alg, int exp, byte[] parms, String label)
{
  return generateKeyPair(alg, exp, parms, label, ivExportableKeys);
}

public synchronized SSLCert generateKeyPair(int alg, int exp, byte[] parms, String label, boolean exportable)
{
  // exp is the key size in bits and must be a whole number of bytes.
  if (alg != SSLCert.RSA || exp <= 0 || exp % 8 != 0)
  {
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
  }
  String cont = newContainer();
  byte[] keyPair;
  try
  {
    keyPair = MSCAPI.generateKeyPairEx(targetCSP, cont, AT_KEYEXCHANGE, exp, exportable);
  }
  catch (Exception x)
  {
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, x);
  }
  // result holds the public exponent followed by the modulus
  BigInteger[] publicKey = new BigInteger[2];
  publicKey[1] = BigInteger.valueOf(CL3.lsbf4(keyPair, 0));
  // The modulus follows the 4-byte exponent and is exp/8 bytes long, e.g. 256 bytes for 2048.
  byte[] publicModulus = new byte[exp/8];
  System.arraycopy(keyPair, 4, publicModulus, 0, publicModulus.length);
  publicKey[0] = new BigInteger(1, publicModulus);
  byte[] spki = CL3.encodeKeyMaterial(publicKey);
  CL3 x = CL3.importKey(CL3.SPKI, spki, 0, spki.length);
  // The container name doubles as the label.
  SSLMSCAPICert sc = new SSLMSCAPICert(this, x, cont, targetCSP, cont, AT_KEYEXCHANGE);
  // KEY_PAIR marks a key pair with no certificate yet.
  sc.flags = KEY_PAIR;
  return append(sc);
}

public synchronized SSLCert generatePrivateCertificate(SSLCert signer, String label)
{
  // Passing priv true means an existing entry or a matching key pair is used and nothing new is
  // imported.
  return add(signer, label, true);
}

public byte[] random(int howMany)
{
  try
  {
    // Failures yield null rather than an exception.
    return MSCAPI.generateRandom(targetCSP, howMany);
  }
  catch (Throwable x)
  {
    return null;
  }
}
        
public int getDLLVersion()
{
  try
  {
    return MSCAPI.getDLLVersion();
  }
  catch (Throwable x)
  {
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, x);
  }
}
        
public static String getProvider(SSLCert cert)
{
  // Only entries that have a key container carry a provider; any other entry throws.
  if (cert instanceof SSLMSCAPICert && ((SSLMSCAPICert)cert).provider != null)
  {
    return ((SSLMSCAPICert)cert).provider;
  }
  else
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE);
}
        
public static int getProviderType(String csp)
{        
  if (MSCAPI.noMSCAPI)
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, new Exception("mscapi.dll not found"));

  try
  {
    return  MSCAPI.getProviderType(csp);
  }
  catch(Throwable t) 
  {
    throw new SSLRuntimeException(SSLRuntimeException.WRONG_USAGE, t);
  }
}
}
