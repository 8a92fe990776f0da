/*
 * Contract for an ad provider: initAds comes first, and the other calls report their results
 * through the ISDKListener given there.
 */
package com.quatator.yssdk.ads;

import android.app.Activity;

import com.quatator.yssdk.ISDKListener;

public interface IAds {

    void initAds(Activity activity, ISDKListener isdkListener, boolean canRequestAds);
    void loadRewardVideo(String currentShowADID);
    void checkRewardVideo(String currentShowADID);
    void setUserID(String userID);
    void onResume(Activity activity);
    void onPause(Activity activity);
}
