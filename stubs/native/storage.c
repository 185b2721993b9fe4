/*
 * Stand-in for the app's native storage engine libStorage.so, which is outside code that can't be
 * had. This file is only the JNI side: each of the 24 native methods of
 * com.selberen.bestcrypt.crypt.Storage hands its call, with the Storage's `channel` field first, to
 * the static method of the same name in the Java class nativeengine.StorageEngine (stubs/java),
 * which does the work. An exception thrown there is printed, cleared and returned as -1.
 */
#include <jni.h>

#define ENGINE "nativeengine/StorageEngine"
#define CH "Lcom/selberen/bestcrypt/channel/SeekableByteChannel;"
#define STR "Ljava/lang/String;"

/* Looked up from the calling native method, so FindClass uses the class loader of Storage. */
static jclass engine(JNIEnv *env) {
    static jclass cls;
    if (cls == NULL) {
        jclass c = (*env)->FindClass(env, ENGINE);
        if (c == NULL) return NULL;
        cls = (jclass) (*env)->NewGlobalRef(env, c);
        (*env)->DeleteLocalRef(env, c);
    }
    return cls;
}

static jobject channel(JNIEnv *env, jobject storage) {
    jclass c = (*env)->GetObjectClass(env, storage);
    jfieldID f = (*env)->GetFieldID(env, c, "channel", CH);
    (*env)->DeleteLocalRef(env, c);
    return f == NULL ? NULL : (*env)->GetObjectField(env, storage, f);
}

/* Forwards to ENGINE.name(channel, args...) and returns its result, or -1 after an exception.
 * A missing engine class or method leaves its error pending, so Java throws it. */
#define FORWARD(Type, Call, name, sig, ...) { \
    static jmethodID m; \
    jclass c = engine(env); \
    jobject ch; \
    Type r; \
    if (c == NULL) return -1; \
    if (m == NULL) m = (*env)->GetStaticMethodID(env, c, name, "(" CH sig); \
    if (m == NULL) return -1; \
    ch = channel(env, thiz); \
    if ((*env)->ExceptionCheck(env)) return -1; \
    r = (*env)->Call(env, c, m, ch, ##__VA_ARGS__); \
    if (ch != NULL) (*env)->DeleteLocalRef(env, ch); \
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); return -1; } \
    return r; }

#define FN(ret, name, ...) JNIEXPORT ret JNICALL Java_com_selberen_bestcrypt_crypt_Storage_##name(JNIEnv *env, jobject thiz, ##__VA_ARGS__)
#define INT(name, sig, ...) FORWARD(jint, CallStaticIntMethod, name, sig, ##__VA_ARGS__)
#define LONG(name, sig, ...) FORWARD(jlong, CallStaticLongMethod, name, sig, ##__VA_ARGS__)

FN(jint, getStorageType) INT("getStorageType", ")I")
FN(jint, getBusiedName, jbyteArray name) INT("getBusiedName", "[B)I", name)
FN(jint, setBusiedName, jbyteArray name) INT("setBusiedName", "[B)I", name)
FN(jint, changePassword, jstring old, jstring newPassword) INT("changePassword", STR STR ")I", old, newPassword)
FN(jint, createNewStorage, jstring pw, jbyteArray key, jlong size)
    INT("createNewStorage", STR "[BJ)I", pw, key, size)
FN(jint, openStorage, jboolean ro, jstring pw, jboolean caching)
    INT("openStorage", "Z" STR "Z)I", ro, pw, caching)
FN(jint, closeStorage, jint h) INT("closeStorage", "I)I", h)
FN(jint, getOpenStorageType, jint h) INT("getOpenStorageType", "I)I", h)
FN(jint, getFileSystemType, jint h) INT("getFileSystemType", "I)I", h)
FN(jlong, getUsableSpace, jint h) LONG("getUsableSpace", "I)J", h)
FN(jlong, getUsedSpace, jint h) LONG("getUsedSpace", "I)J", h)
FN(jint, fileExists, jstring path, jint h, jbyteArray attrs) INT("fileExists", STR "I[B)I", path, h, attrs)
FN(jint, createDirectory, jstring path, jint h) INT("createDirectory", STR "I)I", path, h)
FN(jint, rename, jstring from, jstring to, jint h) INT("rename", STR STR "I)I", from, to, h)
FN(jint, deleteFile, jstring path, jint h) INT("deleteFile", STR "I)I", path, h)
FN(jint, openDirectory, jstring path, jint h) INT("openDirectory", STR "I)I", path, h)
FN(jint, openDirectoryByPattern, jstring path, jstring pattern, jint h)
    INT("openDirectoryByPattern", STR STR "I)I", path, pattern, h)
FN(jint, readDirectory, jbyteArray data, jint dh) INT("readDirectory", "[BI)I", data, dh)
FN(jint, closeDirectory, jint dh) INT("closeDirectory", "I)I", dh)
FN(jint, openFile, jstring path, jint h, jint flags) INT("openFile", STR "II)I", path, h, flags)
FN(jint, closeFile, jint fh) INT("closeFile", "I)I", fh)
FN(jlong, setFilePosition, jint fh, jlong pos, jint mode) LONG("setFilePosition", "IJI)J", fh, pos, mode)
FN(jint, readFile, jint fh, jbyteArray data, jint off, jint len) INT("readFile", "I[BII)I", fh, data, off, len)
FN(jint, writeFile, jint fh, jbyteArray data, jint off, jint len) INT("writeFile", "I[BII)I", fh, data, off, len)
