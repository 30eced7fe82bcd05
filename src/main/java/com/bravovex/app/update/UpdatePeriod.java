package com.bravovex.app.update;

/**
 * How long to wait between two update checks, in milliseconds; 0 checks every time.
 */
public class UpdatePeriod {

	private long period;

	public UpdatePeriod(long period) {
		this.period = period;
	}

	public long getPeriod() {
		return period;
	}
}
