// Stand-in for the app's backend server: the store catalogue (subjects and their courses, seeded from <data>/store.json,
// the courses being the Store's), course orders, and course cards (seeded there too) that the card page activates. The
// payment page is a billing service: its stand-in keeps each order unpaid, so an order never grants the course.
package backend;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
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

	/** A card grants its course for its days to the first user who activates it (userID, 0 while unused). */
	static final class Card {
		int courseID, days, userID;
		String number;
	}

	List<Subject> subjects = new ArrayList<>();
	List<Card> cards = new ArrayList<>();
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
		// the card page's post, body {"card"} with the user's token
		b.post("/card/activate", c -> c.json(r.activate(s, s.user(c), c.jsonBody().getAsJsonObject().get("card").getAsString())));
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

	/** Buys the card's course for the user until its days from today are up, once; an unknown or used card is refused. */
	private Map<String, Object> activate(Store s, Store.User u, String number) {
		Card card = cards.stream().filter(x -> x.number.equals(number.trim())).findFirst().orElse(null);
		if (u == null || card == null || card.userID != 0) {
			return Store.map("success", false, "err_msg", u == null ? "请先登录" : card == null ? "卡号不存在" : "该卡已被使用");
		}
		card.userID = u.userID;
		Store.Purchase p = s.purchases.stream().filter(x -> x.userID == u.userID && x.courseID == card.courseID).findFirst().orElse(null);
		if (p == null) {
			p = new Store.Purchase();
			p.userID = u.userID;
			p.courseID = card.courseID;
			s.purchases.add(p);
		}
		p.bought = true;
		p.limit = LocalDate.now().plusDays(card.days).toString();
		return Store.map("success", true, "courseID", card.courseID);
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
