/*
 * Supplies the fixed type, mediation and vast identifiers and the adapter package prefix for
 * reward video. TYPE is also used as AdstirVideoReward's class type and as the type of its fetch
 * task.
 */
package com.jalreza.videoreward;

import com.jalreza.interstitial.AdstirStaticParams;

public class AdstirVideoRewardStaticParams implements AdstirStaticParams {
	public static final String TYPE = "vrm";
	public static final String PACKAGE_NAME = "com.jalreza.interstitial.mediationadapter.";
	
	@Override
	public String getType() {
		return TYPE;
	}
	
	@Override
	public String getMediation() {
		return mediation;
	}
	
	@Override
	public String getPackageName() {
		return PACKAGE_NAME;
	}
	
	@Override
	public String getVast() {
		return vast;
	}
	
	@Override
	public String getHtml() {
		return html;
	}
	
	private String mediation = "med";
	private String vast = "vr";
	private String html = "";
}
