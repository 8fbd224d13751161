package com.syrarel.leiapp.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.syrarel.leiapp.loader.QuestionLoader;
import com.syrarel.leiapp.model.Question;
import com.syrarel.leiapp.model.QuestionItem;
import com.syrarel.leiapp.model.QuestionTag;
import com.syrarel.leiapp.util.NetWorkUtil;
import com.syrarel.leiapp.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Question practice for the screens: scopes, categories and question types, questions, answers
 * and the answer report, through QuestionLoader. Everything fetched is also kept in a per-user
 * database ("question_{userId}.sqlite"): tags and questions, so a category once practised can be
 * practised again offline; the saved (stored) questions; and the answers given, from which the
 * report is computed. The ranking in the report comes from the server.
 */
public class QuestionManager {

	private final static String QUESTION_DB_FILENAME = "question_%s.sqlite";

	/**
	 * Tags as the server sent them: level 1 scopes, level 3 categories (parent -1), level 2
	 * question types of the category given as parent; pos keeps the server's order.
	 */
	private final static String TAG_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS tags "
			+ "(level INTEGER, parent INTEGER, pos INTEGER, id INTEGER, title TEXT)";

	/**
	 * Every question fetched, as Gson JSON of the Question, under the category (tagType) and scope
	 * it was fetched for; store is 1 for a question the user saved.
	 */
	private final static String QUESTION_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS questions "
			+ "(questionID INTEGER PRIMARY KEY, tagType INTEGER, scope INTEGER, store INTEGER, json TEXT)";

	/**
	 * One row per question answered (a question with children gives one row per child).
	 */
	private final static String ANSWER_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS answers "
			+ "(questionID INTEGER, tagType INTEGER, correct INTEGER, submitDate INTEGER, totalTime INTEGER)";

	/**
	 * One row per finished practice: its date, time used in seconds and number of questions.
	 */
	private final static String PRACTICE_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS practices "
			+ "(date INTEGER, totalTime INTEGER, count INTEGER)";

	private Context mContext;
	private SQLiteDatabase mDatabase;
	private Gson mGson = new Gson();

	/**
	 * The categories of the last queryQuestionScope; the practice list sends an index into it.
	 */
	private List<QuestionTag> mQuestionType = new ArrayList<QuestionTag>();

	/**
	 * The questions of the practice being started: the last queryQuestions or
	 * queryQuestionsFromStore.
	 */
	private ArrayList<Question> mQuestions = new ArrayList<Question>();

	public QuestionManager(Context context) {
		mContext = context.getApplicationContext();
		int userId = ManagerFactory.managerFactory().accountManager().getUserId();
		mDatabase = mContext.openOrCreateDatabase(String.format(QUESTION_DB_FILENAME, userId),
				Context.MODE_PRIVATE, null);
		mDatabase.execSQL(TAG_TABLE_CREATE_SQL);
		mDatabase.execSQL(QUESTION_TABLE_CREATE_SQL);
		mDatabase.execSQL(ANSWER_TABLE_CREATE_SQL);
		mDatabase.execSQL(PRACTICE_TABLE_CREATE_SQL);
	}

	public List<QuestionTag> getQuestionType() {
		return mQuestionType;
	}

	public List<Question> getQuestions() {
		return mQuestions;
	}

	public void closeDB() {
		mDatabase.close();
	}

	/**
	 * Scopes (level 1), then categories (level 3); both reach onQuestionTagsRequestSuccessed. Each
	 * list that cannot be fetched is taken from the last one kept; with none kept, the callback gets
	 * onQuestionsRequestFail.
	 */
	public void queryQuestionScope(final QuestionManagerCallback callback) {
		requestTags(1, -1, new TagsResult() {
			@Override
			public void onResult(final List<QuestionTag> scope) {
				if (scope == null) {
					callback.onQuestionsRequestFail("获取题目范围失败");
					return;
				}
				requestTags(3, -1, new TagsResult() {
					@Override
					public void onResult(List<QuestionTag> type) {
						if (type == null) {
							callback.onQuestionsRequestFail("获取题目分类失败");
							return;
						}
						mQuestionType = type;
						callback.onQuestionTagsRequestSuccessed(scope, type);
					}
				});
			}
		});
	}

	/**
	 * The question types (level 2) of a category, to onQuestionTypesSuccessed; kept ones when the
	 * request fails.
	 */
	public void queryQuestionTags(int questionTagID, final QuestionManagerCallback callback) {
		requestTags(2, questionTagID, new TagsResult() {
			@Override
			public void onResult(List<QuestionTag> tags) {
				if (tags == null) {
					callback.onQuestionsRequestFail("获取题型失败");
				} else {
					callback.onQuestionTypesSuccessed(tags);
				}
			}
		});
	}

	/**
	 * Fetches questions and keeps them, then reports them with onQuestionsRequestSucceed (on the
	 * loader's thread). Offline, up to count kept questions of the same category and scope are
	 * reported instead, in random order.
	 */
	public void queryQuestions(final int scopeID, final int questionTagID, String questionTypeIDs,
			String hardLevel, final int count, final QuestionManagerCallback callback) {
		if (!NetWorkUtil.isNetWorkConnected(mContext)) {
			mQuestions = loadQuestions("tagType = ? AND scope = ? ORDER BY RANDOM() LIMIT ?",
					questionTagID, scopeID, count);
			callback.onQuestionsRequestSucceed(mQuestions);
			return;
		}
		QuestionLoader loader = new QuestionLoader(mContext);
		loader.setCallback(new LoaderCallback() {
			@Override
			public void onQuestionsRequestSuccessed(List<Question> questions) {
				saveQuestions(questions);
				mQuestions = new ArrayList<Question>(questions);
				callback.onQuestionsRequestSucceed(mQuestions);
			}

			@Override
			public void onQuestionsRequestFailed() {
				callback.onQuestionsRequestFail("获取题目失败");
			}
		});
		loader.requestQuestions(scopeID, questionTagID, questionTypeIDs, hardLevel, count);
	}

	/**
	 * Saved questions per category: "typeID" (Integer), "typeTitle" and "count" (Integer).
	 */
	public List<Map<String, Object>> queryQuestionStore() {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Cursor cursor = mDatabase.rawQuery("SELECT q.tagType, COUNT(*), (SELECT title FROM tags WHERE level = 3 "
				+ "AND id = q.tagType LIMIT 1) FROM questions q WHERE q.store = 1 GROUP BY q.tagType", null);
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("typeID", cursor.getInt(0));
			map.put("count", cursor.getInt(1));
			map.put("typeTitle", cursor.getString(2));
			result.add(map);
		}
		cursor.close();
		return result;
	}

	/**
	 * Makes the saved questions of one category the questions to practise.
	 */
	public void queryQuestionsFromStore(int questionTypeID) {
		mQuestions = loadQuestions("store = 1 AND tagType = ?", questionTypeID);
	}

	public void storeQuestion(int questionID, boolean store) {
		mDatabase.execSQL("UPDATE questions SET store = ? WHERE questionID = ?",
				new Object[] { store ? 1 : 0, questionID });
	}

	/**
	 * Records a finished practice: each question answered (each child of a question with
	 * children) and the time used, in seconds.
	 */
	public void addMyAnswerQuestions(List<Question> questions, long totalTime) {
		List<Question> answered = answeredQuestions(questions);
		mDatabase.beginTransaction();
		try {
			for (Question q : answered) {
				mDatabase.execSQL("INSERT INTO answers VALUES (?, ?, ?, ?, ?)", new Object[] { q.getQuestionID(),
						q.getTagType(), q.isAnswerResult() ? 1 : 0,
						q.getSubmitDate() == null ? null : q.getSubmitDate().getTime(), q.getTotalTime() });
			}
			mDatabase.execSQL("INSERT INTO practices VALUES (?, ?, ?)",
					new Object[] { System.currentTimeMillis(), totalTime, answered.size() });
			mDatabase.setTransactionSuccessful();
		} finally {
			mDatabase.endTransaction();
		}
	}

	/**
	 * Sends the answers to the server (answered questions as in addMyAnswerQuestions; submitDate in
	 * ms).
	 */
	public void syncAnswers(List<Question> questions) {
		List<Map<String, Object>> syncData = new ArrayList<Map<String, Object>>();
		for (Question q : answeredQuestions(questions)) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("myAnswer", q.getMyAnswer());
			data.put("rightAnswer", q.getRightAnswer());
			data.put("questionID", q.getQuestionID());
			data.put("submitDate", q.getSubmitDate() == null ? null : q.getSubmitDate().getTime());
			data.put("totalTime", q.getTotalTime());
			syncData.add(data);
		}
		new QuestionLoader(mContext).syncAnswers(syncData);
	}

	/**
	 * The report, from the answers kept here: practicedQuestionCount, rightAccuracy (percent),
	 * practiceCount, practiceTime (HH:mm:ss) and answeredQuestionCount (a QuestionItem per category:
	 * its title and number of questions answered); and the school ranking from the server: paiM,
	 * paiMingAll, accuracyPaiM, accuracyPaiMingAll (0 when the server cannot be reached).
	 */
	public void answerReport(final AnswerReportCallback callback) {
		final Map<String, Object> report = new HashMap<String, Object>();
		Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*), TOTAL(correct) FROM answers", null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		report.put("practicedQuestionCount", count);
		report.put("rightAccuracy", count == 0 ? 0 : cursor.getInt(1) * 100 / count);
		cursor.close();
		cursor = mDatabase.rawQuery("SELECT COUNT(*), TOTAL(totalTime) FROM practices", null);
		cursor.moveToFirst();
		report.put("practiceCount", cursor.getInt(0));
		report.put("practiceTime", TimeUtil.longTimeToString(cursor.getLong(1) * 1000));
		cursor.close();
		List<QuestionItem> items = new ArrayList<QuestionItem>();
		cursor = mDatabase.rawQuery("SELECT (SELECT title FROM tags WHERE level = 3 AND id = a.tagType LIMIT 1), "
				+ "COUNT(*) FROM answers a GROUP BY a.tagType", null);
		while (cursor.moveToNext()) {
			QuestionItem item = new QuestionItem();
			item.setItemText(cursor.getString(0));
			item.setIndex(cursor.getInt(1));
			items.add(item);
		}
		cursor.close();
		report.put("answeredQuestionCount", items);
		for (String key : new String[] { "paiM", "paiMingAll", "accuracyPaiM", "accuracyPaiMingAll" }) {
			report.put(key, 0);
		}
		QuestionLoader loader = new QuestionLoader(mContext);
		loader.setCallback(new LoaderCallback() {
			@Override
			public void onQuestionReportSuccessed(Map<String, Integer> map) {
				report.putAll(map);
				callback.answerReport(report);
			}

			@Override
			public void onQuestionReportFailed() {
				callback.answerReport(report);
			}
		});
		loader.requestReport();
	}

	/**
	 * A question with children stands for its children.
	 */
	private List<Question> answeredQuestions(List<Question> questions) {
		List<Question> result = new ArrayList<Question>();
		for (Question q : questions) {
			if (q.getChildQuestions() != null && q.getChildQuestions().size() > 0) {
				result.addAll(q.getChildQuestions());
			} else {
				result.add(q);
			}
		}
		return result;
	}

	/**
	 * Keeps the fetched questions under their category and scope; a question saved before stays
	 * saved, and the Question says so.
	 */
	private void saveQuestions(List<Question> questions) {
		mDatabase.beginTransaction();
		try {
			for (Question q : questions) {
				Cursor cursor = mDatabase.rawQuery("SELECT store FROM questions WHERE questionID = ?",
						new String[] { "" + q.getQuestionID() });
				q.setStore(cursor.moveToFirst() && cursor.getInt(0) == 1);
				cursor.close();
				ContentValues values = new ContentValues();
				values.put("questionID", q.getQuestionID());
				values.put("tagType", q.getTagType());
				values.put("scope", q.getScope());
				values.put("store", q.isStore() ? 1 : 0);
				values.put("json", mGson.toJson(q));
				mDatabase.replace("questions", null, values);
			}
			mDatabase.setTransactionSuccessful();
		} finally {
			mDatabase.endTransaction();
		}
	}

	private ArrayList<Question> loadQuestions(String where, int... args) {
		String[] selectionArgs = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			selectionArgs[i] = "" + args[i];
		}
		ArrayList<Question> questions = new ArrayList<Question>();
		Cursor cursor = mDatabase.rawQuery("SELECT json, store FROM questions WHERE " + where, selectionArgs);
		while (cursor.moveToNext()) {
			Question q = mGson.fromJson(cursor.getString(0), Question.class);
			q.setStore(cursor.getInt(1) == 1);
			questions.add(q);
		}
		cursor.close();
		return questions;
	}

	/**
	 * Requests one level of tags and keeps them; on failure hands on the kept ones, or null when
	 * none are kept.
	 */
	private void requestTags(final int level, final int parent, final TagsResult result) {
		QuestionLoader loader = new QuestionLoader(mContext);
		loader.setLevel(level);
		loader.setCallback(new LoaderCallback() {
			@Override
			public void onQuestionTagsRequestSuccessed(List<QuestionTag> tags) {
				mDatabase.beginTransaction();
				try {
					mDatabase.execSQL("DELETE FROM tags WHERE level = ? AND parent = ?", new Object[] { level, parent });
					for (int i = 0; i < tags.size(); i++) {
						mDatabase.execSQL("INSERT INTO tags VALUES (?, ?, ?, ?, ?)",
								new Object[] { level, parent, i, tags.get(i).getId(), tags.get(i).getTitle() });
					}
					mDatabase.setTransactionSuccessful();
				} finally {
					mDatabase.endTransaction();
				}
				result.onResult(tags);
			}

			@Override
			public void onQuestionTagsRequestFailed() {
				List<QuestionTag> tags = new ArrayList<QuestionTag>();
				Cursor cursor = mDatabase.rawQuery("SELECT id, title FROM tags WHERE level = ? AND parent = ? ORDER BY pos",
						new String[] { "" + level, "" + parent });
				while (cursor.moveToNext()) {
					QuestionTag tag = new QuestionTag();
					tag.setId(cursor.getInt(0));
					tag.setTitle(cursor.getString(1));
					tags.add(tag);
				}
				cursor.close();
				result.onResult(tags.size() > 0 ? tags : null);
			}
		});
		if (parent < 0) {
			loader.requestQuestionTags();
		} else {
			loader.requestQuestionTags(parent);
		}
	}

	private interface TagsResult {
		void onResult(List<QuestionTag> tags);
	}

	/**
	 * QuestionLoader.Callback with nothing done; each request overrides what it waits for.
	 */
	private static class LoaderCallback implements QuestionLoader.Callback {
		public void onQuestionTimestampRequestSuccessed(String timeStamp) {
		}

		public void onQuestionTimestampRequestFailed() {
		}

		public void onQuestionTagsRequestSuccessed(List<QuestionTag> tags) {
		}

		public void onQuestionTagsRequestFailed() {
		}

		public void onQuestionsRequestSuccessed(List<Question> questions) {
		}

		public void onQuestionsRequestFailed() {
		}

		public void onQuestionReportSuccessed(Map<String, Integer> map) {
		}

		public void onQuestionReportFailed() {
		}
	}

	public interface QuestionManagerCallback {
		void onQuestionTagsRequestSuccessed(List<QuestionTag> scope, List<QuestionTag> type);

		void onQuestionTypesSuccessed(List<QuestionTag> tags);

		void onQuestionsRequestSucceed(ArrayList<Question> questions);

		void onQuestionsRequestFail(String error);
	}

	public interface AnswerReportCallback {
		void answerReport(Map<String, Object> reportMap);
	}
}
