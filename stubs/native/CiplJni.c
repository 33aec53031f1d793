/*
 * STAND-IN for libCiplJni, the JNI front of the tuner/player engine. It is not the engine: each
 * native method of com.soldalio.cipl.Cipl is handed on, unchanged, to the static method of the
 * same name (without the leading N, first letter in lower case) of the Java stand-in
 * com.soldalio.stubs.engine.CiplEngine (stubs/java), which does the work.
 * Built with: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux CiplJni.c
 */
#include <jni.h>

#define ENGINE "com/soldalio/stubs/engine/CiplEngine"

/* FindClass from a native method uses the class loader of Cipl, which also holds the stand-in. */
static jmethodID engine(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, ENGINE);
    if (*cls == NULL)
        return NULL;
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

#define INT_CALL(name, sig, ...)                                    \
    jclass cls;                                                     \
    jmethodID mid = engine(env, &cls, name, sig);                   \
    if (mid == NULL)                                                \
        return (jint)0x80004005; /* CI_EFAIL */                          \
    return (*env)->CallStaticIntMethod(env, cls, mid, __VA_ARGS__);

#define LONG_CALL(name, sig, ...)                                   \
    jclass cls;                                                     \
    jmethodID mid = engine(env, &cls, name, sig);                   \
    if (mid == NULL)                                                \
        return 0;                                                   \
    return (*env)->CallStaticLongMethod(env, cls, mid, __VA_ARGS__);

#define OBJECT_CALL(type, name, sig, ...)                           \
    jclass cls;                                                     \
    jmethodID mid = engine(env, &cls, name, sig);                   \
    if (mid == NULL)                                                \
        return NULL;                                                \
    return (type)(*env)->CallStaticObjectMethod(env, cls, mid, __VA_ARGS__);

JNIEXPORT jlong JNICALL Java_com_soldalio_cipl_Cipl_NLoadLibrary(JNIEnv *env, jobject self, jstring pathname)
{
    LONG_CALL("loadLibrary", "(Ljava/lang/String;)J", pathname)
}

JNIEXPORT jint JNICALL Java_com_soldalio_cipl_Cipl_NFreeLibrary(JNIEnv *env, jobject self, jlong library)
{
    INT_CALL("freeLibrary", "(J)I", library)
}

JNIEXPORT jlong JNICALL Java_com_soldalio_cipl_Cipl_NCreateManager(JNIEnv *env, jobject self, jlong library)
{
    LONG_CALL("createManager", "(J)J", library)
}

JNIEXPORT jint JNICALL Java_com_soldalio_cipl_Cipl_NOpenManager(JNIEnv *env, jobject self, jlong manager, jint flags, jint escape)
{
    INT_CALL("openManager", "(JII)I", manager, flags, escape)
}

JNIEXPORT jint JNICALL Java_com_soldalio_cipl_Cipl_NCloseManager(JNIEnv *env, jobject self, jlong manager)
{
    INT_CALL("closeManager", "(J)I", manager)
}

JNIEXPORT jint JNICALL Java_com_soldalio_cipl_Cipl_NDestroyManager(JNIEnv *env, jobject self, jlong manager)
{
    INT_CALL("destroyManager", "(J)I", manager)
}

JNIEXPORT jint JNICALL Java_com_soldalio_cipl_Cipl_NCreateSession(JNIEnv *env, jobject self, jlong manager, jstring session, jint flags)
{
    INT_CALL("createSession", "(JLjava/lang/String;I)I", manager, session, flags)
}

JNIEXPORT jint JNICALL Java_com_soldalio_cipl_Cipl_NDestroySession(JNIEnv *env, jobject self, jlong manager, jstring session)
{
    INT_CALL("destroySession", "(JLjava/lang/String;)I", manager, session)
}

JNIEXPORT jobjectArray JNICALL Java_com_soldalio_cipl_Cipl_NExecute(JNIEnv *env, jobject self, jlong manager, jstring session, jstring command)
{
    OBJECT_CALL(jobjectArray, "execute", "(JLjava/lang/String;Ljava/lang/String;)[Ljava/lang/String;", manager, session, command)
}

JNIEXPORT jint JNICALL Java_com_soldalio_cipl_Cipl_NSetEventCallback(JNIEnv *env, jobject self, jlong manager, jobject callback)
{
    INT_CALL("setEventCallback", "(JLjava/lang/Object;)I", manager, callback)
}

JNIEXPORT jint JNICALL Java_com_soldalio_cipl_Cipl_NSetMgrEnv(JNIEnv *env, jobject self, jlong manager, jstring name, jstring value)
{
    INT_CALL("setMgrEnv", "(JLjava/lang/String;Ljava/lang/String;)I", manager, name, value)
}

JNIEXPORT jstring JNICALL Java_com_soldalio_cipl_Cipl_NGetMgrEnv(JNIEnv *env, jobject self, jlong manager, jstring name)
{
    OBJECT_CALL(jstring, "getMgrEnv", "(JLjava/lang/String;)Ljava/lang/String;", manager, name)
}

JNIEXPORT jint JNICALL Java_com_soldalio_cipl_Cipl_NSetDisplayWindow(JNIEnv *env, jobject self, jstring session, jlong manager, jstring location, jobject surface)
{
    INT_CALL("setDisplayWindow", "(Ljava/lang/String;JLjava/lang/String;Ljava/lang/Object;)I", session, manager, location, surface)
}

JNIEXPORT jint JNICALL Java_com_soldalio_cipl_Cipl_NSetWindow(JNIEnv *env, jobject self, jlong manager, jstring session, jobject surface)
{
    INT_CALL("setWindow", "(JLjava/lang/String;Ljava/lang/Object;)I", manager, session, surface)
}

JNIEXPORT void JNICALL Java_com_soldalio_cipl_Cipl_NPrint(JNIEnv *env, jobject self, jstring message)
{
    jclass cls;
    jmethodID mid = engine(env, &cls, "print", "(Ljava/lang/String;)V");
    if (mid != NULL)
        (*env)->CallStaticVoidMethod(env, cls, mid, message);
}
