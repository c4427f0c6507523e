/*
 * Stand-in for the SDK's codec checker (libmcservice). The device's encoder here passes frames
 * through unchanged, so the matching "decoder" copies the encoded bytes as they are.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_ss_aivsp_mc_MCDetector__1decodecVideoBuffer(JNIEnv *env, jclass c, jbyteArray h264Buffer,
        jint bufferSize, jbyteArray outBuffer) {
    jint size = bufferSize;
    if (size > (*env)->GetArrayLength(env, h264Buffer)) size = (*env)->GetArrayLength(env, h264Buffer);
    if (size > (*env)->GetArrayLength(env, outBuffer)) size = (*env)->GetArrayLength(env, outBuffer);
    if (size <= 0) return 0;
    jbyte *data = (*env)->GetByteArrayElements(env, h264Buffer, NULL);
    (*env)->SetByteArrayRegion(env, outBuffer, 0, size, data);
    (*env)->ReleaseByteArrayElements(env, h264Buffer, data, JNI_ABORT);
    return size;
}
