/*
 * Holds one interstitial distribution result as plain fields with getters and setters: ids, type,
 * mediation class and parameters, HTML, impression beacons, reward currency and amount, the spot
 * id, flags and an optional video object. Values are stored exactly as given and nothing is parsed
 * or checked here. The mediation parameter map starts out null, while the beacon list is created
 * empty and only grows.
 */
package com.jalreza.interstitial;

import com.jalreza.videoincentive.AdstirVideo;

import java.util.ArrayList;
import java.util.HashMap;

public class AdstirInterstitialDistResponse {
	private int gid;
	private int nid;
	private String rid;
	private String trk;
	private String type;
	private String mediationClassName;
	
	/**
	 * Currency and amount are kept as strings and are never converted to numbers.
	 */
	private String currency;
	private String amount;
	
	/**
	 * Starts null: setMediationParameters must be called before setMediationParameter, which puts
	 * into this map.
	 */
	private HashMap<String, String> mediationParameters;

	private String html;
	private boolean preload;
	/**
	 * setImpressionBeacon appends one value per call instead of replacing the list, so the same
	 * value set twice is stored twice.
	 */
	private ArrayList<String> impressionBeacon = new ArrayList<String>();
	
	private int spid;
	/**
	 * enable, closable and clickable all default to false until a setter changes them.
	 */
	private boolean enable = false;
	private boolean closable = false;
	private boolean clickable = false;
	
	private AdstirVideo video;
	
	public int getGid() {
		return gid;
	}
	
	public void setGid(int gid) {
		this.gid = gid;
	}
	
	public int getNid() {
		return nid;
	}
	
	public void setNid(int nid) {
		this.nid = nid;
	}
	
	public String getRid() {
		return rid;
	}
	
	public void setRid(String rid) {
		this.rid = rid;
	}
	
	public String getTrk() {
		return trk;
	}
	
	public void setTrk(String trk) {
		this.trk = trk;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getMediationClassName() {
		return mediationClassName;
	}
	
	public void setMediationClassName(String mediationClassName) {
		this.mediationClassName = mediationClassName;
	}
	
	public HashMap<String, String> getMediationParameters() {
		return mediationParameters;
	}
	
	public void setMediationParameters(HashMap<String, String> mediationParameters) {
		this.mediationParameters = mediationParameters;
	}
	
	public void setMediationParameter(String key, String value){
		this.mediationParameters.put(key, value);
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}
	
	public boolean isPreload() {
		return preload;
	}

	public void setPreload(boolean preload) {
		this.preload = preload;
	}

	/**
	 * Returns the live list, so changes made by the caller show up in this object.
	 */
	public ArrayList<String> getImpressionBeacons() {
		return impressionBeacon;
	}

	public void setImpressionBeacon(String impressionBeacon) {
		this.impressionBeacon.add(impressionBeacon);
	}

	public boolean isClosable() {
		return closable;
	}

	public void setClosable(boolean closable) {
		this.closable = closable;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}
	
	public void setAmount(String amount){
		this.amount = amount;
	}

	public void setCurrency(String currency){
		this.currency = currency;
	}

	public String getCurrency(){
		return this.currency;
	}

	public String getAmount(){
		return this.amount;
	}

	public int getSpId() {
		return spid;
	}
	
	public void setSpId(int spid) {
		this.spid = spid;
	}

	
	public AdstirVideo getVideo(){
		return this.video;
	}
	
	public void setVideo(AdstirVideo video) {
		this.video = video;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
