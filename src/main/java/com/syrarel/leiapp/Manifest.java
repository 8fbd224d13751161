/*
 * Declares this package's custom JPush message permission as a string constant.
 */
package com.syrarel.leiapp;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE=
                "com.syrarel.leiapp.permission.JPUSH_MESSAGE";
    }
}
