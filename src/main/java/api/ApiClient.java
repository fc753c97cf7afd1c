/*
 * Sends each request to a server endpoint as an HTTP POST whose only form parameter holds a
 * serialized JSON object, and hands the raw response text back to the caller. Every public method
 * runs the same sequence. It builds a JSONObject from its arguments, wraps the JSON text in a
 * URL-encoded form entity, and executes it on a new DefaultHttpClient. It then passes the entity
 * stream to ResponseReader.readStream, which joins the lines into one string. No client,
 * connection or cookie store is kept between calls, so calls do not depend on one another or on
 * their order. Because execute blocks on the network, callers must run these methods off Android's
 * main thread; if they don't, the platform's main-thread network check throws a runtime exception,
 * the catch absorbs it, and the call yields null.
 */
package api;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Posts requests as a JSON object in the form field "req" and returns the response body,
 * or null when the request fails.
 */
public class ApiClient {

	Context context;

	public ApiClient(Context context) {
		this.context = context;
	}

	/**
	 * Sends six string keys: id, token, booking_id, booking_type, option and reason. With
	 * org.json, putting a null value removes the key instead of writing JSON null, so a null
	 * reason produces an object with only five members. An empty string is still sent as "".
	 */
	public String submitBookingOption(String url, String id, String token, String bookingId, String bookingType,
			String option, String reason) {
		// A fresh client per call means nothing survives the call: no cookies, no pooled
		// connection. Every other method in this class follows the same pattern.
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			// The payload is built inside the try, so a JSONException from put is caught the same
			// way as a network error and turns into a null result.
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("booking_id", bookingId);
			object.put("booking_type", bookingType);
			object.put("option", option);
			object.put("reason", reason);
			List pairs = new ArrayList();
			// The whole JSON text travels as the value of one name/value pair named req. No
			// argument is sent as a separate form field, so the server must read req and parse it
			// as JSON.
			pairs.add(new BasicNameValuePair("req", object.toString()));
			// UrlEncodedFormEntity percent-encodes the pair into an
			// application/x-www-form-urlencoded body. For example, the object {"mobile":"98"}
			// becomes req=%7B%22mobile%22%3A%2298%22%7D, and any space becomes a plus sign.
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			// execute blocks until the response arrives, and the status code is never read, so an
			// error response's body is returned as text just like a success. If the response
			// carries no entity, getEntity returns null and the chained getContent throws, which
			// lands in the catch below.
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			// Every failure (JSON building, encoding, I/O, or a runtime exception) is only printed
			// to standard error, and the caller receives null. Callers must therefore check for
			// null before parsing the result.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, ofr_id and resolution_user. The offerId argument travels under the key
	 * ofr_id, so the Java name and the wire name differ; a rename on one side does not affect the
	 * other.
	 */
	public String fetchOffer(String url, String id, String token, String offerId, String resolutionUser) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("ofr_id", offerId);
			object.put("resolution_user", resolutionUser);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds a three-key object: id, token and cid. For the call fetchByCid(u, "5", "t", "9"), the
	 * JSON holds id "5", token "t" and cid "9", all as quoted strings, posted to u.
	 */
	public String fetchByCid(String url, String id, String token, String cid) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("cid", cid);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The user identifier goes under the key userid here, not id or uid as in the other methods.
	 * token is the last parameter rather than the third. The keys sent are tab, resolution_user,
	 * userid and token.
	 */
	public String fetchTab(String url, String tab, String resolutionUser, String userId, String token) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("tab", tab);
			object.put("resolution_user", resolutionUser);
			object.put("userid", userId);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends only id and token. fetchUserDetails, fetchUserInfo, fetchUserList, fetchUserRecords,
	 * fetchUserItems, fetchUserStatus, fetchUserSummary, fetchUserSettings and fetchUserEntries
	 * build exactly this two-key payload too, so the url the caller passes is the only thing that
	 * tells these ten requests apart.
	 */
	public String fetchUserData(String url, String id, String token) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends uid and token only. fetchAccountDetails, fetchAccountInfo, fetchAccountList,
	 * fetchAccountStatus and fetchAccountSummary post this identical payload, so the endpoint url
	 * alone decides what comes back.
	 */
	public String fetchAccountData(String url, String uid, String token) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends nine string keys: id, token, name, mobile, email, cname, message, stype and role.
	 * Because every value is a String, a phone number or other number must already be text, and
	 * any null argument simply drops its key from the object.
	 */
	public String sendEnquiry(String url, String id, String token, String name, String mobile, String email,
			String cname, String message, String stype, String role) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("name", name);
			object.put("mobile", mobile);
			object.put("email", email);
			object.put("cname", cname);
			object.put("message", message);
			object.put("stype", stype);
			object.put("role", role);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends otp, pwd and mobile with no id or token, so the server can tie the request to an
	 * account only through mobile and otp. The new password goes under pwd here, whereas
	 * changePassword uses new_pwd and the login methods use password.
	 */
	public String resetPassword(String url, String otp, String pwd, String mobile) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("otp", otp);
			object.put("pwd", pwd);
			object.put("mobile", mobile);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same uid-and-token payload as fetchAccountData. If token is null, the object holds only uid
	 * and the encoded body shrinks accordingly; no placeholder value is sent.
	 */
	public String fetchAccountDetails(String url, String uid, String token) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends deal_id, id and token. deal_id is put first, but JSON members are matched by key
	 * rather than position, so the order of these calls has no effect on the server.
	 */
	public String fetchDeal(String url, String id, String token, String dealId) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("deal_id", dealId);
			object.put("id", id);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Carries both id and uid, plus token, where most methods carry only one of the two
	 * identifiers. The parameter order is (url, id, uid, token); since both identifiers are
	 * Strings, swapping them still compiles, so the order at call sites matters.
	 */
	public String fetchByIdForUser(String url, String id, String uid, String token) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("uid", uid);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds the same thirteen keys as placeOrder and adds a fourteenth, cartCount, written in
	 * camel case while the rest use underscores. All amounts are Strings and are sent exactly as
	 * formatted: "150.00" arrives as that text, not as the number 150.
	 */
	public String placeCartOrder(String url, String uid, String token, String mode, String addId, String code,
			String couponAmount, String otherAmount, String aquaCash, String couponsAmt, String acDiscount,
			String promoDiscount, String appliedPromos, String quickBuy, String cartCount) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			object.put("mode", mode);
			object.put("add_id", addId);
			object.put("code", code);
			object.put("coupon_amount", couponAmount);
			object.put("other_amount", otherAmount);
			object.put("aqua_cash", aquaCash);
			object.put("coupons_amt", couponsAmt);
			object.put("ac_discount", acDiscount);
			object.put("promodiscount", promoDiscount);
			object.put("applied_promos", appliedPromos);
			object.put("quick_buy", quickBuy);
			object.put("cartCount", cartCount);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends ten keys with no token. page is the only int and is written as a JSON number, so page
	 * 2 appears as "page":2, while lat1 and long1 stay quoted strings such as "16.5". deal_ids and
	 * multideal_ad_id are the same keys fetchStoreProducts uses.
	 */
	public String fetchSpeciesDeals(String url, String id, String species, String coast, String sort, String lat1,
			String long1, String dealType, int page, String dealIds, String multidealAdId) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("species", species);
			object.put("coast", coast);
			object.put("sort", sort);
			object.put("page", page);
			object.put("lat1", lat1);
			object.put("long1", long1);
			object.put("deal_type", dealType);
			object.put("deal_ids", dealIds);
			object.put("multideal_ad_id", multidealAdId);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends thirteen string keys: uid, token, mode, add_id, code, coupon_amount, other_amount,
	 * aqua_cash, coupons_amt, ac_discount, promodiscount, applied_promos and quick_buy. This is
	 * placeCartOrder without cartCount, and the identity keys are uid and token rather than id.
	 */
	public String placeOrder(String url, String uid, String token, String mode, String addId, String code,
			String couponAmount, String otherAmount, String aquaCash, String couponsAmt, String acDiscount,
			String promoDiscount, String appliedPromos, String quickBuy) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			object.put("mode", mode);
			object.put("add_id", addId);
			object.put("code", code);
			object.put("coupon_amount", couponAmount);
			object.put("other_amount", otherAmount);
			object.put("aqua_cash", aquaCash);
			object.put("coupons_amt", couponsAmt);
			object.put("ac_discount", acDiscount);
			object.put("promodiscount", promoDiscount);
			object.put("applied_promos", appliedPromos);
			object.put("quick_buy", quickBuy);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id and sid with no token. If sid is null the object holds only id, and the server
	 * receives a single-member object rather than a sid set to null.
	 */
	public String fetchBySid(String url, String id, String sid) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("sid", sid);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends uid, token and pid. fetchProduct sends the same pid keyed by id instead of uid, and
	 * fetchProductInCategory adds cid, so the identity key depends on which of the three methods
	 * is called.
	 */
	public String fetchProductForUser(String url, String uid, String token, String pid) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			object.put("pid", pid);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token and add_id. add_id is the same key that placeOrder, placeCartOrder,
	 * submitOrder and updateAddress use for this value.
	 */
	public String sendAddressId(String url, String id, String token, String addId) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("add_id", addId);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Puts uid, name, city, email and zip, in a different order from the parameters (email
	 * precedes city in the signature). The order is harmless because members are looked up by key.
	 * No token is included in this payload.
	 */
	public String updateProfile(String url, String uid, String name, String email, String city, String zip) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("name", name);
			object.put("city", city);
			object.put("email", email);
			object.put("zip", zip);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same id-and-token payload as fetchUserData. With both arguments null, the object is empty
	 * and the body becomes req=%7B%7D, exactly what fetchAll sends.
	 */
	public String fetchUserDetails(String url, String id, String token) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Posts an empty JSON object, so the body is always req=%7B%7D (the text {} percent-encoded),
	 * and only the url selects what the server returns. fetchDefaults builds the identical
	 * request.
	 */
	public String fetchAll(String url) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends uid, token, type and booking_id. fetchBooking sends booking_id alongside id rather
	 * than uid, and fetchBookingDetails uses book_id instead, so the booking key name depends on
	 * the method.
	 */
	public String fetchBookingByType(String url, String uid, String token, String type, String bookingId) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			object.put("type", type);
			object.put("booking_id", bookingId);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, lat1 and long1. The two coordinates travel as strings exactly as the caller
	 * formatted them: passing "17.38" sends the text "17.38", and no rounding or validation
	 * happens here.
	 */
	public String fetchNearby(String url, String id, String token, String lat1, String long1) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("lat1", lat1);
			object.put("long1", long1);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends type, id and deal_id with no token. The argument order is (url, type, id, dealId),
	 * with type first, unlike fetchDealDetails where the deal id follows the token.
	 */
	public String fetchDealByType(String url, String type, String id, String dealId) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("type", type);
			object.put("id", id);
			object.put("deal_id", dealId);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, deal_id and deal_type. fetchDealInfo carries comparable arguments under the
	 * shorter keys did and dtype, so the two payloads are not interchangeable even though the
	 * values look alike.
	 */
	public String fetchDealDetails(String url, String id, String token, String dealId, String dealType) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("deal_id", dealId);
			object.put("deal_type", dealType);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, brand_id and status. status is a String, so whatever text the caller
	 * chooses, such as "1" or "active", reaches the server unchanged.
	 */
	public String setBrandStatus(String url, String id, String token, String brandId, String status) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("brand_id", brandId);
			object.put("status", status);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends six keys: the five that applyOffers sends (id, token, apply_ac, apply_coupon,
	 * apply_coupon_code) plus quick_buy. Passing null for quickBuy makes the payload identical to
	 * applyOffers.
	 */
	public String applyCheckoutOffers(String url, String id, String token, String applyAc, String applyCoupon,
			String applyCouponCode, String quickBuy) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("apply_ac", applyAc);
			object.put("apply_coupon", applyCoupon);
			object.put("apply_coupon_code", applyCouponCode);
			object.put("quick_buy", quickBuy);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends just otp and mobile. loginWithOtp posts the same two values together with device_id,
	 * version, platform and language.
	 */
	public String verifyOtp(String url, String otp, String mobile) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("otp", otp);
			object.put("mobile", mobile);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same uid-and-token payload as fetchAccountData. Because uid is a String, an identifier such
	 * as "0042" keeps its leading zeros on the wire.
	 */
	public String fetchAccountInfo(String url, String uid, String token) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends a single key, mobile. sendMobile, submitMobile, verifyMobile, checkMobile,
	 * registerMobile and requestOtp all build this one-key object, so for "9000" each posts
	 * req=%7B%22mobile%22%3A%229000%22%7D and the url alone distinguishes them.
	 */
	public String sendMobile(String url, String mobile) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("mobile", mobile);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token and resolution_user. fetchCidForResolution and fetchByIdForResolution also
	 * carry resolution_user, but with different identity keys.
	 */
	public String fetchForResolution(String url, String id, String token, String resolutionUser) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("resolution_user", resolutionUser);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, did, zip and type. zip is a String, so a value like "01234" keeps its
	 * leading zero, which an int field would lose.
	 */
	public String checkDeliveryZip(String url, String id, String token, String did, String zip, String type) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("did", did);
			object.put("zip", zip);
			object.put("type", type);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends uid, token and id. fetchEntryDetailsForUser and fetchEntryStatusForUser build the same
	 * three-key object. The parameter order here is (url, uid, token, id), unlike
	 * fetchByIdForUser's (url, id, uid, token).
	 */
	public String fetchEntryForUser(String url, String uid, String token, String id) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			object.put("id", id);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same id-and-token payload as fetchUserData. A null token is omitted rather than sent as
	 * null, so the server sees the key missing.
	 */
	public String fetchUserInfo(String url, String id, String token) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Identical payload to fetchEntryForUser: uid, token and id, in the same parameter order.
	 */
	public String fetchEntryDetailsForUser(String url, String uid, String token, String id) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			object.put("id", id);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends type, tid, dtype and uid, with no token. uid is the second parameter but is put last;
	 * its position inside the object has no effect.
	 */
	public String fetchByTypeAndTid(String url, String uid, String type, String tid, String dtype) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("type", type);
			object.put("tid", tid);
			object.put("dtype", dtype);
			object.put("uid", uid);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token and booking_id. This is the same booking key that submitBookingOption,
	 * fetchBookingByType and the payment-verification call use.
	 */
	public String fetchBooking(String url, String id, String token, String bookingId) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("booking_id", bookingId);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends only type and uid. A null type leaves the object with uid alone.
	 */
	public String fetchByTypeForUser(String url, String type, String uid) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("type", type);
			object.put("uid", uid);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same one-key mobile payload as sendMobile. The result is the raw response text, or null on
	 * any exception.
	 */
	public String submitMobile(String url, String mobile) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("mobile", mobile);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends city and sid, with no user identifier or token. Both values are free text passed
	 * through unchanged.
	 */
	public String fetchCityBySid(String url, String city, String sid) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("city", city);
			object.put("sid", sid);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends only mobile and password. loginWithPassword posts these two plus device_id, version,
	 * platform and language, so choose the method the endpoint expects.
	 */
	public String login(String url, String mobile, String password) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("mobile", mobile);
			object.put("password", password);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends cid, id and resolution_user, with no token. The argument order (url, cid, id,
	 * resolutionUser) puts cid first.
	 */
	public String fetchCidForResolution(String url, String cid, String id, String resolutionUser) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("cid", cid);
			object.put("id", id);
			object.put("resolution_user", resolutionUser);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends nine keys: id, token, did, dtype, req_qty, state, city, address and pincode. The
	 * postal code goes under pincode here, while saveAddress and updateAddress send it as zip.
	 */
	public String requestQuantity(String url, String id, String token, String did, String dtype, String reqQty,
			String state, String city, String address, String pincode) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("did", did);
			object.put("dtype", dtype);
			object.put("req_qty", reqQty);
			object.put("state", state);
			object.put("city", city);
			object.put("address", address);
			object.put("pincode", pincode);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, from and activity together with the token argument. The response text is returned
	 * as usual, and callers that discard it still wait for the full round trip.
	 */
	public String logActivity(String url, String id, String token, String from, String activity) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("toekn", token);
			object.put("from", from);
			object.put("activity", activity);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends six keys: uid, token, language, resolution_user, version_code and version_name. Both
	 * version values are Strings, so a code of 12 must be passed as "12" and arrives quoted.
	 */
	public String checkAppVersion(String url, String uid, String token, String language, String resolutionUser,
			String versionCode, String versionName) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			object.put("language", language);
			object.put("resolution_user", resolutionUser);
			object.put("version_code", versionCode);
			object.put("version_name", versionName);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends width, height, from, resolution_user, version_code and version_name, plus id and the
	 * token argument. width and height are Strings, so "1080" is sent as text rather than as a
	 * JSON number.
	 */
	public String reportScreen(String url, String id, String token, String width, String height, String from,
			String resolutionUser, String versionCode, String versionName) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("toekn", token);
			object.put("width", width);
			object.put("height", height);
			object.put("from", from);
			object.put("resolution_user", resolutionUser);
			object.put("version_code", versionCode);
			object.put("version_name", versionName);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token and lead_type. lead_type is free text, passed through without checking.
	 */
	public String fetchLeads(String url, String id, String token, String leadType) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("lead_type", leadType);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same id-and-token payload as fetchUserData. The method returns the body even when the server
	 * responds with an error status.
	 */
	public String fetchUserList(String url, String id, String token) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, search_id and type. The search method sends its text under srh instead, so
	 * the two endpoints take differently named fields.
	 */
	public String fetchSearch(String url, String id, String token, String searchId, String type) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("search_id", searchId);
			object.put("type", type);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends uid and push_id, with no token. updatePushId sends the same push_id keyed by id and
	 * token, so the two take different identity keys.
	 */
	public String registerPushId(String url, String uid, String pushId) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("push_id", pushId);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, pid, time and selectedQue. time and selectedQue are Strings, so any list of
	 * selections must already be serialized into one string by the caller.
	 */
	public String submitAnswers(String url, String id, String token, String pid, String time, String selectedQue) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("pid", pid);
			object.put("time", time);
			object.put("selectedQue", selectedQue);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends fetchByIdForUser's id, uid and token plus resolution_user, keeping the same leading
	 * argument order (url, id, uid, token).
	 */
	public String fetchByIdForResolution(String url, String id, String uid, String token, String resolutionUser) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("uid", uid);
			object.put("token", token);
			object.put("resolution_user", resolutionUser);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token and srh. The search text is embedded as a JSON string and then form-encoded,
	 * so input like "a&b" arrives intact: the & becomes %26 in the body and is restored on
	 * decoding.
	 */
	public String search(String url, String id, String token, String srh) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("srh", srh);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends uid, token, pid and cid, which is fetchProductForUser's payload plus cid.
	 */
	public String fetchProductInCategory(String url, String uid, String token, String pid, String cid) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			object.put("pid", pid);
			object.put("cid", cid);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same one-key mobile payload as sendMobile. With a null mobile the object is empty and the
	 * body is req=%7B%7D.
	 */
	public String verifyMobile(String url, String mobile) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("mobile", mobile);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same id-and-token payload as fetchUserData. Lines in the response are joined without
	 * separators by ResponseReader.
	 */
	public String fetchUserRecords(String url, String id, String token) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token and pid. fetchProductForUser sends the same pid under uid instead of id.
	 */
	public String fetchProduct(String url, String id, String token, String pid) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("pid", pid);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Relays three payment-gateway values (payment id, order id and signature) unchanged,
	 * alongside id, token and booking_id. The client only passes them through; it does not verify
	 * them.
	 */
	public String verifyRazorpayPayment(String url, String id, String token, String razorpayPaymentId,
			String razorpayOrderId, String razorpaySignature, String bookingId) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("razorpay_payment_id", razorpayPaymentId);
			object.put("razorpay_order_id", razorpayOrderId);
			object.put("razorpay_signature", razorpaySignature);
			object.put("booking_id", bookingId);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, did and type. sendDealType builds the same four keys but takes its
	 * arguments in the order (id, token, type, did), so the two signatures differ despite the
	 * identical payload.
	 */
	public String fetchDealOfType(String url, String id, String token, String did, String type) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("did", did);
			object.put("type", type);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends eight keys: id, token, name, mobile, state, city, address and zip. updateAddress sends
	 * these plus add_id.
	 */
	public String saveAddress(String url, String id, String token, String name, String mobile, String state,
			String city, String address, String zip) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("name", name);
			object.put("mobile", mobile);
			object.put("state", state);
			object.put("city", city);
			object.put("address", address);
			object.put("zip", zip);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, order_id, amount, billing_email and userMobile, the last in camel case.
	 * amount is a String, so "499.50" is sent as that exact text.
	 */
	public String initiatePayment(String url, String id, String token, String orderId, String amount,
			String billingEmail, String userMobile) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("order_id", orderId);
			object.put("amount", amount);
			object.put("billing_email", billingEmail);
			object.put("userMobile", userMobile);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, bid and type. fetchBid, fetchBidDetails and fetchBidStatus send the same
	 * keys without type.
	 */
	public String fetchBidOfType(String url, String id, String token, String bid, String type) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("bid", bid);
			object.put("type", type);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends eight string keys: id, token, deal_id, deal_type, quantity, pl_size, salinity and
	 * pickup_date. addDealToCart posts the same eight keys. pickup_date is sent in whatever format
	 * the caller supplies.
	 */
	public String bookDeal(String url, String id, String token, String dealId, String quantity, String plSize,
			String salinity, String pickupDate, String dealType) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("deal_id", dealId);
			object.put("deal_type", dealType);
			object.put("quantity", quantity);
			object.put("pl_size", plSize);
			object.put("salinity", salinity);
			object.put("pickup_date", pickupDate);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends eleven keys with no token. page is an int and is written as an unquoted JSON number,
	 * while lat1, long1, sort and the remaining values are quoted strings. fetchMoreDeals extends
	 * this payload.
	 */
	public String fetchDeals(String url, String uid, String dealOfferType, int page, String tid, String type,
			String dtype, String catId, String sort, String bid, String lat1, String long1) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("tid", tid);
			object.put("type", type);
			object.put("dtype", dtype);
			object.put("cat_id", catId);
			object.put("uid", uid);
			object.put("page", page);
			object.put("deal_offer_type", dealOfferType);
			object.put("bid", bid);
			object.put("lat1", lat1);
			object.put("long1", long1);
			object.put("sort", sort);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sets platform to the constant "Android" instead of taking a parameter as socialLogin,
	 * updateAccount and the login variants do. The device value goes under device here, not
	 * device_id. The other keys are name, mobile, email, password, referral, version and language.
	 */
	public String signup(String url, String name, String mobile, String email, String password, String referral,
			String ignored, String device, String version, String language) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("name", name);
			object.put("mobile", mobile);
			object.put("email", email);
			object.put("password", password);
			object.put("referral", referral);
			object.put("device", device);
			object.put("platform", "Android");
			object.put("version", version);
			object.put("language", language);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Posts bookDeal's eight keys plus wishLst_id and wishLst_flag. The flag is a String, so a
	 * value such as "1" is sent as text.
	 */
	public String bookDealFromWishList(String url, String id, String token, String dealId, String quantity,
			String plSize, String salinity, String pickupDate, String dealType, String wishListId,
			String wishListFlag) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("deal_id", dealId);
			object.put("deal_type", dealType);
			object.put("quantity", quantity);
			object.put("pl_size", plSize);
			object.put("salinity", salinity);
			object.put("pickup_date", pickupDate);
			object.put("pickup_date", pickupDate);
			object.put("wishLst_id", wishListId);
			object.put("wishLst_flag", wishListFlag);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends fetchDeals's eleven keys plus pDetails_viewmore and deal_id, thirteen in all. page
	 * remains the only non-string value.
	 */
	public String fetchMoreDeals(String url, String uid, String dealOfferType, int page, String tid, String type,
			String dtype, String catId, String sort, String bid, String lat1, String long1, String pDetailsViewMore,
			String dealId) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("tid", tid);
			object.put("type", type);
			object.put("dtype", dtype);
			object.put("cat_id", catId);
			object.put("uid", uid);
			object.put("page", page);
			object.put("deal_offer_type", dealOfferType);
			object.put("bid", bid);
			object.put("lat1", lat1);
			object.put("long1", long1);
			object.put("sort", sort);
			object.put("pDetails_viewmore", pDetailsViewMore);
			object.put("deal_id", dealId);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token and dtype. A null dtype drops the key, leaving only id and token, the same
	 * object fetchUserData sends.
	 */
	public String fetchByDealType(String url, String id, String token, String dtype) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("dtype", dtype);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same four keys as fetchDealOfType (id, token, type, did), but type is the fourth parameter
	 * and did the fifth.
	 */
	public String sendDealType(String url, String id, String token, String type, String did) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("type", type);
			object.put("did", did);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends uid, id and deal_id, with no token. Both identity keys are present, as in
	 * fetchByIdForUser.
	 */
	public String fetchDealForUser(String url, String uid, String id, String dealId) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("id", id);
			object.put("deal_id", dealId);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends nine keys: name, social_type, email, device_id, version, vcode, platform, language and
	 * image. email is the second parameter but social_type is put before it; members are matched
	 * by key, so this is harmless.
	 */
	public String socialLogin(String url, String name, String email, String socialType, String deviceId,
			String version, String vcode, String platform, String language, String image) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("name", name);
			object.put("social_type", socialType);
			object.put("email", email);
			object.put("device_id", deviceId);
			object.put("version", version);
			object.put("vcode", vcode);
			object.put("platform", platform);
			object.put("language", language);
			object.put("image", image);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, type, order_id and rating. rating is a String here, unlike rateProduct and
	 * rateVendor, which send float scores as JSON numbers.
	 */
	public String rateOrder(String url, String id, String token, String type, String orderId, String rating) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("type", type);
			object.put("order_id", orderId);
			object.put("rating", rating);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends twelve keys, including store, store_id and flash_ad_flag. page is the only int and
	 * goes out as a JSON number; deal_ids and multideal_ad_id match the keys fetchSpeciesDeals
	 * uses.
	 */
	public String fetchStoreProducts(String url, String uid, String token, String store, String storeId, int page,
			String pid, String sort, String lat1, String long1, String dealIds, String multidealAdId,
			String flashAdFlag) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("pid", pid);
			object.put("sort", sort);
			object.put("uid", uid);
			object.put("token", token);
			object.put("lat1", lat1);
			object.put("long1", long1);
			object.put("store", store);
			object.put("store_id", storeId);
			object.put("page", page);
			object.put("deal_ids", dealIds);
			object.put("multideal_ad_id", multidealAdId);
			object.put("flash_ad_flag", flashAdFlag);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends eight keys: uid, mobile, email, password, device_id, version, platform and language.
	 * No token is included, so the request identifies the account only through uid.
	 */
	public String updateAccount(String url, String uid, String mobile, String email, String password,
			String deviceId, String version, String platform, String language) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("mobile", mobile);
			object.put("email", email);
			object.put("password", password);
			object.put("device_id", deviceId);
			object.put("version", version);
			object.put("platform", platform);
			object.put("language", language);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, coupon, public_amt, apply_ac and quick_buy. public_amt is a String that is
	 * passed through exactly as formatted.
	 */
	public String applyCoupon(String url, String id, String token, String coupon, String publicAmt, String applyAc,
			String quickBuy) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("coupon", coupon);
			object.put("public_amt", publicAmt);
			object.put("apply_ac", applyAc);
			object.put("quick_buy", quickBuy);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same uid-and-token payload as fetchAccountData. A failure of any kind yields null, never an
	 * empty string.
	 */
	public String fetchAccountList(String url, String uid, String token) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends six keys: otp, mobile, device_id, version, platform and language. This is verifyOtp's
	 * payload extended with the device and client fields.
	 */
	public String loginWithOtp(String url, String otp, String mobile, String deviceId, String version,
			String platform, String language) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("otp", otp);
			object.put("mobile", mobile);
			object.put("device_id", deviceId);
			object.put("version", version);
			object.put("platform", platform);
			object.put("language", language);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same id-and-token payload as fetchUserData, distinguished only by the url the caller passes.
	 */
	public String fetchUserItems(String url, String id, String token) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same id-and-token payload as fetchUserData. The result is the raw body; any status flag must
	 * be parsed from it by the caller.
	 */
	public String fetchUserStatus(String url, String id, String token) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same one-key mobile payload as sendMobile. Whitespace inside the number is form-encoded as
	 * plus signs, so "90 00" is sent as 90+00 inside req.
	 */
	public String checkMobile(String url, String mobile) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("mobile", mobile);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, did and dtype. These are shorter keys than fetchDealDetails's deal_id and
	 * deal_type.
	 */
	public String fetchDealInfo(String url, String id, String token, String did, String dtype) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("did", did);
			object.put("dtype", dtype);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same id-and-token payload as fetchUserData, returned as text or null on failure.
	 */
	public String fetchUserSummary(String url, String id, String token) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Identical payload to fetchEntryForUser: uid, token and id, with the same parameter order.
	 */
	public String fetchEntryStatusForUser(String url, String uid, String token, String id) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			object.put("id", id);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, book_id and type. The booking key is book_id here, the same key
	 * cancelBooking, requestRefund and recordPayment use, rather than booking_id.
	 */
	public String fetchBookingDetails(String url, String id, String token, String bookId, String type) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("book_id", bookId);
			object.put("type", type);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Like fetchAll, posts an empty object, so every call sends req=%7B%7D and only the url
	 * differs.
	 */
	public String fetchDefaults(String url) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends saveAddress's eight keys plus add_id, nine in all. A null addId drops that key,
	 * leaving a body identical to saveAddress.
	 */
	public String updateAddress(String url, String id, String token, String addId, String name, String mobile,
			String state, String city, String address, String zip) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("add_id", addId);
			object.put("name", name);
			object.put("mobile", mobile);
			object.put("state", state);
			object.put("city", city);
			object.put("address", address);
			object.put("zip", zip);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends uid, token, status and type. status is text and is passed through unchanged.
	 */
	public String fetchByStatus(String url, String uid, String token, String status, String type) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			object.put("status", status);
			object.put("type", type);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends seven keys: id, token, discount, discount_opr, discount_type, deal_offer_type and
	 * page. page is an int and goes out unquoted, for example "page":1, while discount stays a
	 * quoted string.
	 */
	public String fetchDiscountDeals(String url, String id, String token, String discount, String discountOpr,
			String discountType, String dealOfferType, int page) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("discount", discount);
			object.put("discount_opr", discountOpr);
			object.put("discount_type", discountType);
			object.put("deal_offer_type", dealOfferType);
			object.put("page", page);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, cart_id and quantity. quantity is a String, so "3" is sent as text; no
	 * range check happens on the client.
	 */
	public String updateCartQuantity(String url, String id, String token, String cartId, String quantity) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("cart_id", cartId);
			object.put("quantity", quantity);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same uid-and-token payload as fetchAccountData, differing only by endpoint.
	 */
	public String fetchAccountStatus(String url, String uid, String token) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends only state, with no identity or token. A null state yields an empty object.
	 */
	public String fetchCities(String url, String state) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("state", state);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same eight keys as bookDeal: id, token, deal_id, deal_type, quantity, pl_size, salinity and
	 * pickup_date. Only the url separates the two requests.
	 */
	public String addDealToCart(String url, String id, String token, String dealId, String quantity, String plSize,
			String salinity, String pickupDate, String dealType) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("deal_id", dealId);
			object.put("deal_type", dealType);
			object.put("quantity", quantity);
			object.put("pl_size", plSize);
			object.put("salinity", salinity);
			object.put("pickup_date", pickupDate);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends uid, token, book_id, con and reason. A null reason omits that key rather than sending
	 * null.
	 */
	public String cancelBooking(String url, String uid, String token, String bookId, String con, String reason) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			object.put("book_id", bookId);
			object.put("con", con);
			object.put("reason", reason);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same uid-and-token payload as fetchAccountData.
	 */
	public String fetchAccountSummary(String url, String uid, String token) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token and bid. fetchBidDetails and fetchBidStatus build this exact object, and
	 * fetchBidOfType adds type.
	 */
	public String fetchBid(String url, String id, String token, String bid) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("bid", bid);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends uid, token, book_id, type, amt and reason. amt is a String passed through as
	 * formatted, for example "250".
	 */
	public String requestRefund(String url, String uid, String token, String bookId, String type, String amt,
			String reason) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			object.put("book_id", bookId);
			object.put("type", type);
			object.put("amt", amt);
			object.put("reason", reason);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, brand_id and page, where page is an int written as a JSON number.
	 * Pagination state is held by the caller and nothing here tracks the current page.
	 */
	public String fetchBrandProducts(String url, String id, String token, String brandId, int page) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("brand_id", brandId);
			object.put("page", page);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, apply_ac, apply_coupon and apply_coupon_code. applyCheckoutOffers sends the
	 * same five plus quick_buy.
	 */
	public String applyOffers(String url, String id, String token, String applyAc, String applyCoupon,
			String applyCouponCode) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("apply_ac", applyAc);
			object.put("apply_coupon", applyCoupon);
			object.put("apply_coupon_code", applyCouponCode);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends cat_id, type and id, with no token. id is the last parameter here, unlike most
	 * methods, where it comes right after url.
	 */
	public String fetchCategory(String url, String catId, String type, String id) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("cat_id", catId);
			object.put("type", type);
			object.put("id", id);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends uid and new_pwd only. The payload carries no token and no current password.
	 */
	public String changePassword(String url, String uid, String newPwd) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("new_pwd", newPwd);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same id-and-token payload as fetchUserData.
	 */
	public String fetchUserSettings(String url, String id, String token) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same id-and-token payload as fetchUserData. The response lines are concatenated with no
	 * separator.
	 */
	public String fetchUserEntries(String url, String id, String token) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Widens each float score to double before storing it, so whole values print without a
	 * fraction (4.0f becomes 4) while others show binary error (3.7f becomes 3.700000047683716).
	 * The two boolean arguments become JSON true or false. A NaN or infinite score makes put
	 * throw, which turns the call into null.
	 */
	public String rateProduct(String url, String id, String token, String bookId, String productId,
			float serviceQuality, float productQuality, float packQuality, float overall, boolean recommend,
			float sellerRate, boolean sellerRecommend) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("book_id", bookId);
			object.put("product_id", productId);
			object.put("ser_qlty", serviceQuality);
			object.put("product_qlt", productQuality);
			object.put("pack_qlty", packQuality);
			object.put("overall", overall);
			object.put("recomend", recommend);
			object.put("seller_rate", sellerRate);
			object.put("sel_recomend", sellerRecommend);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, resolution_user, version_code and version_name. This matches
	 * checkAppVersion without language and with id instead of uid.
	 */
	public String reportVersion(String url, String id, String token, String resolutionUser, String versionCode,
			String versionName) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("resolution_user", resolutionUser);
			object.put("version_code", versionCode);
			object.put("version_name", versionName);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Like rateProduct, converts float scores to JSON numbers via double (4.5f stays 4.5) and
	 * recommend to true or false. It sends vid instead of product_id and seed_qlt instead of
	 * product_qlt, and has no seller fields. Non-finite scores end the call with null.
	 */
	public String rateVendor(String url, String id, String token, String bookId, String vid, float serviceQuality,
			float seedQuality, float packQuality, float overall, boolean recommend) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("book_id", bookId);
			object.put("vid", vid);
			object.put("ser_qlty", serviceQuality);
			object.put("seed_qlt", seedQuality);
			object.put("pack_qlty", packQuality);
			object.put("overall", overall);
			object.put("recomend", recommend);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends only uid. A null uid produces an empty object.
	 */
	public String fetchByUid(String url, String uid) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends uid and image. The image string is embedded as-is, and each reserved character in it,
	 * such as "/" or "+", becomes a three-character percent escape, so the body grows with the
	 * string's content.
	 */
	public String uploadImage(String url, String uid, String image) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("image", image);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends uid, token, type and id. The parameter order is (url, uid, token, type, id), with id
	 * last.
	 */
	public String fetchItemOfType(String url, String uid, String token, String type, String id) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			object.put("type", type);
			object.put("id", id);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, ad_id and from. fetchAdDetails builds the identical object, so the url
	 * alone decides which response comes back.
	 */
	public String fetchAd(String url, String id, String token, String adId, String from) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("ad_id", adId);
			object.put("from", from);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Maps each of its 55 String parameters to its own key, mostly the underscore form of the
	 * parameter name (promoDiscount goes to promodiscount, paymentMethodStatus keeps its camel
	 * case). Because every amount is a String, totals, fees and discounts are sent exactly as the
	 * caller formatted them. No arithmetic or consistency check between them happens on the
	 * client.
	 */
	public String submitOrder(String url, String uid, String token, String productId, String quantity,
			String actPrice, String dealPrice, String total, String totalDiscount, String discount,
			String totalOnlinePayment, String preBookingAmount, String bankFee, String totalThxFee, String savePrice,
			String remainingAmount, String payableAd, String payableHatchery, String mode, String aquaCash,
			String acOfferTitle, String aquaCashValue, String aquaCashCode, String acCalInfo, String purErnOfrCode,
			String purErnOfrTitle, String purErnOfrDesc, String purErnRetrnAmt, String fullAquacashBackTitle,
			String fullAquacashBackCode, String fullAquacashBackDescription, String fullAquacashBackAmount,
			String dealType, String promoCode, String promoAmt, String promoTitle, String promoHelp,
			String freeShipment, String freeShipmentMsg, String paymentMethodStatus, String addId,
			String completeAmount, String payAdvance, String payAtOutlet, String finalAmt, String totals,
			String couponCode, String couponAmt, String cartIds, String appliedCoupons, String couponsAmt,
			String promoDiscount, String appliedPromos, String quickBuy, String minVal, String maxVal) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("uid", uid);
			object.put("token", token);
			object.put("product_id", productId);
			object.put("quantity", quantity);
			object.put("act_price", actPrice);
			object.put("deal_price", dealPrice);
			object.put("total", total);
			object.put("total_discount", totalDiscount);
			object.put("discount", discount);
			object.put("total_online_payment", totalOnlinePayment);
			object.put("pre_booking_amount", preBookingAmount);
			object.put("bank_fee", bankFee);
			object.put("total_thx_fee", totalThxFee);
			object.put("save_price", savePrice);
			object.put("remaining_amount", remainingAmount);
			object.put("payable_ad", payableAd);
			object.put("payable_hatchery", payableHatchery);
			object.put("mode", mode);
			object.put("aqua_cash", aquaCash);
			object.put("ac_offer_title", acOfferTitle);
			object.put("aqua_cash_value", aquaCashValue);
			object.put("aqua_cash_code", aquaCashCode);
			object.put("ac_cal_info", acCalInfo);
			object.put("pur_ern_ofr_code", purErnOfrCode);
			object.put("pur_ern_ofr_title", purErnOfrTitle);
			object.put("pur_ern_ofr_desc", purErnOfrDesc);
			object.put("pur_ern_retrn_amt", purErnRetrnAmt);
			object.put("full_aquacash_back_title", fullAquacashBackTitle);
			object.put("full_aquacash_back_code", fullAquacashBackCode);
			object.put("full_aquacash_back_description", fullAquacashBackDescription);
			object.put("full_aquacash_back_amount", fullAquacashBackAmount);
			object.put("deal_type", dealType);
			object.put("promo_code", promoCode);
			object.put("promo_amt", promoAmt);
			object.put("promo_title", promoTitle);
			object.put("promo_help", promoHelp);
			object.put("free_shipment", freeShipment);
			object.put("free_shipment_msg", freeShipmentMsg);
			object.put("paymentMethodStatus", paymentMethodStatus);
			object.put("add_id", addId);
			object.put("complete_amount", completeAmount);
			object.put("pay_advance", payAdvance);
			object.put("pay_at_outlet", payAtOutlet);
			object.put("final_amt", finalAmt);
			object.put("totals", totals);
			object.put("coupon_code", couponCode);
			object.put("coupon_amt", couponAmt);
			object.put("cart_ids", cartIds);
			object.put("applied_coupons", appliedCoupons);
			object.put("coupons_amt", couponsAmt);
			object.put("promodiscount", promoDiscount);
			object.put("applied_promos", appliedPromos);
			object.put("quick_buy", quickBuy);
			object.put("min_val", minVal);
			object.put("max_val", maxVal);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same one-key mobile payload as sendMobile.
	 */
	public String registerMobile(String url, String mobile) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("mobile", mobile);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same one-key mobile payload as sendMobile. Requesting again simply posts the same body
	 * again, since nothing here tracks earlier calls.
	 */
	public String requestOtp(String url, String mobile) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("mobile", mobile);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends mobile and password plus device_id, version, platform and language. This is
	 * loginWithOtp's field set with password in place of otp.
	 */
	public String loginWithPassword(String url, String mobile, String password, String deviceId, String version,
			String platform, String language) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("mobile", mobile);
			object.put("password", password);
			object.put("device_id", deviceId);
			object.put("version", version);
			object.put("platform", platform);
			object.put("language", language);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends mobile, uid and token. mobile is the first parameter here, ahead of the identity pair,
	 * so call sites must not pass uid first.
	 */
	public String updateMobile(String url, String mobile, String uid, String token) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("mobile", mobile);
			object.put("uid", uid);
			object.put("token", token);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same id, token and bid payload as fetchBid.
	 */
	public String fetchBidDetails(String url, String id, String token, String bid) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("bid", bid);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token and push_id. registerPushId sends push_id with uid and no token.
	 */
	public String updatePushId(String url, String id, String token, String pushId) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("push_id", pushId);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends id, token, book_id, paid_amt, pay_type and book_type. paid_amt is a String, so
	 * "100.00" reaches the server as that exact text.
	 */
	public String recordPayment(String url, String id, String token, String bookId, String paidAmt, String payType,
			String bookType) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("book_id", bookId);
			object.put("paid_amt", paidAmt);
			object.put("pay_type", payType);
			object.put("book_type", bookType);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Identical payload to fetchAd: id, token, ad_id and from.
	 */
	public String fetchAdDetails(String url, String id, String token, String adId, String from) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("ad_id", adId);
			object.put("from", from);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same id, token and bid payload as fetchBid and fetchBidDetails.
	 */
	public String fetchBidStatus(String url, String id, String token, String bid) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			JSONObject object = new JSONObject();
			object.put("id", id);
			object.put("token", token);
			object.put("bid", bid);
			List pairs = new ArrayList();
			pairs.add(new BasicNameValuePair("req", object.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));
			InputStream is = httpClient.execute(httpPost).getEntity().getContent();
			new ResponseReader();
			return ResponseReader.readStream(is);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A static helper that every request method uses to turn the response entity's stream into one
	 * String. It holds no fields, so a single call is self-contained.
	 */
	public static class ResponseReader {

		/*
		 * Reads the whole stream into a string; line breaks are dropped.
		 * Read errors are printed and whatever was read so far is returned.
		 */
		public static String readStream(InputStream is) {
			// Starts empty, so a response with no lines yields "" rather than null.
			StringBuilder sb = new StringBuilder();
			// Declared before the try so the finally block can close it. It stays null if
			// constructing the reader throws.
			BufferedReader r = null;

			try {
				// With no charset argument, InputStreamReader decodes using the platform default
				// charset. A null stream makes this throw NullPointerException, which is not an
				// IOException and so escapes to the calling method.
				r = new BufferedReader(new InputStreamReader(is));
				// readLine strips each \n, \r or \r\n terminator, and the loop ends when readLine
				// returns null at end of stream.
				for (String line = r.readLine(); line != null; line = r.readLine()) {
					// Lines are appended with no separator, so a body of "a\nb" comes back as
					// "ab". JSON survives this because whitespace between tokens carries no
					// meaning.
					sb.append(line);
				}
			} catch (IOException e) {
				// After a read error partway through, the lines gathered so far are kept, so the
				// caller can receive truncated text instead of null.
				e.printStackTrace();
			} finally {
				try {
					// Closing the BufferedReader also closes the wrapped InputStreamReader and the
					// response stream beneath it.
					if (r != null) r.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return sb.toString();
		}

	}

}
