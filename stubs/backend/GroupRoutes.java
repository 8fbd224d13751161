// Stand-in for the app's backend server: a class's study groups (the teacher divides the class into groups), seeded from
// <data>/groups.json; their members are the Store's users.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class GroupRoutes {
	private static final int PAGE = 20;

	/** members: userIDs. */
	static final class Group {
		int groupID, classID, groupIndex, groupSize, leaderID;
		String groupName;
		long createDate;
		List<Integer> members = new ArrayList<>();
	}

	List<Group> groups = new ArrayList<>();

	static void add(BackendServer b) {
		Store s = b.store;
		GroupRoutes r = s.read("groups.json", GroupRoutes.class);
		b.get("/group/getGroupListForStu/{uid}/{cid}/{page}", c -> c.json(r.list(s, c.intVar("uid"), c.intVar("cid"), c.intVar("page"))));
		b.get("/group/getGroupDetailForStu/{uid}/{gid}", c -> {
			Group g = r.groups.stream().filter(x -> x.groupID == c.intVar("gid")).findFirst().orElse(null);
			if (g == null || !inClass(s, c.intVar("uid"), g.classID)) {
				c.text(404, "no such group");
			} else {
				c.json(r.detail(s, g));
			}
		});
	}

	private static boolean inClass(Store s, int uid, int classID) {
		return s.classes.stream().anyMatch(k -> k.classID == classID && s.member(k, uid) != null && s.member(k, uid).status == 1);
	}

	/** The class's groups, page by page (1-based), for a member of the class; none for anyone else. */
	private List<Map<String, Object>> list(Store s, int uid, int classID, int page) {
		if (!inClass(s, uid, classID)) {
			return new ArrayList<>();
		}
		return groups.stream().filter(g -> g.classID == classID).skip((long) (page - 1) * PAGE).limit(PAGE).map(GroupRoutes::summary)
				.collect(Collectors.toList());
	}

	private static Map<String, Object> summary(Group g) {
		return Store.map("groupID", g.groupID, "groupIndex", g.groupIndex, "groupName", g.groupName, "createDate", g.createDate,
				"groupSize", g.groupSize, "leaderID", g.leaderID);
	}

	private Map<String, Object> detail(Store s, Group g) {
		Map<String, Object> m = summary(g);
		m.put("groupCount", groups.stream().filter(x -> x.classID == g.classID).count());
		m.put("member", g.members.stream().map(s::user).filter(u -> u != null).map(u -> Store.map("userID", u.userID, "name", u.name,
				"studentID", u.studentID == null ? "" : u.studentID, "leader", u.userID == g.leaderID ? 1 : 0)).collect(Collectors.toList()));
		return m;
	}
}
