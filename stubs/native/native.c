/*
 * Stand-in for the native game library (engine and renderer), which is not rebuilt here. It
 * implements the eleven calls NativeLibrary declares and only reports each call, with its
 * arguments, through android.util.Log under the tag "NativeLibrary".
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void report(JNIEnv *env, const char *message)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "NativeLibrary");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static jint intField(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jint value = (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
    (*env)->DeleteLocalRef(env, cls);
    return value;
}

static jboolean boolField(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jboolean value = (*env)->GetBooleanField(env, obj, (*env)->GetFieldID(env, cls, name, "Z"));
    (*env)->DeleteLocalRef(env, cls);
    return value;
}

static jfloat floatField(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfloat value = (*env)->GetFloatField(env, obj, (*env)->GetFieldID(env, cls, name, "F"));
    (*env)->DeleteLocalRef(env, cls);
    return value;
}

/* Appends " <label>=x,y" for a touch flag of the buffer that is set. */
static void appendTouch(JNIEnv *env, jobject in, char *out, size_t size, const char *flag,
                        const char *label, const char *x, const char *y)
{
    if (boolField(env, in, flag)) {
        size_t used = strlen(out);
        snprintf(out + used, size - used, " %s=%d,%d", label, intField(env, in, x), intField(env, in, y));
    }
}

JNIEXPORT void JNICALL Java_com_telvavan_tankhero_NativeLibrary_applicationInit(JNIEnv *env, jclass cls)
{
    report(env, "applicationInit");
}

JNIEXPORT void JNICALL Java_com_telvavan_tankhero_NativeLibrary_applicationShutdown(JNIEnv *env, jclass cls)
{
    report(env, "applicationShutdown");
}

/* A call that takes only the app object and the thread utility object. */
#define REPORTED_CALL(name) \
    JNIEXPORT void JNICALL Java_com_telvavan_tankhero_NativeLibrary_##name(JNIEnv *env, jclass cls, jobject app, jobject threadUtil) \
    { \
        report(env, #name); \
    }

REPORTED_CALL(nativeGameInit)
REPORTED_CALL(nativeGameShutdown)
REPORTED_CALL(nativeRendererInit)
REPORTED_CALL(nativeRendererShutdown)
REPORTED_CALL(nativeGamePause)
REPORTED_CALL(nativeGameResume)
REPORTED_CALL(nativeRendererDraw)

JNIEXPORT void JNICALL Java_com_telvavan_tankhero_NativeLibrary_nativeGameUpdate(JNIEnv *env, jclass cls, jobject app, jobject threadUtil, jint frameDeltaMs, jobject in)
{
    char line[512];
    size_t used;

    snprintf(line, sizeof line, "nativeGameUpdate %d", frameDeltaMs);
    appendTouch(env, in, line, sizeof line, "mDown", "down", "mDownX", "mDownY");
    appendTouch(env, in, line, sizeof line, "mMotion", "motion", "mMotionX", "mMotionY");
    appendTouch(env, in, line, sizeof line, "mUp", "up", "mUpX", "mUpY");
    appendTouch(env, in, line, sizeof line, "mDown2", "down2", "mDownX2", "mDownY2");
    appendTouch(env, in, line, sizeof line, "mMotion2", "motion2", "mMotionX2", "mMotionY2");
    appendTouch(env, in, line, sizeof line, "mUp2", "up2", "mUpX2", "mUpY2");
    used = strlen(line);
    if (boolField(env, in, "mTrackBallMotion")) {
        snprintf(line + used, sizeof line - used, " trackball=%.2f,%.2f",
                 floatField(env, in, "mTrackBallMotionX"), floatField(env, in, "mTrackBallMotionY"));
        used = strlen(line);
    }
    if (boolField(env, in, "mTrackBallPush")) {
        snprintf(line + used, sizeof line - used, " push");
        used = strlen(line);
    }
    if (intField(env, in, "mExtraPush") != 0) {
        snprintf(line + used, sizeof line - used, " extra=%d", intField(env, in, "mExtraPush"));
    }
    report(env, line);
}

JNIEXPORT void JNICALL Java_com_telvavan_tankhero_NativeLibrary_nativeRendererResize(JNIEnv *env, jclass cls, jobject app, jobject threadUtil, jint w, jint h)
{
    char line[64];
    snprintf(line, sizeof line, "nativeRendererResize %dx%d", w, h);
    report(env, line);
}
