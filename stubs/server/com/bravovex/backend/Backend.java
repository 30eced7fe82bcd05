/*
 * Stand-in for the app's backend, which can't be had: a small in-memory HTTP server on 127.0.0.1
 * (JDK com.sun.net.httpserver, gson for JSON) that does the work of each /service/... path the app
 * calls and answers in the envelope that ApiBase and ApiResponse read: {"code":1,"result":{...}},
 * errors {"code":N,"error":{"description":"..."}}. One server per JVM, on a free port; start()
 * points the app at it through the system property bravovex.server (read by ApiBase.SERVER).
 */
package com.bravovex.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class Backend {
	/** What a path does with one request: returns the result object, or throws ApiError. */
	public interface Route {
		Object handle(Call call) throws ApiError;
	}

	public static class ApiError extends Exception {
		public final int code;

		public ApiError(int code, String description) {
			super(description);
			this.code = code;
		}
	}

	/** One request: its parameters (query string and form body) and its session cookie. */
	public static class Call {
		public final Map<String, String> params;
		public final String session;
		String newSession;

		Call(Map<String, String> params, String session) {
			this.params = params;
			this.session = session;
		}

		public String param(String key) {
			return params.get(key);
		}

		/** Starts a session for the signed-in account; the answer sets its cookie. */
		public void startSession(String id) {
			newSession = id;
		}
	}

	public static final Gson GSON = new Gson();
	private static Backend instance;

	public final Store store;
	private final HttpServer server;
	private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
	private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();

	/** Starts the one server of this JVM (once) and points the app at it. */
	public static synchronized Backend start() {
		if (instance == null) {
			try {
				instance = new Backend();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("bravovex.server", "http://127.0.0.1:" + instance.server.getAddress().getPort());
		}
		return instance;
	}

	private Backend() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::serve);
		server.createContext("/placeholder/", this::placeholder);
		store = new Store("http://127.0.0.1:" + server.getAddress().getPort());
		Services.register(this, store);
		server.start();
	}

	public void route(String path, Route route) {
		routes.put(path, route);
	}

	/** Serves fixed bytes at path: the files of the seeded data (voice clips, web pages). */
	public void file(String path, String contentType, byte[] body) {
		server.createContext(path, ex -> {
			hits.merge(path, 1, Integer::sum);
			ex.getResponseHeaders().add("Content-Type", contentType);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
	}

	/** A path (and everything under it) that a handler serves as plain HTTP, outside the envelope. */
	public void context(String path, HttpHandler handler) {
		server.createContext(path, handler);
	}

	/** How many requests reached a path. */
	public int hits(String path) {
		Integer n = hits.get(path);
		return n == null ? 0 : n;
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		hits.merge(path, 1, Integer::sum);
		Map<String, String> params = new HashMap<String, String>();
		parseForm(ex.getRequestURI().getRawQuery(), params);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(ex.getRequestBody());
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(body, StandardCharsets.UTF_8), params);
		}
		Call call = new Call(params, cookie(ex, "session"));
		Route route = routes.get(path);
		JsonObject answer = new JsonObject();
		if (route == null) {
			answer.addProperty("code", 404);
			answer.add("error", error("no such service: " + path));
		} else {
			try {
				Object result = route.handle(call);
				answer.addProperty("code", 1);
				answer.add("result", result == null ? new JsonObject() : GSON.toJsonTree(result));
			} catch (ApiError e) {
				answer.addProperty("code", e.code);
				answer.add("error", error(e.getMessage()));
			}
		}
		if (call.newSession != null) {
			ex.getResponseHeaders().add("Set-Cookie", "session=" + call.newSession + "; Path=/");
		}
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** A plain placeholder image for the seeded accounts: one solid colour a name. */
	private void placeholder(HttpExchange ex) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((ex.getRequestURI().getPath().hashCode() & 0xff) / 255f, 0.5f, 0.85f));
		g.fillRect(0, 0, 48, 48);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		ex.getResponseHeaders().add("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.size());
		ex.getResponseBody().write(png.toByteArray());
		ex.close();
	}

	private static JsonObject error(String description) {
		JsonObject e = new JsonObject();
		e.addProperty("description", description);
		return e;
	}

	private static String cookie(HttpExchange ex, String name) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		if (header != null) {
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(name)) {
					return kv[1];
				}
			}
		}
		return null;
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
