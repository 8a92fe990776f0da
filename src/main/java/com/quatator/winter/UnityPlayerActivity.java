/*
 * Hosts the Unity player as the app's activity and connects it to the native SDKs. onCreate builds
 * the player and keeps the clipboard service, then starts YSSDK, the Unicorn customer-service SDK
 * and the consent flow. Lifecycle, input, configuration and memory events are passed to the
 * UnityPlayer, and several also go to YSSDK. Most public methods wrap a YSSDK call in
 * runOnMainThread, while the getters return BuildConfig or package values as strings. Results go
 * back to the game as JSON strings through CallUnityFunction, and the APK install flow shares
 * mAPKFullPath between InstallApk and onActivityResult so that a permission grant can retry the
 * install.
 */
package com.quatator.winter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.core.content.FileProvider;

import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;
import com.quatator.yssdk.ISDKListener;
import com.quatator.yssdk.YSSDK;
import com.quatator.yssdk.util.SDKLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IUnityPlayerLifecycleEvents because the UnityPlayer is built with this activity as
 * both its context and its lifecycle listener, so unload and quit are reported back here.
 */
public class UnityPlayerActivity
        extends Activity
        implements IUnityPlayerLifecycleEvents {

    private boolean bSDKInitSucess = false;

    private static final int THUMB_SIZE = 150;
    /**
     * Created in onCreate, and every lifecycle and input override uses it without a check, so all
     * of them depend on onCreate having run first.
     */
    protected UnityPlayer mUnityPlayer;

    /**
     * Static, so it is shared by all instances, and the most recent onCreate sets it; pasteStr
     * checks it for null before reading.
     */
    private static ClipboardManager myClipboard;

    /**
     * Set only when InstallApk has to send the user to the unknown-sources settings screen, so
     * that onActivityResult can retry with the same file; it stays empty until then.
     */
    private String mAPKFullPath = "";

    /**
     * Request code that onActivityResult matches to recognize the return from the unknown-sources
     * settings screen.
     */
    protected static final int INSTALL_PERMISS_CODE = 100026;
    /**
     * Sent in the "code" field of the error JSON for every APK install failure, whether the
     * permission was refused or the file could not be turned into a URI.
     */
    static final int ERROR_INSTALL_APK = 1000;

    /**
     * Fetched in initCMP and read again inside its consent callback to decide ad availability and
     * whether privacy options are needed.
     */
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    /**
     * Taken from WinterApplication in initUnicornSDK; sdkSetLanguage changes its templateId and
     * pushes the same object back to Unicorn.
     */
    private YSFOptions options;

    /**
     * Filled by the YSSDK listener's onInstallReferrer callback and empty until that callback
     * runs.
     */
    private String installReferrer = "";

    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        // Window features must be requested before setContentView, so this runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Runs the "unity" extra through the overridable hook and writes it back into the intent
        // before the UnityPlayer is created, so a subclass can change the player's command line.
        String cmdLine= updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);

        mUnityPlayer= new UnityPlayer(this, this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        // YSSDK is initialized before initCMP because the consent callback calls YSSDK.initAds.
        myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        // 初始化SDK
        initYSSDK();
        // 初始化客服SDK
        initUnicornSDK();
        //初始化cmp
        initCMP();
    }

    // When Unity player unloaded move task to background
    @Override public void onUnityPlayerUnloaded() {
        // Sends the whole task to the background instead of finishing the activity, so the process
        // keeps running after Unity unloads.
        moveTaskToBack(true);
    }

    // Callback before Unity player process is killed
    @Override public void onUnityPlayerQuitted() {
    }

    @Override protected void onNewIntent(Intent intent)
    {
        // Keep the latest intent as the activity's intent and pass it on to Unity and the SDK.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
        YSSDK.getInstance().onNewIntent(intent);

        schemeIntent(intent);
    }

    /**
     * Forwards deep links to the game: only a URI whose host exactly equals the expected host is
     * sent, whole, to GameMain.OpenView, and a different host or no host is ignored. Only
     * onNewIntent calls it, so the data of the launching intent is not forwarded by this path.
     */
    void schemeIntent(Intent intent) {
        if(intent == null||intent.getData() == null) return;

        Uri data = intent.getData();
        if (data != null && data.getHost() != null) {
            if(data.getHost().equals("gameapi.example")){
                UnityPlayer.UnitySendMessage("GameMain", "OpenView", data.toString());
            }
        }
    }

    // Quit Unity
    @Override protected void onDestroy ()
    {
        // Unity is destroyed before super.onDestroy, and YSSDK is told afterwards.
        mUnityPlayer.destroy();
        super.onDestroy();

        YSSDK.getInstance().onDestroy();
    }

    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
        // In onPause and onResume, super runs first, then Unity, then YSSDK; onStart and onStop
        // are passed to Unity only.
        mUnityPlayer.onPause();

        YSSDK.getInstance().onPause();
    }

    // Resume Unity
    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.onResume();

        YSSDK.getInstance().onResume();
    }

    @Override protected void onStart()
    {
        super.onStart();
        mUnityPlayer.onStart();
    }

    @Override protected void onStop()
    {
        super.onStop();
        mUnityPlayer.onStop();
    }

    // This ensures the layout will be correct.
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    // Low Memory Unity
    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    // Trim Memory Unity
    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the critical running level triggers Unity's low-memory handling; every other trim
        // level goes to super alone.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    // Notify Unity of the focus change.
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Multiple key events are passed straight to Unity.
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events skip normal dispatch. All other key actions go through super and
        // reach onKeyDown or onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE){
            return mUnityPlayer.injectEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // super is not called, so the Activity's default key handling, such as Back finishing the
        // activity, never runs, and injectEvent's return value alone decides whether the event is
        // consumed.
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    /*API12*/ public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
    }

    // Post Activity Result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // YSSDK sees every result, including INSTALL_PERMISS_CODE, before the switch handles the
        // install retry.
        YSSDK.getInstance().onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case INSTALL_PERMISS_CODE:
                // The settings screen answers RESULT_CANCELED even when the user allowed installs,
                // so the permission itself decides. If granted, the install is retried with the path
                // saved by InstallApk before it opened the settings screen.
                if(getPackageManager().canRequestPackageInstalls()) {
                    Log.v("InstallApk","Permission sucess! Reisntall ："+mAPKFullPath);
                    InstallApk(mAPKFullPath);
                }else{
                    // The error reaches the game as JSON through CommonErrorCallBack, with code
                    // ERROR_INSTALL_APK.
                    CommonErrorCallBack("没有授权安装未知应用，安装APK失败，请手动下载安装! ", ERROR_INSTALL_APK);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The consent callback runs whether or not gathering failed. An error is only logged, and
     * canRequestAds then decides ad availability, which goes first to GameMain.StartInitAds as
     * "true" or "false" and then as the same boolean to YSSDK.initAds.
     */
    void initCMP() {
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());

        googleMobileAdsConsentManager.gatherConsent(
                UnityPlayerActivity.this,
                consentError -> {
                    if (consentError != null) {
                        // Consent not obtained in current session.
                        SDKLog.warning(SDKLog.TAG, String.format("%s: %s",
                                consentError.getErrorCode(),
                                consentError.getMessage()));
                    }

                    boolean canReqAds = googleMobileAdsConsentManager.canRequestAds();
                    UnityPlayer.UnitySendMessage("GameMain", "StartInitAds",canReqAds?"true":"false");

                    YSSDK.getInstance().initAds(canReqAds);

                    if (canReqAds) {
                        SDKLog.info(SDKLog.TAG, "canRequestAds initializeMobileAdsSdk");
                    }

                    // When a privacy-options entry point is required, the options menu is rebuilt
                    // so that it can be shown.
                    if (googleMobileAdsConsentManager.isPrivacyOptionsRequired()) {
                        // Regenerate the options menu to include a privacy setting.
                        invalidateOptionsMenu();
                    }
                });
    }

    //--------------------主动调用的功能接口 开始---------------------
    void initUnicornSDK() {
        // The cast throws if the application is not a WinterApplication. If options stays null,
        // sdkSetLanguage fails inside its catch, which logs it, and the template is never applied.
        WinterApplication app = (WinterApplication) getApplication();
        if (app != null) {
            this.options = app.options();
        }

        // Called after options are read, and only if the cast above succeeded.
        Unicorn.initSdk();
    }

    /**
     * The channel names registered here must match the strings passed later to startLogin
     * ("LT_Google", "LT_Facebook") and startPurchase ("PT_Google"). Config is set before initSDK,
     * and both result callbacks send their raw string to NativeCallBack, so the game tells them
     * apart only by content.
     */
    void initYSSDK() {
        ArrayList<String> listChannel = new ArrayList<>();
        listChannel.addAll(Arrays.asList("LT_Google","LT_Facebook"));

        ArrayList<String> listIAPChannel = new ArrayList<>();
        listIAPChannel.addAll(Arrays.asList("PT_Google"));

        YSSDK.getInstance().initSDKConfig(listChannel,listIAPChannel);
        YSSDK.getInstance().setAdsPlatform("IronSource");
        YSSDK.getInstance().initSDK(this, new ISDKListener() {
            @Override
            public void onActionResult(String strContent) {
                SDKLog.debug(SDKLog.TAG, "YSSDK onActionResult" + strContent);

                CallUnityFunction(strContent);
            }

            @Override
            public void onInstallReferrer(String installReferrer) {
                UnityPlayerActivity.this.installReferrer = installReferrer;
            }

            @Override
            public void onAdsResult(String strContent) {
                CallUnityFunction(strContent);
            }
        });
    }

    //重新拉取IAP信息
    public void initIAPInfo(final String jsonParam){
        // This wrapper and the others like it return at once; the YSSDK call runs later on the
        // main thread with the captured parameter, so the caller gets no result or error from it.
        YSSDK.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                YSSDK.getInstance().initIAPInfo(jsonParam);
            }
        });
    }

    //Facebook登录
    public void sdkFacebookLogin(final String jsonParam){
        YSSDK.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                YSSDK.getInstance().startLogin("LT_Facebook",jsonParam);
            }
        });
    }

    //GooGle登录
    public void sdkGoogleLogin(final String jsonParam){
        YSSDK.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                YSSDK.getInstance().startLogin("LT_Google",jsonParam);
            }
        });
    }

    public void sdkPurchase(final String jsonParam){
        YSSDK.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                YSSDK.getInstance().startPurchase("PT_Google",jsonParam);
            }
        });
    }

    public void sdkRestorePurchase(final String jsonParam){
        YSSDK.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                // jsonParam is not used; the restore takes no arguments.
                YSSDK.getInstance().restorePurchase();
            }
        });
    }
    /**
     * Unicorn.logout runs right away on the caller's thread and does not wait for the queued YSSDK
     * logout.
     */
    public void sdkLogout(final String jsonParam){
        YSSDK.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                YSSDK.getInstance().logout(jsonParam);
            }
        });

        //登出客服系统
        Unicorn.logout();
    }

    public void sdkSetDebugPrefix(final String jsonParam){
        YSSDK.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                YSSDK.getInstance().setUploadDebugPrefix(jsonParam);
            }
        });
    }

    public String sdkGetChannelID(String p){
        return "";
    }

    // Check if a RewardVideo is available!
    public void CheckRewardVideo(final String sParam){
        YSSDK.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                YSSDK.getInstance().checkRewardVideoAds(sParam);
            }
        });
    }

    public void LoadRewardedVideo(String adId) {
        YSSDK.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                YSSDK.getInstance().loadRewardVideoAds(adId);
            }
        });
    }

    public void SetUserID(final String userId){
        YSSDK.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                YSSDK.getInstance().setUserID(userId);
            }
        });
    }

    //启动客服
    public void sdkHelp(final String jsonParam){
        // All four keys are required, because getString throws on a missing key. Any failure is
        // logged and no service screen opens.
        try {
            // Title names the service screen; Uri, SourceTitle and ExtInfo go in that order into
            // ConsultSource.
            JSONObject jsonObject = new JSONObject(jsonParam);
            String title = jsonObject.getString("Title");
            String url = jsonObject.getString("Uri");
            String sourceTitle = jsonObject.getString("SourceTitle");
            String ExtInfo = jsonObject.getString("ExtInfo");

            ConsultSource source = new ConsultSource(url, sourceTitle, ExtInfo);
            Unicorn.openServiceActivity(this, title, source);
        }
        catch (Exception e){
            SDKLog.error(SDKLog.TAG,"YSSDK sdkHelp -> Exception:"+e.toString());
        }
    }

    //设置语言
    public void sdkSetLanguage(String jsonParam){
        SDKLog.info(SDKLog.TAG,"sdkSetLanguage:"+jsonParam);

        try {
            JSONObject jsonObject = new JSONObject(jsonParam);
            String Language = jsonObject.getString("Language");
            String Area = jsonObject.getString("Area");
            String TemplateID = jsonObject.getString("TemplateID");

            Unicorn.setLocalLanguage(Language,Area);

            // Language and area are already set before this parse. A non-numeric TemplateID leaves
            // them changed while the options stay unchanged, and the error is logged.
            this.options.templateId = Long.parseLong(TemplateID);
            // Pushes the shared options object, now carrying the new template id, back to Unicorn.
            Unicorn.updateOptions(this.options);
        }
        catch (Exception e){
            SDKLog.error(SDKLog.TAG,"YSSDK sdkSetLanguage -> Exception:"+e.toString());
        }
    }

    //设置用户信息
    public void sdkSetUserInfo(String jsonParam){

        try {
            // Both keys are required. PlayerId becomes the user id, and ExtInfo is passed unparsed
            // as the user data string.
            JSONObject jsonObject = new JSONObject(jsonParam);
            String PlayerId = jsonObject.getString("PlayerId");
            String ExtInfo = jsonObject.getString("ExtInfo");

            YSFUserInfo userInfo = new YSFUserInfo();
            userInfo.userId = PlayerId;
            userInfo.data = ExtInfo;

            Unicorn.setUserInfo(userInfo);
        }
        catch (Exception e){
            SDKLog.error(SDKLog.TAG,"YSSDK sdkSetUserInfo -> Exception:"+e.toString());
        }
    }
    //--------------------主动调用的功能接口 结束---------------------

    public void sdkShareText(final String jsonParam) {
        YSSDK.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                YSSDK.getInstance().shareText(jsonParam);
            }
        });
    }
    public String getLocalPrice(String skuID) {

        // Runs synchronously on the caller's thread, unlike the queued wrappers, and returns
        // whatever YSSDK reports for the SKU.
        return YSSDK.getInstance().getLocalPrice(skuID);
    }

    public void sdkSetCustomUserId(String playerID) {

        // Unlike SetUserID, this calls YSSDK directly on the caller's thread, without posting to
        // the main thread.
        YSSDK.getInstance().setUserID(playerID);

    }

    public void sdkAppsFlyerEvent(String jsonParam){
        try {
            // Any exception from the upload is caught and logged, so a malformed event never
            // reaches the caller.
            YSSDK.getInstance().uploadGameEvent(jsonParam);
        }
        catch(Exception e){
            SDKLog.error(SDKLog.TAG,"YSSDK sdkAppsFlyerEvent -> Exception:"+e.toString());
        }
    }

    public void sdkAdjustEvent(String jsonParam){
        try {

            SDKLog.info(SDKLog.TAG,"YSSDK sdkAdjustEvent -> jsonParam:"+jsonParam);
        }
        catch(Exception e){
            SDKLog.error(SDKLog.TAG,"YSSDK sdkAdjustEvent -> Exception:"+e.toString());
        }
    }
    public void sdkAdjustRevenueEvent(String jsonParam){
        try {

            SDKLog.info(SDKLog.TAG,"YSSDK sdkAdjustRevenueEvent -> jsonParam:"+jsonParam);
        }
        catch(Exception e){
            SDKLog.error(SDKLog.TAG,"YSSDK sdkAdjustRevenueEvent -> Exception:"+e.toString());
        }
    }

    /**
     * Returns 1 when the bytes decode as an image and 0 when decodeByteArray gives null; the
     * bitmap is used only for the size log.
     */
    public int SharePicture(byte[] pngData) {
        Bitmap bmp = BitmapFactory.decodeByteArray(pngData, 0, pngData.length);

        if(bmp==null)
            return 0;

        Log.v("ShowPicture","with:"+bmp.getWidth()+" height:"+bmp.getHeight());

        return 1;
    }


    /**
     * On API 26 and up, installing needs the unknown-sources permission: if granted, the install
     * starts now, and if not, the settings screen opens and onActivityResult resumes the flow.
     * Below API 26 the install starts at once, and any exception becomes error JSON plus a log
     * line.
     */
    public void InstallApk(String strAPKPath) {

        try {
            File apkfile = new File(strAPKPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (getPackageManager().canRequestPackageInstalls()) {
                    InstallApkAboveN(apkfile);
                } else {
                    Log.v("InstallApk","canInstallPermission fail! ");
                    //请求安装未知应用来源的权限
                    Uri packageUri = Uri.parse("package:" + getPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                    // Saved before startActivityForResult so that the retry in onActivityResult
                    // uses this path.
                    mAPKFullPath = strAPKPath;
                    startActivityForResult(intent, INSTALL_PERMISS_CODE);
                }
            } else {
                InstallApkAboveN(apkfile);
            }
        }catch (Exception e){
            String strMsg = "安装APK失败，请手动下载安装！"+e.toString();
            CommonErrorCallBack(strMsg, ERROR_INSTALL_APK);
            Log.e("InstallApk",strMsg);
        }
    }

    /**
     * The authority is the package name plus ".YSFileProvider" and must match a provider declared
     * in the manifest. Only NullPointerException is caught here; others, such as the
     * IllegalArgumentException getUriForFile throws for a file outside the provider's paths, reach
     * the catch in InstallApk.
     */
    private void InstallApkAboveN(File apkfile)
    {
        Log.v("InstallApk","InstallApkAboveN");

        Uri fileUri;

        try {
            fileUri = FileProvider.getUriForFile(this, this.getPackageName() + ".YSFileProvider", apkfile);
        }catch (NullPointerException e){
            String strMsg = "安装APK失败，请手动下载安装！"+e.toString();
            CommonErrorCallBack(strMsg, ERROR_INSTALL_APK);
            Log.e("installPkgAboveN",strMsg);
            return;
        }

        //将对应url的apk安装
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK starts the installer in its own task, and the URI grants let it open the
        // content URI.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // The APK MIME type routes the intent to the system package installer.
        installIntent.setDataAndType(fileUri,"application/vnd.android.package-archive");
        startActivity(installIntent);
    }

    /**
     * strURL is used as the package of the store app through setPackage, not as a URL; the market
     * URI is built from this app's package name. If no app with that package handles the intent,
     * the exception is caught and logged.
     */
    public void ShowStoreReview(String strURL){

        try
        {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(strURL);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        catch(Exception e)
        {
            Log.e("winter debug ","ShowStoreReview :"+e.toString());
        }

    }

    /**
     * Calls YSSDK's openReviewView, while startLinkStore below calls YSSDK's openGameStore.
     */
    public  void openGameStore(final String Param){
        YSSDK.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                YSSDK.getInstance().openReviewView("google", Param);
            }
        });

        return;
    }

    public  String startLinkStore(final String Param){
        YSSDK.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                YSSDK.getInstance().openGameStore("google", Param);
            }
        });

        // "1" is returned before the queued call runs, so it does not signal that the store
        // opened.
        return "1";
    }

    /**
     * In these getters the argument is ignored and the values are fixed at build time in
     * BuildConfig.
     */
    public  String GetClientID(String p){

            return BuildConfig.ClientID;
    }

    public  String GetMedia(String p){

        return BuildConfig.Media;
    }
    public String GetMainURL(String p){

        // A literal kept in this method, not a BuildConfig field like those of its neighbours.
        return "https://gameapi.example";
    }

    public String GetRunMode(String p){

        return BuildConfig.RunMode;
    }

    public String GetVersionType(String p){

        return BuildConfig.VersionType;
    }

    public  String GetFreeDiskSpace(String p){
        String strResult = "0";

        try
        {
            // Measures the data partition; getAvailableBytes counts only bytes free to apps, so 2
            // GiB free gives "2147483648". Failures are logged and give "0".
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

            strResult = Long.toString(stat.getAvailableBytes());

            return strResult;
        }
        catch(Exception e)
        {
            Log.e("winter debug ","GetFreeDiskSpace :"+e.toString());
        }
        return strResult;
    }

    public  String GetQAConfig(String p){

        return "";
    }

    /**
     * Returns the integer versionCode as a decimal string, or "0" when the package lookup fails.
     */
    public  String GetVersionCode(String Param){
        PackageManager manager = this.getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            if(info!=null)
                return  String.valueOf(info.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            Log.v("winter debug ","GetVersionCode error :"+e.toString());
        }

        return "0";
    }

    public  String GetVersionName(String p){

        PackageManager manager = this.getPackageManager();

        try {
            // GetVersionName returns "" when the lookup fails; its log tag text is the same as in
            // GetVersionCode.
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            if(info!=null)
                return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v("winter debug ","GetVersionCode error :"+e.toString());
        }

        return "";
    }

    public String GetSignature(String p){

        PackageManager manager = this.getPackageManager();
        String strName = "";

        try{
            // toCharsString encodes the first signing certificate as a hex string; a failed lookup
            // leaves "".
            strName = manager.getPackageInfo(this.getPackageName(),PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
        }catch (PackageManager.NameNotFoundException e){
        }

        return strName;
    }

    /**
     * The system chooses the handler from the URI's scheme, for example a browser for an http
     * link.
     */
    public void OpenURL(String strURL){
        Intent intent=new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(strURL));
        startActivity(intent);
    }

    public void copyStr(String copyText){

        // The clip's label is "text", and the clip replaces whatever was on the clipboard.
        ClipData myClip = ClipData.newPlainText("text", copyText);
        myClipboard.setPrimaryClip(myClip);
    }

    /**
     * Reads only the first clip item. It returns "" when there is no clipboard, no clip, or an
     * item with no text.
     */
    public String pasteStr(){
        String str = "";
        if(myClipboard != null) {
            ClipData clip = myClipboard.getPrimaryClip();
            if(clip != null) {
                ClipData.Item item = clip.getItemAt(0);
                if(item != null) {
                    // Non-text clips (e.g. URIs or intents) have no text.
                    CharSequence text = item.getText();
                    if(text != null) {
                        str = text.toString();
                    }
                }
            }
        }
        return str;
    }

    public String GetNetworkState(String p) {
        return "";
    }

    /**
     * Builds {"action":"Error","msg":...,"code":...} and sends it through CallUnityFunction.
     * putOpt skips null values, so a null errMsg leaves out the "msg" key.
     */
    private static void CommonErrorCallBack(String errMsg, int iErrCode) {
        try {
            JSONObject jsonValue = new JSONObject();
            jsonValue.putOpt("action", "Error");
            jsonValue.putOpt("msg", errMsg);
            jsonValue.putOpt("code", iErrCode);

            CallUnityFunction(jsonValue.toString());
        } catch (JSONException e) {
            Log.e("winter debug ","LetTingStartPlugin :"+e.toString());
        }
    }

    /**
     * Static, so the listener and error paths can send results with no instance. Every result goes
     * to GameMain.NativeCallBack and is logged after sending.
     */
    private static void CallUnityFunction(String strJson){
        UnityPlayer.UnitySendMessage("GameMain", "NativeCallBack", strJson);
        Log.v("winter debug ","CallUnityFunction :"+strJson);
    }

    // Override this in your custom UnityPlayerActivity to tweak Unity's configuration
    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        // The default returns the argument unchanged; onCreate writes the result back into the
        // intent.
        return cmdLine;
    }
}
