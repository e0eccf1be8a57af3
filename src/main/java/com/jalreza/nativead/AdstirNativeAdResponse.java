/*
 * Holds one parsed native ad creative and carries out its impression and click tracking.
 * getAdResponse reads the crtv object of the JSON into the text and image fields and then installs
 * one of two Run strategies. The first fetches a list of impression URLs over HTTP and opens a
 * click URL through an Intent. The second loads an HTML snippet into a WebView that is not added
 * to any layout, whose own scripts fire the impression and click. impression, click and destroy
 * forward to that strategy, while the static helpers read icon or image bytes from network or
 * data: URLs on background threads, into an ImageView or to a byte listener.
 */
package com.jalreza.nativead;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import net.iharder.Base64;
import com.jalreza.common.Http;
import com.jalreza.common.Intent;
import com.jalreza.common.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdstirNativeAdResponse {
	private static final int IMPTIMEOUT = 60;
	/**
	 * Seconds; converted to milliseconds for the connect and read timeouts in getBytesByUrl.
	 */
	private static final int IMAGETIMEOUT = 60;

	/**
	 * Private, so instances come only from getAdResponse, which sets listener before returning any
	 * of them.
	 */
	private AdstirNativeAdResponse(){
	}

	/**
	 * A missing text field stays null and a missing rate stays 0.0. Any JSONException, such as imp
	 * not being an array, makes the whole call return null.
	 */
	static AdstirNativeAdResponse getAdResponse(
			final Context context,
			String jsonstring,
			final String ua,
			final String mediaId,
			final int spotNo){
		try {
			JSONObject jsonall = new JSONObject(jsonstring);
			if(jsonall.has("crtv")){
				JSONObject json = jsonall.getJSONObject("crtv");
				final AdstirNativeAdResponse response = new AdstirNativeAdResponse();

				if(json.has("icon")){
					response.icon = json.getString("icon");
				}
				if(json.has("img")){
					response.image = json.getString("img");
				}
				if(json.has("lp")){
					response.landingPageUrl = json.getString("lp");
				}
				if(json.has("title")){
					response.title = json.getString("title");
				}
				if(json.has("desc")){
					response.description = json.getString("desc");
				}
				if(json.has("cta")){
					response.cta = json.getString("cta");
				}
				if(json.has("rate")){
					response.rating = json.getDouble("rate");
				}

				// URL tracking is chosen when imp is present and cl is non-empty, even if the HTML
				// keys are also present; an empty cl falls through to the HTML check.
				if( json.has("imp") &&
						json.has("cl") &&
						json.getString("cl").length() > 0 ){

					ArrayList<String> urllist = new ArrayList<String>();
					JSONArray impjson = json.getJSONArray("imp");
					for (int i = 0; i < impjson.length(); i++) {
						urllist.add(impjson.getString(i));
					}
					// Captured by the anonymous Run, so the impression URLs are fixed at parse
					// time.
					final String[] implist = urllist.toArray(new String[0]);
					final String cl = json.getString("cl");
					response.listener = new Run(){
						// Fetches each non-empty URL in turn, synchronously on the thread that
						// calls impression().
						public void imp() {
							for(String url: implist){
								if(!"".equals(url)){
									Http.getHttp(url, IMPTIMEOUT, ua);
								}
							}
						}
						// Passes the click URL with a VIEW action and text/html type, plus the
						// media id and spot number, to the shared Intent helper.
						public void click() {
							Intent.send(context.getApplicationContext(),
									"android.intent.action.VIEW",
									cl, "text/html", mediaId, spotNo);
						}
						// Nothing to release in URL mode.
						@Override
						public void destroy() {
						}
					};
					return response;
				}else if( json.has("ext_h") &&
						json.has("ext_cl_js") &&
						json.has("ext_imp_js") ){

					final String html = json.getString("ext_h");
					final String cljs = json.getString("ext_cl_js");
					final String impjs = json.getString("ext_imp_js");

					response.listener = new Run(){
						// Only touched from runnables posted to the main looper, except in
						// destroy.
						private WebView wv = null;

						// WebView work is posted to the main looper because a WebView must be
						// created and used on the UI thread.
						public void imp() {
							(new Handler(context.getMainLooper())).post(new Runnable() {
								public void run() {
									// Each imp() call creates a new WebView and destroys the one
									// held in wv before replacing it.
									if (wv != null) {
										wv.destroy();
									}
									wv = new WebView(context);
									// Any navigation of the ad page is sent out as a VIEW intent
									// and suppressed in the WebView; if sending throws, returning
									// false lets the WebView load the URL itself.
									wv.setWebViewClient(new WebViewClient() {
										@Override
										public boolean shouldOverrideUrlLoading(WebView iframeView, String url) {
											try {
												Log.d("WebViewClient->shouldOverrideUrlLoading");
												Intent.send(context,
														"android.intent.action.VIEW",
														url, "text/html"
														);
												return true;
											} catch (Throwable e) {
												Log.e(e);
											}
											return false;
										}
									});
									// The page can open windows because of the multiple-window
									// settings below; each new window gets a throwaway WebView
									// that exists only to capture its first URL.
									wv.setWebChromeClient(new WebChromeClient() {
										@Override
										public boolean onCreateWindow(
												WebView webview,
												boolean isDialog,
												boolean isUserGesture,
												Message resultMsg
												) {
											Log.d("onCreateWindow");
											try {
												// Without a WebViewTransport in the message, the
												// window request is declined by returning false.
												if(resultMsg.obj!=null && resultMsg.obj instanceof WebView.WebViewTransport){
													WebView iframeView = new WebView(context);
													iframeView.setWebViewClient(new WebViewClient() {
														@Override
														public boolean shouldOverrideUrlLoading(WebView iframeView, String url) {
															try {
																Log.d("onCreateWindow->shouldOverrideUrlLoading");
																// The popup view is torn down before the URL is
																// handed on, so each popup serves one navigation.
																iframeView.stopLoading();
																iframeView.setWebChromeClient(null);
																iframeView.setWebViewClient(null);
																iframeView.destroy();
																Intent.send(context,
																		"android.intent.action.VIEW",
																		url,
																		"text/html"
																		);
																return true;
															} catch (Throwable e) {
																Log.e(e);
															}
															return false;
														}
													});
													// Zero-size layout params: the view is only a target
													// for the new window.
													iframeView.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
													WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
													transport.setWebView(iframeView);
													// Sending the message hands iframeView to the opener
													// as the new window.
													resultMsg.sendToTarget();
													return true;
												}else{
													return false;
												}
											} catch (Throwable e) {
												Log.e(e);
											}
											return false;
										}
									});
									// These three settings let the snippet run scripts and open
									// windows, which is what routes popups to onCreateWindow
									// above.
									wv.getSettings().setJavaScriptEnabled(true);
									wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
									wv.getSettings().setSupportMultipleWindows(true);
									// The impression script is appended after the ad HTML in the
									// same body, so it runs after that markup is parsed;
									// about:blank is the base for relative links.
									wv.loadDataWithBaseURL(
											"about:blank", "<html><head></head><body>" + html
													+ "<script>" + impjs + "</script>" + "</body></html>",
													"text/html", "UTF-8", null);
								}
							});
						}
						// Runs the click script inside the current WebView, wrapped in try/catch
						// so script errors are swallowed. Because imp and click both post to the
						// same main looper, a click issued right after impression runs after the
						// WebView exists.
						public void click() {
							(new Handler(context.getMainLooper())).post(new Runnable() {
								public void run() {
									// no WebView before impression() or after destroy()
									if (wv != null) {
										wv.loadUrl("javascript:try{" + cljs + "}catch(e){}");
									}
								}
							});
						}
						// Runs directly on the caller's thread instead of being posted; a later
						// imp builds a fresh WebView.
						@Override
						public void destroy() {
							if (wv!=null) {
								wv.destroy();
							}
							wv=null;
						}
					};
					return response;
				}else{
					return null;
				}
			}else{
				return null;
			}
		} catch (JSONException e) {
			Log.e(e);
		}
		return null;
	}

	private Run listener = null;
	private String icon = null;
	private String image = null;
	private String cta = null;
	private String landingPageUrl = null;
	private String title = null;
	private String description = null;
	/**
	 * 0.0 when the creative has no rate.
	 */
	private double rating = 0.0;

	public String getIcon() {
		return icon;
	}

	/**
	 * Loads asynchronously; see bindUrlToImageView.
	 */
	public void bindIconToImageView(Activity activity, ImageView imageView){
		bindUrlToImageView(activity, imageView, this.getIcon());
	}

	public String getImage() {
		return image;
	}

	public void bindImageToImageView(Activity activity, ImageView imageView){
		bindUrlToImageView(activity, imageView, this.getImage());
	}

	public String getCta() {
		return cta;
	}

	public String getLandingPageUrl() {
		return landingPageUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public double getRating() {
		return rating;
	}

	/**
	 * Delegates to the Run chosen in getAdResponse: in URL mode this opens the click URL, and in
	 * HTML mode it runs the click script.
	 */
	public void click(){
		if(listener!=null){
			listener.click();
		}
	}

	/**
	 * In HTML mode this has to come before click, since it creates the WebView that click scripts
	 * run in.
	 */
	public void impression(){
		if(listener!=null){
			listener.imp();
		}
	}

	public void destroy(){
		if(listener!=null){
			listener.destroy();
		}
	}

	public interface AdstirLoadImageListener{
		public void onLoad(byte[] bytes);
		public void onFailed();
	}

	public interface AdstirLoadIconListener{
		public void onLoad(byte[] bytes);
		public void onFailed();
	}

	/**
	 * Reads data: URIs. For example, data:text/plain;charset=utf-8,hello splits into params
	 * text/plain and charset=utf-8 and data hello, and returns the bytes of hello. The raw part is
	 * used, so percent escapes stay undecoded. Any other scheme, a missing comma or a decoding
	 * error returns null.
	 */
	private static class DataURLConnection {
		public static InputStream getInputStream(String url) throws IOException{
			try {
				URI uri = new URI(url);
				if (uri.getScheme() != null && uri.getScheme().equals("data")) {

					String mime = null;
					String charset = null;
					boolean base64 = false;

					String all = uri.getRawSchemeSpecificPart();

					int start = all.indexOf(",");

					String paramstr = all.substring(0, start);
					String datastr = all.substring(start+1);
					String[] params = paramstr.split(";");

					mime = params[0];

					for (String param : params) {
						if(param.startsWith("charset=")){
							charset = param.substring("charset=".length());
						}
						// Any parameter starting with base64 switches the data to Base64 decoding.
						if(param.startsWith("base64")){
							base64 = true;
						}
					}
					if(base64){
						byte[] myByteArray = Base64.decode(datastr);
						return new ByteArrayInputStream(myByteArray);
					}else{
						// Plain data is returned as getBytes() in the platform default charset.
						return new ByteArrayInputStream(datastr.getBytes());
					}
				}
			} catch (Exception e) {
				Log.e(e);
			}
			return null;
		}
	}

	/**
	 * Tracking strategy set by getAdResponse, with one anonymous implementation per tracking
	 * format.
	 */
	private interface Run {
		void imp();
		void click();
		void destroy();
	}

	/**
	 * Returns all bytes at the URL, or null on any failure; a data: URI that DataURLConnection
	 * cannot parse also ends as null, because the null stream throws on read.
	 */
	public static byte[] getBytesByUrl(String url){
		InputStream is = null;
		java.io.ByteArrayOutputStream out = null;
		try{
			URI uri = new URI(url);
			if(uri.getScheme()!=null && uri.getScheme().equals("data")){
				is = DataURLConnection.getInputStream(url);
			}else{
				URL u = (new URL(url));
				URLConnection con = u.openConnection();
				con.setConnectTimeout(IMAGETIMEOUT * 1000);
				con.setReadTimeout(IMAGETIMEOUT * 1000);
				is = con.getInputStream();
			}

			out = new ByteArrayOutputStream();
			int size = 0;
			byte[] line = new byte[1024];
			// Copies in 1024-byte chunks until read reports end of stream.
			while ((size = is.read(line)) > 0) {
				out.write(line, 0, size);
			}
			return out.toByteArray();
		} catch (IOException e) {
			Log.e(e);
		} catch (URISyntaxException e) {
			Log.e(e);
		} catch (Exception e) {
			Log.e(e);
		}finally{
			// Close errors are ignored so the result or null already chosen is returned.
			try {
				if(is!=null) is.close();
				if(out!=null) out.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Fetches and decodes on a new thread, then sets the bitmap on the activity's UI thread. A
	 * failed fetch leaves the ImageView unchanged, since the null array throws before any UI work;
	 * bytes BitmapFactory cannot decode give a null bitmap, which is passed to setImageBitmap as
	 * is.
	 */
	public static void bindUrlToImageView(Activity activity, ImageView img, String url){
		(new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					byte[] byteArray = getBytesByUrl(url);
					final Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
					activity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							try{
								img.setImageBitmap(bitmap);
							}catch (Exception e) {
							}
						}
					});
				}catch (Exception e) {
					Log.e(e);
				}
			}})).start();
	}

	private AdstirLoadIconListener loadIconListener = null;
	public void setOnLoadIconListener(AdstirLoadIconListener listener) {
		this.loadIconListener = listener;
	}

	/**
	 * Does nothing without a listener; otherwise it fetches the icon URL on a new thread and calls
	 * onLoad or onFailed on that thread, not the UI thread. A missing icon URL ends in onFailed.
	 */
	public void getIconAsBytes(){
		if(loadIconListener==null) return;
		(new Thread(new Runnable(){
			@Override
			public void run() {
				byte[] byteArray = getBytesByUrl(AdstirNativeAdResponse.this.getIcon());
				if(byteArray!=null){
					loadIconListener.onLoad(byteArray);
				}else{
					loadIconListener.onFailed();
				}
			}})).start();
	}
	
	private AdstirLoadImageListener loadImageListener = null;
	public void setOnLoadImageListener(AdstirLoadImageListener listener) {
		this.loadImageListener = listener;
	}

	/**
	 * Works like getIconAsBytes, for the main image URL and its own listener.
	 */
	public void getImageAsBytes(){
		if(loadImageListener==null) return;
		(new Thread(new Runnable(){
			@Override
			public void run() {
				byte[] byteArray = getBytesByUrl(AdstirNativeAdResponse.this.getImage());
				if(byteArray!=null){
					loadImageListener.onLoad(byteArray);
				}else{
					loadImageListener.onFailed();
				}
			}})).start();
	}
}
