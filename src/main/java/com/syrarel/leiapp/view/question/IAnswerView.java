/*
 * Contract for a practice-question view: the caller sets the flags, index, course and question,
 * createViews builds the widgets, and commit later writes the learner's answers back into the
 * question.
 */
package com.syrarel.leiapp.view.question;

import com.syrarel.leiapp.courseparse.LessonLEIPracticeQuestion;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.view.CourseLearnPageLEIPracticeItemContentView;

public interface IAnswerView {
    public void setLessonLEIPracticeQuestion(LessonLEIPracticeQuestion question);

    public void createViews();

    /**
     * Writes the learner's current answers into the question.
     */
    public void commit();

    public void setCallback(CourseLearnPageLEIPracticeItemContentView.CourseLearnPageLEIPracticeItemContentViewCallback
                                    courseLearnPageLEIPracticeItemContentViewCallback);

    public void setCheckAnswer(boolean answerChecked);

    public void setQuestionIndex(int questionIndex);

    public void setPracticeView(CourseLearnPageLEIPracticeItemContentView practiceView);

    public void setStoreCourse(StoreCourse storeCourse);

    public void setTakeAgain(boolean takeAgain);

    public void setShowAnswer(boolean showAnswer);
}
