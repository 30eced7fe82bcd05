// Stand-in for the UpYun form upload SDK's com.upyun.api.utils.UpYunException (served by no registry): an
// upload failure, with the HTTP status (or -1 when the file or the connection failed).
package com.upyun.api.utils;

public class UpYunException extends Exception {

	public int code;

	public UpYunException(int code, String message) {
		super(message);
		this.code = code;
	}
}
