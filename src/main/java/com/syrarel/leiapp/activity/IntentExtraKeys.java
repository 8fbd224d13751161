/*
 * Collects the string keys used to pass values between activities as Intent extras, plus the
 * action name strings. Sender and receiver must use the same constant, so changing a value breaks
 * the pairing with any code still writing the old string.
 */
package com.syrarel.leiapp.activity;

public class IntentExtraKeys {

    /**
     * Extra keys are grouped by the screen they serve, and the suffix (BOOL, INT, STRING, OBJECT)
     * gives the expected type, so the reading call must match it.
     */
    public static final String TUTORIAL_ACTIVITY_SPLASH_BOOL = "TutorialActivitySplashBool";

    public static final String GENERIC_ACTIVITY_SUBJECT_POSITION_INT = "GenericActivitySubjectPositionInt";
    /**
     * The glossary screen reads this with getIntExtra, using -1 as the default when it is absent.
     */
    public static final String GENERIC_ACTIVITY_COURSE_POSITION_INT = "GenericActivityCoursePositionInt";
    public static final String GENERIC_ACTIVITY_COURSE_LESSON_POSITION_INT = "GenericActivityCourseLessonPositionInt";
    public static final String GENERIC_ACTIVITY_COURSE_LESSON_SECTION_POSITION_INT = "GenericActivityCourseLessonSectionPositionInt";
    public static final String GENERIC_ACTIVITY_COURSE_LESSON_SECTION_ITEM_POSITION_INT = "GenericActivityCourseLessonSectionItemPositionInt";
    public static final String GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT = "GENERIC_ACTIVITY_COURSE_LESSON_SECTION_PAGE_POSITION_INT";
    
    public static final String COURSE_LEARN_TRANSCRIPT_ACTIVITY_CONTENT_STRING = "CourseLearnTranscriptActivityContentString";
    public static final String COURSE_LEARN_IMAGE_ACTIVITY_IMAGE_STRING = "CourseLearnImageActivityImageString";
    public static final String COURSE_LEARN_OPTION_TEST_ANSWER_ACTIVITY_FORWARD_BOOL = "CourseLearnOptionTestAnswerActivityFowwardBool";

    public static final String COMMENT_ACTIVITY_COMMENT_POSITION_INT = "CommentActivityCommentPositionInt";
    public static final String COMMENT_COMPOSE_ACTIVITY_COMMENT_OBJECT = "CommentComposeActivityCommentObject";
    public static final String COMMENT_ACTIVITY_USER_COMMENT_BOOL = "CommentActivityUserCommentBool";
    public static final String COMMENT_ACTIVITY_USER_COMMENT_CHANGED_BOOL = "CommentActivityUserCommentChangedBool";

    public static final String PAY_ACTIVITY_URL_STRING = "PayActivityUrlString";

    /**
     * Action names carry the app's package prefix, keeping them distinct from actions defined by
     * other apps.
     */
    public static final String ACTION_CLASS_DETAIL = "com.syrarel.leiapp.action.classdetail";
    public static final String ACTION_CLASS_DETAIL_UPDATE = "com.syrarel.leiapp.action.classdetailupdate";
    public static final String ACTION_MY_CLASS_RECV_MSG = "com.syrarel.leiapp.action.myclassrecvmsg";
    public static final String ACTION_MY_STORE_COURSES_UPDATE = "com.syrarel.leiapp.action.mystorecourseupdate";
    public static final String ACTION_JOIN_EXIT_CLASS = "com.syrarel.leiapp.action.joinexitclass";
    public static final String ACTION_SYNC_COURSE = "com.syrarel.leiapp.action.sync_course";
}
