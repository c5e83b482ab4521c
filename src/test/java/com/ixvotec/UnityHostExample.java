/*
 * Plays the host side once: sets the switch, gives the overlay a game view and the ad ids, starts
 * it, lets the delayed start messages go out and answers both readiness checks. It then prints
 * every message Unity received and both button labels. It asserts nothing, so a failure shows only
 * as an exception or as printed output that differs from what was expected.
 */
package com.ixvotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ixvotec.libcmplayadtestforunity.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Does Unity's part, and no more: starts the overlay over the game's view and answers the two
 * readiness checks. Not run by plain mvn test: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void startOverlay() {
        // What "adb shell setprop debug.ixvotec.adtest 1" does on a device.
        ShadowSystemProperties.override("debug.ixvotec.adtest", "1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A FrameLayout as content, as the tests use for the game's view that the overlay is added
        // to.
        activity.setContentView(new FrameLayout(activity));

        IxvotecAdTestView.setAdTestId("ca-app-pub-3940256099942544~3347511713",
                "ca-app-pub-3940256099942544/1033173712", "ca-app-pub-3940256099942544/5224354917",
                "ca-app-pub-3940256099942544/6300978111");
        IxvotecAdTestView adTestView = new IxvotecAdTestView();
        adTestView.startIxvotecAdTestActivity(activity, "AdTestReceiver");
        // 500 ms is the start delay, so the readiness checks and the three requests have gone out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Answers as Unity would: interstitial ready and video not, so the labels should read show
        // and load.
        adTestView.IsInterstitialReady(true);
        adTestView.IsRewardedVideoReady(false);
        // The label updates are posted; 100 ms lets them run, as label() does in the tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // The log was never cleared, so this prints every message since start, in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("Unity received: " + item.msg);
        }
        System.out.println("interstitial button: " + ((Button) activity.findViewById(R.id.interstitial_ad)).getText());
        System.out.println("rewarded video button: " + ((Button) activity.findViewById(R.id.reward_video_ad)).getText());
    }
}
