/*
 * BadgeService's native methods: encode a text with zint as Code 128 or Data Matrix and return its
 * bitmap as a new com.elmeno.badgeservice.BmpData, or NULL when zint refuses the text.
 */
#include <jni.h>
#include <string.h>
#include <zint.h>

static jobject encode(JNIEnv *env, jstring content, int symbology)
{
    const char *text = (*env)->GetStringUTFChars(env, content, NULL);
    struct zint_symbol *symbol;
    jobject result = NULL;

    if (text == NULL) {
        return NULL;
    }
    symbol = ZBarcode_Create();
    if (symbol != NULL) {
        symbol->symbology = symbology;
        if (ZBarcode_Encode_and_Buffer(symbol, (const unsigned char *) text, (int) strlen(text), 0) < ZINT_ERROR) {
            jsize size = symbol->bitmap_width * symbol->bitmap_height * 3;
            jbyteArray pixels = (*env)->NewByteArray(env, size);
            jclass bmpDataClass = (*env)->FindClass(env, "com/elmeno/badgeservice/BmpData");
            if (pixels != NULL && bmpDataClass != NULL) {
                jmethodID init = (*env)->GetMethodID(env, bmpDataClass, "<init>", "([BII)V");
                (*env)->SetByteArrayRegion(env, pixels, 0, size, (const jbyte *) symbol->bitmap);
                result = (*env)->NewObject(env, bmpDataClass, init, pixels,
                                           symbol->bitmap_width, symbol->bitmap_height);
            }
        }
        ZBarcode_Delete(symbol);
    }
    (*env)->ReleaseStringUTFChars(env, content, text);
    return result;
}

JNIEXPORT jobject JNICALL
Java_com_elmeno_badgeservice_BadgeService_generateCode128CodeFromJNI(JNIEnv *env, jclass clazz, jstring content)
{
    return encode(env, content, BARCODE_CODE128);
}

JNIEXPORT jobject JNICALL
Java_com_elmeno_badgeservice_BadgeService_generateDmCodeFromJNI(JNIEnv *env, jclass clazz, jstring content)
{
    return encode(env, content, BARCODE_DATAMATRIX);
}
