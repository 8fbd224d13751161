/*
 * Holds four fixed string keys, each a distinct value with a "receiver_" prefix, so callers share
 * one spelling instead of repeating literals.
 */
package com.syrarel.leiapp.util;

public class ReceiverConstantKeys
{
    public static final String ATTENDANCE_KEY = "receiver_attendance_key";
    public static final String COURSE_PROGRESS_KEY = "receiver_courseprogress_key";
    public static final String CLASS_HOMEWORK_STATE_KEY = "receiver_homework_state_key";
    public static final String CLASS_HOMEWORK_KEY = "receiver_homework_key";
}
