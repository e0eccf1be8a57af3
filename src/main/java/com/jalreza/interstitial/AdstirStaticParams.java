/*
 * Getters for an ad format's type, mediation, vast and html labels and the package prefix used to
 * load its adapter classes.
 */
package com.jalreza.interstitial;

public interface AdstirStaticParams {

	public static final String TYPE = "";
	public static final String mediation = "";
	public static final String PACKAGE_NAME = "";
	public static final String vast = "";
	public static final String html = "";

	public String getType();
	public String getMediation();
	public String getPackageName();
	public String getVast();
	public String getHtml();
}
