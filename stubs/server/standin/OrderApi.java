// Stand-in for the app's server, not the real one: cart, order, booking, payment and rating endpoints. Test code only (stubs/server).
package standin;

import static standin.AccountApi.amt;
import static standin.Store.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Store.Account;
import standin.Store.Deal;
import standin.Store.Booking;
import standin.Store.Payment;
import standin.Store.Cart;
import standin.Store.Row;

/**
 * Stand-in for the app's server, not the real one: carts (cart and quick-buy cart), coupons and aqua
 * cash, checkout into bookings, the booking lists and pages, cancel/confirm/reject/deliver, payments
 * (started here, paid only when a test marks them paid) and ratings.
 *
 * <p>Booking status codes, one set for every screen but the seed booking page (SEED_PAGE_STATUS): "1"
 * placed online and not paid yet, "0" placed (paid, or cash at pickup/delivery), "5" confirmed and on
 * its way, "2" delivered, "3" cancelled by the user, "6" rejected. Delivery charges are shown in the
 * cart summary but paid when the order ships (ship_payment_temp_process); the summary total leaves
 * them out. Seed is charged its shipment at checkout when the delivery pincode is not a free one.
 */
final class OrderApi {
	private static final List<String> ACTIVE = Arrays.asList("0", "4", "5", "7");
	/** The seed booking page (Booking_details) reads 1 as cancelled and 3 as failed: an unpaid online order. */
	private static final Map<String, String> SEED_PAGE_STATUS = Map.of("1", "3", "3", "1");
	private final Store st;

	OrderApi(Store st) { this.st = st; }

	void register(Map<String, StandInServer.Api> m) {
		m.put("addToCart", r -> addToCart(r, false));
		m.put("replaceCart", r -> addToCart(r, true));
		m.put("addToQCart", this::addToQuickCart);
		m.put("cartList", r -> cartList(r, false));
		m.put("quickCartList", r -> cartList(r, true));
		m.put("updateCart", this::updateCart);
		m.put("removeCartItem", this::removeCartItem);
		m.put("applyCoupon", this::applyCoupon);
		m.put("applyCheckoutOffers", this::applyCheckoutOffers);
		m.put("placeOrder", this::placeOrder);
		m.put("bookCartOnline", this::bookCartOnline);
		m.put("recap_cart", this::recapCart);
		m.put("getBookings", this::getBookings);
		m.put("Booking_details", r -> details(r, false));
		m.put("pro_booking_details", r -> details(r, true));
		m.put("booking_cancel", r -> cancel(r, "success"));
		m.put("product_booking_cancel", r -> cancel(r, "ok"));
		m.put("confirmOrder", this::confirmOrder);
		m.put("deliver_booking", this::deliver);
		m.put("rem_amt_temp_process", this::remainingPayment);
		m.put("ship_payment_temp_process", this::shippingPayment);
		m.put("getPaymentDetails", this::paymentDetails);
		m.put("paytmPayment", this::paytm);
		m.put("getRazorpayKeys", r -> { r.user(); JSONObject k = st.settings.optJSONObject("razorpay");
			return o("status", "success", "merchant_id", k.optString("merchant_id"), "key_id", k.optString("key_id"),
					"key_secret", k.optString("key_secret"), "paytm", k.optString("paytm"), "amazon", k.optString("amazon"),
					"invoice_mail", k.optString("invoice_mail")); });
		m.put("app_recom", this::appRating);
		m.put("pro_ratings", r -> rate(r, true));
		m.put("ratings", r -> rate(r, false));
		m.put("getpro_book_rating", r -> showRating(r, true));
		m.put("getrating", r -> showRating(r, false));
	}

	// ---- cart ----

	private static JSONObject cartReply(String status, String message, String flag, Cart c) {
		return o("status", status, "message", message, "cart_flag", flag, "count", c.rows.size());
	}

	/** Checks and fills a cart line for a deal: quantity within limits; for seed a PL size, salinity and
	 *  pickup date of the deal (absent or "0" values take the deal's first ones). Returns an error or null. */
	private String fillRow(Row row, Deal d, String qty, String pl, String sal, String date) {
		long q = (long) num(qty);
		row.qty = q <= 0 ? d.min : q;
		if (row.qty < d.min) return "The minimum quantity is " + d.min;
		if (row.qty > d.maxQty()) return "Only " + d.maxQty() + " available";
		if (!d.seed) { row.pl = row.sal = row.date = "0"; return null; }
		List<Integer> pls = d.ints("pl_sizes"), sals = d.ints("salinities");
		row.pl = pl.isEmpty() || pl.equals("0") ? String.valueOf(pls.get(0)) : pl;
		row.sal = sal.isEmpty() || sal.equals("0") && !sals.contains(0) ? String.valueOf(sals.get(0)) : sal;
		if (!pls.contains((int) num(row.pl)) || !row.pl.matches("\\d+")) return "Choose one of the PL sizes " + pls;
		if (!sals.contains((int) num(row.sal)) || !row.sal.matches("\\d+")) return "Choose one of the salinities " + sals;
		Date day = parseDate(date);
		if (day == null && (date.isEmpty() || date.equals("0"))) day = d.start();
		if (day == null || day.before(d.start()) || day.after(d.end()))
			return "Choose a pickup date from " + date(d.start().getTime()) + " to " + date(d.end().getTime());
		row.date = date(day.getTime());
		return null;
	}

	private Object addToCart(Req r, boolean replace) {
		Account a = r.user();
		Cart c = a.cart;
		Deal d = st.deals.get(r.s("deal_id"));
		if (d == null) return cartReply("fail", "This deal is no longer available", "1", c);
		Row old = null;
		for (Row x : c.rows) if (x.deal.equals(d.id)) old = x;
		if (!replace && old == null && !c.rows.isEmpty()) {
			Deal first = st.deals.get(c.rows.get(0).deal);
			if (first.seed != d.seed || d.seed && !first.owner.equals(d.owner))
				return cartReply("fail", first.seed != d.seed ? "Your cart has " + (first.seed ? "seed" : "products") + ". Replace it?"
						: "Your cart has seed from " + first.brand + ". Replace it?", "0", c);
		}
		Row row = new Row();
		String err = fillRow(row, d, r.s("quantity"), r.s("pl_size"), r.s("salinity"), r.s("pickup_date"));
		if (err != null) return cartReply("fail", err, "1", c);
		if (replace) { c.rows.clear(); c.coupon = ""; old = null; }
		row.id = old != null ? old.id : st.next();
		row.deal = d.id;
		if (old != null) c.rows.set(c.rows.indexOf(old), row); else c.rows.add(row);
		if (r.s("wishLst_flag").equals("1")) a.wishlist.remove(r.s("wishLst_id")); // moved from the wishlist
		return cartReply("success", old != null ? "Cart updated" : "Added to your cart", "1", c);
	}

	private Object addToQuickCart(Req r) {
		Account a = r.user();
		Deal d = st.deals.get(r.s("cart_id"));
		if (d == null || d.seed) return o("status", "fail", "message", "Quick buy is for product deals only");
		Row row = new Row();
		String err = fillRow(row, d, String.valueOf(Math.max((long) num(r.s("quantity")), d.min)), "0", "0", "0");
		if (err != null) return o("status", "fail", "message", err);
		row.id = st.next();
		row.deal = d.id;
		a.quick.rows.clear();
		a.quick.rows.add(row);
		a.quick.coupon = "";
		return o("status", "success", "message", d.title + " is ready for quick buy");
	}

	static boolean couponActive(JSONObject c) {
		long now = System.currentTimeMillis();
		return day(c.optInt("start")).getTime() <= now && now < day(c.optInt("end") + 1).getTime();
	}

	/** Amounts of a cart; drops a coupon that no longer applies. */
	private final class Sum {
		double sub, disc, coupon, ac, delivery, total;
		final JSONObject json;

		Sum(Account a, Cart c) {
			for (Row x : c.rows) {
				Deal d = st.deals.get(x.deal);
				sub += d.mrp * x.qty;
				disc += (d.mrp - d.price) * x.qty;
				if (!d.seed) delivery = Math.max(delivery, num(d.s("shipment")));
			}
			double net = sub - disc;
			if (net >= st.setting("free_ship_above")) delivery = 0;
			if (!c.coupon.isEmpty() && couponError(a, c, c.coupon) != null) c.coupon = "";
			if (!c.coupon.isEmpty()) {
				JSONObject cp = st.coupons.get(c.coupon);
				double v = num(cp.optString("value"));
				coupon = Math.min(net, cp.optString("value_type").equals("percent") ? Math.min(net * v / 100, num(cp.optString("max"))) : v);
			}
			if (c.useAc) ac = Math.max(0, Math.min(a.aquaCash, Math.min(net * st.setting("aqua_cash_max_percent") / 100, net - coupon)));
			total = round(net - coupon - ac);
			json = o("sub_total", money(sub), "discount", money(disc), "coupon_code", c.coupon, "coupon_amount", money(coupon),
					"aqua_cash", money(ac), "delivery", money(delivery), "total", money(total));
		}
	}

	private String couponError(Account a, Cart c, String code) {
		JSONObject cp = st.coupons.get(code.toUpperCase(Locale.ROOT));
		if (cp == null) return "Unknown coupon code";
		if (!couponActive(cp)) return "This coupon has expired";
		if (c.rows.isEmpty()) return "Your cart is empty";
		double net = 0;
		boolean seed = false;
		for (Row x : c.rows) { Deal d = st.deals.get(x.deal); net += d.price * x.qty; seed = d.seed; }
		String on = cp.optString("applied_on");
		if (on.equals("seed") && !seed || on.equals("product") && seed) return "This coupon is for " + cp.optString("applied_on_name");
		if (net < num(cp.optString("min_order"))) return "This coupon needs an order above Rs " + cp.optString("min_order");
		if (a.couponUses.getOrDefault(cp.optString("code").toUpperCase(Locale.ROOT), 0) >= num(cp.optString("per_user")))
			return "You have already used this coupon";
		return null;
	}

	private Cart cart(Account a, Req r) { return r.s("quick_buy").equals("1") ? a.quick : a.cart; }

	private Object cartList(Req r, boolean quick) {
		Account a = r.user();
		Cart c = quick ? a.quick : a.cart;
		Sum s = new Sum(a, c);
		List<JSONObject> items = new ArrayList<>();
		for (Row x : c.rows) {
			Deal d = st.deals.get(x.deal);
			items.add(o("cart_id", x.id, "deal_id", d.id, "pid", d.pid, "deal_type", d.type(), "title", d.title, "brand", d.brand,
					"image", d.image, "quantity", x.qty, "min_qty", d.min, "max_qty", d.maxQty(),
					"mrp", money(d.mrp), "price", money(d.price), "total", money(d.price * x.qty), "pl_size", x.pl, "salinity", x.sal,
					"pickup_date", x.date));
		}
		return o("status", "success", "count", c.rows.size(), "items", arr(items), "addresses", arr(a.addresses.values()),
				"summary", s.json, "aqua_cash_balance", money(a.aquaCash), "applied_coupon", c.coupon);
	}

	private Object updateCart(Req r) {
		Account a = r.user();
		for (Cart c : new Cart[] {a.cart, a.quick})
			for (Row x : c.rows) {
				if (!x.id.equals(r.s("cart_id"))) continue;
				Row row = new Row();
				String err = fillRow(row, st.deals.get(x.deal), r.s("quantity"), x.pl, x.sal, x.date);
				if (err != null) return o("status", "fail", "message", err, "count", c.rows.size());
				x.qty = row.qty;
				return o("status", "success", "message", "Quantity updated", "count", c.rows.size());
			}
		return o("status", "fail", "message", "This item is no longer in your cart", "count", a.cart.rows.size());
	}

	private Object removeCartItem(Req r) {
		Account a = r.user("uid");
		for (Cart c : new Cart[] {a.cart, a.quick})
			if (c.rows.removeIf(x -> x.id.equals(r.s("id"))))
				return o("status", "success", "message", "Removed from your cart", "count", c.rows.size());
		return o("status", "fail", "message", "This item is no longer in your cart", "count", a.cart.rows.size());
	}

	private Object applyCoupon(Req r) {
		Account a = r.user();
		Cart c = cart(a, r);
		c.useAc = r.s("apply_ac").equals("1");
		String code = r.s("coupon").toUpperCase(Locale.ROOT), err = couponError(a, c, code);
		if (err != null) return o("status", "error", "message", err, "summary", new Sum(a, c).json);
		c.coupon = code;
		Sum s = new Sum(a, c);
		return o("status", "success", "message", "Coupon " + code + " applied: you save Rs " + money(s.coupon), "summary", s.json);
	}

	private Object applyCheckoutOffers(Req r) {
		Account a = r.user();
		Cart c = cart(a, r);
		c.useAc = r.s("apply_ac").equals("1");
		String code = r.s("apply_coupon_code").toUpperCase(Locale.ROOT), msg = "Offers updated";
		if (!r.s("apply_coupon").equals("1")) c.coupon = "";
		else if (!code.isEmpty() && !code.equals(c.coupon)) {
			String err = couponError(a, c, code);
			if (err != null) return o("status", "error", "message", err, "summary", new Sum(a, c).json);
			c.coupon = code;
		}
		return o("status", "success", "message", msg, "summary", new Sum(a, c).json);
	}

	// ---- checkout ----

	private Object placeOrder(Req r) throws Exception {
		Account a = r.user();
		Cart c = cart(a, r);
		JSONObject addr = a.addresses.get(r.s("add_id"));
		String mode = r.s("mode"), code = r.s("code").toUpperCase(Locale.ROOT);
		String err = c.rows.isEmpty() ? "Your cart is empty" : addr == null ? "Choose a delivery address"
				: !mode.equals("0") && !mode.equals("1") ? "Choose a payment mode" : null;
		if (err == null && !code.isEmpty() && !code.equals(c.coupon)) {
			err = couponError(a, c, code);
			if (err == null) c.coupon = code;
		}
		for (Row x : c.rows) {
			Row check = new Row();
			String e = fillRow(check, st.deals.get(x.deal), String.valueOf(x.qty), x.pl, x.sal, x.date);
			if (err == null && e != null) err = st.deals.get(x.deal).title + ": " + e;
		}
		if (err != null) return o("status", "error", "message", err, "order_id", "", "book_type", "", "gateway_mode", "0", "pre_payment_id", "",
				"paid_amt", "0", "disclaimer_flag", "0", "disclaimer_txt", "");
		Sum s = new Sum(a, c);
		Booking b = new Booking();
		b.bid = st.next();
		b.bookingId = "TB" + b.bid;
		b.orderId = "ORD" + b.bid;
		b.user = a.id;
		b.mode = mode;
		b.booked = System.currentTimeMillis();
		b.address = new JSONObject(addr.toString());
		for (Row x : c.rows) {
			Deal d = st.deals.get(x.deal);
			b.type = d.type();
			b.seller = d.seed ? d.brand : d.store().optString("name");
			b.sellerId = d.owner;
			b.vid = d.seed ? d.s("vid") : d.owner;
			if (d.seed) { d.available -= x.qty; Date p = parseDate(x.date); b.pickup = p == null ? 0 : p.getTime(); }
			b.items.put(o("deal_id", d.id, "pid", d.pid, "title", d.title, "brand", d.brand, "specie", d.seed ? d.title : "",
					"quantity", x.qty, "plsize", x.pl, "salinity", x.sal, "pickup_date", x.date, "mrp", money(d.mrp),
					"price", money(d.price), "total_amount", money(d.price * x.qty), "image", d.image));
		}
		if (b.pickup == 0) b.pickup = b.booked + 3 * DAY;
		b.subTotal = s.sub;
		b.discount = s.disc;
		b.coupon = c.coupon;
		b.couponAmt = s.coupon;
		b.aquaCash = s.ac;
		b.delivery = s.delivery;
		// Seed ships to the delivery pincode at the deal's charge, unless checkFreeshipment finds the pincode free.
		for (Row x : c.rows) {
			Deal d = st.deals.get(x.deal);
			if (d.seed && !ShopApi.freeZip(d, b.address.optString("zip"))) b.delivery = num(d.s("shipment"));
		}
		b.total = s.total;
		b.status = mode.equals("1") && b.total > 0 ? "1" : "0";
		a.aquaCash -= s.ac;
		if (!c.coupon.isEmpty()) a.couponUses.merge(c.coupon, 1, Integer::sum);
		c.rows.clear();
		c.coupon = "";
		c.useAc = false;
		st.bookings.put(b.bid, b);
		b.log.add("Order placed on " + time(b.booked));
		st.notify(a, "order", Map.of("booking_id", b.bookingId, "amount", "Rs " + money(b.total)), b.bid);
		Payment p = b.status.equals("1") ? payment(b, "order", b.total) : null;
		JSONObject reply = o("status", "success", "message", "Order placed", "order_id", b.orderId, "book_type", b.type,
				"gateway_mode", p == null ? "0" : st.settings.optString("gateway_mode"), "pre_payment_id", p == null ? "" : p.id,
				"paid_amt", p == null ? "0" : money(p.amount), "disclaimer_flag", "1", "disclaimer_txt", st.settings.optString("disclaimer"));
		// The cash reply is also shown as the confirmation page (ConfirmationActivity "offline_response").
		JSONObject conf = confirmation(b);
		for (String k : new String[] {"book_id", "booking_date", "type", "success_msg", "thank_msg", "payment_details"}) put(reply, k, conf.opt(k));
		return reply;
	}

	private Payment payment(Booking b, String kind, double amount) {
		Payment p = new Payment();
		p.id = "PAY" + st.next();
		p.bid = b.bid;
		p.kind = kind;
		p.amount = round(amount);
		st.payments.put(p.id, p);
		b.log.add("Payment " + p.id + " of Rs " + money(p.amount) + " started");
		return p;
	}

	/** The billing service's confirmation that a payment was made. */
	static void settle(Store st, Payment p) {
		if (p.paid) return;
		p.paid = true;
		Booking b = st.bookings.get(p.bid);
		if (p.kind.equals("shipping_amt")) b.shipPaid = true;
		else {
			b.paid = round(b.paid + p.amount);
			if (p.kind.equals("rem_amt")) b.remPaid = true;
			if (b.status.equals("1")) b.status = "0";
		}
		b.log.add("Payment " + p.id + " of Rs " + money(p.amount) + " received");
		st.notify(st.accounts.get(b.user), "paid", Map.of("booking_id", b.bookingId, "amount", "Rs " + money(p.amount)), b.bid);
	}

	private static String navId(Booking b) { return b.type.equals("1") ? b.bid : b.bookingId; }

	private JSONObject confirmation(Booking b) {
		List<JSONObject> rows = new ArrayList<>();
		rows.add(o("title", "Order amount", "value", money(b.subTotal - b.discount)));
		if (b.couponAmt > 0) rows.add(o("title", "Coupon " + b.coupon, "value", money(b.couponAmt)));
		if (b.aquaCash > 0) rows.add(o("title", "Aqua cash", "value", money(b.aquaCash)));
		rows.add(o("title", "Paid online", "value", money(b.paid)));
		rows.add(o("title", b.type.equals("0") ? "To pay at the hatchery" : "To pay on delivery", "value", money(b.due())));
		boolean unpaid = b.status.equals("1");
		return o("status", "success", "order_id", b.orderId, "disclaimer_flag", "1", "disclaimer_txt", st.settings.optString("disclaimer"),
				"book_id", navId(b), "booking_date", time(b.booked), "type", b.type,
				"success_msg", unpaid ? "Your order " + b.bookingId + " is waiting for payment" : "Your order " + b.bookingId + " is placed",
				"thank_msg", unpaid ? "" : "Thank you for shopping with us", "payment_details", arr(rows));
	}

	private Booking mine(Account a, String id) {
		Booking b = st.booking(id);
		return b != null && b.user.equals(a.id) ? b : null;
	}

	private Object bookCartOnline(Req r) {
		Booking b = mine(r.user(), r.s("book_id"));
		if (b == null) return o("status", "fail", "order_id", "", "disclaimer_flag", "0", "disclaimer_txt", "", "message", "Unknown booking");
		return confirmation(b);
	}

	private Object recapCart(Req r) {
		Account a = r.user();
		Booking b = mine(a, r.s("booking_id"));
		if (b == null) return o("status", "fail", "count", a.cart.rows.size(), "message", "Unknown booking");
		List<Row> rows = new ArrayList<>();
		for (int i = 0; i < b.items.length(); i++) {
			JSONObject it = b.items.optJSONObject(i);
			Deal d = st.deals.get(it.optString("deal_id"));
			Row row = new Row();
			if (d == null) continue;
			String date = it.optString("pickup_date");
			Date day = parseDate(date);
			if (day != null && day.before(d.start())) date = "0";
			if (fillRow(row, d, it.optString("quantity"), it.optString("plsize"), it.optString("salinity"), date) != null) continue;
			row.id = st.next();
			row.deal = d.id;
			rows.add(row);
		}
		if (rows.isEmpty()) return o("status", "fail", "count", a.cart.rows.size(), "message", "These deals are no longer available");
		a.cart.rows.clear();
		a.cart.coupon = "";
		a.cart.rows.addAll(rows);
		return o("status", "success", "count", rows.size());
	}

	// ---- bookings ----

	private static String rateFlag(Booking b) {
		return !b.status.equals("2") && !b.status.equals("6") ? "0" : b.rating == null ? "1" : "2";
	}

	private static String remFlag(Booking b) {
		return b.due() > 0 && (b.status.equals("1") || ACTIVE.contains(b.status)) ? "0" : b.remPaid ? "1" : "2";
	}

	private static boolean cancellable(Booking b) { return Arrays.asList("0", "1", "4", "7").contains(b.status) && !b.confirmed; }

	private static String progress(Booking b) { return "progress/" + (b.type.equals("1") ? "product" : "seed") + "_" + b.status + ".png"; }

	private JSONObject listEntry(Booking b) {
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; i < b.items.length(); i++) {
			JSONObject it = b.items.optJSONObject(i);
			items.add(o("title", it.optString("title"), "brand", it.optString("brand"), "quantity", it.optString("quantity"),
					"plsize", it.optString("plsize"), "salinity", it.optString("salinity"), "mrp", it.optString("mrp"),
					"total_amount", it.optString("total_amount"), "image", it.optString("image")));
		}
		JSONObject ad = b.address;
		return o("bid", b.bid, "booking_id", b.bookingId, "book_date", date(b.booked), "status", b.status, "booking_type", b.type,
				"order_amount", money(b.total), "order_amount_online", money(b.total), "rem_amt_flag", remFlag(b),
				"product_id", b.items.optJSONObject(0).optString("pid"), "vid", b.vid, "cancel_flag", cancellable(b) ? "1" : "0",
				"progress_bar", progress(b), "deal_type", b.type, "seller", b.seller, "rate", rateFlag(b),
				"rating", b.rating == null ? "0" : String.valueOf(Math.round(num(b.rating.optString("over_rate")))),
				"rate_status", b.rating == null ? "0" : "1",
				"shipping_details", o("name", ad.optString("name"), "address", ad.optString("address"), "city", ad.optString("city"),
						"state", ad.optString("state"), "phone", ad.optString("mobile"), "zip", ad.optString("zip")),
				"items", arr(items));
	}

	private Object getBookings(Req r) {
		Account a = r.user();
		String status = r.s("status"), type = r.s("type");
		List<Booking> all = new ArrayList<>(), cancelled = new ArrayList<>();
		for (Booking b : st.bookings.values()) {
			if (!b.user.equals(a.id)) continue;
			if (b.cancelled()) cancelled.add(b);
			boolean ok = status.isEmpty() || (status.equals("0") ? Arrays.asList("0", "1", "4", "7").contains(b.status)
					: status.equals("6") ? b.cancelled() : b.status.equals(status));
			if (type.equals("0")) ok &= b.type.equals("1");
			if (type.equals("1")) ok &= b.type.equals("0");
			if (ok) all.add(0, b);
		}
		if (!type.equals("1")) Collections.reverse(cancelled); // the cancelled tab sends its sort as type: "1" oldest first
		JSONArray list = new JSONArray(), canc = new JSONArray();
		for (Booking b : all) list.put(listEntry(b));
		for (Booking b : cancelled) canc.put(listEntry(b));
		return o("bookings", list, "cancel_bookings", canc, "bookings_count", all.size(),
				"cancel_count", cancelled.size());
	}

	private static boolean shipped(Booking b) { return b.status.equals("5") || b.status.equals("2"); }

	private Object details(Req r, boolean product) {
		Account a = r.user();
		Booking b = mine(a, r.s("bid"));
		if (b == null || b.type.equals("1") != product) return o("status", "fail", "message", "Unknown booking");
		JSONObject first = b.items.optJSONObject(0), ad = b.address;
		Deal d = st.deals.get(first.optString("deal_id"));
		boolean active = ACTIVE.contains(b.status) || b.status.equals("1");
		double due = active ? b.due() : 0, min = Math.min(due, Math.max(100, round(due / 10)));
		String cancelTime = cancellable(b) ? "Cancel before " + time(b.pickup - (long) (st.setting("cancel_hours") * 3600000)) : "";
		String cancelBy = b.cancelledBy.isEmpty() ? "" : b.cancelledBy;
		String reason = b.status.equals("6") ? b.rejectReason : b.cancelReason;
		boolean showConfirm = Arrays.asList("0", "4", "7").contains(b.status) && !b.confirmed;
		boolean ship = b.delivery > 0;
		JSONObject top = o("cancel_time", cancelTime, "cancel_reason", reason, "cancel_by", cancelBy, "rate_flag", rateFlag(b),
				"coupons_amt", money(b.couponAmt), "progress_bar", progress(b),
				"pay_text", due > 0 ? "Pay Rs " + money(due) + " now, or part of it" : "",
				"pay_now_btn", due > 0 ? "yes" : "no", "other_amount_btn", due > min ? "yes" : "no",
				"min_val", money(min), "max_val", money(due), "confirm_btn_show", showConfirm ? "1" : "0",
				"confirm_popup_msg", "Confirm that " + b.seller + " can dispatch booking " + b.bookingId + "?");
		List<JSONObject> log = new ArrayList<>();
		for (String s : b.log) log.add(o("msg", s));
		List<JSONObject> coupons = new ArrayList<>();
		if (!b.coupon.isEmpty()) coupons.add(o("code", b.coupon, "value", money(b.couponAmt)));
		if (b.aquaCash > 0) coupons.add(o("code", "AQCASHSD", "value", money(b.aquaCash)));
		String deliverDate = date(b.pickup);
		put(top, "shipping_address", new JSONArray().put(o("name", ad.optString("name"), "mobile", ad.optString("mobile"),
				"address", ad.optString("address"), "city", ad.optString("city"), "zip", ad.optString("zip"), "state", ad.optString("state"))));
		put(top, "payment_details", confirmation(b).optJSONArray("payment_details"));
		put(top, "payment_log", arr(log));
		put(top, "ship_dlvr_blck", new JSONArray().put(ship
				? o("ship_deliver_blck", "1", "shipment_charge", money(b.delivery), "deliver_date", deliverDate, "ship_deliver_blck_msg", "",
					"ship_cc_pay", !b.shipPaid && ACTIVE.contains(b.status) ? "1" : "0")
				: o("ship_deliver_blck", "0", "shipment_charge", "0", "deliver_date", deliverDate, "ship_deliver_blck_msg",
					product ? "Free shipment" : "Pickup at " + b.seller + " on " + deliverDate, "ship_cc_pay", "0")));
		put(top, "applied_coupons", arr(coupons));
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; i < b.items.length(); i++) {
			JSONObject it = b.items.optJSONObject(i);
			items.add(product ? o("title", it.optString("title"), "brand", it.optString("brand"), "quantity", it.optString("quantity"),
					"mrp", it.optString("mrp"), "image", it.optString("image"), "total_amount", it.optString("total_amount"))
					: o("specie", it.optString("specie"), "plsize", it.optString("plsize"), "salinity", it.optString("salinity"),
					"quantity", it.optString("quantity"), "image", it.optString("image"), "mrp", it.optString("mrp"),
					"total_amount", it.optString("total_amount")));
		}
		put(top, "items", arr(items));
		String vehicle = shipped(b) ? "AP 05 TX " + b.bid : "0", driver = shipped(b) ? "Ravi" : "0", driverMobile = shipped(b) ? "9000000099" : "0";
		String cartCount = String.valueOf(b.items.length()); // the booking's items ("Items in the booking")
		if (product) {
			JSONObject s = d == null ? new JSONObject() : d.store();
			put(top, "cancel_fee", "0");
			put(top, "shipment", money(b.delivery));
			put(top, "ship_eligible", b.delivery > 0 ? "1" : "0");
			put(top, "ship_kms", "100");
			put(top, "credit", d == null ? "0" : d.s("credit"));
			put(top, "details", o("id", b.bid, "seller_discount", money(b.discount), "transport_mode", "1", "promo_manf_value", "0",
					"booking_id", b.bookingId, "status", b.status, "book_date", time(b.booked), "seller_name", b.seller,
					"total_online_payment", money(b.paid), "mode", b.mode, "mobile", s.optString("mobile"), "email", s.optString("email"),
					"contact_person", s.optString("contact"), "deal_price", first.optString("price"), "mrp", first.optString("mrp"),
					"quantity", first.optString("quantity"), "total_amount", money(b.total), "total_discount", money(b.discount + b.couponAmt),
					"aqua_cash", money(b.aquaCash), "pre_booking_amount", money(b.paid), "amount_pay_manufacturer", money(due),
					"famount_pay_manufacturer", money(due), "cart_count", cartCount, "transaction_type", b.mode.equals("1") ? "online" : "cash",
					"admin_trans_type", b.mode, "title", first.optString("title"), "deal_type", "1", "location", s.optString("location"),
					"brand_name", first.optString("brand"), "pro_img", first.optString("image"), "pro_id", first.optString("pid"),
					"vehicle_no", vehicle, "driver_name", driver, "driver_mobile", driverMobile, "alternate_number_driver", "0",
					"rem_amt_flag", remFlag(b)));
		} else {
			JSONObject j = d == null ? new JSONObject() : d.j;
			put(top, "bookings", o("uname", a.name, "user_id", a.id, "processing_id", b.orderId, "seller_discount", money(b.discount),
					"promo_hatch_value", "0", "total_discount", money(b.discount + b.couponAmt), "seller_id", b.sellerId,
					"address_id", ad.optString("add_id"), "id", b.bid, "vehicle_no", vehicle, "driver_name", driver,
					"species_id", j.optString("species"), "free_shipment", "0", "rem_amt_flag", remFlag(b), "driver_mobile", driverMobile,
					"alternate_number_driver", "0", "shipment_charge", money(b.delivery), "deal_id", first.optString("deal_id"),
					"quantity", first.optString("quantity"), "cancel_reason", reason, "pl_size", first.optString("plsize"),
					"salinity", first.optString("salinity"), "trasaction_type", b.mode.equals("1") ? "online" : "cash", "vid", b.vid,
					"admin_trans_type", b.mode, "payat_hatchery", b.mode.equals("0") ? "1" : "0", "feedback_id", b.rating == null ? "0" : "1",
					"total_online_payment", money(b.paid), "prebook_amt", money(b.paid), "booking_id", b.bookingId,
					"discount_price", first.optString("price"), "price", first.optString("mrp"), "status", SEED_PAGE_STATUS.getOrDefault(b.status, b.status),
					"cancelled_by", cancelBy, "processing_by", b.seller, "book_date", time(b.booked), "deliver_date", deliverDate,
					"delivery_date", b.deliverDate == 0 ? "" : date(b.deliverDate), "can_date", time(b.canDate),
					"total_amount", money(b.total), "paid_amount", money(b.paid), "aqua_cash", money(b.aquaCash),
					"amount_pay_hatchery", money(due), "famount_pay_hatchery", money(due), "mode", b.mode, "is_cart", "1",
					"applied_coupons", b.coupon, "coupon_code", b.coupon, "coupon_amount", money(b.couponAmt), "oname", j.optString("owner"),
					"cname", b.seller, "mobile", j.optString("phone"), "sname", j.optString("state"), "seller_rank", j.optString("rank"),
					"cart_count", cartCount, "transport_mode", "0"));
		}
		return top;
	}

	private void setStatus(Booking b, String status, String note) {
		b.status = status;
		b.log.add(note + " on " + time(System.currentTimeMillis()));
		String name = status.equals("2") ? "delivered" : status.equals("3") ? "cancelled" : status.equals("5") ? "confirmed" : "rejected";
		st.notify(st.accounts.get(b.user), "status", Map.of("booking_id", b.bookingId, "status", name), b.bid);
	}

	/** Ends a booking: the paid amount is refunded, aqua cash given back and seed stock released. */
	private void close(Booking b, String status, String note) {
		b.refunded = b.paid;
		b.canDate = System.currentTimeMillis();
		Account a = st.accounts.get(b.user);
		a.aquaCash += b.aquaCash;
		for (int i = 0; i < b.items.length(); i++) {
			Deal d = st.deals.get(b.items.optJSONObject(i).optString("deal_id"));
			if (d != null && d.seed) d.available += (long) num(b.items.optJSONObject(i).optString("quantity"));
		}
		setStatus(b, status, note);
	}

	private Object cancel(Req r, String ok) {
		Account a = r.user();
		Booking b = mine(a, r.s("book_id"));
		if (b == null) return o("status", "error", "message", "Unknown booking");
		if (!cancellable(b)) return o("status", "error", "message", "This booking can no longer be cancelled");
		String reason = ShopApi.reasonText(st, "cancel_reasons", r.s("reason"));
		if (reason.isEmpty() || reason.equals("Other")) return o("status", "error", "message", "Tell us why you cancel");
		b.cancelReason = reason;
		b.cancelledBy = "user";
		close(b, "3", "Cancelled by you: " + reason);
		return o("status", ok, "message", b.paid > 0 ? "Booking cancelled. Rs " + money(b.paid) + " will be refunded." : "Booking cancelled");
	}

	private Object confirmOrder(Req r) {
		Account a = r.user();
		Booking b = mine(a, r.s("booking_id"));
		if (b == null || !Arrays.asList("0", "4", "7").contains(b.status) || b.confirmed)
			return o("status", "fail", "message", "Nothing to confirm");
		if (r.s("option").equals("1")) {
			b.confirmed = true;
			setStatus(b, "5", "Confirmed by you" + (r.s("reason").isEmpty() ? "" : ": " + r.s("reason")));
			return o("status", "success", "message", "Booking confirmed");
		}
		if (!r.s("option").equals("2")) return o("status", "fail", "message", "Unknown option");
		b.rejectReason = ShopApi.reasonText(st, "reject_reasons", r.s("reason"));
		b.cancelledBy = "user";
		close(b, "6", "Rejected by you: " + b.rejectReason);
		return o("status", "success", "message", "Booking rejected");
	}

	private Object deliver(Req r) {
		Booking b = mine(r.user(), r.s("booking_id"));
		if (b == null || !ACTIVE.contains(b.status)) return o("status", "fail", "message", "This booking cannot be marked delivered");
		b.deliverDate = System.currentTimeMillis();
		setStatus(b, "2", "Delivered");
		return o("status", "success", "message", "Marked as delivered");
	}

	// ---- payments ----

	private JSONObject startReply(Booking b, Payment p) {
		return o("status", "success", "gateway_mode", st.settings.optString("gateway_mode"), "pre_payment_id", p.id, "order_id", b.orderId,
				"book_type", b.type, "paid_amt", money(p.amount));
	}

	private static JSONObject noPayment(String msg) {
		return o("status", "fail", "message", msg, "gateway_mode", "0", "pre_payment_id", "", "order_id", "", "book_type", "", "paid_amt", "0");
	}

	private Object remainingPayment(Req r) {
		Booking b = mine(r.user(), r.s("book_id"));
		if (b == null) return noPayment("Unknown booking");
		double due = ACTIVE.contains(b.status) || b.status.equals("1") ? b.due() : 0;
		if (due <= 0) return noPayment("Nothing left to pay on this booking");
		double amount = r.s("pay_type").equals("2") ? round(num(r.s("paid_amt"))) : due;
		if (amount <= 0 || amount > due) return noPayment("Enter an amount up to Rs " + money(due));
		return startReply(b, payment(b, b.status.equals("1") && amount >= due ? "order" : "rem_amt", amount));
	}

	private Object shippingPayment(Req r) {
		Booking b = mine(r.user(), r.s("bid"));
		if (b == null || b.delivery <= 0 || b.shipPaid || !ACTIVE.contains(b.status)) return noPayment("No shipment charge to pay");
		return startReply(b, payment(b, "shipping_amt", b.delivery));
	}

	/** The gateway's answer for a payment: Success when the billing service marked it paid, else Failure. */
	private static JSONObject result(Store st, Payment p, String amount) {
		if (p == null) return o("status", "Invalid", "book_id", "", "type", "", "screen", "");
		Booking b = st.bookings.get(p.bid);
		if (!amount.isEmpty() && Math.abs(num(amount) - p.amount) > 0.01) return o("status", "Invalid", "book_id", navId(b), "type", b.type, "screen", "");
		return o("status", p.paid ? "Success" : "Failure", "book_id", navId(b), "type", b.type,
				"screen", p.paid && p.kind.equals("order") ? "order_confirmation" : "");
	}

	/** The card-gateway page (POST base+"payment"): the form of ShippingRemainingPaymentGateway. */
	static JSONObject gatewayPage(Store st, Map<String, String> form) {
		String amount = form.getOrDefault("amount", "").trim();
		return result(st, st.payment(form.get("merchant_param1"), form.get("order_id")), amount.matches("[0-9.]+") ? amount : "");
	}

	private Object paymentDetails(Req r) {
		Account a = r.user();
		Payment p = st.payment(null, r.s("booking_id"));
		if (p != null && !st.bookings.get(p.bid).user.equals(a.id)) p = null;
		return result(st, p, "");
	}

	private Object paytm(Req r) {
		Account a = r.user();
		Payment p = st.payment(null, r.s("order_id"));
		JSONObject k = st.settings.optJSONObject("paytm");
		if (p == null || p.paid || !st.bookings.get(p.bid).user.equals(a.id))
			return o("status", "fail", "merchant_id", "", "industry_type_id", "", "channel_id", "", "merchant_website", "", "checksum", "",
					"callback_url", "", "order_id", r.s("order_id"), "user_id", a.id, "mobile", a.mobile, "email", a.email, "amount", "0");
		String orderId = st.bookings.get(p.bid).orderId, checksum;
		try {
			byte[] h = MessageDigest.getInstance("SHA-256").digest((k.optString("merchant_id") + "|" + orderId + "|" + money(p.amount))
					.getBytes(StandardCharsets.UTF_8));
			checksum = String.format("%064x", new BigInteger(1, h));
		} catch (Exception e) {
			checksum = "";
		}
		return o("status", "success", "merchant_id", k.optString("merchant_id"), "industry_type_id", k.optString("industry_type_id"),
				"channel_id", k.optString("channel_id"), "merchant_website", k.optString("merchant_website"), "checksum", checksum,
				"callback_url", st.base + "payment_result", "order_id", orderId, "user_id", a.id, "mobile", a.mobile,
				"email", r.s("billing_email").isEmpty() ? a.email : r.s("billing_email"), "amount", money(p.amount));
	}

	// ---- ratings ----

	private Object appRating(Req r) {
		Account a = r.user();
		int n = (int) num(r.s("rating"));
		if (n < 1 || n > 10) return o("status", "fail", "message", "Choose a rating from 1 to 10");
		a.appRatings.add(o("order_id", r.s("order_id"), "rating", n));
		return o("status", "success", "message", "Thank you for rating us");
	}

	private Object rate(Req r, boolean product) {
		Booking b = mine(r.user(), r.s("book_id"));
		if (b == null || b.type.equals("1") != product) return o("status", "fail", "message", "Unknown booking");
		if (!rateFlag(b).equals("1")) return o("status", "fail", "message", b.rating != null ? "You have already rated this booking" : "You can rate after delivery");
		for (String k : new String[] {"ser_qlty", product ? "product_qlt" : "seed_qlt", "pack_qlty", "overall"})
			if (num(r.s(k)) <= 0) return o("status", "fail", "message", "Rate every aspect before you submit");
		b.rating = product ? o("product_rate", r.s("product_qlt"), "serv_rate", r.s("ser_qlty"), "pack_rate", r.s("pack_qlty"),
				"over_rate", r.s("overall"), "seller_rate", r.s("seller_rate"), "sel_recomend", r.s("sel_recomend"))
				: o("seed_rate", r.s("seed_qlt"), "serv_rate", r.s("ser_qlty"), "pack_rate", r.s("pack_qlty"), "over_rate", r.s("overall"));
		put(b.rating, "recomend", r.j.optBoolean("recomend", r.s("recomend").equals("1")));
		b.log.add("Rated " + r.s("overall") + " on " + time(System.currentTimeMillis()));
		return o("status", "success", "message", "Thank you for your rating");
	}

	private Object showRating(Req r, boolean product) {
		Booking b = mine(r.user(), r.s("bid"));
		JSONObject x = b == null || b.rating == null ? new JSONObject() : b.rating;
		JSONObject out = o("over_rate", x.optString("over_rate", "0"), "serv_rate", x.optString("serv_rate", "0"),
				"pack_rate", x.optString("pack_rate", "0"), "recomend", x.optBoolean("recomend") ? "true" : "false",
				"seller", b == null ? "" : b.seller, "book_date", b == null ? "" : date(b.booked), "booking_id", b == null ? "" : b.bookingId);
		return put(out, product ? "product_rate" : "seed_rate", x.optString(product ? "product_rate" : "seed_rate", "0"));
	}

	// ---- snapshots for tests ----

	static JSONObject snapshot(Store st, Account a) {
		JSONArray cart = new JSONArray(), quick = new JSONArray(), wish = new JSONArray();
		for (Row x : a.cart.rows) cart.put(row(x));
		for (Row x : a.quick.rows) quick.put(row(x));
		for (Map.Entry<String, String> e : a.wishlist.entrySet()) wish.put(o("id", e.getKey(), "deal_id", e.getValue()));
		return o("id", a.id, "name", a.name, "mobile", a.mobile, "email", a.email, "token", a.token, "active", a.active,
				"language", a.language, "push_id", a.pushId, "referral_code", a.code, "aqua_cash", money(a.aquaCash), "zip", a.zip,
				"cart", cart, "cart_coupon", a.cart.coupon, "quick_cart", quick, "wishlist", wish, "addresses", arr(a.addresses.values()),
				"notifications", arr(a.notifications), "questions", arr(a.questions), "app_ratings", arr(a.appRatings),
				"closed_ads", arr(a.closedAds));
	}

	private static JSONObject row(Row x) {
		return o("cart_id", x.id, "deal_id", x.deal, "quantity", x.qty, "pl_size", x.pl, "salinity", x.sal, "pickup_date", x.date);
	}

	static JSONObject snapshot(Store st, Booking b) {
		JSONArray pays = new JSONArray();
		for (Payment p : st.payments.values())
			if (p.bid.equals(b.bid)) pays.put(o("pre_payment_id", p.id, "kind", p.kind, "amount", money(p.amount), "paid", p.paid));
		return o("bid", b.bid, "booking_id", b.bookingId, "order_id", b.orderId, "user", b.user, "type", b.type, "mode", b.mode,
				"status", b.status, "total", money(b.total), "paid", money(b.paid), "due", money(b.due()), "delivery", money(b.delivery),
				"ship_paid", b.shipPaid, "coupon", b.coupon, "coupon_amount", money(b.couponAmt), "aqua_cash", money(b.aquaCash),
				"confirmed", b.confirmed, "cancel_reason", b.cancelReason, "reject_reason", b.rejectReason, "refunded", money(b.refunded),
				"rating", b.rating == null ? "" : b.rating, "items", b.items, "address", b.address, "payments", pays);
	}
}
