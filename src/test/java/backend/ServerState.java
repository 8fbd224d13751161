package backend;

/** Changes to the server stand-in's state made outside the app (a purchase or a renewal on the web), for tests. */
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
}
