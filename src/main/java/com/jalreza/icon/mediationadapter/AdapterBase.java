/*
 * Base for icon mediation adapters built from a JSON object whose integer id is read in the
 * constructor and kept with the whole object. The owner calls the public fetch with a listener;
 * subclasses report through onFailed and onClicked, which forward to that listener, while
 * onReceived does nothing. destoryImple clears the listener before calling the subclass destroy,
 * so callbacks after destruction are dropped.
 */
package com.jalreza.icon.mediationadapter;

import android.app.Activity;
import android.view.View;

import com.jalreza.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdapterBase {
	private final int id;
	private JSONObject med;

	public int getId(){
		return this.id;
	}
	
	/**
	 * getInt throws JSONException when id is missing or not numeric, so no adapter is built.
	 */
	public AdapterBase(JSONObject med) throws JSONException {
		this.id = med.getInt("id");
		this.setParameters(med);
	}
	private void setParameters(JSONObject med){
		this.med = med;
	}
	protected JSONObject getParameters(){
		return this.med;
	}
	/* アダプターで使う部分 */
	protected void onReceived() {
	}

	protected void onFailed() {
		// The listener is read once into a local, so if destoryImple clears the field between the
		// check and the call, the call still has a target.
		AdapterListener l = this.listener;
		if (l != null) {
			l.onFailed();
		}
	}

	protected void onClicked() {
		AdapterListener l = this.listener;
		if (l != null) {
			l.onClicked();
		}
	}

	/* アダプターマネージャが使う部分 */
	private AdapterListener listener;

	public interface AdapterListener {
		public void onReceived();

		public void onFailed();
		
		public void onClicked();
	}

	public void fetch(Activity activity, int sec, AdapterListener listener) {
		Log.d("Icon Adapter fetch" + this.toString());
		if (activity == null)
			throw new NullPointerException("activity is null");
		this.listener = listener;
		fetch(activity, sec);
	}

	protected abstract void fetch(Activity activity, int sec);

	/**
	 * アプリ側からの要素を削除
	 */
	public void destoryImple() {
		Log.d("Icon Adapter destroy" + this.toString());
		this.listener = null;
		destroy();
	}

	/**
	 * SDK側を削除
	 */
	protected abstract void destroy();
	public abstract View getAdView();
}
