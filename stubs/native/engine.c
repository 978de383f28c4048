/*
 * Stand-in for the native game engine, libDiamondDiggerSaga.so (the engine is not rebuilt here).
 * It holds every native method that the Java code declares: createNativeInstance makes a
 * PlatformProxy for the activity and keeps it, and each BelleRiaSDK native prints its name and
 * arguments on one line and answers true where it returns a boolean.
 */
#include <jni.h>
#include <stdio.h>

#define SAY(...) do { printf(__VA_ARGS__); printf("\n"); fflush(stdout); } while (0)
#define SDK(name) Java_com_belleria_BelleRiaSDK_##name

static jobject proxies[16];
static int proxyCount = 0;

JNIEXPORT jint JNICALL Java_com_sollato_apps_diamonddiggersaga_PlatformProxy_createNativeInstance(JNIEnv *env, jclass cls, jobject activity)
{
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Lcom/sollato/apps/diamonddiggersaga/DiamondDiggerExperimentationActivity;)V");
	jobject proxy = (*env)->NewObject(env, cls, init, activity);
	if (proxy == NULL || proxyCount == 16)
		return 0;
	proxies[proxyCount++] = (*env)->NewGlobalRef(env, proxy);
	SAY("native createNativeInstance -> %d", proxyCount);
	return proxyCount;
}

JNIEXPORT void JNICALL SDK(on_1tap_1ad)(JNIEnv *env, jclass cls) { SAY("native on_tap_ad"); }
JNIEXPORT void JNICALL SDK(on_1tap_1link)(JNIEnv *env, jclass cls) { SAY("native on_tap_link"); }
JNIEXPORT void JNICALL SDK(on_1exit_1or_1skip)(JNIEnv *env, jclass cls) { SAY("native on_exit_or_skip"); }
JNIEXPORT jboolean JNICALL SDK(init)(JNIEnv *env, jclass cls, jobject activity, jint ppi, jboolean resetCache, jboolean prefetch)
{
	SAY("native init ppi=%d resetCache=%d prefetch=%d", ppi, resetCache, prefetch);
	return JNI_TRUE;
}
JNIEXPORT void JNICALL SDK(term)(JNIEnv *env, jclass cls) { SAY("native term"); }
JNIEXPORT void JNICALL SDK(on_1app_1resume)(JNIEnv *env, jclass cls) { SAY("native on_app_resume"); }
JNIEXPORT void JNICALL SDK(on_1app_1pause)(JNIEnv *env, jclass cls) { SAY("native on_app_pause"); }
JNIEXPORT void JNICALL SDK(on_1app_1start)(JNIEnv *env, jclass cls) { SAY("native on_app_start"); }
JNIEXPORT void JNICALL SDK(on_1app_1stop)(JNIEnv *env, jclass cls) { SAY("native on_app_stop"); }
JNIEXPORT void JNICALL SDK(on_1screen_1changed)(JNIEnv *env, jclass cls, jint width, jint height)
{
	SAY("native on_screen_changed width=%d height=%d", width, height);
}
JNIEXPORT void JNICALL SDK(on_1app_1activity_1result)(JNIEnv *env, jclass cls, jint request, jint result, jobject intent)
{
	SAY("native on_app_activity_result request=%d result=%d", request, result);
}
JNIEXPORT jboolean JNICALL SDK(post_1video_1event)(JNIEnv *env, jclass cls, jint request, jint event, jint result)
{
	SAY("native post_video_event request=%d event=%d result=%d", request, event, result);
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL SDK(post_1ad_1event)(JNIEnv *env, jclass cls, jint request, jint event)
{
	SAY("native post_ad_event request=%d event=%d", request, event);
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL SDK(parse_1vast)(JNIEnv *env, jclass cls, jint request, jbyteArray data)
{
	SAY("native parse_vast request=%d bytes=%d", request, data ? (*env)->GetArrayLength(env, data) : 0);
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL SDK(on_1download_1complete)(JNIEnv *env, jclass cls, jint request, jbyteArray data)
{
	SAY("native on_download_complete request=%d bytes=%d", request, data ? (*env)->GetArrayLength(env, data) : 0);
	return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL SDK(on_1download_1failed)(JNIEnv *env, jclass cls, jint request, jstring message)
{
	const char *text = message ? (*env)->GetStringUTFChars(env, message, NULL) : NULL;
	SAY("native on_download_failed request=%d message=%s", request, text ? text : "");
	if (text) (*env)->ReleaseStringUTFChars(env, message, text);
	return JNI_TRUE;
}
