/*
 * Shows an HTML interstitial by starting AdstirInterstitialHtmlActivity, passing the media id,
 * spot number, HTML, beacons and this object's toString as extras. The broadcast receiver,
 * registered on the given activity in the constructor, reacts only to broadcasts of the HTML
 * action whose THIS_CLASS_ID matches that toString; it calls onShow or onClose and updates the
 * static isShown flag. show checks that flag to refuse a second display, and destroy must be
 * called to unregister the receiver.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalreza.common.Log;

import java.util.ArrayList;

public class AdstirInterstitialHtmlAd {

	private Activity activity;
	private AdstirInterstitialHtmlAdListener adstirInterstitialHtmlAdListener;
	private String html = null;
	private ArrayList<String> beacons = null;
	private String mediaId;
	private int spotNo;
	
	protected static final String ADSTIR_INTERSTITIAL_HTML_ACTION = "ADSTIR_INTERSTITIAL_HTML_ACTION";
	protected static final String THIS_CLASS_ID = "THIS_CLASS_ID";
	protected static final String HTML = "HTML";
	protected static final String BEACONS = "BEACONS";
	protected static final String MEDIA_ID = "MEDIA_ID";
	protected static final String SPOT_NO = "SPOT_NO";
	
	/**
	 * Static, so every instance shares it: while any instance's ad is marked shown, show on any
	 * other instance fails.
	 */
	public static boolean isShown = false;
	
	/**
	 * Registration happens once in the constructor and destroy undoes it; a second destroy does
	 * nothing.
	 */
	private boolean isRegistered = false;
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("Action Received: " + ADSTIR_INTERSTITIAL_HTML_ACTION);
			if (intent.getAction().equals(ADSTIR_INTERSTITIAL_HTML_ACTION)) {
				String classId = intent.getStringExtra(THIS_CLASS_ID);
				// Matching on toString ties each broadcast to the instance that started the
				// activity, since several instances can listen for the same action.
				if (AdstirInterstitialHtmlAd.this.toString().equals(classId)) {
					Log.d("Class is matched: " + classId);
					// The action arrives as a serialized enum extra; values other than SHOW and
					// CLOSE are ignored, and without a listener isShown is left unchanged.
					InterstitialHtmlAction action = (InterstitialHtmlAction)intent.getSerializableExtra(ADSTIR_INTERSTITIAL_HTML_ACTION);
					Log.d("Intent Received: " + action.toString());
					if (adstirInterstitialHtmlAdListener != null) {
						if(action == InterstitialHtmlAction.SHOW) {
							AdstirInterstitialHtmlAd.this.adstirInterstitialHtmlAdListener.onShow();
							isShown = true;
						} else if(action == InterstitialHtmlAction.CLOSE) {
							AdstirInterstitialHtmlAd.this.adstirInterstitialHtmlAdListener.onClose();
							isShown = false;
						}
					}
				} else {
					Log.d("Class is not matched: " + AdstirInterstitialHtmlAd.this.toString() + ":" + classId);
				}
			}
		}
	};
	
	public AdstirInterstitialHtmlAd(Activity activity, String mediaId, int spotNo, String html, ArrayList<String> beacons) {
		this.activity = activity;
		this.mediaId = mediaId;
		this.spotNo = spotNo;
		this.html = html;
		this.beacons = beacons;
		if(isRegistered == false) {
			Log.d("Register the Broadcastreceiver.");
			IntentFilter filter = new IntentFilter();
			filter.addAction(ADSTIR_INTERSTITIAL_HTML_ACTION);
			activity.registerReceiver(broadcastReceiver, filter);
			isRegistered = true;
		}
	}
	
	/**
	 * Makes no request: it reports onFetched at once because the HTML was passed to the
	 * constructor.
	 */
	public void load() {
		if(adstirInterstitialHtmlAdListener != null) {
			adstirInterstitialHtmlAdListener.onFetched();
		}
	}

	public void setAdstirInterstitialHtmlAdListener(AdstirInterstitialHtmlAdListener l) {
		this.adstirInterstitialHtmlAdListener = l;
	}
	
	public AdstirInterstitialHtmlAdListener getAdstirInterstitialHtmlAdListener() {
		return this.adstirInterstitialHtmlAdListener;
	}
	
	public void destroy() {
		if (isRegistered == true) {
			Log.d("Unregister the Broadcastreceiver.");
			activity.unregisterReceiver(broadcastReceiver);
			isRegistered = false;
		}
	}

	public boolean show() {
		if (isShown == false) {
			try {
				// If the activity is not declared in the manifest, starting it throws
				// ActivityNotFoundException, which reports onShowFailed and returns false.
				Intent i = new Intent(activity.getApplicationContext(), AdstirInterstitialHtmlActivity.class);
				i.putExtra(MEDIA_ID, mediaId);
				i.putExtra(SPOT_NO, spotNo);
				i.putExtra(HTML, html);
				i.putExtra(THIS_CLASS_ID, this.toString());
				i.putStringArrayListExtra(BEACONS, beacons);
				activity.startActivity(i);
				return true;
			} catch(ActivityNotFoundException e) {
				Log.e("There has no definition of AdstirInterstitialHtmlActivity. Please update the AndroidManifest.xml.");
				Log.e(e);
				if (adstirInterstitialHtmlAdListener != null) {
					adstirInterstitialHtmlAdListener.onShowFailed();
				}
				return false;
			}

		} else {
			Log.d("The ad is showing now.");
			if (adstirInterstitialHtmlAdListener != null) {
				adstirInterstitialHtmlAdListener.onShowFailed();
			}
			return false;
		}
	}

	/**
	 * Carried in the broadcast extra to tell the receiver which listener callback to run.
	 */
	protected static enum InterstitialHtmlAction {
		SHOW, CLOSE
	}

}
