package backend;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Changes to the server stand-in's state made outside the app (a purchase or a renewal on the web, a note synced from
 * another device), and what it holds, for tests.
 */
public final class ServerState {
	private ServerState() {
	}

	/** Sets the user's purchase of the course: bought until the limit ("yyyy-MM-dd"). */
	public static void purchase(BackendServer server, int uid, int cid, String limit) {
		server.store.purchases.stream().filter(p -> p.userID == uid && p.courseID == cid).forEach(p -> {
			p.bought = true;
			p.limit = limit;
		});
	}

	/** A note (with text) or a bookmark (text null) of the user on a page of the course. */
	public static void mark(BackendServer server, int uid, int cid, int lesson, int page, String text) {
		(text == null ? server.store.bookmarks : server.store.notes).add(SyncRoutes.newMark(uid, cid, lesson, page, text, System.currentTimeMillis()));
	}

	/** The pages ("lesson/section/page") of the user's notes or bookmarks on the course. */
	public static List<String> marks(BackendServer server, boolean notes, int uid, int cid) {
		return (notes ? server.store.notes : server.store.bookmarks).stream().filter(m -> m.userID == uid && m.courseID == cid)
				.map(m -> m.lessonID + "/" + m.sectionID + "/" + m.pageID).collect(Collectors.toList());
	}
}
