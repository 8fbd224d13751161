// Stand-in for the app's backend server: the store catalogue (subjects and their courses, seeded from <data>/store.json,
// the courses being the Store's) and course orders. The payment page is a billing service: its stand-in keeps each
// order unpaid, so an order never grants the course.
package backend;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class StoreRoutes {
	static final class Subject {
		int id;
		String name;
		List<Integer> courses = new ArrayList<>();
	}

	static final class Order {
		int id, userID, courseID;
	}

	List<Subject> subjects = new ArrayList<>();
	final transient List<Order> orders = new ArrayList<>();

	static void add(BackendServer b) {
		Store s = b.store;
		StoreRoutes r;
		try (Reader in = Files.newBufferedReader(new File(s.dir, "store.json").toPath(), StandardCharsets.UTF_8)) {
			r = Call.GSON.fromJson(in, StoreRoutes.class);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		b.get("/course/timestamp", c -> c.json(Store.map("timestamp", Integer.toUnsignedString(Call.GSON.toJson(r.list(s, "")).hashCode()))));
		b.get("/course/list", c -> c.json(r.list(s, c.base())));
		// body {"userid", "courseid"}: an order of a course the user hasn't bought answers its payment page (https)
		b.post("/order", c -> {
			Map<?, ?> body = Call.GSON.fromJson(c.text(), Map.class);
			int uid = Integer.parseInt(String.valueOf(body.get("userid"))), cid = Integer.parseInt(String.valueOf(body.get("courseid")));
			boolean bought = s.purchases.stream().anyMatch(p -> p.userID == uid && p.courseID == cid && p.bought);
			if (s.user(uid) == null || s.course(String.valueOf(cid)) == null || bought) {
				c.text(200, "error");
				return;
			}
			Order o = new Order();
			o.id = r.orders.size() + 1;
			o.userID = uid;
			o.courseID = cid;
			r.orders.add(o);
			c.text(200, c.base().replaceFirst("^http:", "https:") + "/pay/" + o.id);
		});
		b.get("/pay/{order}", c -> {
			int id = c.intVar("order");
			if (id < 1 || id > r.orders.size()) {
				c.text(404, "no such order");
			} else {
				Store.Course course = s.course(String.valueOf(r.orders.get(id - 1).courseID));
				c.send(200, "text/html; charset=utf-8", ("<html><body><p>订单 " + id + "：" + course.title + "，￥" + course.price
						+ "</p><p>未支付</p></body></html>").getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	/** Subjects with their courses as the store lists them (no package link: a course's package comes with the purchase). */
	private List<Map<String, Object>> list(Store s, String base) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Subject sub : subjects) {
			List<Map<String, Object>> courses = new ArrayList<>();
			for (int id : sub.courses) {
				Store.Course c = s.course(String.valueOf(id));
				courses.add(Store.map("id", c.id, "title", c.title, "code", c.code, "description", c.description, "price", c.price,
						"link", null, "androidCover", c.files == null ? null : base + "/pkg/" + c.id + "/cover.png"));
			}
			list.add(Store.map("id", sub.id, "name", sub.name, "courses", courses));
		}
		return list;
	}
}
