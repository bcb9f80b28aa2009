/*
 * Stand-in for libSXVideoEngine, the video template engine, which can't be had here. It reads a
 * template folder's template.txt ("width=720 height=960 fps=25 frames=50"), steps through its
 * frames for the player, the recorder and the renderer, and draws no pixels. Its licence check
 * always answers invalid.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int width, height, fps, frames;
    int frame;          /* the next frame a step shows */
} Template;

static char license[256];
static jobject playerListener;
static FILE *recording;

JNIEXPORT void JNICALL
Java_com_quaveren_sxvideoengine_SXVideo_nativeInitLicense(JNIEnv *env, jobject thiz, jstring key) {
    const char *chars = (*env)->GetStringUTFChars(env, key, NULL);
    snprintf(license, sizeof(license), "%s", chars);
    (*env)->ReleaseStringUTFChars(env, key, chars);
}

JNIEXPORT jboolean JNICALL
Java_com_quaveren_sxvideoengine_SXVideo_nativeIsLicenseValid(JNIEnv *env, jobject thiz) {
    return JNI_FALSE;
}

/* The template's config, or 0 when its folder has no readable template.txt. */
JNIEXPORT jlong JNICALL
Java_com_quaveren_sxvideoengine_SXVideo_nativeInitVideoTemplate(JNIEnv *env, jobject thiz, jstring folder) {
    const char *chars = (*env)->GetStringUTFChars(env, folder, NULL);
    char path[1024];
    snprintf(path, sizeof(path), "%s/template.txt", chars);
    (*env)->ReleaseStringUTFChars(env, folder, chars);
    FILE *f = fopen(path, "r");
    if (f == NULL) return 0;
    Template *t = calloc(1, sizeof(Template));
    int read = fscanf(f, " width=%d height=%d fps=%d frames=%d", &t->width, &t->height, &t->fps, &t->frames);
    fclose(f);
    if (read != 4) {
        free(t);
        return 0;
    }
    return (jlong) (intptr_t) t;
}

#define TEMPLATE(handle) ((Template *) (intptr_t) (handle))

JNIEXPORT jint JNICALL
Java_com_quaveren_sxvideoengine_SXVideo_nativeMainCompWidth(JNIEnv *env, jobject thiz, jlong handle) {
    return handle ? TEMPLATE(handle)->width : 0;
}

JNIEXPORT jint JNICALL
Java_com_quaveren_sxvideoengine_SXVideo_nativeMainCompHeight(JNIEnv *env, jobject thiz, jlong handle) {
    return handle ? TEMPLATE(handle)->height : 0;
}

JNIEXPORT jint JNICALL
Java_com_quaveren_sxvideoengine_SXVideo_nativeFrameRate(JNIEnv *env, jobject thiz, jlong handle) {
    return handle ? TEMPLATE(handle)->fps : 0;
}

/* A render context: a copy of the config with its own frame position. */
JNIEXPORT jlong JNICALL
Java_com_quaveren_sxvideoengine_SXVideo_nativeCommitConfig(JNIEnv *env, jobject thiz, jlong handle) {
    if (handle == 0) return 0;
    Template *context = malloc(sizeof(Template));
    *context = *TEMPLATE(handle);
    context->frame = 0;
    return (jlong) (intptr_t) context;
}

JNIEXPORT jint JNICALL
Java_com_quaveren_sxvideoengine_SXVideo_nativeRealDuration(JNIEnv *env, jobject thiz, jlong context) {
    return context ? TEMPLATE(context)->frames : 0;
}

JNIEXPORT void JNICALL
Java_com_quaveren_sxvideoengine_SXVideo_nativeReleaseContext(JNIEnv *env, jobject thiz, jlong context) {
    free(TEMPLATE(context));
}

JNIEXPORT void JNICALL
Java_com_quaveren_sxvideoengine_SXVideo_nativeSetPlayerListener(JNIEnv *env, jobject thiz, jobject listener) {
    if (playerListener) (*env)->DeleteGlobalRef(env, playerListener);
    playerListener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
}

JNIEXPORT void JNICALL
Java_com_quaveren_sxvideoengine_SXVideo_nativeSetSurface(JNIEnv *env, jobject thiz, jlong context,
                                                         jobject surface, jint w, jint h) {
}

static void callListener(JNIEnv *env, const char *name, const char *signature, jint frame) {
    if (playerListener == NULL) return;
    jclass clazz = (*env)->GetObjectClass(env, playerListener);
    jmethodID method = (*env)->GetMethodID(env, clazz, name, signature);
    if (signature[1] == 'I') {
        (*env)->CallVoidMethod(env, playerListener, method, frame);
    } else {
        (*env)->CallVoidMethod(env, playerListener, method);
    }
    (*env)->DeleteLocalRef(env, clazz);
}

/* Shows the next frame: the listener hears its number, and onFinish after the last. */
JNIEXPORT void JNICALL
Java_com_quaveren_sxvideoengine_SXVideo_nativePlayerStep(JNIEnv *env, jobject thiz, jlong context) {
    Template *t = TEMPLATE(context);
    if (t == NULL || t->frame >= t->frames) return;
    int frame = t->frame++;
    if (recording) {
        fprintf(recording, "frame %d\n", frame);
        fflush(recording);
    }
    callListener(env, "onProgressChanged", "(I)V", frame);
    if (t->frame == t->frames) callListener(env, "onFinish", "()V", 0);
}

JNIEXPORT jboolean JNICALL
Java_com_quaveren_sxvideoengine_SXVideo_nativePlayerSeek(JNIEnv *env, jobject thiz, jlong context, jint frame) {
    Template *t = TEMPLATE(context);
    if (t == NULL || frame < 0 || frame >= t->frames) return JNI_FALSE;
    t->frame = frame;
    return JNI_TRUE;
}

/* Frames stepped from now on are written to path, after a line that describes the template. */
JNIEXPORT void JNICALL
Java_com_quaveren_sxvideoengine_SXVideo_nativeStartRecord(JNIEnv *env, jobject thiz, jlong context, jstring path) {
    Template *t = TEMPLATE(context);
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    if (recording) fclose(recording);
    recording = fopen(chars, "w");
    (*env)->ReleaseStringUTFChars(env, path, chars);
    if (recording && t) {
        fprintf(recording, "width=%d height=%d fps=%d\n", t->width, t->height, t->fps);
        fflush(recording);
    }
}

JNIEXPORT void JNICALL
Java_com_quaveren_sxvideoengine_SXVideo_nativeStopRecord(JNIEnv *env, jobject thiz) {
    if (recording) fclose(recording);
    recording = NULL;
}

/* Steps every frame of the template through the updater, from renderStart to renderFinish. */
JNIEXPORT void JNICALL
Java_com_quaveren_sxvideoengine_SXVideo_nativeStartRender(JNIEnv *env, jobject thiz, jlong context,
                                                          jobject surface, jobject updater,
                                                          jobject audioEncoder, jstring path,
                                                          jlong frameTime, jint width, jint height) {
    Template *t = TEMPLATE(context);
    jclass clazz = (*env)->GetObjectClass(env, updater);
    jmethodID start = (*env)->GetMethodID(env, clazz, "renderStart", "()V");
    jmethodID frameReady = (*env)->GetMethodID(env, clazz, "newFrameWillBeAvailable", "()V");
    jmethodID update = (*env)->GetMethodID(env, clazz, "renderUpdate", "(F)V");
    jmethodID finish = (*env)->GetMethodID(env, clazz, "renderFinish", "(Z)V");
    (*env)->CallVoidMethod(env, updater, start);
    int frames = t ? t->frames : 0;
    for (int i = 0; i < frames && !(*env)->ExceptionCheck(env); i++) {
        (*env)->CallVoidMethod(env, updater, frameReady);
        (*env)->CallVoidMethod(env, updater, update, (jfloat) (i + 1) / frames);
    }
    if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, updater, finish, (jboolean) (t != NULL));
}
