// Stand-in for the app's backend server: the web pages that the app opens on it (homework, exams, joining a class,
// activating a course with a card), served from <data>/pages/ with their file time as Last-Modified (which the web
// host's reload check compares).
package backend;

import java.io.File;
import java.nio.file.Files;

final class WebRoutes {
	private WebRoutes() {
	}

	static void add(BackendServer b) {
		File pages = new File(System.getProperty("backend.data", "stubs/backend/data"), "pages");
		BackendServer.Handler serve = c -> {
			File page = new File(pages, c.var("page"));
			if (page.isFile()) {
				c.file(Files.readAllBytes(page.toPath()), "text/html; charset=utf-8", page.lastModified());
			} else {
				c.text(404, "not found");
			}
		};
		b.get("/static/view/pagestu/{page}", serve);
		b.get("/views/jsp/{page}", serve);
	}
}
