// Stand-in for the app's backend server: class members and user info, joining a class by its code (the join page's
// post), quitting a class and cancelling that, and the roll calls (attendance) of classes with the students' sign-ins,
// seeded from <data>/classes.json.
package backend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;

final class ClassRoutes {
	/** Signing in is allowed within radius metres of where the teacher stood (location "lng,lat") while the roll call
	 * is open: time minutes from createDate (ms), or from openedMinutesAgo before the server started when seeded so. */
	static final class Roll {
		int attendanceID, classID, teacherID, time, radius;
		Long createDate, openedMinutesAgo;
		String location;
	}

	/** A student's sign-in: status 1 present. */
	static final class Sign {
		int attendanceID, userID, status;
	}

	List<Roll> attendances = new ArrayList<>();
	List<Sign> signs = new ArrayList<>();

	static void add(BackendServer b) {
		Store s = b.store;
		ClassRoutes r = s.read("classes.json", ClassRoutes.class);
		long now = System.currentTimeMillis();
		r.attendances.stream().filter(a -> a.createDate == null).forEach(a -> a.createDate = now - a.openedMinutesAgo * 60000);
		b.get("/class/getClassUsers/{cid}", c -> c.json(r.classUsers(s, c.intVar("cid"))));
		b.get("/user/{uid}", c -> {
			Store.User u = s.user(c.intVar("uid"));
			if (u == null) {
				c.text(404, "no such user");
			} else {
				c.json(user(u));
			}
		});
		// the join page's post, body {"code"} with the user's token: the answer is what the page hands to the app's joinClass
		b.post("/class/joinClass", c -> c.json(join(s, s.user(c), c.jsonBody().getAsJsonObject().get("code").getAsString())));
		b.get("/class/quitClass/{uid}/{cid}", c -> c.json(Store.map("status", quit(s, c.intVar("uid"), c.intVar("cid")))));
		b.get("/class/cancelQuitClass/{uid}/{cid}", c -> {
			Store.Member m = member(s, c.intVar("uid"), c.intVar("cid"));
			boolean ok = m != null && m.status == -2;
			if (ok) {
				m.status = 1;
			}
			c.json(Store.map("status", ok ? "success" : "fail"));
		});
		b.get("/newAttendance/getCurrentAttendance/{uid}", c -> c.json(r.current(s, c.intVar("uid"))));
		b.get("/newAttendance/getRecentAttendanceByClassID/{cid}/{uid}", c -> r.answer(c, s, r.attendances.stream()
				.filter(a -> a.classID == c.intVar("cid")).max(Comparator.comparingLong(a -> a.createDate)).orElse(null)));
		b.get("/newAttendance/getAttendanceForStu/{aid}/{uid}", c -> r.answer(c, s, r.roll(c.intVar("aid"))));
		b.get("/newAttendance/getHistoryAttendanceByStu/{uid}/{cid}", c -> c.json(r.history(s, c.intVar("uid"), c.intVar("cid"))));
		b.post("/newAttendance/signByStu", c -> c.json(Store.map("status", r.sign(c.jsonBody().getAsJsonObject()))));
	}

	static Map<String, Object> user(Store.User u) {
		return Store.map("userID", u.userID, "userName", u.loginName, "name", u.name, "studentID", u.studentID, "email", u.email,
				"telphone", u.telphone, "sex", u.sex, "role", u.role);
	}

	static Store.Member member(Store s, int uid, int cid) {
		Store.Klass k = s.classes.stream().filter(x -> x.classID == cid).findFirst().orElse(null);
		return k == null ? null : s.member(k, uid);
	}

	/** The class's teacher and its members. */
	List<Map<String, Object>> classUsers(Store s, int cid) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Store.Klass k : s.classes) {
			if (k.classID == cid) {
				if (s.user(k.teacherID) != null) {
					list.add(user(s.user(k.teacherID)));
				}
				k.members.stream().filter(m -> m.status == 1 && s.user(m.userID) != null).forEach(m -> list.add(user(s.user(m.userID))));
			}
		}
		return list;
	}

	/** Joins the class with the code, or applies to it (status 0) if the class wants the teacher's approval: flag "1" and
	 * the school (the teacher's); flag "0" and the reason for an unknown code or a class the user is in or applied to. */
	static Map<String, Object> join(Store s, Store.User u, String code) {
		Store.Klass k = s.classes.stream().filter(x -> x.code.equalsIgnoreCase(code.trim())).findFirst().orElse(null);
		if (u == null || k == null || s.member(k, u.userID) != null) {
			return Store.map("flag", "0", "err_msg", u == null ? "请先登录" : k == null ? "班级不存在" : "你已加入或申请过该班级");
		}
		Store.Member m = new Store.Member();
		m.userID = u.userID;
		m.status = k.approval ? 0 : 1;
		m.joinDate = System.currentTimeMillis();
		k.members.add(m);
		Store.User t = s.user(k.teacherID);
		Store.Org org = t == null ? null : s.org(t.orgID);
		return Store.map("flag", "1", "err_msg", k.approval ? "申请已提交，请等待老师审批" : "", "orgID", org == null ? null : org.orgID,
				"orgName", org == null ? null : org.orgName);
	}

	/** A member leaves an archived class (life 1) at once; leaving a running class waits for the teacher (-2). */
	static String quit(Store s, int uid, int cid) {
		Store.Klass k = s.classes.stream().filter(x -> x.classID == cid).findFirst().orElse(null);
		Store.Member m = k == null ? null : s.member(k, uid);
		if (m == null || m.status != 1) {
			return "fail";
		}
		if (k.life == 1) {
			k.members.remove(m);
			return "success";
		}
		m.status = -2;
		return "-2";
	}

	Roll roll(int aid) {
		return attendances.stream().filter(a -> a.attendanceID == aid).findFirst().orElse(null);
	}

	Sign signOf(int aid, int uid) {
		return signs.stream().filter(x -> x.attendanceID == aid && x.userID == uid).findFirst().orElse(null);
	}

	static boolean open(Roll a) {
		return System.currentTimeMillis() < a.createDate + a.time * 60000L;
	}

	/** An empty answer when there is none: the app then takes the call as failed. */
	void answer(Call c, Store s, Roll a) throws IOException {
		if (a == null) {
			c.text(200, "");
			return;
		}
		Store.Klass k = s.classes.stream().filter(x -> x.classID == a.classID).findFirst().orElse(null);
		Store.User t = s.user(a.teacherID);
		Sign sign = signOf(a.attendanceID, c.intVar("uid"));
		c.json(Store.map("attendanceID", a.attendanceID, "classID", a.classID, "className", k == null ? "" : k.name,
				"userName", t == null ? "" : t.name, "sex", t == null ? 0 : t.sex, "time", a.time, "createDate", a.createDate,
				"status", sign == null ? 0 : sign.status));
	}

	/** Classes of the user (a member) with a roll call open that the user has not signed yet. */
	List<Integer> current(Store s, int uid) {
		return attendances.stream().filter(a -> open(a) && signOf(a.attendanceID, uid) == null)
				.filter(a -> member(s, uid, a.classID) != null && member(s, uid, a.classID).status == 1)
				.map(a -> a.classID).distinct().collect(Collectors.toList());
	}

	/** The class's roll calls, newest first: status 1 present, 0 absent. */
	List<Map<String, Object>> history(Store s, int uid, int cid) {
		String name = s.classes.stream().filter(x -> x.classID == cid).map(x -> x.name).findFirst().orElse("");
		return attendances.stream().filter(a -> a.classID == cid).sorted(Comparator.comparingLong((Roll a) -> a.createDate).reversed())
				.map(a -> Store.map("attendanceID", a.attendanceID, "attendanceName", name, "createDate", a.createDate,
						"status", signOf(a.attendanceID, uid) == null ? 0 : signOf(a.attendanceID, uid).status))
				.collect(Collectors.toList());
	}

	/** 200 signed in, 201 farther than the radius from the teacher, 202 the roll call is over, 203 signed already. */
	int sign(JsonObject body) {
		Roll a = roll(body.get("attendanceID").getAsInt());
		int uid = body.get("userID").getAsInt();
		if (a == null || !open(a)) {
			return 202;
		}
		if (signOf(a.attendanceID, uid) != null) {
			return 203;
		}
		String[] at = body.get("location").getAsString().split(","), teacher = a.location.split(",");
		if (metres(Double.parseDouble(at[0]), Double.parseDouble(at[1]), Double.parseDouble(teacher[0]),
				Double.parseDouble(teacher[1])) > a.radius) {
			return 201;
		}
		Sign sign = new Sign();
		sign.attendanceID = a.attendanceID;
		sign.userID = uid;
		sign.status = 1;
		signs.add(sign);
		return 200;
	}

	/** Great-circle distance between two points given as longitude and latitude in degrees. */
	static double metres(double lng1, double lat1, double lng2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
