/*
 * Abstract base for every element a lesson section can contain. It defines the integer type codes
 * and stores one code per instance through the constructor, exposing it read-only. Each subclass
 * passes its own constant to super. The index is a separate value that is set after construction
 * through setIndex.
 */
package com.syrarel.leiapp.courseparse;

public abstract class LessonSectionItem {
    /**
     * Codes 0 to 11 cover the text, media and test items, 12 to 15 are not assigned, and the LEI
     * item codes run from 16 to 24.
     */
    public final static int LESSON_SECTION_ITEM_TYPE_NOTE_TEXT = 0;
    public final static int LESSON_SECTION_ITEM_TYPE_PLAIN_TEXT = 1;

    public final static int LESSON_SECTION_ITEM_TYPE_THINK_TEXT = 2;
    public final static int LESSON_SECTION_ITEM_TYPE_EXAMPLE_TEXT = 3;
    public final static int LESSON_SECTION_ITEM_TYPE_DIDYOUKNOW_TEXT = 4;
    public final static int LESSON_SECTION_ITEM_TYPE_REMEMBER_TEXT = 5;
    public final static int LESSON_SECTION_ITEM_TYPE_IMPORTANT_TEXT = 6;

    public final static int LESSON_SECTION_ITEM_TYPE_IMAGE = 7;
    public final static int LESSON_SECTION_ITEM_TYPE_VIDEO = 8;
    public final static int LESSON_SECTION_ITEM_TYPE_PPT = 9;

    public final static int LESSON_SECTION_ITEM_TYPE_TEST_OPTION = 10;
    public final static int LESSON_SECTION_ITEM_TYPE_TEST_STATEMENT = 11;

	public final static int LESSON_SECTION_ITEM_TYPE_LEI_PLAIN_TEXT = 16;
	public final static int LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_RESPONSE = 17;
	public final static int LESSON_SECTION_ITEM_TYPE_LEI_AUDIO = 18;
    public final static int LESSON_SECTION_ITEM_TYPE_LEI_VIDEO = 19;
    public final static int LESSON_SECTION_ITEM_TYPE_LEI_PRACTICE = 20;
    public final static int LESSON_SECTION_ITEM_TYPE_LEI_ROLE_PLAY = 21;
    public final static int LESSON_SECTION_ITEM_TYPE_LEI_AUDIO_TEXT = 22;
    public final static int LESSON_SECTION_ITEM_TYPE_LEI_READING = 23;
    public final static int LESSON_SECTION_ITEM_TYPE_LEI_PLAIN_IMAGE = 24;
    /**
     * There is no setter, so getType returns the code passed to the constructor unless a subclass
     * or a class in the same package writes this protected field directly.
     */
    protected int mType;
    /**
     * Starts at 0 and is changed only through setIndex or by direct writes from subclasses or the
     * package.
     */
    protected int mIndex;

    public LessonSectionItem(int type) {
        this.mType = type;
    }

    public int getType() {
        return mType;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }
}
