/* Stand-in for the EaseMob chat SDK (not served by any registry): checked exception of the chat calls. */
package com.easemob.exceptions;

public class EaseMobException extends Exception {

	private static final long serialVersionUID = 1L;

	public EaseMobException() {
		super();
	}

	public EaseMobException(String message) {
		super(message);
	}
}
