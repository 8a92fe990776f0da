/*
 * Checks one launch end to end: the application is registered with YSSDK, the service SDK gets its
 * permission handler and initialises, the game is told to init ads, and LevelPlay initialises with
 * its app key, which is awaited because it answers from another thread.
 */
package com.quatator.winter;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.quatator.yssdk.YSSDK;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void appStartsItsSdksAndTellsTheGameToInitAds() throws Exception {
        startApp();

        WinterApplication app = (WinterApplication) activity.getApplication();
        assertSame(app, YSSDK.getInstance().getMainApplication());
        assertTrue(app.options().requestPermissionEvent instanceof QiyuRequestPermissionEvent);
        assertTrue(log("Unicorn", Log.INFO).contains("initSdk for com.coregames.duskofdragons"));
        assertTrue(game().contains("GameMain.StartInitAds true"));
        assertTrue(await(() -> log("LevelPlaySDK: API", Log.INFO).toString().contains("LevelPlay.init() appkey: localkey1")));
    }
}
