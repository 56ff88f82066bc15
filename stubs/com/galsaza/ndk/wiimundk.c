/*
 * Stand-in for the speaker maker's native library "wiimundk", which com.galsaza.ndk.WiimuNDK
 * loads: only the method that the app calls. encryptPwd hands the password on unchanged; the
 * library's own encryption, which the speaker undoes, is not rebuilt. The Maven build compiles
 * this file with gcc into target/native/libwiimundk.so, on the machine it runs on.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_galsaza_ndk_WiimuNDK_encryptPwd(JNIEnv *env, jobject self, jstring key) {
    return key;
}
