/*
 * Turns an ad response JSON into an AdstirVideo holding impression URLs, a click URL, video
 * tracking events, one playable media file and an optional companion card with its own tracking.
 * parse first measures the screen through getAspect, then reads crtv, video, track, media and card
 * in that order. The org.json getters throw when a required key is missing or has the wrong type,
 * and that exception leaves parse. The helpers meet at media choice: the screen's height/width
 * ratio and each candidate's ratio are turned into scaled logarithms, and nearestAspect returns
 * the index of the media whose value lies closest.
 */
package com.jalreza.videoincentive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Display;

import com.jalreza.common.Log;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdstirVideoParser {

    // 画面比(対数)を整数へ変換する際の倍率
    private static final int MAGNIFY = 10000000;
    
    // キーの中から number に最も近い値を探し、対応する値(mediaのインデックス)を返す
	private static int nearestAspect(HashMap<Integer, Integer> aspects, int number) {
        // Copying the keys into a TreeSet lets floor and ceiling find the nearest key at or below
        // number and at or above it. Precondition: aspects is non-empty, which parse ensures; on
        // an empty map first() and last() would throw NoSuchElementException.
        TreeSet<Integer> sortedAspects = new TreeSet<Integer>();
        Set<Integer> keys = aspects.keySet();

        for (int n : keys) {
        	Log.d("Aspect: " + n);
            sortedAspects.add(Integer.valueOf(n));
        }
        Integer numberObject = Integer.valueOf(number);

        int floor = 0;
        int ceiling = 0;
        
        try {
        	// floor returns null when every key is above number, so unboxing throws
        	// NullPointerException and the catch falls back to the smallest key.
        	floor = sortedAspects.floor(numberObject).intValue();
        	Log.d("floor:" + floor);
        }
        catch (java.lang.NullPointerException e) {
        	floor = sortedAspects.first().intValue();
        }
		
        try {
        	// ceiling returns null when every key is below number, so the catch falls back to the
        	// largest key.
        	ceiling = sortedAspects.ceiling(numberObject).intValue();
        }
        catch (java.lang.NullPointerException e) {
        	ceiling = sortedAspects.last().intValue();
        }

        // Ties go to floor; e.g. keys 0 and 200 with number 100 give 0. With keys -5753641
        // (1280x720) and 5753641 (720x1280) and a portrait screen near 5753641, the portrait entry
        // wins.
        int nearestAspect = (Math.abs(floor - number) <= Math.abs(ceiling
                - number)) ? floor : ceiling;
        
        Log.d("nearestAspect: " + nearestAspect);

        // The value stored with the chosen key is an index into the media array.
        return aspects.get(nearestAspect);
    }

    
	@SuppressLint("UseSparseArrays")
	public static AdstirVideo parse(Activity activity, String json) throws Exception {
        // 画面比を整数へ変換
        int aspect =(int)(getAspect(activity) * MAGNIFY);
        AdstirVideo v = new AdstirVideo();

        // getJSONObject throws JSONException when the key is absent or not an object, so crtv,
        // video and media are effectively required.
        JSONObject root = new JSONObject(json);
        JSONObject crtv = root.getJSONObject("crtv");
        
        // Impression URLを取得
        if(crtv.has("imp")){
            JSONArray imps = crtv.getJSONArray("imp");
            if(imps!=null && imps.length()>0){
                for(int i=0; i<imps.length(); i++){
                    v.addImplessionUrl(imps.getString(i));
                    Log.d("Impression Url = " + imps.getString(i));
                }
            }
        }
        
        JSONObject video = crtv.getJSONObject("video");
        if (video == null) {
            Log.d("Invalid JSON. No Video.");
            throw new AdstirVideoParserException();
        }
        // click URL(省略可能)
        if(video.has("click")){
            String click = video.getString("click");
            if (click != null) {
                v.setClick(click);
            }
        }

        // video のイベントトラッキングの設定
        JSONObject track = video.getJSONObject("track");
        if (track != null) {
            AdstirMediaEventList events = new AdstirMediaEventList();

            // Each simple event follows one pattern: one AdstirMediaEvent per present key carrying
            // all of that array's URLs, added even when the array is empty.
            if(track.has("start")){
                JSONArray start = track.getJSONArray("start");
                if (start != null) {
                    AdstirMediaEvent event = new AdstirMediaEvent();
                    event.setName(MediaTrackEvent.START);
                    for (int i = 0; i < start.length(); i++) {
                        event.addUrl(start.getString(i));
                        Log.d("Tracking START = "+ start.getString(i));
                    }
                    events.add(event);
                }
            }
            
            if(track.has("firstQuartile")){
                JSONArray firstQuartile = track.getJSONArray("firstQuartile");
                if (firstQuartile != null) {
                    AdstirMediaEvent event = new AdstirMediaEvent();
                    event.setName(MediaTrackEvent.FIRST_QUARTILE);
                    for (int i = 0; i < firstQuartile.length(); i++) {
                        event.addUrl(firstQuartile.getString(i));
                        Log.d("Tracking FIRST_QUARTILE = "+ firstQuartile.getString(i));
                    }
                    events.add(event);
                }
            }
            
            if(track.has("midpoint")){
                JSONArray midpoint = track.getJSONArray("midpoint");
                if (midpoint != null) {
                    AdstirMediaEvent event = new AdstirMediaEvent();
                    event.setName(MediaTrackEvent.MID_POINT);
                    for (int i = 0; i < midpoint.length(); i++) {
                        event.addUrl(midpoint.getString(i));
                        Log.d("Tracking MID_POINT = "+ midpoint.getString(i));
                    }
                    events.add(event);
                }
            }

            if(track.has("thirdQuartile")){
                JSONArray thirdQuartile = track.getJSONArray("thirdQuartile");
                if (thirdQuartile != null) {
                    AdstirMediaEvent event = new AdstirMediaEvent();
                    event.setName(MediaTrackEvent.THIRD_QUARTILE);
                    for (int i = 0; i < thirdQuartile.length(); i++) {
                        event.addUrl(thirdQuartile.getString(i));
                        Log.d("Tracking THIRD_QUARTILE = "+ thirdQuartile.getString(i));
                    }
                    events.add(event);
                }
            }

            if(track.has("complete")){
                JSONArray complete = track.getJSONArray("complete");
                if (complete != null) {
                    AdstirMediaEvent event = new AdstirMediaEvent();
                    event.setName(MediaTrackEvent.COMPLETED);
                    for (int i = 0; i < complete.length(); i++) {
                        event.addUrl(complete.getString(i));
                        Log.d("Tracking COMPLETED = "+ complete.getString(i));
                    }
                    events.add(event);
                }
            }

            if(track.has("mute")){
                JSONArray mute = track.getJSONArray("mute");
                if (mute != null) {
                    AdstirMediaEvent event = new AdstirMediaEvent();
                    event.setName(MediaTrackEvent.MUTED);
                    for (int i = 0; i < mute.length(); i++) {
                        event.addUrl(mute.getString(i));
                        Log.d("Tracking MUTED = "+ mute.getString(i));
                    }
                    events.add(event);
                }
            }

            if(track.has("unmute")){
                JSONArray unmute = track.getJSONArray("unmute");
                if (unmute != null) {
                    AdstirMediaEvent event = new AdstirMediaEvent();
                    event.setName(MediaTrackEvent.UNMUTED);
                    for (int i = 0; i < unmute.length(); i++) {
                        event.addUrl(unmute.getString(i));
                        Log.d("Tracking UNMUTED = "+ unmute.getString(i));
                    }
                    events.add(event);
                }
            }

            if(track.has("pause")){
                JSONArray pause = track.getJSONArray("pause");
                if (pause != null) {
                    AdstirMediaEvent event = new AdstirMediaEvent();
                    event.setName(MediaTrackEvent.PAUSE);
                    for (int i = 0; i < pause.length(); i++) {
                        event.addUrl(pause.getString(i));
                        Log.d("Tracking PAUSE = "+ pause.getString(i));
                    }
                    events.add(event);
                }
            }

            if(track.has("resume")){
                JSONArray resume = track.getJSONArray("resume");
                if (resume != null) {
                    AdstirMediaEvent event = new AdstirMediaEvent();
                    event.setName(MediaTrackEvent.RESUME);
                    for (int i = 0; i < resume.length(); i++) {
                        event.addUrl(resume.getString(i));
                        Log.d("Tracking RESUME = "+ resume.getString(i));
                    }
                    events.add(event);
                }
            }

            // Unlike the other events, every progress element becomes its own event with a single
            // URL and an offset param, so three entries give three events.
            if(track.has("progress")){
                JSONArray progress = track.getJSONArray("progress");
                if (progress != null && progress.length() > 0) {
                    for (int i = 0; i < progress.length(); i++) {
                        AdstirMediaEvent event = new AdstirMediaEvent();
                        JSONObject item = progress.getJSONObject(i);
                        HashMap<Object, Object> params = new HashMap<Object, Object>();
                        int offset = item.getInt("offset");
                        // One negative offset aborts the whole parse, not just this entry.
                        if (offset < 0) {
                            Log.d("Invalid Offset.");
                            throw new AdstirVideoParserException();
                        }
                        params.put("offset", offset);
                        event.setName(MediaTrackEvent.PROGRESS);
                        event.addUrl(item.getString("url"));
                        event.setParams(params);
                        Log.d("Tracking PROGRESS = "+ item.getString("url"));
                        Log.d("offset = "+ item.getInt("offset"));
                        events.add(event);
                    }
                }
            }

            v.setMediaEvents(events);
        }

        // media(必須項目)
        JSONArray media = video.getJSONArray("media");
        if (media == null) {
            Log.d("Invalid JSON. No Media.");
            throw new AdstirVideoParserException();
        }
        
        // スクリーンアスペクトに最も近い縦横比のビデオURLを選択
        HashMap<Integer,Integer> aspects = new HashMap<Integer,Integer>();

        for (int i = 0; i < media.length(); i++) {
            // All five fields are read before filtering, so an item lacking any of them throws
            // even if the filter would have rejected it.
            JSONObject item = media.getJSONObject(i);
            String deliv = item.getString("deliv");
            String src = item.getString("src");
            String type = item.getString("type");
            int w = item.getInt("w");
            int h = item.getInt("h");

            // 必要な条件が合致したものを集計
            if (deliv != null && deliv.equals("progressive") && src != null
                    && type != null && type.equals("video/mp4") && w > 0 && w < 5000
                    && h > 0 && h < 5000) {
                // e.g. w=1280, h=720: 720/1280 = 0.5625, log ≈ -0.5753641, key ≈ -5753641.
                aspects.put((int) (Math.log((float) h / w) * MAGNIFY), i);
                Log.d("aspect w:" + w + ", h:" + h);
            }
        }

        // With no candidate left there is nothing playable, so parse fails instead of choosing a
        // default.
        if(aspects.size() == 0){
            Log.d("Playable media doesn't exists.");
            throw new AdstirVideoParserException();
        }
        
        int index = nearestAspect(aspects, aspect);

        // The returned index points into the original media array, so src, w and h all come from
        // the chosen entry.
        JSONObject item = media.getJSONObject(index);
        v.setMediaUrl(item.getString("src"));
        v.setWidth(item.getInt("w"));
        v.setHeight(item.getInt("h"));
        Log.d("Media Url = " + item.getString("src"));

        // card
        if (crtv.has("card")) {
            // card is optional, but once it is present it must be an object.
            JSONObject card = crtv.getJSONObject("card");
            if (card == null) {
                Log.d("Invalid JSON. No Card.");
                throw new AdstirVideoParserException();
            }

            // Companion
            String type = card.getString("type");
            if (type != null) {
                // iframe
                if (type.equals("iframe")) {
                    String src = card.getString("src");
                    v.setCompanionUrl(src);
                    Log.d("Iframe = " + src);
                } 
                // html
                else if (type.equals("html")) {
                    String html = card.getString("html");
                    v.setCompanionHTML(html);
                    Log.d("CompanionHTML = " + html);
                }
            }

            // card のイベントトラッキングの設定
            if (card.has("track")) {
                JSONObject cardTrack = card.getJSONObject("track");
                if (cardTrack != null) {
                    AdstirCardEventList events = new AdstirCardEventList();

                    // CLICK(省略可)
                    if(cardTrack.has("click")){
                        JSONArray click = cardTrack.getJSONArray("click");
                        if (click != null) {
                            AdstirCardEvent event = new AdstirCardEvent();
                            event.setName(CardTrackEvent.CLICK);
                            for (int i = 0; i < click.length(); i++) {
                                event.addUrl(click.getString(i));
                                Log.d("Tracking CLICK = "+ click.getString(i));
                            }
                            events.add(event);
                        }
                    }

                    if(cardTrack.has("creativeView")){
                        JSONArray creativeView = cardTrack.getJSONArray("creativeView");
                        if (creativeView != null) {
                            AdstirCardEvent event = new AdstirCardEvent();
                            event.setName(CardTrackEvent.CREATIVE_VIEW);
                            for (int i = 0; i < creativeView.length(); i++) {
                                event.addUrl(creativeView.getString(i));
                                Log.d("Tracking CREATIVE_VIEW = "+ creativeView.getString(i));
                            }
                            events.add(event);
                        }
                    }

                    v.setCardEvents(events);
                }
            }
        }

        return v;
    }

	/**
	 * 画面の縦横比の対数を取得
	 * @param activity
	 * @return
	 */
    @SuppressWarnings("deprecation")
	private static double getAspect(Activity activity){
        // Returns the natural log of height/width for the default display in its current
        // orientation; e.g. 1080x1920 gives ≈ 0.575 and 1920x1080 gives ≈ -0.575. The platform
        // marks Display.getWidth and getHeight as deprecated, which is why the warning is
        // suppressed.
        double aspect = 0;
        
        Display display = activity.getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        aspect = Math.log((float)screenHeight / screenWidth);
        Log.d("screenWidth: " + screenWidth);
        Log.d("screenHeight: " + screenHeight);
        Log.d("Screen Aspect: " + aspect);

        return aspect;
    }
    
}
