/*
 * Loads the native scan_file library when the class initializes and hands out one shared instance,
 * whose native method returns the scanned entries as FileItemMethod objects.
 */
package com.pelravik.androidmaster.filemanager.jni;

import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;

public class JNIClass {

	private static JNIClass jniThis = null;

	static {
		try {
			System.loadLibrary("scan_file");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static JNIClass getInstance() {
		if (jniThis == null)
			jniThis = new JNIClass();
		return jniThis;
	}

	public native FileItemMethod[] categoryFromJNI(String path,
			String[] filterSuffixs, String filterFile);

}
