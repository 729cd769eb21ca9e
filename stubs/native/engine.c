/*
 * Stand-in for the app's engine, the native library that the Java layer calls and that calls it
 * back. Each callback prints one line with its arguments (and appends it to the file that the
 * ENGINE_LOG environment variable names, where set); answers are computed from the input. The
 * printer encoders do the real encoding.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void say(const char *format, ...)
{
    char line[4096];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    printf("engine: %s\n", line);
    fflush(stdout);
    const char *path = getenv("ENGINE_LOG");
    FILE *log = path ? fopen(path, "a") : NULL;
    if (log) {
        fprintf(log, "%s\n", line);
        fclose(log);
    }
}

/* A copy of a Java string, "null" for null; free it. */
static char *text(JNIEnv *env, jstring s)
{
    if (!s)
        return strdup("null");
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static const char *flag(jboolean b) { return b ? "true" : "false"; }

JNIEXPORT void JNICALL Java_com_e1c_mobile_App_NativeAppInit(JNIEnv *env, jclass c, jstring args)
{
    char *a = text(env, args);
    say("NativeAppInit %s", a);
    free(a);
}

static void notification(JNIEnv *env, const char *name, jstring base, jstring text_, jstring title, jstring data, const char *flags)
{
    char *b = text(env, base), *t = text(env, text_), *ti = text(env, title), *d = text(env, data);
    say("%s base=%s text=%s title=%s data=%s %s", name, b, t, ti, d, flags);
    free(b); free(t); free(ti); free(d);
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_PushNotificationService_NativeStoreNotification(JNIEnv *env, jclass c,
    jstring base, jstring text_, jstring title, jstring data, jboolean islocal)
{
    char flags[32];
    snprintf(flags, sizeof flags, "local=%s", flag(islocal));
    notification(env, "NativeStoreNotification", base, text_, title, data, flags);
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_PushNotificationService_NativeProcessNotification(JNIEnv *env, jclass c,
    jstring base, jstring text_, jstring title, jstring data, jboolean foreground, jboolean pushed)
{
    char flags[48];
    snprintf(flags, sizeof flags, "foreground=%s pushed=%s", flag(foreground), flag(pushed));
    notification(env, "NativeProcessNotification", base, text_, title, data, flags);
}

/* A notification's key belongs to a base when the two are equal. */
JNIEXPORT jboolean JNICALL Java_com_e1c_mobile_PushNotificationService_NativeCheckNotification(JNIEnv *env, jclass c,
    jstring key, jstring base)
{
    char *k = text(env, key), *b = text(env, base);
    jboolean accepted = strcmp(k, b) == 0;
    say("NativeCheckNotification key=%s base=%s %s", k, b, flag(accepted));
    free(k); free(b);
    return accepted;
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_google_Utils_NativeProcessNotification(JNIEnv *env, jclass c,
    jstring base, jstring text_, jstring title, jstring data, jboolean is1C, jboolean closed)
{
    char flags[48];
    snprintf(flags, sizeof flags, "is1C=%s closed=%s", flag(is1C), flag(closed));
    notification(env, "PushProcessNotification", base, text_, title, data, flags);
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_google_GeofenceTools_NativeOnOperationFinished(JNIEnv *env, jclass c,
    jlong handle, jboolean success)
{
    say("NativeOnOperationFinished %lld %s", (long long) handle, flag(success));
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_google_GeofenceTools_NativeOnRegionTransition(JNIEnv *env, jclass c,
    jlong handle, jstring identifier, jint transition)
{
    char *id = text(env, identifier);
    say("NativeOnRegionTransition %lld %s %d", (long long) handle, id, (int) transition);
    free(id);
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_google_MapImpl_NativeOnFinish(JNIEnv *env, jobject map, jlong callback)
{
    say("NativeOnFinish %lld", (long long) callback);
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_UIView_NativeOnAnimationEnd(JNIEnv *env, jclass c, jlong callback, jboolean finished)
{
    say("NativeOnAnimationEnd %lld %s", (long long) callback, flag(finished));
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_BluetoothConnection_NativeOnDeviceFound(JNIEnv *env, jclass c,
    jlong handle, jstring name, jstring address)
{
    char *n = text(env, name), *a = text(env, address);
    say("NativeOnDeviceFound %lld %s %s", (long long) handle, n, a);
    free(n); free(a);
}

JNIEXPORT void JNICALL Java_com_e1c_mobile_BluetoothConnection_NativeOnDiscoveryFinished(JNIEnv *env, jclass c, jlong handle)
{
    say("NativeOnDiscoveryFinished %lld", (long long) handle);
}

/* The engine takes the first certificate offered, or none of an empty list. */
JNIEXPORT jint JNICALL Java_com_e1c_mobile_HTTPConnectionImpl_NativeChooseClientCertificate(JNIEnv *env, jclass c,
    jlong handle, jobjectArray certificates)
{
    jsize count = certificates ? (*env)->GetArrayLength(env, certificates) : 0;
    jint choice = count > 0 ? 0 : -1;
    say("NativeChooseClientCertificate %lld offered=%d chose=%d", (long long) handle, (int) count, (int) choice);
    return choice;
}

/* Opaque and at least half bright. */
static int light(jint pixel)
{
    int a = (pixel >> 24) & 255, r = (pixel >> 16) & 255, g = (pixel >> 8) & 255, b = pixel & 255;
    return a < 128 || (299 * r + 587 * g + 114 * b) / 1000 >= 128;
}

/* ZPL GRF: one bit a pixel, dark = 1, most significant bit first, rows padded to whole bytes. */
JNIEXPORT jbyteArray JNICALL Java_com_e1c_mobile_PrinterDriverZPL_encodeBitmapToGRF(JNIEnv *env, jclass c,
    jintArray pixels, jint width, jint height)
{
    int rowBytes = (width + 7) / 8;
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    unsigned char *grf = calloc((size_t) rowBytes * height + 1, 1);
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
            if (!light(px[y * width + x]))
                grf[y * rowBytes + x / 8] |= 0x80 >> (x % 8);
    (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
    jbyteArray result = (*env)->NewByteArray(env, rowBytes * height);
    (*env)->SetByteArrayRegion(env, result, 0, rowBytes * height, (const jbyte *) grf);
    free(grf);
    return result;
}

/* TIFF PackBits: runs of two or more as (1 - n, byte), other bytes as (n - 1, bytes...). */
static int packbits(const unsigned char *in, int n, unsigned char *out)
{
    int i = 0, o = 0;
    while (i < n) {
        int run = 1;
        while (i + run < n && run < 128 && in[i + run] == in[i])
            run++;
        if (run >= 2) {
            out[o++] = (unsigned char) (1 - run);
            out[o++] = in[i];
            i += run;
            continue;
        }
        int start = i, length = 0;
        while (i < n && length < 128 && !(i + 1 < n && in[i] == in[i + 1])) {
            i++;
            length++;
        }
        out[o++] = (unsigned char) (length - 1);
        memcpy(out + o, in + start, length);
        o += length;
    }
    return o;
}

/* PCL: three planes a row (red, green, blue bits; a set bit is that colour on), each PackBits. */
JNIEXPORT jobjectArray JNICALL Java_com_e1c_mobile_PrinterDriverPCL3_coloredTIFFEncoding(JNIEnv *env, jclass c,
    jintArray pixels, jint height, jint width)
{
    int rowBytes = (width + 7) / 8;
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    jobjectArray blocks = (*env)->NewObjectArray(env, height * 3, (*env)->FindClass(env, "[B"), NULL);
    unsigned char *plane = malloc(rowBytes + 1), *packed = malloc(rowBytes * 2 + 2);
    for (int y = 0; y < height; y++)
        for (int p = 0; p < 3; p++) {
            int shift = 16 - 8 * p;
            memset(plane, 0, rowBytes);
            for (int x = 0; x < width; x++) {
                jint pixel = px[y * width + x];
                int on = ((pixel >> 24) & 255) < 128 || ((pixel >> shift) & 255) >= 128;
                if (on)
                    plane[x / 8] |= 0x80 >> (x % 8);
            }
            int length = packbits(plane, rowBytes, packed);
            jbyteArray block = (*env)->NewByteArray(env, length);
            (*env)->SetByteArrayRegion(env, block, 0, length, (const jbyte *) packed);
            (*env)->SetObjectArrayElement(env, blocks, y * 3 + p, block);
            (*env)->DeleteLocalRef(env, block);
        }
    free(plane);
    free(packed);
    (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
    return blocks;
}
