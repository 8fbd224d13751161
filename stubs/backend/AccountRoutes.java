// Stand-in for the app's backend server: the account routes (password, profile, phone bound by an SMS code) and the
// feeds routes (feedback sent, and the user's thread read back), see notes/api.md §1.3-1.5, §10.1. Codes waiting for
// their check and the feedback received are kept here, per server.
package backend;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AccountRoutes {
	private AccountRoutes() {
	}

	static void add(BackendServer b) {
		Store s = b.store;
		Map<String, String> codes = new HashMap<>();
		List<JsonObject> feedback = new ArrayList<>();
		SecureRandom random = new SecureRandom();
		// a wrong old password is refused with a 4xx: a done change answers {"message":"success"}, which the app checks
		b.get("/auth/updateUserPassword/{old}/{new}/{uid}", c -> {
			Store.User u = s.user(c.intVar("uid"));
			if (u == null || !u.password.equalsIgnoreCase(c.var("old"))) {
				c.text(403, "原密码错误");
				return;
			}
			u.password = c.var("new").toLowerCase();
			c.json(Store.map("message", "success"));
		});
		b.post("/auth/user", c -> {
			JsonObject p = c.jsonBody().getAsJsonObject();
			Store.User u = s.user(p.get("userID").getAsInt());
			if (u == null) {
				c.json(Store.map("status", "fail", "detail", "用户不存在"));
				return;
			}
			u.name = p.get("name").getAsString();
			u.studentID = p.get("studentID").getAsString();
			u.email = p.get("email").getAsString();
			u.telphone = p.get("telephone").getAsString();
			u.sex = p.get("sex").getAsInt();
			c.json(Store.map("status", "success", "detail", "修改成功"));
		});
		// usable: no account has the number yet
		b.get("/auth/checkCellphone", c -> c.json(Store.map("effective",
				s.users.stream().noneMatch(u -> c.query.get("cellphone").equals(u.telphone)))));
		b.get("/auth/generateSMSVerificationCode", c -> {
			String phone = c.query.get("cellphone"), code = String.format("%06d", random.nextInt(1000000));
			codes.put(phone, code);
			SmsGateway.send(phone, code);
			c.json(Store.map("success", true));
		});
		b.get("/auth/checkSMSVerificationCode", c -> {
			String phone = c.query.get("cellphone");
			Store.User u = s.user(Integer.parseInt(c.query.get("userId")));
			if (u == null || !c.query.get("code").equals(codes.get(phone))) {
				c.json(Store.map("effective", "验证码错误"));
				return;
			}
			codes.remove(phone);
			u.telphone = phone;
			c.json(Store.map("effective", "OK"));
		});
		b.post("/feeds/feedback", c -> {
			JsonObject f = c.jsonBody().getAsJsonObject(), entry = new JsonObject();
			entry.addProperty("userid", f.get("userid").getAsString());
			entry.addProperty("dateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			entry.add("feedbackContent", f.get("content"));
			feedback.add(entry);
			c.json(Store.map("result", "success"));
		});
		// the user's thread (activity/FeedbackDetail), or only the entry sent at the given time
		b.get("/feeds/feedback", c -> {
			String time = c.query.get("time");
			List<JsonObject> thread = new ArrayList<>();
			for (JsonObject f : feedback) {
				if (f.get("userid").getAsString().equals(c.query.get("userid"))
						&& (time == null || time.equals(f.get("dateTime").getAsString()))) {
					thread.add(f);
				}
			}
			c.json(thread);
		});
	}
}
