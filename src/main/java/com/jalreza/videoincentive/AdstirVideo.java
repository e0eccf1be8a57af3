/*
 * Holds one parsed video ad: the remote media URL and, after caching, the local file path. It also
 * holds tracking and error URL lists, media and card event lists, size, companion URL or HTML, and
 * the click target. It is Serializable, so the whole object can travel as an Intent extra to the
 * fullscreen screen.
 */
package com.jalreza.videoincentive;

import java.io.Serializable;
import java.util.ArrayList;

// This class denote complete video ad response.
public class AdstirVideo implements Serializable {

	// communicate key for Intent
	public final static String ADSTIR_VIDEO = "ADSTIR_VIDEO";

	public final static String ADSTIR_MP_MESSAGE = "ADSTIR_MEDIA_PLAYER_MESSAGE";
	public final static String ADSTIR_MP_ACTION = "ADSTIR_MEDIA_PLAYER_ACTION";

	/**
	 * A fixed serial id, so serialization does not depend on a computed class hash.
	 */
	private static final long serialVersionUID = 3245888896358180821L;
	/**
	 * Both lists start empty and are only appended to, so their getters never return null. The
	 * getters hand out the live lists, not copies.
	 */
	private ArrayList<String> implessionUrls = new ArrayList<String>();
	private ArrayList<String> errorUrls = new ArrayList<String>();
	private AdstirMediaEventList mediaEvents;
	private AdstirCardEventList cardEvents;
	private String mediaUrl;
	private String mediaFile;
	private int width;
	private int height;
	private String companionUrl;
	private String companionHTML;
	private String click;

	public String getMediaFile() {
		return mediaFile;
	}

	public void setMediaFile(String mediaFile) {
		this.mediaFile = mediaFile;
	}

	public String getCompanionUrl() {
		return companionUrl;
	}

	public void setCompanionUrl(String companionUrl) {
		this.companionUrl = companionUrl;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public AdstirMediaEventList getMediaEvents() {
		return mediaEvents;
	}

	public void setMediaEvents(AdstirMediaEventList mediaEvents) {
		this.mediaEvents = mediaEvents;
	}

	public ArrayList<String> getImplessionUrls() {
		return implessionUrls;
	}

	public void addImplessionUrl(String implessionUrl) {
		this.implessionUrls.add(implessionUrl);
	}

	public ArrayList<String> getErrorUrls() {
		return errorUrls;
	}

	/**
	 * Despite its name, this appends to the list like addImplessionUrl instead of replacing it.
	 */
	public void setErrorUrl(String errorUrl) {
		this.errorUrls.add(errorUrl);
	}

	public AdstirCardEventList getCardEvents() {
		return cardEvents;
	}

	public void setCardEvents(AdstirCardEventList cardEvents) {
		this.cardEvents = cardEvents;
	}

	public String getCompanionHTML() {
		return companionHTML;
	}

	public void setCompanionHTML(String companionHTML) {
		this.companionHTML = companionHTML;
	}

	/**
	 * True only for a companion URL, while hasCompanion also counts inline HTML.
	 */
	public boolean isCompanionUrl() {
		return (this.companionUrl != null);
	}

	public boolean hasCompanion() {
		return (companionUrl != null || companionHTML != null);
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getClick() {
		return click;
	}

	public void setClick(String click) {
		this.click = click;
	}

}
