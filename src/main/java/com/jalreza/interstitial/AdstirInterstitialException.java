/*
 * Unchecked exception carrying only a message, for interstitial errors.
 */
package com.jalreza.interstitial;

public class AdstirInterstitialException extends RuntimeException {

	public AdstirInterstitialException(String str) {
		super(str);
	}
}
