// Stand-in for the app's backend server: study-record sync (/studyrecord/*), notes and bookmarks uploaded per course
// or deleted, the archive of sent chat messages, and the file store that the app uploads recordings and files to (the cloud
// object store's place: POST /upload, files served at /files.com/<key>,
// the address ending in ".com/" from which the app takes a file's key back). Records live in Store (pages, notes, bookmarks);
// the per-user record timestamps, the archive and the files are kept here.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class SyncRoutes {
	private final Store s;
	/** userID -> when the user's records last changed (ms, strictly increasing); the server's start before any change. */
	private final Map<Integer, Long> stamps = new HashMap<>();
	private final long started = System.currentTimeMillis();
	final List<JsonElement> messages = new ArrayList<>();
	final Map<String, byte[]> files = new LinkedHashMap<>();

	private SyncRoutes(Store s) {
		this.s = s;
	}

	static void add(BackendServer b) {
		SyncRoutes r = new SyncRoutes(b.store);
		b.get("/studyrecord/timestamp", c -> c.json(Store.map("timestamp", r.stamps.getOrDefault(user(c.query), r.started))));
		b.get("/studyrecord/get", c -> c.json(r.records(user(c.query))));
		b.post("/studyrecord/update", c -> {
			Map<String, String> form = form(c.text());
			r.update(user(form), JsonParser.parseString(form.get("postBody")).getAsJsonObject());
			c.json(Store.map("result", "success"));
		});
		b.post("/studyrecord/notesdelete", c -> r.delete(r.s.notes, c));
		b.post("/studyrecord/bookmarksdelete", c -> r.delete(r.s.bookmarks, c));
		b.post("/course/notes/{cid}/{uid}", c -> r.notes(c.intVar("cid"), c.intVar("uid"), c.jsonBody().getAsJsonArray(), c));
		b.post("/course/bookmarks/{cid}/{uid}", c -> r.bookmarks(c.intVar("cid"), c.intVar("uid"), c.jsonBody().getAsJsonArray(), c));
		b.post("/message/addNewMessage", c -> {
			r.messages.add(c.jsonBody());
			c.json(Store.map("result", "success"));
		});
		b.post("/upload", c -> {
			String key = c.query.get("type") + "/" + (r.files.size() + 1) + "/" + c.query.get("name");
			r.files.put(key, c.body);
			c.text(200, key);
		});
		b.get("/files.com/{type}/{n}/{name}", c -> {
			byte[] data = r.files.get(c.var("type") + "/" + c.var("n") + "/" + c.var("name"));
			if (data == null) {
				c.text(404, "not found");
			} else {
				c.file(data, "application/octet-stream", r.started);
			}
		});
	}

	private static int user(Map<String, String> params) {
		return Integer.parseInt(params.get("userID"));
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private void changed(int uid) {
		stamps.put(uid, Math.max(System.currentTimeMillis(), stamps.getOrDefault(uid, started) + 1));
	}

	/** All the user's records as courses > lessons > sections > pages, with the course's notes and bookmarks. */
	private List<Map<String, Object>> records(int uid) {
		Map<Integer, Map<String, Object>> courses = new LinkedHashMap<>();
		for (Store.Page p : s.pages) {
			if (p.userID == uid) {
				Map<String, Object> page = Store.map("pageID", p.pageID, "studyTime", p.studyTime, "complete", p.complete, "score", p.score,
						"record", URLEncoder.encode(Objects.toString(p.record, ""), StandardCharsets.UTF_8), "answerRecord", Objects.toString(p.answerRecord, ""));
				list(child(list(child(list(course(courses, p.courseID), "lessons"), "lessonID", p.lessonID), "sections"), "sectionID", p.sectionID), "pages")
						.add(page);
			}
		}
		for (Store.Mark m : s.notes) {
			if (m.userID == uid) {
				list(course(courses, m.courseID), "notes").add(Store.map("lessonID", m.lessonID, "sectionID", m.sectionID, "pageID", m.pageID, "date", m.date, "text", m.text));
			}
		}
		for (Store.Mark m : s.bookmarks) {
			if (m.userID == uid) {
				list(course(courses, m.courseID), "bookmarks").add(Store.map("lessonID", m.lessonID, "sectionID", m.sectionID, "pageID", m.pageID, "date", m.date));
			}
		}
		return new ArrayList<>(courses.values());
	}

	private static Map<String, Object> course(Map<Integer, Map<String, Object>> courses, int id) {
		return courses.computeIfAbsent(id, k -> Store.map("courseID", id));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Map<String, Object> parent, String key) {
		return (List<Map<String, Object>>) parent.computeIfAbsent(key, k -> new ArrayList<Map<String, Object>>());
	}

	private static Map<String, Object> child(List<Map<String, Object>> list, String idKey, int id) {
		for (Map<String, Object> m : list) {
			if (m.get(idKey).equals(id)) {
				return m;
			}
		}
		Map<String, Object> m = Store.map(idKey, id);
		list.add(m);
		return m;
	}

	/** version 2 adds a sync's study time to the page (keeping the best score, complete once done); version 1 resends all and overwrites. */
	private void update(int uid, JsonObject body) {
		boolean add = body.get("version").getAsInt() == 2;
		for (JsonElement ce : body.getAsJsonArray("courses")) {
			JsonObject course = ce.getAsJsonObject();
			int cid = course.get("courseID").getAsInt();
			for (JsonElement n : array(course, "notes")) {
				Store.Mark m = mark(s.notes, uid, cid, n.getAsJsonObject());
				m.text = str(n.getAsJsonObject(), "text");
			}
			for (JsonElement n : array(course, "bookmarks")) {
				mark(s.bookmarks, uid, cid, n.getAsJsonObject());
			}
			for (JsonElement le : array(course, "lessons")) {
				int lesson = le.getAsJsonObject().get("lessonID").getAsInt();
				for (JsonElement se : array(le.getAsJsonObject(), "sections")) {
					int section = se.getAsJsonObject().get("sectionID").getAsInt();
					for (JsonElement pe : array(se.getAsJsonObject(), "pages")) {
						JsonObject o = pe.getAsJsonObject();
						Store.Page p = page(uid, cid, lesson, section, o.get("pageID").getAsInt());
						int time = o.get("studyTime").getAsInt(), score = o.get("score").getAsInt(), complete = o.get("complete").getAsInt();
						p.studyTime = add ? p.studyTime + time : time;
						p.score = add ? Math.max(p.score, score) : score;
						p.complete = add ? Math.max(p.complete, complete) : complete;
						if (o.has("record") || !add) {
							p.record = str(o, "record");
						}
						if (o.has("answerRecord") || !add) {
							p.answerRecord = str(o, "answerRecord");
						}
						p.date = System.currentTimeMillis();
					}
				}
			}
		}
		changed(uid);
	}

	private static JsonArray array(JsonObject o, String key) {
		return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private Store.Page page(int uid, int cid, int lesson, int section, int pageID) {
		for (Store.Page p : s.pages) {
			if (p.userID == uid && p.courseID == cid && p.lessonID == lesson && p.sectionID == section && p.pageID == pageID) {
				return p;
			}
		}
		Store.Page p = new Store.Page();
		p.userID = uid;
		p.courseID = cid;
		p.lessonID = lesson;
		p.sectionID = section;
		p.pageID = pageID;
		s.pages.add(p);
		return p;
	}

	/** The user's note or bookmark on the page the object names (one per page), made if missing; its date set from o. */
	private static Store.Mark mark(List<Store.Mark> marks, int uid, int cid, JsonObject o) {
		int lesson = o.get("lessonID").getAsInt(), section = o.get("sectionID").getAsInt(), pageID = o.get("pageID").getAsInt();
		Store.Mark m = marks.stream().filter(x -> x.userID == uid && x.courseID == cid && x.lessonID == lesson && x.sectionID == section
				&& x.pageID == pageID).findFirst().orElse(null);
		if (m == null) {
			marks.add(m = newMark(uid, cid, lesson, pageID, null, 0));
			m.sectionID = section;
		}
		m.date = o.get("date").getAsLong();
		return m;
	}

	/** Deletes the user's notes or bookmarks on the pages named: [{"courseID","userID","lessonID","sectionID","pageID"}]. */
	private void delete(List<Store.Mark> marks, Call c) throws Exception {
		for (JsonElement e : c.jsonBody().getAsJsonArray()) {
			JsonObject o = e.getAsJsonObject();
			int uid = o.get("userID").getAsInt(), cid = o.get("courseID").getAsInt(), lesson = o.get("lessonID").getAsInt(),
					section = o.get("sectionID").getAsInt(), page = o.get("pageID").getAsInt();
			if (marks.removeIf(m -> m.userID == uid && m.courseID == cid && m.lessonID == lesson && m.sectionID == section && m.pageID == page)) {
				changed(uid);
			}
		}
		c.json(Store.map("result", "success"));
	}

	/** The course's notes as the course screen uploads them, all at once: [{"<lesson>":[{"text","page",...}]}]. */
	private void notes(int cid, int uid, JsonArray body, Call c) throws Exception {
		s.notes.removeIf(m -> m.userID == uid && m.courseID == cid);
		for (JsonElement e : body) {
			for (Map.Entry<String, JsonElement> lesson : e.getAsJsonObject().entrySet()) {
				for (JsonElement n : lesson.getValue().getAsJsonArray()) {
					s.notes.add(newMark(uid, cid, Integer.parseInt(lesson.getKey()), n.getAsJsonObject().get("page").getAsInt(),
							str(n.getAsJsonObject(), "text"), System.currentTimeMillis()));
				}
			}
		}
		changed(uid);
		c.json(Store.map("result", "success"));
	}

	/** The course's bookmarks, all at once: [{"date","lessonid","page","text"}]. */
	private void bookmarks(int cid, int uid, JsonArray body, Call c) throws Exception {
		s.bookmarks.removeIf(m -> m.userID == uid && m.courseID == cid);
		for (JsonElement e : body) {
			JsonObject o = e.getAsJsonObject();
			s.bookmarks.add(newMark(uid, cid, o.get("lessonid").getAsInt(), o.get("page").getAsInt(), str(o, "text"), o.get("date").getAsLong()));
		}
		changed(uid);
		c.json(Store.map("result", "success"));
	}

	static Store.Mark newMark(int uid, int cid, int lesson, int pageID, String text, long date) {
		Store.Mark m = new Store.Mark();
		m.userID = uid;
		m.courseID = cid;
		m.lessonID = m.sectionID = lesson;
		m.pageID = pageID;
		m.text = text;
		m.date = date;
		return m;
	}
}
