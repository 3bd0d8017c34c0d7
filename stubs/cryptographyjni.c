/*
 * Stand-in for the native library libcryptographyjni, which can't be had here. Each JNI entry
 * point of SmAlgo's native methods hands its call to the static method of the same name in
 * CryptographyJniStandIn, beside this file, which does the work with BouncyCastle.
 */
#include <jni.h>
#include <stdarg.h>

static jmethodID standIn(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, "CryptographyJniStandIn");
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

static jobject callObject(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass cls;
    jobject ret = NULL;
    va_list args;
    jmethodID method = standIn(env, &cls, name, sig);
    if (method != NULL) {
        va_start(args, sig);
        ret = (*env)->CallStaticObjectMethodV(env, cls, method, args);
        va_end(args);
    }
    return ret;
}

static jint callInt(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass cls;
    jint ret = 0;
    va_list args;
    jmethodID method = standIn(env, &cls, name, sig);
    if (method != NULL) {
        va_start(args, sig);
        ret = (*env)->CallStaticIntMethodV(env, cls, method, args);
        va_end(args);
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_com_alibaba_alicrypto_SmAlgo_SetKeyDir(JNIEnv *env, jobject self, jstring path) {
    return callInt(env, "SetKeyDir", "(Ljava/lang/String;)I", path);
}

JNIEXPORT jbyteArray JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM2Encrypt(JNIEnv *env, jobject self, jbyteArray pk, jbyteArray plainData) {
    return callObject(env, "SM2Encrypt", "([B[B)[B", pk, plainData);
}

JNIEXPORT jbyteArray JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM3Hash(JNIEnv *env, jobject self, jbyteArray plainData) {
    return callObject(env, "SM3Hash", "([B)[B", plainData);
}
