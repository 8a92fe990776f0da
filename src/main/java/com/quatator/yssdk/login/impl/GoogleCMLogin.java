/*
 * Signs in with Google through the AndroidX Credential Manager, using a Sign in with Google
 * option. init builds the manager and one reusable credential request from the server client ID
 * resource, and login must come after it. login runs that request asynchronously. handleSignIn
 * turns a Google ID token credential into a Code 0 result, and cancellation, errors and unexpected
 * credential types all go through loginFailCallback as Code 10. logout clears the stored
 * credential state on the same executor.
 */
package com.quatator.yssdk.login.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.quatator.yssdk.R;
import com.quatator.yssdk.login.ILogin;
import com.quatator.yssdk.login.ILoginCallback;
import com.quatator.yssdk.login.LOGINTYPE;
import com.quatator.yssdk.util.SDKLog;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class GoogleCMLogin implements ILogin {

    /**
     * Set true only after a Code 0 result has been handed to the callback. logout clears it at
     * once, before the clearing finishes.
     */
    private boolean bLogin = false;
    private Activity activity;
    private static boolean oneTapStatus = false;
    private CredentialManager credentialManager;
    /**
     * Built once in init and reused by every login, so the client ID stays fixed for the life of
     * this object.
     */
    private GetCredentialRequest getCredentialRequest;
    private ILoginCallback loginCallback;
    /**
     * With a single thread, callbacks from login and logout run one after another, never at the
     * same time.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    @Override
    public void init(Activity activity) {
        String googleClientID = activity.getString(R.string.server_client_id);
        this.activity = activity;
        credentialManager = CredentialManager.Companion.create(this.activity);

        GetSignInWithGoogleOption googleIdOption = new GetSignInWithGoogleOption.Builder(
                googleClientID)
                .build();


        getCredentialRequest = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build();
        SDKLog.debug(SDKLog.TAG,"google login init -> ");

    }

    @Override
    public void login(String msg, ILoginCallback loginCallback) {
        SDKLog.debug(SDKLog.TAG,"google login start -> ");
        this.loginCallback = loginCallback;
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(() -> {
            if (oneTapStatus) {
                oneTapStatus = false;
            }
            SDKLog.debug(SDKLog.TAG,"Login Preparing credentials with Google was cancelled.");
            loginFailCallback("Cancel login");
        });
        // Every call shares one single-thread executor. Callbacks run on it rather than the main
        // thread, so loginCallback is invoked from a background thread.
        credentialManager.getCredentialAsync(activity, getCredentialRequest, cancellationSignal, executor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse getCredentialResponse) {
                handleSignIn(getCredentialResponse);
            }

            @Override
            public void onError(GetCredentialException e) {
                loginFailCallback(e.toString());
                SDKLog.error(SDKLog.TAG,"google login fail -> " + e.toString());
            }
        });

    }

    /**
     * Only a CustomCredential of the Google ID token type counts as success. Any other credential
     * reports Code 10 "Unexpected type of credential". If building or delivering the result
     * throws, the exception is only logged and bLogin stays false.
     */
    void handleSignIn(GetCredentialResponse result) {
        SDKLog.debug(SDKLog.TAG,"google login requestUserInfo -> ");
        // Handle the successfully returned credential.
        Credential credential = result.getCredential();

        if (credential instanceof CustomCredential) {
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                // Use googleIdTokenCredential and extract id to validate and
                // authenticate on your server.
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential
                        .createFrom(((CustomCredential) credential).getData());

                String idToken = googleIdTokenCredential.getIdToken();

                try {
                    JSONObject retObj = new JSONObject();
                    retObj.put("Code", 0);
                    retObj.put("Id", googleIdTokenCredential.getId());
                    // A missing display name makes put remove the key, so "Name" is then left out
                    // of the result.
                    retObj.put("Name", googleIdTokenCredential.getDisplayName());
                    retObj.put("AcessToken", idToken);
                    retObj.put("LoginType", LOGINTYPE.LT_GoogleCM);
                    loginCallback.onLoginResult(retObj.toString());

                    SDKLog.debug(SDKLog.TAG, "googleIdTokenCredential："+googleIdTokenCredential.getId());

                    bLogin = true;
                } catch (Exception e) {
                    SDKLog.error(SDKLog.TAG, String.format("google requestUserInfo -> Exception:%s ", e.toString()));
                }

            } else {
                SDKLog.error(SDKLog.TAG, "Unexpected type of credential");
                loginFailCallback("Unexpected type of credential");
            }
        } else {
            // Catch any unrecognized credential type here.
            SDKLog.error(SDKLog.TAG, "Unexpected type of credential");
            loginFailCallback("Unexpected type of credential");
        }
    }

    /**
     * Every failure path reports Code 10 with the reason as Message. Any exception is swallowed,
     * so the failure goes unreported, for example when loginCallback is still null because login
     * was never called.
     */
    void loginFailCallback(String  errMsg){

        try {
            JSONObject retObj = new JSONObject();
            retObj.put("Code", 10);
            retObj.put("Message", errMsg);
            loginCallback.onLoginResult(retObj.toString());
        } catch (Exception ignored) {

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
            ClearCredentialStateRequest request = new ClearCredentialStateRequest();
            CancellationSignal cancellationSignal = new CancellationSignal();
            cancellationSignal.setOnCancelListener(() -> {
                if (oneTapStatus) {
                    oneTapStatus = false;
                }
                SDKLog.debug(SDKLog.TAG,"Logout Preparing credentials with Google was cancelled.");
                loginFailCallback("Cancel Sign out");
            });
            if (credentialManager != null) {
                credentialManager.clearCredentialStateAsync(request, cancellationSignal, executor, new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void aVoid) {
                        SDKLog.debug(SDKLog.TAG, "google注销登录成功");
                        // Fires only when clearing succeeds, on the executor thread. A clearing
                        // error goes out as Code 10, like a cancelled sign-out. Before any login
                        // there is no callback to tell.
                        if (loginCallback != null) {
                            loginCallback.onLogout();
                        }
                    }
                    @Override
                    public void onError(ClearCredentialException e) {
                        SDKLog.error(SDKLog.TAG, "注销出错"+e);
                        loginFailCallback(e.toString());
                    }
                });
            }
            bLogin = false;
        } catch (Exception e) {
            SDKLog.error(SDKLog.TAG, String.format("google logout -> Exception:%s ", e.toString()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SDKLog.debug(SDKLog.TAG, String.format("google onActivityResult -> requestCode:%d resultCode:%d", requestCode, resultCode));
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
