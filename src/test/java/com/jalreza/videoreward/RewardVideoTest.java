/*
 * Drives a rewarded video ad for spot 2 from load to close under Robolectric, with every request
 * answered by a local AdServer and every listener callback logged as "name:spot". Loading makes
 * the bs and dist requests and downloads one media file, after which the reward currency and
 * amount are read back from the ad. The ad starts a fullscreen activity, which the test builds
 * itself from the started intent. It then fires the shadow VideoView's listeners, clicks the first
 * TextView and destroys the activity, checking the play tracking query and the exact callback
 * order.
 */
package com.jalreza.videoreward;

import static com.jalreza.TestSupport.find;
import static com.jalreza.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;
import com.jalreza.videoincentive.AdstirFullscreenActivity;
import com.jalreza.videoincentive.VideoAdTest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest {
    /**
     * Host and path only, with no scheme or query, because AdServer.requests(hostAndPath) matches
     * on that key; the query is read afterwards from the full URL it returns.
     */
    private static final String PLAY = "track.vendor.example/video/reward/play";
    private AdServer s;
    /**
     * Synchronized, so the callbacks' adds and idleUntil's polling reads each run under the list's
     * lock.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final AdstirVideoRewardListener listener = new AdstirVideoRewardListener() {
        public void onLoad(int spotNo) { events.add("load:" + spotNo); }
        public void onFailed(int spotNo) { events.add("failed:" + spotNo); }
        public void onStart(int spotNo) { events.add("start:" + spotNo); }
        public void onStartFailed(int spotNo) { events.add("startFailed:" + spotNo); }
        public void onFinished(int spotNo) { events.add("finished:" + spotNo); }
        public void onReward(int spotNo) { events.add("reward:" + spotNo); }
        public void onRewardCanceled(int spotNo) { events.add("rewardCanceled:" + spotNo); }
        public void onClose(int spotNo) { events.add("close:" + spotNo); }
    };

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void vrVideoLoadsPlaysAndRewards() throws Exception {
        s = AdServer.start();
        s.answer("api.vendor.example/video/reward/bs", 200, "{\"type\":\"vrm\",\"lid\":4}");
        // The default screen is portrait, so the tall media is the one nearest its aspect.
        String vast = VideoAdTest.vast(VideoAdTest.media("http://cdn.example/wide.mp4", 1280, 720) + ","
                + VideoAdTest.media("http://cdn.example/tall.mp4", 720, 1280));
        // vast.substring(1) drops the opening brace of the VAST JSON, so its fields join this
        // object after the reward fields; gid 5 and nid 7 here must come back in the play URL.
        s.answer("api.vendor.example/video/reward/dist", 200, "{\"gid\":5,\"nid\":7,\"rid\":\"r1\",\"trk\":\"t1\",\"spid\":9,"
                + "\"type\":\"vr\",\"reward\":{\"currency\":\"coin\",\"amount\":\"30\"}," + vast.substring(1));
        s.answer("cdn.example/tall.mp4", 200, new byte[] { 0, 0, 0, 8, 'f', 't', 'y', 'p' }, "video/mp4");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AdstirVideoReward.init(activity, "R1", new int[] { 2 });
        AdstirVideoReward ad = new AdstirVideoReward(activity, "R1", 2);
        ad.setAdstirVideoRewardListener(listener);
        ad.load();
        idleUntil(() -> events.contains("load:2"));
        assertEquals(1, s.requests("cdn.example/tall.mp4").size());
        assertTrue(s.requests("cdn.example/wide.mp4").isEmpty());
        assertEquals("coin", ad.getRewardCurrency());
        assertEquals("30", ad.getRewardAmount());

        ad.showRewardVideo();
        // Robolectric records the intent of startActivity without launching it, so the test builds
        // AdstirFullscreenActivity from that intent and sets it up itself.
        ActivityController<AdstirFullscreenActivity> c = Robolectric.buildActivity(AdstirFullscreenActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        View root = c.get().findViewById(android.R.id.content);
        ShadowVideoView player = shadowOf(find(root, VideoView.class));
        // The shadow VideoView plays nothing, so the test sets a 5000 ms duration and fires the
        // prepared listener by hand before waiting for start.
        player.setDuration(5000);
        player.getOnPreparedListener().onPrepared(null);
        idleUntil(() -> events.contains("start:2") && !s.requests(PLAY).isEmpty());
        Uri play = Uri.parse(s.requests(PLAY).get(0));
        assertEquals("5", play.getQueryParameter("gid"));
        assertEquals("7", play.getQueryParameter("nid"));

        player.getOnCompletionListener().onCompletion(null);
        find(root, TextView.class).performClick();
        c.pause().stop().destroy();
        idleUntil(() -> events.contains("close:2"));
        // reward follows finished and close comes last; a failed, startFailed or rewardCanceled
        // entry would break this comparison.
        assertEquals(List.of("load:2", "start:2", "finished:2", "reward:2", "close:2"), events);
    }
}
