/*
 * Callback contract used by ApiBase.execute: onSuccess for result code 1, onError for other codes,
 * onFailure for HTTP or parsing errors, onNetworkFailre when no response arrived, and onComplete
 * when the request finishes.
 */
package com.bravovex.net;

import com.bravovex.net.response.ApiResponse;

import org.apache.http.Header;

public abstract class ApiHandler {
	public abstract void onSuccess(ApiResponse response);

	public abstract void onError(ApiResponse response);

	public abstract void onNetworkFailre();

	public abstract void onFailure(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error);

	public abstract void onComplete();
}
