/*
 * Stand-in for the native game engine (libmain), which can't be had here. Its main starts the game
 * whose path it is given, or asks the activity for a game folder through pickGameFolder. A running
 * game switches the touch controls on; F12 from SDL opens or closes the game menu, which switches
 * them off and on. It lays out a stick, two buttons and a menu button from the view size and
 * density, reports them as shapes, hit-tests touches against them and logs what a user would see
 * through the SDL stand-in's SDL_Log.
 */
#include <jni.h>
#include <pthread.h>

void SDL_Log(const char *fmt, ...);
int SDL_PollKey(int *keycode, int *down);

#define KEY_F12 142
#define CONTROLS 4
#define MENU 2
#define STICK 3
#define POINTERS 16

static const char *names[CONTROLS] = { "A", "B", "MENU", "STICK" };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int gameRunning, menuOpen, relayout, gamepad;
static float x[CONTROLS], y[CONTROLS], w[CONTROLS], h[CONTROLS];
static int laidOut;
static int held[POINTERS] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

static void startGame(JNIEnv *env, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    SDL_Log("game started: %s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    pthread_mutex_lock(&lock);
    gameRunning = 1;
    menuOpen = 0;
    relayout = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_org_libsdl_app_SDLActivity_nativeMain(JNIEnv *env, jclass cls, jobject activity,
                                           jobjectArray arguments) {
    if ((*env)->GetArrayLength(env, arguments) > 0) {
        startGame(env, (jstring) (*env)->GetObjectArrayElement(env, arguments, 0));
        return;
    }
    SDL_Log("no game given, asking for a game folder");
    jclass type = (*env)->GetObjectClass(env, activity);
    jmethodID pick = (*env)->GetMethodID(env, type, "pickGameFolder", "()V");
    if (pick != NULL) (*env)->CallVoidMethod(env, activity, pick);
}

JNIEXPORT void JNICALL
Java_io_github_melroren_MainActivity_nativeRequestGame(JNIEnv *env, jclass cls, jstring path) {
    startGame(env, path);
}

JNIEXPORT void JNICALL
Java_io_github_melroren_MainActivity_nativeGameFolderStatus(JNIEnv *env, jclass cls,
                                                           jstring status) {
    const char *s = (*env)->GetStringUTFChars(env, status, NULL);
    SDL_Log("game folder status: %s", s);
    (*env)->ReleaseStringUTFChars(env, status, s);
}

JNIEXPORT jint JNICALL
Java_io_github_melroren_TouchControlsView_nativePoll(JNIEnv *env, jclass cls) {
    int keycode, down, mask;
    while (SDL_PollKey(&keycode, &down)) {
        if (keycode != KEY_F12 || !down) continue;
        pthread_mutex_lock(&lock);
        menuOpen = !menuOpen;
        pthread_mutex_unlock(&lock);
        SDL_Log(menuOpen ? "menu opened" : "menu closed");
    }
    pthread_mutex_lock(&lock);
    mask = (gameRunning && !menuOpen ? 1 : 0) | (relayout ? 2 : 0);
    relayout = 0;
    pthread_mutex_unlock(&lock);
    return mask;
}

JNIEXPORT void JNICALL
Java_io_github_melroren_TouchControlsView_nativeLayout(JNIEnv *env, jclass cls, jint width,
                                                      jint height, jfloat density) {
    float unit = 64 * density, margin = 16 * density;
    pthread_mutex_lock(&lock);
    x[0] = width - margin - unit;                   y[0] = height - margin - unit;
    x[1] = x[0] - margin - unit;                    y[1] = y[0] - unit * 0.5f;
    x[MENU] = width - margin - unit * 1.5f;         y[MENU] = margin;
    x[STICK] = margin + unit;                       y[STICK] = height - margin - unit;
    w[0] = h[0] = w[1] = h[1] = unit;
    w[MENU] = unit * 1.5f;                          h[MENU] = unit * 0.75f;
    w[STICK] = h[STICK] = unit;
    laidOut = 1;
    pthread_mutex_unlock(&lock);
    SDL_Log("controls laid out for %dx%d at density %.2f", width, height, density);
}

JNIEXPORT jint JNICALL
Java_io_github_melroren_TouchControlsView_nativeGetShapes(JNIEnv *env, jclass cls, jfloatArray out) {
    int count = 0, i, p;
    jsize room = (*env)->GetArrayLength(env, out) / 7;
    jfloat shape[7];
    pthread_mutex_lock(&lock);
    // While a gamepad is in use the touch controls are hidden.
    for (i = 0; laidOut && !gamepad && i < CONTROLS && count < room; ++i) {
        int pressed = 0;
        for (p = 0; p < POINTERS; ++p) pressed |= held[p] == i;
        shape[0] = i == STICK ? 1 : 0;
        shape[1] = i;
        shape[2] = x[i];
        shape[3] = y[i];
        shape[4] = w[i];
        shape[5] = h[i];
        shape[6] = pressed ? 0.6f : 0.3f;
        (*env)->SetFloatArrayRegion(env, out, count++ * 7, 7, shape);
    }
    pthread_mutex_unlock(&lock);
    return count;
}

static int hit(float px, float py) {
    int i;
    float dx = px - x[STICK], dy = py - y[STICK];
    if (dx * dx + dy * dy <= w[STICK] * w[STICK]) return STICK;
    for (i = 0; i < STICK; ++i) {
        if (px >= x[i] && px < x[i] + w[i] && py >= y[i] && py < y[i] + h[i]) return i;
    }
    return -1;
}

JNIEXPORT jint JNICALL
Java_io_github_melroren_TouchControlsView_nativeTouch(JNIEnv *env, jclass cls, jint action,
                                                     jint pointerId, jfloat px, jfloat py) {
    int control;
    if (pointerId < 0 || pointerId >= POINTERS) return 0;
    pthread_mutex_lock(&lock);
    if ((action == 0 || action == 5) && laidOut && !gamepad) {   // down, pointer down
        control = hit(px, py);
        held[pointerId] = control;
        pthread_mutex_unlock(&lock);
        if (control < 0) return 0;
        SDL_Log("pressed %s", names[control]);
        return control == MENU ? 3 : 1;
    }
    if (action == 1 || action == 6) {                            // up, pointer up
        control = held[pointerId];
        held[pointerId] = -1;
        pthread_mutex_unlock(&lock);
        if (control >= 0) SDL_Log("released %s", names[control]);
        return 0;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL
Java_io_github_melroren_TouchControlsView_nativeReleaseAll(JNIEnv *env, jclass cls) {
    int p;
    pthread_mutex_lock(&lock);
    for (p = 0; p < POINTERS; ++p) held[p] = -1;
    pthread_mutex_unlock(&lock);
    SDL_Log("released all controls");
}

JNIEXPORT void JNICALL
Java_io_github_melroren_TouchControlsView_nativeSetGamepadInUse(JNIEnv *env, jclass cls,
                                                               jboolean inUse) {
    pthread_mutex_lock(&lock);
    gamepad = inUse;
    pthread_mutex_unlock(&lock);
    SDL_Log("gamepad in use: %s", inUse ? "yes" : "no");
}

JNIEXPORT jstring JNICALL
Java_io_github_melroren_TouchControlsView_nativeButtonLabel(JNIEnv *env, jclass cls, jint btn) {
    return (*env)->NewStringUTF(env, btn >= 0 && btn < CONTROLS ? names[btn] : "");
}
