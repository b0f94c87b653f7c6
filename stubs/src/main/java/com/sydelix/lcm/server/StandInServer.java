package com.sydelix.lcm.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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
 * STAND-IN for the platform server (the servers themselves are not part of this source): one HTTP
 * server on 127.0.0.1, on a port chosen at start, answering the few endpoints the program calls
 * with plain JSON computed from the request. It keeps every request it was sent, in order.
 * Point the program at it with the system property "lcm.server" = url().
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
		synchronized (this) {
			mRequests.add(exchange.getRequestMethod() + " " + path + " " + text);
			endpoint = mEndpoints.get(path);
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
