/*
 * Base of the interstitial and reward adapters. Each instance keeps its own type, parameters,
 * activity, listener and dist response, while the advertising id and the media user id are static
 * and shared by all instances. Events reach the listener only while one is set. The reward
 * callback URL is built from the dist response plus a SHA-1 over its fields, stored as a line in a
 * file, tried up to ten times a minute apart, and removed from the file once a try succeeds.
 * hitStoredTrackUrl retries whatever is left in the file, and the info file keeps the dist fields
 * so a reward can still be sent after the in-memory copy is gone.
 */
package com.jalreza.interstitial.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.common.Network;
import com.jalreza.common.Sha1;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialDistResponse;
import com.jalreza.videoreward.AdstirVideoRewardResult;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public abstract class AdapterBase {
	/**
	 * Taken inside the class lock around each delete-and-append rewrite of the URL store.
	 */
	private static final Object ADSTIR_REWARD_TRACK_URL_FILELOCK = new Object();
	/**
	 * Held by saveRewardInfos while it starts the callback and writes the info file.
	 */
	private static final Object ADSTIR_REWARD_INFO_FILELOCK = new Object();
	/**
	 * Private file of "count<TAB>url" lines, one for each callback URL still to be hit. count is
	 * the number of stored retries that URL has had so far.
	 */
	protected static final String ADSTIR_REWARD_STORE_URL_FILEMAME = "adstir_reward_store_url.dat";
	/**
	 * Private file holding one JSON object keyed by getSdkKey(). Each save rewrites the whole
	 * file, so it only holds the entry of the adapter that saved last.
	 */
	protected static final String ADSTIR_REWARD_INFO_FILENAME = "adstir_reward_info.dat";
	
	@SuppressLint("UseSparseArrays")
	protected static HashMap<Integer, Boolean> initialized = new HashMap<Integer, Boolean>();
	protected static SparseArray<AdapterBase> instances = new SparseArray<AdapterBase>();

	private Map<String, String> param = null;
	/**
	 * Static: setAdId on any adapter changes the id that every adapter puts into its callback URL.
	 */
	protected static String adid;
	private String type;
	/**
	 * Static and shared by all adapters; loadRewardInfos restores it when the info file has a
	 * "user" entry.
	 */
	protected static String mediaUserId;
	protected AdapterListener listener;
	protected Activity activity;

	/**
	 * Source of the spid, nid, currency and amount in the reward callback. While it is null, the
	 * callback thread reloads it from the info file.
	 */
	private AdstirInterstitialDistResponse distResponse;
	
	/**
	 * Accepts the type only if getAllowedTypes lists it; otherwise the old type stays and false is
	 * returned.
	 */
	public boolean setType(String type) {
		if (inArray(getAllowedTypes(), type)) {
			this.type = type;
			return true;
		} else {
			return false;
		}
	}
	
	protected abstract String getRewardedVideoCallbackUrl();
	protected abstract String getSdkKey();
	protected abstract String[] getAllowedTypes();
	
	public String getType() {
		return type;
	}

	public static boolean isAllowedType(String[] types, String type) {
		return inArray(types, type);
	}
	
	private static boolean inArray(String[] types, String type) {
		// Exact, case-sensitive match through equals; a null type matches only a null entry.
		return Arrays.asList(types).contains(type);
	}

	public Map<String, String> getParameters() {
		return param;
	}

	public void setParameters(Map<String, String> parameters) {
		this.param = parameters;
	}
	
	/**
	 * Keeps the activity and listener that later events and the reward thread use, then hands over
	 * to the subclass's fetch.
	 */
	public void fetch(Activity activity, AdapterListener listener, int spot_no) {
		this.listener = listener;
		this.activity = activity;
		fetch(spot_no);
	}
	
	public abstract void fetch(int spot_no);
	
	public abstract boolean show(int spot_no);
	
	public abstract void pause();
	public abstract void resume(Activity activity);
	public abstract void destroy();
	
	/**
	 * Throws unless the subclass hides it with a static init of its own.
	 */
	public static void init(Activity activity, ArrayList<AdstirInterstitialConfig> list, String mediaUserId) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * The listener is dropped before destroy, so nothing that destroy triggers reaches it.
	 */
	public void destoryImple() {
		listener = null;
		destroy();
	}
	
	/**
	 * This forwarder and those below call the listener only while one is set; after destoryImple
	 * the events are dropped.
	 */
	protected void onLoad(final int spot_no) {
		if (listener != null) {
			listener.onLoad(spot_no);
		}
	}
	
	protected void onFailed(final int spot_no) {
		if (listener != null) {
			listener.onFailed(spot_no);
		}
	}
	
	protected void onStart() {
		if (listener != null) {
			listener.onStart();
		}
	}
	
	protected void onStartFailed(final int spot_no) {
		if (listener != null) {
			listener.onStartFailed(spot_no);
		}
	}
	
	protected void onClicked() {
		if (listener != null) {
			listener.onClicked();
		}
	}
	
	protected void onFinished(final AdstirVideoRewardResult result) {
		if (listener != null) {
			listener.onFinished(result);
		}
	}
	
	protected void onClose() {
		if (listener != null) {
			listener.onClose();
		}
	}
	
	protected void onReward() {
		if (listener != null) {
			listener.onReward();
		}
	}
	
	protected void onRewardCanceled() {
		if (listener != null) {
			listener.onRewardCanceled();
		}
	}
	
	public String getAdId() {
		return adid;
	}

	/**
	 * Writes the static field, so the id changes for every adapter.
	 */
	public void setAdId(String adid) {
		AdapterBase.adid = adid;
	}

	public AdstirInterstitialDistResponse getDistResponse() {
		return distResponse;
	}

	public void setDistResponse(AdstirInterstitialDistResponse distResponse) {
		this.distResponse = distResponse;
	}

	/**
	 * 一時的にストアしているデータからTracking URLへHitする.
	 * The store is read and rewritten under the class lock, which appendTrackUrl also takes, so a
	 * URL appended meanwhile is kept.
	 */
	public static synchronized void hitStoredTrackUrl(final Context context) {
		// ネットワークに接続されていない場合処理は行わない
		if (!Network.isConnected(context)) return;
		
		FileInputStream fis = null;
		// Collects, in store format, the entries that fail again, so they can replace the file
		// afterwards.
		StringBuilder fails = new StringBuilder();
		try {
			// A missing file throws FileNotFoundException, which the catch logs; nothing is sent
			// in that case.
			fis = context.openFileInput(ADSTIR_REWARD_STORE_URL_FILEMAME);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String userAgent = Http.getUA(context);
			
			String line = "", url = "";
			int count = 0;
			while ((line = br.readLine()) != null) {
				// Each line is split into count and URL. A line with no tab throws when the URL is
				// read, and the catch then ends the pass with the file unchanged.
				String[] items = line.split("\t");
				{
					url = items[1];
					try {
						count = Integer.parseInt(items[0]);
					} catch (NumberFormatException e) {
						// A line whose count is not a number is left out of the rewritten store.
						continue;
					}
					
					// The count is compared before it is raised. An entry stored with 10 is tried
					// and, if it fails, goes back with 11. An entry stored with 11 is skipped and
					// so disappears from the store.
					if (count++ > 10) {
						continue;
					}
				}
				
				// Lines whose URL does not start with http are dropped without a request.
				if (!url.startsWith("http")) {
					continue;
				}
				Log.d("Hit stored URL -> " + url);
				// A null result counts as a failure, and the entry goes back with its raised
				// count.
				String res = Http.getHttp(url, 10, userAgent);
				
				if (res == null) {
					fails.append(count);
					fails.append("\t");
					fails.append(url);
					fails.append("\n");
				}
			}
			if (fails.length() > 0) {
				Log.d("Retry URLs --> " + fails.toString());
				// Delete followed by append replaces the file with just the entries that failed.
				synchronized (ADSTIR_REWARD_TRACK_URL_FILELOCK) {
					clearStoredTrackUrl(context);
					appendTrackUrl(context, fails.toString());
				}
			} else {
				// Every entry was either sent or dropped, so the whole store is deleted.
				clearStoredTrackUrl(context);
			}
		} catch (Exception e) {
			Log.d(e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				Log.d(e);
			}
		}
	}
	
	/**
	 * Deletes the store file; a false result, as when there is no file, is only logged.
	 */
	private static void clearStoredTrackUrl(final Context context ) {
		// 対象のファイルを削除する
		boolean result = context.deleteFile(ADSTIR_REWARD_STORE_URL_FILEMAME);
		if (result) {
			Log.d("Succeed to Clear File.");
		} else {
			Log.d("Failed to Clear File.");
		}
	}

	/**
	 * 報酬コールバックのURLを生成してHitし、
	 * 失敗した場合は1分ごとに最大10回リトライを行うThreadを返します
	 */
	protected Thread getRewardCallbackThread() {
		Runnable runnable = new Runnable() {

			public void run() {
				// Runs on the new thread; fetch must have set activity before the thread starts.
				String userAgent = Http.getUA(activity.getApplicationContext());
				// A fresh id for each callback, used in both the URL and the hashed seed, so every
				// reward gets a distinct URL.
				String rwd_id = UUID.randomUUID().toString();
				AdstirInterstitialDistResponse dist = getDistResponse();
				
				// If the dist response or the user id is missing from memory, both are reloaded
				// from the info file; if that fails, no callback is sent.
				if (dist == null || mediaUserId == null) {
					Log.d("Load reward info from file");
					if (!loadRewardInfos()) {
						Log.d("--> Failed to load");
						return;
					}
					dist = getDistResponse();
				}
				
				try {
					String userid = mediaUserId != null ? mediaUserId : "";
					// The seed joins spid, nid, reward id, currency, amount and user id in that
					// order, with no separators. For example, spid 12, nid 3, reward id r,
					// currency coin, amount 5 and user u give "123rcoin5u".
					StringBuilder seed = new StringBuilder();
					seed.append(dist.getSpId());
					seed.append(dist.getNid());
					seed.append(rwd_id);
					seed.append(dist.getCurrency());
					seed.append(dist.getAmount());
					seed.append(userid);
					
					String validation = Sha1.generate(seed.toString());
					// The callback format must take eight arguments in this order: spid, nid, user
					// id, advertising id, reward id, currency, amount, validation. The user id,
					// currency and amount are URL-encoded. A null currency or amount throws here,
					// and the catch then ends the thread without storing the URL.
					String url = String.format(Locale.getDefault(), getRewardedVideoCallbackUrl(),
							dist.getSpId(),
							dist.getNid(),
							URLEncoder.encode(userid, "UTF-8"),
							getAdId(),
							rwd_id,
							URLEncoder.encode(dist.getCurrency(), "UTF-8"),
							URLEncoder.encode(dist.getAmount(), "UTF-8"),
							validation);
					
					Log.d("Callback URL = " + url);
					// Stored with count 0 before the first try, so if the process dies while
					// retrying, the URL is still there for hitStoredTrackUrl.
					appendTrackUrl(activity.getApplicationContext(), "0\t" + url + '\n');
					int FEW_MINUTES = 1;
					int STORE_HIT_MAX = 10;

					// Up to ten tries, with a one-minute sleep after each failure, ten included;
					// if all fail, the stored line stays for hitStoredTrackUrl.
					for (int i = 0; i < STORE_HIT_MAX; i++) {
						String res = Http.getHttp(url, 10, userAgent);
						if (res != null) {
							Log.d("Run clearSpecifiedUrl");
							// The reward id makes this URL unique, so only its own line is
							// removed.
							clearSpecifiedUrl(activity.getApplicationContext(), url);
							break;
						}
						try {
							Thread.sleep(FEW_MINUTES * 60 * 1000L);
						} catch (InterruptedException e) {
							Log.e(e);
						}
					}
				} catch (Exception e) {
					Log.e(e);
				}
			}
		};
		
		// Returned unstarted; the caller must start it.
		return new Thread(runnable);
	}
	
	/**
	 * Appends the text exactly as given, so callers must pass whole "count<TAB>url\n" lines. The
	 * class lock serialises it with the other static synchronized store methods.
	 */
	protected static synchronized void appendTrackUrl(final Context context, final String url) {
		FileOutputStream fos = null;
		PrintWriter pw = null;
		try {
			// MODE_APPEND creates the file if it does not exist.
			fos = context.openFileOutput(ADSTIR_REWARD_STORE_URL_FILEMAME, Context.MODE_APPEND);
			Log.d("appendURL url = " + url);
			pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
			pw.print(url);
			pw.flush();
		} catch (Exception e) {
			Log.d(e);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (pw != null) {
					pw.close();
				}
			} catch (Exception e) {
				Log.d(e);
			}
		}
	}
	
	/**
	 * 正常にTracking URLへHitできたものをStore側から削除する
	 */
	protected static synchronized void clearSpecifiedUrl(final Context context, final String surl) {
		FileInputStream fis = null;
		StringBuilder save = new StringBuilder();
		
		try {
			fis = context.openFileInput(ADSTIR_REWARD_STORE_URL_FILEMAME);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			
			String line = "", url = "";
			int count = 0;

			while ((line = br.readLine()) != null) {
				Log.d("clearSpecifiedUrl:" + line);
				// Same line format as in hitStoredTrackUrl; the counts of the kept lines are not
				// changed.
				String[] items = line.split("\t");
				{
					url = items[1];
					try {
						count = Integer.parseInt(items[0]);
					} catch (NumberFormatException e) {
						// Lines with a count that is not a number are left out of the rewritten
						// file.
						continue;
					}
				}
				// Every line equal to surl is removed, and so is every line that does not start
				// with http.
				if (url.equals(surl) || !url.startsWith("http")) {
					Log.d("Delete url -> " + url);
					continue;
				}
				save.append(count);
				save.append("\t");
				save.append(url);
				save.append("\n");
			}
			
			// The remaining lines replace the file; if none remain, the file is deleted.
			if (save.length() > 0) {
				Log.d("Update URLs --> " + save.toString());
				synchronized (ADSTIR_REWARD_TRACK_URL_FILELOCK) {
					clearStoredTrackUrl(context);
					appendTrackUrl(context, save.toString());
				}
			} else {
				clearStoredTrackUrl(context);
			}
		} catch (Exception e) {
			Log.d(e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				Log.d(e);
			}
		}
	}
	
	/**
	 * Rebuilds the advertising id, the dist response and, if saved, the user id from this
	 * adapter's entry in the info file. Returns false if the file, its JSON, the sdk key entry, or
	 * spid, nid or ifa is missing. Values read before the failure stay set; for example, ifa is
	 * applied before a missing spid is noticed.
	 */
	protected boolean loadRewardInfos() {
		FileInputStream fis = null;
		try {
			fis = activity.openFileInput(ADSTIR_REWARD_INFO_FILENAME);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String line;
			StringBuilder builder = new StringBuilder();
			
			// Lines are joined without newlines, since the file holds a single JSON object.
			while ((line = br.readLine()) != null) {
				builder.append(line);
			}
			
			String json = builder.toString();
			Log.d("Loaded json = " + json);
			JSONObject root = new JSONObject(json);
			String sdkKey = getSdkKey();
			
			if (sdkKey == null || !root.has(sdkKey)) {
				return false;
			}
			JSONObject props = root.getJSONObject(sdkKey);
			setAdId(props.getString("ifa"));
			final AdstirInterstitialDistResponse dist = new AdstirInterstitialDistResponse(); 
			dist.setSpId(props.getInt("spid"));
			dist.setNid(props.getInt("nid"));
			// currency and amount fall back to "" when absent.
			dist.setCurrency(props.optString("currency", ""));
			dist.setAmount(props.optString("amount", ""));
			setDistResponse(dist);
			// A null user is not written, because JSONObject.put with null removes the key, so in
			// that case the in-memory mediaUserId is kept.
			if (props.has("user"))
				mediaUserId = props.getString("user");
		} catch (Exception e) {
			Log.d(e);
			return false;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				Log.d(e);
			}
		}
		return true;
	}

	/**
	 * Starts the reward callback thread, then writes the info file, all while holding the
	 * info-file lock. Returns false only if writing the file fails, and by then the thread has
	 * already started.
	 */
	protected boolean saveRewardInfos() {
		FileOutputStream fos = null;
		PrintWriter pw = null;
		synchronized (ADSTIR_REWARD_INFO_FILELOCK) {
			try {
				// 報酬コールバックのHitとリトライを別スレッドで行う
				new Thread(new Runnable() {

					// Same steps as getRewardCallbackThread, except that a null currency or amount
					// is sent as an empty string.
					public void run() {
						String userAgent = Http.getUA(activity.getApplicationContext());
						String rwd_id = UUID.randomUUID().toString();
						AdstirInterstitialDistResponse dist = getDistResponse();
						
						if (dist == null || mediaUserId == null) {
							Log.d("Load reward info from file");
							if (!loadRewardInfos()) {
								Log.d("--> Failed to load");
								return;
							}
							dist = getDistResponse();
						}
						
						try {
							String currency = dist.getCurrency() != null ? dist.getCurrency() : "";
							String amount = dist.getAmount() != null ? dist.getAmount() : "";
							String userid = mediaUserId != null ? mediaUserId : "";
							StringBuilder seed = new StringBuilder();
							seed.append(dist.getSpId());
							seed.append(dist.getNid());
							seed.append(rwd_id);
							seed.append(currency);
							seed.append(amount);
							seed.append(userid);
							
							String validation = Sha1.generate(seed.toString());
							String url = String.format(Locale.getDefault(), getRewardedVideoCallbackUrl(),
									dist.getSpId(),
									dist.getNid(),
									URLEncoder.encode(userid, "UTF-8"),
									getAdId(),
									rwd_id,
									URLEncoder.encode(currency, "UTF-8"),
									URLEncoder.encode(amount, "UTF-8"),
									validation);
							
							Log.d("Callback URL = " + url);
							appendTrackUrl(activity.getApplicationContext(), "0\t" + url + '\n');
							int FEW_MINUTES = 1;
							int STORE_HIT_MAX = 10;

							for (int i = 0; i < STORE_HIT_MAX; i++) {
								String res = Http.getHttp(url, 10, userAgent);
								if (res != null) {
									Log.d("Run clearSpecifiedUrl");
									clearSpecifiedUrl(activity.getApplicationContext(), url);
									break;
								}
								try {
									Thread.sleep(FEW_MINUTES * 60 * 1000L);
								} catch (InterruptedException e) {
									Log.e(e);
								}
							}
						} catch (Exception e) {
							Log.e(e);
						}
					}
				}).start();
				
				final AdstirInterstitialDistResponse dist = getDistResponse();
				
				// MODE_PRIVATE replaces the file, so after the write only this adapter's sdk key
				// entry remains.
				fos = activity.openFileOutput(ADSTIR_REWARD_INFO_FILENAME, Context.MODE_PRIVATE);
				final String sdkKey = getSdkKey();
				// The double-brace initialisers build { sdkKey: { spid, nid, user, ifa, currency,
				// amount } }. A null dist response throws inside them, and the method then returns
				// false.
				String json = (new JSONObject() {{
					put(sdkKey, new JSONObject() {{
						put("spid", dist.getSpId());
						put("nid", dist.getNid());
						put("user", mediaUserId);
						put("ifa", getAdId());
						put("currency", dist.getCurrency());
						put("amount", dist.getAmount());
					}});
				}}).toString();
				Log.d("ADSTIR_REWARD_INFO JSON = " + json);
				pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
				pw.print(json);
				pw.flush();
			} catch (Exception e) {
				Log.d(e);
				return false;
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
					if (pw != null) {
						pw.close();
					}
				} catch (Exception e) {
					Log.d(e);
				}
			}
		}
		return true;
	}

	/**
	 * Formats the current time in the pattern yyyy/MM/dd HH:mm:ss, using the default time zone.
	 */
	protected static String getNowDate(){
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		
		return df.format(date);
	}
	
	/**
	 * True when the app's files directory has more than 1 MiB (1048576 bytes) free.
	 */
	protected boolean hasFreeSpace() {
		final long FREE_LIMIT = 1 * 1024 * 1024;
		long free = activity.getFilesDir().getFreeSpace();
		return free > FREE_LIMIT;
	}
}
