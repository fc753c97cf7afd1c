// Stand-in for the app's server, not the real one: the catalogue and the per-user state. Test code only (stubs/server).
package standin;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, not the real one: the state of the stand-in server. It holds the
 * catalogue read from stubs/server/catalogue.json and the per-user state made by the app's own calls
 * (accounts, OTPs, carts, wishlist, addresses, bookings, payments, leads). Every access runs under
 * the server's lock.
 */
final class Store {
	static final long DAY = 24L * 3600 * 1000;
	final SecureRandom random = new SecureRandom();
	final String base;
	final JSONObject cat, settings;
	final Map<String, Deal> deals = new LinkedHashMap<>();          // deal id -> product or seed deal
	final Map<String, JSONObject> brands = new LinkedHashMap<>(), categories = new LinkedHashMap<>(),
			stores = new HashMap<>(), species = new LinkedHashMap<>(), coupons = new LinkedHashMap<>(),
			offers = new LinkedHashMap<>(), ads = new LinkedHashMap<>();
	final Map<String, Account> accounts = new LinkedHashMap<>();    // user id -> account
	final Map<String, String> otps = new HashMap<>();               // mobile -> last OTP sent
	final Set<String> verified = new HashSet<>();                   // mobiles whose OTP was just verified
	final Map<String, Booking> bookings = new LinkedHashMap<>();    // bid -> booking
	final Map<String, Payment> payments = new LinkedHashMap<>();    // pre_payment_id -> payment
	final Map<String, Set<String>> brandLikes = new HashMap<>();    // brand id -> user ids
	final Map<String, String[]> searches = new LinkedHashMap<>();   // search row id -> {user, item id, type}
	final List<JSONObject> leads = new ArrayList<>();
	private int seq = 1000;

	Store(String base, JSONObject cat) {
		this.base = base;
		this.cat = cat;
		this.settings = cat.optJSONObject("settings");
		for (JSONObject b : list(cat, "brands")) brands.put(b.optString("id"), b);
		for (JSONObject s : list(cat, "stores")) stores.put(s.optString("id"), s);
		for (JSONObject s : list(cat, "species")) species.put(s.optString("id"), s);
		for (JSONObject c : list(cat, "categories")) {
			categories.put(c.optString("id"), c);
			for (JSONObject s : list(c, "sub")) { put(s, "parent", c.optString("id")); categories.put(s.optString("id"), s); }
		}
		for (JSONObject c : list(cat, "coupons")) coupons.put(c.optString("code").toUpperCase(Locale.ROOT), c);
		for (JSONObject o : list(cat, "offers")) offers.put(o.optString("id"), o);
		for (JSONObject a : list(cat, "flash_ads")) ads.put(a.optString("ad_id"), a);
		for (JSONObject p : list(cat, "products")) deals.put(p.optString("deal_id"), new Deal(p, false));
		for (JSONObject s : list(cat, "seed_deals")) deals.put(s.optString("id"), new Deal(s, true));
	}

	/** A product deal (type "1") or a seed deal (type "0"), with the numbers the cart needs. */
	final class Deal {
		final JSONObject j;
		final boolean seed;
		final String id, pid, title, brand, image, owner;
		final double mrp, price;
		final long min, max;
		long available, views;

		Deal(JSONObject j, boolean seed) {
			this.j = j;
			this.seed = seed;
			id = seed ? j.optString("id") : j.optString("deal_id");
			pid = seed ? id : j.optString("pid");
			title = seed ? species.getOrDefault(j.optString("species"), new JSONObject()).optString("name") + " seed"
					: j.optString("title");
			brand = seed ? j.optString("hatchery") : brands.getOrDefault(j.optString("brand"), new JSONObject()).optString("name");
			JSONArray im = j.optJSONArray("images");
			image = im != null && im.length() > 0 ? im.optString(0) : "noImage.png";
			owner = seed ? j.optString("owner_id") : j.optString("store");
			mrp = num(seed ? j.optString("price") : j.optString("mrp"));
			price = num(seed ? j.optString("discount_price") : j.optString("price"));
			min = (long) num(j.optString("min_qty"));
			available = (long) num(j.optString(seed ? "available" : "max_qty"));
			max = seed ? Long.MAX_VALUE : available;
			views = (long) num(j.optString("views"));
		}

		String type() { return seed ? "0" : "1"; }
		String s(String k) { return j.optString(k); }
		JSONObject store() { return stores.getOrDefault(j.optString("store"), new JSONObject()); }
		long maxQty() { return seed ? available : max; }
		Date start() { return day(j.optInt("start")); }
		Date end() { return day(j.optInt("end")); }
		List<Integer> ints(String k) {
			List<Integer> r = new ArrayList<>();
			JSONArray a = j.optJSONArray(k);
			for (int i = 0; a != null && i < a.length(); i++) r.add(a.optInt(i));
			return r;
		}
	}

	/** An account; pending (inactive) from signup until its OTP is verified. */
	static final class Account {
		String id, name = "", mobile, email = "", password = "", token = "", language = "en", pushId = "",
				code = "", referredBy = "", zip = "0", pendingMobile = "", proPic = "";
		boolean active;
		double aquaCash, earnings;
		final Cart cart = new Cart(), quick = new Cart();
		final Map<String, String> wishlist = new LinkedHashMap<>();     // row id -> deal id
		final Map<String, JSONObject> addresses = new LinkedHashMap<>(); // add_id -> address
		final List<JSONObject> notifications = new ArrayList<>();
		final List<JSONObject> questions = new ArrayList<>();
		final Map<String, Integer> couponUses = new HashMap<>();
		final Set<String> closedAds = new HashSet<>();
		final List<JSONObject> appRatings = new ArrayList<>();
	}

	static final class Cart {
		final List<Row> rows = new ArrayList<>();
		String coupon = "";
		boolean useAc;
	}

	static final class Row {
		String id, deal, pl = "", sal = "", date = "";
		long qty;
	}

	/** One order: the content of a cart at checkout, with its amounts, status and payments. */
	static final class Booking {
		String bid, bookingId, orderId, user, type, mode, status, coupon = "", cancelReason = "", cancelledBy = "",
				rejectReason = "";
		JSONArray items = new JSONArray();
		JSONObject address = new JSONObject(), rating;
		long booked, canDate, deliverDate, pickup;
		double subTotal, discount, couponAmt, aquaCash, delivery, total, paid, refunded;
		boolean confirmed, shipPaid, remPaid;
		String seller = "", sellerId = "", vid = "";
		final List<String> log = new ArrayList<>();

		double due() { return Math.max(0, round(total - paid)); }
		boolean cancelled() { return status.equals("3") || status.equals("6"); }
	}

	/** A payment started through the gateway; unpaid until a test marks it paid. */
	static final class Payment {
		String id, bid, kind; // kind: order, rem_amt, shipping_amt
		double amount;
		boolean paid;
	}

	// ---- helpers ----

	synchronized String next() { return String.valueOf(++seq); }

	String otp(String mobile) {
		String otp = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
		otps.put(mobile, otp);
		verified.remove(mobile);
		System.out.println("[stand-in SMS] OTP for " + mobile + ": " + otp);
		return otp;
	}

	String token() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 32; i++) b.append("0123456789abcdef".charAt(random.nextInt(16)));
		return b.toString();
	}

	Account byMobile(String mobile) {
		for (Account a : accounts.values()) if (a.mobile.equals(mobile)) return a;
		return null;
	}

	Booking booking(String anyId) {
		if (anyId == null || anyId.isEmpty()) return null;
		Booking b = bookings.get(anyId);
		if (b != null) return b;
		for (Booking x : bookings.values())
			if (anyId.equalsIgnoreCase(x.bookingId) || anyId.equalsIgnoreCase(x.orderId)) return x;
		return null;
	}

	/** The payment a gateway result is about: by pre_payment_id, else the latest one of an order or booking. */
	Payment payment(String prePaymentId, String orderOrBooking) {
		Payment p = prePaymentId == null ? null : payments.get(prePaymentId);
		if (p != null) return p;
		Booking b = booking(orderOrBooking);
		for (Payment x : payments.values()) if (b != null && x.bid.equals(b.bid)) p = x;
		return p;
	}

	void notify(Account a, String event, Map<String, String> vars, String pid) {
		if (a == null) return;
		for (JSONObject t : list(cat, "notifications")) {
			if (!t.optString("event").equals(event)) continue;
			JSONObject n = new JSONObject();
			put(n, "id", next());
			put(n, "action_id", event);
			put(n, "action", fill(t.optString("action"), vars));
			put(n, "content", fill(t.optString("content"), vars));
			put(n, "date", time(System.currentTimeMillis()));
			put(n, "activity_class", t.optString("activity_class"));
			put(n, "pid", pid != null ? pid : t.optString("pid"));
			put(n, "did", t.optString("did"));
			put(n, "type", t.optString("type"));
			put(n, "title", t.optString("title"));
			put(n, "read", "0");
			put(n, "at", System.currentTimeMillis());
			a.notifications.add(0, n);
		}
	}

	static String fill(String s, Map<String, String> vars) {
		for (Map.Entry<String, String> e : vars.entrySet()) s = s.replace("{" + e.getKey() + "}", e.getValue());
		return s;
	}

	double setting(String k) { return num(settings.optString(k)); }

	// ---- static helpers ----

	static List<JSONObject> list(JSONObject o, String k) {
		List<JSONObject> r = new ArrayList<>();
		JSONArray a = o == null ? null : o.optJSONArray(k);
		for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) r.add(a.optJSONObject(i));
		return r;
	}

	static double num(String s) {
		try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0; }
	}

	static double round(double d) { return Math.round(d * 100) / 100.0; }

	static String money(double d) { return String.format(Locale.US, "%.2f", round(d)); }

	/** Local midnight, offset days from today. */
	static Date day(int offset) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, offset);
		return c.getTime();
	}

	static String date(long t) { return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(new Date(t)); }

	static String time(long t) { return t == 0 ? "" : new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.ENGLISH).format(new Date(t)); }

	static Date parseDate(String s) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
			f.setLenient(false);
			return f.parse(s.trim());
		} catch (Exception e) {
			return null;
		}
	}

	/** Puts a value; null becomes "" and a number its text, since the app reads flags and numbers as strings. */
	static JSONObject put(JSONObject o, String k, Object v) {
		try { o.put(k, v == null ? "" : v instanceof Number ? String.valueOf(v) : v); } catch (Exception e) { throw new IllegalStateException(e); }
		return o;
	}

	/** A JSON object from key/value pairs (values as put stores them). */
	static JSONObject o(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	static JSONArray arr(Iterable<?> items) {
		JSONArray a = new JSONArray();
		for (Object x : items) a.put(x);
		return a;
	}

	static Set<String> split(String csv) {
		Set<String> r = new LinkedHashSet<>();
		for (String s : csv.split(",")) if (!s.trim().isEmpty()) r.add(s.trim());
		return r;
	}

	/** Reads the one data file: the system property standin.catalogue, else stubs/server/catalogue.json found
	 *  from the working directory or from the compiled classes (target/test-classes). */
	static JSONObject loadCatalogue() throws Exception {
		List<File> tries = new ArrayList<>();
		String prop = System.getProperty("standin.catalogue");
		if (prop != null) tries.add(new File(prop));
		tries.add(new File("stubs/server/catalogue.json"));
		try {
			URI u = Store.class.getProtectionDomain().getCodeSource().getLocation().toURI();
			for (File d = new File(u); d != null; d = d.getParentFile()) tries.add(new File(d, "stubs/server/catalogue.json"));
		} catch (Exception ignored) {
		}
		for (File f : tries)
			if (f.isFile()) return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		throw new IllegalStateException("stand-in server: catalogue.json not found (tried " + tries + ")");
	}
}
