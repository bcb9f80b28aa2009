/*
 * The outline polygon behind DrawView: the points of the strokes drawn on the cutout screen,
 * their bounding box, and the closed outline they make.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    float *xy;
    int count;    /* points held */
    int capacity; /* points that fit in xy */
} Polygon;

JNIEXPORT jlong JNICALL
Java_com_quaveren_douniapp_view_DrawView_nativeCreatePolygon(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) calloc(1, sizeof(Polygon));
}

/* Adds count x,y points; returns the area of the bounding box of all the points held. */
JNIEXPORT jfloat JNICALL
Java_com_quaveren_douniapp_view_DrawView_nativeAddPoints(JNIEnv *env, jobject thiz, jlong handle,
                                                         jfloatArray path, jint count) {
    Polygon *polygon = (Polygon *) (intptr_t) handle;
    if (polygon->count + count > polygon->capacity) {
        int capacity = polygon->capacity ? polygon->capacity : 64;
        while (capacity < polygon->count + count) capacity *= 2;
        polygon->xy = realloc(polygon->xy, sizeof(float) * 2 * capacity);
        polygon->capacity = capacity;
    }
    (*env)->GetFloatArrayRegion(env, path, 0, count * 2, polygon->xy + polygon->count * 2);
    polygon->count += count;

    if (polygon->count == 0) return 0;
    float minX = polygon->xy[0], maxX = minX, minY = polygon->xy[1], maxY = minY;
    for (int i = 1; i < polygon->count; i++) {
        float x = polygon->xy[2 * i], y = polygon->xy[2 * i + 1];
        if (x < minX) minX = x;
        if (x > maxX) maxX = x;
        if (y < minY) minY = y;
        if (y > maxY) maxY = y;
    }
    return (maxX - minX) * (maxY - minY);
}

JNIEXPORT void JNICALL
Java_com_quaveren_douniapp_view_DrawView_nativeClearPoints(JNIEnv *env, jobject thiz, jlong handle) {
    ((Polygon *) (intptr_t) handle)->count = 0;
}

/* The closed outline of the points held, as x,y pairs in order, without repeated points. */
JNIEXPORT jfloatArray JNICALL
Java_com_quaveren_douniapp_view_DrawView_nativeSplit(JNIEnv *env, jobject thiz, jlong handle) {
    Polygon *polygon = (Polygon *) (intptr_t) handle;
    float *outline = malloc(sizeof(float) * 2 * (polygon->count + 1));
    int n = 0;
    for (int i = 0; i < polygon->count; i++) {
        float x = polygon->xy[2 * i], y = polygon->xy[2 * i + 1];
        if (n > 0 && outline[2 * n - 2] == x && outline[2 * n - 1] == y) continue;
        outline[2 * n] = x;
        outline[2 * n + 1] = y;
        n++;
    }
    /* the last point joins the first, so it need not repeat it */
    if (n > 1 && outline[0] == outline[2 * n - 2] && outline[1] == outline[2 * n - 1]) n--;
    jfloatArray result = (*env)->NewFloatArray(env, n * 2);
    (*env)->SetFloatArrayRegion(env, result, 0, n * 2, outline);
    free(outline);
    return result;
}

JNIEXPORT void JNICALL
Java_com_quaveren_douniapp_view_DrawView_nativeDeletePolygon(JNIEnv *env, jobject thiz, jlong handle) {
    Polygon *polygon = (Polygon *) (intptr_t) handle;
    if (polygon == NULL) return;
    free(polygon->xy);
    free(polygon);
}
