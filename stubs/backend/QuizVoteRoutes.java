// Stand-in for the app's backend server: a class's tests (quizzes: list, detail, graded submission) and votes (list,
// detail, casting a vote with the counts kept), seeded from <data>/quizvote.json (times in hours from the server's
// start), and the small media files they show (/media/<name>: the files in <data>/media/).
package backend;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class QuizVoteRoutes {
	/** A test: questions hold sub-questions, each answered by letters ("A", "A;C") or "true"/"false" (type 4). */
	static final class Quiz {
		int id, classId;
		String title;
		double startHours, endHours;
		long startDate, endDate;
		List<Question> questions = new ArrayList<>();
	}

	static final class Question {
		int id;
		String title, desc;
		List<String> links;
		List<Sub> subQuestions = new ArrayList<>();
	}

	static final class Sub {
		int id, type;
		String title, correctAnswer, answerAnalysis;
		List<String> links;
		List<Map<String, String>> options = new ArrayList<>();
	}

	/** A user's submitted answers to a test, by sub-question id. */
	static final class Sheet {
		int quizId, userId;
		Map<Integer, String> answers = new HashMap<>();
	}

	static final class Vote {
		int id, classId, selectableCount, publisherID;
		String title, picture;
		double startHours, endHours;
		long startDate, endDate;
		List<Map<String, Object>> options = new ArrayList<>();
	}

	static final class Ballot {
		int voteId, userId;
		List<Integer> optionIds = new ArrayList<>();
	}

	/** The server's own submissions are accepted this long after a test's end (the app submits when its clock reaches it). */
	static final long GRACE = 60000;
	/** Each server's state, for tests that change it as a teacher would. */
	static final Map<BackendServer, QuizVoteRoutes> STATE = Collections.synchronizedMap(new WeakHashMap<>());

	List<Quiz> quizzes = new ArrayList<>();
	List<Sheet> sheets = new ArrayList<>();
	List<Vote> votes = new ArrayList<>();
	List<Ballot> ballots = new ArrayList<>();

	static void add(BackendServer b) {
		Store s = b.store;
		QuizVoteRoutes r;
		try (Reader in = Files.newBufferedReader(new File(s.dir, "quizvote.json").toPath(), StandardCharsets.UTF_8)) {
			r = Call.GSON.fromJson(in, QuizVoteRoutes.class);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		long now = System.currentTimeMillis();
		r.quizzes.forEach(q -> {
			q.startDate = now + (long) (q.startHours * 3600000);
			q.endDate = now + (long) (q.endHours * 3600000);
		});
		r.votes.forEach(v -> {
			v.startDate = now + (long) (v.startHours * 3600000);
			v.endDate = now + (long) (v.endHours * 3600000);
		});
		STATE.put(b, r);
		b.get("/quiz/list/userId/{uid}/classId/{cid}/pageNumber/{n}/pageSize/{size}", c -> c.json(Store.map("success", true, "list",
				page(r.quizzes.stream().filter(q -> q.classId == c.intVar("cid")).sorted(Comparator.comparingLong((Quiz q) -> -q.startDate))
						.map(q -> r.entry(q, c.intVar("uid"))).collect(Collectors.toList()), c.intVar("n"), c.intVar("size")))));
		b.get("/quiz/detail/userId/{uid}/classId/{cid}/quizId/{qid}", c -> {
			Quiz q = r.quiz(c.intVar("qid"));
			c.json(q == null || q.classId != c.intVar("cid") ? Store.map("success", false)
					: Store.map("success", true, "detail", r.detail(c.base(), q, c.intVar("uid"))));
		});
		b.post("/quiz/submitAnswer", c -> c.json(Store.map("success", r.submit(s, c.jsonBody().getAsJsonObject()))));
		b.get("/vote/list/{cid}/{size}/{n}/{uid}", c -> {
			List<Vote> all = r.votes.stream().filter(v -> v.classId == c.intVar("cid"))
					.sorted(Comparator.comparingLong((Vote v) -> -v.startDate)).collect(Collectors.toList());
			List<Map<String, Object>> list = new ArrayList<>();
			for (Vote v : page(all, c.intVar("n"), c.intVar("size"))) {
				Map<String, Object> m = r.voteInfo(s, c.base(), v);
				m.put("myVoted", r.ballot(v.id, c.intVar("uid")) != null);
				list.add(m);
			}
			c.json(Store.map("success", true, "totalSize", all.size(), "list", list));
		});
		b.get("/vote/detail/{vid}/{cid}/{uid}", c -> {
			Vote v = r.votes.stream().filter(x -> x.id == c.intVar("vid") && x.classId == c.intVar("cid")).findFirst().orElse(null);
			if (v == null) {
				c.json(Store.map("success", false));
				return;
			}
			Map<String, Object> m = r.voteInfo(s, c.base(), v);
			Ballot mine = r.ballot(v.id, c.intVar("uid"));
			m.put("success", true);
			m.put("myVoted", v.options.stream().filter(o -> mine != null && mine.optionIds.contains(((Number) o.get("id")).intValue()))
					.map(o -> r.option(o)).collect(Collectors.toList()));
			c.json(m);
		});
		b.post("/vote/voting", c -> c.json(Store.map("success", r.cast(s, c.jsonBody().getAsJsonObject()))));
		b.get("/media/{name}", c -> {
			File f = new File(s.dir, "media/" + c.var("name"));
			if (!f.isFile()) {
				c.text(404, "not found");
			} else {
				c.file(Files.readAllBytes(f.toPath()), type(c.var("name")), f.lastModified());
			}
		});
	}

	static <T> List<T> page(List<T> all, int n, int size) {
		int from = Math.max(0, (n - 1) * size);
		return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + size));
	}

	Quiz quiz(int id) {
		return quizzes.stream().filter(q -> q.id == id).findFirst().orElse(null);
	}

	Sheet sheet(int quizId, int uid) {
		return sheets.stream().filter(x -> x.quizId == quizId && x.userId == uid).findFirst().orElse(null);
	}

	Ballot ballot(int voteId, int uid) {
		return ballots.stream().filter(x -> x.voteId == voteId && x.userId == uid).findFirst().orElse(null);
	}

	static String link(String base, String name) {
		return name == null || name.isEmpty() || name.startsWith("http://") ? name : base + "/media/" + name;
	}

	static List<String> links(String base, List<String> names) {
		return names == null ? null : names.stream().map(n -> link(base, n)).collect(Collectors.toList());
	}

	/** A row of the test list: correctCount counts the sub-questions answered as the test holds them. */
	Map<String, Object> entry(Quiz q, int uid) {
		long now = System.currentTimeMillis();
		Sheet sh = sheet(q.id, uid);
		List<Sub> subs = q.questions.stream().flatMap(x -> x.subQuestions.stream()).collect(Collectors.toList());
		long correct = sh == null ? 0 : subs.stream().filter(x -> x.correctAnswer.equals(sh.answers.get(x.id))).count();
		return Store.map("id", q.id, "title", q.title, "startDate", q.startDate, "endDate", q.endDate, "started", now >= q.startDate,
				"expired", now > q.endDate, "submitCount", sh == null ? 0 : 1, "questionCount", subs.size(), "correctCount", correct);
	}

	/** The test with media links made absolute; the answers and their analysis once submitted or ended. */
	Map<String, Object> detail(String base, Quiz q, int uid) {
		Sheet sh = sheet(q.id, uid);
		boolean open = sh == null && System.currentTimeMillis() <= q.endDate;
		List<Map<String, Object>> questions = new ArrayList<>();
		for (Question x : q.questions) {
			List<Map<String, Object>> subs = new ArrayList<>();
			for (Sub u : x.subQuestions) {
				List<Map<String, String>> options = u.options.stream().map(o -> {
					Map<String, String> m = new HashMap<>(o);
					m.put("link", link(base, o.get("link")));
					return m;
				}).collect(Collectors.toList());
				subs.add(Store.map("id", u.id, "title", u.title, "type", u.type, "options", options, "links", links(base, u.links),
						"correctAnswer", open ? null : u.correctAnswer, "answerAnalysis", open ? null : u.answerAnalysis,
						"submitAnswer", sh == null ? null : sh.answers.get(u.id)));
			}
			questions.add(Store.map("id", x.id, "title", x.title, "desc", x.desc, "links", links(base, x.links), "subQuestions", subs));
		}
		return Store.map("startDate", q.startDate, "endDate", q.endDate, "submitted", sh != null, "questions", questions);
	}

	/** Keeps a member's answers once, while the test runs (or just ended); an empty answer is none. */
	boolean submit(Store s, JsonObject body) {
		Quiz q = quiz(body.get("quizId").getAsInt());
		int uid = body.get("userId").getAsInt();
		long now = System.currentTimeMillis();
		if (q == null || q.classId != body.get("classId").getAsInt() || !member(s, q.classId, uid) || sheet(q.id, uid) != null
				|| now < q.startDate || now > q.endDate + GRACE) {
			return false;
		}
		Sheet sh = new Sheet();
		sh.quizId = q.id;
		sh.userId = uid;
		for (JsonElement e : body.getAsJsonArray("answers")) {
			String a = e.getAsJsonObject().get("answer").getAsString();
			if (!a.isEmpty()) {
				sh.answers.put(e.getAsJsonObject().get("questionId").getAsInt(), a);
			}
		}
		sheets.add(sh);
		return true;
	}

	static boolean member(Store s, int cid, int uid) {
		return s.classes.stream().anyMatch(k -> k.classID == cid && s.member(k, uid) != null && s.member(k, uid).status == 1);
	}

	Map<String, Object> option(Map<String, Object> o) {
		int id = ((Number) o.get("id")).intValue();
		return Store.map("id", id, "value", o.get("value"),
				"votedCount", ballots.stream().filter(b -> b.optionIds.contains(id)).count());
	}

	/** A vote with its publisher, the class's member count, how many voted and each option's count. */
	Map<String, Object> voteInfo(Store s, String base, Vote v) {
		Store.User p = s.user(v.publisherID);
		Store.Klass k = s.classes.stream().filter(x -> x.classID == v.classId).findFirst().orElse(null);
		return Store.map("vote", Store.map("id", v.id, "title", v.title, "startDate", v.startDate, "endDate", v.endDate,
				"picture", link(base, v.picture), "selectableCount", v.selectableCount),
				"publisher", p == null ? null : Store.map("name", p.name, "sex", String.valueOf(p.sex)),
				"votedCount", ballots.stream().filter(b -> b.voteId == v.id).count(),
				"studentCount", k == null ? 0 : k.members.stream().filter(m -> m.status == 1).count(),
				"options", v.options.stream().map(this::option).collect(Collectors.toList()));
	}

	/** One ballot per member while the vote runs: 1 to selectableCount distinct options of this vote. */
	boolean cast(Store s, JsonObject body) {
		int vid = body.get("voteId").getAsInt(), uid = body.get("userId").getAsInt();
		Vote v = votes.stream().filter(x -> x.id == vid && x.classId == body.get("classId").getAsInt()).findFirst().orElse(null);
		Set<Integer> ids = new TreeSet<>();
		body.getAsJsonArray("optionIds").forEach(e -> ids.add(e.getAsInt()));
		long now = System.currentTimeMillis();
		if (v == null || !member(s, v.classId, uid) || ballot(vid, uid) != null || now < v.startDate || now > v.endDate
				|| ids.isEmpty() || ids.size() > v.selectableCount
				|| !v.options.stream().map(o -> ((Number) o.get("id")).intValue()).collect(Collectors.toSet()).containsAll(ids)) {
			return false;
		}
		Ballot b = new Ballot();
		b.voteId = vid;
		b.userId = uid;
		b.optionIds.addAll(ids);
		ballots.add(b);
		return true;
	}

	static String type(String name) {
		return name.endsWith(".png") ? "image/png" : name.endsWith(".mp3") ? "audio/mpeg" : "video/mp4";
	}
}
