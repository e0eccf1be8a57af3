/*
 * Pairs a spot number with its parameters; spot is 0 and param is null until they are set.
 */
package com.jalreza.interstitial;

/**
 * A spot number with the network's parameters for it.
 */
public class AdstirInterstitialSpot {
	private int spot;
	private AdstirInterstitialParam param;

	public int getSpot() {
		return spot;
	}

	public void setSpot(int spot) {
		this.spot = spot;
	}

	public AdstirInterstitialParam getParam() {
		return param;
	}

	public void setParam(AdstirInterstitialParam param) {
		this.param = param;
	}
}
