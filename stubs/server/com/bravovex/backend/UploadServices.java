/*
 * The backend stand-in's upload services (see Backend), and the stand-in for UpYun's file store:
 * /service/getUploadSecret hands a signed-in user a policy for a bucket (one a type of upload),
 * with its signature; /upload/<bucket>/<name> is where the UpYun stand-in (com.upyun.api.Uploader)
 * posts a file's raw bytes with ?policy=..&signature=..: a file whose signature matches a policy of
 * that bucket that has not expired is kept in memory and served back by GET at the same path. A
 * size suffix of UpYun's thumbnails ("!480") is answered with the stored file itself.
 */
package com.bravovex.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UploadServices {
	/** How long a policy may be used, in seconds. */
	static final int POLICY_LIFE = 1800;

	/** One stored file: its content type and bytes. */
	private static class Stored {
		final String type;
		final byte[] bytes;

		Stored(String type, byte[] bytes) {
			this.type = type;
			this.bytes = bytes;
		}
	}

	private final String secret = UUID.randomUUID().toString();
	private final Map<String, Stored> files = new ConcurrentHashMap<String, Stored>();

	static void register(Backend b, Store store) {
		final UploadServices s = new UploadServices();

		b.route("/service/getUploadSecret", call -> {
			Account a = store.user(call);
			String type = call.param("type");
			if (type == null || type.isEmpty()) {
				throw new Backend.ApiError(PairServices.E_BAD_PARAM, "参数错误");
			}
			String bucket = "bravovex-" + type.toLowerCase();
			JsonObject policy = new JsonObject();
			policy.addProperty("bucket", bucket);
			policy.addProperty("expiration", System.currentTimeMillis() / 1000 + POLICY_LIFE);
			policy.addProperty("user", a.id);
			String encoded = Base64.getEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
			String signature = s.sign(encoded);
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("policy", encoded);
			result.put("signature", signature);
			result.put("bucket", bucket);
			result.put("picSignature", md5(signature + "&" + a.id));
			return result;
		});

		b.context("/upload/", s::serve);
	}

	private String sign(String policy) {
		return md5(policy + "&" + secret);
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if ("POST".equals(ex.getRequestMethod())) {
			byte[] body = Backend.readAll(ex.getRequestBody());
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			String refused = refusal(path, query.get("policy"), query.get("signature"));
			if (refused != null) {
				answer(ex, 403, "text/plain; charset=utf-8", refused.getBytes(StandardCharsets.UTF_8));
				return;
			}
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			files.put(path, new Stored(type == null ? "application/octet-stream" : type, body));
			JsonObject ok = new JsonObject();
			ok.addProperty("code", 200);
			ok.addProperty("url", path);
			answer(ex, 200, "application/json; charset=utf-8", ok.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		int bang = path.indexOf('!');
		Stored file = files.get(bang < 0 ? path : path.substring(0, bang));
		if (file == null) {
			answer(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			answer(ex, 200, file.type, file.bytes);
		}
	}

	/** Why an upload to path with this policy is refused, or null when it may be stored. */
	private String refusal(String path, String policy, String signature) {
		if (policy == null || signature == null || !sign(policy).equals(signature)) {
			return "bad signature";
		}
		JsonObject p;
		try {
			p = JsonParser.parseString(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8))
					.getAsJsonObject();
		} catch (RuntimeException e) {
			return "bad policy";
		}
		if (p.get("expiration").getAsLong() < System.currentTimeMillis() / 1000) {
			return "policy expired";
		}
		if (!path.startsWith("/upload/" + p.get("bucket").getAsString() + "/")) {
			return "wrong bucket";
		}
		return null;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	private static void answer(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", x));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
