/*
 * Serializable media tracking event: a name, the URLs to request and, for PROGRESS, an offset in
 * params, which AdstirFullscreenActivity reads.
 */
package com.jalreza.videoincentive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

// This class denotes one tracking event of the video and the URLs to request when it happens.
public class AdstirMediaEvent implements Serializable {

	private static final long serialVersionUID = 1L;
	private MediaTrackEvent name;
	/**
	 * Starts empty and has no setter, so getUrls never returns null.
	 */
	private ArrayList<String> urls = new ArrayList<String>();
	/**
	 * Only PROGRESS has params: "offset", the time in seconds at which it happens.
	 */
	private HashMap<Object, Object> params;
	/**
	 * The list that holds this event, set by AdstirMediaEventList.updateBelongs.
	 */
	private AdstirMediaEventList belongs;

	public MediaTrackEvent getName() {
		return name;
	}

	public void setName(MediaTrackEvent name) {
		this.name = name;
	}

	public ArrayList<String> getUrls() {
		return urls;
	}

	public void addUrl(String url) {
		this.urls.add(url);
	}

	/**
	 * AdstirFullscreenActivity casts params.get("offset") to Integer and multiplies it by 1000, so
	 * an offset of 5 fires at 5000 ms, and a missing or non-Integer offset throws there.
	 */
	public HashMap<Object, Object> getParams() {
		return params;
	}

	public void setParams(HashMap<Object, Object> params) {
		this.params = params;
	}

	public void setBelongs(AdstirMediaEventList belongs) {
		this.belongs = belongs;
	}
}
