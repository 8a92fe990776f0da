package com.quatator.winter;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void appStartsAndGameIsToldToInitAds() throws Exception {
        startApp();
        System.out.println(game());
        assertTrue(game().contains("GameMain.StartInitAds true"));
    }
}
