/*
 * A lazily created singleton that gives a host game one entry point to login, payment, ads, event
 * tracking, stored preferences and install-referrer data, and passes each call on to the matching
 * subsystem. Call setApplication first, because it creates the preference helper and the tracking
 * handler that initSDK uses at once. Then call initSDKConfig, which fills the login and pay type
 * lists that initSDK hands to the login and pay singletons. Ad calls depend on setAdsPlatform
 * having chosen a handler and do nothing otherwise. The host activity's lifecycle and result
 * callbacks are passed on to login, pay and ads.
 */
package com.quatator.yssdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.quatator.yssdk.ads.IAds;
import com.quatator.yssdk.ads.impl.IronSourceAds;
import com.quatator.yssdk.login.LOGINTYPE;
import com.quatator.yssdk.pay.PAYTYPE;
import com.quatator.yssdk.util.EventTrackHandler;
import com.quatator.yssdk.util.LOGLEVEL;
import com.quatator.yssdk.util.SDKLog;
import com.quatator.yssdk.util.SDKUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class YSSDK {

    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static YSSDK instance;

    /**
     * Turned on near the end of initSDK, so any later initSDK call returns at once and ignores its
     * activity and listener.
     */
    private boolean bInit = false;
    /**
     * Only stored and returned by this class.
     */
    private boolean bSanBoxTest = false;
    private boolean bDebugMode = false;

    /**
     * The activity passed to initSDK, used for ads, the referrer client, sharing and the version
     * lookup; null until initSDK runs.
     */
    private Activity context;
    private Application application;

    private IAds mIAdsHander;
    private ISDKListener sdkListener;
    private EventTrackHandler sdkEventTrackHandler;
    private SDKUtil sdkUtil;


    /**
     * Set by initSDK to the ANDROID_ID in brackets; setUploadDebugPrefix appends to it, so before
     * initSDK the appended prefix follows the text "null".
     */
    private String basePrefix;

    /**
     * Holds the cached or freshly fetched referrer; an empty or null stored value makes
     * initReferrer ask the referrer service again.
     */
    private String installReferrer = "";

    /**
     * Kept as a field so the asynchronous callback can read the referrer from this client and
     * close it.
     */
    InstallReferrerClient referrerClient;

    /**
     * initSDKConfig only appends to these lists, so calling it twice adds each type twice.
     */
    List<LOGINTYPE> LoginTypes = new ArrayList<LOGINTYPE>();
    List<PAYTYPE> PayTypes = new ArrayList<PAYTYPE>();
    /**
     * Bound to the main looper when the instance is built, so anything posted to it runs on the UI
     * thread.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private YSSDK() {

    }

    public static YSSDK getInstance() {
        if (instance == null) {
            instance = new YSSDK();
        }
        return instance;
    }

    /**
     * Each call replaces both helpers, which are built on the application rather than the
     * activity.
     */
    public void setApplication(Application application){

       this.application= application;

       SDKLog.info(SDKLog.TAG, "Init SDK setApplication !");

       sdkUtil = new SDKUtil(this.application);

       sdkEventTrackHandler= new EventTrackHandler(this.application);

    }

    public Application getMainApplication()
    {
        return application;
    }

    /**
     * Login and pay are set up before activity tracking and the referrer lookup; context and
     * listener are assigned first because initReferrer and its callback use them.
     */
    public void initSDK(Activity activity, ISDKListener listener) {
        // 防止重复初始化
        if(bInit)  return;

        // sdkUtil is used here before any other step, so setApplication must already have run.
        SDKLog.info(SDKLog.TAG, "Init SDK,SDK version:"+sdkUtil.getSdkPropperty("SDK_VERSION"));
        
        SDKLog.setLogConfig(activity);
        this.context   = activity;
        this.sdkListener = listener;

        //初始化登录
        YSLoginSDK.getInstance().initLogin(LoginTypes, context,  listener);

        //初始化支付
        YSPaySDK.getInstance().initPay(PayTypes,context,  listener);


        sdkEventTrackHandler.InitActivityTrack(activity);

        initReferrer();//初始化渠道数据

        SDKLog.info(SDKLog.TAG, "Init SDK Sucess!");
        // Set before the ANDROID_ID lookup, so an exception there still leaves the SDK marked as
        // initialized and only the upload prefix is skipped.
        bInit = true;
        try{
            String androidID = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
            // For example, an ANDROID_ID of 1a2b gives the prefix "[1a2b]".
            basePrefix = String.format("[%s]", androidID);
            SDKLog.setUploadPrefix(basePrefix);
        }
        catch (Exception e)
        {
            SDKLog.error(SDKLog.TAG, "Get ANDROID_ID Error:"+e.toString());
        }

    }


    /**
     * Returns "" before initSDK, when the package is not found, or when no info comes back.
     */
    public String GetVersionName()
    {
        if(context==null) return "";

        PackageManager pm = context.getPackageManager();
        try
        {
            PackageInfo   info = pm.getPackageInfo(context.getPackageName(), 0);
            if (info != null)
            {
                return info.versionName;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            SDKLog.exception(SDKLog.TAG, "GetVersionCode error :"+e.toString());
        }
        return "";
    }

    //初始化渠道
    void initReferrer()
    {
        // A non-empty stored value is reported to the listener at once with no service call;
        // otherwise the Play Install Referrer service is queried asynchronously.
        installReferrer=sdkUtil.getPreferences("InstallReferrer");
        if((installReferrer==null||installReferrer.isEmpty()))
        {
            referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(new InstallReferrerStateListener()
            {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Only OK saves the referrer to preferences; every other code sends its name
                    // to the listener as the referrer string and saves nothing, so the next
                    // initSDK asks again.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK: {
                            try {
                                ReferrerDetails response = referrerClient.getInstallReferrer();
                                response.getReferrerClickTimestampSeconds();
                                response.getInstallBeginTimestampSeconds();
                                response.getGooglePlayInstantParam();
                                // Assigning the field here lets getInstallReferrer return the
                                // value before it is written to preferences.
                                installReferrer = response.getInstallReferrer();

                                sdkListener.onInstallReferrer(installReferrer);
                                //shared preferences

                                sdkUtil.setPreferences("InstallReferrer", installReferrer);
                            } catch (RemoteException e) {
                                // On a RemoteException the listener hears nothing and nothing is
                                // cached.
                                e.printStackTrace();
                            }
                            break;
                        }
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            sdkListener.onInstallReferrer("FEATURE_NOT_SUPPORTED");
                            SDKLog.error(SDKLog.TAG, "InstallReferrerClient Feature not supported..");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            sdkListener.onInstallReferrer("SERVICE_UNAVAILABLE");
                            SDKLog.error(SDKLog.TAG, "InstallReferrerClient Fail to establish connection");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                            sdkListener.onInstallReferrer("DEVELOPER_ERROR");
                            SDKLog.error(SDKLog.TAG, "InstallReferrerClient Fail to establish connection");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR:
                            sdkListener.onInstallReferrer("PERMISSION_ERROR");
                            SDKLog.error(SDKLog.TAG, "InstallReferrerClient Fail to establish connection");
                            break;
                    }
                    // Whatever the answer, the referrer service is no longer needed.
                    referrerClient.endConnection();
                }
                // A disconnect is ignored, with no reconnect attempt.
                @Override
                public void onInstallReferrerServiceDisconnected() {
                }

            });

        }else{

            try  {
                // Failures inside the host listener are caught and logged so initSDK can finish.
                if(sdkListener!=null) sdkListener.onInstallReferrer(installReferrer);
            }  catch (Exception e)
            {
                SDKLog.error(SDKLog.TAG, "onInstallReferrer -> Exception:" + e);
            }

        }
    }

    public String getInstallReferrer(){
        return  installReferrer;
    }

    /**
     * True lowers the threshold to info logging; false keeps only errors.
     */
    public void setDebugInfo( boolean isDebug){
        bDebugMode = isDebug;

        if(bDebugMode)
        {
            SDKLog.setDebugLogLevel(LOGLEVEL.LL_Info);
        }
        else
        {
            SDKLog.setDebugLogLevel(LOGLEVEL.LT_Error);
        }
    }

    public boolean isDebugMode( ){
        return  bDebugMode;
    }

    public void setSanBoxTest(boolean isSandbox) {
        this.bSanBoxTest = isSandbox;
    }

    public boolean getSanBoxTest( ){
        return  bSanBoxTest;
    }

    /**
     * valueOf throws IllegalArgumentException on an unknown name, and types added before it stay:
     * ["LT_Google","X"] adds LT_Google, then throws on "X".
     */
    public void initSDKConfig( final  List<String> loginTypes, List<String>  payTypes){

        for (String  lt:loginTypes){
            LoginTypes.add(LOGINTYPE.valueOf(lt));
        }

        for (String  pt:payTypes){
            PayTypes.add(PAYTYPE.valueOf(pt));
        }
    }

    /**
     * Only the exact, case-sensitive "IronSource" creates a handler; any other name is logged and
     * leaves the current handler unchanged.
     */
    public  void setAdsPlatform(String platform)
    {
        switch (platform)
        {
            case "IronSource":
                mIAdsHander = new IronSourceAds();
                break;
            default:
                 SDKLog.error(SDKLog.TAG, " Valid AD Platform: "+platform);
                 break;
        }
    }


    /**
     * Passes the activity and listener from initSDK, so call it after initSDK; without a platform
     * it does nothing.
     */
    public void initAds(boolean canRequestAds)
    {
        if(mIAdsHander != null)
        {
            mIAdsHander.initAds(context,sdkListener,canRequestAds);
        }
    }

    public void loadRewardVideoAds(String ads_id)
    {
        if(mIAdsHander != null)
        {
            mIAdsHander.loadRewardVideo(ads_id);
        }
    }

    public void checkRewardVideoAds(String ads_id)
    {
        if(mIAdsHander != null)
        {
            mIAdsHander.checkRewardVideo(ads_id);
        }
    }

    /**
     * The user ID goes to whichever of the ad handler and the tracking handler exists.
     */
    public void setUserID(String userId)
    {
        if(mIAdsHander != null)
        {
            mIAdsHander.setUserID(userId);
        }

        if(sdkEventTrackHandler != null)
        {
            sdkEventTrackHandler.SetUserID(userId);
        }
    }

    public void setCustomValue(String customValue)
    {
        if(sdkEventTrackHandler!=null)
        {
            sdkEventTrackHandler.setCustomValue(customValue);
        }
    }


    public void setUploadDebugInfo(String url)
    {
        SDKLog.setUploadDebugUrl(url);
    }

    /**
     * For example, a base "[1a2b]" and the prefix "_dev" give "[1a2b]_dev".
     */
    public  void setUploadDebugPrefix(String prefix)
    {
        SDKLog.setUploadPrefix(basePrefix + prefix);
    }


    public void initIAPInfo(String data){

        YSPaySDK.getInstance().initIAP(data);
    }


    /**
     * The runnable is always queued through the main-thread handler, so it runs later even when
     * this is called on the main thread.
     */
    public void runOnMainThread(Runnable runnable){
        if(mainThreadHandler!=null)
        {
            mainThreadHandler.post(runnable);
        }else{
            if(context!=null)
            {
                context.runOnUiThread(runnable);
            }
        }
    }


    //外部事件/////////////////////////////////////////////////////////////////////////////////////////////
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result goes to both login and pay, in that order.
        YSLoginSDK.getInstance().onActivityResult(  requestCode,  resultCode,  data);
        YSPaySDK.getInstance().onActivityResult(requestCode,resultCode,data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        YSLoginSDK.getInstance().onRequestPermissionsResult( requestCode,  permissions,  grantResults);
    }

    public void onDestroy(){

        YSLoginSDK.getInstance().onDestroy();
        YSPaySDK.getInstance().onDestroy();
    }

    /**
     * Every resume also restores purchases through the pay singleton.
     */
    public void onResume(){

        if(mIAdsHander != null)
        {
            mIAdsHander.onResume(context);
        }

        YSPaySDK.getInstance().restorePurchase();
    }

    public void onPause(){

        if(mIAdsHander != null)
        {
            mIAdsHander.onPause(context);
        }

        YSPaySDK.getInstance().onPause();
    }

    public void onNewIntent(Intent intent)
    {
         YSPaySDK.getInstance().onNewIntent(intent);
    }

    //外部调用///////////////////////////////////////////////////////////////////////////

    public void facebookLogin(final String data)
    {
        YSLoginSDK.getInstance().login(LOGINTYPE.LT_Facebook,data);
    }

    public void googleLogin(final String data)
    {
        YSLoginSDK.getInstance().login(LOGINTYPE.LT_Google,data);
    }

    public void startLogin(final String logintype, final String data){

        // An unknown name throws IllegalArgumentException to the caller here, unlike logout, which
        // catches it.
        LOGINTYPE login_type =  LOGINTYPE.valueOf(logintype);
        YSLoginSDK.getInstance().login(login_type,data);
    }

    public void logout(final String logintype){
        // An empty type logs out of every provider, and so does a name that LOGINTYPE does not
        // recognise, after the catch.
        if(logintype.isEmpty())
        {
            YSLoginSDK.getInstance().logoutAll(logintype);
        }
        else
        {
            try{

                LOGINTYPE login_type =  LOGINTYPE.valueOf(logintype);
                YSLoginSDK.getInstance().logout(login_type);
            }
            catch (Exception e)
            {
                YSLoginSDK.getInstance().logoutAll(logintype);
                SDKLog.error(SDKLog.TAG, "YSSDK logout type:->"+logintype);
            }
        }

    }

    public void googlePurchase(final String data){

        YSPaySDK.getInstance().purchase(PAYTYPE.PT_Google,data);
    }

    public void startPurchase(final String paytype, final String data){
        YSPaySDK.getInstance().purchase(PAYTYPE.valueOf(paytype),data);
    }

    public void restorePurchase(){

        YSPaySDK.getInstance().restorePurchase();
    }


    /**
     * Always asks the Google pay type, whatever pay types were configured.
     */
    public String getLocalPrice(String productId)
    {
        return YSPaySDK.getInstance().getLocalPrice(PAYTYPE.PT_Google,productId);
    }

    public void setPreferences(String key ,String values)
    {
        sdkUtil.setPreferences(key,values);
    }

    public String  getPreferences(String key) {
        return sdkUtil.getPreferences(key);
    }

    /**
     * Store names are matched exactly in lower case; exceptions from the pay SDK are logged rather
     * than thrown.
     */
    public void openGameStore(final String storeType, final String json){

        try{
            switch (storeType)
            {
                case "google":
                    YSPaySDK.getInstance().openGameStore(PAYTYPE.PT_Google);
                    break;
                case "qooapp":
                    YSPaySDK.getInstance().openGameStore(PAYTYPE.PT_QooApp);
                    break;
                default:
                    SDKLog.debug(SDKLog.TAG, " openGameStore Valid Platform: "+storeType);
                    break;
            }
        }catch (Exception e)
        {
            SDKLog.exception(SDKLog.TAG, "openGameStore Exception:"+e.toString());
        }
    }

    /**
     * Unlike openGameStore, "rustore" is also accepted here.
     */
    public void openReviewView(final String storeType, final String json){

        try{
            switch (storeType)
            {
                case "google":
                    YSPaySDK.getInstance().OpenReviewView(PAYTYPE.PT_Google);
                    break;
                case "rustore" :
                    YSPaySDK.getInstance().OpenReviewView(PAYTYPE.PT_RuStore);
                    break;
                case "qooapp":
                    YSPaySDK.getInstance().OpenReviewView(PAYTYPE.PT_QooApp);
                    break;
                default:
                    SDKLog.debug(SDKLog.TAG, " OpenReviewView Valid Platform: "+storeType);
                    break;
            }
        }catch (Exception e)
        {
            SDKLog.exception(SDKLog.TAG, "OpenReviewView Exception:"+e.toString());
        }
    }

    /**
     * Both "title" and "content" are required; a missing key throws a JSONException, which is
     * logged, and no chooser opens.
     */
    public void shareText(String json)
    {
        try{
            JSONObject jsonobj = new JSONObject(json);

            String stitle= jsonobj.getString("title");
            String scontent= jsonobj.getString("content");
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, scontent);
            sendIntent.setType("text/plain");
            // Verify that the intent will resolve to an activity
            if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(Intent.createChooser(sendIntent, stitle));
            }
        }
        catch (Exception e)
        {
            SDKLog.exception(SDKLog.TAG, "shareText Exception:"+e.toString());
        }
    }

    /**
     * The raw JSON goes to tracking first. For {"eventKey":"af_login","eventValue":"ok"}, "ok" is
     * then reported to the login SDK. A missing key throws only after tracking has already run.
     */
    public void uploadGameEvent(String  json)
    {
        if(sdkEventTrackHandler == null) return;

        sdkEventTrackHandler.TrackGameEvent( json);
        try{
            JSONObject jsonobj = new JSONObject(json);
            String seventKey = jsonobj.getString("eventKey");
            String seventValue= jsonobj.getString("eventValue");
            if(seventKey.equals("af_login"))
            {
                YSLoginSDK.getInstance().reportLoginResult(seventValue);
            }

        }  catch (Exception e)
        {
            SDKLog.exception(SDKLog.TAG, "reportLoginResult Exception:"+e.toString());
        }
    }

    /**
     * Does nothing until setApplication has created the tracking handler.
     */
    public void trackPurchaseEvent(String json)
    {
        if(sdkEventTrackHandler==null) return;
        sdkEventTrackHandler.TrackPurchaseEvent( json);
    }
}
