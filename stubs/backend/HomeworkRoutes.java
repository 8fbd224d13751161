// Stand-in for the app's backend server: a class's homework (list per class, one homework, a student's submission and
// its withdrawal) with the students' submissions and the teachers' reviews, seeded from <data>/homework.json (times in
// hours from the server's start). The submitted file is the key the /upload route gave.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class HomeworkRoutes {
	/** remark5: "1" written, "4" spoken; remark2: the allowed file types or null. */
	static final class Homework {
		int id, classID, autoRemark;
		String homeworkTitle, homeworkRequest, remark5, remark2, homeworkContent;
		double releaseHours, startHours, endHours;
		long updatetime, startTime, endTime;
	}

	/** status: "2" submitted, "3" graded by the system, "4" passed, "5" to redo, "1" withdrawn. */
	static final class Evaluation {
		int homeworkID, userID;
		String status, fileName, filePath, evaluationContent, grade, overallComment;
		double hours, evaluationHours;
		long updatetime, evaluationTime;
	}

	List<Homework> homeworks = new ArrayList<>();
	/** Oldest first: the last one of a user's homework is its state. */
	List<Evaluation> evaluations = new ArrayList<>();

	static void add(BackendServer b) {
		Store s = b.store;
		HomeworkRoutes r = s.read("homework.json", HomeworkRoutes.class);
		long now = System.currentTimeMillis();
		for (Homework h : r.homeworks) {
			h.updatetime = now + (long) (h.releaseHours * 3600000);
			h.startTime = now + (long) (h.startHours * 3600000);
			h.endTime = now + (long) (h.endHours * 3600000);
		}
		for (Evaluation e : r.evaluations) {
			e.updatetime = now + (long) (e.hours * 3600000);
			e.evaluationTime = now + (long) (e.evaluationHours * 3600000);
		}
		b.get("/homework/list/{cid}/{uid}", c -> c.json(!QuizVoteRoutes.member(s, c.intVar("cid"), c.intVar("uid")) ? new ArrayList<>()
				: r.homeworks.stream().filter(h -> h.classID == c.intVar("cid")).map(h -> r.entry(h, c.intVar("uid"))).collect(Collectors.toList())));
		b.get("/homework/detail/{hid}/{uid}", c -> {
			Homework h = r.homework(c.intVar("hid"));
			if (h == null || !QuizVoteRoutes.member(s, h.classID, c.intVar("uid"))) {
				c.text(200, "{}");
			} else {
				c.json(r.entry(h, c.intVar("uid")));
			}
		});
		b.post("/homework/submit", c -> c.text(200, String.valueOf(r.submit(s, c.text()))));
		b.get("/homework/back/{hid}/{uid}", c -> c.text(200, String.valueOf(r.back(c.intVar("hid"), c.intVar("uid")))));
	}

	private Homework homework(int id) {
		return homeworks.stream().filter(h -> h.id == id).findFirst().orElse(null);
	}

	private List<Evaluation> of(int hid, int uid) {
		return evaluations.stream().filter(e -> e.homeworkID == hid && e.userID == uid).collect(Collectors.toList());
	}

	private Map<String, Object> entry(Homework h, int uid) {
		Map<String, Object> work = Store.map("id", h.id, "homeworkTitle", h.homeworkTitle, "homeworkRequest", h.homeworkRequest,
				"remark5", h.remark5, "remark2", h.remark2, "updatetime", h.updatetime, "startTime", h.startTime, "endTime", h.endTime,
				"autoRemark", h.autoRemark, "homeworkContent", h.homeworkContent);
		return Store.map("activityHomework", work, "evaluationList", of(h.id, uid).stream().map(e -> Store.map("status", e.status,
				"updatetime", e.updatetime, "fileName", e.fileName, "filePath", e.filePath, "evaluationContent", e.evaluationContent,
				"grade", e.grade, "evaluationTime", e.evaluationTime, "overallComment", e.overallComment)).collect(Collectors.toList()));
	}

	/**
	 * Body "userID=&classID=&homeworkID=&content=&filePath=" with content as typed (it may hold "&"), so the fields are
	 * cut at their keys in this order. A member's file for an open homework of that class is taken as submitted.
	 */
	private boolean submit(Store s, String body) {
		int c = body.indexOf("&classID="), h = body.indexOf("&homeworkID="), t = body.indexOf("&content="), f = body.lastIndexOf("&filePath=");
		if (!body.startsWith("userID=") || c < 0 || h < c || t < h || f < t) {
			return false;
		}
		int uid = Integer.parseInt(body.substring(7, c));
		Homework hw = homework(Integer.parseInt(body.substring(h + 12, t)));
		long now = System.currentTimeMillis();
		String file = body.substring(f + 10);
		if (hw == null || !String.valueOf(hw.classID).equals(body.substring(c + 9, h)) || !QuizVoteRoutes.member(s, hw.classID, uid) || now > hw.endTime
				|| file.isEmpty()) {
			return false;
		}
		Evaluation e = new Evaluation();
		e.homeworkID = hw.id;
		e.userID = uid;
		e.status = "2";
		e.updatetime = now;
		e.filePath = file;
		e.evaluationContent = body.substring(t + 9, f);
		evaluations.add(e);
		return true;
	}

	/** A submission not yet reviewed by a teacher may be withdrawn; it then counts as not submitted. */
	private boolean back(int hid, int uid) {
		List<Evaluation> list = of(hid, uid);
		Evaluation last = list.isEmpty() ? null : list.get(list.size() - 1);
		if (last == null || !(last.status.equals("2") || last.status.equals("3"))) {
			return false;
		}
		Evaluation e = new Evaluation();
		e.homeworkID = hid;
		e.userID = uid;
		e.status = "1";
		e.updatetime = System.currentTimeMillis();
		e.fileName = last.fileName;
		e.filePath = last.filePath;
		evaluations.add(e);
		return true;
	}
}
