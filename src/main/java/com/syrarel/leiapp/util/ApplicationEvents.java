/*
 * Collects the string identifiers that callers pass when reporting application events such as
 * login, downloads, class messaging, votes and homework submission. Every field is a compile-time
 * String constant, so its value is inlined into the code that uses it, and classes using it must
 * be recompiled when it changes. The value, not the constant's name, is what a caller passes, so
 * renaming a constant is harmless while editing a string changes the id sent. Question-store
 * events sit in a nested static class and are reached as ApplicationEvents.QuestionStoreEvent.
 */
package com.syrarel.leiapp.util;

/**
 * @Description: 事件ID
 *
 */
public class ApplicationEvents {

    public final static String APPLICATION_EVENT_ID_LOGIN = "LOGIN";
    public static final String APPLICATION_EVENT_ID_REGISTER = "REGISTER";
    public final static String APPLICATION_EVENT_ID_DOWNLOAD_BEGIN = "DOWNLOAD_BEGIN";
    public final static String APPLICATION_EVENT_ID_DOWNLOAD_END = "DOWNLOAD_END";
    public final static String APPLICATION_EVENT_ID_DOWNLOAD_FAIL = "DOWNLOAD_FAIL";
    public final static String APPLICATION_EVENT_ID_ACTIVATE_COURSE = "ACTIVATE_COURSE";
    public final static String APPLICATION_EVENT_ID_COURSE_OPEN = "COURSE_OPEN";
    public final static String APPLICATION_EVENT_ID_LESSON_DOWNLOAD_BEGIN = "LESSON_DOWNLOAD_BEGIN";
    public final static String APPLICATION_EVENT_ID_LESSON_DOWNLOAD_FAIL = "LESSON_DOWNLOAD_FAIL";
    public final static String APPLICATION_EVENT_ID_LESSON_DOWNLOAD_END = "LESSON_DOWNLOAD_END";
    public final static String APPLICATION_EVENT_ID_ADD_NOTE = "ADD_NOTE";
    public final static String APPLICATION_EVENT_ID_COURSE_ROLE_PLAY = "COURSE_ROLE_PLAY";
    public final static String APPLICATION_EVENT_ID_COURSE_PRACTISE = "COURSE_PRACTISE";
    public final static String APPLICATION_EVENT_ID_COURSE_SYNC = "COURSE_SYNC";
    public final static String APPLICATION_EVENT_ID_COURSE_PAY = "COURSE_PAY";
    public final static String APPLICATION_EVENT_ID_JOIN_CLASS = "JOIN_CLASS";
    public final static String APPLICATION_EVENT_ID_EXIT_CLASS = "EXIT_CLASS";
    public final static String APPLICATION_EVENT_ID_SEND_CLASS_MESSAGE = "SEND_CLASS_MESSAGE";
    /**
     * Here the value and the name differ: the value carries a LOOK_ prefix that the name lacks.
     */
    public final static String APPLICATION_EVENT_ID_CLASS_MESSAGE = "LOOK_CLASS_MESSAGE";
    public final static String APPLICATION_EVENT_ID_LOOK_DETAIL = "LOOK_DETAIL";
    public final static String APPLICATION_EVENT_ID_SPOKEN_WORK_RECORD = "SPOKEN_WORK_RECORD";
    public final static String APPLICATION_EVENT_ID_SPOKEN_WORK_SUBMIT = "SPOKEN_WORK_SUBMIT";
    
    /**
     * The constants from here on drop the APPLICATION_EVENT_ID_ prefix from their names but are
     * the same kind of String id.
     */
    public final static String ALL_LESSON_DOWNLOAD = "ALL_LESSON_DOWNLOAD";
    public final static String CHOOSE_LESSON_DOWNLOAD = "CHOOSE_LESSON_DOWNLOAD";
    public final static String LESSON_DOWNLOAD_PAUSE = "LESSON_DOWNLOAD_PAUSE";
    /**
     * Another case where name and value differ: the value lacks the name's leading word.
     */
    public final static String UMENG_COURSE_PARSE_EXCEPTION = "COURSE_PARSE_EXCEPTION";
    public final static String VOTE_SEND_VOTE = "VOTE_SEND_VOTE";
    public final static String VOTE_READ_LIST = "VOTE_READ_LIST";
    public final static String VOTE_READ_DETAIL = "VOTE_READ_DETAIL";
    public final static String SUBMIT_UPLOAD_WORK = "SUBMIT_UPLOAD_WORK";
    public final static String SUBMIT_WRITE_WORK = "SUBMIT_WRITE_WORK";
    public final static String UPDATE_USERINFO = "UPDATE_USERINFO";
    public final static String UPDATE_USER_PWD = "UPDATE_USER_PWD";
    public final static String SpeechEvaluator_EVENT_ID_START_FAIL = "SpeechEvaluator_EVENT_ID_START_FAIL";
    public final static String SPOKEN_WORK_FROM_PHONE = "SPOKEN_WORK_FROM_PHONE";
    //消息统计
    public final static String SEND_MESSAGE = "SEND_MESSAGE";
    public final static String SEND_MESSAGE_FAIL = "SEND_MESSAGE_FAIL";

    /**
     * Being static and nested, it is used without any ApplicationEvents instance and keeps these
     * ids grouped apart from the top-level ones.
     */
    public static final class QuestionStoreEvent {

        /**
         * The value adds a QUESTION_STORE_ prefix that the name lacks, while the three ids below
         * keep value equal to name.
         */
        public final static String ON_MENU_CLICK = "QUESTION_STORE_MENU_CLICK";
        //进入练题
        public final static String ON_ENTER_QUESTION_PRACTICE = "ON_ENTER_QUESTION_PRACTICE";
        //收藏试题
        public final static String ON_COLLECT_QUESTION = "ON_COLLECT_QUESTION";
        //查看报告
        public final static String ON_LOOK_QUESTION_REPORT = "ON_LOOK_QUESTION_REPORT";
    }

}
