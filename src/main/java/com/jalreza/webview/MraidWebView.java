/*
 * Hosts rich-media ad markup in a WebView and bridges it to native code in both directions.
 * Native-to-page calls go through queueJS, which buffers command strings until the page has
 * finished loading and has sent "init"; injectJS then drains them one at a time as javascript:
 * URLs on the UI thread. Page-to-native calls arrive as JS alerts whose text is a fixed scheme
 * prefix followed by JSON naming a function and string parameters, and the chrome client
 * dispatches them to the init, resize, modal, browser, video, close and reload handlers. Modal
 * display moves this view, or a second inline2 instance, into a fullscreen dialog, and resize
 * undoes that. Every loadHtml or loadUrl resets the mraid, loading and init flags and replaces the
 * queue.
 */
package com.jalreza.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.jalreza.common.Dip;
import com.jalreza.common.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MraidWebView extends WebView{
    public static boolean TEST = false;
    /**
     * Returns the script address served in place of any request ending in "/mraid.js"; the static
     * TEST flag picks between two fixed endpoints, so flipping it affects every instance.
     */
    public static String gerMraidJS(){
        if(TEST){
            return "https://test.sdk-host.example/tmp/mraidjs_android.php2";
        }else{
            return "https://js.sdk-host.example/js/mraid_android.js";
        }
    }
    
    /** SDKバージョン */
    public static final int SDK_VER = 20000;

    /** 端末がMRAID対応か。 */
    static final public boolean mraidOn(){
    	
    	 // True from API 11, the same level at which the WebViewClientAPI11 client that
    	 // substitutes the script is installed.
    	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
       	 	return true;
       	}
       	return false;
   
    }

   
    /** Activity */
    private final Activity activity;
    /** 親AdStirView */
    private final AdstirMraidView adstir;

    /** dip→px */
    private int dipPx(int dip){
        return Dip.dipToPx(activity, dip);
    }
    
    /** px→dip */
    private int pxDip(int px){
        return Dip.pxToDip(activity, px);
    }

    /** WebViewタイプ */
    public enum Type{
        /** インタースティシャル */interstitial(),
        /** Mraidインライン（直接表示） */inline1(),
        /** MraidインライントリガーWebView（新規WebView） */inline2()
    }

    /** レイアウトサイズ */
    private final int defaultW;
    private final int defaultH;
    /**
     * Takes dips and converts them to pixels; a new FrameLayout.LayoutParams replaces any earlier
     * params, so the parent should be a FrameLayout or accept those params.
     */
    private void size(final int w, final int h){
        setLayoutParams(new FrameLayout.LayoutParams(dipPx(w), dipPx(h)));
    }

    private MraidWebView(Context context) throws Exception {
        /** Activity, AdStirVeiwの必須のWebView。  */
        super(context);
        throw new Exception();
    }

    /**
     * 仕様を設定する。
     * @param activity
     * @param adstir
     * @param w
     * @param h
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	public MraidWebView(Activity activity, AdstirMraidView adstir, Type type, int w, int h, boolean button) {
        // Fields are assigned before size() runs because dipPx reads activity; readyString must be
        // built here since it is final and init() sends it later.
        super(activity);
        this.activity = activity;
        this.adstir = adstir;
        defaultH = h;
        defaultW = w;
        size(w, h);
        // Caches the current visibility so onLayout reports only changes, not every layout pass.
        shown = isShown();

        // Builds the first command init() sends. Example: type inline1, w=320, h=50, button=false
        // gives
        // ready({sdk:"20000",type:"inline1",customCloseButton:false,defaultWidth:320,defaultHeight:50,deviceWidth:…,deviceHeight:…});
        // the device size is converted to dips so every number shares the dip unit.
        String str = "ready({";
        str += "sdk:\"" + SDK_VER + "\",";
        str += "type:\"" + type.toString() + "\",";
        str += "customCloseButton:" + (button ? "true" : "false") + ",";
        str += "defaultWidth:" + w + ",";
        str += "defaultHeight:" + h + ",";
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        str += "deviceWidth:" + pxDip(display.getWidth()) + ",";
        str += "deviceHeight:" + pxDip(display.getHeight()) + "";
        str += "})";
        readyString = str;

        getSettings().setJavaScriptEnabled(true);
        // With multiple windows and automatic window opening on, window.open in the page reaches
        // onCreateWindow instead of being ignored.
        getSettings().setSupportMultipleWindows(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        setHorizontalScrollBarEnabled(false);
        setBackgroundColor(Color.TRANSPARENT);
        getSettings().setSupportZoom(true);
        getSettings().setAppCacheEnabled(true);
        getSettings().setAppCacheMaxSize(1024 * 1024);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            // Forces software rendering for this view; setLayerType exists only from API 11.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
        	// Lets page media start without a user tap; applied only from API 17.
        	getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // On API 11+ the client also intercepts "/mraid.js" requests; older levels get only the
        // link routing of WebViewClientAPI10.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            setWebViewClient(new WebViewClientAPI11(this));
        }else{
            setWebViewClient(new WebViewClientAPI10(this));
        }
        setWebChromeClient(mWebChromeClient);
    }

    /** 表示状態 */
    private boolean shown = false;
    /** {@inheritDoc} */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Flips the cached flag only on a change and queues setViewable with the new state; the
        // command waits in the queue until init and page load have completed.
        if(shown != isShown()){
            shown = !shown;
            if(shown){
                queueJS("setViewable(true)");
            }else{
                queueJS("setViewable(false)");
            }
        }
    }


    /** JS送信キュー */
    private Queue<String> sendJSList = null;
    /** JSを送信キューに登録して送信を開始する */
    public void queueJS(String js){
        // Before the first loadHtml or loadUrl the queue is null, so the command is dropped, not
        // buffered; injectJS is called anyway to restart draining.
        if(sendJSList != null){
            sendJSList.add(js);
        }
        injectJS();
    }
    /** 送信キューのJSをフックさせる */
    public void injectJS(){
        // Posted to the UI thread because WebView calls are made there and the queue is drained
        // from several callbacks.
        activity.runOnUiThread(new Runnable() {
            public void run() {
            	if(sendJSList == null){
            		return;
            	}
                // Each guard leaves commands queued rather than dropping them; draining resumes
                // when onPageFinished or init() calls injectJS or queueJS again.
                if (MraidWebView.this.init == false) {
                    return;
                }
                if (loading) {
                    return;
                }
                // Takes one command per run; an empty queue ends the chain.
                String js = sendJSList.poll();
                if (js == null) {
                    return;
                }
                Log.d(js);
                // Example: queueJS("setViewable(true)") is sent as
                // javascript:window.adstir_mraid_connector.setViewable(true); through loadJS.
                loadJS("javascript:window.adstir_mraid_connector." + js + ";");
                // Reposts itself so the next command goes as its own javascript: URL, repeating
                // until the queue is empty or a guard stops it.
                injectJS();
            }
        });
    }


    /** base.htmlをロードする。 */
    public void loadHtml(String baseUrl, String html){
        // Resets per-page state; the new queue discards commands left from the previous page, and
        // init stays false until the new page sends "init".
        mraid = false;
        loading = true;
        init = false;
        sendJSList = new LinkedBlockingQueue<String>();
        super.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF8", "");
    }
    /** 外部URLをロードする。 */
    @Override
    public void loadUrl(String url){

    	// Same reset as loadHtml, so a navigation started here, including the blank page in
    	// stop(), clears the queue and waits for a fresh "init".
    	mraid = false;
        loading = true;
        init = false;
        sendJSList = new LinkedBlockingQueue<String>();
        super.loadUrl(url);
    }
    /** JSをWebViewにロードする。 */
    public void loadJS(String js){
    	
        // Calls the superclass directly so javascript: URLs do not run the reset in the overridden
        // loadUrl; injectJS depends on this to keep the queue and flags intact.
        super.loadUrl(js);
    }

    /** WebViewクライアント */
    private static class WebViewClientAPI10 extends WebViewClient {
        /** WebView */
        protected final MraidWebView wv;
        public WebViewClientAPI10(MraidWebView wv) {


            this.wv = wv;
        }

        /*
         * ページ読み込み開始。
         * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks loading for every page start, including navigations the page starts itself, so
            // injectJS holds commands meanwhile.
            wv.loading = true;
        }
        /*
         * ページ読み込み完了。
         * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears loading and restarts draining for commands queued while the page loaded.
            wv.loading = false;
            Log.d("onPageFinished");
            wv.injectJS();
        }

        /*
         * ページ読み込み状態変化時。
         * 適宜リンククリックに変換する。
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
         * @param url {@inheritDoc}
         * @return {@inheritDoc}
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Routing: tel links open the dialer, mailto and sms links open a send intent, and
            // once useMraid has run other URLs load inside the WebView; before that every other
            // link leaves for an external browser and returns true so the WebView stays put.
            if (url == null) {
                return false;
            }
            try {
                if (url.startsWith("tel:")) {
                    wv.sendIntent(Intent.ACTION_DIAL, url, null);
                    return true;
                }
                if (url.startsWith("mailto:") || url.startsWith("sms:")) {
                    wv.sendIntent(Intent.ACTION_SENDTO, url, null);
                    return true;
                }
                if(wv.mraid){
                    return false;
                }
                wv.openBrowser(url);
                return true;
            }catch(Throwable t){
                Log.e(t);
            }
            return false;
        }
    }

    /** Honeycomb以降のWebViewクライアント */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static class WebViewClientAPI11 extends WebViewClientAPI10 {
        public WebViewClientAPI11(MraidWebView wv) {
            super(wv);
        }

        /*
         * Honeycomb以降向け。
         * mraid.jsをサーバーから取得したJSに差し替えて、
         * mraid.jsを適宜クライアントに対応させる。
         * @see android.webkit.WebViewClient#shouldInterceptRequest(android.webkit.WebView, java.lang.String)
         * @param url {@inheritDoc}
         * @return {@inheritDoc}
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            Log.d("shouldInterceptRequest" + url);

            // Matches any URL ending in "/mraid.js" whatever its host and serves the body fetched
            // from gerMraidJS instead, trying up to three times.
            if (url != null && url.endsWith("/mraid.js")) {
                WebResourceResponse res = null;
                // 最大3回まで取得を試みる
                for(int i=0; i<3 && res == null; i++){
                    try {
                        res = new WebResourceResponse("text/javascript", "utf-8", new URL(MraidWebView.gerMraidJS()).openConnection().getInputStream());
                    } catch (MalformedURLException e) {
                        Log.e(e);
                    } catch (IOException e) {
                        Log.e(e);
                    }
                }
                // A null response after three failed attempts lets the WebView perform the
                // original request.
                return res;
            }
            return super.shouldInterceptRequest(webView, url);
        }
    };



    /** WebkitChromeクライアント */
    private final WebChromeClient mWebChromeClient = new WebChromeClient(){
        /*
         * JSconsoleログはデバッグログに出力する。
         */
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            // Page console output goes to the debug log with its source and line.
            Log.d(message + " -- From line "
                    + lineNumber + " of "
                    + sourceID);
        }

        /*
         * JSアラートをフックする。
         */
        @Override
        public boolean onJsAlert(WebView webView, String url, final String mraidurl, JsResult result) {
            Log.d(mraidurl);
            // Only alerts starting with the bridge prefix are treated as commands; all others are
            // only logged.
            if(mraidurl.startsWith("adstir://")){

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Strips the prefix and parses JSON of the form
                        // {"function":"resize","parameters":["320","50"]}, which ends in
                        // resize(320,50); each parameter is read as a string.
                        String mraidjson = mraidurl.substring("adstir://".length());
                        JSONObject json;
                        try {
                            json = new JSONObject(mraidjson);
                            String command = json.getString("function");
                            JSONArray jsonarray = json.getJSONArray("parameters");
                            String[] parameters = new String[jsonarray.length()];
                            for(int i=0; i<jsonarray.length(); i++){
                                parameters[i] = jsonarray.getString(i);
                            }

                            if("init".equals(command)){
                                init();
                            }else if("useMraid".equals(command)){
                                useMraid();
                            }else if("resize".equals(command)){
                                int w = Integer.parseInt(parameters[0]);
                                int h = Integer.parseInt(parameters[1]);
                                resize(w,h);
                            }else if("openModalThisWebView".equals(command)){
                                int w = Integer.parseInt(parameters[0]);
                                int h = Integer.parseInt(parameters[1]);
                                openModalThisWebView(w,h);
                            }else if("openModalNewWebView".equals(command)){
                                int w = Integer.parseInt(parameters[0]);
                                int h = Integer.parseInt(parameters[1]);
                                // Only the exact string "1" requests the custom close button;
                                // anything else gives false.
                                boolean b = "1".equals(parameters[2]);
                                openModalNewWebView(w,h,b,parameters[3]);
                            }else if("openBrowser".equals(command)){
                                openBrowser(parameters[0]);
                            }else if("openVideo".equals(command)){
                                openVideo(parameters[0]);
                            }else if("closeWebView".equals(command)){
                                closeWebView();
                            }else if("reload".equals(command)){
                                reload(parameters[0]);
                            }

                        } catch (JSONException e) {
                            Log.e(e);
                        }catch (Exception e) {
                            Log.e(e);
                        }

                    }
                });
            }
            // Every alert is cancelled and true is returned, so the page never sees a native alert
            // dialog, bridge command or not.
            result.cancel();
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.d("onCreateWindow");
            try {
                // Without a WebViewTransport there is nothing to hand a new window to, so the
                // request is declined.
                if(resultMsg.obj == null || !(resultMsg.obj instanceof WebView.WebViewTransport)){
                    return false;
                }

                // The page receives a zero-size WebView as its new window; its first navigation is
                // stopped, torn down and opened in the external browser instead.
                final WebView iframeView = new WebView(activity);
                iframeView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            Log.d("onCreateWindow->shouldOverrideUrlLoading");
                            iframeView.stopLoading();
                            iframeView.setWebChromeClient(null);
                            iframeView.setWebViewClient(null);
                            MraidWebView.this.removeView(iframeView);
                            iframeView.destroy();
                            openBrowser(url);
                            return true;
                        } catch (Throwable t) {
                            Log.e(t);
                        }
                        return false;
                    }
                });
                iframeView.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 0, 0));

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(iframeView);
                // Delivers the new WebView to the page that asked for it.
                resultMsg.sendToTarget();
                return true;
            } catch (Throwable t) {
                Log.e(t);
            }
            return false;
        }


    };



    /** mraid.js起動済み */
    private boolean mraid = false;
    /** ロード中 */
    private boolean loading = false;
    /** mraid init済み */
    private boolean init = false;


    /** SUPPORT */
    public static final String[] SUPPORT = new String[]{
        /** MraidWebView.init() */"init",
        /** MraidWebView.useMraid() */"useMraid",
        /** MraidWebView.resize() */"resize",
        /** MraidWebView.openModalThisWebView() */"openModalThisWebView",
        /** MraidWebView.openModalNewWebView() */"openModalNewWebView",
        /** MraidWebView.openBrowser() */"openBrowser",
        /** MraidWebView.openVideo() */"openVideo",
        /** MraidWebView.closeWebView() */"closeWebView",
        /** MraidWebView.reload() */"reload"
    };

    /** mraid.js起動フラグ */
    private void useMraid(){
        // From now until the next load, shouldOverrideUrlLoading lets ordinary links navigate
        // inside the WebView.
        mraid = true;
    }

    /*
     * 各種WebView用の処理
     */
    /** インライン復帰用のWebView */
    private MraidWebView wv2;
    /** Activityへのフレーム */
    private Dialog dialog;
    /** inline1をサイズ変更する。inline2表示終了時サイズを戻す。
     * @param w インライン幅
     * @param h インライン高さ */
    private void resize(int w, int h){
        //サイズを変更
        size(w, h);
        //設置されたViewを再設置
        if(adstir != null){
            // Detaches from whatever parent holds this view, possibly the dialog's layout, and
            // adds it back to adstir; inline2 instances have a null adstir and skip this.
            ViewParent p = getParent();
            if(p != null && p instanceof ViewGroup){
                ((ViewGroup)p).removeView(this);
            }
            adstir.addView(this);
        }
        //wv2があれば削除
        if(wv2 != null){
            // Keeps a local reference so the field is cleared before destroy() runs on the removed
            // view.
            MraidWebView wv2 = this.wv2;
            ViewParent p = wv2.getParent();
            if(p != null && p instanceof ViewGroup){
                ((ViewGroup)p).removeView(wv2);
            }
            this.wv2 = null;
            wv2.destroy();
        }
        //ダイアログがあれば削除
        if(dialog != null){
            // returnApp fires before the dialog is dismissed, so the listener sees the dialog
            // still present.
            if(listener != null){
                listener.returnApp();
            }
            dialog.dismiss();
            dialog = null;
        }
    }

    /** ダイアログ表示中 */
    public boolean isDialog(){
        // True from either modal open until resize tears the dialog down.
        return dialog != null;
    }

    //同じActivityで表示
    @SuppressWarnings("deprecation")
    private static class MraidDialog extends Dialog {
        /**
         * Fullscreen dialog: layout1 fills the screen and the centered wrap-content layout2 holds
         * the web view, so it shows centered at the size set by size().
         */
        private final MraidWebView wv;
        private final FrameLayout layout1, layout2;
        private final Runnable backPressed;
        private final Activity activity;
        public MraidDialog(Activity activity, MraidWebView wv, Runnable backPressed) {
            super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            layout1 = new FrameLayout(activity);
            this.wv = wv;
            this.backPressed = backPressed;
            this.activity = activity;
            setContentView(layout1);
            layout2 = new FrameLayout(activity);
            layout2.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            layout1.addView(layout2);
            // A view can have only one parent, so the web view is removed from its current one
            // before being added to layout2.
            ViewParent p = this.wv.getParent();
            if(p != null && p instanceof ViewGroup){
                ((ViewGroup)p).removeView(this.wv);
            }
            layout2.addView(this.wv);

            setOwnerActivity(activity);
            // Locks orientation as soon as the dialog is built; the system calls onStart again
            // when shown, and the saved orientation is kept from the first call.
            onStart();
        }

        @Override
        protected void onStart() {
            lockOrientation();
        }

        @Override
        protected void onStop() {
            unlockOrientation();
        }

        @Override
        public void onBackPressed() {
            // The superclass handles back first, then the callback queues returnInline1WV() on the
            // inline1 view.
            super.onBackPressed();
            if(backPressed != null){
                backPressed.run();
            }
        }


        /** 現在の値 */
        private int orientation = -100;
        /** 画面回転モード固定 */
        private void lockOrientation(){
            // -100 marks "nothing saved"; only the first lock records the activity's requested
            // orientation, so repeated locks restore the right value later.
            if(orientation == -100){
                orientation = activity.getRequestedOrientation();
            }

            // From API 18 the orientation is simply locked; below that the current configuration
            // and display rotation are mapped to a fixed constant, for example portrait at
            // rotation 90 becomes reverse portrait.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }else{
                int conf = activity.getResources().getConfiguration().orientation;
                int disp = activity.getWindowManager().getDefaultDisplay().getRotation();
                if(conf == Configuration.ORIENTATION_LANDSCAPE && disp == Surface.ROTATION_0){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                if(conf == Configuration.ORIENTATION_LANDSCAPE && disp == Surface.ROTATION_180){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                if(conf == Configuration.ORIENTATION_PORTRAIT && disp == Surface.ROTATION_90){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                if(conf == Configuration.ORIENTATION_PORTRAIT && disp == Surface.ROTATION_270){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                if(conf == Configuration.ORIENTATION_PORTRAIT && disp == Surface.ROTATION_0){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                if(conf == Configuration.ORIENTATION_PORTRAIT && disp == Surface.ROTATION_180){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                if(conf == Configuration.ORIENTATION_LANDSCAPE && disp == Surface.ROTATION_90){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                if(conf == Configuration.ORIENTATION_LANDSCAPE && disp == Surface.ROTATION_270){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
        }

        /** 画面回転モード解除 */
        private void unlockOrientation(){
            // Restores the orientation saved by the first lock and resets the sentinel so the next
            // lock saves afresh.
            if(orientation != -100){
                activity.setRequestedOrientation(orientation);
            }
            orientation = -100;
        }
    }

    /** mraidInit。 */
    private void init(){
        // Setting init first lets the queued commands drain; ready(...) goes out before the
        // current visibility so the page is ready before any setViewable call.
        init = true;
        queueJS(readyString);
        if(shown){
            queueJS("setViewable(true)");
        }else{
            queueJS("setViewable(false)");
        }
        if(listener != null){
            listener.mraidInit();
        }
    }


    /** openModalThisWebView このWebViewをダイアログで表示する。
     * @param w 幅
     * @param h 高さ*/
    private void openModalThisWebView(int w, int h){
        // The dialog constructor moves this view into its layout; resizing afterwards applies to
        // the view in its new parent.
        dialog = new MraidDialog(activity, this, dialogListener);
        
        size(w, h);
        dialog.show();
        if(listener != null){
            listener.openModal();
        }

    	
    }

    /** 実効サイズ・端末サイズ変更を通知する。 */
    private BroadcastReceiver receiver;
    private final String readyString;

    /** 設定変更時に端末サイズを通知するレシーバーを登録する。 */
    private void registerReceiver(){
        // Unregisters any earlier receiver so repeated visible events never register it twice.
        if(receiver != null){
            activity.unregisterReceiver(receiver);
        }
        receiver = null;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(intent.getAction());
                // On a configuration change, such as rotation, the page gets the new device size
                // in dips through the queue.
                if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                	Display display = activity.getWindowManager().getDefaultDisplay();
                    queueJS("setDeviceWidth(" + pxDip(display.getWidth()) + ")");
                    queueJS("setDeviceHeight(" + pxDip(display.getHeight()) + ")");
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        activity.registerReceiver(receiver, filter);
    }
    private void unregisterReceiver(){
        if(receiver != null){
            activity.unregisterReceiver(receiver);
        }
        receiver = null;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The receiver lives only while the window is visible and is removed when hidden or
        // detached.
        if(visibility == View.VISIBLE){
            registerReceiver();
        } else {
            unregisterReceiver();
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before detaching so the activity holds no receiver for a detached view.
        unregisterReceiver();
        super.onDetachedFromWindow();
    }

    /** openModalNewWebView mraid.openModalNewWebViewする。
     * @param w 幅
     * @param h 高さ
     * @param button 閉じるボタン要否 */
    private void openModalNewWebView(int w, int h, boolean button, String url){
    	//WebViewを生成(inline2)
        wv2 = new MraidWebView(activity, null, Type.inline2, w, h, button);
        // The dialog hosts wv2; wv2's null adstir means its own resize never re-adds it inline,
        // and wv2Listener routes its events back to this view.
        dialog = new MraidDialog(activity, wv2, dialogListener);
        
        wv2.listener = wv2Listener;
        // loadUrl on wv2 gives it a fresh queue and flags before it is shown.
        wv2.loadUrl(url);
        wv2.size(w, h);
        dialog.show();
        if(listener != null){
            listener.openModal();
        }
    }
    /** WV2からのイベントをフックするリスナー */
    private final Listener wv2Listener = new Listener(){
        @Override
        public void mraidInit() {}
        @Override
        public void reload(String reloadparam) {}
        @Override
        public void openOther() {
            if(listener != null){
                listener.openOther();
            }
        }
        @Override
        public void openModal() {
            if(listener != null){
                listener.openModal();
            }
        }
        @Override
        public void returnApp() {
            queueJS("returnInline1WV()");
        }
    };

    /** ダイアログ戻るボタン */
    private final Runnable dialogListener = new Runnable() {
        @Override
        public void run() {
            // Runs after back is pressed in either dialog and tells the inline1 page to restore
            // itself.
            queueJS("returnInline1WV()");
        }
    };

    /** 端末へIntentを送信する。
     * @param uri URL
     * @param mime MIMEタイプ */
    private void sendIntent(final String action, final String uri, final String mime){
        // With no MIME type only the data URI is set, as for tel, mailto and sms; otherwise data
        // and type are set together.
        Intent intent = new Intent(action);
        if(mime == null){
            intent.setData(Uri.parse(uri));
        }else{
            intent.setDataAndType(Uri.parse(uri), mime);
        }
        // openOther fires only after startActivity returns; if no activity handles the intent it
        // throws and the listener is not called.
        activity.startActivity(intent);
        if(listener != null){
            listener.openOther();
        }
    }

    /** ブラウザへ遷移する。 */
    private void openBrowser(String url){
        // Uses a text/html type so a browser handles the URL.
        sendIntent(Intent.ACTION_VIEW, url, "text/html");
    }
    /** 動画へ遷移する。 */
    private void openVideo(String url){
        // Uses a video/mp4 type so a video player handles the URL.
        sendIntent(Intent.ACTION_VIEW, url, "video/mp4");
    }
    /** クローズボタンへの実装 */
    public void closeWebView(){
        // Resets this view through stop() and then tells the listener the app is in front again.
        stop();
        if(listener != null){
            listener.returnApp();
        }
    }
    
    /** リロードをリスナーへ通知する。 */
    public void reload(String reloadparam){
    	// Forwards the page's reload parameter to the listener unchanged; without a listener
    	// nothing happens.
    	if(listener != null){
    		listener.reload(reloadparam);
    	}
    }  

    /** 呼び出し元とのリンクリスナー */
    public Listener listener = null;
    /** WebViewとの接続 */
    public interface Listener {
        /** {@link MraidWebView#init()}時に実行される。 */
        public void mraidInit();
        /** {@link MraidWebView#openModalThisWebView(int, int)}や{@link MraidWebView#openModalNewWebView(int, int, boolean, String)}時に実行される。 */
        public void openModal();
        /** {@link MraidWebView#resize(int, int)}時やダイアログを閉じる時等、アプリに戻る時に実行される。 */
        public void returnApp();
        /** {@link MraidWebView#openBrowser(String)}、{@link MraidWebView#openVideo(String)}、{@link MraidWebView.WebViewClientAPI10#shouldOverrideUrlLoading(WebView, String)}の時に実行される。 */
        public void openOther();
        /** {@link MraidWebView#reload(String)}の時に実行される。 */
        public void reload(String reloadparam);
    }

	/**
	 * Stops the current page and loads a blank one, which through the loadUrl override also clears
	 * the queue and flags.
	 */
	public void stop() {
		
		stopLoading();
         
		loadUrl("about:blank");
		
		// Returns to the constructor's size; resize also reparents to adstir, destroys wv2 and
		// dismisses any dialog.
		resize(defaultW, defaultH);
		stopLoading();
    }
}
