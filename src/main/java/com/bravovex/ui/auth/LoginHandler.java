/*
 * Callbacks one sign-in reports through, from provider authorization to server login.
 */
package com.bravovex.ui.auth;

import com.bravovex.model.User;

public interface LoginHandler {
	void onOpenAuthComplete();
	void onLoginSuccess(User user);
	void onLoginFailure(String errorMessage);
	void onLoginCanceled();
	void onOpenAuthCanceled();
}
