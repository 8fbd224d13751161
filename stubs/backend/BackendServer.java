// Stand-in for the app's backend server (which can't be had): a small HTTP server on a loopback port that answers the
// routes the app calls (see notes/api.md) from the state in Store. Data folder: system property backend.data,
// default stubs/backend/data. Run standalone: java backend.BackendServer [port], default 8080.
package backend;

import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
	interface Handler {
		void handle(Call c) throws Exception;
	}

	/** A route: method and path split into segments, "{x}" segments match any one segment. */
	private static final class Route {
		final String method;
		final String[] parts;
		final String rank;
		final Handler handler;

		Route(String method, String pattern, Handler handler) {
			this.method = method;
			this.parts = split(pattern);
			this.handler = handler;
			StringBuilder r = new StringBuilder();
			for (String p : parts) {
				r.append(p.startsWith("{") ? 'V' : 'L');
			}
			this.rank = r.toString();
		}

		boolean matches(String[] path) {
			if (path.length != parts.length) {
				return false;
			}
			for (int i = 0; i < parts.length; i++) {
				if (!parts[i].startsWith("{") && !parts[i].equals(path[i])) {
					return false;
				}
			}
			return true;
		}
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final List<Route> routes = new ArrayList<>();
	final Store store;

	private BackendServer(int port) throws IOException {
		store = Store.load(new File(System.getProperty("backend.data", "stubs/backend/data")));
		routes();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::dispatch);
		// One thread: requests run one at a time, so the state needs no locks.
		pool = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "backend-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.start();
	}

	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	/** The operation logs the app posted (/log/recordLog bodies), oldest first. */
	public List<String> logs() {
		return store.logs;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		System.out.println("backend at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
	}

	private void routes() {
		Store s = store;
		post("/auth/newVersionLogin", c -> c.json(s.login(c.jsonBody().getAsJsonObject())));
		get("/apns/tags/{uid}", c -> c.json(s.tags(c.intVar("uid"))));
		get("/course/mycourses/timestamp/{uid}", c -> c.json(Store.map("timestamp", s.coursesStamp(c.base(), c.intVar("uid")))));
		get("/course/mycourses/{uid}", c -> c.json(s.myCourses(c.base(), c.intVar("uid"))));
		put("/course/mycourses/{cid}/{uid}", c -> c.json(s.countDownload(c.intVar("cid"), c.intVar("uid"))));
		get("/course/records/{cid}/{uid}", c -> c.json(s.records(c.intVar("cid"), c.intVar("uid"))));
		get("/course/notes/{cid}/{uid}", c -> c.json(s.marks(s.notes, c.intVar("cid"), c.intVar("uid"), false)));
		get("/course/bookmarks/{cid}/{uid}", c -> c.json(s.marks(s.bookmarks, c.intVar("cid"), c.intVar("uid"), true)));
		get("/message/getSelPeopleList/{uid}", c -> c.json(s.contacts(c.intVar("uid"))));
		get("/class/getUserClasses/{uid}/{status}", c -> c.json(s.userClasses(c.intVar("uid"), c.intVar("status"))));
		get("/feeds/checkupdate", c -> c.json(s.release));
		ClassRoutes.add(this);
		QuizVoteRoutes.add(this);
		post("/log/recordLog", c -> {
			s.logs.add(c.text());
			c.json(Store.map("result", "success"));
		});
		LearnRoutes.add(this);
		SyncRoutes.add(this);
		WebRoutes.add(this);
		get("/pkg/{name}", c -> pkg(c, c.var("name").replaceFirst("^course_(\\d+)\\.zip$", "$1"), ""));
		get("/pkg/{cid}/{name}", c -> pkg(c, c.var("cid"), c.var("name")));
		LessonRoutes.add(this);
		QuestionRoutes.add(this);
		AccountRoutes.add(this);
		GroupRoutes.add(this);
		StoreRoutes.add(this);
		HomeworkRoutes.add(this);
	}

	/** Course package files: /pkg/course_<cid>.zip, /pkg/<cid>/lesson-NN.zip, /pkg/<cid>/cover.png. */
	private void pkg(Call c, String cid, String name) throws IOException {
		Store.Course course = store.course(cid);
		byte[] data = course == null ? null : store.pkg(course, name);
		if (data == null) {
			c.text(404, "not found");
		} else {
			c.file(data, name.endsWith(".png") ? "image/png" : "application/zip", store.modified(course));
		}
	}

	void get(String pattern, Handler h) {
		routes.add(new Route("GET", pattern, h));
	}

	void post(String pattern, Handler h) {
		routes.add(new Route("POST", pattern, h));
	}

	void put(String pattern, Handler h) {
		routes.add(new Route("PUT", pattern, h));
	}

	void delete(String pattern, Handler h) {
		routes.add(new Route("DELETE", pattern, h));
	}

	/** Segments of a path; empty ones ("//", a trailing "/") are dropped. */
	private static String[] split(String path) {
		return Arrays.stream(path.split("/")).filter(p -> !p.isEmpty()).toArray(String[]::new);
	}

	/** Picks the matching route of the request's method (HEAD runs GET routes), literal segments before variables. */
	private void dispatch(HttpExchange ex) throws IOException {
		try {
			Call c = new Call(ex);
			String[] path = split(ex.getRequestURI().getPath());
			String method = ex.getRequestMethod().equals("HEAD") ? "GET" : ex.getRequestMethod();
			Route best = null;
			boolean otherMethod = false;
			for (Route r : routes) {
				if (r.matches(path)) {
					otherMethod |= !r.method.equals(method);
					if (r.method.equals(method) && (best == null || r.rank.compareTo(best.rank) < 0)) {
						best = r;
					}
				}
			}
			if (best == null) {
				c.text(otherMethod ? 405 : 404, otherMethod ? "method not allowed" : "not found");
				return;
			}
			for (int i = 0; i < path.length; i++) {
				if (best.parts[i].startsWith("{")) {
					c.vars.put(best.parts[i].substring(1, best.parts[i].length() - 1), path[i]);
				}
			}
			try {
				best.handler.handle(c);
			} catch (NumberFormatException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
				// a path value or body the route can't read (e.g. "null" for an id, bad JSON)
				c.text(400, String.valueOf(e));
			} catch (Exception e) {
				c.text(500, String.valueOf(e));
			}
		} catch (IOException e) {
			// the client went away or the answer was already under way
		} finally {
			ex.close();
		}
	}
}
