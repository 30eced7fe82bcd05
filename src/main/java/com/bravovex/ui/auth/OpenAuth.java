/*
 * Common entry point: login starts a provider sign-in that reports to handler.
 */
package com.bravovex.ui.auth;

public interface OpenAuth {
	void login(LoginHandler handler);
}
