/*
 * Stand-in for the Windows CryptoAPI host, for runs on Linux: the part of the host that
 * SSLMSCAPIToken reaches through com.ibm.sslite.nat.MSCAPI and the JNI library libmscapi
 * (stubs/mscapi/mscapi.c), which forwards each call here. It keeps a provider list per type, the six
 * certificate stores and the RSA key containers in memory for the life of the JVM, does the work
 * through the JDK, and answers in the byte layouts the token parses. Errors are Exceptions whose
 * message is "SSLRuntimeException" and a two-digit reason, as the token expects them.
 */
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import org.ietf.jgss.Oid;

public class CryptoAPIHost
{
  /** provider types with one provider each */
  static final int[] TYPES = { 1, 2, 6, 12, 24 };
  static final String[] PROVIDERS = { "Stand-in RSA Full Provider", "Stand-in RSA Signature Provider",
    "Stand-in SSL Provider", "Stand-in RSA SChannel Provider", "Stand-in RSA AES Provider" };

  static class Entry
  {
    byte[] der, hash, data, flags;
    String label, prov, cont;
    int spec;
  }

  static class Container
  {
    String prov, cont;
    KeyPair pair;
    int spec;
    boolean exportable;
    byte[] password;
  }

  /** stores 1 (personal), 2 (root CA), 3 (intermediate CA), 4 (address book), 5 (own), 6 (system) */
  static final List<List<Entry>> STORES = new ArrayList<>();
  /** the key containers by name(provider, container) */
  static final Map<String, Container> KEYS = new LinkedHashMap<>();

  static
  {
    for (int i = 0; i <= 6; i++)
      STORES.add(new ArrayList<>());
  }

  static Exception error(int reason)
  {
    return new Exception("SSLRuntimeException" + (reason < 10 ? "0" : "") + reason);
  }

  static class Out extends ByteArrayOutputStream
  {
    Out u32(int v)
    {
      for (int i = 0; i < 32; i += 8)
        write(v >>> i);
      return this;
    }

    Out blob(byte[] b)
    {
      u32(b == null ? 0 : b.length);
      if (b != null)
        write(b, 0, b.length);
      return this;
    }
  }

  /** the value big-endian in exactly len bytes */
  static byte[] fixed(BigInteger v, int len)
  {
    byte[] b = v.toByteArray(), r = new byte[len];
    int n = Math.min(b.length, len);
    System.arraycopy(b, b.length - n, r, len - n, n);
    return r;
  }

  static List<Entry> store(int store) throws Exception
  {
    if (store < 1 || store > 6)
      throw error(1);
    return STORES.get(store);
  }

  static String name(String csp, String cont)
  {
    return csp + "\n" + cont;
  }

  /** the entry of the store with the hash, or null */
  static Entry find(byte[] hash, int store) throws Exception
  {
    for (Entry e : store(store))
      if (Arrays.equals(e.hash, hash))
        return e;
    return null;
  }

  static Entry entry(byte[] hash, int store) throws Exception
  {
    Entry e = find(hash, store);
    if (e == null)
      throw error(1);
    return e;
  }

  static Container container(String csp, String cont) throws Exception
  {
    Container k = KEYS.get(name(csp, cont));
    if (k == null)
      throw error(1);
    return k;
  }

  static boolean listed(String[] csps, String prov)
  {
    return csps == null || Arrays.asList(csps).contains(prov);
  }

  public static byte[] queryProvidersByType(int type)
  {
    Out o = new Out();
    int i = Arrays.stream(TYPES).boxed().toList().indexOf(type);
    o.u32(i < 0 ? 0 : 1);
    if (i >= 0)
      o.blob(PROVIDERS[i].getBytes());
    return o.toByteArray();
  }

  public static int getProviderType(String csp) throws Exception
  {
    int i = Arrays.asList(PROVIDERS).indexOf(csp);
    if (i < 0)
      throw error(1);
    return TYPES[i];
  }

  public static int getDLLVersion()
  {
    return 1;
  }

  public static byte[] queryCertsFromCSPs(int store, String[] csps) throws Exception
  {
    Out o = new Out();
    o.u32(store(store).size());
    for (Entry e : store(store))
    {
      o.blob(e.der).blob(e.hash).blob(e.data).blob(e.label == null ? null : e.label.getBytes());
      if (e.prov != null && KEYS.containsKey(name(e.prov, e.cont)) && listed(csps, e.prov))
        o.blob(e.prov.getBytes()).blob(e.cont.getBytes()).u32(e.spec);
      else
        o.u32(0).u32(0).u32(0);
      o.blob(e.flags);
    }
    return o.toByteArray();
  }

  public static byte[] queryKeyPairs()
  {
    return queryKeyPairsFromCSPs(null);
  }

  public static byte[] queryKeyPairsFromCSPs(String[] csps)
  {
    Out o = new Out();
    List<Container> keys = KEYS.values().stream().filter(k -> listed(csps, k.prov)).toList();
    o.u32(keys.size());
    for (Container k : keys)
    {
      RSAPublicKey pub = (RSAPublicKey) k.pair.getPublic();
      o.blob(k.prov.getBytes()).blob(k.cont.getBytes()).blob(fixed(pub.getModulus(), (pub.getModulus().bitLength() + 7) / 8));
      o.u32(k.spec).u32(pub.getPublicExponent().intValue());
    }
    return o.toByteArray();
  }

  public static byte[] addCertToStore(byte[] cert, String csp, String cont, int spec, String label, int store) throws Exception
  {
    byte[] hash = MessageDigest.getInstance("SHA-1").digest(cert);
    Entry e = find(hash, store);
    if (e == null)
    {
      store(store).add(e = new Entry());
      e.der = cert.clone();
      e.hash = hash;
      e.data = ("store" + store).getBytes();
    }
    if (csp != null)
    {
      container(csp, cont);
      e.prov = csp;
      e.cont = cont;
      e.spec = spec;
    }
    if (label != null)
      e.label = label;
    return new Out().blob(e.hash).blob(e.data).toByteArray();
  }

  public static void setFriendlyName(String label, byte[] hash, byte[] data, int store) throws Exception
  {
    entry(hash, store).label = label;
  }

  public static void setFlags(byte[] flags, byte[] hash, byte[] data, int store) throws Exception
  {
    entry(hash, store).flags = flags.clone();
  }

  public static void deleteCertFromStore(byte[] hash, byte[] data, int store) throws Exception
  {
    store(store).remove(entry(hash, store));
  }

  public static void deleteKeyPair(String csp, String cont) throws Exception
  {
    container(csp, cont);
    KEYS.remove(name(csp, cont));
  }

  static Container create(String csp, String cont, int spec, KeyPair pair, boolean exportable) throws Exception
  {
    getProviderType(csp);
    if (KEYS.containsKey(name(csp, cont)))
      throw error(28);
    Container k = new Container();
    k.prov = csp;
    k.cont = cont;
    k.pair = pair;
    k.spec = spec;
    k.exportable = exportable;
    KEYS.put(name(csp, cont), k);
    return k;
  }

  public static byte[] generateKeyPairEx(String csp, String cont, int spec, int bits, boolean exportable) throws Exception
  {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(bits);
    RSAPublicKey pub = (RSAPublicKey) create(csp, cont, spec, g.generateKeyPair(), exportable).pair.getPublic();
    Out o = new Out().u32(pub.getPublicExponent().intValue());
    o.write(fixed(pub.getModulus(), bits / 8));
    return o.toByteArray();
  }

  public static void importKeyPair(String csp, String cont, int spec, byte[] n, int bits, int e,
    byte[] d, byte[] p, byte[] q, byte[] dp, byte[] dq, byte[] qinv) throws Exception
  {
    importKeyPairPwd(csp, cont, spec, n, bits, e, d, p, q, dp, dq, qinv, null);
  }

  public static void importKeyPairPwd(String csp, String cont, int spec, byte[] n, int bits, int e,
    byte[] d, byte[] p, byte[] q, byte[] dp, byte[] dq, byte[] qinv, byte[] password) throws Exception
  {
    KeyFactory f = KeyFactory.getInstance("RSA");
    BigInteger m = new BigInteger(n), x = BigInteger.valueOf(e);
    KeyPair pair = new KeyPair(f.generatePublic(new RSAPublicKeySpec(m, x)), f.generatePrivate(new RSAPrivateCrtKeySpec(m, x,
      new BigInteger(d), new BigInteger(p), new BigInteger(q), new BigInteger(dp), new BigInteger(dq), new BigInteger(qinv))));
    create(csp, cont, spec, pair, true).password = password == null ? null : password.clone();
  }

  static Container unlocked(String csp, String cont, byte[] password) throws Exception
  {
    Container k = container(csp, cont);
    if (k.password != null && !Arrays.equals(k.password, password))
      throw error(4);
    return k;
  }

  /** DigestInfo of a CryptoAPI hash id, DER with short lengths */
  static byte[] digestInfo(int calg, byte[] hash) throws Exception
  {
    String oid = calg == 0x8003 ? "1.2.840.113549.2.5" : calg == 0x8004 ? "1.3.14.3.2.26" : calg == 0x800c ? "2.16.840.1.101.3.4.2.1"
      : calg == 0x800d ? "2.16.840.1.101.3.4.2.2" : calg == 0x800e ? "2.16.840.1.101.3.4.2.3" : null;
    if (oid == null)
      throw error(1);
    byte[] id = new Oid(oid).getDER();
    Out o = new Out();
    o.write(new byte[] { 0x30, (byte) (id.length + hash.length + 6), 0x30, (byte) (id.length + 2) });
    o.write(id);
    o.write(new byte[] { 5, 0, 4, (byte) hash.length });
    o.write(hash);
    return o.toByteArray();
  }

  public static byte[] sign(String csp, String cont, int spec, byte[] data, int len, int calg) throws Exception
  {
    return verifyAndSign(csp, cont, spec, data, len, calg, null);
  }

  public static byte[] verifyAndSign(String csp, String cont, int spec, byte[] data, int len, int calg, byte[] password) throws Exception
  {
    Container k = unlocked(csp, cont, password);
    byte[] in = Arrays.copyOf(data, len);
    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    c.init(Cipher.ENCRYPT_MODE, k.pair.getPrivate());
    return c.doFinal(calg == 0x8008 ? in : digestInfo(calg, in));
  }

  /** n(2l) e(4) d(2l) p(l) q(l) dp(l) dq(l) qinv(l), big-endian, fixed width */
  public static byte[] getPrivateKey(String csp, String cont, int spec, byte[] password) throws Exception
  {
    Container k = unlocked(csp, cont, password);
    if (!k.exportable)
      throw error(5);
    RSAPrivateCrtKey r = (RSAPrivateCrtKey) k.pair.getPrivate();
    int l = (r.getModulus().bitLength() + 15) / 16;
    Out o = new Out();
    o.write(fixed(r.getModulus(), 2 * l));
    o.write(fixed(r.getPublicExponent(), 4));
    o.write(fixed(r.getPrivateExponent(), 2 * l));
    for (BigInteger v : new BigInteger[] { r.getPrimeP(), r.getPrimeQ(), r.getPrimeExponentP(), r.getPrimeExponentQ(), r.getCrtCoefficient() })
      o.write(fixed(v, l));
    return o.toByteArray();
  }

  public static byte[] generateRandom(String csp, int n)
  {
    byte[] b = new byte[n];
    new SecureRandom().nextBytes(b);
    return b;
  }
}
