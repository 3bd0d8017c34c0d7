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

JNIEXPORT jbyteArray JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM2KeyGen(JNIEnv *env, jobject self, jbyteArray name) {
    return callObject(env, "SM2KeyGen", "([B)[B", name);
}

JNIEXPORT jint JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM2KeyDelete(JNIEnv *env, jobject self, jbyteArray name) {
    return callInt(env, "SM2KeyDelete", "([B)I", name);
}

JNIEXPORT jbyteArray JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM2PKExport(JNIEnv *env, jobject self, jbyteArray keyId) {
    return callObject(env, "SM2PKExport", "([B)[B", keyId);
}

JNIEXPORT jbyteArray JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM2Decrypt(JNIEnv *env, jobject self, jbyteArray name, jbyteArray cipher) {
    return callObject(env, "SM2Decrypt", "([B[B)[B", name, cipher);
}

JNIEXPORT jbyteArray JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM2DecryptEx(JNIEnv *env, jobject self, jbyteArray priKey, jbyteArray cipher) {
    return callObject(env, "SM2DecryptEx", "([B[B)[B", priKey, cipher);
}

JNIEXPORT jint JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM2Verify(JNIEnv *env, jobject self, jbyteArray pk, jbyteArray message, jbyteArray sign) {
    return callInt(env, "SM2Verify", "([B[B[B)I", pk, message, sign);
}

JNIEXPORT jbyteArray JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM2Sign(JNIEnv *env, jobject self, jbyteArray name, jbyteArray message) {
    return callObject(env, "SM2Sign", "([B[B)[B", name, message);
}

JNIEXPORT jbyteArray JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM2SignEx(JNIEnv *env, jobject self, jbyteArray priKey, jbyteArray pk, jbyteArray message) {
    return callObject(env, "SM2SignEx", "([B[B[B)[B", priKey, pk, message);
}

JNIEXPORT jbyteArray JNICALL Java_com_alibaba_alicrypto_SmAlgo_GetRandom(JNIEnv *env, jobject self, jint randomLen) {
    return callObject(env, "GetRandom", "(I)[B", randomLen);
}

JNIEXPORT jint JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM4KeyImport(JNIEnv *env, jobject self, jbyteArray name, jbyteArray cipherData) {
    return callInt(env, "SM4KeyImport", "([B[B)I", name, cipherData);
}

JNIEXPORT jint JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM4KeyDelete(JNIEnv *env, jobject self, jint keyHandle) {
    return callInt(env, "SM4KeyDelete", "(I)I", keyHandle);
}

JNIEXPORT jbyteArray JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM4EncryptGCM(JNIEnv *env, jobject self, jint keyHandle, jbyteArray iv, jbyteArray additional, jbyteArray plainData) {
    return callObject(env, "SM4EncryptGCM", "(I[B[B[B)[B", keyHandle, iv, additional, plainData);
}

JNIEXPORT jbyteArray JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM4DecryptGCM(JNIEnv *env, jobject self, jint keyHandle, jbyteArray iv, jbyteArray additional, jbyteArray cipher) {
    return callObject(env, "SM4DecryptGCM", "(I[B[B[B)[B", keyHandle, iv, additional, cipher);
}

JNIEXPORT jbyteArray JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM4EncryptCBC(JNIEnv *env, jobject self, jint keyHandle, jbyteArray iv, jbyteArray plainData) {
    return callObject(env, "SM4EncryptCBC", "(I[B[B)[B", keyHandle, iv, plainData);
}

JNIEXPORT jbyteArray JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM4DecryptCBC(JNIEnv *env, jobject self, jint keyHandle, jbyteArray iv, jbyteArray cipher) {
    return callObject(env, "SM4DecryptCBC", "(I[B[B)[B", keyHandle, iv, cipher);
}

JNIEXPORT jbyteArray JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM4EncryptCTR(JNIEnv *env, jobject self, jint keyHandle, jbyteArray iv, jint offset, jbyteArray plainData) {
    return callObject(env, "SM4EncryptCTR", "(I[BI[B)[B", keyHandle, iv, offset, plainData);
}

JNIEXPORT jbyteArray JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM4DecryptCTR(JNIEnv *env, jobject self, jint keyHandle, jbyteArray iv, jint offset, jbyteArray cipher) {
    return callObject(env, "SM4DecryptCTR", "(I[BI[B)[B", keyHandle, iv, offset, cipher);
}

JNIEXPORT jbyteArray JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM4EncryptECB(JNIEnv *env, jobject self, jint keyHandle, jbyteArray plainData) {
    return callObject(env, "SM4EncryptECB", "(I[B)[B", keyHandle, plainData);
}

JNIEXPORT jbyteArray JNICALL Java_com_alibaba_alicrypto_SmAlgo_SM4DecryptECB(JNIEnv *env, jobject self, jint keyHandle, jbyteArray cipher) {
    return callObject(env, "SM4DecryptECB", "(I[B)[B", keyHandle, cipher);
}

JNIEXPORT jint JNICALL Java_com_alibaba_alicrypto_SmAlgo_HmacKeyImport(JNIEnv *env, jobject self, jbyteArray name, jbyteArray cipherData) {
    return callInt(env, "HmacKeyImport", "([B[B)I", name, cipherData);
}

JNIEXPORT jint JNICALL Java_com_alibaba_alicrypto_SmAlgo_HmacKeyDelete(JNIEnv *env, jobject self, jint keyHandle) {
    return callInt(env, "HmacKeyDelete", "(I)I", keyHandle);
}

JNIEXPORT jbyteArray JNICALL Java_com_alibaba_alicrypto_SmAlgo_HmacEx(JNIEnv *env, jobject self, jbyteArray key, jint algorithm, jbyteArray plainData) {
    return callObject(env, "HmacEx", "([BI[B)[B", key, algorithm, plainData);
}

JNIEXPORT jbyteArray JNICALL Java_com_alibaba_alicrypto_SmAlgo_Hmac(JNIEnv *env, jobject self, jint keyHandle, jint algorithm, jbyteArray plainData) {
    return callObject(env, "Hmac", "(II[B)[B", keyHandle, algorithm, plainData);
}
