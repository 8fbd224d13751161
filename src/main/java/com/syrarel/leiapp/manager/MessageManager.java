/*
 * Loads a class's chat messages from the backend into an in-memory list and tracks read state in a
 * per-user local SQLite table of message id, class id and a flag. initChatMsgList fetches a page
 * and getAndAddMsgEntity appends a single message, and both convert JSON through toMsgEntity.
 * setReadedAll clears the in-memory new flags and stores the last listed id as the marker that
 * newMsgCount compares against. setVoiceReaded and isNotNew keep a per-message flag of 1 in the
 * same table. The class id and user id are read from the account manager on every call.
 */
package com.syrarel.leiapp.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.model.ChatMsgEntity;
import com.syrarel.leiapp.util.JNIUtil;
import com.syrarel.leiapp.util.JsonUtil;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.util.URLConnectionUtil;
import com.syrarel.leiapp.util.WebURLConstans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {
	private List<ChatMsgEntity> chatMsgList;
	// 需要加入课程id
	private final String findMsgs = "/message/getMessages/%s/%s/%s";

	private MessageDatabaseHelper mDBHelper;
	private Context mContext;

	/**
	 * Formatted with the user id, so each account gets its own database file.
	 */
	private String dbName = "my_message_%s.sqlite";
	private int dbVersion = 1;
	private final String CREAET_TABLE_SQL = "CREATE TABLE IF NOT EXISTS message(msgid integer, classid integer, isnew integer)";

	private MessageManager() {
		chatMsgList = new ArrayList<ChatMsgEntity>();
	}

	public MessageManager(Context context) {
		this();
		mContext = context.getApplicationContext();
		AccountManager accountManager = ManagerFactory.managerFactory()
				.accountManager();
		String name = String.format(dbName, accountManager.getUserId());
		mDBHelper = new MessageDatabaseHelper(mContext, name, null,
				LEIApplication.DBVERSION);
	}

	public List<ChatMsgEntity> getChatMsgList() {
		return chatMsgList;
	}

	/**
	 * Trims from the front so that at most the last 20 entries stay. With 30 entries, count is 9,
	 * indices 9 down to 0 are removed, and 20 entries remain. Removing from the highest index
	 * downward keeps the lower indices valid.
	 */
	public void initList() {
		if (chatMsgList != null) {
			int count = chatMsgList.size() - 21;
			for (int i = count; i >= 0; i--) {
				chatMsgList.remove(i);
			}
		}
	}

	/**
	 * Appends one message fetched by its id; a blank response adds nothing, and a parse failure is
	 * printed and skipped.
	 */
	public void getAndAddMsgEntity(int msgID) {
		String requestURL = WebURLConstans.BACKEND_SERVICE_HOST
				+ "/message/getMsg/" + msgID;
		String result = URLConnectionUtil.doGet(requestURL);
		try {
			if (StringUtil.valid(result)) {
				JSONObject json = new JSONObject(result);
				try {
					chatMsgList.add(toMsgEntity(json));

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Every converted entry starts as new. Type 1 entries also get a voice duration and a full
	 * voice URL, which is the stored path prefixed with the domain from JNIUtil. The entry is
	 * flagged as coming from someone else when its user id differs from the current user's. A
	 * non-numeric sex value makes Integer.valueOf throw, and callers catch that and skip the
	 * entry.
	 */
	private ChatMsgEntity toMsgEntity(JSONObject jo) throws Exception {
		String userid = JsonUtil.getString(jo, "userid");
		ChatMsgEntity cme = new ChatMsgEntity();
		cme.setMsgid(JsonUtil.getInt(jo, "msgid"));
		cme.setDate(JsonUtil.getString(jo, "sendtime"));
		cme.setName(JsonUtil.getString(jo, "username"));
		cme.setText(JsonUtil.getString(jo, "content"));
		cme.setNew(true);
		int msgType = JsonUtil.getInt(jo, "msgtype");
		cme.setType(msgType);
		if (msgType == 1) {
			String voiceUrl = JsonUtil.getString(jo, "voiceurl");
			int voiceTime = JsonUtil.getInt(jo, "voicetime");
			cme.setVoicetime(voiceTime);
			cme.setVoiceurl(JNIUtil.getQiNiuDomain() + voiceUrl);
		}

		String sex = JsonUtil.getString(jo, "sex");
		boolean isStu = JsonUtil.getString(jo, "isstu").equals("1");
		cme.setSex(Integer.valueOf(sex));
		cme.setStu(isStu);
		if (!userid.equals(ManagerFactory.managerFactory().accountManager()
				.getUserId())) {
			cme.setMsgType(true);
		} else {
			cme.setMsgType(false);
		}
		return cme;
	}

	/**
	 * When arguments are given, args[0] is the page and args[1] the message id, so both must be
	 * supplied. With no arguments it loads page 1 with id -1. Nothing happens when the account has
	 * no class id.
	 */
	public synchronized void initChatMsgList(int... args) {
		int page = 1;
		int msgid = -1;
		if (args != null && args.length > 0) {
			page = args[0];
			msgid = args[1];
		}
		if (ManagerFactory.managerFactory().accountManager().getmClassID() == null
				|| ManagerFactory.managerFactory().accountManager()
						.getmClassID().equals("")) {
			return;
		}
		String url = String.format(findMsgs, ManagerFactory
				.managerFactory().accountManager().getmClassID(), page, msgid);
		String requestURL = WebURLConstans.BACKEND_SERVICE_HOST + url;
		String result = URLConnectionUtil.doGet(requestURL);
		// Page 1 clears the list before the response is checked, so a blank first page leaves the
		// list empty.
		if (chatMsgList != null && page == 1) {
			chatMsgList.clear();
		}
		List<ChatMsgEntity> tempList = new ArrayList<ChatMsgEntity>();
		if (result == null || result.equals("")) {
			return;
		}

		try {
			JSONArray ja = new JSONArray(result);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				try {
					tempList.add(toMsgEntity(jo));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Each page is inserted at the front, ahead of the entries already held; entries that
			// fail to convert are skipped one at a time.
			chatMsgList.addAll(0, tempList);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Counts messages in the list that are newer than the highest id stored for the class. With no
	 * stored row every entry counts; otherwise only entries still flagged new and with a larger id
	 * count. For example, a marker of 50 with new ids 48, 51 and 52 gives 2. The result is capped
	 * at 99.
	 */
	public int newMsgCount() {
		int cnt = 0;
		SQLiteDatabase sd = mDBHelper.getWritableDatabase();
		if (chatMsgList != null) {
			Cursor messageCursor = sd.rawQuery(
					"select max(msgid) from message where classid=?",
					new String[] { ManagerFactory.managerFactory()
							.accountManager().getmClassID() });
			int msgid = -1;
			if (messageCursor.moveToNext()) {
				msgid = messageCursor.getInt(0);
			}
			messageCursor.close();
			for (int i = 0; i < chatMsgList.size(); i++) {
				ChatMsgEntity cme = chatMsgList.get(i);
				if (msgid == -1) {
					cnt++;
				} else {
					//上面初始化的数据为未读 如果本地数据库存在，则消息未读
					if (cme.isNew() && cme.getMsgid() > msgid) {
							cnt++;
					}
				}
			}
		}
		if (cnt > 99) {
			cnt = 99;
		}
		sd.close();
		return cnt;
	}

	/**
	 * Returns true only when a row for this class and message holds the flag 1, which is what
	 * setVoiceReaded writes.
	 */
	public boolean isNotNew(String msgid) {
		String classid = ManagerFactory.managerFactory().accountManager()
				.getmClassID();
		SQLiteDatabase sd = mDBHelper.getWritableDatabase();
		Cursor cursor = sd.rawQuery(
				"select isnew from message where classid=? and msgid = ?",
				new String[] { classid, msgid });
		if (cursor.moveToNext()) {
			int nw = cursor.getInt(0);
			if (nw == 1) {
				cursor.close();
				return true;
			}
		}
		cursor.close();
		return false;
	}

	/**
	 * Deletes any existing row for the class and message pair before inserting, so this path
	 * leaves one row with flag 1 per message; the insert's row id is printed.
	 */
	public void setVoiceReaded(String msgid) {
		String classid = ManagerFactory.managerFactory().accountManager()
				.getmClassID();
		SQLiteDatabase sd = mDBHelper.getWritableDatabase();
		Cursor cursor = sd.rawQuery(
				"select * from message where classid=? and msgid = ?",
				new String[] { classid, msgid });
		if (cursor.moveToNext()) {
			sd.delete("message", "classid=? and msgid=?", new String[]{classid,msgid});
		}
		cursor.close();
		
		ContentValues values = new ContentValues();
		values.put("msgid", msgid);
		values.put("classid", classid);
		values.put("isnew", 1);
		System.out.println(sd.insert("message", null, values));
		sd.close();
	}

	/**
	 * Does nothing on an empty list. Otherwise every entry loses its new flag in memory only, and
	 * the last entry's id is recorded with flag 0 unless a row for it already exists. That stored
	 * id is what newMsgCount compares against.
	 */
	public void setReadedAll() {
		if (chatMsgList != null && chatMsgList.size() > 0) {
			SQLiteDatabase sd = mDBHelper.getWritableDatabase();
			for (int i = 0; i < chatMsgList.size(); i++) {
				ChatMsgEntity cme = chatMsgList.get(i);
				// 这个只修改本地的数据 不向数据库发送更新消息
				if (cme.isNew()) {
					cme.setNew(false);
				}

			}
			ChatMsgEntity cme = chatMsgList.get(chatMsgList.size() - 1);
			String classid = ManagerFactory.managerFactory().accountManager()
					.getmClassID();
			String msgid = cme.getMsgid() + "";
			Cursor cursor = sd.rawQuery(
					"select * from message where classid = ? and msgid = ?",
					new String[] { classid, msgid });
			if (cursor.moveToNext()) {
				cursor.close();
				sd.close();
				return;
			}
			cursor.close();
			ContentValues values = new ContentValues();
			values.put("msgid", msgid);
			// The class id is stored as an integer here, so after trimming it must parse as one.
			values.put("classid", Integer.valueOf(classid.trim()));
			values.put("isnew", 0);
			sd.insert("message", null, values);
			sd.close();
		}
	}

	/**
	 * Creates the message table when the database file is first made; onUpgrade leaves existing
	 * data as it is.
	 */
	class MessageDatabaseHelper extends SQLiteOpenHelper {
		public MessageDatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREAET_TABLE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

}
