/*
 * Puts the Facebook SDK login flow behind ILogin. init must run first: it creates the
 * CallbackManager and registers this object with LoginManager. The host must also forward
 * onActivityResult so the login dialog's outcome reaches onSuccess, onCancel or onError. Whether
 * from a cached token or a new dialog login, success leads to requestUserInfo, whose Graph "me"
 * request ends in onCompleted, which builds the Code 0 result. Cancel reports Code 1, while errors
 * and missing Graph data report Code 2.
 */
package com.quatator.yssdk.login.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quatator.yssdk.YSSDK;
import com.quatator.yssdk.login.ILogin;
import com.quatator.yssdk.login.ILoginCallback;
import com.quatator.yssdk.login.LOGINTYPE;
import com.quatator.yssdk.util.SDKLog;

import java.util.Arrays;

import org.json.JSONObject;

public class FacebookLogin implements ILogin, FacebookCallback<LoginResult>,
        GraphRequest.GraphJSONObjectCallback {

    /**
     * Set true as soon as the Graph request is sent, before any user data arrives, and cleared by
     * logout.
     */
    private boolean bLogin = false;
    private Activity activity;
    /**
     * Holds the callback from the latest login call. Until login has been called, onSuccess,
     * onCancel and onError return without reporting.
     */
    private ILoginCallback loginCallback;
    private CallbackManager callbackManager;

    @Override
    public void init(Activity activity) {
        this.activity = activity;
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    @Override
    public void login(String msg, ILoginCallback loginCallback) {
        SDKLog.debug(SDKLog.TAG, "Facebook login start -> ");
        this.loginCallback = loginCallback;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken.isExpired()) {
            LoginManager.getInstance()
                    .logInWithReadPermissions(activity, Arrays.asList("public_profile"));
            SDKLog.debug(SDKLog.TAG, "Facebook login start -> logInWithReadPermissions");
        } else {
            SDKLog.debug(SDKLog.TAG, "Facebook login start ->requestUserInfo ");
            requestUserInfo(accessToken);
        }
    }

    @Override
    public void switchLogin() {
        logout();
    }


    @Override
    public boolean isLogin() {
        return bLogin;
    }

    @Override
    public void logout() {
        try {
            SDKLog.debug(SDKLog.TAG, "Facebook logout -> ");
            // A token cached by an earlier run is logged out too, so the next login cannot reuse it.
            if (bLogin || AccessToken.getCurrentAccessToken() != null) {
                // LoginManager.logOut runs on a new thread, so onLogout and the reset of bLogin
                // below happen without waiting for it.
                new Thread(() -> {
                    try {
                        LoginManager.getInstance().logOut();
                    } catch (Throwable throwable) {
                        SDKLog.error(SDKLog.TAG, "Facebook logout failed" + throwable.toString());
                    }
                }).start();
            }
            loginCallback.onLogout();
            bLogin = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the Graph API for id, name and email. The request is asynchronous, and its reply
     * arrives in onCompleted with this object as the callback. Fields the reply lacks become ""
     * through optString there.
     */
    void requestUserInfo(AccessToken token) {
        SDKLog.debug(SDKLog.TAG, "Facebook login requestUserInfo -> ");
        SDKLog.debug(SDKLog.TAG, "Facebook login Token -> " + token.toString());
        GraphRequest request = GraphRequest.newMeRequest(token, this);
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
        bLogin = true;
    }

    @Override
    public void onSuccess(@Nullable LoginResult loginResult) {
        SDKLog.debug(SDKLog.TAG, "Facebook login onSuccess -> ");
        if (loginCallback == null) {
            return;
        }
        try {
            requestUserInfo(loginResult.getAccessToken());
        } catch (Exception e) {
            SDKLog.exception(SDKLog.TAG, e.toString());
        }
    }

    @Override
    public void onCancel() {
        SDKLog.debug(SDKLog.TAG, "Facebook login onCancel -> ");
        if (loginCallback == null) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            object.put("Code",1);
            object.put("Message","Cancel");
            loginCallback.onLoginResult(object.toString());
        } catch (Exception e) {
            SDKLog.exception(SDKLog.TAG, e.toString());
        }
    }

    @Override
    public void onError(@Nullable FacebookException e) {
        SDKLog.debug(SDKLog.TAG, "Facebook login onError -> " + e.toString());
        if (loginCallback == null) {
            return;
        }
        try {
            logout();
            JSONObject object = new JSONObject();
            object.put("Code", 2);
            object.put("Message", e.toString());
            loginCallback.onLoginResult(object.toString());
        } catch (Exception e2) {
            SDKLog.exception(SDKLog.TAG, e2.toString());
        }
    }

    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
        try {
            if (object != null) {
                SDKLog.debug(SDKLog.TAG, "Facebook login success object -> " + object.toString());
                SDKLog.debug(SDKLog.TAG,
                        "Facebook login success response -> " + response.getRawResponse());
                SDKLog.debug(SDKLog.TAG,
                        "Facebook login success json -> " + response.getJSONObject().toString());
                SDKLog.debug(SDKLog.TAG,
                        "Facebook login success arr -> " + response.getJSONArray());
                SDKLog.debug(SDKLog.TAG, "Facebook login success Token received");
                object.put("InstallReferrer", YSSDK.getInstance().getInstallReferrer());
                JSONObject retObj = new JSONObject();
                retObj.put("Code", 0);
                retObj.put("Id", object.optString("id"));
                retObj.put("Name", object.optString("name"));
                retObj.put("Email", object.optString("email"));
                retObj.put("AcessToken", response.getRequest().getAccessToken().getToken());
                // The enum value goes into the JSON as its constant name, "LT_Facebook".
                retObj.put("LoginType", LOGINTYPE.LT_Facebook);
                retObj.put("ExtInfo", object.toString());
                loginCallback.onLoginResult(retObj.toString());
            } else {
                SDKLog.error(SDKLog.TAG, "request data failed!");
                JSONObject retObj = new JSONObject();
                retObj.put("Code", 2);
                retObj.put("Message", "request data failed!");
                loginCallback.onLoginResult(retObj.toString());
            }
        } catch (Exception ex) {
            SDKLog.exception(SDKLog.TAG, ex.toString());
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
            SDKLog.exception(SDKLog.TAG, ex.toString());
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void reportLoginResult(String loginResult) {

    }

    @Override
    public boolean showAccountCenter() {
        return true;
    }


}
