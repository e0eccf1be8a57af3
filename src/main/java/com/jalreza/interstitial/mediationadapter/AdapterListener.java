/*
 * Callbacks an adapter uses to report loading, playback, clicks, closing and reward outcomes. The
 * load and start-failure calls carry the spot number of the ad concerned.
 */
package com.jalreza.interstitial.mediationadapter;

import com.jalreza.videoreward.AdstirVideoRewardResult;

public interface AdapterListener {
	/**
	 * 広告の準備ができたとき
	 */
	void onLoad(int spot_no);
	
	/**
	 * 広告の準備に失敗したとき
	 */
	void onFailed(int spot_no);
	
	/**
	 * 広告の再生が始まったとき
	 */
	void onStart();
	
	/**
	 * 広告の開始に失敗したとき
	 */
	void onStartFailed(int spot_no);
	
	/**
	 * 広告が再生されたとき
	 */
	void onFinished(AdstirVideoRewardResult result);
	
	/**
	 * 広告を閉じたとき
	 */
	void onClose();
	
	/**
	 * 広告をクリックしたとき
	 */
	void onClicked();
	
	/**
	 * 報酬が発生したとき
	 */
	void onReward();
	
	
	/**
	 * 報酬がキャンセルされたとき
	 */
	void onRewardCanceled();
}
