/*
 * Stand-in for the rubber renderer of libDouni, which deforms the cut-out inside the video
 * engine: it keeps the state that DouNiJni and DragPointView hand it (picture, outline, control
 * points, background, animation, pose) and moves no pixels. describe() of the test's RubberProbe
 * reads that state back.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_POINTS 16
#define MAX_PATH 1024

typedef struct {
    jlong context;
    char picture[MAX_PATH];
    char animation[MAX_PATH];
    int animationFrames;
    int outlineLength;            /* floats of the outline */
    int count;                    /* control points */
    float kind[MAX_POINTS];
    float rest[MAX_POINTS][2];    /* where a point springs back to */
    float at[MAX_POINTS][2];      /* where it is now */
    int dragging;                 /* index of the dragged point, or -1 */
    int posing;
} Rubber;

static void copyString(JNIEnv *env, jstring from, char *to) {
    const char *chars = (*env)->GetStringUTFChars(env, from, NULL);
    snprintf(to, MAX_PATH, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, from, chars);
}

/* The background set last, and the render context it was set on. */
static jlong backgroundContext;
static char lastBackground[MAX_PATH];

JNIEXPORT jlong JNICALL
Java_com_quaveren_douniapp_jni_DouNiJni_initDNParams(JNIEnv *env, jclass clazz, jlong context,
                                                     jstring picture, jfloatArray outline,
                                                     jfloatArray ctrlPts) {
    Rubber *rubber = calloc(1, sizeof(Rubber));
    rubber->context = context;
    rubber->dragging = -1;
    copyString(env, picture, rubber->picture);
    rubber->outlineLength = outline ? (*env)->GetArrayLength(env, outline) : 0;
    int length = ctrlPts ? (*env)->GetArrayLength(env, ctrlPts) : 0;
    float *pts = ctrlPts ? (*env)->GetFloatArrayElements(env, ctrlPts, NULL) : NULL;
    for (int i = 0; i + 2 < length && rubber->count < MAX_POINTS; i += 3) {
        int n = rubber->count++;
        rubber->kind[n] = pts[i];
        rubber->rest[n][0] = rubber->at[n][0] = pts[i + 1];
        rubber->rest[n][1] = rubber->at[n][1] = pts[i + 2];
    }
    if (pts) (*env)->ReleaseFloatArrayElements(env, ctrlPts, pts, JNI_ABORT);
    return (jlong) (intptr_t) rubber;
}

JNIEXPORT void JNICALL
Java_com_quaveren_douniapp_jni_DouNiJni_setBackground(JNIEnv *env, jclass clazz, jlong context,
                                                      jstring picture) {
    backgroundContext = context;
    copyString(env, picture, lastBackground);
}

/* Reads the animation file, whose "frames" gives its length. */
JNIEXPORT void JNICALL
Java_com_quaveren_douniapp_jni_DouNiJni_setAnimationData(JNIEnv *env, jclass clazz, jlong context,
                                                         jlong handle, jstring file) {
    Rubber *rubber = (Rubber *) (intptr_t) handle;
    copyString(env, file, rubber->animation);
    rubber->animationFrames = 0;
    FILE *f = fopen(rubber->animation, "r");
    if (f == NULL) return;
    char text[4096];
    size_t n = fread(text, 1, sizeof(text) - 1, f);
    fclose(f);
    text[n] = 0;
    char *frames = strstr(text, "\"frames\"");
    if (frames) sscanf(frames, "\"frames\" : %d", &rubber->animationFrames);
}

JNIEXPORT void JNICALL
Java_com_quaveren_douniapp_jni_DouNiJni_startPosing(JNIEnv *env, jclass clazz, jlong handle) {
    ((Rubber *) (intptr_t) handle)->posing = 1;
}

/* A pose is kept: where the points are now becomes where they rest. */
JNIEXPORT void JNICALL
Java_com_quaveren_douniapp_jni_DouNiJni_endPosing(JNIEnv *env, jclass clazz, jlong handle) {
    Rubber *rubber = (Rubber *) (intptr_t) handle;
    rubber->posing = 0;
    memcpy(rubber->rest, rubber->at, sizeof(rubber->at));
}

JNIEXPORT void JNICALL
Java_com_quaveren_douniapp_view_DragPointView_nStartDrag(JNIEnv *env, jobject thiz, jlong handle,
                                                         jint index) {
    ((Rubber *) (intptr_t) handle)->dragging = index;
}

JNIEXPORT void JNICALL
Java_com_quaveren_douniapp_view_DragPointView_nativeUpdatePoint(JNIEnv *env, jobject thiz,
                                                                jlong handle, jint index,
                                                                jfloat x, jfloat y) {
    Rubber *rubber = (Rubber *) (intptr_t) handle;
    if (index < 0 || index >= rubber->count) return;
    rubber->at[index][0] = x;
    rubber->at[index][1] = y;
}

/* After a drag the point springs back. */
JNIEXPORT void JNICALL
Java_com_quaveren_douniapp_view_DragPointView_nEndDrag(JNIEnv *env, jobject thiz, jlong handle,
                                                       jint index) {
    Rubber *rubber = (Rubber *) (intptr_t) handle;
    rubber->dragging = -1;
    if (index < 0 || index >= rubber->count) return;
    rubber->at[index][0] = rubber->rest[index][0];
    rubber->at[index][1] = rubber->rest[index][1];
}

JNIEXPORT jstring JNICALL
Java_com_quaveren_douniapp_RubberProbe_describe(JNIEnv *env, jclass clazz, jlong handle) {
    Rubber *rubber = (Rubber *) (intptr_t) handle;
    char text[4 * MAX_PATH + 64 * MAX_POINTS];
    int n = snprintf(text, sizeof(text), "picture=%s\nbackground=%s\nanimation=%s\nframes=%d\n"
                     "outline=%d\nposing=%d\ndragging=%d\npoints=", rubber->picture,
                     backgroundContext == rubber->context ? lastBackground : "", rubber->animation, rubber->animationFrames,
                     rubber->outlineLength, rubber->posing, rubber->dragging);
    for (int i = 0; i < rubber->count; i++) {
        n += snprintf(text + n, sizeof(text) - n, "%d:%.0f,%.0f;", (int) rubber->kind[i],
                      rubber->at[i][0], rubber->at[i][1]);
    }
    return (*env)->NewStringUTF(env, text);
}
