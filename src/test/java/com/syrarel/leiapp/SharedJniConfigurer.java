package com.syrarel.leiapp;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Robolectric plugin (named in META-INF/services, so it holds for every Robolectric test): a native library binds to
 * one class loader per JVM, so JNIUtil and JNIClass, which load jniutil and scan_file, are taken from the test class
 * path once and shared by all sandboxes instead of being loaded again by each, with the classes their C builds.
 * JNIUtil's C reads the host from the calling thread's sandbox.
 */
public class SharedJniConfigurer extends AndroidConfigurer {
	public SharedJniConfigurer(ShadowProviders shadowProviders) {
		super(shadowProviders);
	}

	@Override
	public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
		super.configure(builder, interceptors);
		builder.doNotAcquireClass("com.syrarel.leiapp.util.JNIUtil");
		// the file scanner (scan_file) and the items its C builds
		builder.doNotAcquireClass("com.pelravik.androidmaster.filemanager.jni.JNIClass");
		builder.doNotAcquireClass("com.pelravik.androidmaster.filemanager.methods.FileItemMethod");
	}
}
