/*
 * Drives mediated interstitial and reward-video ads end to end under Robolectric against a local
 * AdServer. Each test answers the init and dist endpoints with JSON that init() and dist() build
 * from the INSTL and VRM tables. It then loads and shows ads and checks the words the listener
 * appended to events and the requests the server recorded. Reward callbacks pass through a store
 * file in the activity's files dir, read by stored(). tearDown resets the static user ids and SDK
 * flags because they outlive a test. Work runs on other threads, so tests poll with idleUntil
 * instead of sleeping.
 */
package com.jalreza.interstitial.mediationadapter;

import static com.jalreza.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adserver.AdServer;
import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.ViewGroup;
import com.applovin.sdk.AppLovinSdk;
import com.jalreza.interstitial.AdstirInterstitial;
import com.jalreza.videoreward.AdstirVideoReward;
import com.jalreza.videoreward.AdstirVideoRewardListener;
import com.vungle.publisher.VunglePub;
import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.maio.sdk.android.MaioAds;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Mediated interstitials and reward videos through the network stand-ins and the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class MediationAdapterTest {
    // name, spot, params: the same params in the init config and in the dist answer's "med".
    private static final String[][] INSTL = { { "AppLovin", "11", "\"sdkKey\":\"alk\"" },
            { "IMobile", "12", "\"apiKey\":\"ik\",\"publisherId\":\"ip\",\"mediaId\":\"im\",\"spotId\":\"is\"" },
            { "Nend", "13", "\"apiKey\":\"nk\",\"spotID\":\"31\"" },
            { "Vungle", "14", "\"vungleAppId\":\"va\",\"placement\":\"vp\"" } };
    /**
     * Reward-video networks in the same name, spot and params shape. Spot 9 reuses AppLovin with
     * an empty sdkKey; the retry test loads it as a network that fails, so the per-network reward
     * loop skips it.
     */
    private static final String[][] VRM = { { "AdColony", "1", "\"appID\":\"aa\",\"zoneID\":\"az\"" },
            { "AppLovin", "2", "\"sdkKey\":\"alk\"" }, { "Maio", "3", "\"MediaID\":\"mm\",\"ZoneID\":\"mz\"" },
            { "UnityAds", "4", "\"gameID\":\"ug\",\"zoneID\":\"uz\"" },
            { "Vungle", "5", "\"vungleAppId\":\"va\",\"placement\":\"vp\"" }, { "AppLovin", "9", "\"sdkKey\":\"\"" } };
    /**
     * Host and path prefix of the tracking pings. The interstitial test appends play or clk plus
     * the ids query, and the store test builds its URL strings under it.
     */
    private static final String TRACK = "tr.vendor.example/video/reward/";
    /**
     * Dist endpoint of reward video. Tests answer it before each load and count its requests.
     */
    private static final String VR_AD = "api.vendor.example/video/reward/dist";

    private AdServer s;
    private Activity activity;
    /**
     * Unique per test through nanoTime, so a user id seen in a request or in
     * AdapterBase.mediaUserId can only come from this run.
     */
    private final String user = "user" + System.nanoTime();
    /**
     * Synchronized so callbacks arriving off the test thread and the polling test thread can share
     * it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final AdstirVideoRewardListener listener = listener(events);

    /**
     * Builds a listener that appends one fixed word per callback to the given list, so tests
     * assert on membership and order. The spot argument is ignored, which is why the
     * reward-routing test gives each ad its own list.
     */
    private static AdstirVideoRewardListener listener(List<String> events) {
        return new AdstirVideoRewardListener() {
            public void onLoad(int spot) { events.add("load"); }
            public void onFailed(int spot) { events.add("failed"); }
            public void onClose(int spot) { events.add("close"); }
            public void onStart(int spot) { events.add("start"); }
            public void onStartFailed(int spot) { events.add("startFailed"); }
            public void onFinished(int spot) { events.add("finished"); }
            public void onReward(int spot) { events.add("reward"); }
            public void onRewardCanceled(int spot) { events.add("canceled"); }
        };
    }

    @Before
    public void setUp() throws Exception {
        s = AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers zone mz under media mm, the ids passed by the Maio entry of VRM.
        MaioAds.zones.put("mm", new String[] { "mz" });
    }

    @After
    public void tearDown() {
        s.stop();
        AdstirInterstitial.setMediaUserID(null);
        AdstirVideoReward.setMediaUserID(null);
        // The SDK classes' flags are static and shared by every test in the run, so each one is
        // reset here. Otherwise a test that set clicks, skips, rejection or offline mode would
        // leak it into the next.
        AppLovinSdk.clickView = ImobileSdkAd.clickView = VunglePub.clickView = false;
        AppLovinSdk.rejectReward = ImobileSdkAd.offline = false;
        com.jirbo.adcolony.AdColony.skipView = AppLovinSdk.skipView = MaioAds.skipView = false;
        com.unity3d.ads.android.UnityAds.skipView = VunglePub.skipView = false;
    }

    /**
     * Builds the init answer: the type, lid 4, and one config entry per network with its class,
     * its single spot and its params. The separator check looks at the last char: right after the
     * opening bracket no comma is added, so two nets give [{...},{...}].
     */
    private static String init(String type, String[][] nets) {
        StringBuilder b = new StringBuilder("{\"type\":\"" + type + "\",\"lid\":4,\"config\":[");
        for (String[] n : nets) {
            b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append("{\"class\":\"").append(n[0])
                    .append("\",\"spots\":[{\"spot\":").append(n[1]).append(",\"params\":{").append(n[2]).append("}}]}");
        }
        return b.append("]}").toString();
    }

    /**
     * Builds a dist answer by joining the row's spot number into every id. For the Nend row (spot
     * 13) this gives gid 130, nid 13, rid r13, trk t13 and spid 713, plus a reward of 5 coin and
     * the row's class and params under med.
     */
    private static String dist(String[] n) {
        return "{\"gid\":" + n[1] + "0,\"nid\":" + n[1] + ",\"rid\":\"r" + n[1] + "\",\"trk\":\"t" + n[1]
                + "\",\"spid\":7" + n[1] + ",\"reward\":{\"currency\":\"coin\",\"amount\":\"5\"},\"med\":{\"class\":\""
                + n[0] + "\",\"params\":{" + n[2] + "}}}";
    }

    /** Inits the reward video with the VRM config; waits until the adapters' static inits ran (they take the user id). */
    private void initVideoReward() throws Exception {
        s.answer("api.vendor.example/video/reward/bs", 200, init("vrm", VRM));
        AdstirVideoReward.setMediaUserID(user);
        // The spot list matches all six VRM rows, spot 9 included.
        AdstirVideoReward.init(activity, "MV", new int[] { 1, 2, 3, 4, 5, 9 });
        idleUntil(1500, () -> user.equals(AdapterBase.mediaUserId));
    }

    /** The stored reward callbacks, "" when there is no file. */
    private String stored() {
        try {
            // Reads the whole store as UTF-8. A missing file throws and yields "", so callers
            // can't tell a missing store from an empty one.
            return new String(Files.readAllBytes(new File(activity.getFilesDir(), "adstir_reward_store_url.dat").toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** The host and path of the adapter's reward callback URL. */
    private static String callbackPath(String name) throws Exception {
        // Asks AdapterFactory for the adapter class named after the network in AdapterBase's
        // package, with type vrm. It keeps only host and path, the key that AdServer.answer and
        // requests take.
        Uri u = Uri.parse(AdapterFactory.getAdapter(AdapterBase.class.getPackage().getName() + "." + name, "vrm")
                .getRewardedVideoCallbackUrl());
        return u.getHost() + u.getPath();
    }

    @Test
    public void mediatedInterstitialsLoadShowPingAndClose() throws Exception {
        s.answer("ad.vendor.example/video/instl/init", 200, init("instl", INSTL));
        AdstirInterstitial.setMediaUserID(user);
        AdstirInterstitial.init(activity, "MI", new int[] { 11, 12, 13, 14 });
        idleUntil(1500, () -> user.equals(AdapterBase.mediaUserId));
        // Vungle's callback is answered ok, so any call an interstitial view made to it would be
        // recorded and caught by the check at the end.
        String vungle = callbackPath("Vungle");
        s.answer(vungle, 200, "ok");
        for (String[] n : INSTL) {
            // One ad object per network serves both passes, so the click pass loads the same ad
            // again after it was shown.
            AdstirInterstitial ad = new AdstirInterstitial(activity, "MI", Integer.parseInt(n[1]));
            ad.setAdstirInterstitialListener(listener);
            // The query the ping must carry, built from the dist ids; for Nend it is
            // ?gid=130&nid=13&rid=r13&trk=t13.
            String ids = "?gid=" + n[1] + "0&nid=" + n[1] + "&rid=r" + n[1] + "&trk=t" + n[1];
            for (boolean click : new boolean[] { false, true }) {
                events.clear();
                // Sets the click flag on the AppLovinSdk, ImobileSdkAd and VunglePub classes. Nend
                // has no flag, so its dialog is clicked or dismissed by hand below.
                AppLovinSdk.clickView = ImobileSdkAd.clickView = VunglePub.clickView = click;
                s.answer("ad.vendor.example/video/instl/dist", 200, dist(n));
                ad.load();
                idleUntil(1500, () -> events.contains("load"));
                ad.show();
                if (n[0].equals("Nend")) {
                    Dialog d = ShadowDialog.getLatestDialog();
                    if (click) {
                        ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0).performClick();
                    } else {
                        d.dismiss();
                    }
                }
                // Expected ping: clk on the click pass and play on the view pass, followed by the
                // ids query.
                String ping = "http://" + TRACK + (click ? "clk" : "play") + ids;
                // The view pass also waits for close; the click pass waits only for its ping.
                idleUntil(1500, () -> s.requests().contains(ping) && (click || events.contains("close")));
                assertTrue(n[0] + events, events.contains("start"));
                // requests() keeps every earlier request, but the play and clk URLs differ, so
                // each is counted exactly once in its own pass.
                assertEquals(n[0], 1, Collections.frequency(s.requests(), ping));
            }
        }
        // an interstitial earns no reward: Vungle's views, watched to the end, call no reward callback
        idleUntil(1500, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.toString(t.getStackTrace()).contains(AdapterBase.class.getName() + "$")));
        assertEquals(List.of(), s.requests(vungle));
    }

    @Test
    public void mediatedRewardVideosRewardFullViewsOnly() throws Exception {
        initVideoReward();
        for (String[] n : VRM) {
            // Spot 9 is the failing AppLovin entry and has a test of its own.
            if (n[1].equals("9")) { continue; }
            String path = callbackPath(n[0]);
            // With an ok answer the full view's callback succeeds, so it should leave the store,
            // as checked below.
            s.answer(path, 200, "ok");
            AdstirVideoReward r = new AdstirVideoReward(activity, "MV", Integer.parseInt(n[1]));
            r.setAdstirVideoRewardListener(listener);
            for (boolean skip : new boolean[] { false, true }) {
                events.clear();
                // The skip flag is set on all five SDK classes at once; only the flag of the
                // current network has any effect.
                com.jirbo.adcolony.AdColony.skipView = AppLovinSdk.skipView = MaioAds.skipView = skip;
                com.unity3d.ads.android.UnityAds.skipView = VunglePub.skipView = skip;
                s.answer(VR_AD, 200, dist(n));
                r.load();
                idleUntil(1500, () -> events.contains("load"));
                r.showRewardVideo();
                idleUntil(1500, () -> events.contains("close"));
                assertTrue(n[0] + events, events.containsAll(List.of("start", "finished")));
                // A full view must bring reward and no canceled, and a skipped one the reverse.
                assertEquals(n[0] + events, !skip, events.contains("reward"));
                assertEquals(n[0] + events, skip, events.contains("canceled"));
                if (skip) { // no new callback: every request is the full view's one
                    // requests(path) still holds the full view's callback, possibly sent more than
                    // once. All of them being one URL shows that the skip sent none.
                    assertEquals(n[0], 1, new HashSet<String>(s.requests(path)).size());
                    continue;
                }
                idleUntil(1500, () -> !s.requests(path).isEmpty());
                Uri u = Uri.parse(s.requests(path).get(0));
                // Waits until the acknowledged callback's rwd_id has left the store file.
                idleUntil(1500, () -> !stored().contains(u.getQueryParameter("rwd_id")));
                assertEquals("7" + n[1], u.getQueryParameter("spid"));
                assertEquals(n[1], u.getQueryParameter("nid"));
                assertEquals(user, u.getQueryParameter("user"));
                // The seed is spid, nid, rwd_id, currency, amount and user joined; for AppLovin on
                // spot 2 that is 722, then the rwd_id, then coin5 and the user.
                String seed = "7" + n[1] + n[1] + u.getQueryParameter("rwd_id") + "coin" + "5" + user;
                // Lower-case hex of the SHA-1, left-padded to 40 digits because BigInteger drops
                // leading zeros.
                String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(seed.getBytes("UTF-8"))));
                assertEquals(n[0], sha1, u.getQueryParameter("validation"));
            }
        }
    }

    @Test
    public void failedNetworkLoadIsRetriedThenReported() throws Exception {
        initVideoReward();
        // VRM[5] is AppLovin with an empty sdkKey, the entry whose load fails.
        s.answer(VR_AD, 200, dist(VRM[5]));
        AdstirVideoReward r = new AdstirVideoReward(activity, "MV", 9);
        r.setAdstirVideoRewardListener(listener);
        r.load();
        idleUntil(1500, () -> events.contains("failed"));
        // Only failed is heard: the retries raise no event of their own.
        assertEquals(List.of("failed"), events);
        // The dist endpoint is asked 11 times in all before failed is reported.
        assertEquals(11, s.requests(VR_AD).size());
    }

    @Test
    public void unansweredRewardCallbackIsStoredAndSentByNextLoad() throws Exception {
        initVideoReward();
        // The callback path stays unanswered for now, so the reward callback fails and is kept in
        // the store.
        String path = callbackPath("AppLovin");
        AdstirVideoReward r = new AdstirVideoReward(activity, "MV", 2);
        r.setAdstirVideoRewardListener(listener);
        s.answer(VR_AD, 200, dist(VRM[1]));
        r.load();
        idleUntil(1500, () -> events.contains("load"));
        r.showRewardVideo();
        idleUntil(1500, () -> events.contains("reward") && !s.requests(path).isEmpty());
        String url = s.requests(path).get(0);
        // The rwd_id showing up in the store proves the failed callback was kept for a later try.
        idleUntil(1500, () -> stored().contains(Uri.parse(url).getQueryParameter("rwd_id")));

        // Once the path is answered, the next load must resend the stored URL and empty the store.
        s.answer(path, 200, "ok");
        // Counts the earlier tries so the wait below needs a new request.
        int asked = s.requests(path).size();
        r.load();
        idleUntil(1500, () -> s.requests(path).size() > asked && stored().isEmpty());
        // The view's own thread waits a minute between its tries: wake it, so that it ends now.
        idleUntil(1500, () -> {
            // Interrupts every thread running an AdapterBase inner class and returns true only
            // when none is left. This way no late retry adds a request after the assertion.
            boolean none = true;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (Arrays.toString(t.getStackTrace()).contains(AdapterBase.class.getName() + "$")) { t.interrupt(); none = false; }
            }
            return none;
        });
        // The deduplicated requests are a single URL: the resend after load was the same callback,
        // not a new one.
        assertEquals(List.of(url), new ArrayList<String>(new HashSet<String>(s.requests(path))));
    }

    @Test
    public void instlSpotLoadsWithItsOwnKeyAndAgainAfterAFailedLoad() throws Exception {
        // Spot 15 is a second Nend entry with an empty apiKey, listed after spot 13 so that it is
        // read later in the config.
        String[][] nets = { INSTL[0], INSTL[1], INSTL[2], { "Nend", "15", "\"apiKey\":\"\",\"spotID\":\"32\"" } };
        s.answer("ad.vendor.example/video/instl/init", 200, init("instl", nets));
        AdstirInterstitial.setMediaUserID(user);
        AdstirInterstitial.init(activity, "MI", new int[] { 11, 12, 13, 15 });
        idleUntil(1500, () -> user.equals(AdapterBase.mediaUserId));
        // nend: spot 13 loads with its own key, not with the empty one of spot 15 read after it
        AdstirInterstitial nend = new AdstirInterstitial(activity, "MI", 13);
        nend.setAdstirInterstitialListener(listener);
        s.answer("ad.vendor.example/video/instl/dist", 200, dist(INSTL[2]));
        nend.load();
        idleUntil(1500, () -> !events.isEmpty());
        // Exactly one load event and no failed, so spot 13 kept its own key.
        assertEquals(List.of("load"), events);
        // i-mobile: loads that failed off line don't keep the next one from loading
        events.clear();
        AdstirInterstitial imobile = new AdstirInterstitial(activity, "MI", 12);
        imobile.setAdstirInterstitialListener(listener);
        s.answer("ad.vendor.example/video/instl/dist", 200, dist(INSTL[1]));
        // ImobileSdkAd.offline makes the i-mobile load fail.
        ImobileSdkAd.offline = true;
        imobile.load();
        idleUntil(1500, () -> events.contains("failed"));
        events.clear();
        ImobileSdkAd.offline = false;
        imobile.load();
        idleUntil(1500, () -> !events.isEmpty());
        // After the failed load, the next load succeeds with load as its only event.
        assertEquals(List.of("load"), events);
    }

    @Test
    public void rewardGoesToTheShowingAdapterForItsOwnVerifiedView() throws Exception {
        initVideoReward();
        // Both the AdColony and AppLovin callbacks answer ok, so rewards are confirmed.
        s.answer(callbackPath("AdColony"), 200, "ok");
        String path = callbackPath("AppLovin");
        s.answer(path, 200, "ok");
        // AdColony: the earlier of two loaded ads is shown, and its own listener hears the reward
        List<String> later = Collections.synchronizedList(new ArrayList<String>());
        AdstirVideoReward first = new AdstirVideoReward(activity, "MV", 1);
        // Two ads share spot 1. The second reports into its own list, so the test can tell which
        // ad's listener heard the reward.
        AdstirVideoReward second = new AdstirVideoReward(activity, "MV", 1);
        first.setAdstirVideoRewardListener(listener);
        second.setAdstirVideoRewardListener(listener(later));
        s.answer(VR_AD, 200, dist(VRM[0]));
        first.load();
        idleUntil(1500, () -> events.contains("load"));
        second.load();
        idleUntil(1500, () -> later.contains("load"));
        first.showRewardVideo();
        idleUntil(1500, () -> events.contains("close"));
        assertTrue(events.toString(), events.contains("reward"));
        // The second ad was loaded but never shown, so it heard nothing beyond its load.
        assertEquals(List.of("load"), later);
        // AppLovin: with no user in memory the reward info file is read; one without currency,
        // amount or user still calls back, with them empty
        events.clear();
        AdstirVideoReward r = new AdstirVideoReward(activity, "MV", 2);
        r.setAdstirVideoRewardListener(listener);
        s.answer(VR_AD, 200, dist(VRM[1]));
        r.load();
        idleUntil(1500, () -> events.contains("load"));
        // The info file is keyed by the AppLovin sdkKey alk and holds spid 8, unlike the dist's
        // 72. A spid of 8 in the callback therefore proves the file was read.
        Files.write(new File(activity.getFilesDir(), "adstir_reward_info.dat").toPath(),
                "{\"alk\":{\"spid\":8,\"nid\":2,\"ifa\":\"i\"}}".getBytes("UTF-8"));
        // Clearing the in-memory user id makes the show fall back on the info file.
        AdapterBase.mediaUserId = null;
        r.showRewardVideo();
        idleUntil(1500, () -> events.contains("close") && !s.requests(path).isEmpty());
        Uri u = Uri.parse(s.requests(path).get(0));
        assertEquals("8", u.getQueryParameter("spid"));
        for (String empty : new String[] { "rwd_currency", "rwd_amount", "user" }) {
            // Each of currency, amount and user is present as an empty parameter:
            // getQueryParameter gives "" for an empty value and null for a missing one.
            assertEquals(empty, "", u.getQueryParameter(empty));
        }
        // the same adapter's next view, whose reward is rejected, earns none
        events.clear();
        AppLovinSdk.rejectReward = true;
        // The next view on the same adapter is prepared through resume(), which brings a new load
        // event.
        r.resume();
        idleUntil(1500, () -> events.contains("load"));
        r.showRewardVideo();
        idleUntil(1500, () -> events.contains("close"));
        assertFalse(events.toString(), events.contains("reward"));
    }

    @Test
    public void callbacksStoredWhileStoredOnesAreRetriedAreKept() throws Exception {
        com.jalreza.common.Http.getUA(activity);
        String slowUrl, sent = "http://" + TRACK + "sent", kept = "http://" + TRACK + "kept";
        // A loopback socket with a backlog of 1, accepted by hand, so the retry's request stays
        // open until the test answers it.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            slowUrl = "http://" + slow.getInetAddress().getHostAddress() + ":" + slow.getLocalPort() + "/slow";
            // Store lines are a count, a tab, the URL and a newline; this entry starts at count 0.
            AdapterBase.appendTrackUrl(activity, "0\t" + slowUrl + "\n");
            Thread retry = new Thread(() -> AdapterBase.hitStoredTrackUrl(activity));
            retry.start();
            // Returns once hitStoredTrackUrl has connected, so the retry is in the middle of its
            // request while the other thread writes the store.
            Socket asked = slow.accept();
            // meanwhile one reward's callback is stored and sent, and the next one's stored
            Thread rewards = new Thread(() -> {
                AdapterBase.appendTrackUrl(activity, "0\t" + sent + "\n");
                AdapterBase.clearSpecifiedUrl(activity, sent);
                AdapterBase.appendTrackUrl(activity, "0\t" + kept + "\n");
            });
            rewards.start();
            // Gives the writer up to 300 ms while the retry is blocked; the later join waits for
            // it to end.
            rewards.join(300);
            // A 500 answer makes the stored URL fail again.
            asked.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
            asked.close(); // the stored URL fails again
            retry.join();
            rewards.join();
        }
        // The slow URL stays with its count raised to 1, sent was cleared, and kept, written
        // during the retry, is not lost.
        assertEquals("1\t" + slowUrl + "\n0\t" + kept + "\n", stored());
    }
}
