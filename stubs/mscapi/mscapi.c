/*
 * Stand-in for the Windows CryptoAPI host (JNI library "mscapi", libmscapi.so), for runs on Linux.
 * Each native method of com.ibm.sslite.nat.MSCAPI that the library calls is forwarded to the static
 * method of the same name and signature in the Java class CryptoAPIHost (stubs/mscapi), which does
 * the work; a Java exception it throws passes through to the caller unchanged.
 */
#include <jni.h>
#include <stdarg.h>

#define HOST "CryptoAPIHost"
#define STR "Ljava/lang/String;"

static jmethodID find(JNIEnv *env, jclass *c, const char *name, const char *sig)
{
  *c = (*env)->FindClass(env, HOST);
  return *c == NULL ? NULL : (*env)->GetStaticMethodID(env, *c, name, sig);
}

static jobject bytes(JNIEnv *env, const char *name, const char *sig, ...)
{
  jclass c;
  jobject r = NULL;
  jmethodID m = find(env, &c, name, sig);
  va_list ap;
  if (m != NULL)
  {
    va_start(ap, sig);
    r = (*env)->CallStaticObjectMethodV(env, c, m, ap);
    va_end(ap);
  }
  return r;
}

static jint number(JNIEnv *env, const char *name, const char *sig, ...)
{
  jclass c;
  jint r = 0;
  jmethodID m = find(env, &c, name, sig);
  va_list ap;
  if (m != NULL)
  {
    va_start(ap, sig);
    r = (*env)->CallStaticIntMethodV(env, c, m, ap);
    va_end(ap);
  }
  return r;
}

static void none(JNIEnv *env, const char *name, const char *sig, ...)
{
  jclass c;
  jmethodID m = find(env, &c, name, sig);
  va_list ap;
  if (m != NULL)
  {
    va_start(ap, sig);
    (*env)->CallStaticVoidMethodV(env, c, m, ap);
    va_end(ap);
  }
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_ibm_sslite_nat_MSCAPI_##name

NATIVE(jbyteArray, queryProvidersByType)(JNIEnv *env, jclass k, jint type)
{ return bytes(env, "queryProvidersByType", "(I)[B", type); }

NATIVE(jint, getProviderType)(JNIEnv *env, jclass k, jstring csp)
{ return number(env, "getProviderType", "(" STR ")I", csp); }

NATIVE(jint, getDLLVersion)(JNIEnv *env, jclass k)
{ return number(env, "getDLLVersion", "()I"); }

NATIVE(jbyteArray, queryCertsFromCSPs)(JNIEnv *env, jclass k, jint store, jobjectArray csps)
{ return bytes(env, "queryCertsFromCSPs", "(I[" STR ")[B", store, csps); }

NATIVE(jbyteArray, queryKeyPairs)(JNIEnv *env, jclass k)
{ return bytes(env, "queryKeyPairs", "()[B"); }

NATIVE(jbyteArray, queryKeyPairsFromCSPs)(JNIEnv *env, jclass k, jobjectArray csps)
{ return bytes(env, "queryKeyPairsFromCSPs", "([" STR ")[B", csps); }

NATIVE(jbyteArray, addCertToStore)(JNIEnv *env, jclass k, jbyteArray cert, jstring csp, jstring cont, jint spec, jstring label, jint store)
{ return bytes(env, "addCertToStore", "([B" STR STR "I" STR "I)[B", cert, csp, cont, spec, label, store); }

NATIVE(void, setFriendlyName)(JNIEnv *env, jclass k, jstring label, jbyteArray hash, jbyteArray data, jint store)
{ none(env, "setFriendlyName", "(" STR "[B[BI)V", label, hash, data, store); }

NATIVE(void, setFlags)(JNIEnv *env, jclass k, jbyteArray flags, jbyteArray hash, jbyteArray data, jint store)
{ none(env, "setFlags", "([B[B[BI)V", flags, hash, data, store); }

NATIVE(void, deleteCertFromStore)(JNIEnv *env, jclass k, jbyteArray hash, jbyteArray data, jint store)
{ none(env, "deleteCertFromStore", "([B[BI)V", hash, data, store); }

NATIVE(void, deleteKeyPair)(JNIEnv *env, jclass k, jstring csp, jstring cont)
{ none(env, "deleteKeyPair", "(" STR STR ")V", csp, cont); }

NATIVE(jbyteArray, generateKeyPairEx)(JNIEnv *env, jclass k, jstring csp, jstring cont, jint spec, jint bits, jboolean exportable)
{ return bytes(env, "generateKeyPairEx", "(" STR STR "IIZ)[B", csp, cont, spec, bits, exportable); }

NATIVE(void, importKeyPair)(JNIEnv *env, jclass k, jstring csp, jstring cont, jint spec, jbyteArray n, jint bits, jint e,
  jbyteArray d, jbyteArray p, jbyteArray q, jbyteArray dp, jbyteArray dq, jbyteArray qinv)
{ none(env, "importKeyPair", "(" STR STR "I[BII[B[B[B[B[B[B)V", csp, cont, spec, n, bits, e, d, p, q, dp, dq, qinv); }

NATIVE(void, importKeyPairPwd)(JNIEnv *env, jclass k, jstring csp, jstring cont, jint spec, jbyteArray n, jint bits, jint e,
  jbyteArray d, jbyteArray p, jbyteArray q, jbyteArray dp, jbyteArray dq, jbyteArray qinv, jbyteArray password)
{ none(env, "importKeyPairPwd", "(" STR STR "I[BII[B[B[B[B[B[B[B)V", csp, cont, spec, n, bits, e, d, p, q, dp, dq, qinv, password); }

NATIVE(jbyteArray, sign)(JNIEnv *env, jclass k, jstring csp, jstring cont, jint spec, jbyteArray data, jint len, jint calg)
{ return bytes(env, "sign", "(" STR STR "I[BII)[B", csp, cont, spec, data, len, calg); }

NATIVE(jbyteArray, verifyAndSign)(JNIEnv *env, jclass k, jstring csp, jstring cont, jint spec, jbyteArray data, jint len, jint calg, jbyteArray password)
{ return bytes(env, "verifyAndSign", "(" STR STR "I[BII[B)[B", csp, cont, spec, data, len, calg, password); }

NATIVE(jbyteArray, getPrivateKey)(JNIEnv *env, jclass k, jstring csp, jstring cont, jint spec, jbyteArray password)
{ return bytes(env, "getPrivateKey", "(" STR STR "I[B)[B", csp, cont, spec, password); }

NATIVE(jbyteArray, generateRandom)(JNIEnv *env, jclass k, jstring csp, jint n)
{ return bytes(env, "generateRandom", "(" STR "I)[B", csp, n); }
