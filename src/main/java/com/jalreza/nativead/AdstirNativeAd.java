/*
 * Requests one native ad for each getAd call and reports the outcome to a listener. getAd posts to
 * the main looper to read the user agent, then asks GooglePlayId for an id. In that callback it
 * starts a worker thread that builds the query with getURL, fetches it through Http and parses the
 * body with AdstirNativeAdResponse. The setters only store request parameters, which are read when
 * the worker thread builds the URL, not when getAd is called. Every parsed response is kept in
 * destroyList so destroy can release them together.
 */
package com.jalreza.nativead;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Http;
import com.jalreza.common.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class AdstirNativeAd {

	/* test用のエンドポイント設定
	 * 0 ad-stir.com
	 * 1 stage
	 * 2 test
	 */
	private static int TEST = 0;
	private static void setEndPoint(int test) {
		TEST = test;
	}

	/**
	 * Maps TEST to the request base, with 0 as the default; any value other than 0, 1 or 2 yields
	 * null, which getURL hands to Http.makeURL unchanged.
	 */
	private static String getEndPoint(){
		if(TEST==0){
			return "https://ad.ad-stir.com/nad";
		}else if(TEST==1){
			return "https://stage.adtag.ad-stir.com/nad";
		}else if(TEST==2){
			return "https://test.ad-stir.com/sdk/native.php2";
		}
		return null;
	}

	private final Context context;
	private final String origin;
	private final String mediaId;
	private final int spotNo;
	private final static int TIMEOUT=10;

	public AdstirNativeAd(final Context context,
			String mediaId,
			int spotNo){
		this.context = context;
		this.mediaId = mediaId;
		this.spotNo = spotNo;
		// The host app's package name, sent with each request as origin.
		this.origin = context.getPackageName();
	}

	/**
	 * Returns at once; the result arrives later through onReceive or onFailed on the worker thread
	 * started below. Exceptions thrown before that thread exists are only logged, so no listener
	 * callback fires for them.
	 */
	public void getAd(){
		try {
			(new Handler(context.getMainLooper())).post(new Runnable() {
				public void run() {
					try {
						// Read on the main looper thread and captured both for the ad request and
						// for the response's later impression fetches.
						final String ua = Http.getUA(context);
						// The id may be null; getURL then leaves out the id and uid keys.
						GooglePlayId.getGooglePlayId(context, new GooglePlayId.GooglePlayIdListenner() {
							@Override
							public void returnGooglePlayId(final String gid) {
								try {
									// The network fetch, the JSON parsing and both listener
									// callbacks run on this new thread.
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												String content = Http.getHttp(getURL(gid), TIMEOUT, ua);
												// A null or empty body is reported as a failure
												// without being parsed.
												if(content!=null && content.length() >0 ){
													AdstirNativeAdResponse res = AdstirNativeAdResponse.getAdResponse(
															context,
															content,
															ua,
															mediaId,
															spotNo);
													// getAdResponse returns null for unparsable JSON, a
													// missing crtv object, or a creative with neither
													// tracking format.
													if(res!=null){
														onReceive(res);
													}else{
														onFailed();
													}
												}else{
													onFailed();
												}
											} catch (Exception e) {
												Log.e(e);
												onFailed();
											}
										}
									}).start();
								} catch (Exception e) {
									Log.e(e);
								}
							}
						});
					} catch (Exception e) {
						Log.e(e);
					}
				}
			});
		} catch (Exception e) {
			Log.e(e);
		}
	}

	/**
	 * Builds the request URL from fixed SDK values, device details and the optional parameters; a
	 * key is added only when its value is known.
	 */
	private String getURL(String googleid){
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("platform", "webview");
		// A fresh random int for each request, which may be negative.
		map.put("ut", Integer.toString((new Random()).nextInt()));
		map.put("origin", this.origin);
		map.put("app_id", this.mediaId);
		map.put("ad_spot_no", Integer.toString(this.spotNo));
		// Keeps the first two characters of the default locale, e.g. ja_JP becomes ja.
		map.put("locale", Locale.getDefault().toString().substring(0,2));

		if(googleid!=null){
			map.put("id", "google");
			map.put("uid", googleid);
		}

		map.put("sdk_vendor", "adstir");
		map.put("sdk_version", Integer.toString(20700));

		if(location!=null){
			map.put("lat", String.valueOf(location.getLatitude()));
			map.put("long", String.valueOf(location.getLongitude()));
			map.put("acc", String.valueOf(location.getAccuracy()));
		}

		map.put("model", android.os.Build.MODEL);
		map.put("osv", android.os.Build.VERSION.RELEASE);

		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(
							Context.TELEPHONY_SERVICE);
			// Split as a 3-digit country code followed by the rest: 310012 gives mcc 310 and mnc
			// 12, because parseInt drops the leading zero. A string that is too short or not
			// numeric throws inside this try and is only logged at debug level, so mnc, and
			// possibly mcc, is left out.
			String mccmnc = telephonyManager.getSimOperator();
			if(mccmnc!=null){
				map.put("mcc", String.valueOf(Integer.parseInt(mccmnc.substring(0, 3))));
				map.put("mnc", String.valueOf(Integer.parseInt(mccmnc.substring(3, mccmnc.length()))));
			}
		} catch (Exception e) {
			Log.d(e);
		}
		// Optional ad-format hints: lengths are sent only when set, and each flag is sent as 1
		// only when true.
		if(getSponsoredText()!=null){
			map.put("native_pr_text", getSponsoredText());
		}

		if(getTitleLength()!=null){
			map.put("native_title_l", getTitleLength().toString());
		}
		if(getDescriptionLength()!=null){
			map.put("native_desc_l", getDescriptionLength().toString());
		}
		if(getCtaLength()!=null){
			map.put("native_cta_l", getCtaLength().toString());
		}
		if(isImage()){
			map.put("native_img", "1");
		}
		
		if(isIcon()){
			map.put("native_icon", "1");
		}
		
		if(isRating()){
			map.put("native_rate", "1");
		}
		
		if(isLandingPageUrl()){
			map.put("native_lp", "1");
		}
		
		return Http.makeURL(getEndPoint(), map);
	}

	/**
	 * Read at callback time, so a listener set after getAd still receives that request's result.
	 */
	private AdstirNativeAdListener listener = null;
	public AdstirNativeAdListener getListener() {
		return listener;
	}
	public void setListener(AdstirNativeAdListener listener) {
		this.listener = listener;
	}

	/**
	 * Every response received is kept here so destroy can reach it; access is synchronized on the
	 * list because onReceive adds from worker threads.
	 */
	private ArrayList<AdstirNativeAdResponse> destroyList = new ArrayList<AdstirNativeAdResponse>();

	/**
	 * The response is registered before the listener sees it, so destroy also covers responses the
	 * listener ignores.
	 */
	private void onReceive(AdstirNativeAdResponse response){
		synchronized (destroyList) {
			destroyList.add(response);
		}
		AdstirNativeAdListener l = getListener();
		if(l!=null){
			l.onReceive(response);
		}
	}

	private void onFailed(){
		AdstirNativeAdListener l = getListener();
		if(l!=null){
			l.onFailed();
		}
	}

	/**
	 * Webviewを利用したアドビューを破棄します。<br>
	 * Activityのonpauseなどで利用してください。
	 */
	public void destroy(){
		// Holding the lock keeps onReceive from adding while the loop iterates; URL-tracked
		// responses do nothing on destroy, while HTML ones release their WebView.
		synchronized (destroyList) {
			for( AdstirNativeAdResponse response: destroyList){
				response.destroy();
			}
		}
	}

	// *** Parameter *** //
	private String sponsoredText = null;
	/**
	 * Null lengths and false flags leave the matching key out of the request.
	 */
	private Integer titleLength = null;
	private Integer descriptionLength = null;
	private Integer ctaLength = null;
	private boolean image = false;
	private boolean icon = false;
	private boolean rating = false;
	private boolean landingPageUrl = false;

	/**
	 * Optional; when set, its latitude, longitude and accuracy are added to each request.
	 */
	private Location location;

	public String getSponsoredText() {
		return sponsoredText;
	}

	public void setSponsoredText(String sponsoredText) {
		this.sponsoredText = sponsoredText;
	}

	public Integer getTitleLength() {
		return titleLength;
	}

	@Deprecated
	public void setTitleLength(Integer titleLength) {
		this.titleLength = titleLength;
	}

	public Integer getDescriptionLength() {
		return descriptionLength;
	}

	@Deprecated
	public void setDescriptionLength(Integer descriptionLength) {
		this.descriptionLength = descriptionLength;
	}

	public Integer getCtaLength() {
		return ctaLength;
	}

	@Deprecated
	public void setCtaLength(Integer ctaLength) {
		this.ctaLength = ctaLength;
	}

	public boolean isImage() {
		return image;
	}

	// 画像を取得する場合は引数をためずtrueにしてください
	@Deprecated
	public void setImage(boolean image) {
		this.image = image;
	}

	public boolean isIcon() {
		return icon;
	}

	// アイコンを取得する場合は引数をためずtrueにしてください
	@Deprecated
	public void setIcon(boolean icon) {
		this.icon = icon;
	}

	public boolean isRating() {
		return rating;
	}

	// レーティングを取得する場合は引数をためずtrueにしてください
	@Deprecated
	public void setRating(boolean rating) {
		this.rating = rating;
	}

	public boolean isLandingPageUrl() {
		return landingPageUrl;
	}

	// ランディングページURLを取得する場合は引数をためずtrueにしてください
	@Deprecated
	public void setLandingPageUrl(boolean landingPageUrl) {
		this.landingPageUrl = landingPageUrl;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
}
