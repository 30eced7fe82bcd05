/*
 * The backend stand-in's services: what each /service/... path the app calls does, on in-memory
 * data. Part of the stand-in for the app's backend (see Backend).
 */
package com.bravovex.backend;

class Services {
	static void register(Backend b) {
		// The first start of an install reports itself; nothing is answered but the envelope.
		b.route("/service/common/start", call -> null);
	}
}
