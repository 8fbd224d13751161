// Stand-in for the SMS service the backend sends verification codes through: it sends nothing and keeps the last
// code sent to each phone, where a test (playing the phone's owner) can read it.
package backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SmsGateway {
	private static final Map<String, String> LAST = new ConcurrentHashMap<>();

	private SmsGateway() {
	}

	static void send(String phone, String code) {
		LAST.put(phone, code);
	}

	/** The last code sent to the phone, or null. */
	public static String lastCode(String phone) {
		return LAST.get(phone);
	}
}
