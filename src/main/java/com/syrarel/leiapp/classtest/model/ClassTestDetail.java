package com.syrarel.leiapp.classtest.model;

import java.io.Serializable;
import java.util.List;

/**
 * Response of the test detail request, read by Gson: field names are the JSON keys. A test holds
 * questions, each with sub-questions that are answered one by one.
 */
public class ClassTestDetail implements Serializable {
	private boolean success;
	private DetailEntity detail;

	public boolean isSuccess() {
		return success;
	}

	public DetailEntity getDetail() {
		return detail;
	}

	public static class DetailEntity implements Serializable {
		private long startDate;
		private long endDate;
		private boolean submitted;
		private List<QuestionsEntity> questions;

		public void setSubmitted(boolean submitted) {
			this.submitted = submitted;
		}

		public long getStartDate() {
			return startDate;
		}

		public long getEndDate() {
			return endDate;
		}

		public boolean isSubmitted() {
			return submitted;
		}

		public List<QuestionsEntity> getQuestions() {
			return questions;
		}

		/**
		 * title and desc are HTML; links are media URLs shown with the question.
		 */
		public static class QuestionsEntity implements Serializable {
			private int id;
			private String title;
			private String desc;
			private List<String> links;
			private List<SubQuestionsEntity> subQuestions;

			public int getId() {
				return id;
			}

			public String getTitle() {
				return title;
			}

			public String getDesc() {
				return desc;
			}

			public List<String> getLinks() {
				return links;
			}

			public List<SubQuestionsEntity> getSubQuestions() {
				return subQuestions;
			}

			/**
			 * type is one of the codes in Type. Answers are letters joined by ";" ("A;C"), or
			 * "true"/"false" for type 4.
			 */
			public static class SubQuestionsEntity implements Serializable {
				private int id;
				private String title;
				private int type;
				private List<OptionsEntity> options;
				private String correctAnswer;
				private String submitAnswer;
				private String answerAnalysis;
				private List<String> links;

				public int getId() {
					return id;
				}

				public String getTitle() {
					return title;
				}

				public int getType() {
					return type;
				}

				public List<OptionsEntity> getOptions() {
					return options;
				}

				public String getCorrectAnswer() {
					return correctAnswer;
				}

				public String getSubmitAnswer() {
					return submitAnswer;
				}

				public String getAnswerAnalysis() {
					return answerAnalysis;
				}

				public List<String> getLinks() {
					return links;
				}

				public static class OptionsEntity implements Serializable {
					private String title;
					private String link;

					public void setTitle(String title) {
						this.title = title;
					}

					public String getTitle() {
						return title;
					}

					public String getLink() {
						return link;
					}
				}
			}
		}
	}
}
