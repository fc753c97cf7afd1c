// Stand-in for the app's server, not the real one: one request. Test code only (stubs/server).
package standin;

import org.json.JSONObject;

import standin.Store.Account;

/**
 * Stand-in for the app's server, not the real one: one request to the stand-in server, the JSON
 * object of its form field "req". A missing key reads as "". The user comes from uid, userid or id
 * (in that order; bodies that use "id" for a deal or brand name the user key), the token from
 * token or toekn.
 */
final class Req {
	final Store st;
	final String endpoint;
	final JSONObject j;

	Req(Store st, String endpoint, JSONObject j) {
		this.st = st;
		this.endpoint = endpoint;
		this.j = j;
	}

	String s(String k) {
		Object v = j.opt(k);
		return v == null || v == JSONObject.NULL ? "" : String.valueOf(v).trim();
	}

	boolean has(String k) { return j.has(k); }

	private static final String[] USER_KEYS = {"uid", "userid", "id"};

	String uid(String... keys) {
		for (String k : keys.length == 0 ? USER_KEYS : keys) if (!s(k).isEmpty()) return s(k);
		return "";
	}

	/** The signed-in user; a missing user, an unknown one or a wrong token answers "invalid". */
	Account user(String... keys) {
		Account a = userOpt(keys);
		if (a == null) throw new StandInServer.Invalid();
		return a;
	}

	/** The user if the request carries one (null for a guest); an unknown user or a wrong token answers
	 *  "invalid". A body without a token key (a few methods send none) is taken on its user id. */
	Account userOpt(String... keys) {
		String id = uid(keys);
		if (id.isEmpty() || id.equals("0") || id.equals("null")) return null;
		Account a = st.accounts.get(id);
		boolean carriesToken = j.has("token") || j.has("toekn");
		String token = !s("token").isEmpty() ? s("token") : s("toekn");
		if (a == null || !a.active || (carriesToken && !token.equals(a.token))) throw new StandInServer.Invalid();
		return a;
	}
}
