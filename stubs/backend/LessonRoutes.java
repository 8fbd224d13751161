// Stand-in for the app's backend server: the teachers' course plans (which lessons of a course, and which activities of
// a lesson, a class's students can't open), seeded from <data>/plan.json.
package backend;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class LessonRoutes {
	/** A plan entry of a class: lesson unitID (0-based), or with sectionID one activity of that lesson, hidden or not. */
	static final class Entry {
		int classID, courseID, unitID;
		Integer sectionID;
		boolean isHide;
	}

	static void add(BackendServer b) {
		List<Entry> plan = load(new File(System.getProperty("backend.data", "stubs/backend/data"), "plan.json"));
		b.get("/course/mycourses/coursePlan/{cid}/{uid}/{classId}", c -> c.json(plan(b.store, plan, c, null)));
		b.get("/course/mycourses/coursePlan/{cid}/{lesson}/{uid}/{classId}",
				c -> c.json(plan(b.store, plan, c, c.intVar("lesson"))));
	}

	private static List<Entry> load(File file) {
		try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			return Call.GSON.fromJson(r, new TypeToken<List<Entry>>() {
			}.getType());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The plan of the course for the class, or (class -1) for every class the user is a member of: lesson entries, or
	 * the activity entries of one lesson, as {isHide, unitID} / {isHide, sectionID}.
	 */
	private static List<Map<String, Object>> plan(Store s, List<Entry> plan, Call c, Integer lesson) {
		int cid = c.intVar("cid"), uid = c.intVar("uid"), classId = c.intVar("classId");
		return plan.stream().filter(e -> e.courseID == cid && (classId == -1 ? s.classes.stream().anyMatch(k -> k.classID == e.classID
				&& s.member(k, uid) != null && s.member(k, uid).status == 1) : e.classID == classId)
				&& (lesson == null ? e.sectionID == null : e.sectionID != null && e.unitID == lesson))
				.map(e -> lesson == null ? Store.map("isHide", e.isHide, "unitID", e.unitID) : Store.map("isHide", e.isHide, "sectionID", e.sectionID))
				.collect(Collectors.toList());
	}
}
