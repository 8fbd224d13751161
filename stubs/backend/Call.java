// Stand-in for the app's backend server: one HTTP request (path variables, query, raw body) and its answer
// (JSON, text, or file bytes with HEAD, Range and Last-Modified).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Call {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	final HttpExchange ex;
	final Map<String, String> vars = new HashMap<>();
	final Map<String, String> query = new HashMap<>();
	final byte[] body;

	Call(HttpExchange ex) throws IOException {
		this.ex = ex;
		body = ex.getRequestBody().readAllBytes();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			for (String pair : q.split("&")) {
				int eq = pair.indexOf('=');
				query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** This server as the caller reached it, e.g. "http://127.0.0.1:8080": the base of the links it hands out. */
	String base() {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host != null ? "http://" + host : "http://127.0.0.1:" + ex.getLocalAddress().getPort();
	}

	String var(String name) {
		return vars.get(name);
	}

	int intVar(String name) {
		return Integer.parseInt(vars.get(name));
	}

	String text() {
		return new String(body, StandardCharsets.UTF_8);
	}

	JsonElement jsonBody() {
		return JsonParser.parseString(text());
	}

	/** Answers 200 with o as JSON. POST answers are URL-decoded by the app, so '%' and '+' are escaped there. */
	void json(Object o) throws IOException {
		String s = GSON.toJson(o);
		if (ex.getRequestMethod().equals("POST")) {
			s = s.replace("%", "%25").replace("+", "%2B");
		}
		send(200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	void text(int status, String s) throws IOException {
		send(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	void send(int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
	}

	/** Answers a file: 200 whole, 206 for a satisfiable Range (end clamped), 416 otherwise; HEAD sends headers only. */
	void file(byte[] data, String type, long modified) throws IOException {
		Headers h = ex.getResponseHeaders();
		h.set("Content-Type", type);
		h.set("Accept-Ranges", "bytes");
		h.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(modified).atOffset(ZoneOffset.UTC)));
		long from = 0, to = data.length - 1;
		int status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
			if (m.group(1).isEmpty()) {
				from = Math.max(0, data.length - Long.parseLong(m.group(2)));
			} else {
				from = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty()) {
					to = Math.min(to, Long.parseLong(m.group(2)));
				}
			}
			if (from >= data.length || from > to) {
				h.set("Content-Range", "bytes */" + data.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			status = 206;
			h.set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		}
		int len = (int) (to - from + 1);
		if (ex.getRequestMethod().equals("HEAD")) {
			h.set("Content-Length", String.valueOf(len));
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, len == 0 ? -1 : len);
		ex.getResponseBody().write(data, (int) from, len);
	}
}
