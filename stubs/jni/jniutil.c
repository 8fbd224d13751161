/* Stand-in for the app's native library jniutil (not in the tree): the file-store addresses that util/JNIUtil hands
 * out (only the calls the app makes), on the server the app is pointed at. That host is a Java value
 * (WebURLConstans.BACKEND_SERVICE_HOST, set from the login screen), read here through JNI with the calling thread's
 * context class loader (the app's loader; under Robolectric, the sandbox of the running test). */
#include <stdio.h>
#include <jni.h>
#include "com_syrarel_leiapp_util_JNIUtil.h"

/* BACKEND_SERVICE_HOST + suffix (+ arg), or NULL with the Java exception pending. */
static jstring host(JNIEnv *env, const char *suffix, jstring arg)
{
	jclass thread = (*env)->FindClass(env, "java/lang/Thread");
	jobject current = (*env)->CallStaticObjectMethod(env, thread,
			(*env)->GetStaticMethodID(env, thread, "currentThread", "()Ljava/lang/Thread;"));
	jobject loader = (*env)->CallObjectMethod(env, current,
			(*env)->GetMethodID(env, thread, "getContextClassLoader", "()Ljava/lang/ClassLoader;"));
	jclass cls;
	if (loader == NULL) {
		cls = (*env)->FindClass(env, "com/syrarel/leiapp/util/WebURLConstans");
	} else {
		jclass classClass = (*env)->FindClass(env, "java/lang/Class");
		cls = (*env)->CallStaticObjectMethod(env, classClass, (*env)->GetStaticMethodID(env, classClass, "forName",
				"(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;"),
				(*env)->NewStringUTF(env, "com.syrarel.leiapp.util.WebURLConstans"), JNI_TRUE, loader);
	}
	if (cls == NULL || (*env)->ExceptionCheck(env))
		return NULL;
	jfieldID field = (*env)->GetStaticFieldID(env, cls, "BACKEND_SERVICE_HOST", "Ljava/lang/String;");
	if (field == NULL)
		return NULL;
	jstring value = (jstring) (*env)->GetStaticObjectField(env, cls, field);
	const char *h = value == NULL ? "" : (*env)->GetStringUTFChars(env, value, NULL);
	const char *a = arg == NULL ? "" : (*env)->GetStringUTFChars(env, arg, NULL);
	char buf[2048];
	snprintf(buf, sizeof buf, "%s%s%s", h, suffix, a);
	if (value != NULL)
		(*env)->ReleaseStringUTFChars(env, value, h);
	if (arg != NULL)
		(*env)->ReleaseStringUTFChars(env, arg, a);
	return (*env)->NewStringUTF(env, buf);
}

/* Where uploaded files are served: the server's /files.com/ followed by the key that the upload answered (the app takes
 * the key back from such an address as the part after its last ".com/"). */
JNIEXPORT jstring JNICALL Java_com_syrarel_leiapp_util_JNIUtil_getQiNiuDomain(JNIEnv *env, jclass cls)
{
	return host(env, "/files.com/", NULL);
}

/* The upload route of a file type (0 chat voice, 1 course recording, 2 homework file); UploadUtil adds "&name=". */
JNIEXPORT jstring JNICALL Java_com_syrarel_leiapp_util_JNIUtil_getUploadUrl(JNIEnv *env, jclass cls, jstring type)
{
	return host(env, "/upload?type=", type);
}
