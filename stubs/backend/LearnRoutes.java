// Stand-in for the app's backend server: the course-learning routes, a course's answer plan (whether a practice shows
// the right answers and may be taken again) and the course comments with their replies, seeded from data/learn.json.
package backend;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class LearnRoutes {
	static final int PAGE_SIZE = 10;
	static final java.util.Comparator<Comment> NEWEST = (a, b) -> b.date.compareTo(a.date);

	static final class Plan {
		int courseID;
		boolean showCorrect, takeAgain;
	}

	/** parentID: the comment this one replies to, null for a comment on the course. */
	static final class Comment {
		int id, courseID, userID;
		Integer parentID;
		String username, text, date;
	}

	List<Plan> plans = new ArrayList<>();
	List<Comment> comments = new ArrayList<>();

	static void add(BackendServer b) {
		LearnRoutes s;
		try (Reader r = Files.newBufferedReader(new File(System.getProperty("backend.data", "stubs/backend/data"), "learn.json").toPath(),
				StandardCharsets.UTF_8)) {
			s = Call.GSON.fromJson(r, LearnRoutes.class);
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		b.get("/course/mycourses/answerPlan/{cid}/{uid}", c -> {
			Plan p = s.plans.stream().filter(x -> x.courseID == c.intVar("cid")).findFirst().orElse(null);
			if (p == null) {
				c.text(404, "no plan");
			} else {
				c.json(Store.map("showCorrect", p.showCorrect, "takeAgain", p.takeAgain));
			}
		});
		b.get("/course/comments/{cid}", c -> c.json(Store.map("count", s.top(c.intVar("cid")).size())));
		b.get("/course/comments/{cid}/{page}", c -> {
			List<Comment> top = s.top(c.intVar("cid"));
			c.json(Store.map("total", top.size(), "comments", s.page(top, c.intVar("page"))));
		});
		b.get("/course/comments/{cid}/{uid}/{page}", c -> c.json(s.page(s.comments.stream()
				.filter(x -> x.courseID == c.intVar("cid") && x.userID == c.intVar("uid")).sorted(NEWEST).collect(Collectors.toList()),
				c.intVar("page"))));
		b.get("/course/comments/replies/{id}", c -> c.json(s.comments.stream().filter(x -> x.parentID != null && x.parentID == c.intVar("id"))
				.map(s::json).collect(Collectors.toList())));
		b.post("/course/comments/{cid}/{uid}", c -> {
			JsonObject body = c.jsonBody().getAsJsonObject();
			Comment m = new Comment();
			m.id = s.comments.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
			m.courseID = c.intVar("cid");
			m.userID = c.intVar("uid");
			m.parentID = body.has("parentid") ? Integer.valueOf(body.get("parentid").getAsString()) : null;
			m.username = body.get("username").getAsString();
			m.text = body.get("text").getAsString();
			m.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			s.comments.add(m);
			c.json(s.json(m));
		});
		b.delete("/course/comments/{id}", c -> {
			s.comments.removeIf(x -> x.id == c.intVar("id") || x.parentID != null && x.parentID == c.intVar("id"));
			c.json(Store.map("result", "success"));
		});
	}

	/** The course's comments (not replies), newest first. */
	List<Comment> top(int cid) {
		return comments.stream().filter(x -> x.courseID == cid && x.parentID == null).sorted(NEWEST)
				.collect(Collectors.toList());
	}

	List<Map<String, Object>> page(List<Comment> list, int page) {
		return list.stream().skip((long) page * PAGE_SIZE).limit(PAGE_SIZE).map(this::json).collect(Collectors.toList());
	}

	Map<String, Object> json(Comment m) {
		return Store.map("id", m.id, "text", m.text, "username", m.username, "userid", String.valueOf(m.userID), "date", m.date,
				"sub_num", comments.stream().filter(x -> x.parentID != null && x.parentID == m.id).count());
	}
}
