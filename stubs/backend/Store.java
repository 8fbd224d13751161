// Stand-in for the app's backend server: the state it holds in memory (users, courses and per-user purchases, classes,
// study data, logs), seeded from <data>/seed.json, and the course packages it zips from <data>/courses/<files>/.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Store {
	static final class Release {
		int versionCode, isForce;
		String versionName, Description, url;
	}

	static final class Org {
		int orgID;
		String orgName;
	}

	/** password: MD5 hex of the plain password, as the app sends it. role: 9 student, 2 teacher, 1 administrator. */
	static final class User {
		int userID, sex, role, orgID;
		String loginName, password, name, studentID, email, telphone;
	}

	/** files: the folder under courses/ that holds the package (menu.xml, glossary.xml, lesson-NN/...). */
	static final class Course {
		int id;
		double price;
		String title, code, description, author, copyRight, modifyDate, files;
	}

	/** limit: last day of access, yyyy-MM-dd. */
	static final class Purchase {
		int userID, courseID, downloads;
		boolean bought;
		String limit;
	}

	/** status: 1 member, 0 pending join, -2 quit requested, -1 rejected. */
	static final class Member {
		int userID, status;
		Long joinDate;
	}

	/** approval: a join waits for the teacher (member status 0); otherwise the user joins at once (1). */
	static final class Klass {
		int classID, life, teacherID;
		boolean approval;
		String code, name, year, groupID;
		List<Member> members = new ArrayList<>();
	}

	/** One studied page: lesson and page are 0-based indexes of the parsed course (section: the lesson's again). record: the
	 * page's recordings as the app's JSON text; answerRecord: its answers. */
	static final class Page {
		int userID, courseID, lessonID, sectionID, pageID, studyTime, score, complete;
		long date;
		String record, answerRecord;
	}

	/** A note or a bookmark on a page. */
	static final class Mark {
		int userID, courseID, lessonID, sectionID, pageID;
		String text;
		long date;
	}

	Release release;
	List<Org> orgs = new ArrayList<>();
	List<User> users = new ArrayList<>();
	List<Course> courses = new ArrayList<>();
	List<Purchase> purchases = new ArrayList<>();
	List<Klass> classes = new ArrayList<>();
	List<Page> pages = new ArrayList<>();
	List<Mark> notes = new ArrayList<>();
	List<Mark> bookmarks = new ArrayList<>();
	List<String> logs = new ArrayList<>();
	transient File dir;
	private transient Map<File, byte[]> zips;
	/** The users by the tokens their logins were given. */
	private transient Map<String, Integer> tokens;

	/** A routes class's state from its data file in the data folder. */
	<T> T read(String file, Class<T> type) {
		try (Reader r = Files.newBufferedReader(new File(dir, file).toPath(), StandardCharsets.UTF_8)) {
			return Call.GSON.fromJson(r, type);
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	static Store load(File dir) throws IOException {
		try (Reader r = Files.newBufferedReader(new File(dir, "seed.json").toPath(), StandardCharsets.UTF_8)) {
			Store s = Call.GSON.fromJson(r, Store.class);
			s.dir = dir;
			s.zips = new HashMap<>();
			s.tokens = new HashMap<>();
			return s;
		}
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	User user(int id) {
		return users.stream().filter(u -> u.userID == id).findFirst().orElse(null);
	}

	Org org(int id) {
		return orgs.stream().filter(o -> o.orgID == id).findFirst().orElse(null);
	}

	/** The user whose token the request carries in its Authorization header ("oauth2 <token>"), or null. */
	User user(Call c) {
		String auth = c.ex.getRequestHeaders().getFirst("Authorization");
		Integer id = auth == null ? null : tokens.get(auth.replaceFirst("^oauth2 ", ""));
		return id == null ? null : user(id);
	}

	Course course(String id) {
		return courses.stream().filter(c -> String.valueOf(c.id).equals(id)).findFirst().orElse(null);
	}

	Member member(Klass k, int uid) {
		return k.members.stream().filter(m -> m.userID == uid).findFirst().orElse(null);
	}

	Map<String, Object> login(JsonObject body) {
		JsonElement name = body.get("username"), password = body.get("password");
		User u = name == null ? null : users.stream().filter(x -> x.loginName.equals(name.getAsString())).findFirst().orElse(null);
		if (u == null) {
			return map("status", false, "error_msg", "用户不存在");
		}
		if (password == null || !u.password.equalsIgnoreCase(password.getAsString())) {
			return map("status", false, "error_msg", "用户名或密码错误");
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u.userID);
		return map("status", true, "userID", u.userID, "token", token, "userName", u.name,
				"studentID", u.studentID, "email", u.email, "telphone", u.telphone, "sex", u.sex,
				"org", org(u.orgID));
	}

	/** Push tags: one per class the user is a member of. */
	List<String> tags(int uid) {
		return classes.stream().filter(k -> member(k, uid) != null && member(k, uid).status == 1).map(k -> "class_" + k.classID)
				.collect(Collectors.toList());
	}

	/** The user's courses: link "" not bought, "1" bought but no package, else the package URL; expiry is the limit's to tell. */
	List<Map<String, Object>> myCourses(String base, int uid) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Purchase p : purchases) {
			Course c = course(String.valueOf(p.courseID));
			if (p.userID != uid || c == null) {
				continue;
			}
			String link = !p.bought ? "" : c.files == null ? "1" : base + "/pkg/course_" + c.id + ".zip";
			String cover = c.files != null && new File(dir, "courses/" + c.files + "/android_cover_hd.png").isFile()
					? base + "/pkg/" + c.id + "/cover.png" : null;
			list.add(map("id", c.id, "title", c.title, "code", c.code, "description", c.description, "price", c.price, "link", link,
					"androidCover", cover, "limit", p.limit, "author", c.author, "copyRight", c.copyRight, "modifyDate", c.modifyDate));
		}
		return list;
	}

	/** Changes whenever anything in the user's course list changes. */
	String coursesStamp(String base, int uid) {
		return Integer.toUnsignedString(Call.GSON.toJson(myCourses(base, uid)).hashCode());
	}

	Map<String, Object> countDownload(int cid, int uid) {
		purchases.stream().filter(p -> p.courseID == cid && p.userID == uid).forEach(p -> p.downloads++);
		return map("result", "success");
	}

	/** Per lesson: last study time (as text), completed pages, last page, total time, average score. */
	List<Map<String, Object>> records(int cid, int uid) {
		Map<Integer, List<Page>> byLesson = pages.stream().filter(p -> p.courseID == cid && p.userID == uid)
				.collect(Collectors.groupingBy(p -> p.lessonID, TreeMap::new, Collectors.toList()));
		List<Map<String, Object>> list = new ArrayList<>();
		byLesson.forEach((lesson, ps) -> {
			Page last = ps.stream().max((a, b) -> Long.compare(a.date, b.date)).get();
			list.add(map("lasttime", String.valueOf(last.date),
					"pages", ps.stream().filter(p -> p.complete == 1).map(p -> p.pageID + ",").collect(Collectors.joining()),
					"lastpage", last.pageID, "totaltimes", ps.stream().mapToInt(p -> p.studyTime).sum(),
					"score", (int) ps.stream().mapToInt(p -> p.score).average().orElse(0), "lessonid", lesson));
		});
		return list;
	}

	List<Map<String, Object>> marks(List<Mark> marks, int cid, int uid, boolean dated) {
		return marks.stream().filter(m -> m.courseID == cid && m.userID == uid)
				.map(m -> map("text", m.text, "date", dated ? m.date : null, "page", m.pageID, "lessonid", m.lessonID))
				.collect(Collectors.toList());
	}

	/** The chat address book: the school's administrators (1), a teachers group (2) and one group per class (100 + classID). */
	Map<String, Object> contacts(int uid) {
		List<Object> groups = new ArrayList<>(), people = new ArrayList<>();
		groups.add(map("contactGroupID", 1, "groupType", 1, "name", "管理员"));
		groups.add(map("contactGroupID", 2, "groupType", 2, "name", "教师"));
		User me = user(uid);
		users.stream().filter(u -> u.role == 1 && me != null && u.orgID == me.orgID).forEach(u -> people.add(contact(u, 1)));
		List<Integer> teachers = new ArrayList<>();
		for (Klass k : classes) {
			if (member(k, uid) == null || member(k, uid).status != 1) {
				continue;
			}
			groups.add(map("contactGroupID", 100 + k.classID, "groupType", 3, "name", k.name));
			if (user(k.teacherID) != null && !teachers.contains(k.teacherID)) {
				teachers.add(k.teacherID);
				people.add(contact(user(k.teacherID), 2));
			}
			k.members.stream().filter(m -> m.status == 1 && user(m.userID) != null).forEach(m -> people.add(contact(user(m.userID), 100 + k.classID)));
		}
		return map("groups", groups, "users", people);
	}

	private Map<String, Object> contact(User u, int group) {
		return map("userID", u.userID, "groupID", group, "name", u.name, "studentID", u.studentID, "userName", u.loginName, "role", u.role,
				"sex", String.valueOf(u.sex));
	}

	/** status 0: all the user's classes; 1: classes with life 0; other: life 1. */
	List<Map<String, Object>> userClasses(int uid, int status) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Klass k : classes) {
			Member m = member(k, uid);
			if (m == null || status == 1 && k.life != 0 || status != 0 && status != 1 && k.life != 1) {
				continue;
			}
			User t = user(k.teacherID);
			list.add(map("classID", k.classID, "code", k.code, "name", k.name, "life", k.life, "year", k.year, "groupID", k.groupID,
					"teaname", t == null ? "" : t.name, "status", m.status, "joinDate", m.joinDate));
		}
		return list;
	}

	/** A file of a course's package: "" the whole zip, "lesson-NN.zip" one lesson's folder zipped, "cover.png". */
	byte[] pkg(Course c, String name) throws IOException {
		File root = c.files == null ? null : new File(dir, "courses/" + c.files);
		if (root == null || !root.isDirectory()) {
			return null;
		}
		if (name.equals("cover.png")) {
			File f = new File(root, "android_cover_hd.png");
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		}
		File folder = name.isEmpty() ? root : name.matches("lesson-\\d+\\.zip") ? new File(root, name.substring(0, name.length() - 4)) : null;
		if (folder == null || !folder.isDirectory()) {
			return null;
		}
		byte[] zip = zips.get(folder);
		if (zip == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(out); Stream<java.nio.file.Path> walk = Files.walk(folder.toPath())) {
				for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
					ZipEntry e = new ZipEntry(folder.toPath().relativize(p).toString().replace(File.separatorChar, '/'));
					e.setTime(modified(c));
					z.putNextEntry(e);
					z.write(Files.readAllBytes(p));
					z.closeEntry();
				}
			}
			zips.put(folder, zip = out.toByteArray());
		}
		return zip;
	}

	/** The course's modifyDate ("yyyy-MM-dd HH:mm:ss") as ms: Last-Modified of its package files. */
	long modified(Course c) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(c.modifyDate).getTime();
		} catch (ParseException | NullPointerException e) {
			return 0;
		}
	}
}
