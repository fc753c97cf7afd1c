// Stand-in for the app's server, not the real one: account, address, notification and lead endpoints. Test code only (stubs/server).
package standin;

import static standin.Store.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Store.Account;

/**
 * Stand-in for the app's server, not the real one: accounts (signup, OTPs, login, passwords, mobile
 * change, language), addresses, notifications, help lines, referrals, leads and ask-expert questions.
 */
final class AccountApi {
	private final Store st;

	AccountApi(Store st) { this.st = st; }

	void register(Map<String, StandInServer.Api> m) {
		m.put("signup", this::signup);
		m.put("signupAB", this::signupAB);
		m.put("login", this::login);
		m.put("checkMobile", r -> o("status", "success", "registered", active(st.byMobile(r.s("mobile"))) ? "1" : "0"));
		m.put("forgotOtp", this::forgotOtp);
		m.put("sendOTPAquaBrahma", this::sendOtp);
		m.put("social_rsend_otp", this::sendOtp);
		m.put("getOtpCall", this::otpCall);
		m.put("social_otp_auth", this::socialOtpAuth);
		m.put("verifyOtp", this::verifyOtp);
		m.put("resetpass", this::resetpass);
		m.put("changePwd", this::changePwd);
		m.put("changeMobile", this::changeMobile);
		m.put("updateMobile", this::updateMobile);
		m.put("saveLanguage", this::saveLanguage);
		m.put("cart_count", r -> o("status", "success", "cart_count", r.user().cart.rows.size()));
		m.put("referAndEarn", this::referAndEarn);
		m.put("shareAppurl", this::shareAppurl);
		m.put("checkRegRefAcPromo", r -> st.settings.optString("referral_promo").equals("1") ? "available" : "not_available");
		m.put("getCustomerSupportDetails", this::support);
		m.put("saveAdd", this::saveAdd);
		m.put("updateAdd", this::updateAdd);
		m.put("getState", this::getState);
		m.put("getCity", this::getCity);
		m.put("getpnotifications", this::notifications);
		m.put("clearNotif", this::clearNotif);
		m.put("deleteNotif", this::deleteNotif);
		m.put("deleteAllNotifications", r -> { r.user().notifications.clear(); return o("status", "success"); });
		m.put("editdate_reqNotif_count", r -> o("status", "success", "count", unread(r.user())));
		m.put("trackSellerLead", this::sellerLead);
		m.put("saveCouponLead", r -> lead(r, "coupon"));
		m.put("trackUserLead", r -> lead(r, "user"));
		m.put("askExpertOptions", r -> { r.user(); JSONObject e = st.cat.optJSONObject("expert");
			return o("status", "success", "cities", e.optJSONArray("cities"), "choices", e.optJSONArray("choices")); });
		m.put("productQueries", r -> { r.user(); JSONObject e = st.cat.optJSONObject("expert");
			return o("status", "success", "queries", e.optJSONArray("queries"), "options", e.optJSONArray("options")); });
		m.put("askExpert", this::askExpert);
	}

	// ---- signup, OTP, login ----

	private static boolean active(Account a) { return a != null && a.active; }

	private static boolean mobileOk(String m) { return m.matches("\\d{10}"); }

	private static String pwd(Account a) {
		try {
			byte[] h = MessageDigest.getInstance("SHA-256").digest((a.mobile + ":" + a.password).getBytes(StandardCharsets.UTF_8));
			return String.format("%064x", new BigInteger(1, h)).substring(0, 16);
		} catch (Exception e) {
			return "";
		}
	}

	private static JSONObject entry(Account a) {
		return o("id", a.id, "token", a.token, "name", a.name, "email", a.email, "mobile", a.mobile);
	}

	private static JSONArray result(Account a) {
		JSONArray r = new JSONArray();
		if (a != null) r.put(entry(a));
		return r;
	}

	/** A new session: a fresh token, the device's push id and language. */
	private Account session(Account a, Req r) {
		a.token = st.token();
		if (!r.s("device_id").isEmpty()) a.pushId = r.s("device_id");
		if (!r.s("language").isEmpty()) a.language = r.s("language");
		return a;
	}

	/** A verified account becomes active: its aqua-cash welcome bonus, the referrer's bonus, welcome notes. */
	private void activate(Account a) {
		if (a.active) return;
		a.active = true;
		a.token = st.token();
		a.aquaCash += st.setting("signup_aqua_cash");
		Account ref = byCode(a.referredBy);
		if (ref != null) {
			ref.earnings += st.setting("referral_bonus");
			ref.aquaCash += st.setting("referral_bonus");
		}
		st.notify(a, "welcome", Map.of("name", a.name), null);
	}

	private Account byCode(String code) {
		for (Account a : st.accounts.values()) if (!code.isEmpty() && a.code.equalsIgnoreCase(code)) return a;
		return null;
	}

	private Account newAccount(String mobile) {
		Account a = new Account();
		a.id = st.next();
		a.mobile = mobile;
		a.code = "AQ" + a.id;
		st.accounts.put(a.id, a);
		return a;
	}

	private boolean otpOk(String mobile, String otp) {
		if (otp.isEmpty() || !otp.equals(st.otps.get(mobile))) return false;
		st.otps.remove(mobile);
		st.verified.add(mobile);
		return true;
	}

	private Object signup(Req r) {
		String name = r.s("name"), mobile = r.s("mobile"), email = r.s("email"), password = r.s("password"), ref = r.s("referral");
		Account a = st.byMobile(mobile);
		if (!mobileOk(mobile)) return o("status", "Enter a valid 10-digit mobile number", "message", "Invalid mobile number", "pwd", "");
		if (active(a)) return o("status", "This mobile number is already registered", "message", "Please log in", "pwd", "");
		if (name.isEmpty()) return o("status", "Enter your name", "message", "Name is required", "pwd", "");
		if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return o("status", "error", "message", "Enter a valid email address", "pwd", "");
		for (Account x : st.accounts.values())
			if (x.active && !email.isEmpty() && x.email.equalsIgnoreCase(email))
				return o("status", "error", "message", "This email is already registered", "pwd", "");
		if (password.length() < 4) return o("status", "Password must have at least 4 characters", "message", "Password too short", "pwd", "");
		if (!ref.isEmpty() && byCode(ref) == null) return o("status", "referror", "message", "Unknown referral code", "pwd", "");
		if (a == null) a = newAccount(mobile);
		a.name = name;
		a.email = email;
		a.password = password;
		a.referredBy = ref;
		a.pushId = r.s("device");
		if (!r.s("language").isEmpty()) a.language = r.s("language");
		st.otp(mobile);
		return o("status", "success", "message", "An OTP has been sent to " + mobile, "pwd", pwd(a));
	}

	private Object signupAB(Req r) {
		String mobile = r.s("mobile"), password = r.s("password");
		Account a = st.byMobile(mobile);
		if (password.isEmpty()) {
			if (a == null) return o("flag", "0", "page", "signup", "pwd", "", "status", "new");
			if (a.active) return o("flag", "1", "page", "login", "pwd", "", "status", "registered");
			return o("flag", "1", "page", "otp", "pwd", pwd(a), "status", "pending");
		}
		if (!active(a)) return o("status", "Mobile number is not registerd with us", "result", new JSONArray(), "message", "Please sign up first");
		if (!password.equals(a.password)) return o("status", "Invalid password", "result", new JSONArray(), "message", "Invalid password");
		return o("status", "success", "result", result(session(a, r)), "message", "Welcome back, " + a.name);
	}

	private Object login(Req r) {
		String mobile = r.s("mobile");
		Account a = st.byMobile(mobile);
		if (!active(a)) return o("status", "fail", "mobile", mobile, "result", new JSONArray());
		if (!r.s("password").equals(a.password)) return o("status", "Invalid password", "mobile", mobile, "result", new JSONArray());
		return o("status", "success", "mobile", mobile, "result", result(session(a, r)));
	}

	private Object forgotOtp(Req r) {
		String mobile = r.s("mobile");
		if (!active(st.byMobile(mobile))) return o("status", "fail", "mobile", mobile);
		st.otp(mobile);
		return o("status", "success", "mobile", mobile);
	}

	private Object sendOtp(Req r) {
		String mobile = r.s("mobile");
		if (!mobileOk(mobile)) return o("status", "fail", "message", "Invalid mobile number");
		st.otp(mobile);
		return o("status", "success", "message", "OTP sent");
	}

	private Object otpCall(Req r) {
		String mobile = r.s("mobile");
		if (!mobileOk(mobile)) return o("status", "fail");
		String otp = st.otps.get(mobile);
		if (otp == null) st.otp(mobile);
		else System.out.println("[stand-in call] OTP for " + mobile + " read out: " + otp);
		return o("status", "success");
	}

	private Object socialOtpAuth(Req r) {
		String mobile = r.s("mobile");
		if (!otpOk(mobile, r.s("otp"))) return o("status", "fail", "result", new JSONArray(), "message", "Invalid OTP");
		st.verified.remove(mobile);
		Account a = st.byMobile(mobile);
		if (a == null) {
			a = newAccount(mobile);
			a.name = "Farmer " + mobile.substring(Math.max(0, mobile.length() - 4));
		}
		activate(a);
		return o("status", "success", "result", result(session(a, r)), "message", "Verified");
	}

	private Object verifyOtp(Req r) {
		String mobile = r.s("mobile");
		if (!otpOk(mobile, r.s("otp"))) return o("status", "fail", "message", "Invalid OTP", "result", new JSONArray());
		Account a = st.byMobile(mobile);
		if (a != null && !a.active) {
			activate(a);
			st.verified.remove(mobile); // a sign-up's OTP does not also allow a password reset
		}
		return o("status", "success", "message", "Verified", "result", result(a));
	}

	private Object resetpass(Req r) {
		String mobile = r.s("mobile"), password = r.s("password");
		Account a = st.byMobile(mobile);
		String err = !active(a) ? "Mobile number is not registered" : !st.verified.contains(mobile) ? "Verify the OTP sent to your mobile first"
				: password.length() < 4 ? "Password must have at least 4 characters" : null;
		if (err != null) return o("status", "fail", "message", err, "result", new JSONArray(), "cart", "0");
		st.verified.remove(mobile);
		a.password = password;
		a.token = st.token();
		return o("status", "success", "result", result(a), "cart", a.cart.rows.size());
	}

	private Object changePwd(Req r) {
		Account a = r.user();
		if (r.s("new_pwd").length() < 4) return o("status", "fail", "message", "Password must have at least 4 characters");
		a.password = r.s("new_pwd");
		return o("status", "success", "message", "Password changed");
	}

	private Object changeMobile(Req r) {
		Account a = r.user();
		String mobile = r.s("mobile");
		String err = !mobileOk(mobile) ? "Enter a valid 10-digit mobile number" : mobile.equals(a.mobile) ? "This is your current number"
				: st.byMobile(mobile) != null ? "This mobile number is already registered" : null;
		if (err != null) return o("status", "fail", "message", err);
		a.pendingMobile = mobile;
		st.otp(mobile);
		return o("status", "success", "message", "An OTP has been sent to " + mobile);
	}

	private Object updateMobile(Req r) {
		Account a = r.user();
		String mobile = r.s("mobile");
		if (mobile.isEmpty() || !mobile.equals(a.pendingMobile)) return o("status", "fail", "message", "Request the change of mobile first");
		if (!st.verified.remove(mobile)) return o("status", "fail", "message", "Verify the OTP sent to " + mobile + " first");
		a.mobile = mobile;
		a.pendingMobile = "";
		return o("status", "success", "message", "Mobile number updated");
	}

	private Object saveLanguage(Req r) {
		Account a = r.userOpt();
		String lang = r.s("language");
		if (lang.isEmpty()) return o("status", "fail", "phone1", "", "phone2", "");
		if (a != null) a.language = lang;
		JSONObject h = st.settings.optJSONObject("helplines");
		JSONArray p = h.optJSONArray(lang) != null ? h.optJSONArray(lang) : h.optJSONArray("en");
		return o("status", "success", "phone1", p.optString(0), "phone2", p.optString(1));
	}

	private Object referAndEarn(Req r) {
		Account a = r.user();
		return o("status", "success", "tot_amt", amt(a.earnings), "image", st.settings.optString("refer_image"), "code", a.code);
	}

	private Object shareAppurl(Req r) {
		Account a = r.userOpt();
		String code = a == null ? "" : " Use my code " + a.code + " when you sign up.";
		return o("status", "success", "share_data", "Buy shrimp seed, feed and pond care at the best prices." + code + " "
				+ st.settings.optString("app_link"));
	}

	static String amt(double d) { return d == Math.rint(d) ? String.valueOf((long) d) : money(d); }

	private Object support(Req r) {
		Account a = r.userOpt();
		JSONObject s = st.settings.optJSONObject("support");
		return o("email", s.optString("email"), "phone1", s.optString("phone1"), "phone2", s.optString("phone2"), "timings",
				s.optString("timings"), "user_email", a == null ? "" : a.email, "user_name", a == null ? "" : a.name,
				"zendesk_flag", s.optString("zendesk_flag"), "wb_url", s.optString("wb_url"));
	}

	// ---- addresses ----

	private String addressError(Req r) {
		if (r.s("name").isEmpty()) return "Enter a name";
		if (!mobileOk(r.s("mobile"))) return "Enter a valid 10-digit mobile number";
		if (r.s("address").isEmpty()) return "Enter the address";
		if (r.s("state").isEmpty() || r.s("city").isEmpty()) return "Enter the state and city";
		if (!r.s("zip").matches("\\d{6}")) return "Enter a valid 6-digit pincode";
		return null;
	}

	private JSONObject address(Req r, String id) {
		String sid = "";
		for (JSONObject s : list(st.cat, "states")) if (s.optString("name").equalsIgnoreCase(r.s("state"))) sid = s.optString("id");
		return o("add_id", id, "name", r.s("name"), "address", r.s("address"), "state", r.s("state"), "city", r.s("city"),
				"mobile", r.s("mobile"), "zip", r.s("zip"), "sid", sid);
	}

	private Object saveAdd(Req r) {
		Account a = r.user();
		String err = addressError(r);
		if (err != null) return o("status", "fail", "message", err, "add_id", "", "address_change", "0");
		String id = st.next();
		a.addresses.put(id, address(r, id));
		a.zip = r.s("zip");
		return o("status", "success", "add_id", id, "address_change", "1");
	}

	private Object updateAdd(Req r) {
		Account a = r.user();
		String id = r.s("add_id"), err = a.addresses.containsKey(id) ? addressError(r) : "Unknown address";
		if (err != null) return o("status", "fail", "message", err);
		a.addresses.put(id, address(r, id));
		a.zip = r.s("zip");
		return o("status", "success", "message", "Address updated");
	}

	private Object getState(Req r) {
		String q = r.s("state").toLowerCase(Locale.ROOT);
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject s : list(st.cat, "states"))
			if (q.length() >= 2 && s.optString("name").toLowerCase(Locale.ROOT).contains(q)) out.add(o("id", s.optString("id"), "value", s.optString("name")));
		return o("states", arr(out));
	}

	private Object getCity(Req r) {
		String q = r.s("city").toLowerCase(Locale.ROOT), sid = r.s("sid");
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject s : list(st.cat, "states")) {
			if (!sid.isEmpty() && !sid.equals(s.optString("id"))) continue;
			JSONArray c = s.optJSONArray("cities");
			for (int i = 0; i < c.length(); i++)
				if (q.length() >= 2 && c.optString(i).toLowerCase(Locale.ROOT).contains(q))
					out.add(o("id", s.optString("id") + String.format("%02d", i + 1), "value", c.optString(i)));
		}
		return o("cities", arr(out));
	}

	// ---- notifications ----

	private static String unread(Account a) {
		int n = 0;
		for (JSONObject x : a.notifications) if (x.optString("read").equals("0")) n++;
		return String.valueOf(n);
	}

	private Object notifications(Req r) {
		JSONArray out = new JSONArray();
		for (JSONObject n : r.user().notifications) {
			JSONObject c = o();
			for (String k : new String[] {"id", "action_id", "action", "content", "date", "activity_class", "pid", "did", "type", "title"})
				put(c, k, n.optString(k));
			out.put(c);
		}
		return o("notifications", out);
	}

	private Object clearNotif(Req r) {
		Account a = r.user();
		for (JSONObject n : a.notifications) if (n.optString("id").equals(r.s("push_id"))) put(n, "read", "1");
		return o("count", unread(a));
	}

	private Object deleteNotif(Req r) {
		Account a = r.user();
		for (Iterator<JSONObject> i = a.notifications.iterator(); i.hasNext();)
			if (i.next().optString("id").equals(r.s("push_id"))) { i.remove(); return o("status", "success"); }
		return o("status", "fail");
	}

	// ---- leads and questions ----

	private JSONObject record(Req r, String kind) {
		Account a = r.userOpt();
		JSONObject l = o("kind", kind, "user", a == null ? "" : a.id, "at", time(System.currentTimeMillis()));
		for (Iterator<String> k = r.j.keys(); k.hasNext();) {
			String key = k.next();
			if (!key.equals("token") && !key.equals("toekn") && !key.equals("id") && !key.equals("uid")) put(l, key, r.s(key));
		}
		st.leads.add(l);
		return l;
	}

	private Object lead(Req r, String kind) {
		record(r, kind);
		return o("status", "success");
	}

	private Object sellerLead(Req r) {
		r.userOpt();
		if (r.s("name").isEmpty() || !mobileOk(r.s("mobile"))) return o("status", "fail", "message", "Enter your name and a valid mobile number");
		record(r, "seller");
		return o("status", "success", "message", "Thank you, " + r.s("name") + ". The seller will call you soon.");
	}

	private Object askExpert(Req r) {
		Account a = r.user();
		String choice = !r.s("selected_que").isEmpty() ? r.s("selected_que") : r.s("selectedQue");
		if (choice.isEmpty() || r.s("time").isEmpty()) return o("status", "fail", "message", "Choose an option first");
		JSONObject q = record(r, "ask_expert");
		put(q, "selected_que", choice);
		a.questions.add(q);
		return o("status", "success", "message", "Thank you. An expert will call you at " + a.mobile + " soon.");
	}
}
