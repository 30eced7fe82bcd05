/* Stand-in for the Getui push SDK (not served by any registry): actions and extra keys of the push broadcasts. */
package com.igexin.sdk;

public class PushConsts {

	/** Extras key of the int telling what a push broadcast carries. */
	public static final String CMD_ACTION = "action";

	/** The broadcast carries a pass-through message: byte[] under KEY_PAYLOAD. */
	public static final int GET_MSG_DATA = 10001;

	/** The broadcast carries the client id: String under KEY_CLIENT_ID. */
	public static final int GET_CLIENTID = 10002;

	public static final String KEY_PAYLOAD = "payload";

	public static final String KEY_CLIENT_ID = "clientid";
}
