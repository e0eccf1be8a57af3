/*
 * Parses the interstitial init JSON into a type, an lid and a list of configs; each config names a
 * class and holds spots, and each spot has a number and a map of string parameters.
 * getInitResponse returns null when a required field is missing or has the wrong type, so callers
 * get either a fully parsed result or null. getSpotNos then flattens the spot numbers across
 * configs.
 */
package com.jalreza.interstitial;

import com.jalreza.common.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdstirInterstitialInitResponse {
	private String type;
	private int lid;
	private ArrayList<AdstirInterstitialConfig> configs = new ArrayList<AdstirInterstitialConfig>();
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ArrayList<AdstirInterstitialConfig> getConfigs() {
		return configs;
	}

	public void addConfig(AdstirInterstitialConfig config) {
		this.configs.add(config);
	}
	public int getLid() {
		return lid;
	}

	public void setLid(int lid) {
		this.lid = lid;
	}
	
	/**
	 * Collects spot numbers in config and spot order; duplicates are kept, and with no configs the
	 * list is empty.
	 */
	public ArrayList<Integer> getSpotNos() {
		ArrayList<Integer> spotNos = new ArrayList<Integer>();
		for (AdstirInterstitialConfig config : configs) {
			ArrayList<AdstirInterstitialSpot> spots = config.getSpots();
			for (AdstirInterstitialSpot spot : spots) {
				spotNos.add(spot.getSpot());
			}
		}
		return spotNos;
	}

	public static AdstirInterstitialInitResponse getInitResponse(String content) {
		AdstirInterstitialInitResponse res = new AdstirInterstitialInitResponse();
		JSONObject rootObject;
		
		try {
			rootObject = new JSONObject(content);
			res.setType(rootObject.getString("type"));
			res.setLid(rootObject.getInt("lid"));
			// A missing config array leaves configs empty, but inside each config, class and spots
			// are required, as are spot and params for every spot.
			if (rootObject.has("config") == true) {
			JSONArray configArray = rootObject.getJSONArray("config");
				for (int i = 0; i < configArray.length(); i++) {
					JSONObject configObject = configArray.getJSONObject(i);
					AdstirInterstitialConfig config = new AdstirInterstitialConfig();
					config.setClassName(configObject.getString("class"));
					
					JSONArray spotArray = configObject.getJSONArray("spots");
					for (int j = 0; j < spotArray.length(); j++) {
						JSONObject spotObject = spotArray.getJSONObject(j);
						AdstirInterstitialSpot spot = new AdstirInterstitialSpot();
						spot.setSpot(spotObject.getInt("spot"));
						JSONObject params = spotObject.getJSONObject("params");
						// Every key in params is copied as a string into one new parameter object
						// per spot.
						Iterator<?> ite = params.keys();
						AdstirInterstitialParam param = new AdstirInterstitialParam();
						while (ite.hasNext()) {
							String key = (String)ite.next();
							param.setParameter(key, params.getString(key));
						}
						spot.setParam(param);
						config.addSpot(spot);
					}
					res.addConfig(config);
				}
			}
			return res;
		} catch (JSONException e) {
			Log.e(e);
		}
		// Any JSONException discards the partly built result and returns null.
		return null;
	}
}
