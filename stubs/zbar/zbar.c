/*
 * Stand-in for the app's JNI library "zbar" (libzbar.so), loaded by
 * net.taltania.imifi.codescan.ZbarManager. It implements ZbarManager's native
 *   String decode(byte[] data, int width, int height,
 *                 boolean isCrop, int x, int y, int cwidth, int cheight)
 * by handing the frame's Y plane (grey, width x height, one byte a pixel), or the crop
 * rectangle of it when isCrop is set, to Debian's libzbar. It returns the text of the
 * first symbol found, or null when there is none.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <zbar.h>

/* Makes a Java String from the symbol's bytes, which zbar gives as UTF-8. */
static jstring to_string(JNIEnv *env, const char *text, unsigned int len)
{
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) len, (const jbyte *) text);
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    return (jstring) (*env)->NewObject(env, string_class, ctor, bytes, charset);
}

JNIEXPORT jstring JNICALL
Java_net_taltania_imifi_codescan_ZbarManager_decode(JNIEnv *env, jobject thiz,
        jbyteArray data, jint width, jint height, jboolean isCrop,
        jint x, jint y, jint cwidth, jint cheight)
{
    jbyte *frame = (*env)->GetByteArrayElements(env, data, NULL);
    int w = width, h = height;
    unsigned char *grey;
    int row;

    if (isCrop) {
        /* Keep the rectangle inside the frame. */
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x + cwidth > width) cwidth = width - x;
        if (y + cheight > height) cheight = height - y;
        if (cwidth <= 0 || cheight <= 0) {
            (*env)->ReleaseByteArrayElements(env, data, frame, JNI_ABORT);
            return NULL;
        }
        w = cwidth;
        h = cheight;
        grey = malloc((size_t) w * h);
        for (row = 0; row < h; row++)
            memcpy(grey + (size_t) row * w, frame + (size_t) (y + row) * width + x, w);
    } else {
        grey = malloc((size_t) w * h);
        memcpy(grey, frame, (size_t) w * h);
    }
    (*env)->ReleaseByteArrayElements(env, data, frame, JNI_ABORT);

    zbar_image_scanner_t *scanner = zbar_image_scanner_create();
    zbar_image_scanner_set_config(scanner, 0, ZBAR_CFG_ENABLE, 1);
    zbar_image_t *image = zbar_image_create();
    zbar_image_set_format(image, zbar_fourcc('Y', '8', '0', '0'));
    zbar_image_set_size(image, w, h);
    zbar_image_set_data(image, grey, (unsigned long) w * h, zbar_image_free_data);

    jstring result = NULL;
    if (zbar_scan_image(scanner, image) > 0) {
        const zbar_symbol_t *symbol = zbar_image_first_symbol(image);
        result = to_string(env, zbar_symbol_get_data(symbol), zbar_symbol_get_data_length(symbol));
    }
    zbar_image_destroy(image);
    zbar_image_scanner_destroy(scanner);
    return result;
}
