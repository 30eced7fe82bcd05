package com.bravovex.net;

import com.loopj.android.http.RequestParams;

/**
 * One call to the server: method 1 is GET, any other POST. The handler may be null when nobody
 * waits for the answer.
 */
public class ApiRequest {

	private int method;
	private String path;
	private ApiHandler handler;
	private RequestParams params = new RequestParams();

	public ApiRequest(int method, String path, ApiHandler handler) {
		this.method = method;
		this.path = path;
		this.handler = handler;
	}

	/**
	 * A null value is not sent.
	 */
	public void addParameter(String key, String value) {
		params.put(key, value);
	}

	public RequestParams getRequestParams() {
		return params;
	}

	public String getPath() {
		return path;
	}

	public ApiHandler getHandler() {
		return handler;
	}

	public int getMethod() {
		return method;
	}
}
