/*
 * Checks the rewarded-video bridge calls CheckRewardVideo and LoadRewardedVideo by calling
 * IronSourceAds' LevelPlay callbacks directly. The rewarded ad exists only after CreateRewardedAd;
 * before that the calls send the game nothing and only log an error.
 */
package com.quatator.yssdk.ads.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.quatator.winter.AppTest;
import com.quatator.yssdk.YSSDK;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.rewarded.LevelPlayReward;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Rewarded video through the bridge. LevelPlay's servers are out of reach here, so its init fails;
 * the tests play its answers through IronSourceAds' own LevelPlay callbacks.
 */
public class AdsTest extends AppTest {

    /**
     * The handler sits in the private field mIAdsHander of YSSDK, so it is read through reflection
     * and cast to IronSourceAds.
     */
    private static IronSourceAds ads() throws Exception {
        Field handler = YSSDK.class.getDeclaredField("mIAdsHander");
        handler.setAccessible(true);
        return (IronSourceAds) handler.get(YSSDK.getInstance());
    }

    /**
     * Ad info for the rewarded unit; the fields that the test never reads are null.
     */
    private static LevelPlayAdInfo adInfo() {
        return new LevelPlayAdInfo("ad-id", "localrewardedunit", "REWARDED", null, null, null, null, new HashMap<>());
    }

    @Test
    public void rewardVideoIsCheckedShownOrReportedMissingAndRewarded() throws Exception {
        startApp();
        ads().CreateRewardedAd(); // what LevelPlay's init success runs

        activity.CheckRewardVideo("chest");
        idle();
        JSONObject check = new JSONObject(lastCallBack("CheckAD"));
        // No ad has loaded yet, so the check reports false.
        assertFalse(check.getBoolean("result"));

        activity.LoadRewardedVideo("chest");
        idle();
        JSONObject missing = new JSONObject(lastCallBack("ShowAD"));
        // Showing with no ad loaded reports result 6; extend is a JSON string, parsed again, that
        // carries the placement passed in as extInfo.
        assertEquals(6, missing.getInt("result"));
        assertEquals("chest", new JSONObject(missing.getString("extend")).getString("extInfo"));

        ads().onAdRewarded(new LevelPlayReward("gems", 5), adInfo());
        JSONObject reward = new JSONObject(lastCallBack("ShowAD"));
        // The reward reports result 2 with the placement that was remembered from the show call.
        assertEquals(2, reward.getInt("result"));
        assertEquals("chest", new JSONObject(reward.getString("extend")).getString("extInfo"));
    }

    @Test
    public void beforeLevelPlayInitSucceedsAdCallsOnlyLogErrors() throws Exception {
        startApp();
        activity.CheckRewardVideo("chest");
        activity.LoadRewardedVideo("chest");
        idle();

        // Without CreateRewardedAd the game receives no CheckAD or ShowAD message at all.
        assertNull(lastCallBack("CheckAD"));
        assertNull(lastCallBack("ShowAD"));
        assertTrue(log("YSSDK", Log.ERROR).contains("IronSource loadRewardVideo:  mRewardedAd == null"));
    }

    @Test
    public void loadedAdIsReportedAvailable() throws Exception {
        startApp();
        ads().onAdLoaded(adInfo());
        // A load alone reports the ad available, with no check call from the game.
        assertTrue(new JSONObject(lastCallBack("CheckAD")).getBoolean("result"));
    }
}
