/*
 * Maps a spot's parameter names to string values; setting an existing key replaces its earlier
 * value.
 */
package com.jalreza.interstitial;

import java.util.HashMap;

/**
 * String parameters of one spot; a missing key gives null.
 */
public class AdstirInterstitialParam {
	private HashMap<String, String> parameters = new HashMap<String, String>();

	public String getParameter(String key) {
		return parameters.get(key);
	}

	public void setParameter(String key, String value) {
		this.parameters.put(key, value);
	}
}
