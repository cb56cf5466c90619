/*
 * Stand-in for the Unity engine's native side of the Muse plug-in (the engine is not rebuilt here).
 * dispatchMuseCallback hands each callback to the engine stand-in, UnityPlayer.onMuseCallback;
 * updateSessionKey answers the game's part at once with the session key that Muse holds.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_fensaria_muse_unity_UnityHelper_dispatchMuseCallback(JNIEnv *env, jclass helper, jint type, jstring params)
{
	jclass player = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
	jmethodID onMuseCallback = (*env)->GetStaticMethodID(env, player, "onMuseCallback", "(ILjava/lang/String;)V");

	(*env)->CallStaticVoidMethod(env, player, onMuseCallback, type, params);
}

JNIEXPORT void JNICALL Java_com_fensaria_muse_unity_UnityHelper_updateSessionKey(JNIEnv *env, jclass helper, jobject callback)
{
	jclass muse = (*env)->FindClass(env, "com/fensaria/muse/Muse");
	jmethodID getSessionKey = (*env)->GetStaticMethodID(env, muse, "getSessionKey", "()Ljava/lang/String;");
	jobject key = (*env)->CallStaticObjectMethod(env, muse, getSessionKey);
	jmethodID onComplete = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "onComplete", "(Ljava/lang/String;)V");

	(*env)->CallVoidMethod(env, callback, onComplete, key);
}
