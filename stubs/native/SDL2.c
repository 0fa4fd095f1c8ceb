/*
 * Stand-in for SDL2's native library, which can't be had here. It keeps the JavaVM, writes the
 * engine's log lines through android.util.Log under one tag, and queues the key presses that
 * SDLActivity's onNativeKeyDown and onNativeKeyUp hand it, for the engine stand-in to poll.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>

static JavaVM *vm;
static jclass logClass;
static jmethodID logInfo;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int keys[64], downs[64], head, tail;

JNIEXPORT jint JNI_OnLoad(JavaVM *javaVm, void *reserved) {
    JNIEnv *env;
    vm = javaVm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    logClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "android/util/Log"));
    logInfo = (*env)->GetStaticMethodID(env, logClass, "i",
                                        "(Ljava/lang/String;Ljava/lang/String;)I");
    return JNI_VERSION_1_6;
}

/* Logs one line under the tag "engine" from any thread that Java started. */
void SDL_Log(const char *fmt, ...) {
    JNIEnv *env;
    char text[512];
    va_list args;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return;
    va_start(args, fmt);
    vsnprintf(text, sizeof text, fmt, args);
    va_end(args);
    jstring tag = (*env)->NewStringUTF(env, "engine");
    jstring msg = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, logClass, logInfo, tag, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
}

/* Takes the oldest queued key event; returns 0 when there is none. */
int SDL_PollKey(int *keycode, int *down) {
    int found = 0;
    pthread_mutex_lock(&lock);
    if (head != tail) {
        *keycode = keys[head];
        *down = downs[head];
        head = (head + 1) % 64;
        found = 1;
    }
    pthread_mutex_unlock(&lock);
    return found;
}

static void queueKey(int keycode, int down) {
    SDL_Log("key %s %d", down ? "down" : "up", keycode);
    pthread_mutex_lock(&lock);
    if ((tail + 1) % 64 != head) {
        keys[tail] = keycode;
        downs[tail] = down;
        tail = (tail + 1) % 64;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_org_libsdl_app_SDLActivity_onNativeKeyDown(JNIEnv *env, jclass cls, jint keycode) {
    queueKey(keycode, 1);
}

JNIEXPORT void JNICALL
Java_org_libsdl_app_SDLActivity_onNativeKeyUp(JNIEnv *env, jclass cls, jint keycode) {
    queueKey(keycode, 0);
}
