/*
 * Holds a single compile-time flag marking the build as a release.
 */
package com.syrarel.leiapp.util;

/**
 * @Description: 应用基础常量
 *
 */
public class ApplicationConsts {
    public final static boolean IS_RELEASE = true;
}
