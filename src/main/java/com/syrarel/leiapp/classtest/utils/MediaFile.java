package com.syrarel.leiapp.classtest.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Tells media links apart by the extension of their file name. A null or empty link, or one
 * without a known extension, is none of the three kinds.
 */
public class MediaFile {

    private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "amr", "m4a", "aac", "ogg", "wma", "mid");
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "avi", "mkv", "mov", "flv", "wmv", "rmvb", "m4v");
    private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    public static boolean isAudioFileType(String path) {
        return AUDIO.contains(extension(path));
    }

    public static boolean isVideoFileType(String path) {
        return VIDEO.contains(extension(path));
    }

    public static boolean isImageFileType(String path) {
        return IMAGE.contains(extension(path));
    }

    /**
     * "http://h/a/b.MP4?x=1" gives "mp4".
     */
    private static String extension(String path) {
        if (path == null) {
            return "";
        }
        int end = path.indexOf('?');
        String name = end < 0 ? path : path.substring(0, end);
        int dot = name.lastIndexOf('.');
        return dot < name.lastIndexOf('/') ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }
}
