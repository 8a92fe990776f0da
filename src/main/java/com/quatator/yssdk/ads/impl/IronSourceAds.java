/*
 * Adapts LevelPlay rewarded video to IAds and reports each outcome to the ISDKListener as a JSON
 * string. initAds sets consent and starts LevelPlay, and only a successful init creates the
 * rewarded ad object and requests its first load, so show and check calls log and return until
 * then. A new ad is requested when a check or show finds none ready, after a close and after a
 * display failure. Load results go out as Action "CheckAD" with a boolean result. Show results go
 * out as Action "ShowAD" with a number and a nested JSON string holding the ID passed to
 * loadRewardVideo.
 */
package com.quatator.yssdk.ads.impl;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;
import com.quatator.yssdk.ISDKListener;
import com.quatator.yssdk.R;
import com.quatator.yssdk.ads.IAds;
import com.quatator.yssdk.util.SDKLog;

import org.json.JSONObject;

public class IronSourceAds implements IAds,LevelPlayRewardedAdListener {
    /**
     * Stays null until onInitSuccess runs. Each method that uses it either checks for null itself
     * or goes through LoadNextRewardAd, which does.
     */
    LevelPlayRewardedAd mRewardedAd;
    private ISDKListener mCallBack;

    /**
     * Set once in initAds and used for string resources and as the Activity that showAd draws on.
     */
    private Activity mContext;
    /**
     * Written by loadRewardVideo only once an ad object exists, and read by onAdRewarded so the
     * reward message carries the ID of the show request.
     */
    private String mCurrentShowADID;

    @Override
    public void initAds(Activity activity, ISDKListener callBack, boolean canRequestAds) {
        mCallBack = callBack;
        mContext = activity;
        try {
            // A missing resource throws here and the catch below logs it, so LevelPlay is never
            // initialised and mRewardedAd stays null.
            String appKey = mContext.getString(R.string.is_app_key);
            // Set before init so the consent value is in place when the SDK starts.
            LevelPlay.setConsent(canRequestAds);
            // Init sdk
            LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder(appKey).build();

            // Optional: Implement initialization listener
            LevelPlayInitListener initListener = new LevelPlayInitListener() {
                @Override
                public void onInitFailed(@NonNull LevelPlayInitError error) {
                    SDKLog.error(SDKLog.TAG,"IronSource onInitFailed");
                }

                @Override
                public void onInitSuccess(@NonNull LevelPlayConfiguration configuration) {
                    SDKLog.info(SDKLog.TAG,"IronSource onInitSuccess");
                    // The ad object is created only on success. onInitFailed creates nothing, so
                    // every later check or show logs "mRewardedAd == null".
                    CreateRewardedAd();

                }
            };
            LevelPlay.init(mContext, initRequest , initListener);
            // Runs right after init is requested, without waiting for the listener.
            LevelPlay.validateIntegration(mContext);
            
        }catch (Exception ex){
            SDKLog.error(SDKLog.TAG,"initIronSourceSDK initADS ->" + ex.toString());
        }
    }

    /**
     * Builds the rewarded ad from the ad unit resource, registers this object for its events and
     * starts the first load. A second call would replace the object, and events from the old one
     * would no longer be wired here.
     */
    void CreateRewardedAd(){
        try {
            String adUnitId = mContext.getString(R.string.is_ad_unit_id);

            // 1. Create the rewarded ad object
            mRewardedAd = new LevelPlayRewardedAd(adUnitId);

            // 2. Set the ad's listener
            mRewardedAd.setListener(this);

            // 3. Request ads
            LoadNextRewardAd();
        }catch (Exception ex){
            SDKLog.error(SDKLog.TAG,"initIronSourceSDK CreateRewardedAd ->" + ex.toString());
        }
    }

    /**
     * Shared reload step for the check, show, close and display-failure paths. It does nothing
     * before init succeeds, and a failing load request is only logged.
     */
    void LoadNextRewardAd(){
        try {
            if(mRewardedAd == null){
                return;
            }
            // 3. Request ads
            mRewardedAd.loadAd();
        }catch (Exception ex){
            SDKLog.error(SDKLog.TAG,"initIronSourceSDK LoadNextRewardAd ->" + ex.toString());
        }
    }


    @Override
    public void setUserID(String extID) {
        // Goes straight to LevelPlay and does not need the rewarded ad object.
        LevelPlay.setDynamicUserId(extID);
    }

    @Override
    public void checkRewardVideo(String currentShowADID) {
        if(mRewardedAd == null){
            SDKLog.error(SDKLog.TAG,"IronSource checkRewardVideo:  mRewardedAd == null");
            return;
        }
        SDKLog.info(SDKLog.TAG,"IronSource checkRewardVideo:" + currentShowADID);
        try {
            boolean isAvailable = mRewardedAd.isAdReady();
            if(!isAvailable){
                LoadNextRewardAd();
            }
            JSONObject extend = new JSONObject();
            extend.put("Action","CheckAD");
            extend.put("result",isAvailable);
            extend.put("sdk","ironsource");
            if(mCallBack!=null)
                mCallBack.onAdsResult(extend.toString());
        }catch (Exception ex){
            SDKLog.error(SDKLog.TAG,"initIronSourceSDK CheckRewardVideo ->" + ex.toString());
        }
    }

    @Override
    public void loadRewardVideo(String currentShowADID) {
        SDKLog.info(SDKLog.TAG,"IronSource loadRewardVideo:" + currentShowADID);
        if(mRewardedAd == null){
            SDKLog.error(SDKLog.TAG,"IronSource loadRewardVideo:  mRewardedAd == null");
            return;
        }
        mCurrentShowADID = currentShowADID;
        try {
            if (mRewardedAd.isAdReady()) {
                mRewardedAd.showAd(mContext);
            }else {
                LoadNextRewardAd();
                JSONObject extInfo = new JSONObject();
                extInfo.put("extInfo",currentShowADID);
                extInfo.put("sdk","ironsource");

                JSONObject extend = new JSONObject();
                extend.put("Action","ShowAD");
                extend.put("result",6);
                // "extend" holds a JSON string rather than a nested object, so the receiver has to
                // parse the message twice to read the ID.
                extend.put("extend",extInfo.toString());
                if(mCallBack!=null)
                    mCallBack.onAdsResult(extend.toString());
            }
        }catch (Exception ex){
            SDKLog.error(SDKLog.TAG,"initIronSourceSDK LoadRewardedVideo ->" + ex.toString());
        }
    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onAdInfoChanged(@NonNull LevelPlayAdInfo adInfo) {
        SDKLog.debug(SDKLog.TAG,"IronSource onAdAvailable:" + adInfo.toString());
        try {

            JSONObject extend = new JSONObject();
            extend.put("Action","CheckAD");
            extend.put("result",true);
            extend.put("sdk","ironsource");
            if(mCallBack!=null)
                mCallBack.onAdsResult(extend.toString());
        }catch (Exception ex){
            SDKLog.error(SDKLog.TAG,"initIronSourceSDK onAdInfoChanged ->" + ex.toString());
        }
    }

    @Override
    public void onAdRewarded(@NonNull LevelPlayReward reward, @NonNull LevelPlayAdInfo adInfo) {
        SDKLog.debug(SDKLog.TAG,"IronSource onAdRewarded:" + adInfo.toString());
        try {
            JSONObject extInfo = new JSONObject();
            extInfo.put("extInfo",mCurrentShowADID);
            extInfo.put("sdk","ironsource");
            extInfo.put("instanceName",adInfo.getInstanceName());

            JSONObject extend = new JSONObject();
            extend.put("Action","ShowAD");
            extend.put("result",2);
            extend.put("extend",extInfo.toString());
            if(mCallBack!=null)
                mCallBack.onAdsResult(extend.toString());
        }catch (Exception ex){
            SDKLog.error(SDKLog.TAG,"initIronSourceSDK onAdRewarded ->" + ex.toString());
        }
    }

    @Override
    public void onAdClosed(@NonNull LevelPlayAdInfo adInfo) {
        SDKLog.debug(SDKLog.TAG,"IronSource onAdClosed:" + adInfo.toString());
        LoadNextRewardAd();
    }

    @Override
    public void onAdLoaded(@NonNull LevelPlayAdInfo adInfo) {
        SDKLog.debug(SDKLog.TAG,"IronSource onAdLoaded:" + adInfo.toString());
        try {
            JSONObject extend = new JSONObject();
            extend.put("Action","CheckAD");
            extend.put("result",true);
            extend.put("sdk","ironsource");
            if(mCallBack!=null)
                mCallBack.onAdsResult(extend.toString());
        }catch (Exception ex){
            SDKLog.error(SDKLog.TAG,"initIronSourceSDK onAdLoaded ->" + ex.toString());
        }
    }

    @Override
    public void onAdLoadFailed(@NonNull LevelPlayAdError error) {
        SDKLog.debug(SDKLog.TAG,"IronSource onAdLoadFailed:" + error.toString());
        try {
            JSONObject extend = new JSONObject();
            extend.put("Action","CheckAD");
            extend.put("result",false);
            extend.put("sdk","ironsource");
            if(mCallBack!=null)
                mCallBack.onAdsResult(extend.toString());
        }catch (Exception ex){
            SDKLog.error(SDKLog.TAG,"initIronSourceSDK onAdLoadFailed ->" + ex.toString());
        }
    }

    @Override
    public void onAdDisplayed(@NonNull LevelPlayAdInfo adInfo) {
        SDKLog.debug(SDKLog.TAG,"IronSource onAdDisplayed:" + adInfo.toString());
    }

    @Override
    public void onAdDisplayFailed(@NonNull LevelPlayAdError error, @NonNull LevelPlayAdInfo adInfo) {
        SDKLog.debug(SDKLog.TAG,"IronSource onAdDisplayFailed:" + error.toString());
        try {
            LoadNextRewardAd();
            JSONObject extend = new JSONObject();
            extend.put("Action","CheckAD");
            extend.put("result",false);
            extend.put("sdk","ironsource");
            if(mCallBack!=null)
                mCallBack.onAdsResult(extend.toString());
        }catch (Exception ex){
            SDKLog.error(SDKLog.TAG,"initIronSourceSDK onAdDisplayFailed ->" + ex.toString());
        }
    }


}
