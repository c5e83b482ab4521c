package com.ixvotec;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ixvotec.ad.utils.CMLog;
import com.ixvotec.base.util.RuntimeCheck;
import com.ixvotec.base.util.SystemProperty;
import com.ixvotec.libcmplayadtestforunity.R;
import com.google.android.ads.mediationtestsuite.MediationTestSuite;
import com.unity3d.player.UnityPlayer;

public class IxvotecAdTestView {
    private static final String TAG = "admob_log";

    /**
     * Static so that callbacks arriving on another instance still reach the panel's buttons; they
     * stay null until initView runs, which is why every callback checks them before setting a
     * label.
     */
    private static Button btnShowMediationTestSuite;
    private static Button btnSetAdid;
    private static Button btnInterstitialAd;
    private static Button btnVideoAd;


    /**
     * In-memory IDs sent with each Unity request; replaced by setAdTestId, by saved preferences
     * with a non-empty app ID, or by the Set button.
     */
    private static String mAdmobAppId = "ca-app-pub-0000000000000000~0000000000";
    private static String mInterstitialAdUnitId = "ca-app-pub-0000000000000000/0000000001";
    private static String mRewardedVideoAdUnitId = "ca-app-pub-0000000000000000/0000000002";
    private static String mBannerAdUnitId = "ca-app-pub-0000000000000000/0000000003";


    /**
     * Keys under which the Set button stores the four IDs in the "save_ad_set" preferences file,
     * and which initView reads back.
     */
    public static String KEY_ADMOB_APP_ID = "key_admob_app_id";
    public static String KEY_ADMOB_INTERSTITIAL_AD_UNIT_ID = "key_admob_interstitial_ad_unit_id";
    public static String KEY_ADMOB_RW_AD_UNIT_ID = "key_admob_rw_ad_unit_id";
    public static String KEY_ADMOB_BANNER_AD_UNIT_ID = "key_admob_banner_ad_unit_id";

    /**
     * Overwritten on every startIxvotecAdTestActivity call, including calls where the test gate
     * refuses to show the panel.
     */
    private static Activity mUnityActivity = null;


    private EditText et_set_admob_app_id;
    private EditText et_set_admob_interstitial_ad_unit_id;
    private EditText et_set_admob_rw_ad_unit_id;
    private EditText et_set_admob_banner_ad_unit_id;

    /**
     * Decide whether a button click shows an ad or requests one; only Unity callbacks change them.
     */
    private static boolean isInterstitialAdLoaded = false;
    private static boolean isRewardVideoAdLoaded = false;
    private SharedPreferences mSp;


    /**
     * Unity GameObject name passed as the receiver of every UnitySendMessage; null until
     * startIxvotecAdTestActivity runs.
     */
    private static String mMsgReceiverName = null;

    /**
     * Replaces all four IDs at once with no checks; initView later overrides them if preferences
     * hold a non-empty saved app ID.
     */
    public static void setAdTestId(String admobAppId, String interstitialAdUnitId, String rewardedVideoAdUnitId, String bannerAdUnitId) {
        mAdmobAppId = admobAppId;
        mInterstitialAdUnitId = interstitialAdUnitId;
        mRewardedVideoAdUnitId = rewardedVideoAdUnitId;
        mBannerAdUnitId = bannerAdUnitId;

        Log.d(TAG, "IxvotecAdTestView.setAdTestId 1 " +
                " \nmAdmobAppId: " + mAdmobAppId +
                "\nmInterstitialAdUnitId: " + mInterstitialAdUnitId +
                "\nmRewardedVideoAdUnitId: " + mRewardedVideoAdUnitId +
                "\nmBannerAdUnitId: " + mBannerAdUnitId
        );
    }

    public IxvotecAdTestView() {

    }

    /**
     * The activity must be non-null, because runOnUiThread is called on it before the inner null
     * check. The view work is posted to the UI thread since it inflates and adds views.
     */
    public void startIxvotecAdTestActivity(final Activity activity, String msgReceiverName) {
        Log.d(TAG, "IxvotecAdTestView.startIxvotecAdTestActivity 1 " + " activity:" + activity + "   msgReceiverName:" + msgReceiverName);
        mUnityActivity = activity;
        mMsgReceiverName = msgReceiverName;
        mUnityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without the test property only a log line is written: no panel is built and mSp
                // stays null.
                if (activity != null && SystemProperty.isOpenAdTest(activity)) {
                    CMLog.setDebugModel(true);
                    mSp = mUnityActivity.getSharedPreferences("save_ad_set", Context.MODE_PRIVATE);

                    View mainView = activity.getLayoutInflater().inflate(R.layout.activity_main, null);
                    // Assumes the first child of the content view is a FrameLayout; any other
                    // layout type makes this cast throw.
                    FrameLayout framelayout = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
                    framelayout.addView(mainView);
                    initView(mainView);
                } else {
                    Log.d(TAG, "IxvotecAdTestView.startIxvotecAdTestActivity  fail.  如果需要打开广告测试界面，请使用adb命令打开 ");
                }
            }
        });
    }

    /**
     * Needs mSp already set, so it must only be reached from the UI-thread block in
     * startIxvotecAdTestActivity.
     */
    private void initView(View mainView) {

        String admob_app_id = mSp.getString(KEY_ADMOB_APP_ID, "");
        String admob_interstitial_ad_unit_id = mSp.getString(KEY_ADMOB_INTERSTITIAL_AD_UNIT_ID, "");
        String admob_rw_ad_unit_id = mSp.getString(KEY_ADMOB_RW_AD_UNIT_ID, "");
        String admob_banner_ad_unit_id = mSp.getString(KEY_ADMOB_BANNER_AD_UNIT_ID, "");

        // All four saved values are taken together once the app ID is non-empty, even empty unit
        // IDs: saved app "A" with banner "" sets mBannerAdUnitId to "".
        if (!TextUtils.isEmpty(admob_app_id)) {
            mAdmobAppId = admob_app_id;
            mInterstitialAdUnitId = admob_interstitial_ad_unit_id;
            mRewardedVideoAdUnitId = admob_rw_ad_unit_id;
            mBannerAdUnitId = admob_banner_ad_unit_id;
        }

        btnShowMediationTestSuite = mainView.findViewById(R.id.show_mediation_test_suite);
        btnShowMediationTestSuite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses mAdmobAppId as it stands at click time, so later edits saved with the Set
                // button are picked up.
                MediationTestSuite.launch(mUnityActivity, mAdmobAppId);
            }
        });

        et_set_admob_app_id = mainView.findViewById(R.id.et_set_admob_app_id);
        // The fields show the saved strings, not the in-memory IDs, so with nothing saved they
        // start empty even though the defaults are in use.
        et_set_admob_app_id.setText(admob_app_id);
        et_set_admob_interstitial_ad_unit_id = mainView.findViewById(R.id.et_set_admob_interstitial_ad_unit_id);
        et_set_admob_interstitial_ad_unit_id.setText(admob_interstitial_ad_unit_id);
        et_set_admob_rw_ad_unit_id = mainView.findViewById(R.id.et_set_admob_rw_ad_unit_id);
        et_set_admob_rw_ad_unit_id.setText(admob_rw_ad_unit_id);
        et_set_admob_banner_ad_unit_id = mainView.findViewById(R.id.et_set_admob_banner_ad_unit_id);
        et_set_admob_banner_ad_unit_id.setText(admob_banner_ad_unit_id);

        btnSetAdid = mainView.findViewById(R.id.set_ad_id);
        // Reads the four fields, stores each under its key with its own asynchronous apply, and
        // then sends the init and the three load requests to Unity.
        btnSetAdid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAdmobAppId = et_set_admob_app_id.getText().toString();
                mInterstitialAdUnitId = et_set_admob_interstitial_ad_unit_id.getText().toString();
                mRewardedVideoAdUnitId = et_set_admob_rw_ad_unit_id.getText().toString();
                mBannerAdUnitId = et_set_admob_banner_ad_unit_id.getText().toString();

                mSp.edit().putString(KEY_ADMOB_APP_ID, mAdmobAppId).apply();
                mSp.edit().putString(KEY_ADMOB_INTERSTITIAL_AD_UNIT_ID, mInterstitialAdUnitId).apply();
                mSp.edit().putString(KEY_ADMOB_RW_AD_UNIT_ID, mRewardedVideoAdUnitId).apply();
                mSp.edit().putString(KEY_ADMOB_BANNER_AD_UNIT_ID, mBannerAdUnitId).apply();


                // The SDK init is sent before the ad requests so Unity receives them in that
                // order.
                UnitySendMessage(mMsgReceiverName, "InitAdmobSDK", mAdmobAppId);

                UnitySendMessage(mMsgReceiverName, "RequestInterstitialAd", mInterstitialAdUnitId);
                UnitySendMessage(mMsgReceiverName, "RequestRewardVideoAd", mRewardedVideoAdUnitId);
                UnitySendMessage(mMsgReceiverName, "RequestBannerAd", mBannerAdUnitId);
            }
        });

        btnInterstitialAd = mainView.findViewById(R.id.interstitial_ad);
        btnInterstitialAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CMLog.d(TAG, "IxvotecAdTestView.initView  btnInterstitialAd.onClick  isInterstitialAdLoaded:" + isInterstitialAdLoaded);
                // With an ad ready the click asks Unity to show it; otherwise it requests a new
                // one and shows the loading label until a callback replaces it.
                if (isInterstitialAdLoaded) {
                    UnitySendMessage(mMsgReceiverName, "ShowInterstitialAd", "");
                } else {
                    UnitySendMessage(mMsgReceiverName, "RequestInterstitialAd", mInterstitialAdUnitId);
                    btnInterstitialAd.setText(R.string.loading_interstitial_ad);
                }
            }
        });
        btnVideoAd = mainView.findViewById(R.id.reward_video_ad);
        btnVideoAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CMLog.d(TAG, "IxvotecAdTestView.initView  btnVideoAd.onClick  isRewardVideoAdLoaded:" + isRewardVideoAdLoaded);
                if (isRewardVideoAdLoaded) {
                    UnitySendMessage(mMsgReceiverName, "ShowRewardVideoAd", "");
                } else {
                    UnitySendMessage(mMsgReceiverName, "RequestRewardVideoAd", mRewardedVideoAdUnitId);
                    btnVideoAd.setText(R.string.loading_reward_video_ad);
                }
            }
        });


        CMLog.d(TAG, "IxvotecAdTestView.initView  InitAdmobSDK");
        // Sent as soon as the panel is built; the ready checks and ad requests follow in the
        // runnable below.
        UnitySendMessage(mMsgReceiverName, "InitAdmobSDK", mAdmobAppId);


        // Handed to RuntimeCheck.runOnMainThread with 500, after the init message. Unity answers
        // the two ready checks through IsInterstitialReady and IsRewardedVideoReady.
        RuntimeCheck.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                CMLog.d(TAG, "IxvotecAdTestView.initView  checkInterstitialAdIsReady  checkRewardedVideoAdIsReady  ");
                UnitySendMessage(mMsgReceiverName, "checkInterstitialAdIsReady", "");
                UnitySendMessage(mMsgReceiverName, "checkRewardedVideoAdIsReady", "");

                UnitySendMessage(mMsgReceiverName, "RequestInterstitialAd", mInterstitialAdUnitId);
                UnitySendMessage(mMsgReceiverName, "RequestRewardVideoAd", mRewardedVideoAdUnitId);
                UnitySendMessage(mMsgReceiverName, "RequestBannerAd", mBannerAdUnitId);


            }
        }, 500);
    }


    /**
     * A failed show re-requests an interstitial with the current unit ID; the label change is
     * posted with 100 so it runs on the main thread.
     */
    public void onShowInterstitialAdFail() {
        CMLog.d(TAG, "IxvotecAdTestView.onShowInterstitialAdFail");
        UnitySendMessage(mMsgReceiverName, "RequestInterstitialAd", mInterstitialAdUnitId);
        RuntimeCheck.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (btnInterstitialAd != null) {
                    btnInterstitialAd.setText(R.string.loading_interstitial_ad);
                }
            }
        }, 100);
    }

    /**
     * Same recovery as the interstitial case: request a new rewarded video and show the loading
     * label.
     */
    public void onShowRewardedVideoAdFail() {
        CMLog.d(TAG, "IxvotecAdTestView.onShowRewardedVideoAdFail");
        UnitySendMessage(mMsgReceiverName, "RequestRewardVideoAd", mRewardedVideoAdUnitId);
        RuntimeCheck.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (btnVideoAd != null) {
                    btnVideoAd.setText(R.string.loading_reward_video_ad);
                }
            }
        }, 100);
    }

    /**
     * Changes only the label; isRewardVideoAdLoaded keeps its value.
     */
    public void onVideoAdLoading() {

        CMLog.d(TAG, "IxvotecAdTestView.onVideoAdLoading");
        RuntimeCheck.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (btnVideoAd != null) {
                    btnVideoAd.setText(R.string.loading_reward_video_ad);
                }
            }
        }, 100);
    }

    /**
     * The flag is set before the label post, so a click in the gap already sends the show message.
     */
    public void onVideoAdLoaded() {

        CMLog.d(TAG, "IxvotecAdTestView.onVideoAdLoaded");
        isRewardVideoAdLoaded = true;

        RuntimeCheck.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (btnVideoAd != null) {
                    btnVideoAd.setText(R.string.show_reward_video_ad);
                }
            }
        }, 100);
    }

    /**
     * Clearing the flag makes the next click request a new video instead of showing one.
     */
    public void onRewardedVideoAdFailedToLoad() {

        CMLog.d(TAG, "IxvotecAdTestView.onRewardedVideoAdFailedToLoad");
        isRewardVideoAdLoaded = false;
        RuntimeCheck.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (btnVideoAd != null) {
                    btnVideoAd.setText(R.string.fail_load_reward_video_ad);
                }
            }
        }, 100);
    }


    /**
     * isReady is final so the posted runnable can read it. The flag is set at once, while the
     * label shows "show" or "load" once the post runs.
     */
    public void IsInterstitialReady(final boolean isReady) {
        CMLog.d(TAG, "IxvotecAdTestView.IsInterstitialReady: " + isReady);
        isInterstitialAdLoaded = isReady;

        RuntimeCheck.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (btnInterstitialAd != null) {
                    if (isReady) {
                        btnInterstitialAd.setText(R.string.show_interstitial_ad);
                    } else {
                        btnInterstitialAd.setText(R.string.load_interstitial_ad);
                    }
                }
            }
        }, 100);
    }

    /**
     * Rewarded video counterpart of IsInterstitialReady: true turns the next click into a show,
     * false into a new request.
     */
    public void IsRewardedVideoReady(final boolean isReady) {
        CMLog.d(TAG, "IxvotecAdTestView.IsRewardedVideoReady: " + isReady);
        isRewardVideoAdLoaded = isReady;

        RuntimeCheck.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (btnVideoAd != null) {
                    if (isReady) {
                        btnVideoAd.setText(R.string.show_reward_video_ad);
                    } else {
                        btnVideoAd.setText(R.string.load_reward_video_ad);
                    }
                }
            }
        }, 100);
    }

    /**
     * Cleared when playback starts so the same video is not shown twice; the button label is left
     * unchanged.
     */
    public void onVideoStarted() {
        CMLog.d(TAG, "IxvotecAdTestView.onVideoStarted");
        isRewardVideoAdLoaded = false;
    }

    /**
     * Only logs the call; neither the loaded flag nor the label changes here.
     */
    public void onVideoCompleted(boolean skipped) {
        CMLog.d(TAG, "IxvotecAdTestView.onVideoCompleted");
    }


    /**
     * A new load makes the ad not ready, so a click during loading sends another request.
     */
    public void onInterstitialLoading() {
        CMLog.d(TAG, "IxvotecAdTestView.onInterstitialLoading");
        isInterstitialAdLoaded = false;

        RuntimeCheck.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (btnInterstitialAd != null) {
                    btnInterstitialAd.setText(R.string.loading_interstitial_ad);
                }
            }
        }, 100);
    }

    /**
     * Set before the label post, so a click sends the show message even before the label updates.
     */
    public void onInterstitialAdLoaded() {
        CMLog.d(TAG, "IxvotecAdTestView.onInterstitialAdLoaded");
        isInterstitialAdLoaded = true;
        RuntimeCheck.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (btnInterstitialAd != null) {
                    btnInterstitialAd.setText(R.string.show_interstitial_ad);
                }
            }
        }, 100);
    }

    /**
     * Changes only the label; isInterstitialAdLoaded keeps whatever value it had.
     */
    public void onInterstitialAdFailedToLoad() {
        CMLog.d(TAG, "IxvotecAdTestView.onInterstitialAdFailedToLoad");

        RuntimeCheck.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (btnInterstitialAd != null) {
                    btnInterstitialAd.setText(R.string.fail_load_interstitial_ad);
                }
            }
        }, 100);
    }

    /**
     * Cleared when the ad appears so a later click requests a fresh interstitial instead of
     * showing this one again.
     */
    public void onInterstitialShow() {
        CMLog.d(TAG, "IxvotecAdTestView.onInterstitialShow");
        isInterstitialAdLoaded = false;

    }

    /**
     * Clears the flag again on close, so the next click sends a new request.
     */
    public void onInterstitialClose() {

        CMLog.d(TAG, "IxvotecAdTestView.onInterstitialClose");
        isInterstitialAdLoaded = false;

    }

    /**
     * Catches any Throwable, errors included, prints its stack trace and returns, so a failed send
     * never reaches the caller and that message is simply lost.
     */
    public static void UnitySendMessage(String msgReceiverName, String functionName, String data) {
        try {
            UnityPlayer.UnitySendMessage(msgReceiverName, functionName, data);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


}
