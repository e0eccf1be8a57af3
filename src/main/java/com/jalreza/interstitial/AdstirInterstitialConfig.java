/*
 * Holds one adapter class name and the spots it serves, filled one entry at a time. getSpots
 * returns the list itself, so changes made through it show up here.
 */
package com.jalreza.interstitial;

import java.util.ArrayList;

/**
 * One "config" entry of the init response: the adapter class name and its spots.
 */
public class AdstirInterstitialConfig {
	private String className;
	private ArrayList<AdstirInterstitialSpot> spots = new ArrayList<AdstirInterstitialSpot>();

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public ArrayList<AdstirInterstitialSpot> getSpots() {
		return spots;
	}

	public void addSpot(AdstirInterstitialSpot spot) {
		this.spots.add(spot);
	}
}
