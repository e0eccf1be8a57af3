/*
 * Holds one Status, which stays null until setStatus is called; a later call replaces it.
 */
package com.jalreza.videoreward;

/**
 * How a played ad ended, as the network reported it. A new result has no status.
 */
public class AdstirVideoRewardResult {
	public static enum Status {
		SHOWN, NOTSHOWN, SKIPPED, NOFILL, CANCELED
	}

	private Status status;

	public void setStatus(Status status) {
		this.status = status;
	}
}
