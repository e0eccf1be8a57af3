/*
 * Shows an icon ad inside the BaseAdView frame, either as server HTML or through a mediation
 * adapter chosen by the server reply. The constructors store media, spot, slot and the package
 * name, getUrl turns them into a JSON request URL, and makeHTML reads the reply, either installing
 * an AdapterBase from AdapterFactory or handing HTML to the base class. When the installed adapter
 * reports failure, reload records its id so the next getUrl asks the server to exclude that
 * network, then restarts loading. Adapter swaps are posted to the UI thread and guarded by this
 * object's lock.
 */
package com.jalreza.icon;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.jalreza.ad.BaseAdView;
import com.jalreza.common.Http;
import com.jalreza.common.Intent;
import com.jalreza.common.Log;
import com.jalreza.icon.mediationadapter.AdapterBase;
import com.jalreza.icon.mediationadapter.AdapterFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class IconView extends BaseAdView {
	private Activity mactivity;
	/**
	 * getUrl sends media as symbol, spot as space_no, slot as slot and origin as origin, with
	 * media and origin URL-encoded.
	 */
	private String media;
	private String spot;
	private String slot;
	private String origin;
	public IconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Built in code, the view skips attribute parsing, so center and interval keep whatever values
	 * the base class starts with.
	 */
	public IconView(Context context, String mid, int spotNumber,int slotNumber) {
		super(context);
		init(context, mid, spotNumber, slotNumber);
	}
	/**
	 * Reads media, spot and slot without a namespace; if any is missing, empty or not an integer,
	 * it logs and returns before the second init, so media, spot, slot and origin stay null.
	 */
	private void init(Context context, AttributeSet attrs) {
		String mid = null;
		int spotNumber = 0;
		int slotNumber = 0;
        // With null attrs the second init still runs, with media null and spot and slot stored as
        // "0".
        if(attrs != null){
	        mid = attrs.getAttributeValue(null, "media");
	        String m_spot = attrs.getAttributeValue(null, "spot");
	        String m_slot = attrs.getAttributeValue(null, "slot");
	        if(mid == null || mid.length() == 0 || m_spot == null || m_spot.length() == 0 || m_slot == null || m_slot.length() == 0 ) {
	            Log.e("IconView media param err");
	        	return;
	        }

	        try{
	        	spotNumber = Integer.parseInt(m_spot);
	        }catch(Exception e){
	        	Log.e("IconView spot param err");
	        	return;
	        }
	        
	        try{
	        	slotNumber = Integer.parseInt(m_slot);
	        }catch(Exception e){
	        	Log.e("IconView slot param err");
	        	return;
	        }
	        
	        String center = attrs.getAttributeValue(null, "center");
	        if(center != null){
	        	try{
	        		// parseBoolean never throws: it gives true only for "true" in any letter case
	        		// and false for any other text, so this catch is not reached.
	        		setCenter(Boolean.parseBoolean(center));
	        	}catch(Exception e){
	        		Log.e("IconView center param err");
	        	}
	        }
	        
	        String interval = attrs.getAttributeValue(null, "interval");
	        if(interval != null){
	        	try{
	        		setInterval(Long.parseLong(interval));
	        	}catch(Exception e){
	        		Log.e("IconView interval param err");
	        	}
	        }
        }
		init(context, mid, spotNumber, slotNumber);
	}

	/**
	 * mactivity is set only when the context is an Activity and otherwise stays null; getUrl's SIM
	 * lookup, the adapter fetch and sendIntent all use it. spot and slot are kept as decimal
	 * strings, for example 3 becomes "3", and are parsed back to int where an int is needed.
	 */
	private void init(Context context, String mid, int spot_no, int slot) {
		if (context instanceof Activity) {
			this.mactivity = (Activity) context;
		}
		Log.i("IconView init");
		this.media = mid;
		this.spot = Integer.toString(spot_no);
		this.slot= Integer.toString(slot);
		this.origin = context.getPackageName();
	}

	@Override
	protected void stop() {
		super.stop();
	}

	@Override
	protected void start() {
		super.start();
	}

	/**
	 * When this static value is 100, getUrl uses the test base URL; any other value selects the
	 * distribution base URL.
	 */
	public static int test = 0;
	/** 再ロードフラグ */
	private boolean reload = false;
	/** 再ロード時に除外するネットワークID */
	private ArrayList<Integer> reloadId = new ArrayList<Integer>();
	
	private com.jalreza.icon.mediationadapter.AdapterBase adapter;
	@Override
	protected String getUrl(String gid) {
		// 除外するネットワークID
		String reload_id = null;
		// 再ロードフラグ
		synchronized (this.reloadId) {
			// Consumes the reload flag under the reloadId lock. After a reload the excluded ids
			// are joined, so ids 5 and 7 give ",5,7" and then "5,7" once the leading comma is
			// dropped; on an ordinary load the list is cleared, so exclusions apply only to the
			// request right after a failure.
			if (this.reload) {
				reload_id = "";
				for (Integer i : this.reloadId) {
					reload_id += ",";
					reload_id += i.toString();
				}
				reload_id = reload_id.substring(1);
			} else {
				this.reloadId.clear();
			}
			// Clearing the flag means ids gathered by a reload are sent once; the setAdapter(null)
			// call that follows queues removal of the old adapter on the UI thread before the new
			// request.
			this.reload = false;
		}
		// 前のをやめさせようか
		setAdapter(null);
		StringBuilder sb = new StringBuilder();
		if (test == 100) {
			sb.append("https://test.adnetwork.example/sdk/adi2/");
		} else {
			sb.append("https://dist.adnetwork.example/adi2/");
		}
		sb.append("?symbol=");
		sb.append(Http.encodeURIComponent(this.media));

		sb.append("&space_no=");
		sb.append(this.spot);
		
		sb.append("&slot=");
		sb.append(this.slot);
		sb.append("&origin=");
		sb.append(Http.encodeURIComponent(this.origin));
		
		if (gid != null) {
			sb.append("&id=google").append("&uid=");
			sb.append(Http.encodeURIComponent(gid));
		}
		// nextInt(Integer.MAX_VALUE - 1) yields 0 to Integer.MAX_VALUE - 2, which gives each
		// request URL a distinct t value.
		sb.append("&t=").append(new Random().nextInt(Integer.MAX_VALUE - 1));

		if (reload_id != null) {
			sb.append("&exclude_network=").append(reload_id);
		}

		/* 端末情報を追加 */
		if (null != location) {
			// location is a field of the base class; latitude, longitude and accuracy are sent
			// only when it is set.
			sb.append("&lat=").append(location.getLatitude());
			sb.append("&long=").append(location.getLongitude());
			sb.append("&acc=").append(location.getAccuracy());
		}
		/** Model */
		try {
			// Build.MODEL can contain spaces, so it is URL-encoded; UTF-8 is always supported in
			// Java, so the catch only logs.
			sb.append("&model=").append(URLEncoder.encode(android.os.Build.MODEL, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.d(e);
		}
		/** Version */
		sb.append("&osv=").append(android.os.Build.VERSION.RELEASE);
		// Mccmnc
		try {
			// getSimOperator gives the MCC digits followed by the MNC digits: the first three
			// become mcc and the rest mnc, so "12345" gives mcc=123 and mnc=45, with parseInt
			// dropping leading zeros. A null activity or a value shorter than three characters
			// throws before anything is appended and is only logged.
			TelephonyManager telephonyManager = (TelephonyManager) this.mactivity
					.getSystemService(Context.TELEPHONY_SERVICE);
			String mccmnc = telephonyManager.getSimOperator();
			if (mccmnc != null) {
				sb.append("&mcc=").append(
						Integer.parseInt(mccmnc.substring(0, 3)));
				sb.append("&mnc=").append(
						Integer.parseInt(mccmnc.substring(3, mccmnc.length())));
			}
		} catch (Exception e) {
			Log.d(e);
		}
		// format
		sb.append("&format=json");

		return sb.toString();
	}

	/**
	 * 再ロード
	 */
	private synchronized void reload() {
		// Adds the failing adapter's id under the same lock getUrl reads it with, sets the flag so
		// the next getUrl sends the exclusion, then clears the adapter and restarts the view
		// through stop and start.
		synchronized (this.reloadId) {
			this.reloadId.add(this.adapter.getId());
			this.reload = true;
		}
		this.setAdapter(null);
		this.stop();
		this.start();
	}

	/**
	 * UIスレッドでAdapterを差し替える
	 * 
	 * @param adapter
	 */
	private synchronized void setAdapter(final AdapterBase adapter) {
		// The swap runs later on the view's UI thread. If installing the new adapter throws, this
		// posts again with null, so the adapter that failed is torn down.
		post(new Runnable() {
			@Override
			public void run() {
				try {
					synchronizedSetAdapter(adapter);
				} catch (Exception e) {
					Log.e(e);
					setAdapter(null);
				}
			}
		});
	}

	/**
	 * 古いAdapterを削除し、新しいAdapterのロードを開始
	 * 
	 * @param adapter
	 */
	private synchronized void synchronizedSetAdapter(final AdapterBase adapter) {
		// 後片付け
		Log.d("synchronizedSetAdapter"
				+ (adapter != null ? adapter.toString() : "null"));
		// 古いのは削除して終了
		try {
			// The field is cleared before the old adapter is destroyed, so a late onFailed from it
			// no longer matches this.adapter and cannot start a reload.
			if (this.adapter != null) {
				AdapterBase tmp = this.adapter;
				this.adapter = null;
				View view = tmp.getAdView();
				if (view != null) {
					layout.removeView(view);
				}
				tmp.destoryImple();
			}
		} catch (Exception e) {
			Log.e(e);
		}
		// 新しいViewのロードを開始(nullが来た場合fetchはしない)
		if (adapter != null) {
			this.adapter = adapter;
			// The field is set before fetch so the onFailed check below matches this adapter. slot
			// is parsed back from its string form, and fetch throws when mactivity is null.
			adapter.fetch(mactivity,Integer.parseInt(slot), new AdapterBase.AdapterListener() {
				@Override
				public void onReceived() {
				}

				@Override
				public void onFailed() {
					// Only the adapter that is still installed can trigger a reload; callbacks
					// from one that was already replaced are ignored.
					if (adapter == IconView.this.adapter) {
						reload();
					}
				}

				@Override
				public void onClicked() {
				}
			});
			// The ad view is pinned to the top, centered horizontally when isCenter is set and
			// left-aligned otherwise; the view's own layout params are copied when present,
			// otherwise it wraps its content.
			View view = adapter.getAdView();
			if (view != null) {
				FrameLayout.LayoutParams lp = null;
				if(view.getLayoutParams() != null){
					lp = new FrameLayout.LayoutParams(view.getLayoutParams());
					if(this.isCenter()){
						 lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
					}else{
						 lp.gravity = Gravity.LEFT | Gravity.TOP;
					}
				}else{
					lp = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
					if(this.isCenter()){
						 lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
					}else{
						 lp.gravity = Gravity.LEFT | Gravity.TOP;
					}
				}
				Log.d(adapter.getAdView().toString());
				layout.addView(adapter.getAdView(), lp);
			}
		}
	}

	@Override
	protected String makeHTML(String body) {
		// Returns null for a null body, invalid JSON or no usable content, "" when a mediation
		// adapter shows the ad, or the base class's result for the html field.
		if (body == null) {
			return null;
		}
		JSONObject json = null;
		try {
			json = new JSONObject(body);
		} catch (JSONException e) {
			return null;
		}
		try {
			// 広告結果にadtypeがあるか。adtypeがmedか。medがあるか
			if (json.has("adtype") && json.getString("adtype").equals("med") && json.has("med")) {
				// 新しいアドマネandlayoutを作成
				AdapterBase a = AdapterFactory.getAdapter(json.getJSONObject("med"));
				// 古いアドマネを削除
				this.synchronizedSetAdapter(a);
				// The old adapter has already been removed even when the factory returned null,
				// and in that case the reply's html field is used instead.
				if (a != null) {
					// アダプターで表示する場合は空文字をかえす
					return "";
				} else if (json.has("html") && !json.isNull("html")) {
					return super.makeHTML(json.getString("html"));
				} else {
					// エラーなら終わりだ
					return null;
				}
			} else {
				// adtypeがmedではないときは
				if (json.has("html") && !json.isNull("html")) {
					return super.makeHTML(json.getString("html"));
				} else {
					// エラーなら終わりだ
					return null;
				}
			}
		} catch (Exception e) {
			// Any exception while reading the reply or installing the adapter falls back to the
			// html field, read with optString so it cannot throw again.
			Log.d("makeHTML Exception", e);
			if (json.has("html") && !json.isNull("html")) {
				return super.makeHTML(json.optString("html"));
			} else {
				// エラーなら終わりだ
				return null;
			}
		}
	}

	@Override
	protected boolean sendIntent(String url, String action){
		// spot is parsed back to int; any Throwable from the parse or the send is logged and
		// turned into false.
		try {
			Intent.send(this.mactivity, action, url, null,
					this.media, Integer.parseInt(this.spot));
		} catch (Throwable e) {
			Log.e(e);
			return false;
		}
		return true;
	}
}
