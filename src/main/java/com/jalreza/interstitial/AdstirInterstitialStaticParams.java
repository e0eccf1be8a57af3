/*
 * Supplies the interstitial values behind AdstirStaticParams: the type key, the mediation, vast
 * and html labels, and the package prefix for mediation adapter classes. Each getter returns its
 * value unchanged.
 */
package com.jalreza.interstitial;

public class AdstirInterstitialStaticParams implements AdstirStaticParams {

	public static final String TYPE = "instl";
	private String mediation = "med";
	public static final String PACKAGE_NAME = "com.jalreza.interstitial.mediationadapter.";
	private String vast = "vast";
	private String html = "html";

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
}
