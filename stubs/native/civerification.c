/*
 * Stand-in for the native verification library "civerification" that
 * CiVerificationContainer loads. It is not the vendor's library: a signature
 * here is a keyless FNV-1a 64-bit digest of the request's fields (no key is
 * made or held), the CPU information is this machine's /proc/cpuinfo, the
 * protocol versions are those of the Java sources (device register 1.1, SMS
 * register 1.0), and every register code is refused as a mismatch, so no
 * licence check can pass through it.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#define VERSION_TYPE_DEVICE_REGISTER 0
#define VERSION_TYPE_SMS_REGISTER 1
#define ERROR_VERIFY_REGCODE_MISMATCH (-11)
#define ERROR_VERIFY_BAD_ARGUMENT (-12)

/* Folds "name=value\n" of one String field into the digest; 0 when the field is missing or null. */
static int digest_field(JNIEnv *env, jobject obj, const char *name, uint64_t *hash)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID fid = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    if (fid == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jstring value = (jstring)(*env)->GetObjectField(env, obj, fid);
    if (value == NULL)
        return 0;
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    const char *parts[4] = { name, "=", text, "\n" };
    for (int p = 0; p < 4; p++) {
        for (const unsigned char *c = (const unsigned char *)parts[p]; *c; c++) {
            *hash ^= *c;
            *hash *= 1099511628211ULL;
        }
    }
    (*env)->ReleaseStringUTFChars(env, value, text);
    return 1;
}

/* The digest of the named fields as 8 bytes, or null when the data or a field is missing. */
static jbyteArray sign(JNIEnv *env, jobject data, const char **fields)
{
    if (data == NULL)
        return NULL;
    uint64_t hash = 14695981039346656037ULL;
    for (int i = 0; fields[i] != NULL; i++) {
        if (!digest_field(env, data, fields[i], &hash))
            return NULL;
    }
    jbyte out[8];
    for (int i = 0; i < 8; i++)
        out[i] = (jbyte)(hash >> (56 - 8 * i));
    jbyteArray result = (*env)->NewByteArray(env, 8);
    (*env)->SetByteArrayRegion(env, result, 0, 8, out);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_soldalio_verificationlibrary_CiVerificationContainer_genSignature(JNIEnv *env, jobject self, jobject info)
{
    static const char *fields[] = { "oemId", "dongleId", "deviceId", "serialNum", "macAddr", "androidId",
                                    "model", "cpuSerial", "token", "location", "time", NULL };
    return sign(env, info, fields);
}

JNIEXPORT jbyteArray JNICALL
Java_com_soldalio_verificationlibrary_CiVerificationContainer_genSmsSignature(JNIEnv *env, jobject self, jobject info)
{
    static const char *fields[] = { "oemId", "phoneNumber", "tunerType", "smsCode", "location", "time", NULL };
    return sign(env, info, fields);
}

JNIEXPORT jbyteArray JNICALL
Java_com_soldalio_verificationlibrary_CiVerificationContainer_genVersionCheckSignature(JNIEnv *env, jobject self, jobject info)
{
    static const char *fields[] = { "oemId", "appId", "location", "time", NULL };
    return sign(env, info, fields);
}

JNIEXPORT jbyteArray JNICALL
Java_com_soldalio_verificationlibrary_CiVerificationContainer_getCpuInfo(JNIEnv *env, jobject self)
{
    FILE *f = fopen("/proc/cpuinfo", "r");
    if (f == NULL)
        return NULL;
    char buf[65536];
    size_t n = fread(buf, 1, sizeof(buf), f);
    fclose(f);
    jbyteArray result = (*env)->NewByteArray(env, (jsize)n);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize)n, (const jbyte *)buf);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_soldalio_verificationlibrary_CiVerificationContainer_verifyRegCode(JNIEnv *env, jobject self, jobject info, jstring code)
{
    if (info == NULL || code == NULL)
        return ERROR_VERIFY_BAD_ARGUMENT;
    return ERROR_VERIFY_REGCODE_MISMATCH;
}

JNIEXPORT jint JNICALL
Java_com_soldalio_verificationlibrary_CiVerificationContainer_getMajorVersion(JNIEnv *env, jobject self, jint type)
{
    return (type == VERSION_TYPE_DEVICE_REGISTER || type == VERSION_TYPE_SMS_REGISTER) ? 1 : -1;
}

JNIEXPORT jint JNICALL
Java_com_soldalio_verificationlibrary_CiVerificationContainer_getMinorVersion(JNIEnv *env, jobject self, jint type)
{
    if (type == VERSION_TYPE_DEVICE_REGISTER)
        return 1;
    return type == VERSION_TYPE_SMS_REGISTER ? 0 : -1;
}
