/*
 * Serializable pair of a card event name and its URL list, which AdstirFullscreenActivity matches
 * by name to request every URL.
 */
package com.jalreza.videoincentive;

import java.io.Serializable;
import java.util.ArrayList;

// This class denotes one tracking event of the companion card and the URLs to request when it happens.
public class AdstirCardEvent implements Serializable {

	private static final long serialVersionUID = 1L;
	private CardTrackEvent name;
	/**
	 * Starts empty and has no setter, so getUrls never returns null; addUrl keeps duplicates.
	 */
	private ArrayList<String> urls = new ArrayList<String>();
	/**
	 * The list that holds this event, set by AdstirCardEventList.updateBelongs.
	 */
	private AdstirCardEventList belongs;

	public CardTrackEvent getName() {
		return name;
	}

	public void setName(CardTrackEvent name) {
		this.name = name;
	}

	public ArrayList<String> getUrls() {
		return urls;
	}

	public void addUrl(String url) {
		this.urls.add(url);
	}

	public void setBelongs(AdstirCardEventList belongs) {
		this.belongs = belongs;
	}
}
