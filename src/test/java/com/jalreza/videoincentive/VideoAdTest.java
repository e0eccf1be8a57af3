/*
 * Tests AdstirIncentivizedVideoAd under Robolectric, from a VAST-style JSON answer through to the
 * full-screen player. vast() and media() build the answer, and AdstirVideoParser turns it into an
 * AdstirVideo. load() caches the media from the local AdServer, and show() starts
 * AdstirFullscreenActivity, which open() builds from the host's next started intent. The tests
 * fire the ShadowVideoView's prepared, completion and error listeners by hand, then check the
 * listener events and which tracking URLs under T the server saw.
 */
package com.jalreza.videoincentive;

import static com.jalreza.TestSupport.find;
import static com.jalreza.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {
    /**
     * Prefix of all tracking URLs; asked() checks them by the path after trk.example/.
     */
    static final String T = "http://trk.example/";

    /** A VAST answer with one media, its tracking, and an HTML companion. */
    public static String vast(String media) {
        // The quartile events and the progress mark at offset 3 let the seek test check which
        // pings fire at which position.
        return "{\"crtv\":{\"imp\":[\"" + T + "imp\"],\"video\":{\"click\":\"http://lp.example/\",\"track\":{"
                + "\"start\":[\"" + T + "start\"],\"firstQuartile\":[\"" + T + "q1\"],\"midpoint\":[\"" + T + "mid\"],"
                + "\"thirdQuartile\":[\"" + T + "q3\"],\"complete\":[\"" + T + "end\"],\"pause\":[\"" + T + "pause\"],"
                + "\"resume\":[\"" + T + "resume\"],\"progress\":[{\"offset\":3,\"url\":\"" + T + "p3\"}]},"
                + "\"media\":[" + media + "]},\"card\":{\"type\":\"html\",\"html\":\"<p>end</p>\","
                + "\"track\":{\"creativeView\":[\"" + T + "cv\"]}}}}";
    }

    public static String media(String src, int w, int h) {
        // Progressive delivery and video/mp4 are what the parser accepts; the last test swaps in
        // streaming to get a rejection.
        return "{\"deliv\":\"progressive\",\"type\":\"video/mp4\",\"w\":" + w + ",\"h\":" + h + ",\"src\":\"" + src + "\"}";
    }

    private AdServer s;
    private Activity activity;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final AdstirIncentivizedVideoAdListener listener = new AdstirIncentivizedVideoAdListener() {
        public void onFetched(AdstirIncentivizedVideoAd ad) { events.add("fetched"); }
        public void onFetchedFailed(AdstirVideoIncentivizedError e) { events.add("fetchFailed:" + e); }
        public void onVideoStarted() { events.add("started"); }
        public void onVideoStartFailed(AdstirVideoIncentivizedError e) { events.add("startFailed:" + e); }
        public void onVideoCompleted() { events.add("completed"); }
        public void onShow() { events.add("show"); }
        public void onHide() { events.add("hide"); }
        public void onClose() { events.add("close"); }
        public void onIncentivized(boolean r) { events.add("incentivized:" + r); }
    };

    @Before
    public void setUp() throws Exception {
        s = AdServer.start();
        // A short body served as video/mp4 for the cache to fetch.
        s.answer("cdn.example/v.mp4", 200, new byte[] { 0, 0, 0, 8, 'f', 't', 'y', 'p' }, "video/mp4");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Cleared so that a file cached by an earlier test can't let a load skip the download.
        AdstirVideoCache.deleteAll(activity);
    }

    @After
    public void tearDown() {
        s.stop();
    }

    private boolean asked(String path) {
        return !s.requests("trk.example/" + path).isEmpty();
    }

    private AdstirIncentivizedVideoAd load(String src) throws Exception {
        AdstirIncentivizedVideoAd ad = new AdstirIncentivizedVideoAd(activity, "M1", 1);
        ad.setAdstirIncentivizedVideoAdListener(listener);
        // Parses a fresh 640x360 answer on each call.
        ad.load(AdstirVideoParser.parse(activity, vast(media(src, 640, 360))));
        return ad;
    }

    private ActivityController<AdstirFullscreenActivity> open(Activity host) {
        // show() only starts an intent; the activity is built here from that intent and taken
        // through setup.
        return Robolectric.buildActivity(AdstirFullscreenActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    @Test
    public void videoIsCachedPlayedTrackedAndReported() throws Exception {
        AdstirIncentivizedVideoAd ad = load("http://cdn.example/v.mp4");
        idleUntil(() -> events.contains("fetched"));
        assertTrue(AdstirVideoCache.isCached(activity, "http://cdn.example/v.mp4"));
        events.clear();
        AdstirVideo video = AdstirVideoParser.parse(activity, vast(media("http://cdn.example/v.mp4", 640, 360)));
        // Loading the same media again must come from the cache: the server still has only one
        // request for it.
        ad.load(video);
        idleUntil(() -> events.contains("fetched"));
        assertEquals(1, s.requests("cdn.example/v.mp4").size());
        events.clear();

        assertTrue(ad.show());
        ActivityController<AdstirFullscreenActivity> c = open(activity);
        View root = c.get().findViewById(android.R.id.content);
        VideoView view = find(root, VideoView.class);
        ShadowVideoView player = shadowOf(view);
        assertEquals(video.getMediaFile(), player.getVideoPath());
        TextView close = find(root, TextView.class);
        // The close control stays hidden while an unclosable video plays.
        assertEquals(View.GONE, close.getVisibility());

        // An 8 s duration puts the quartiles at 2, 4 and 6 s.
        player.setDuration(8000);
        player.getOnPreparedListener().onPrepared(null);
        idleUntil(() -> events.contains("started") && asked("imp") && asked("start"));
        // Seeking to 4 s passes the first quartile, the 3 s progress mark and the midpoint, but
        // not the third quartile at 6 s.
        view.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        idleUntil(() -> asked("q1") && asked("p3") && asked("mid"));
        assertFalse(asked("q3"));
        // Pausing and resuming the activity sends the pause and resume pings.
        c.pause().resume();
        idleUntil(() -> asked("pause") && asked("resume"));

        // Completion sends the remaining q3 and end pings, the companion card's creativeView ping,
        // and the reward.
        player.getOnCompletionListener().onCompletion(null);
        idleUntil(() -> events.contains("incentivized:true") && asked("q3") && asked("end") && asked("cv"));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        idleUntil(() -> events.contains("close"));
        // The pause and resume cycle adds a hide and a show between started and completed.
        assertEquals(List.of("show", "started", "hide", "show", "completed", "incentivized:true", "hide", "close"), events);

        events.clear();
        // An ad that was already shown can't be shown again: show returns false and reports
        // INTERNAL_ERROR.
        assertFalse(ad.show());
        assertEquals(List.of("startFailed:INTERNAL_ERROR"), events);
    }

    @Test
    public void closableVideoClosedBeforeItsEndIsNotIncentivized() throws Exception {
        AdstirIncentivizedVideoAd ad = load("http://cdn.example/v.mp4");
        // setClosable makes the close control work before the end of the video.
        ad.setClosable(true);
        idleUntil(() -> events.contains("fetched"));
        assertTrue(ad.show());
        ActivityController<AdstirFullscreenActivity> c = open(activity);
        View root = c.get().findViewById(android.R.id.content);
        shadowOf(find(root, VideoView.class)).getOnPreparedListener().onPrepared(null);
        find(root, TextView.class).performClick();
        c.pause().stop().destroy();
        idleUntil(() -> events.contains("close"));
        // No completed, and incentivized false, because the video was closed early.
        assertEquals(List.of("fetched", "show", "started", "hide", "incentivized:false", "close"), events);
    }

    @Test
    public void unplayableVideoRequestsItsErrorUrlsAndIsNotIncentivized() throws Exception {
        AdstirIncentivizedVideoAd ad = new AdstirIncentivizedVideoAd(activity, "M1", 1);
        ad.setAdstirIncentivizedVideoAdListener(listener);
        AdstirVideo video = AdstirVideoParser.parse(activity, vast(media("http://cdn.example/v.mp4", 640, 360)));
        // The error URL is set on the parsed video, under T so that asked("err") sees it.
        video.setErrorUrl(T + "err");
        ad.load(video);
        idleUntil(() -> events.contains("fetched"));
        assertTrue(ad.show());
        ActivityController<AdstirFullscreenActivity> c = open(activity);
        VideoView view = find(c.get().findViewById(android.R.id.content), VideoView.class);
        // The error listener returns true and finishes the activity.
        assertTrue(shadowOf(view).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        idleUntil(() -> events.contains("close") && asked("err"));
        assertFalse(asked("end"));
        // No started: the error came before prepared.
        assertEquals(List.of("fetched", "show", "hide", "incentivized:false", "close"), events);
    }

    @Test
    public void unfetchableMediaFailsWithNetworkError() throws Exception {
        AdstirIncentivizedVideoAd ad = load("http://cdn.example/v.mp4");
        idleUntil(() -> events.contains("fetched"));
        events.clear();
        // gone.mp4 has no answer on the server.
        ad.load(AdstirVideoParser.parse(activity, vast(media("http://cdn.example/gone.mp4", 640, 360))));
        idleUntil(() -> !events.isEmpty());
        assertEquals(List.of("fetchFailed:NETWORK_ERROR"), events);
        assertFalse(ad.show()); // the earlier video's cache doesn't stand for this one
    }

    @Test
    public void vastWithoutPlayableMediaIsRejected() {
        // The only media offered is streaming, so parse throws.
        assertThrows(AdstirVideoParserException.class, () -> AdstirVideoParser.parse(activity,
                vast(media("http://cdn.example/s", 640, 360).replace("progressive", "streaming"))));
    }
}
