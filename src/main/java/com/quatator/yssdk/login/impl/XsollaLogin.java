/*
 * Signs in through the Xsolla Login library. init builds an OAuth config with a project id and
 * client id and initializes the library on the application context. login picks the flow from
 * type: a non-empty type names a SocialNetwork constant and starts social auth; otherwise the
 * Xsolla widget is used. The host must forward the social result to onActivityResult. That method
 * finishes auth for the network chosen by the last login, then fetches user details and reports
 * them with the current token. bLogin gates that step and is cleared only by logout.
 */
package com.quatator.yssdk.login.impl;

import android.app.Activity;
import android.content.Intent;

import com.xsolla.android.login.LoginConfig;
import com.xsolla.android.login.XLogin;
import com.xsolla.android.login.callback.FinishSocialCallback;
import com.xsolla.android.login.callback.GetCurrentUserDetailsCallback;
import com.xsolla.android.login.callback.StartSocialCallback;
import com.xsolla.android.login.callback.StartXsollaWidgetAuthCallback;
import com.xsolla.android.login.entity.response.UserDetailsResponse;
import com.xsolla.android.login.social.SocialNetwork;
import com.quatator.yssdk.YSSDK;
import com.quatator.yssdk.login.ILogin;
import com.quatator.yssdk.login.ILoginCallback;
import com.quatator.yssdk.util.SDKLog;

import org.json.JSONObject;

public class XsollaLogin implements ILogin {

    /**
     * Set when finishSocialAuth succeeds. While it is true, onActivityResult ignores every result.
     */
    private boolean bLogin = false;
    private Activity activity;
    /**
     * Remembered so that onActivityResult finishes the flow for the same network. A widget login
     * leaves it at its previous value, which is null if no social login has run.
     */
    private SocialNetwork curNetwork;
    private ILoginCallback loginCallback;

    @Override
    public void init(Activity activity) {
        this.activity = activity;


        LoginConfig.OauthBuilder loginBuilder = new LoginConfig.OauthBuilder();
        loginBuilder.setProjectId("YOUR_XSOLLA_PROJECT_ID");
        loginBuilder.setOauthClientId(0);
        LoginConfig loginConfig = loginBuilder.build();

        // Initialized on the application context from YSSDK rather than on the activity.
        XLogin.init(YSSDK.getInstance().getMainApplication().getApplicationContext(),loginConfig);
    }

    @Override
    public void login(String type, ILoginCallback loginCallback) {
        this.loginCallback = loginCallback;
        // A null or empty type selects the widget flow below.
        if(type!=null && type.length()>0){
            // valueOf needs the exact enum constant name. An unknown name throws
            // IllegalArgumentException, which is not caught here and reaches the caller of login.
            this.curNetwork = SocialNetwork.valueOf(type);
            XLogin.startSocialAuth(this.activity, this.curNetwork, new StartSocialCallback(){
                @Override
                public void onAuthStarted(){
                    SDKLog.info(SDKLog.TAG,"XsollaLogin login -> startSocialAuth onAuthStarted ");
                }
                @Override
                public void onError(Throwable throwable, String error) {
                    SDKLog.error(SDKLog.TAG,"XsollaLogin login -> startSocialAuth onAuthStarted onError:"+error);
                    try {
                        JSONObject outObj = new JSONObject();
                        outObj.put("Code",10);
                        outObj.put("Message",error);
                        XsollaLogin.this.loginCallback.onLoginResult(outObj.toString());
                    }catch(Exception e){
                        SDKLog.error(SDKLog.TAG, String.format("XsollaLogin login startSocialAuth -> Exception:%s ",e.toString()));
                    }
                }
            });
        }else{
            // Widget failures are reported the same way as social start failures, as Code 10.
            XLogin.startAuthWithXsollaWidget(this.activity, new StartXsollaWidgetAuthCallback() {
                @Override
                public void onAuthStarted() {
                    SDKLog.info(SDKLog.TAG,"XsollaLogin login -> startAuthWithXsollaWidget onAuthStarted ");
                }
                @Override
                public void onError(Throwable throwable, String error) {
                    SDKLog.error(SDKLog.TAG,"XsollaLogin login -> startAuthWithXsollaWidget onError:"+error);
                    try {
                        JSONObject outObj = new JSONObject();
                        outObj.put("Code",10);
                        outObj.put("Message",error);
                        XsollaLogin.this.loginCallback.onLoginResult(outObj.toString());
                    }catch(Exception e){
                        SDKLog.error(SDKLog.TAG, String.format("XsollaLogin login startAuthWithXsollaWidget -> Exception:%s ",e.toString()));
                    }
                }
            });
        }
    }

    @Override
    public void switchLogin() {
        // Switching only logs out; no new login is started.
        logout();
    }

    @Override
    public boolean isLogin() {
        return bLogin;
    }
    @Override
    public boolean showAccountCenter() {
        return false;
    }
    @Override
    public void logout() {
        try{
            // bLogin is cleared only when XLogin.logout returns normally. If it throws, the flag
            // stays set and onActivityResult keeps ignoring results.
            XLogin.logout();
            this.bLogin = false;
        }catch(Exception e){
            SDKLog.error(SDKLog.TAG, String.format("XsollaLogin logout -> Exception:%s ",e.toString()));
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful login, later results skip finishSocialAuth entirely, so a fresh login
        // first needs logout to clear the flag.
        if(this.bLogin)
            return;
        XLogin.finishSocialAuth(this.activity, this.curNetwork,requestCode,resultCode,data, new FinishSocialCallback(){
            @Override
            public void onAuthSuccess() {
                // The flag is set before user details are fetched, so a details error still leaves
                // isLogin returning true.
                XsollaLogin.this.bLogin = true;
                SDKLog.debug(SDKLog.TAG, "XsollaLogin login onSuccess -> !");
                XLogin.getCurrentUserDetails(new GetCurrentUserDetailsCallback(){
                    @Override
                    public void onSuccess(UserDetailsResponse response) {
                        SDKLog.error(SDKLog.TAG,String.format("XsollaLogin login sucess -> getCurrentUserDetails:%s ", response.toString()));
                        String name = response.getName();
                        String id = response.getId();
                        // The token is read from XLogin at the moment the details arrive.
                        String token = XLogin.getToken();
                        try{
                            // The success JSON carries Code 0, Id, Name and "AcessToken" only; no
                            // ExtInfo is added here.
                            JSONObject outObj = new JSONObject();
                            outObj.put("Code",0);
                            outObj.put("Id",id);
                            outObj.put("Name",name);
                            outObj.put("AcessToken",token);
                            XsollaLogin.this.loginCallback.onLoginResult(outObj.toString());
                        }catch(Exception e){
                            SDKLog.error(SDKLog.TAG, String.format("XsollaLogin login sucess -> Exception:%s ",e.toString()));
                        }

                    }
                    @Override
                    public void onError(Throwable throwable, String error) {
                        // A null error is replaced by the text "null" in both the log and the Code
                        // 10 result.
                        SDKLog.error(SDKLog.TAG, String.format("XsollaLogin login sucess -> getCurrentUserDetails onError:%s",error!=null ? error : "null"));
                        try {
                            JSONObject outObj = new JSONObject();
                            outObj.put("Code",10);
                            outObj.put("Message",error!=null ? error : "null");
                            XsollaLogin.this.loginCallback.onLoginResult(outObj.toString());
                        }catch(Exception e){
                            SDKLog.error(SDKLog.TAG, String.format("XsollaLogin login onAuthCancelled -> Exception:%s ",e.toString()));
                        }
                    }
                });
            }
            @Override
            public void onAuthCancelled(){
                // A cancelled auth is reported as Code 1 with the message "Cancel", and bLogin
                // stays false.
                try {
                    JSONObject outObj = new JSONObject();
                    outObj.put("Code",1);
                    outObj.put("Message","Cancel");
                    XsollaLogin.this.loginCallback.onLoginResult(outObj.toString());
                }catch(Exception e){
                    SDKLog.error(SDKLog.TAG, String.format("XsollaLogin login onAuthCancelled -> Exception:%s ",e.toString()));
                }
            }
            @Override
            public void onAuthError(Throwable throwable, String error) {
                // An auth error is reported as Code 10 with the library's error text, and bLogin
                // stays false.
                SDKLog.error(SDKLog.TAG, String.format("XsollaLogin login onAuthError -> onError:%s",error));
                try {
                    JSONObject outObj = new JSONObject();
                    outObj.put("Code",10);
                    outObj.put("Message",error);
                    XsollaLogin.this.loginCallback.onLoginResult(outObj.toString());
                }catch(Exception e){
                    SDKLog.error(SDKLog.TAG, String.format("XsollaLogin login onAuthError -> Exception:%s ",e.toString()));
                }
            }
        });

    }
    @Override
    public void onDestroy() {

    }
}
