package com.sydelix.lcm.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.sydelix.lcm.sdk.update.MD5;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the platform server, the coin service and the store account server (the servers
 * themselves are not part of this source): one HTTP server on 127.0.0.1, on a port chosen at start, answering the few
 * endpoints the program calls with plain JSON computed from the request, and serving update files
 * put in it. It keeps every request it was sent, in order. The public fields are states a test or
 * the launcher may set. Point the program at it with the system property "lcm.server" = url().
 */
public class StandInServer {

	/** What an endpoint answers: an HTTP status and a JSON body. */
	public static class Answer {
		final int status;
		final JSONObject body;

		public Answer(int status, JSONObject body) {
			this.status = status;
			this.body = body;
		}
	}

	/** One endpoint: answers a request's JSON body (empty for a GET). */
	public interface Endpoint {
		Answer answer(JSONObject request) throws JSONException;
	}

	/** The platform's init fails. */
	public volatile boolean failInit;
	/** An update offered at init (null: none). */
	public volatile JSONObject updateOffer;
	/** Terms to agree to before login (null: none). */
	public volatile String agreement;
	/** Announcements: at init, before login, and after login (null: none). */
	public volatile JSONObject announcementBeforeLogin;
	public volatile JSONObject announcement;
	/** Why login is refused: "occupied", "freeze_temporary", "freeze_permanent", "refused" (null: not). */
	public volatile String loginRefusal;
	/** While set, a credential must be activated with this code before it may log in. */
	public volatile String activationCode;
	/** The coin service refuses to spend. */
	public volatile boolean failSpend;
	/** The store account server fails logins with 500. */
	public volatile boolean failStoreLogin;
	/** The status the store account server answers to a verify email (null: 200, or 404 without "@"). */
	public volatile Integer verifyEmailStatus;

	/** The status the store account server answers to a code request (null: "1", or "2" too soon). */
	public volatile String verifyCodeStatus;
	/** The code the store account server answers to a bind (null: 200, 403, 404 or 409 as it finds). */
	public volatile Integer bindCode;

	/** The salt of the store's verify-code signature. */
	private static final String SIG_SALT = "YOUR_SIG_SALT";
	private final Map<String, Long> mCodeSentAt = new HashMap<String, Long>();
	/**
	 * The store accounts, by the seed of their open id and sign-on token (the number an account was
	 * made with, and a count where that number had made one before): the number each is bound to.
	 */
	private final Map<String, String> mAccounts = new HashMap<String, String>();

	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
	private final List<String> mActivated = new ArrayList<String>();
	private long mPaidBalance;
	private int mOrders;
	private final HttpServer mServer;
	private final Map<String, Endpoint> mEndpoints = new HashMap<String, Endpoint>();
	private final List<String> mRequests = new ArrayList<String>();

	public StandInServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		endpoint("/v1/purchase/track", new Endpoint() {
			public Answer answer(JSONObject request) throws JSONException {
				return new Answer(200, new JSONObject().put("status", 200).put("action", request.optString("action")));
			}
		});
		endpoint("/v1/track", new Endpoint() {
			public Answer answer(JSONObject request) throws JSONException {
				return new Answer(200, new JSONObject().put("status", 200).put("type", request.optString("type")));
			}
		});
		endpoint("/v1/init", new Endpoint() {
			public Answer answer(JSONObject request) throws JSONException {
				if (failInit) {
					return new Answer(503, new JSONObject().put("error", "init failed"));
				}
				return new Answer(200, new JSONObject().put("status", 200).put("update", updateOffer)
						.put("agreement", agreement).put("announcement", announcementBeforeLogin));
			}
		});
		endpoint("/v1/login", new Endpoint() {
			public Answer answer(JSONObject request) throws JSONException {
				String credential = request.getString("credential");
				if (loginRefusal != null) {
					return new Answer(403, new JSONObject().put("error", loginRefusal));
				}
				synchronized (StandInServer.this) {
					if (activationCode != null && !mActivated.contains(credential)) {
						return new Answer(200, new JSONObject().put("activation", true));
					}
				}
				long userId = 100000L + (credential.hashCode() & 0x7fffffffL);
				return new Answer(200, new JSONObject().put("accessToken", "access-" + userId)
						.put("user", new JSONObject().put("userId", userId)));
			}
		});
		endpoint("/v1/activate", new Endpoint() {
			public Answer answer(JSONObject request) throws JSONException {
				synchronized (StandInServer.this) {
					if (activationCode == null || !activationCode.equals(request.optString("code"))) {
						return new Answer(400, new JSONObject().put("error", "wrong code"));
					}
					mActivated.add(request.getString("credential"));
				}
				return new Answer(200, new JSONObject().put("status", 200));
			}
		});
		endpoint("/v1/user/linkinfo", new Endpoint() {
			public Answer answer(JSONObject request) throws JSONException {
				return new Answer(200, new JSONObject().put("linkInfo", new JSONArray().put(
						new JSONObject().put("type", "googleplay").put("id", request.optString("userId")))));
			}
		});
		endpoint("/v1/announcement", new Endpoint() {
			public Answer answer(JSONObject request) throws JSONException {
				return new Answer(200, new JSONObject().put("announcement", announcement));
			}
		});
		endpoint("/v1/bank/bundles", new Endpoint() {
			public Answer answer(JSONObject request) throws JSONException {
				JSONArray bundles = new JSONArray();
				for (int coins : new int[] { 100, 500 }) {
					bundles.put(new JSONObject().put("sku", "coins_" + coins).put("name", coins + " coins")
							.put("price", "NT$" + coins / 2));
				}
				return new Answer(200, new JSONObject().put("bundles", bundles));
			}
		});
		endpoint("/v1/bank/order", new Endpoint() {
			public Answer answer(JSONObject request) throws JSONException {
				synchronized (StandInServer.this) {
					mOrders++;
					return new Answer(200, new JSONObject().put("transactionId",
							"order-" + mOrders + "-" + request.getString("sku")));
				}
			}
		});
		endpoint("/v1/bank/notify", new Endpoint() {
			public Answer answer(JSONObject request) throws JSONException {
				String status = request.getString("status");
				synchronized (StandInServer.this) {
					if (status.equals("success") || status.equals("recovery")) {
						// the coins of the sku in the order id "order-N-coins_100"
						String order = request.getString("transactionId");
						mPaidBalance += Long.parseLong(order.substring(order.lastIndexOf('_') + 1));
					}
					return new Answer(200, new JSONObject().put("status", status).put("wallet", wallet()));
				}
			}
		});
		endpoint("/v1/bank/balance", new Endpoint() {
			public Answer answer(JSONObject request) throws JSONException {
				synchronized (StandInServer.this) {
					return new Answer(200, new JSONObject().put("wallet", wallet()));
				}
			}
		});
		storeAccountEndpoints();
		endpoint("/users/coin/purchase", new Endpoint() {
			public Answer answer(JSONObject request) throws JSONException {
				if (failSpend) {
					return new Answer(500, new JSONObject().put("error", "coin service unavailable"));
				}
				return new Answer(200, new JSONObject().put("status", 200).put("sku", request.getString("sku"))
						.put("order_id", request.getString("order_id")));
			}
		});
	}

	/** The code texted to a number: 6 digits computed from it. */
	public static String verifyCode(String phone, int areaId) {
		return String.format("%06d", ((areaId + ":" + phone).hashCode() & 0x7fffffff) % 1000000);
	}

	/** The single-sign-on token the store account server issues to the account a number made. */
	public static String ssoToken(String seed) {
		return "sso-" + seed + "-" + MD5.encode2Hex(seed + SIG_SALT).substring(0, 8);
	}

	private static String openId(String seed) {
		return "open-" + MD5.encode2Hex(seed).substring(0, 12);
	}

	/** The user info of an account, with the number it is bound to. */
	private JSONObject userInfo(String seed) throws JSONException {
		return new JSONObject().put("openId", openId(seed)).put("mid", seed).put("phone", mAccounts.get(seed));
	}

	/**
	 * The seed of the account a login reaches, or null if the credential does not check: a token's
	 * account, or the account the number is bound to; a number bound to none makes a new one.
	 */
	private String storeAccount(JSONObject credential) {
		if ("sso".equals(credential.optString("type"))) {
			String token = credential.optString("ssoToken");
			String seed = token.startsWith("sso-") ? token.substring(4, Math.max(4, token.lastIndexOf('-'))) : "";
			if (!token.equals(ssoToken(seed))) {
				return null;
			}
			if (!mAccounts.containsKey(seed)) {
				mAccounts.put(seed, seed);
			}
			return seed;
		}
		String phone = credential.optString("phone");
		if (!credential.optString("code").equals(verifyCode(phone, credential.optInt("areaId")))) {
			return null;
		}
		for (Map.Entry<String, String> account : mAccounts.entrySet()) {
			if (account.getValue().equals(phone)) {
				return account.getKey();
			}
		}
		String seed = phone;
		for (int n = 1; mAccounts.containsKey(seed); n++) {
			seed = phone + "#" + n;
		}
		mAccounts.put(seed, phone);
		return seed;
	}

	private void storeAccountEndpoints() {
		endpoint("/tw/account/verifycode", new Endpoint() {
			public Answer answer(JSONObject request) throws JSONException {
				String phone = request.getString("phone");
				if (!request.optString("sig").equals(MD5.encode2Hex(phone + SIG_SALT))) {
					return new Answer(400, new JSONObject().put("error", "bad signature"));
				}
				if (verifyCodeStatus != null) {
					return new Answer(200, new JSONObject().put("status", verifyCodeStatus));
				}
				synchronized (StandInServer.this) {
					Long sentAt = mCodeSentAt.get(phone);
					if (sentAt != null && System.currentTimeMillis() - sentAt < 60000) {
						return new Answer(200, new JSONObject().put("status", "2").put("message", "interval not reached"));
					}
					mCodeSentAt.put(phone, System.currentTimeMillis());
				}
				// The code goes by text message only; login and bind check it here.
				return new Answer(200, new JSONObject().put("status", "1"));
			}
		});
		endpoint("/tw/account/login", new Endpoint() {
			public Answer answer(JSONObject request) throws JSONException {
				if (failStoreLogin) {
					return new Answer(500, new JSONObject().put("error", "server error"));
				}
				synchronized (StandInServer.this) {
					String seed = storeAccount(new JSONObject(request.getString("credential")));
					if (seed == null) {
						return new Answer(401, new JSONObject().put("error", "invalid credential"));
					}
					return new Answer(200, new JSONObject().put("accessToken", "store-access-" + seed)
							.put("ssoToken", ssoToken(seed)).put("userInfo", userInfo(seed)));
				}
			}
		});
		endpoint("/tw/user/mobile/bind", new Endpoint() {
			public Answer answer(JSONObject request) throws JSONException {
				String phone = request.getString("phone");
				String seed = request.optString("accessToken").replace("store-access-", "");
				synchronized (StandInServer.this) {
					int code = bindCode != null ? bindCode
							: !mAccounts.containsKey(seed) ? 404
							: !request.optString("code").equals(verifyCode(phone, request.optInt("areaId"))) ? 403
							: mAccounts.containsValue(phone) && !phone.equals(mAccounts.get(seed)) ? 409 : 200;
					JSONObject answer = new JSONObject().put("code", code);
					if (code == 200) {
						mAccounts.put(seed, phone);
						answer.put("userInfo", userInfo(seed));
					}
					return new Answer(200, answer);
				}
			}
		});
		endpoint("/tw/user/email/verify", new Endpoint() {
			public Answer answer(JSONObject request) throws JSONException {
				int status = verifyEmailStatus != null ? verifyEmailStatus
						: request.optString("email").contains("@") ? 200 : 404;
				return new Answer(200, new JSONObject().put("status", status));
			}
		});
		endpoint("/tw/user/password/reset", new Endpoint() {
			public Answer answer(JSONObject request) throws JSONException {
				if (request.optString("password").isEmpty()) {
					return new Answer(400, new JSONObject().put("error", "no password"));
				}
				return new Answer(200, new JSONObject().put("status", 200));
			}
		});
		endpoint("/tw/menubar/info", new Endpoint() {
			public Answer answer(JSONObject request) throws JSONException {
				JSONArray list = new JSONArray()
						.put(new JSONObject().put("type", "native").put("content", "com.obtarel.lcm.account")
								.put("icon_url", "dena_store_tw_menubar_button_account_icon").put("priority", 2)
								.put("description", "Account"))
						.put(new JSONObject().put("type", "webview").put("content", url() + "/tw/news?app="
								+ request.optString("bundleId")).put("priority", 1).put("description", "News"));
				return new Answer(200, new JSONObject().put("menubar_button_list", list));
			}
		});
	}

	private JSONObject wallet() throws JSONException {
		return new JSONObject().put("paidBalance", mPaidBalance).put("freeBalance", 0).put("currency", "coin");
	}

	/** Serves the bytes at url() + "/files/" + name. */
	public synchronized String file(String name, byte[] data) {
		mFiles.put("/files/" + name, data);
		return url() + "/files/" + name;
	}

	public StandInServer start() {
		mServer.start();
		return this;
	}

	public void stop() {
		mServer.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public synchronized void endpoint(String path, Endpoint endpoint) {
		mEndpoints.put(path, endpoint);
	}

	/** The requests received, in order, each as "METHOD path body". */
	public synchronized List<String> requests() {
		return new ArrayList<String>(mRequests);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String text = read(exchange.getRequestBody());
		Endpoint endpoint;
		byte[] file;
		synchronized (this) {
			mRequests.add(exchange.getRequestMethod() + " " + path + " " + text);
			endpoint = mEndpoints.get(path);
			file = mFiles.get(path);
		}
		if (file != null) {
			exchange.sendResponseHeaders(200, file.length);
			OutputStream stream = exchange.getResponseBody();
			stream.write(file);
			stream.close();
			return;
		}
		Answer answer;
		try {
			JSONObject request = text.isEmpty() ? new JSONObject() : new JSONObject(text);
			answer = endpoint == null ? new Answer(404, new JSONObject().put("error", "no endpoint " + path))
					: endpoint.answer(request);
		} catch (JSONException e) {
			answer = new Answer(400, new JSONObject());
		}
		byte[] out = answer.body.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(answer.status, out.length);
		OutputStream stream = exchange.getResponseBody();
		stream.write(out);
		stream.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0;) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toString("UTF-8");
	}
}
