/*
 * Stand-in for the native library cocos2dcpp, the game and the Cocos2d-x engine in C++ (not
 * rebuilt): only the native method that Java calls. The game's exit finishes its activity.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_dordedor_voodooknife_PirateKnife_exit(JNIEnv *env, jclass cls)
{
	jclass cocos2dxActivity = (*env)->FindClass(env, "org/cocos2dx/lib/Cocos2dxActivity");
	jmethodID getContext = (*env)->GetStaticMethodID(env, cocos2dxActivity, "getContext", "()Landroid/content/Context;");
	jobject activity = (*env)->CallStaticObjectMethod(env, cocos2dxActivity, getContext);
	jmethodID finish = (*env)->GetMethodID(env, cocos2dxActivity, "finish", "()V");

	(*env)->CallVoidMethod(env, activity, finish);
}
