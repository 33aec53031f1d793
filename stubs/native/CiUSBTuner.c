/*
 * Stand-in for the USB tuner's native library (libCiUSBTuner), not the real driver layer.
 * It holds what Bridge hands it at NInitLibrary (the Bridge and its pool of direct buffers, as
 * global references, so they stay reachable for native readers) and releases them at
 * NDeInitLibrary. Both return 0 on success and -1 on failure.
 */
#include <jni.h>

static jobject g_bridge = NULL;
static jobjectArray g_buffers = NULL;

static void release(JNIEnv *env)
{
    if (g_bridge != NULL) {
        (*env)->DeleteGlobalRef(env, g_bridge);
        g_bridge = NULL;
    }
    if (g_buffers != NULL) {
        (*env)->DeleteGlobalRef(env, g_buffers);
        g_buffers = NULL;
    }
}

JNIEXPORT jint JNICALL Java_com_soldalio_usbtuner_Bridge_NInitLibrary(JNIEnv *env, jclass cls,
        jobject bridge, jobjectArray buffers)
{
    jsize i, n;
    if (bridge == NULL || buffers == NULL)
        return -1;
    n = (*env)->GetArrayLength(env, buffers);
    for (i = 0; i < n; i++) {
        jobject buf = (*env)->GetObjectArrayElement(env, buffers, i);
        int direct = buf != NULL && (*env)->GetDirectBufferAddress(env, buf) != NULL;
        if (buf != NULL)
            (*env)->DeleteLocalRef(env, buf);
        if (!direct)
            return -1;
    }
    release(env);
    g_bridge = (*env)->NewGlobalRef(env, bridge);
    g_buffers = (*env)->NewGlobalRef(env, buffers);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_soldalio_usbtuner_Bridge_NDeInitLibrary(JNIEnv *env, jclass cls)
{
    if (g_bridge == NULL)
        return -1;
    release(env);
    return 0;
}
