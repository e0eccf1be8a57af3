/*
 * Connects the Nend interstitial SDK to the AdStir mediation adapter interface, with all state
 * kept in static maps shared by every instance. init must run first: it fills the spot-number to
 * Nend-ID and api-key maps from matching configs and registers one completion listener that writes
 * each load result into spotLoading. fetch clears the old result, starts a load, and has a
 * background thread poll spotLoading, reporting onLoad or onFailed on the UI thread. show looks up
 * the Nend ID, displays the ad and turns the show result and click types into base-class
 * callbacks.
 */
package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;
import android.content.Context;

import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialParam;
import com.jalreza.interstitial.AdstirInterstitialSpot;

import java.util.ArrayList;
import java.util.HashMap;

import net.nend.android.NendAdInterstitial;

public class Nend extends AdapterBase {

  /**
   * spotList maps an AdStir spot number to a Nend spot ID, and apiKeys to its api key. spotLoading
   * is keyed by Nend spot ID: true after a successful load, false after a failed one, absent while
   * a load is pending.
   */
  private static HashMap<Integer, Integer> spotList = new HashMap<Integer, Integer>();
  private static HashMap<Integer, Boolean> spotLoading = new HashMap<Integer, Boolean>();
  private static final String NAME = "Nend";
  private static HashMap<Integer, String> apiKeys = new HashMap<Integer, String>();
  private static String allowedTypes[] = {"instl"};
  /**
   * Starts true; only init sets it to false, when the requested type is not in allowedTypes, and
   * nothing in this class sets it back.
   */
  private static boolean isAllowed = true;

  public static boolean isAllowedAdapter() {
    return isAllowed;
  }

  @Override
  public void fetch(final int spot_no) {
    final Context context = this.activity.getApplicationContext();
    final int nendSpot;
    final String apiKey;
    synchronized(spotList) {
      // A spot number that init never mapped, or mapped to null, fails at once without calling the
      // SDK.
      if ((spotList.containsKey(spot_no) == false) || spotList.get(spot_no) == null) {
        onFailed(spot_no);
        return;
      }
      nendSpot = spotList.get(spot_no);
      apiKey = apiKeys.get(spot_no);
    }
    // Dropping any earlier result before loadAd makes the poller wait for this load's outcome
    // instead of reporting a stale true or false from a previous fetch.
    synchronized(spotLoading) {
      if (spotLoading.containsKey(nendSpot)) {
        spotLoading.remove(nendSpot);
      }
    }
    NendAdInterstitial.loadAd(context, apiKey, nendSpot);    
    // Poll once a second, up to 15 times, for the result reported by the completion listener.
    new Thread(new Runnable(){
      @Override
      public void run(){
        // Each try checks the map and then sleeps one second, so without a result the loop ends
        // after roughly 15 seconds and falls through to failure.
        for( int i=0; i < 15; i++) {
          synchronized(spotLoading) {
            if (spotLoading.containsKey(nendSpot)) {
              // The entry stays in the map after it is read; the next fetch for the same Nend spot
              // removes it.
              final boolean loaded = spotLoading.get(nendSpot);
              activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                  if (loaded) {
                    onLoad(spot_no);
                  } else {
                    onFailed(spot_no);
                  }
                }
              });
              return;
            }
          }
          try {
            Thread.sleep(1000);
          } catch (InterruptedException ex) {
            ex.printStackTrace();
          }
        }
        activity.runOnUiThread(new Runnable(){
          @Override
          public void run() {
            onFailed(spot_no);
          }
        });
      }
    }).start();
  }

  public static void init(final Activity activity, final ArrayList<AdstirInterstitialConfig> configs, final String type, final String mediaUserId) {
    // When the type is rejected, the function returns before filling the maps or registering the
    // listener, so later fetch and show calls find no spots.
    if( !isAllowedType(allowedTypes, type) ) {
      isAllowed = false;
      return;
    }
    // An exception on any spot, such as Integer.valueOf throwing NumberFormatException for a
    // non-numeric spotID, stops reading the remaining configs, but the listener below is still
    // registered.
    try {
      for(final AdstirInterstitialConfig config: configs) {
        if( config.getClassName().equals(NAME) ) {
          final ArrayList<AdstirInterstitialSpot> spots = config.getSpots();
          for(final AdstirInterstitialSpot spot: spots) {
            final AdstirInterstitialParam param = spot.getParam();
            synchronized(spotList) {
              // Each spot keeps its own key.
              apiKeys.put(spot.getSpot(), param.getParameter("apiKey"));
              // If the same spot number appears twice, the later entry overwrites the earlier one
              // in both maps.
              spotList.put(spot.getSpot(), Integer.valueOf(param.getParameter("spotID")));
            }
          }
        }
      }
    } catch (Exception e) {
      Log.e(e);
    }
    NendAdInterstitial.setListener(new NendAdInterstitial.OnCompletionListenerSpot() {
      @Override
      public void onCompletion(NendAdInterstitial.NendAdInterstitialStatusCode nendAdInterstitialStatusCode) {
      }
      @Override
      public void onCompletion(NendAdInterstitial.NendAdInterstitialStatusCode nendAdInterstitialStatusCode, int nendSpot) {
        synchronized(spotLoading) {
          // Only SUCCESS stores true; every other code, including any not listed, stores false, so
          // the poller reports failure.
          switch (nendAdInterstitialStatusCode) {
            case SUCCESS:
              spotLoading.put(nendSpot, true);
              break;
            case INVALID_RESPONSE_TYPE:
              spotLoading.put(nendSpot, false);
              break;
            case FAILED_AD_REQUEST:
              spotLoading.put(nendSpot, false);
              break;
            case FAILED_AD_INCOMPLETE:
              spotLoading.put(nendSpot, false);
              break;
            case FAILED_AD_DOWNLOAD:
              spotLoading.put(nendSpot, false);
              break;
            default:
              spotLoading.put(nendSpot, false);
              break;
          }
        }
      }
    });
  }

  @Override
  public boolean show(final int spot_no) {
    final int nendSpot;
    synchronized(spotList) {
      if ((spotList.containsKey(spot_no) == false) || spotList.get(spot_no) == null) {
        onStartFailed(spot_no);
        return false;
      }
      nendSpot = spotList.get(spot_no);
    }
    // DOWNLOAD clicks report onClicked, CLOSE reports onClose, EXIT reports onFinished with null,
    // and any other click type is ignored.
    NendAdInterstitial.NendAdInterstitialShowResult ret = NendAdInterstitial.showAd(activity, nendSpot, new NendAdInterstitial.OnClickListener() {
      @Override
      public void onClick(NendAdInterstitial.NendAdInterstitialClickType nendAdInterstitialClickType) {
        switch (nendAdInterstitialClickType) {
          case DOWNLOAD:
            onClicked();
            break;
          case CLOSE:
            onClose();
            break;
          case EXIT:
            onFinished(null);
            break;
          default:
            break;
        }
      }
    });
    // Only AD_SHOW_SUCCESS returns true; every listed failure reports onStartFailed before
    // returning false.
    switch (ret) {
      case AD_SHOW_SUCCESS:
        onStart();
        return true;
      case AD_DOWNLOAD_INCOMPLETE:
        onStartFailed(spot_no);
        return false;
      case AD_FREQUENCY_NOT_RECHABLE:
        onStartFailed(spot_no);
        return false;
      case AD_LOAD_INCOMPLETE:
        onStartFailed(spot_no);
        return false;
      case AD_REQUEST_INCOMPLETE:
        onStartFailed(spot_no);
        return false;
      case AD_SHOW_ALREADY:
        onStartFailed(spot_no);
        return false;
    }
    // Reached for any show result not listed above, returning false without an onStartFailed
    // callback.
    return false;
  }

  @Override
  public void pause() {
  }

  @Override
  public void resume(final Activity activity) {
  }

  @Override
  public void destroy() {
  }

  /**
   * This adapter supplies neither a rewarded-video callback URL nor an SDK key, so both return
   * null.
   */
  @Override
  protected String getRewardedVideoCallbackUrl() {
    return null;
  }

  @Override
  protected String getSdkKey() {
    return null;
  }

  @Override
  protected String[] getAllowedTypes() {
    return allowedTypes;
  }

}
