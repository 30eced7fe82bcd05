// Stand-in for the Renren SDK's com.renn.rennsdk.RennResponse (the SDK is served by no registry): the
// "response" part of a Renren API answer.
package com.renn.rennsdk;

import org.json.JSONArray;
import org.json.JSONException;

public class RennResponse {

	private String response;

	RennResponse(String response) {
		this.response = response;
	}

	public JSONArray getResponseArray() throws JSONException {
		return new JSONArray(response);
	}
}
