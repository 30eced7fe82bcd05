/*
 * Wraps one parsed JSON reply from the server and reads its integer code plus optional result and
 * error objects. The code is read once at construction. Every other getter reads the raw object on
 * each call and returns null, an empty string or 0 instead of throwing when a part is absent.
 */
package com.bravovex.net.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    protected final JSONObject raw;
    protected final int code;
    protected final String message = null;

    /**
     * Throws JSONException when the reply has no numeric code, so a constructed response always
     * holds a code.
     */
    public ApiResponse(JSONObject json) throws JSONException {
        this.raw = json;
        this.code = raw.getInt("code");
    }

    public String getErrorMessage() {
        JSONObject error = raw.optJSONObject("error");
        return error != null ? error.optString("description", "") : "";
    }

    public JSONObject getResult() {
        return raw.optJSONObject("result");
    }

    /**
     * Returns null both when there is no result object and when the key is missing or not an
     * array.
     */
    public JSONArray getResultArray(String key) {
        JSONObject result = raw.optJSONObject("result");
        if (result!=null) {
            return result.optJSONArray(key);
        }
        return null;
    }

    public String getResultString(String key) {
        JSONObject result = raw.optJSONObject("result");
        if(result != null){
            try {
                // A missing key makes getString throw, and that is turned into null.
                return result.getString(key);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }
    
    /**
     * Returns 0 when the result or the key is missing or not a number, so a real 0 can't be told
     * apart from absence.
     */
    public int getResultInt(String key) {
        JSONObject result = raw.optJSONObject("result");
        if(result != null){
            try {
                return result.getInt(key);
            } catch (JSONException e) {
                return 0;
            }
        }
        return 0;
    }

    public JSONObject getDataByName(String name) {
        return raw.optJSONObject(name);
    }

    public JSONArray getArrayByName(String name) {
        return raw.optJSONArray(name);
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return code == 1;
    }

    /**
     * True for the codes that mean the session must be rebuilt: login required, token refresh, and
     * both MC codes.
     */
    public boolean needLogin() {
        return code == ErrorCode.E_LOGIN_REQUIRE
                || code == ErrorCode.E_VENDOR_TOKEN_NEED_REFRESH
                || code == ErrorCode.E_MC_OFFLINE
                || code == ErrorCode.E_MC_NOT_FOUND;
    }

    public String getAlertMessage() {
        return getErrorMessage();
    }

    @Override
    public String toString() {
        return raw.toString();
    }

}
