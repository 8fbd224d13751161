// Stand-in for the app's backend server: the question-bank training service (LEI_HOST/lei/user/autoTraining.do) with
// its question bank, seeded from <data>/questions.json, and the answers the users send (the ranking is computed from
// them). The scopes pick from all questions, those the user has not answered yet, or those answered wrongly.
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class QuestionRoutes {
	static final class Tag {
		int tagID;
		String tagTitle, rule;
	}

	static final class Type {
		int tagTypeID;
		String typeTitle;
	}

	static final class Item {
		String title;
	}

	/** tagID: its category; hardLevel 1..3. A question with childQuestions is answered by its children. */
	static final class Question {
		int questionID, tagID, type, hardLevel;
		String title, conent, correctAnswer, correctReply;
		List<Item> choiceItems;
		List<Question> childQuestions = new ArrayList<>();
	}

	static final class Answer {
		int userID, questionID;
		boolean correct;
	}

	List<Tag> scopes, categories;
	List<Type> types;
	List<Question> questions;
	final transient List<Answer> answers = new ArrayList<>();

	static void add(BackendServer b) {
		QuestionRoutes q = b.store.read("questions.json", QuestionRoutes.class);
		b.get("/lei/user/autoTraining.do", c -> q.get(c, b.store));
		b.post("/lei/user/autoTraining.do", q::post);
	}

	private void get(Call c, Store s) throws IOException {
		String op = c.query.get("operation");
		if ("getTags".equals(op)) {
			c.json(tags(Integer.parseInt(c.query.get("level")), c.query.get("questionTagID")));
		} else if ("getRanking".equals(op)) {
			c.json(ranking(s, Integer.parseInt(c.query.get("orgID")), Integer.parseInt(c.query.get("userID"))));
		} else {
			c.text(400, "unknown operation " + op);
		}
	}

	private void post(Call c) throws IOException {
		String op = c.query.get("operation");
		if ("getQuestions".equals(op)) {
			c.json(questions(form(c.text())));
		} else if ("saveAnswer".equals(op)) {
			String text = c.text();
			saveAnswers(JsonParser.parseString(text.substring(text.indexOf('=') + 1)).getAsJsonObject());
			c.json(Store.map("result", "success"));
		} else {
			c.text(400, "unknown operation " + op);
		}
	}

	/** Level 1 the scopes, 3 the categories, 2 the question types that occur in the category questionTagID. */
	private List<Map<String, Object>> tags(int level, String category) {
		if (level == 2) {
			int cat = Integer.parseInt(category);
			return types.stream().filter(t -> questions.stream().anyMatch(q -> q.tagID == cat && q.type == t.tagTypeID))
					.map(t -> Store.map("tagTypeID", t.tagTypeID, "typeTitle", t.typeTitle)).collect(Collectors.toList());
		}
		return (level == 1 ? scopes : categories).stream().map(t -> Store.map("tagID", t.tagID, "tagTitle", t.tagTitle))
				.collect(Collectors.toList());
	}

	/** Up to count questions of the category, of the listed types and levels (-1: any), in the scope, in bank order. */
	private List<Question> questions(Map<String, String> p) {
		int uid = Integer.parseInt(p.get("userID")), cat = Integer.parseInt(p.get("questionTagID"));
		List<String> typeIDs = Arrays.asList(p.get("questionTypeIDs").split(",")), levels = Arrays.asList(p.get("hardLevel").split(","));
		String rule = scopes.stream().filter(t -> String.valueOf(t.tagID).equals(p.get("scopeID"))).map(t -> t.rule).findFirst().orElse("all");
		Predicate<Question> inScope = q -> {
			List<Answer> mine = answers.stream().filter(a -> a.userID == uid && answers(q, a.questionID)).collect(Collectors.toList());
			return rule.equals("new") ? mine.isEmpty() : !rule.equals("wrong") || mine.stream().anyMatch(a -> !a.correct);
		};
		return questions.stream().filter(q -> q.tagID == cat && (typeIDs.contains("-1") || typeIDs.contains(String.valueOf(q.type)))
				&& (levels.contains("-1") || levels.contains(String.valueOf(q.hardLevel))) && inScope.test(q))
				.limit(Integer.parseInt(p.get("count"))).collect(Collectors.toList());
	}

	private static boolean answers(Question q, int questionID) {
		return q.questionID == questionID || q.childQuestions.stream().anyMatch(c -> c.questionID == questionID);
	}

	/** Each answer is marked right when it matches the bank's answer (the one sent when the bank lacks the question). */
	private void saveAnswers(JsonObject record) {
		int uid = record.get("userID").getAsInt();
		record.getAsJsonArray("answerQuestions").forEach(e -> {
			JsonObject o = e.getAsJsonObject();
			Answer a = new Answer();
			a.userID = uid;
			a.questionID = o.get("questionID").getAsInt();
			String right = questions.stream().flatMap(q -> q.childQuestions.isEmpty() ? java.util.stream.Stream.of(q) : q.childQuestions.stream())
					.filter(q -> q.questionID == a.questionID).map(q -> q.correctAnswer).findFirst()
					.orElse(o.has("rightAnswer") ? o.get("rightAnswer").getAsString() : null);
			a.correct = right != null && o.has("myAnswer") && right.trim().equalsIgnoreCase(o.get("myAnswer").getAsString().trim());
			answers.add(a);
		});
	}

	/**
	 * The user's place among the organisation's students by number of answers and by share of right answers (1 = most;
	 * equal values share a place), and the number of students ranked.
	 */
	private Map<String, Object> ranking(Store s, int org, int uid) {
		List<Integer> students = s.users.stream().filter(u -> u.orgID == org && u.role == 9).map(u -> u.userID).collect(Collectors.toList());
		Map<Integer, long[]> counts = new HashMap<>();
		students.forEach(id -> counts.put(id, new long[2]));
		answers.stream().filter(a -> counts.containsKey(a.userID)).forEach(a -> {
			counts.get(a.userID)[0]++;
			counts.get(a.userID)[1] += a.correct ? 1 : 0;
		});
		long[] mine = counts.getOrDefault(uid, new long[2]);
		double myShare = mine[0] == 0 ? 0 : (double) mine[1] / mine[0];
		long countRank = 1 + counts.values().stream().filter(c -> c[0] > mine[0]).count();
		long correctRank = 1 + counts.values().stream().filter(c -> (c[0] == 0 ? 0 : (double) c[1] / c[0]) > myShare).count();
		return Store.map("countRanking", countRank, "countRankingSize", students.size(), "correctRanking", correctRank,
				"correctRankingSize", students.size());
	}

	private static Map<String, String> form(String body) {
		Map<String, String> m = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			m.put(pair.substring(0, Math.max(eq, 0)), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}
}
