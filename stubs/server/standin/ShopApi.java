// Stand-in for the app's server, not the real one: catalogue endpoints. Test code only (stubs/server).
package standin;

import static standin.AccountApi.amt;
import static standin.Store.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Store.Account;
import standin.Store.Deal;
import standin.Store.Booking;
import standin.Store.Row;

/**
 * Stand-in for the app's server, not the real one: the catalogue side. Flash ads, brands,
 * categories, product and seed deal lists and pages, wishlist, offers, coupons, search, smart cart,
 * best-price leads, reasons and banners, all read from the catalogue and the user's state.
 */
final class ShopApi {
	private static final String[] AD_KEYS = {"img", "sno", "id", "ad_id", "dis_val", "dis_opr", "dis_type", "type", "tid", "dtype",
			"title", "ownerid", "deal_id", "deal_ids", "app_updateflag", "pid", "delay_time", "deal_offer_type", "link"};
	private static final String[] OFFER_TYPES = {"ad_guarantee", "caa_approved", "ad_assist"};
	private final Store st;

	ShopApi(Store st) { this.st = st; }

	void register(Map<String, StandInServer.Api> m) {
		m.put("getFlashAd", this::flashAd);
		m.put("close_FAd", r -> adEvent(r, "closed"));
		m.put("load_flash_ad", r -> adEvent(r, "opened"));
		m.put("get_brand_details", this::brandDetails);
		m.put("like_brand", this::likeBrand);
		m.put("renew_brandInfo", r -> { r.user("uid"); JSONObject o = o("status", "success"); likers(o, r.s("id")); return o; });
		m.put("getbrands_categoires", this::brandsCategories);
		m.put("getbrandsBycat", this::brandsByCat);
		m.put("filterBrandCat", this::filters);
		m.put("getProductbycat_brand", this::productsByCatBrand);
		m.put("getNewsearch", this::newSearch);
		m.put("getProductDetails", this::productDetails);
		m.put("getdealsdetails", this::seedDetails);
		m.put("DealPlSalinity", this::plSalinity);
		m.put("getSeedDeals", this::seedDeals);
		m.put("addToWishlist", this::addToWishlist);
		m.put("check_wlst", r -> o("status", "success", "wishLst_flag", inWishlist(r.user(), r.s("did")) ? "1" : "0"));
		m.put("Wishlist", this::wishlist);
		m.put("clearWishlist", r -> { r.user().wishlist.clear(); return o("status", "success", "message", "Wishlist cleared"); });
		m.put("rmvFrmWshlst", r -> o("status", r.user("uid").wishlist.remove(r.s("id")) != null ? "success" : "fail"));
		m.put("checkBestPriceLead", this::checkBestPrice);
		m.put("saveBestpriceLead", this::saveBestPrice);
		m.put("checkFreeshipment", this::checkFreeShipment);
		m.put("createTinyurl", this::tinyUrl);
		m.put("get_promo_ofr", this::promoOffer);
		m.put("getPromoOffers", this::promoOffers);
		m.put("viewPromotedDeals", this::promotedDeals);
		m.put("getCouponDetails", this::couponDetails);
		m.put("getTrends", this::trends);
		m.put("searchbybrand_product", this::search);
		m.put("saveSearch", this::saveSearch);
		m.put("deleteSearch", r -> o("status", st.searches.remove(r.s("sid")) != null ? "success" : "fail"));
		m.put("smart_list_filters", r -> { r.user(); List<JSONObject> f = new ArrayList<>();
			for (JSONObject x : list(st.cat, "smart_filters")) f.add(o("id", x.optString("id"), "name", x.optString("name")));
			return o("status", "success", "filters", arr(f)); });
		m.put("smart_list", this::smartList);
		m.put("get_rating_banner", r -> { r.user(); return o("status", "success", "data", o("image", st.settings.optString("rating_banner"))); });
		m.put("cancel_reasons", r -> { r.user(); return o("reasons", reasons("cancel_reasons")); });
		m.put("getRejectReasons", r -> { r.user(); return o("reasons", reasons("reject_reasons")); });
	}

	// ---- shared helpers ----

	private JSONArray reasons(String key) {
		JSONArray a = st.cat.optJSONArray(key), out = new JSONArray();
		for (int i = 0; i < a.length(); i++) out.put(o("id", i + 1, "reason", a.optString(i)));
		return out;
	}

	/** The text of a reason sent back as its id, or the typed text itself. */
	static String reasonText(Store st, String key, String reason) {
		JSONArray a = st.cat.optJSONArray(key);
		if (reason.matches("\\d+") && Integer.parseInt(reason) >= 1 && Integer.parseInt(reason) <= a.length())
			return a.optString(Integer.parseInt(reason) - 1);
		return reason;
	}

	static boolean inCart(Account a, String dealId) {
		if (a != null) for (Row x : a.cart.rows) if (x.deal.equals(dealId)) return true;
		return false;
	}

	private static boolean inWishlist(Account a, String dealId) { return a != null && a.wishlist.containsValue(dealId); }

	private List<Deal> products() {
		List<Deal> r = new ArrayList<>();
		for (Deal d : st.deals.values()) if (!d.seed) r.add(d);
		return r;
	}

	private boolean inCat(Deal d, String catId) {
		String c = d.s("cat");
		JSONObject sub = st.categories.get(c);
		return c.equals(catId) || sub != null && sub.optString("parent").equals(catId);
	}

	private String distance(Req r, String lat, String lng) {
		double la = num(r.s("lat1")), lo = num(r.s("long1")), lb = num(lat), lob = num(lng);
		if (la == 0 && lo == 0 || lb == 0 && lob == 0) return "";
		double p = Math.PI / 180, h = Math.pow(Math.sin((lb - la) * p / 2), 2)
				+ Math.cos(la * p) * Math.cos(lb * p) * Math.pow(Math.sin((lob - lo) * p / 2), 2);
		return String.format(Locale.US, "%.1f", 12742 * Math.asin(Math.sqrt(h)));
	}

	private String distance(Req r, Deal d) {
		JSONObject s = d.seed ? d.j : d.store();
		return distance(r, s.optString("lat"), s.optString("long"));
	}

	private static String promoFlag(Deal d) { return d.s("promo").isEmpty() ? "0" : "1"; }

	private int pageSize() { return (int) st.setting("page_size"); }

	/** One page (page 1, 2, ...) of a list, with load_more and total. */
	private <T> List<T> page(List<T> all, Req r, JSONObject reply) {
		int page = Math.max(1, r.j.optInt("page", 1)), n = pageSize(), from = Math.min(all.size(), (page - 1) * n);
		int to = Math.min(all.size(), from + n);
		put(reply, "load_more", to < all.size() ? "1" : "0");
		return all.subList(from, to);
	}

	private void sort(List<Deal> l, String sort) {
		Comparator<Deal> c = sort.equals("1") ? Comparator.comparingDouble(d -> d.price)
				: sort.equals("2") ? Comparator.comparingDouble((Deal d) -> d.price).reversed()
				: sort.equals("3") ? Comparator.comparingDouble((Deal d) -> (d.mrp - d.price) / Math.max(1, d.mrp)).reversed()
				: sort.equals("4") ? Comparator.comparingDouble((Deal d) -> num(d.s("rate"))).reversed()
				: sort.equals("5") ? Comparator.comparingLong((Deal d) -> d.views).reversed() : null;
		if (c != null) l.sort(c);
	}

	private String brandName(String id) { return st.brands.getOrDefault(id, new JSONObject()).optString("name"); }

	private int dealCount(Predicate<Deal> p) {
		int n = 0;
		for (Deal d : products()) if (p.test(d)) n++;
		return n;
	}

	// ---- flash ads ----

	private JSONObject ad(JSONObject a) {
		JSONObject fa = o();
		for (String k : AD_KEYS) {
			String def = k.equals("sno") ? "1" : k.matches("id|tid|dtype|pid|deal_id|ownerid|dis_val|app_updateflag|delay_time") ? "0" : "";
			put(fa, k, a.optString(k, def));
		}
		return fa;
	}

	/** The first catalogue ad the user has not closed; once every ad is closed, the round starts over. */
	private Object flashAd(Req r) {
		Account a = r.userOpt();
		List<JSONObject> all = list(st.cat, "flash_ads");
		if (all.isEmpty()) return o("imgs", new JSONArray(), "count", "0", "show", "0");
		if (a != null && all.stream().allMatch(x -> a.closedAds.contains(x.optString("ad_id")))) a.closedAds.clear();
		JSONObject next = all.stream().filter(x -> a == null || !a.closedAds.contains(x.optString("ad_id"))).findFirst().get();
		return o("imgs", new JSONArray().put(ad(next)), "count", "1", "show", "1");
	}

	private Object adEvent(Req r, String what) {
		Account a = r.userOpt();
		if (a != null && what.equals("closed")) a.closedAds.add(r.s("ad_id"));
		JSONObject ad = st.ads.get(r.s("ad_id"));
		if (ad != null) put(ad, what, ad.optInt(what) + 1);
		return o("status", ad != null ? "success" : "fail");
	}

	// ---- brands and categories ----

	private void likers(JSONObject reply, String brandId) {
		Set<String> likes = st.brandLikes.getOrDefault(brandId, new HashSet<>());
		List<JSONObject> users = new ArrayList<>();
		for (String id : likes) {
			if (users.size() == 7) break;
			Account a = st.accounts.get(id);
			users.add(o("id", id, "pro_pic", a == null || a.proPic.isEmpty() ? "users/" + id + ".png" : a.proPic));
		}
		put(reply, "brand_like_users", arr(users));
		put(reply, "brand_like_count", likes.size());
		put(reply, "brand_like_rem_count", Math.max(0, likes.size() - 7));
	}

	private Object brandDetails(Req r) {
		Account a = r.userOpt();
		String id = r.s("brand_id");
		JSONObject b = st.brands.get(id), reply = o("status", b == null ? "fail" : "success");
		List<Deal> all = new ArrayList<>();
		for (Deal d : products()) if (d.s("brand").equals(id)) all.add(d);
		List<Deal> pg = page(all, r, reply);
		put(reply, "product_count", all.size());
		if (b == null) return put(reply, "message", "Unknown brand");
		if (r.j.optInt("page", 1) <= 1) put(b, "views", (long) num(b.optString("views")) + 1);
		likers(reply, id);
		Map<String, Integer> cats = new LinkedHashMap<>();
		for (Deal d : all) cats.merge(d.s("cat"), 1, Integer::sum);
		List<JSONObject> cat = new ArrayList<>();
		for (Map.Entry<String, Integer> e : cats.entrySet()) {
			JSONObject c = st.categories.get(e.getKey());
			cat.add(o("id", e.getKey(), "name", c.optString("name"), "count", e.getValue(), "logo", c.optString("logo")));
		}
		put(reply, "cat", arr(cat));
		int likes = st.brandLikes.getOrDefault(id, new HashSet<>()).size();
		boolean liked = a != null && st.brandLikes.getOrDefault(id, new HashSet<>()).contains(a.id);
		put(reply, "brand_details", new JSONArray().put(o("brand_name", b.optString("name"), "type", "brand", "dtype", b.optString("dtype"),
				"share_msg", "See the deals of " + b.optString("name") + ": " + st.base + "brand/" + id,
				"brand_location", b.optString("location"), "logo", b.optString("logo"), "description", b.optString("description"),
				"views_count", b.optString("views"), "follow_count", (long) num(b.optString("followers")) + likes,
				"likes_count", likes, "deal_count", all.size(), "like_status", liked ? "1" : "0",
				"brand_bg", b.optString("bg"))));
		List<JSONObject> ps = new ArrayList<>();
		for (Deal d : pg) {
			JSONObject s = d.store();
			ps.add(o("pid", d.pid, "distance", distance(r, d), "promo_flag", promoFlag(d), "promo_ribbion", d.s("promo"),
					"coupon_avail_flag", d.s("coupon"), "store", s.optString("name"), "store_id", s.optString("id"),
					"brand_name", d.brand, "brand_location", b.optString("location"), "seller_location", s.optString("location"),
					"title", d.title, "mrp", amt(d.mrp), "pricediff", amt(d.mrp - d.price), "quantity", d.s("unit"),
					"image", d.image, "deal_price", amt(d.price), "deal_id", d.id, "dealcount", "1", "count", "1",
					"min_qty", d.min));
		}
		return put(reply, "products", arr(ps));
	}

	private Object likeBrand(Req r) {
		Account a = r.user();
		String id = r.s("brand_id");
		JSONObject b = st.brands.get(id);
		if (b == null) return o("status", "fail", "like_status", "0", "brand_follow_count", "0", "brand_likes_count", "0");
		Set<String> likes = st.brandLikes.computeIfAbsent(id, k -> new java.util.LinkedHashSet<>());
		if (r.s("status").equals("1")) likes.add(a.id); else likes.remove(a.id);
		return o("status", "success", "like_status", likes.contains(a.id) ? "1" : "0",
				"brand_follow_count", (long) num(b.optString("followers")) + likes.size(),
				"brand_likes_count", likes.size());
	}

	private JSONObject brandItem(String id) {
		JSONObject b = st.brands.get(id);
		return o("id", id, "category_name", b.optString("name"), "dealcount", dealCount(d -> d.s("brand").equals(id)),
				"type", "brand", "logo", b.optString("logo"));
	}

	private Object brandsCategories(Req r) {
		r.userOpt();
		JSONObject c = st.categories.get(r.s("type"));
		if (c != null && !c.optString("parent").isEmpty()) c = st.categories.get(c.optString("parent"));
		// For a category the strip lists its sub-categories; without one, every top category.
		List<JSONObject> tops = c != null ? list(c, "sub") : list(st.cat, "categories");
		List<JSONObject> cats = new ArrayList<>();
		Set<String> brandIds = new java.util.LinkedHashSet<>();
		int total = 0;
		for (JSONObject t : tops) {
			String tid = t.optString("id");
			List<JSONObject> subs = new ArrayList<>();
			for (JSONObject s : list(t, "sub")) {
				String sid = s.optString("id");
				subs.add(o("id", sid, "category_name", s.optString("name"), "dealcount", dealCount(d -> inCat(d, sid)),
						"type", "p_sub_category", "dealtype", "1", "logo", s.optString("logo")));
			}
			int n = dealCount(d -> inCat(d, tid));
			total += n;
			cats.add(o("id", tid, "category_name", t.optString("name"), "dealcount", n, "type", c != null ? "p_sub_category" : "Pcategory",
					"dealtype", "1", "click", "1", "deal_id", "0", "logo", t.optString("logo"), "sub", arr(subs)));
			for (Deal d : products()) if (inCat(d, tid)) brandIds.add(d.s("brand"));
		}
		List<JSONObject> brands = new ArrayList<>();
		for (String b : brandIds) brands.add(brandItem(b));
		return o("status", "success", "deal_count", total, "categories", arr(cats), "brands", arr(brands));
	}

	private Object brandsByCat(Req r) {
		r.userOpt();
		String cid = r.s("cat_id");
		JSONObject c = st.categories.get(cid);
		Set<String> brandIds = new java.util.LinkedHashSet<>();
		for (Deal d : products()) if (c != null && inCat(d, cid)) brandIds.add(d.s("brand"));
		List<JSONObject> brands = new ArrayList<>();
		for (String b : brandIds) brands.add(brandItem(b));
		return o("status", c == null ? "fail" : "success", "type", c == null || c.optString("parent").isEmpty() ? "Pcategory" : "p_sub_category",
				"tid", cid, "dtype", "1", "category_name", c == null ? "" : c.optString("name"),
				"deal_count", c == null ? 0 : dealCount(d -> inCat(d, cid)), "brand_count", brands.size(),
				"brands", arr(brands));
	}

	// ---- product lists ----

	/** The product deals a ProductBrandList shows: by tid (a brand or a category; brand and category ids
	 *  differ) or the offer type, then the cat_id, bid and deal_offer_type filters. Once a filter row is
	 *  tapped the app sends that row's type in place of the list's own: bid is then the tapped brand, or
	 *  the tapped category under a category type, and a tapped deal type comes as dtype. */
	private List<Deal> listed(Req r, boolean filters) {
		String type = r.s("type").toLowerCase(Locale.ROOT), tid = r.s("tid");
		List<String> offerTypes = java.util.Arrays.asList(OFFER_TYPES);
		List<Deal> out = new ArrayList<>();
		for (Deal d : products()) {
			boolean ok = offerTypes.contains(type) ? d.s("offer_type").equals(type)
					: tid.isEmpty() || tid.equals("0") || inCat(d, tid) || d.s("brand").equals(tid);
			if (filters) {
				String cat = r.s("cat_id"), bid = r.s("bid"), ot = offerTypes.contains(r.s("dtype")) ? r.s("dtype") : r.s("deal_offer_type");
				if (!cat.isEmpty() && !cat.equals("0")) ok &= inCat(d, cat);
				if (!bid.isEmpty() && !bid.equals("0")) ok &= type.contains("categor") ? inCat(d, bid) : d.s("brand").equals(bid);
				if (!ot.isEmpty() && !ot.equals("0")) ok &= d.s("offer_type").equals(ot);
			}
			if (ok) out.add(d);
		}
		return out;
	}

	private Object filters(Req r) {
		r.userOpt();
		List<Deal> l = listed(r, false);
		String type = r.s("type").toLowerCase(Locale.ROOT);
		Set<String> cats = new java.util.LinkedHashSet<>(), brands = new java.util.LinkedHashSet<>();
		for (Deal d : l) { cats.add(d.s("cat")); brands.add(d.s("brand")); }
		List<JSONObject> cl = new ArrayList<>(), bl = new ArrayList<>(), dt = new ArrayList<>();
		if (cats.size() > 1) for (String c : cats) cl.add(o("id", c, "name", st.categories.get(c).optString("name"), "type", "p_sub_category"));
		if (!type.equals("brand") && !type.equals("partner") && brands.size() > 1)
			for (String b : brands) bl.add(o("id", b, "name", brandName(b), "type", "brand"));
		if (type.isEmpty() && r.s("tid").isEmpty()) {
			String[] names = {"Guaranteed deals", "CAA approved", "Assisted deals"};
			for (int i = 0; i < OFFER_TYPES.length; i++) dt.add(o("id", OFFER_TYPES[i], "name", names[i], "type", "deal_offer_type"));
		}
		String[] sorts = {"Price: low to high", "Price: high to low", "Best discount", "Top rated", "Most viewed"};
		List<JSONObject> sl = new ArrayList<>();
		for (int i = 0; i < sorts.length; i++) sl.add(o("id", i + 1, "name", sorts[i]));
		return o("cat_lst", arr(cl), "brands_lst", arr(bl), "sort", arr(sl), "deal_types", arr(dt));
	}

	private Object productsByCatBrand(Req r) {
		r.userOpt();
		List<Deal> all = listed(r, true);
		sort(all, r.s("sort"));
		JSONObject reply = o();
		List<Deal> pg = page(all, r, reply);
		put(reply, "ad_grnt_icon", "icons/ad_guarantee.png");
		put(reply, "total", all.size());
		List<JSONObject> res = new ArrayList<>();
		for (Deal d : pg) {
			JSONObject s = d.store();
			res.add(o("pid", d.pid, "ad_guarantee_flag", d.s("ad_guarantee"), "store", s.optString("name"), "store_id", s.optString("id"),
					"brand_name", d.brand, "seller_location", s.optString("location"), "distance", distance(r, d), "title", d.title,
					"image", d.image, "deal_price", amt(d.price), "mrp", amt(d.mrp), "pricediff", amt(d.mrp - d.price), "dealcount", "1",
					"over_rate", d.s("rate"), "deal_id", d.id, "count", "1", "quantity", d.s("unit"),
					"manf_deal", "", "min_qty", d.min, "promo_flag", promoFlag(d), "promo_ribbion", d.s("promo"),
					"coupon_avail_flag", d.s("coupon")));
		}
		return put(reply, "result", arr(res));
	}

	private static boolean compare(double v, String opr, double x) {
		switch (opr.trim()) {
			case ">": case "gt": return v > x;
			case "<": case "lt": return v < x;
			case "<=": case "lte": return v <= x;
			case "=": case "==": case "eq": return Math.abs(v - x) < 0.005;
			default: return v >= x;
		}
	}

	private Object newSearch(Req r) {
		r.userOpt();
		List<Deal> all = new ArrayList<>();
		String title = "Deals";
		if (r.has("discount")) {
			double x = num(r.s("discount"));
			boolean pct = !r.s("discount_type").toLowerCase(Locale.ROOT).matches("flat|amount|rs|inr");
			String ot = r.s("deal_offer_type");
			for (Deal d : products()) {
				double v = pct ? (d.mrp - d.price) * 100 / Math.max(1, d.mrp) : d.mrp - d.price;
				if (compare(v, r.s("discount_opr"), x) && (ot.isEmpty() || ot.equals("0") || d.s("offer_type").equals(ot))) all.add(d);
			}
			title = amt(x) + (pct ? "% off" : " off") + " and more";
		} else {
			Set<String> ids = split(r.s("deal_ids"));
			String pid = r.s("pid"), store = r.s("store_id");
			JSONObject c = st.categories.get(pid);
			for (Deal d : products()) {
				boolean ok = !ids.isEmpty() ? ids.contains(d.id)
						: !store.isEmpty() && !store.equals("0") ? d.s("store").equals(store) && (pid.isEmpty() || pid.equals(d.pid))
						: c != null ? inCat(d, pid) : pid.equals(d.pid);
				if (ok) { all.add(d); if (c == null) title = d.title; }
			}
			if (c != null) title = c.optString("name");
			else if (!store.isEmpty() && st.stores.containsKey(store)) title = st.stores.get(store).optString("name");
		}
		// ProductList sends "2" for price low to high and "1" for high to low.
		sort(all, r.s("sort").equals("2") ? "1" : r.s("sort").equals("1") ? "2" : r.s("sort"));
		JSONObject reply = o();
		List<Deal> pg = page(all, r, reply);
		put(reply, "ad_grnt_icon", "icons/ad_guarantee.png");
		put(reply, "total", all.size());
		put(reply, "page", Math.max(1, r.j.optInt("page", 1)));
		put(reply, "product_name", title);
		List<JSONObject> ps = new ArrayList<>();
		for (Deal d : pg) {
			JSONObject s = d.store();
			ps.add(o("id", d.id, "ad_guarantee_flag", d.s("ad_guarantee"), "pro_id", d.pid, "pro_title", d.title, "brand_name", d.brand,
					"distance", distance(r, d), "image", d.image, "manf_city", s.optString("location"), "manf_name", s.optString("name"),
					"act_price", amt(d.price), "mrp", amt(d.mrp), "deal_type", "1", "discount_amount", amt(d.mrp - d.price),
					"pricediff", amt(d.mrp - d.price), "full_aquacash_back_title", "", "full_aquacash_back_disc", "",
					"unit_name", d.s("unit"), "over_rate", d.s("rate"), "shipment", d.s("shipment"),
					"shipment_eligible", d.price * d.min >= st.setting("free_ship_above") ? "1" : "0", "shipment_kms", "100",
					"credit_facility", d.s("credit"), "seller_rank", d.s("rank"), "deal_views", d.views,
					"manf_deal", "", "min_qty", d.min, "promo_flag", promoFlag(d), "promo_ribbion", d.s("promo"),
					"coupon_avail_flag", d.s("coupon")));
		}
		return put(reply, "products", arr(ps));
	}

	private Object productDetails(Req r) {
		Account a = r.userOpt("uid");
		Deal d = st.deals.get(r.s("deal_id"));
		if (d == null || d.seed) for (Deal x : products()) if (x.pid.equals(r.s("id"))) d = x;
		if (d == null || d.seed) return o("status", "fail", "message", "This deal is no longer available", "pro_imgs", new JSONArray(), "details", o());
		d.views++;
		JSONArray imgs = new JSONArray(), src = d.j.optJSONArray("images");
		for (int i = 0; i < src.length(); i++) imgs.put(o("img", src.optString(i)));
		if (imgs.length() == 0) imgs.put(o("img", "noImage.png"));
		JSONObject s = d.store();
		return o("status", "success", "pro_imgs", imgs, "details", o("deal_id", d.id, "pid", d.pid, "title", d.title, "brand_name", d.brand,
				"store", s.optString("name"), "seller_location", s.optString("location"), "mrp", amt(d.mrp), "deal_price", amt(d.price),
				"pricediff", amt(d.mrp - d.price), "min_qty", d.min, "max_qty", d.max,
				"unit_name", d.s("unit"), "description", d.s("description"), "deal_views", d.views,
				"over_rate", d.s("rate"), "wishLst_flag", inWishlist(a, d.id) ? "1" : "0", "cart_flag", inCart(a, d.id) ? "1" : "0",
				"share_msg", d.title + " at Rs " + amt(d.price) + " (MRP " + amt(d.mrp) + "): " + st.base + "d/" + d.id));
	}

	// ---- seed deals ----

	private Deal seed(String id) {
		Deal d = st.deals.get(id);
		return d != null && d.seed ? d : null;
	}

	private Object seedDetails(Req r) {
		Account a = r.userOpt("uid");
		Deal d = seed(r.s("id"));
		if (d == null) return o("status", "fail", "data", new JSONArray(), "message", "This deal is no longer available");
		d.views++;
		JSONObject j = d.j;
		long now = System.currentTimeMillis();
		JSONObject deal = o("id", d.id, "price", amt(d.mrp), "options_id", d.id, "min_allowed_qty", d.min,
				"available_qty", d.available, "best_price_min_qty", j.optString("best_price_min_qty"),
				"discount_price", amt(d.price), "end_date", date(d.end().getTime()), "start_date", date(d.start().getTime()),
				"owner_id", d.owner, "cname", j.optString("hatchery"), "pre_days", j.optString("pre_days"),
				"rem_days", Math.max(0, (d.end().getTime() - now) / DAY + 1), "coast_name", j.optString("coast_name"),
				"sname", j.optString("hatchery"), "image", d.image, "rate", j.optString("rate"), "oname", j.optString("owner"),
				"uname", j.optString("hatchery"), "caa", j.optString("caa"), "caa_date", j.optString("caa_date"), "email", j.optString("email"),
				"phone", j.optString("phone"), "vid", j.optString("vid"), "address", j.optString("address"), "location", j.optString("location"),
				"hatch_desc", j.optString("description"), "vlat", j.optString("lat"), "vlongi", j.optString("long"),
				"terms_conditions", "<p>Pickup at the hatchery on the chosen date. Seed is counted and packed in your presence.</p>",
				"shipment", "0", "shipment_eligible", j.optJSONArray("free_ship_zips").length() > 0 ? "1" : "0", "shipment_kms", "100",
				"credit_facility", j.optString("credit"), "seller_rank", j.optString("rank"), "coast", j.optString("coast"));
		List<JSONObject> cps = new ArrayList<>();
		for (JSONObject c : st.coupons.values())
			if (!c.optString("applied_on").equals("product") && OrderApi.couponActive(c))
				cps.add(o("coupon_code", c.optString("code"), "description", c.optString("desc"), "value", c.optString("value"),
						"value_type", c.optString("value_type")));
		JSONObject offer = null;
		for (JSONObject x : st.offers.values()) if (x.optString("tab").equals("seed")) offer = x;
		// The user's cart line for this deal, if any.
		Row row = null;
		if (a != null) for (Row x : a.cart.rows) if (x.deal.equals(d.id)) row = x;
		Date pick = row == null ? null : parseDate(row.date);
		String[] dm = pick == null ? new String[] {"", "", ""} : new java.text.SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(pick).split("-");
		String previous = "";
		for (Booking b : st.bookings.values())
			if (a != null && b.user.equals(a.id) && b.items.toString().contains("\"deal_id\":\"" + d.id + "\"")) previous = "Last ordered on " + date(b.booked);
		int recommends = 0;
		for (Booking b : st.bookings.values()) if (b.rating != null && b.vid.equals(j.optString("vid")) && b.rating.optBoolean("recomend")) recommends++;
		JSONArray imgs = new JSONArray(), src = j.optJSONArray("images");
		for (int i = 0; i < src.length(); i++) imgs.put(o("id", i + 1, "img", src.optString(i)));
		if (imgs.length() == 0) imgs.put(o("id", "1", "img", "noImage.png"));
		String free = j.optJSONArray("free_ship_zips").length() > 0 ? "1" : "0";
		return o("status", "success",
				"data", new JSONArray().put(o("deals_data", deal, "offer", offer == null ? "0" : "1", "view_status", "1")),
				"coupons", arr(cps),
				"offers_details", o("aqua_cash_title", "Pay up to " + st.settings.optString("aqua_cash_max_percent") + "% with aqua cash",
						"promo_discount_title", offer == null ? "" : offer.optString("name"), "promo_discount_disc", offer == null ? "" : offer.optString("description"),
						"promo_discount_ownr_title", "", "promo_discount_ownr_disc", "", "full_aquacash_back_title", "", "full_aquacash_back_disc", "",
						"pur_ern_ofr_title", "", "pur_ern_ofr_desc", ""),
				"deal_options", o("nauplii", j.optString("nauplii"), "brod_id", j.optString("nauplii").equals("0") ? "0" : "1",
						"brod_name", j.optString("nauplii"), "cultrDays_id", "0", "cultrDays_days", "0", "daign_id", j.optString("pcr").equals("0") ? "0" : "1",
						"daign_name", j.optString("pcr"), "pkg_id", "1", "pkg_size", "Bags of 1000 PL", "water_id", "0", "water_type", "0",
						"feed_id", j.optString("feed").equals("0") ? "0" : "1", "feed_parent_id", "0", "feed_isOptions", "0",
						"feed_sub", j.optString("feed"), "pcr_tests", j.optString("pcr")),
				"emi_opt_sts", j.optString("emi"), "emi_opt_desc", "Pay in 3 monthly parts on orders above 50000.",
				"prebook_days", j.optString("pre_days"), "imgsCount", imgs.length(),
				"credit_title", "Credit for regular buyers", "seller_rank", j.optString("rank"), "free_shipment", free,
				"credit_facility", j.optString("credit"), "views_count", d.views, "recomends", recommends,
				"shipping_msg", "Pickup at the hatchery", "description", j.optString("description"),
				"terms", "<p>Bookings can be cancelled up to " + st.settings.optString("cancel_hours") + " hours before pickup.</p>",
				"user_zipcode", a == null ? "0" : a.zip, "cart_qty", row == null ? "" : String.valueOf(row.qty),
				"cart_day", dm[0], "cart_month", dm[1], "cart_year", dm[2], "cart_pl_size", row == null ? "" : row.pl,
				"cart_salinity", row == null ? "" : row.sal, "is_cart", row == null ? "0" : "1",
				"free_ship_msg", free.equals("1") ? "Free shipment to some pincodes: check yours" : "",
				"cpns_list", cps.size(), "wishLst_flag", inWishlist(a, d.id) ? "1" : "0",
				"zendesk_flag", st.settings.optJSONObject("support").optString("zendesk_flag"), "previous_order", previous,
				"wb_url", st.settings.optJSONObject("support").optString("wb_url"),
				"best_price_txt", "Need " + j.optString("best_price_min_qty") + " or more? Ask the hatchery for its best price.",
				"disclaimer_flag", "1", "disclaimer_txt", st.settings.optString("disclaimer"), "imgs", imgs);
	}

	private Object plSalinity(Req r) {
		r.user();
		Deal d = seed(r.s("deal_id"));
		if (d == null) return o("status", "fail", "plsizes", new JSONArray(), "salinities", new JSONArray());
		return o("status", "success", "plsizes", arr(d.ints("pl_sizes")), "salinities", arr(d.ints("salinities")));
	}

	private Object seedDeals(Req r) {
		r.userOpt();
		Set<String> ids = split(r.s("deal_ids"));
		String sp = r.s("species"), coast = r.s("coast");
		List<Deal> all = new ArrayList<>();
		for (Deal d : st.deals.values()) {
			if (!d.seed) continue;
			boolean ok = !ids.isEmpty() ? ids.contains(d.id) : sp.isEmpty() || sp.equals("0") || d.s("species").equals(sp);
			if (!coast.isEmpty() && !coast.equals("0")) ok &= d.s("coast").equalsIgnoreCase(coast);
			if (ok) all.add(d);
		}
		sort(all, r.s("sort"));
		JSONObject reply = o("status", "success");
		List<Deal> pg = page(all, r, reply);
		put(reply, "title", st.species.containsKey(sp) ? st.species.get(sp).optString("name") : "Seed deals");
		List<JSONObject> out = new ArrayList<>();
		for (Deal d : pg) {
			List<Integer> pl = d.ints("pl_sizes");
			out.add(o("id", d.id, "owner_id", d.owner, "title", d.title, "oname", d.brand, "location", d.s("location"),
					"price", amt(d.mrp), "discount_price", amt(d.price), "image", d.image, "rate", d.s("rate"),
					"pl_size", pl.isEmpty() ? "" : "PL " + pl.get(0) + "-" + pl.get(pl.size() - 1)));
		}
		return put(reply, "deals", arr(out));
	}

	// ---- wishlist ----

	private Object addToWishlist(Req r) {
		Account a = r.user("uid");
		Deal d = st.deals.get(r.s("id"));
		if (d == null) return o("status", "fail", "message", "Unknown deal");
		if (inWishlist(a, d.id)) return o("status", "fail", "message", "Already in your wishlist");
		a.wishlist.put(st.next(), d.id);
		return o("status", "success", "message", "Added to your wishlist");
	}

	private Object wishlist(Req r) {
		Account a = r.user();
		List<JSONObject> items = new ArrayList<>();
		double total = 0;
		for (Map.Entry<String, String> e : a.wishlist.entrySet()) {
			Deal d = st.deals.get(e.getValue());
			List<Integer> pl = d.ints("pl_sizes"), sal = d.ints("salinities");
			total += d.price * d.min;
			items.add(o("pid", d.pid, "cart_flag", inCart(a, d.id) ? "1" : "0", "type", d.type(), "min_qty", d.min,
					"max_qty", d.maxQty(), "mrp", amt(d.mrp), "disc_price", amt(d.price), "deal_type", d.type(),
					"id", e.getKey(), "pro_name", d.title, "brand", d.brand, "qty", d.min, "amount", money(d.price * d.min),
					"img", d.image, "deal_id", d.id, "salinity", d.seed && !sal.isEmpty() ? String.valueOf(sal.get(0)) : "0",
					"pl_size", d.seed && !pl.isEmpty() ? String.valueOf(pl.get(0)) : "0",
					"pickup_date", d.seed ? date(d.start().getTime()) : "0"));
		}
		return o("status", "success", "total", money(total), "count", items.size(), "lst_items", arr(items));
	}

	// ---- leads, sharing ----

	private Object checkBestPrice(Req r) {
		Account a = r.user();
		for (JSONObject l : st.leads)
			if (l.optString("kind").equals("best_price") && l.optString("user").equals(a.id) && l.optString("did").equals(r.s("deal_id")))
				return o("status", "success", "proceed", "0", "msg", "You already asked for the best price on this deal. The hatchery will call you.");
		return o("status", "success", "proceed", "1", "msg", "");
	}

	private Object saveBestPrice(Req r) {
		Account a = r.user();
		Deal d = seed(r.s("did"));
		if (d == null) return o("status", "fail", "message", "Unknown deal");
		long min = (long) num(d.s("best_price_min_qty"));
		if (num(r.s("req_qty")) < min) return o("status", "fail", "message", "Ask for at least " + min + " seed");
		JSONObject l = o("kind", "best_price", "user", a.id, "at", time(System.currentTimeMillis()));
		for (String k : new String[] {"did", "dtype", "req_qty", "state", "city", "address", "pincode"}) put(l, k, r.s(k));
		st.leads.add(l);
		return o("status", "success", "message", d.brand + " will call you with its best price.");
	}

	private Object checkFreeShipment(Req r) {
		Account a = r.user();
		Deal d = st.deals.get(r.s("did"));
		String zip = r.s("zip");
		if (d == null || !zip.matches("\\d{6}")) return o("status", "fail", "msg", "Enter a valid 6-digit pincode");
		a.zip = zip;
		if (freeZip(d, zip)) return o("status", "success", "msg", "Free shipment to " + zip);
		return o("status", "success", "msg", "Shipment charges apply to " + zip);
	}

	/** Whether a deal ships free to a pincode: one that starts with one of its free_ship_zips. */
	static boolean freeZip(Deal d, String zip) {
		JSONArray z = d.j.optJSONArray("free_ship_zips");
		for (int i = 0; z != null && i < z.length(); i++)
			if (zip.startsWith(z.optString(i))) return true;
		return false;
	}

	private Object tinyUrl(Req r) {
		r.userOpt();
		Deal d = st.deals.get(r.s("did"));
		if (d == null) return o("msg", "Download the app for the best seed and feed deals", "tinyurl", st.settings.optString("app_link"));
		return o("msg", d.title + " from " + d.brand + " at Rs " + amt(d.price) + ". See it in the app:", "tinyurl", st.base + "d/" + d.id);
	}

	// ---- offers and coupons ----

	private static boolean offerLive(JSONObject x) {
		long now = System.currentTimeMillis();
		return x.optString("offer_duration").equals("1")
				|| day(x.optInt("start")).getTime() <= now && now < day(x.optInt("end") + 1).getTime();
	}

	private Object promoOffer(Req r) {
		r.userOpt();
		JSONObject x = st.offers.get(r.s("ofr_id"));
		if (x == null || !offerLive(x)) return o("status", "fail", "data", o(), "message", "This offer has ended");
		return o("status", "success", "data", o("endDate", date(day(x.optInt("end")).getTime()), "description", x.optString("description"),
				"terms", x.optString("terms"), "discount_type", x.optString("type"), "title", x.optString("name"), "image", x.optString("image"),
				"offer_duration", x.optString("offer_duration")));
	}

	private Object promoOffers(Req r) {
		r.userOpt();
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject x : st.offers.values()) {
			if (!x.optString("tab").equals(r.s("tab")) || !offerLive(x)) continue;
			out.add(o("id", x.optString("id"), "name", x.optString("name"), "promo_code", x.optString("promo_code"),
					"start", date(day(x.optInt("start")).getTime()), "end", date(day(x.optInt("end")).getTime()),
					"type", x.optString("type"), "value", x.optString("value"), "value2", x.optString("value2"), "event_id", x.optString("event_id"),
					"description", x.optString("description"), "status", "1", "min_value", x.optString("min_value"),
					"max_value", x.optString("max_value"), "created_on", date(day(x.optInt("start")).getTime()),
					"terms_conditions", x.optString("terms"), "image", x.optString("image"), "offer_duration", x.optString("offer_duration")));
		}
		return o("status", "success", "offers", arr(out));
	}

	private Object promotedDeals(Req r) {
		r.userOpt();
		long now = System.currentTimeMillis();
		List<JSONObject> out = new ArrayList<>();
		for (Deal d : st.deals.values()) {
			if (!d.s("promoted").equals("1")) continue;
			long end = d.seed ? d.end().getTime() + DAY : day(7).getTime(), left = Math.max(0, end - now);
			out.add(o("type", d.seed ? "seed" : "product", "did", d.id, "pid", d.pid, "days", left,
					"time", time(end), "title", d.title, "brand", d.brand, "price", amt(d.mrp), "deal_price", amt(d.price),
					"deal_views", d.views, "over_rate", d.s("rate"), "img", d.image,
					"aqua_cash_title", d.seed ? "Pay up to " + st.settings.optString("aqua_cash_max_percent") + "% with aqua cash" : "",
					"distance", distance(r, d), "micro_time", left));
		}
		return o("deals", arr(out));
	}

	private Object couponDetails(Req r) {
		Account a = r.userOpt();
		JSONObject c = null;
		for (JSONObject x : st.coupons.values()) if (x.optString("id").equals(r.s("cid"))) c = x;
		if (c == null) return o("status", "fail", "message", "Unknown coupon");
		boolean pct = c.optString("value_type").equals("percent");
		String end = date(day(c.optInt("end")).getTime());
		int used = 0;
		for (Account x : st.accounts.values()) used += x.couponUses.getOrDefault(c.optString("code").toUpperCase(Locale.ROOT), 0);
		int mine = a == null ? 0 : a.couponUses.getOrDefault(c.optString("code").toUpperCase(Locale.ROOT), 0);
		JSONObject t = c.optJSONObject("target");
		String tid = t.optString("id"), page = t.optString("page");
		int count = page.equals("brand") ? dealCount(d -> d.s("brand").equals(tid)) : page.equals("product") ? 1
				: t.optString("dType").equals("1") ? (int) st.deals.values().stream().filter(d -> d.seed && d.s("species").equals(tid)).count()
				: dealCount(d -> inCat(d, tid));
		return o("status", "success", "coupon_details", o("coupon_title", c.optString("title"), "code", c.optString("code"),
				"applied_on_name", c.optString("applied_on_name"), "date_msg", "Valid till " + end, "time_msg", "Till 11:59 PM",
				"date_time_msg", "Valid till " + end + ", 11:59 PM",
				"quantity_msg", "Use " + c.optString("per_user") + " time(s) per user" + (mine > 0 ? ", used " + mine : ""),
				"count_msg", Math.max(0, (int) num(c.optString("count")) - used) + " left",
				"value_msg", pct ? c.optString("value") + "% off, up to Rs " + c.optString("max") + ", on orders above Rs " + c.optString("min_order")
						: "Rs " + c.optString("value") + " off on orders above Rs " + c.optString("min_order"),
				"applied_on", c.optString("applied_on"), "desc", c.optString("desc"), "value", c.optString("value"), "img", c.optString("img"),
				"status", OrderApi.couponActive(c) ? "1" : "0"),
				"target", o("page", page, "id", tid, "dType", t.optString("dType"), "count", count, "title", t.optString("title")));
	}

	// ---- search and trends ----

	private JSONObject item(String type, String id, boolean click) {
		JSONObject x;
		if (type.equals("product")) {
			Deal d = null;
			for (Deal p : products()) if (p.pid.equals(id)) d = p;
			if (d == null) return null;
			x = o("id", d.pid, "category_name", d.title, "dealcount", "1", "type", "product", "dtype", "1", "deal_id", d.id, "logo", d.image);
		} else if (type.equals("brand")) {
			if (!st.brands.containsKey(id)) return null;
			x = brandItem(id);
			put(x, "dtype", "1");
			put(x, "deal_id", "0");
		} else {
			JSONObject c = st.categories.get(id);
			if (c == null) return null;
			x = o("id", id, "category_name", c.optString("name"), "dealcount", dealCount(d -> inCat(d, id)), "type", "Pcategory",
					"dtype", "1", "deal_id", "0", "logo", c.optString("logo"));
		}
		if (click) put(x, "click", "1");
		return x;
	}

	private Object trends(Req r) {
		Account a = r.user();
		List<JSONObject> data = new ArrayList<>(), saved = new ArrayList<>(), grid = new ArrayList<>();
		for (JSONObject t : list(st.cat, "trends")) {
			JSONObject x = item(t.optString("type"), t.optString("id"), false);
			if (x != null) data.add(x);
		}
		for (Map.Entry<String, String[]> e : st.searches.entrySet()) {
			if (!e.getValue()[0].equals(a.id)) continue;
			JSONObject x = item(e.getValue()[2], e.getValue()[1], false);
			if (x != null) saved.add(0, put(x, "dealcount", e.getKey()));
		}
		for (Deal d : products()) if (d.s("promoted").equals("1")) grid.add(item("product", d.pid, false));
		return o("status", "success", "data", arr(data), "data1", arr(saved), "data2", arr(grid));
	}

	private Object search(Req r) {
		r.userOpt();
		String q = r.s("srh").toLowerCase(Locale.ROOT);
		List<JSONObject> ps = new ArrayList<>(), bs = new ArrayList<>(), cs = new ArrayList<>();
		if (q.isEmpty()) return o("status", "fail", "products", arr(ps), "brands", arr(bs), "categories", arr(cs));
		for (Deal d : products())
			if ((d.title + " " + d.brand).toLowerCase(Locale.ROOT).contains(q)) ps.add(item("product", d.pid, true));
		for (String b : st.brands.keySet()) if (brandName(b).toLowerCase(Locale.ROOT).contains(q)) bs.add(item("brand", b, false));
		for (String c : st.categories.keySet())
			if (st.categories.get(c).optString("name").toLowerCase(Locale.ROOT).contains(q)) cs.add(item("Pcategory", c, false));
		return o("status", "success", "products", arr(ps), "brands", arr(bs), "categories", arr(cs));
	}

	private Object saveSearch(Req r) {
		Account a = r.user();
		String type = r.s("type").equals("1") ? "product" : r.s("type").equals("3") ? "brand" : "Pcategory", id = r.s("search_id");
		if (item(type, id, false) == null) return o("status", "fail");
		st.searches.values().removeIf(s -> s[0].equals(a.id) && s[1].equals(id) && s[2].equals(type));
		st.searches.put(st.next(), new String[] {a.id, id, type});
		return o("status", "success");
	}

	// ---- smart cart ----

	private Object smartList(Req r) {
		Account a = r.user();
		JSONObject f = null;
		for (JSONObject x : list(st.cat, "smart_filters")) if (x.optString("id").equals(r.s("dtype"))) f = x;
		List<JSONObject> out = new ArrayList<>();
		for (Deal d : st.deals.values()) {
			if (f == null || (f.optString("seed").equals("1") ? !d.seed : d.seed || !inCat(d, f.optString("cat")))) continue;
			String qty = String.valueOf(d.min), pl = "0", sal = "0", date = "0";
			if (d.seed) {
				pl = String.valueOf(d.ints("pl_sizes").get(0));
				sal = String.valueOf(d.ints("salinities").get(0));
				date = date(d.start().getTime());
			}
			// The last order of this deal sets the suggested quantity and sizes.
			for (Booking b : st.bookings.values()) {
				if (!b.user.equals(a.id)) continue;
				for (int i = 0; i < b.items.length(); i++) {
					JSONObject it = b.items.optJSONObject(i);
					if (!it.optString("deal_id").equals(d.id)) continue;
					qty = it.optString("quantity");
					if (d.seed) { pl = it.optString("plsize"); sal = it.optString("salinity"); }
				}
			}
			out.add(o("did", d.id, "dtype", d.type(), "salinity", sal, "pl", pl, "qty", qty, "date", date, "type", d.type(),
					"unit_pack", d.seed ? "Bags of 1000 PL" : d.s("unit"), "mrp", amt(d.mrp), "deal_price", amt(d.price),
					"brand_name", d.brand, "product_name", d.title, "img", d.image, "start_date", d.seed ? date(d.start().getTime()) : "",
					"end_date", d.seed ? date(d.end().getTime()) : "", "pickup_date", date, "pid", d.pid,
					"cart_flag", inCart(a, d.id) ? "1" : "0"));
		}
		return o("status", f == null ? "fail" : "success", "data", arr(out));
	}
}
