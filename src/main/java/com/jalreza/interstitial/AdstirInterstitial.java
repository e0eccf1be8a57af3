/*
 * Loads and shows interstitial ads for one spot, choosing at runtime between a mediation adapter,
 * a VAST video and an HTML interstitial. The static init sends one initialization request, stores
 * the parsed init response that all instances share, and calls a static init on each mediation
 * adapter class it lists; instances must then be built with the same media ID. load starts a
 * worker that waits for that init response, fetches a distribution response, parses it and hands
 * it to onReceive, which creates whichever ad kind it names; failures retry up to ten times,
 * excluding each nid|gid pair already tried. Ad callbacks pass through onLoad, onStart, onFailed,
 * onFinished and onClose, which update canShow and the class-wide isPlaying flag before reaching
 * the app's listener. A separate settings flow, loadSetting then show(Activity), fetches webview
 * and icon parameters and launches AdstirInterstitialActivity under a random rate and a count
 * limit.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.jalreza.common.AdStirHttpClient;
import com.jalreza.common.AndroidManifest;
import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.interstitial.mediationadapter.AdapterBase;
import com.jalreza.interstitial.mediationadapter.AdapterFactory;
import com.jalreza.interstitial.mediationadapter.AdapterListener;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAd;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAdListener;
import com.jalreza.videoincentive.AdstirVideo;
import com.jalreza.videoincentive.AdstirVideoIncentivizedError;
import com.jalreza.videoincentive.AdstirVideoParser;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.jalreza.videoreward.AdstirVideoRewardStaticParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdstirInterstitial {
    /**
     * Timeout handed to every init, distribution and beacon request in this class, expressed as 30
     * * 1000.
     */
    protected static final int TIMEOUT = 30 * 1000;
    /**
     * Number of automatic reloads onFailed performs before it reports the failure to the app's
     * listener.
     */
    protected static final int MAX_RETRY_COUNT = 10;
    /**
     * Read only by init, which passes it to EndPoint.change, so it must be set before init to take
     * effect.
     */
    public static int TEST = EndPoint.PRODUCTION;

    protected Activity activity;
    protected AdstirInterstitialListener adstirInterstitialListener;
    protected String mediaId;
    protected int spotNo;
    protected AdapterBase adapter;
    protected AdapterListener adapterListener;
    /**
     * nid|gid pairs that already failed during the current load cycle; sent as excl_ids so the
     * server can skip them. load() replaces the list, reload() keeps it.
     */
    protected ArrayList<String> excludes = new ArrayList<String>();
    /**
     * True only between a successful onLoad and the next failure, finish or close; show() refuses
     * to play while it is false.
     */
    protected boolean canShow = false;
    protected AdstirIncentivizedVideoAd aiva;
    protected AdstirInterstitialHtmlAd aiia;

    protected static String initialMediaId;
    protected static String userId;
    protected static String userAgent;
    protected static Location location;
    protected static String appVer;
    protected static String adid;
    /**
     * Static, so one playing ad blocks show() on every instance, not just the one that started it.
     */
    protected static boolean isPlaying = false;
    /**
     * Comma-separated ad formats sent as "supports" in both the init and the distribution
     * requests.
     */
    protected static String supports = "med,vast,html";
    /**
     * Null until init runs; impression, transition and every URL builder dereference it, so init
     * must come first.
     */
    protected static EndPointBase endPoint;

    /**
     * Static and shared by all instances; the load worker polls it and getDistReceiveUrl reads its
     * lid, so a distribution request is only built once it is non-null.
     */
    protected static AdstirInterstitialInitResponse initResponse;
    protected AdstirInterstitialDistResponse distResponse;

    /**
     * Entry point that must run before any instance is used: fixes the endpoint set from TEST,
     * caches the user agent and the media ID that constructors will check, then starts the init
     * request with the current media user ID.
     */
    public static void init(final Activity activity, final String mediaId, final int[] spotNos) {
        Log.d("AdstirInterstitial::init");
        final AdstirInterstitialStaticParams params = new AdstirInterstitialStaticParams();

        endPoint = EndPoint.change(TEST);
        userAgent = Http.getUA(activity.getApplicationContext());
        initialMediaId = mediaId;

        initRequest(activity, mediaId, spotNos, params, AdstirInterstitial.getMediaUserID());
    }

    /**
     * Throws unless mediaId equals the one given to init; if init was never called the stored ID
     * is null, equals returns false and construction fails.
     */
    public AdstirInterstitial(Activity activity, String mediaId, int spotNo) throws AdstirInterstitialException {
        Log.d("Construct AdstirInterstitial");
        this.activity = activity;
        this.mediaId = mediaId;
        this.spotNo = spotNo;
        if(!mediaId.equals(initialMediaId)) { throw new AdstirInterstitialException("Media Id is not match. Now you set MEDIA-ID " + mediaId + ". But init MEDIA-ID is " + initialMediaId); }
    }

    /**
     * Bridges VAST video events into this instance's shared lifecycle methods; GetDistTask uses it
     * as the default video listener.
     */
    protected AdstirIncentivizedVideoAdListener aivaListener = new AdstirIncentivizedVideoAdListener() {
        @Override
        public void onShow() {
            // resume() clears the shared isPlaying flag and resumes any mediation adapter.
            resume();
        }

        @Override
        public void onHide() {
            pause();
        }

        @Override
        public void onIncentivized(boolean isReward) {}

        @Override
        public void onFetched(AdstirIncentivizedVideoAd ad) {
            onLoad(spotNo);
        }

        @Override
        public void onFetchedFailed(AdstirVideoIncentivizedError error) {
            onFailed(spotNo);
        }

        @Override
        public void onVideoStarted() {
            // The impression beacon goes out before onStart so it carries the gid, nid, rid and
            // trk of the distribution response that produced this video.
            impression();
            onStart();
        }

        @Override
        public void onVideoStartFailed(AdstirVideoIncentivizedError error) {
            onStartFailed(spotNo);
        }

        @Override
        public void onVideoCompleted() {
            onFinished();
        }

        @Override
        public void onClose() {
            AdstirInterstitial.this.onClose();
        }

    };
    /**
     * Bridges HTML interstitial events into the same lifecycle methods; no impression is sent
     * here, unlike the video start path.
     */
    protected AdstirInterstitialHtmlAdListener aiiaListener = new AdstirInterstitialHtmlAdListener() {
        @Override
        public void onFetched() {
            onLoad(spotNo);
        }

        @Override
        public void onFetchedFailed() {
            onFailed(spotNo);
        }

        @Override
        public void onShow() {
            onStart();
        }

        @Override
        public void onShowFailed() {
            onStartFailed(spotNo);
        }

        @Override
        public void onClose() {
            AdstirInterstitial.this.onClose();
        }
    };
    /**
     * Serializes the load workers, so overlapping load() or reload() calls wait for each other
     * instead of polling at the same time.
     */
    protected Object runnableLock = new Object();
    public void load() {
        // A fresh list starts a new cycle with no exclusions; retry is not reset here, only by
        // onLoad or by exhausting the retries.
        excludes = new ArrayList<String>();
        Log.d("AdstirInterstitial::load");
        // Runs on a plain thread because the worker sleeps while waiting for the init response.
        new Thread(runnable).start();
    }
    /**
     * Used by onFailed to try again; unlike load() it keeps the accumulated exclusions so the next
     * request skips networks that already failed.
     */
    protected void reload() {
        Log.d("AdstirInterstitial::reload");
        new Thread(runnable).start();
    }
    /**
     * Created with no arguments, so it binds to the Looper of the thread that constructs this
     * object and getDist runs on that thread; construction must happen on a thread with a Looper.
     */
    protected Handler handler = new Handler();
    // Waits up to 15 seconds for the init response before requesting an ad
    protected Runnable runnable = new Runnable() {
        public void run() {
            synchronized(runnableLock) {
                // Each pass sleeps 1000 ms when the init response is missing; an interrupt is
                // logged and just moves to the next pass.
                for (int i = 0; i < 15; i++) {
                    Log.d("AdstirInterstitial::load::i:" + i);
                    try {
                        if(initResponse != null) {
                            // getDist is posted rather than called so the AsyncTask it starts is
                            // created and executed from the handler's thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    getDist();
                                }
                            });
                            return;
                        } else {
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException e) {
                        Log.e(e);
                    }
                }
                // Reached after all 15 passes without an init response; onFailed may reload, which
                // starts another 15-second wait on a new thread.
                onFailed(spotNo);
            }
        }
    };

    /**
     * Waits for the Google Play advertising ID, stores it in adid so every later URL can carry it,
     * then performs a blocking GET of the init URL inside that callback.
     */
    protected static void initRequest(final Activity activity, final String mediaId, final int[] spotNos, final AdstirStaticParams params, final String userId) {
        GooglePlayId.getGooglePlayId(activity, new GooglePlayId.GooglePlayIdListenner() {
            @Override
            public void returnGooglePlayId(String gid) {
                adid = gid;

                final String url = getInitializeUrl(activity, mediaId, spotNos);
                // A null URL stops initialization silently; initResponse then stays null and every
                // later load fails after its wait loop.
                if(url == null) { return; }
                Log.d("url: " + url);
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", userAgent);
                AdStirHttpClient http = new AdStirHttpClient(url, TIMEOUT, headers);
                AdStirHttpClient.AdStirHttpResponse response = http.get();
                // A null response, such as from a network error, also leaves initResponse null
                // with no log line.
                if(response == null) {
                    return;
                }
                String result = response.getResponseBody();
                int code = response.getResponseCode();

                Log.d("AdstirInterstitial::init::GetOK");
                Log.d("AdstirInterstitial::init::adid->" + adid);

                // Only a 200 status with a non-empty body is parsed; any other status, or a body
                // the parser rejects, logs a failure and leaves initResponse null.
                if (code == 200 && result != null && result.length() > 0) {
                    initResponse = AdstirInterstitialInitResponse.getInitResponse(result);
                    if(initResponse != null) {
                        // Adapter initialization is moved onto the UI thread through the activity.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                initAdapter(activity, initResponse, params, userId);
                            }
                        });
                    } else {
                        Log.e("Failed to initializing.");
                    }
                } else {
                    Log.e("Failed to initializing.");
                }
            }
        });
    }

    /**
     * Calls the static "init" method of each distinct mediation class named in the init configs,
     * and only when the init response type equals the params type; for this class the params are
     * AdstirInterstitialStaticParams.
     */
    protected static void initAdapter(Activity activity, AdstirInterstitialInitResponse response, AdstirStaticParams params, String userId) {

        Log.d("initResponse.getType():" + initResponse.getType());
        Log.d("p.TYPE:" + params.getType());
        if (initResponse.getType().equals(params.getType())) {
            ArrayList<AdstirInterstitialConfig> configs = initResponse.getConfigs();
            Iterator<AdstirInterstitialConfig> ite = configs.iterator();
            // A HashMap is used as a set so each class is initialized once: configs naming A, B, A
            // lead to two calls, for A and B, in the map's iteration order.
            HashMap<String, String> classNames = new HashMap<String, String>();
            while (ite.hasNext()) {
                AdstirInterstitialConfig config = ite.next();
                classNames.put(config.getClassName(), null);
            }
            Set<String> keys = classNames.keySet();
            Iterator<String> cite = keys.iterator();
            String methodName = "init";
            while(cite.hasNext()) {
                String className = cite.next();
                Log.d("AdstirVideoReward::init::runStaticMethod::" + className);
                // The full class name is the params package name followed by the config's class
                // name; every call gets the full config list, not just that class's entries.
                AdapterFactory.runStaticMethod(params.getPackageName() + className, methodName, activity, configs, params.getType(), userId);
            }
        }
    }
    /**
     * No-argument constructor for subclasses; it sets none of the instance fields the load path
     * relies on.
     */
    protected AdstirInterstitial() { }

    /**
     * Requests a distribution response for this spot with the class's supported formats and the
     * current media user ID; GetDistTask receives the application context and the type "instl".
     */
    protected void getDist() {
        final String url = getDistReceiveUrl(AdstirInterstitial.supports, AdstirInterstitial.getMediaUserID());
        new GetDistTask(this.activity.getApplicationContext(), userAgent, TIMEOUT, "instl").execute(url);
    }

    /**
     * Fetches the distribution response off the UI thread in doInBackground, then in
     * onPostExecute, which AsyncTask runs on the UI thread, parses the body and routes it to
     * onReceive or onFailed.
     */
    protected class GetDistTask extends AsyncTask<String, Void, AdStirHttpClient.AdStirHttpResponse> {
        private Context context;
        private String userAgent;
        private int timeout;
        private String type;
        /**
         * Listener overrides; both start null and onPostExecute falls back to the enclosing
         * instance's listeners.
         */
        protected AdstirIncentivizedVideoAdListener aivaL;
        protected AdstirInterstitialHtmlAdListener aiiaL;

        public GetDistTask(Context context, String userAgent, int timeout, String type) {
            this.context   = context;
            this.userAgent = userAgent;
            this.timeout   = timeout;
            this.type      = type;
            this.aivaL     = null;
            this.aiiaL     = null;
        }

        @Override
        protected void onPreExecute() { super.onPreExecute(); }

        @Override
        protected AdStirHttpClient.AdStirHttpResponse doInBackground(String... params) {
            Log.d(params[0]);
            Log.d("AdstirInterstitial::load::getDist");
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", userAgent);
            AdStirHttpClient http = new AdStirHttpClient(params[0], timeout, headers);
            AdStirHttpClient.AdStirHttpResponse response = http.get();
            // A null response is held for 1500 ms before it is returned, which delays the onFailed
            // and reload that follow.
            if(response == null) {
                try {
                    Log.d("Wait 1500msec");
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    Log.e(e);
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(AdStirHttpClient.AdStirHttpResponse response) {
            if(aivaL == null) { aivaL = aivaListener; }
            if(aiiaL == null) { aiiaL = aiiaListener; }
            // Every non-success path ends in onFailed, which may reload and request again with
            // this distribution's nid|gid excluded.
            if(response == null) {
                onFailed(spotNo);
                return;
            }
            String result = response.getResponseBody();
            int code = response.getResponseCode();

            if (code == 200 && result != null && result.length() > 0) {
                Log.d("AdstirVideoReward::load::getDist::OK");
                // Assigns the enclosing distResponse field, which later beacons and the exclusion
                // list read, whether or not parsing succeeds.
                distResponse = getDistResponse(activity, result, type);
                if (distResponse != null && distResponse.isEnable()) {
                    onReceive(distResponse, aivaL, aiiaL);
                } else {
                    onFailed(spotNo);
                }
            } else if(code == 204) {
                Log.d("AdstirInterstitial::load::getDist::NO_AD");
                onFailed(spotNo);
            } else {
                Log.d("AdstirInterstitial::load::getDist::SOMETHING_IS_WRONG");
                onFailed(spotNo);
            }
            super.onPostExecute(response);
        }
    }

    /**
     * Sends a tracking beacon for the current distribution response; without one nothing is sent.
     */
    protected void sendRequest(final String endpoint) {
        if(distResponse == null) { return; }
        // The query is formatted from the response fields; for endpoint E, gid 3, nid 12, rid "r"
        // and trk "t" the URL is E?gid=3&nid=12&rid=r&trk=t.
        final String url = String.format(Locale.getDefault(), "%s?gid=%d&nid=%d&rid=%s&trk=%s",
                endpoint, distResponse.getGid(), distResponse.getNid(), distResponse.getRid(), distResponse.getTrk());

        new AsyncTask<String, Void, String>(){
            @Override
            protected String doInBackground(String... params) {
                Log.d(params[0]);
                return Http.getHttp(params[0], TIMEOUT, userAgent);
            }

            @Override
            protected void onPostExecute(String result) {
                // Any non-empty body counts as success; the outcome is only logged and never
                // reaches a listener.
                if (result != null && result.length() > 0) {
                    Log.i("Succeed to send.");
                } else {
                    Log.e("Failed to send.");
                }
                super.onPostExecute(result);
            }
        }.execute(url);
    }

    /**
     * Joins the numbers with the separator and puts none after the last: {1, 2, 3} with ',' gives
     * "1,2,3", and an empty array gives "".
     */
    private static String implode(char s, int[] array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            sb.append(array[i]);
            if (i != array.length - 1) {
                sb.append(s);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the init request's query from the media ID, the joined spot numbers, device and
     * locale data and a random cb value that differs on every call; uid and uid_type are added
     * only once the advertising ID is known.
     */
    protected static String getInitializeUrl(Activity activity, String mediaId, int[] spotNos) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("app_id", mediaId);
        map.put("spot_nos", implode(',', spotNos));

        if(adid != null) {
            map.put("uid", adid);
            map.put("uid_type", "google");
        }
        map.put("sdk_ver", Integer.toString(20700));
        map.put("osv", Build.VERSION.RELEASE);
        map.put("device", Build.MODEL);
        map.put("ua", userAgent);
        map.put("locale", Locale.getDefault().toString());
        map.put("cb", Integer.toString(new Random().nextInt()));
        map.put("supports", supports);

        // appVer and location come from the instance setters but are static, so values set on any
        // instance reach this static request.
        if(appVer != null) {
            map.put("app_ver", appVer);
        }
        if(location != null) {
            map.put("lat", String.valueOf(location.getLatitude()));
            map.put("long", String.valueOf(location.getLongitude()));
            map.put("acc", String.valueOf(location.getAccuracy()));
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM operator string is split after its third character: "310026" gives mcc 310
            // and mnc 26, since parseInt drops leading zeros.
            String mccmnc = telephonyManager.getSimOperator();
            if(mccmnc != null) {
                map.put("mcc", String.valueOf(Integer.parseInt(mccmnc.substring(0, 3))));
                map.put("mnc", String.valueOf(Integer.parseInt(mccmnc.substring(3, mccmnc.length()))));
            }
        } catch (Exception e) {
            Log.d(e);
        }
        return Http.makeURL(endPoint.get(EndPointType.INIT), map);
    }

    /**
     * Builds the distribution request's query for this instance's media ID and spot; it reads
     * initResponse.getLid(), so it may only run after init has succeeded, which the load worker
     * checks first.
     */
    protected String getDistReceiveUrl(String supportFormats, String userId) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("app_id", mediaId);
        map.put("spot_no", Integer.toString(spotNo));
        if(userId != null) {
            map.put("muid", userId);
        }
        if(adid != null) {
            map.put("uid", adid);
            map.put("uid_type", "google");
        }
        map.put("origin", activity.getPackageName());
        map.put("sdk_ver", Integer.toString(20700));
        // Joins the exclusions with commas and drops the trailing one: ["5|7", "8|9"] gives
        // "5|7,8|9"; an empty list leaves excl_ids out entirely.
        StringBuilder excls = new StringBuilder();
        for(String id : excludes) {
            excls.append(id);
            excls.append(",");
        }
        String excl_ids = excls.toString();
        if (excl_ids.length() > 0) {
            excl_ids = excl_ids.substring(0, excl_ids.length() - 1);
            map.put("excl_ids", excl_ids);
        }
        map.put("osv", Build.VERSION.RELEASE);
        map.put("device", Build.MODEL);
        map.put("ua", userAgent);
        map.put("locale", Locale.getDefault().toString());
        map.put("locale_id", String.valueOf(initResponse.getLid()));
        map.put("cb", Integer.toString(new Random().nextInt()));
        map.put("supports", supportFormats);

        if(appVer != null) {
            map.put("app_ver", appVer);
        }
        if(location != null) {
            map.put("lat", String.valueOf(location.getLatitude()));
            map.put("long", String.valueOf(location.getLongitude()));
            map.put("acc", String.valueOf(location.getAccuracy()));
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String mccmnc = telephonyManager.getSimOperator();
            if(mccmnc != null) {
                map.put("mcc", String.valueOf(Integer.parseInt(mccmnc.substring(0, 3))));
                map.put("mnc", String.valueOf(Integer.parseInt(mccmnc.substring(3, mccmnc.length()))));
            }
        } catch (Exception e) {
            Log.d(e);
        }
        return Http.makeURL(endPoint.get(EndPointType.AD), map);
    }

    /**
     * Returns the interstitial params TYPE constant; nothing shown here calls it.
     */
    protected String getClassType() {
        return AdstirInterstitialStaticParams.TYPE;
    }

    public AdstirInterstitialListener getAdstirInterstitialListener() {
        return this.adstirInterstitialListener;
    }

    public void setAdstirInterstitialListener(AdstirInterstitialListener listener) {
        this.adstirInterstitialListener = listener;
    }

    /**
     * Creates the adapter listener on first use and reuses it for every later mediation fetch,
     * forwarding adapter events into this instance's lifecycle methods.
     */
    protected AdapterListener getAdapterListener() {
        if (adapterListener == null) {
            adapterListener = new AdapterListener() {
                @Override
                public void onLoad(int spot_no) { AdstirInterstitial.this.onLoad(spot_no); }

                @Override
                public void onFailed(int spot_no) { AdstirInterstitial.this.onFailed(spot_no); }

                @Override
                public void onClicked() {
                    // A click on a mediated ad sends the transition beacon for the current
                    // distribution response.
                    transition();
                }

                @Override
                public void onReward() { Log.d("onReward Nothing To Do."); }

                @Override
                public void onRewardCanceled() { Log.d("onRewardCanceled Nothing To Do."); }

                @Override
                public void onStart() {
                    // As with video, the impression beacon is sent before the app hears onStart.
                    impression();
                    AdstirInterstitial.this.onStart();
                }

                @Override
                public void onStartFailed(int spot_no) { AdstirInterstitial.this.onStartFailed(spot_no); }

                @Override
                public void onFinished(AdstirVideoRewardResult result) {
                    AdstirInterstitial.this.onFinished();
                }

                @Override
                public void onClose() {
                    AdstirInterstitial.this.onClose();
                }
            };
        }
        return adapterListener;
    }

    /**
     * Clears all three ad holders first so show() can only play the kind created from this
     * response, then picks one by priority: a mediation class, then a video, then HTML, else
     * failure.
     */
    protected void onReceive(AdstirInterstitialDistResponse response, AdstirIncentivizedVideoAdListener aivaL, AdstirInterstitialHtmlAdListener aiiaL) {
        adapter = null;
        aiia    = null;
        aiva    = null;
        // Built before the null check; when the mediation class name is null this string is never
        // used.
        String className = AdstirInterstitialStaticParams.PACKAGE_NAME + response.getMediationClassName();

        if (response.getMediationClassName() != null) {
            adapter = AdapterFactory.getAdapter(className, response.getType());
            boolean isAllowedAdapter = AdapterFactory.isAllowedAdapter(className);
            // The adapter must be both creatable and allowed by AdapterFactory; otherwise the
            // response fails and counts toward the retry limit.
            if (adapter != null && isAllowedAdapter) {
                adapter.setParameters(response.getMediationParameters());
                adapter.setAdId(adid);
                adapter.setDistResponse(response);
                Log.d("AdstirInterstitial::load::getDist::onReceive::" + className);
                // The fetch result arrives later through the adapter listener's onLoad or
                // onFailed.
                adapter.fetch(activity, getAdapterListener(), spotNo);
            } else {
                onFailed(spotNo);
            }
        } else if(response.getVideo() != null) {
            Context context = activity.getApplicationContext();
            // Playing a video needs the fullscreen activity declared in the app manifest; without
            // it the load fails and no player is created.
            if (!AndroidManifest.hasActivities(context, "com.jalreza.videoincentive.AdstirFullscreenActivity")) {
                Log.e("There has no definition of the AdStir's activity in AndroidManifest.xml. Please check the manual.");
                onFailed(spotNo);
                return;
            }
            if (aiva == null) {
                aiva = new AdstirIncentivizedVideoAd(activity, mediaId, spotNo);
                aiva.setAdstirIncentivizedVideoAdListener(aivaL);
            }
            // Closable and clickable come from the parsed response and are applied before loading.
            aiva.setClosable(response.isClosable());
            aiva.setClickable(response.isClickable());
            AdstirVideo video = response.getVideo();
            if(video != null) {
                aiva.load(response.getVideo());
            } else {
                onFailed(spotNo);
            }
        } else if(response.getHtml() != null) {
            Context context = activity.getApplicationContext();
            // Same manifest check for the HTML interstitial's activity.
            if (!AndroidManifest.hasActivities(context, "com.jalreza.interstitial.AdstirInterstitialHtmlActivity")) {
                Log.e("There has no definition of the AdStir's activity in AndroidManifest.xml. Please check the manual.");
                onFailed(spotNo);
                return;
            }
            if(aiia == null && response != null) {
                Log.d("Make an aiia instance.");
                // The HTML ad gets the markup and impression beacons from the response and reports
                // back through the chosen HTML listener.
                aiia = new AdstirInterstitialHtmlAd(this.activity, this.mediaId, this.spotNo, response.getHtml(), response.getImpressionBeacons());
                aiia.setAdstirInterstitialHtmlAdListener(aiiaL);
                aiia.load();
            } else {
                onFailed(spotNo);
            }
        } else {
            onFailed(spotNo);
        }
    }

    /**
     * Reflects whether the last load succeeded and no failure, finish or close has happened since.
     */
    public boolean canShow() {
        return canShow;
    }

    /**
     * Counts consecutive failures; onLoad resets it, and it is also reset once the limit is
     * reached.
     */
    private int retry = 0;
    protected void onFailed(int spot_no) {
        Log.d("AdstirVideoReward::onFailed::" + spot_no);
        canShow = false;
        // With MAX_RETRY_COUNT 10 the first ten failures each reload silently; the eleventh sees
        // retry at 10, resets it to 0 and only then notifies the listener.
        if(retry < MAX_RETRY_COUNT) {
            retry++;
            Log.d("AdstirVideoReward::RETRY::" + retry);
            if(distResponse != null) {
                // The failed network is recorded as nid|gid so the next distribution request
                // excludes it; the field still holds the last response, so a failure before any
                // response adds nothing.
                excludes.add(distResponse.getNid() + "|" + distResponse.getGid());
            }
            this.reload();
            return;
        } else {
            retry = 0;
        }
        AdstirInterstitialListener listener = getAdstirInterstitialListener();
        if (listener != null) {
            listener.onFailed(spot_no);
        }

    }

    /**
     * Marks an ad as playing for every instance and tells the app which spot started.
     */
    protected void onStart() {
        Log.d("isPlaying:true");
        isPlaying = true;
        AdstirInterstitialListener listener = getAdstirInterstitialListener();
        if (listener != null) {
            listener.onStart(spotNo);
        }
    }

    /**
     * Clears canShow, so a new load is needed before show() will try again.
     */
    protected void onStartFailed(int spot_no) {
        Log.d("isPlaying:false");
        isPlaying = false;
        canShow = false;
        AdstirInterstitialListener listener = getAdstirInterstitialListener();
        if (listener != null) {
            listener.onStartFailed(spot_no);
        }
    }

    /**
     * Resets the retry count and enables show(); the app callback is moved onto the UI thread
     * because adapter and player callbacks may arrive elsewhere.
     */
    protected void onLoad(final int spot_no) {
        retry = 0;
        canShow = true;
        final AdstirInterstitialListener listener = getAdstirInterstitialListener();
        if (listener != null) {
            activity.runOnUiThread(new Runnable() { public void run() { listener.onLoad(spot_no); } });
        }
    }

    /**
     * onFinished and onClose both end playback and require a new load before the next show.
     */
    protected void onFinished() {
        Log.d("isPlaying:false");
        canShow = false;
        isPlaying = false;
        AdstirInterstitialListener listener = getAdstirInterstitialListener();
        if (listener != null) { listener.onFinished(spotNo); }
    }

    protected void onClose() {
        Log.d("isPlaying:false");
        canShow = false;
        isPlaying = false;
        AdstirInterstitialListener listener = getAdstirInterstitialListener();
        if (listener != null) { listener.onClose(spotNo); }
    }

    /**
     * Each beacon helper only picks an endpoint; sendRequest attaches the current distribution
     * identifiers.
     */
    protected void impression() {
        sendRequest(endPoint.get(EndPointType.IMPRESSION));
    }

    protected void incentive() {
        sendRequest(endPoint.get(EndPointType.INCENTIVE));
    }

    protected void transition() {
        sendRequest(endPoint.get(EndPointType.TRANSITION));
    }

    /**
     * Plays whichever ad onReceive created, trying adapter, then video, then HTML, and only when
     * nothing is already playing.
     */
    public void show() {
        if(!canShow()) { Log.d("canShow is false."); onStartFailed(spotNo); return; }
        if(adapter != null && !isPlaying) {
            Log.d("adapter:" + adapter + ", isPlaying:" + isPlaying);
            // isPlaying is set before calling show so other instances see it during the call, then
            // replaced by the result so a false return frees it again.
            isPlaying = true;
            isPlaying = adapter.show(spotNo);
            Log.d("isPlaying:" + isPlaying);
        } else if(aiva != null && !isPlaying) {
            Log.d("aiva:" + aiva + ", isPlaying:" + isPlaying);
            isPlaying = true;
            isPlaying = aiva.show();
            Log.d("isPlaying:" + isPlaying);
        } else if(aiia != null && !isPlaying) {
            Log.d("adapter:" + adapter + ", isPlaying:" + isPlaying);
            isPlaying = true;
            isPlaying = aiia.show();
            Log.d("isPlaying:" + isPlaying);
        } else if(isPlaying) {
            Log.d("adapter:" + adapter + ", isPlaying:" + isPlaying);
            // onStartFailed clears isPlaying, so it is set back to true because the ad already on
            // screen is still playing.
            onStartFailed(spotNo);
            isPlaying = true;
            Log.d("isPlaying:true");
        } else {
            Log.d("adapter:" + adapter + ", isPlaying:" + isPlaying);
            onStartFailed(spotNo);
        }
    }

    /**
     * Clears the class-wide playing flag; the video listener's onShow also calls this.
     */
    public void resume() {
        Log.d("isPlaying:false");
        isPlaying = false;
        if(adapter != null) {
            adapter.resume(activity);
        }
    }

    /**
     * Replaces the stored activity before resuming, so later loads and adapter calls use the new
     * one.
     */
    public void resume(Activity activity) {
        this.activity = activity;
        Log.d("AdstirVideoReward::resume");
        this.resume();
    }

    public void pause() {
        if(adapter != null) {
            adapter.pause();
        }
    }

    /**
     * Replaces the stored activity before pausing the adapter.
     */
    public void pause(Activity activity) {
        this.activity = activity;
        Log.d("AdstirVideoReward::pause");
        this.pause();
    }

    /**
     * Only the video player is released here; adapter and HTML holders are left as they are.
     */
    public void destroy() {
        if(aiva != null) {
            aiva.destroy();
            aiva = null;
        }
    }

    /**
     * Instance method writing a static field, so the location applies to requests from every
     * instance and to the next init.
     */
    public void setLocation(Location location) {
        AdstirInterstitial.location = location;
    }

    /**
     * Also static: the version is sent as app_ver by every later init and distribution request.
     */
    public void setAppVersion(String version) {
        AdstirInterstitial.appVer = version;
    }

    /**
     * Read when init starts and again by each distribution request, so a change affects the next
     * getDist.
     */
    public static void setMediaUserID(String userId) {
        AdstirInterstitial.userId = userId;
    }

    public static String getMediaUserID() {
        return AdstirInterstitial.userId;
    }

    /**
     * Currency and amount are parsed only for responses of type "vrm" that contain a reward
     * object.
     */
    public String getRewardCurrency() {
        if(distResponse == null) { return null; }
        return distResponse.getCurrency();
    }
    public String getRewardAmount() {
        if(distResponse == null) { return null; }
        return distResponse.getAmount();
    }

    /**
     * Parses a distribution body into a response object tagged with the given type; enable is set
     * only when every required key parses and one delivery kind matches, and any exception is
     * logged and the partly filled object is still returned.
     */
    protected AdstirInterstitialDistResponse getDistResponse(Activity activity, String content, String type) {
        AdstirInterstitialDistResponse res = new AdstirInterstitialDistResponse();
        res.setType(type);
        res.setMediationParameters(new HashMap<String, String>());

        Log.d("AdstirInterstitialDistResponse:" + content);
        JSONObject rootObject = null;

        try {
            rootObject = new JSONObject(content);
            // gid, nid, rid, trk and spid are all required; a missing key throws and skips the
            // rest.
            res.setGid(rootObject.getInt("gid"));
            res.setNid(rootObject.getInt("nid"));
            res.setRid(rootObject.getString("rid"));
            res.setTrk(rootObject.getString("trk"));
            res.setSpId(rootObject.getInt("spid"));
            AdstirStaticParams sparams;

            // The type picks which params supply the key names tested below; any type other than
            // "instl" or "vrm" is rejected.
            if(res.getType().equals("instl")) {
                sparams = new AdstirInterstitialStaticParams();
            } else if(res.getType().equals("vrm")) {
                sparams = new AdstirVideoRewardStaticParams();
                if (rootObject.has("reward")) {
                    JSONObject reward = rootObject.getJSONObject("reward");
                    res.setCurrency(reward.getString("currency"));
                    res.setAmount(reward.getString("amount"));
                }
            } else {
                throw new JSONException("Dist response has wrong type.");
            }

            // Delivery kinds are tested in order: a mediation object, then a type field equal to
            // the params' VAST value, then, for "instl" only, the params' HTML key.
            if(rootObject.has(sparams.getMediation())) {
                JSONObject mediation = rootObject.getJSONObject(sparams.getMediation());
                res.setMediationClassName(mediation.getString("class"));
                Log.d("Network:" + mediation.getString("class"));
                if (mediation.has("params")) {
                    JSONObject params = mediation.getJSONObject("params");
                    Iterator<?> keys = params.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // Every entry of params is stored as a string for the adapter's
                        // setParameters.
                        res.setMediationParameter(key, params.getString(key));
                    }
                }
            } else if(rootObject.has("type") && rootObject.getString("type").equals(sparams.getVast())) {
                // The whole body, not a sub-object, is handed to the video parser.
                AdstirVideo video = AdstirVideoParser.parse(activity, content);
                res.setVideo(video);
                // Both flags are true exactly when the params' VAST value is the string "vast".
                res.setClosable(sparams.getVast().equals("vast"));
                res.setClickable(sparams.getVast().equals("vast"));
            } else if(res.getType().equals("instl") && rootObject.has(sparams.getHtml())) {
                if(rootObject.has("html")) {
                    res.setHtml(rootObject.getString("html"));
                }
                if(rootObject.has("preload")) {
                    res.setPreload(rootObject.getBoolean("preload"));
                }
                if(rootObject.has("imp")) {
                    JSONArray imp = rootObject.getJSONArray("imp");
                    // Each entry of the imp array is added as one impression beacon.
                    for(int i = 0;i < imp.length();i++) {
                        res.setImpressionBeacon(imp.getString(i));
                    }
                }
            } else {
                throw new JSONException("Dist response has wrong med.");
            }
            res.setEnable(true);
        } catch (JSONException e) {
            Log.e(e);
        } catch (Exception e) {
            Log.e(e);
        }
        return res;
    }

    /**
     * Passed to Http.getHttp as the timeout for the settings request.
     */
    private static final int SETTING_TIMEOUT = 10;

    private String media;

    private int spot;

    /**
     * Builds an instance for the settings flow (loadSetting, then show(Activity)); fields the load
     * path needs, such as activity, mediaId and handler's users, stay unset.
     */
    public AdstirInterstitial(final String media, final int spot) {
        this.media = media;
        this.spot = spot;
    }

    /**
     * Reports whether loadSetting obtained its settings; callbacks run on the Handler of the
     * thread that called loadSetting.
     */
    public interface AdstirInterstitialSettingListener {

        void onReceiveSetting();

        void onFailedToReceiveSetting();

    }

    /**
     * Written by the settings thread and read on the calling thread, hence volatile.
     */
    private volatile String mediaWv = null;

    private volatile int spotWv = 0;

    private volatile int widthWv = 0;

    private volatile int heightWv = 0;

    private volatile String mediaIcon = null;

    private volatile int spotIcon = 0;

    /**
     * Counts ads launched since the last loadSetting; compared against showLimit.
     */
    private int showCount = 0;

    private volatile int showLimit = 0;

    private volatile int showRate = 0;

    private AdstirInterstitialSettingListener listener;

    /**
     * Clears every setting first so show(Activity) does nothing until a new response arrives, then
     * fetches the settings on a background thread.
     */
    public void loadSetting() {
        mediaWv = null;
        spotWv = 0;
        widthWv = 0;
        heightWv = 0;
        mediaIcon = null;
        spotIcon = 0;
        showCount = 0;
        showLimit = 0;
        showRate = 0;
        // Created on the calling thread, which must have a Looper, so listener callbacks are
        // posted back there.
        final Handler handler = new Handler();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    StringBuilder url = new StringBuilder();
                    url.append(Http.ADSTIR_INTER());
                    url.append("?app_id=").append(media);
                    url.append("&ad_spot_no=").append(spot);
                    url.append("&ver=").append("1.8.0");
                    String res = Http.getHttp(url.toString(), SETTING_TIMEOUT, null);
                    // The webview, icon and show objects are all required; a missing key throws
                    // into the catch below, possibly after some fields were already set.
                    if (res != null) {
                        JSONObject json = new JSONObject(res);
                        JSONObject webview = json.getJSONObject("webview");
                        mediaWv = webview.getString("media");
                        spotWv = webview.getInt("spot");
                        widthWv = webview.getInt("width");
                        heightWv = webview.getInt("height");
                        JSONObject icon = json.getJSONObject("icon");
                        mediaIcon = icon.getString("media");
                        spotIcon = icon.getInt("spot");
                        JSONObject show = json.getJSONObject("show");
                        showLimit = show.getInt("limit");
                        showRate = show.getInt("rate");
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // listener is read when the posted callback runs, so setListener
                                // works even if it is called after loadSetting but before the
                                // response.
                                if (listener != null) {
                                    listener.onReceiveSetting();
                                }
                            }

                        });
                    } else {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onFailedToReceiveSetting();
                                }
                            }

                        });
                    }
                } catch (Exception e) {
                    Log.e(e);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFailedToReceiveSetting();
                            }
                        }

                    });
                }
            }

        }).start();
    }

    /**
     * Shows only when both webview and icon settings are complete; showLimit 0 means no limit, and
     * each call draws 0 to 99 and launches when the draw is below showRate.
     */
    public void show(Activity activity) {
        if (mediaWv != null && spotWv != 0 //
                && mediaIcon != null && spotIcon != 0) {
            int ran = new Random().nextInt(100);
            if (showCount < showLimit || showLimit == 0) {
                // With showRate 30, draws 0 to 29 launch, about 30 percent of calls; showRate 0
                // never launches.
                if (ran < showRate) {
                    // Counted only when an ad is actually launched: with showLimit 2, calls after
                    // two launches do nothing until the next loadSetting.
                    showCount++;
                    exec(activity, mediaWv, spotWv, mediaIcon, spotIcon);
                }
            }
        }
    }

    /**
     * Starts AdstirInterstitialActivity with the given webview and icon IDs; width and height come
     * from the stored settings, not from parameters.
     */
    public void exec(Activity activity, String mediaWv, int spotWv, String mediaIcon, int spotIcon) {
        Intent intent = new Intent();
        intent.setClass(activity, AdstirInterstitialActivity.class);
        intent.putExtra("heightWv", heightWv);
        intent.putExtra("widthWv", widthWv);
        intent.putExtra("mediaWv", mediaWv);
        intent.putExtra("spotWv", spotWv);
        intent.putExtra("mediaIcon", mediaIcon);
        intent.putExtra("spotIcon", spotIcon);
        activity.startActivity(intent);
    }

    /**
     * Replaces any earlier listener; null silences the settings callbacks.
     */
    public void setListener(AdstirInterstitialSettingListener listener) {
        this.listener = listener;
    }
}
