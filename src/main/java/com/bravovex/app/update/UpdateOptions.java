/*
 * Carries the settings of an update check from a chained Builder into an object with no setters:
 * each Builder setter returns the same builder, and build() copies the three values once, so later
 * builder calls don't change options already built.
 */
package com.bravovex.app.update;

import android.content.Context;

/**
 * What UpdateManager.check needs: the URL that answers with the latest version, and the check's
 * settings. Built with UpdateOptions.Builder.
 */
public class UpdateOptions {

	private String checkUrl;
	private UpdatePeriod updatePeriod;
	private boolean checkPackageName;

	private UpdateOptions(Builder builder) {
		checkUrl = builder.checkUrl;
		updatePeriod = builder.updatePeriod;
		checkPackageName = builder.checkPackageName;
	}

	public String getCheckUrl() {
		return checkUrl;
	}

	public UpdatePeriod getUpdatePeriod() {
		return updatePeriod;
	}

	public boolean shouldCheckPackageName() {
		return checkPackageName;
	}

	public static class Builder {
		/**
		 * Null until checkUrl is called; UpdateManager.check hands it unchanged to the HTTP
		 * client's get.
		 */
		private String checkUrl;
		/**
		 * Defaults to a period of 0 ms.
		 */
		private UpdatePeriod updatePeriod = new UpdatePeriod(0);
		private boolean checkPackageName;

		public Builder(Context context) {
		}

		public Builder checkUrl(String checkUrl) {
			this.checkUrl = checkUrl;
			return this;
		}

		public Builder updatePeriod(UpdatePeriod updatePeriod) {
			this.updatePeriod = updatePeriod;
			return this;
		}

		public Builder checkPackageName(boolean checkPackageName) {
			this.checkPackageName = checkPackageName;
			return this;
		}

		public UpdateOptions build() {
			return new UpdateOptions(this);
		}
	}
}
