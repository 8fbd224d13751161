/* Stand-in for the file manager's native library scan_file (not in the tree): JNIClass.categoryFromJNI searches a
 * folder tree for the files whose names end with "." and one of the suffixes (any case; with a name filter, only
 * names that contain it) and answers one FileItemMethod per file, its path set. */
#include <dirent.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <jni.h>
#include "com_pelravik_androidmaster_filemanager_jni_JNIClass.h"

struct hits {
	char **paths;
	int n, cap;
};

static int matches(const char *name, const char **suffixes, int count, const char *filter)
{
	const char *dot = strrchr(name, '.');
	if (dot == NULL || (filter != NULL && strstr(name, filter) == NULL))
		return 0;
	for (int i = 0; i < count; i++)
		if (strcasecmp(dot + 1, suffixes[i]) == 0)
			return 1;
	return 0;
}

/* Depth first; links are not followed into folders. */
static void scan(const char *dir, const char **suffixes, int count, const char *filter, struct hits *h)
{
	DIR *d = opendir(dir);
	struct dirent *e;
	if (d == NULL)
		return;
	while ((e = readdir(d)) != NULL) {
		if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0)
			continue;
		size_t len = strlen(dir) + strlen(e->d_name) + 2;
		char *path = malloc(len);
		struct stat st;
		snprintf(path, len, "%s/%s", dir, e->d_name);
		if (lstat(path, &st) == 0 && S_ISDIR(st.st_mode)) {
			scan(path, suffixes, count, filter, h);
		} else if (matches(e->d_name, suffixes, count, filter)) {
			if (h->n == h->cap) {
				h->cap = h->cap * 2 + 16;
				h->paths = realloc(h->paths, h->cap * sizeof(char *));
			}
			h->paths[h->n++] = path;
			continue;
		}
		free(path);
	}
	closedir(d);
}

JNIEXPORT jobjectArray JNICALL Java_com_pelravik_androidmaster_filemanager_jni_JNIClass_categoryFromJNI(JNIEnv *env,
		jobject self, jstring jpath, jobjectArray jsuffixes, jstring jfilter)
{
	jclass itemClass = (*env)->FindClass(env, "com/pelravik/androidmaster/filemanager/methods/FileItemMethod");
	if (itemClass == NULL)
		return NULL;
	jmethodID init = (*env)->GetMethodID(env, itemClass, "<init>", "()V");
	jfieldID pathField = (*env)->GetFieldID(env, itemClass, "path", "Ljava/lang/String;");
	int count = jsuffixes == NULL ? 0 : (*env)->GetArrayLength(env, jsuffixes);
	const char **suffixes = malloc((count + 1) * sizeof(char *));
	jstring *jsuffix = malloc((count + 1) * sizeof(jstring));
	for (int i = 0; i < count; i++) {
		jsuffix[i] = (*env)->GetObjectArrayElement(env, jsuffixes, i);
		suffixes[i] = (*env)->GetStringUTFChars(env, jsuffix[i], NULL);
	}
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	const char *filter = jfilter == NULL ? NULL : (*env)->GetStringUTFChars(env, jfilter, NULL);
	struct hits h = { NULL, 0, 0 };
	scan(path, suffixes, count, filter, &h);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (filter != NULL)
		(*env)->ReleaseStringUTFChars(env, jfilter, filter);
	for (int i = 0; i < count; i++) {
		(*env)->ReleaseStringUTFChars(env, jsuffix[i], suffixes[i]);
		(*env)->DeleteLocalRef(env, jsuffix[i]);
	}
	free(suffixes);
	free(jsuffix);

	jobjectArray items = (*env)->NewObjectArray(env, h.n, itemClass, NULL);
	for (int i = 0; i < h.n; i++) {
		if (items != NULL && !(*env)->ExceptionCheck(env)) {
			jobject item = (*env)->NewObject(env, itemClass, init);
			jstring itemPath = (*env)->NewStringUTF(env, h.paths[i]);
			(*env)->SetObjectField(env, item, pathField, itemPath);
			(*env)->SetObjectArrayElement(env, items, i, item);
			(*env)->DeleteLocalRef(env, itemPath);
			(*env)->DeleteLocalRef(env, item);
		}
		free(h.paths[i]);
	}
	free(h.paths);
	return items;
}
