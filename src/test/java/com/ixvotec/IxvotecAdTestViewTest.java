/*
 * Robolectric tests that drive IxvotecAdTestView only through its public entry points and read
 * back every message it sends from the log that the UnityPlayer stub writes. Each test starts with
 * the ad-test switch on, the default ids set and both ready flags cleared. The helpers must be
 * used in order: sent() drains the log, so each assertion sees only messages since the previous
 * drain. The main looper's clock is advanced only by hand through idle, because the view posts its
 * delayed start messages and its label updates instead of running them at once.
 */
package com.ixvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ixvotec.libcmplayadtestforunity.R;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

/** Drives the overlay as Unity does and reads what Unity receives from the UnityPlayer stand-in's log. */
@RunWith(RobolectricTestRunner.class)
public class IxvotecAdTestViewTest {
    /**
     * Every message must be addressed to this game object; sent() strips "AdReceiver " from the
     * front.
     */
    private static final String RECEIVER = "AdReceiver";
    private Activity activity;
    private FrameLayout game;
    private IxvotecAdTestView view;

    @Before
    public void setUp() {
        // The switch is read no earlier than start(), so it must be set before start;
        // startWithSwitchOffAddsAndSendsNothing overrides it to "0" after this.
        ShadowSystemProperties.override("debug.ixvotec.adtest", "1");
        // Static defaults, as Unity passes them; the tests expect "app", "inter", "rw" and
        // "banner" back in messages.
        IxvotecAdTestView.setAdTestId("app", "inter", "rw", "banner");
        // setup() drives the activity through create, start and resume, so setContentView and
        // findViewById work.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        game = new FrameLayout(activity);
        // The game's view: a started overlay must add exactly one child to it.
        activity.setContentView(game);
        view = new IxvotecAdTestView();
        // The loaded flags are static: start each test from "not loaded".
        view.IsInterstitialReady(false);
        view.IsRewardedVideoReady(false);
    }

    private void start() {
        view.startIxvotecAdTestActivity(activity, RECEIVER);
    }

    /** Starts, lets the 500 ms start messages go out, and forgets them. */
    private void started() {
        start();
        idle(500);
        sent();
    }

    private void idle(long millis) {
        // Runs every task posted to the main looper that falls due within the given time. Example:
        // idle(499) after start sends nothing, and idle(1) more sends the start batch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What Unity received since the last call, as "method data". */
    private List<String> sent() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            // A message sent to any other game object fails the test here.
            assertTrue(item.msg.startsWith(RECEIVER + " "));
            // Example: "AdReceiver InitAdmobSDK app" becomes "InitAdmobSDK app". trim drops the
            // trailing space that an empty message leaves, so "AdReceiver
            // checkInterstitialAdIsReady " becomes "checkInterstitialAdIsReady".
            out.add(item.msg.substring(RECEIVER.length() + 1).trim());
        }
        // Clearing the log turns sent() into a drain, so a second call returns only newer
        // messages.
        ShadowLog.clear();
        return out;
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private void click(int id, String... expected) {
        activity.findViewById(id).performClick();
        // Compares the exact list in order; with no expected values it asserts that the click sent
        // nothing.
        assertEquals(Arrays.asList(expected), sent());
    }

    /** Calls back as Unity does, from its own thread, and rethrows what the callback threw. */
    private void fromUnityThread(Runnable callback) throws Exception {
        FutureTask<Void> call = new FutureTask<>(callback, null);
        new Thread(call).start();
        // get blocks until the thread ends, so anything the callback posted to the main looper is
        // queued but has not run when this returns.
        call.get();
    }

    /** Checks a button's label once the posted label updates have run. */
    private void label(int id, int string) {
        // 100 ms is enough for the posted label updates; labelNow checks without moving the clock.
        idle(100);
        labelNow(id, string);
    }

    private void labelNow(int id, int string) {
        assertEquals(activity.getString(string), ((Button) activity.findViewById(id)).getText().toString());
    }

    @Test
    public void startLaysOverlayAndSendsInitThenChecksAndRequests() {
        start();
        // The overlay is added synchronously, before any looper time passes.
        assertEquals(1, game.getChildCount());
        // Nothing was saved in this sandbox, so the app id field is empty even though a default
        // app id is set.
        assertEquals("", field(R.id.et_set_admob_app_id).getText().toString());
        // InitAdmobSDK goes out at once; everything else waits for the 500 ms delay.
        assertEquals(Arrays.asList("InitAdmobSDK app"), sent());
        idle(499);
        assertEquals(Arrays.asList(), sent());
        idle(1);
        // Readiness checks come before requests, and the requests come in interstitial, rewarded
        // video, banner order.
        assertEquals(Arrays.asList("checkInterstitialAdIsReady", "checkRewardedVideoAdIsReady",
                "RequestInterstitialAd inter", "RequestRewardVideoAd rw", "RequestBannerAd banner"), sent());
    }

    @Test
    public void startWithSwitchOffAddsAndSendsNothing() {
        ShadowSystemProperties.override("debug.ixvotec.adtest", "0");
        start();
        idle(500);
        // Switch off: no overlay and no messages, even after the start delay has passed.
        assertEquals(0, game.getChildCount());
        assertEquals(Arrays.asList(), sent());
    }

    /** Unity's next launch: its defaults again, a new overlay. */
    private void restart() {
        IxvotecAdTestView.setAdTestId("app", "inter", "rw", "banner");
        // Removing the old overlay keeps the one-child rule true for the new start. Preferences
        // survive because the app and sandbox are the same.
        game.removeAllViews();
        started();
    }

    @Test
    public void setAdIdsSavesSendsAndIsReadBackByTheNextStart() {
        started();
        field(R.id.et_set_admob_app_id).setText("app2");
        field(R.id.et_set_admob_interstitial_ad_unit_id).setText("inter2");
        field(R.id.et_set_admob_rw_ad_unit_id).setText("rw2");
        field(R.id.et_set_admob_banner_ad_unit_id).setText("banner2");
        // Sends init, then the three requests with the field values, and saves those values.
        click(R.id.set_ad_id, "InitAdmobSDK app2", "RequestInterstitialAd inter2",
                "RequestRewardVideoAd rw2", "RequestBannerAd banner2");
        SharedPreferences sp = activity.getSharedPreferences("save_ad_set", Activity.MODE_PRIVATE);
        assertEquals("banner2", sp.getString(IxvotecAdTestView.KEY_ADMOB_BANNER_AD_UNIT_ID, null));

        restart();
        // The next start fills the fields from the saved values and uses them over the defaults.
        assertEquals("rw2", field(R.id.et_set_admob_rw_ad_unit_id).getText().toString());
        click(R.id.reward_video_ad, "RequestRewardVideoAd rw2");

        // A saved empty app id leaves the defaults in force.
        field(R.id.et_set_admob_app_id).setText("");
        // An empty app field sends InitAdmobSDK with an empty message, whose trailing space sent()
        // trims.
        click(R.id.set_ad_id, "InitAdmobSDK", "RequestInterstitialAd inter2",
                "RequestRewardVideoAd rw2", "RequestBannerAd banner2");
        restart();
        // Example: rw2 is still saved, yet after the restart the request carries the default rw.
        click(R.id.reward_video_ad, "RequestRewardVideoAd rw");
    }

    @Test
    public void mediationTestSuiteButtonLaunchesWithTheAppId() {
        started();
        activity.findViewById(R.id.show_mediation_test_suite).performClick();
        // Launched with the default app id "app", which the MediationTestSuite stub logs as
        // "launch app".
        assertEquals("launch app", ShadowLog.getLogsForTag("MediationTestSuite").get(0).msg);
    }

    @Test
    public void adButtonsRequestUntilLoadedThenShow() {
        started();
        click(R.id.interstitial_ad, "RequestInterstitialAd inter");
        // Requested but not yet loaded: the label reads loading, and a further click would request
        // again.
        label(R.id.interstitial_ad, R.string.loading_interstitial_ad);
        view.onInterstitialAdLoaded();
        label(R.id.interstitial_ad, R.string.show_interstitial_ad);
        // Once loaded, a click shows the ad instead of requesting one.
        click(R.id.interstitial_ad, "ShowInterstitialAd");
        // Showing clears the loaded flag, so the next click requests again.
        view.onInterstitialShow();
        click(R.id.interstitial_ad, "RequestInterstitialAd inter");

        click(R.id.reward_video_ad, "RequestRewardVideoAd rw");
        label(R.id.reward_video_ad, R.string.loading_reward_video_ad);
        view.onVideoAdLoaded();
        label(R.id.reward_video_ad, R.string.show_reward_video_ad);
        click(R.id.reward_video_ad, "ShowRewardVideoAd");
        // The video-start callback clears the flag in the same way as the interstitial show.
        view.onVideoStarted();
        click(R.id.reward_video_ad, "RequestRewardVideoAd rw");
    }

    @Test
    public void interstitialCallbacksSetFlagAndLabel() throws Exception {
        started();
        // The ready answer alone sets the flag and the show label, without a load callback.
        view.IsInterstitialReady(true);
        label(R.id.interstitial_ad, R.string.show_interstitial_ad);
        view.onInterstitialLoading();
        label(R.id.interstitial_ad, R.string.loading_interstitial_ad);
        // onInterstitialLoading cleared the flag, so this click requests instead of showing.
        click(R.id.interstitial_ad, "RequestInterstitialAd inter");
        view.IsInterstitialReady(true);
        view.onInterstitialClose();
        // Closing clears the flag in the same way.
        click(R.id.interstitial_ad, "RequestInterstitialAd inter");
        view.IsInterstitialReady(false);
        label(R.id.interstitial_ad, R.string.load_interstitial_ad);
        view.onInterstitialAdFailedToLoad();
        label(R.id.interstitial_ad, R.string.fail_load_interstitial_ad);
        // The request goes out on Unity's own thread, before the call returns.
        fromUnityThread(view::onShowInterstitialAdFail);
        assertEquals(Arrays.asList("RequestInterstitialAd inter"), sent());
        // The label changes on the main thread, not on Unity's.
        labelNow(R.id.interstitial_ad, R.string.fail_load_interstitial_ad);
        // Once the looper runs, the posted update replaces the fail label with loading.
        label(R.id.interstitial_ad, R.string.loading_interstitial_ad);
    }

    @Test
    public void rewardedVideoCallbacksSetFlagAndLabel() throws Exception {
        started();
        view.IsRewardedVideoReady(true);
        // The flag was set to ready, but the click below requests, so by then it has been cleared.
        view.onRewardedVideoAdFailedToLoad();
        label(R.id.reward_video_ad, R.string.fail_load_reward_video_ad);
        fromUnityThread(view::onShowRewardedVideoAdFail);
        assertEquals(Arrays.asList("RequestRewardVideoAd rw"), sent());
        labelNow(R.id.reward_video_ad, R.string.fail_load_reward_video_ad);
        label(R.id.reward_video_ad, R.string.loading_reward_video_ad);
        click(R.id.reward_video_ad, "RequestRewardVideoAd rw");
        view.IsRewardedVideoReady(false);
        label(R.id.reward_video_ad, R.string.load_reward_video_ad);
        view.onVideoAdLoading();
        label(R.id.reward_video_ad, R.string.loading_reward_video_ad);
    }
    /** A Unity bridge that fails on every message. */
    @Implements(UnityPlayer.class)
    public static class FailingUnityPlayer {
        @Implementation
        public static void UnitySendMessage(String gameObject, String method, String message) {
            throw new IllegalStateException("no Unity player");
        }
    }

    @Test
    @Config(shadows = FailingUnityPlayer.class, instrumentedPackages = "com.unity3d.player")
    public void failingUnityBridgeOrMissingOverlayNeverReachesTheCaller() {
        // The static send must swallow the bridge's exception; if it escaped, the test would fail
        // here.
        IxvotecAdTestView.UnitySendMessage(RECEIVER, "InitAdmobSDK", "app");
        // This config has a sandbox of its own, where no overlay was ever inflated.
        view.onShowInterstitialAdFail();
        view.onShowRewardedVideoAdFail();
        idle(100);
        // The log stays empty because the shadow replaces the stub's logging; the test passing at
        // all shows that no exception escaped.
        assertEquals(Arrays.asList(), sent());
    }
}
