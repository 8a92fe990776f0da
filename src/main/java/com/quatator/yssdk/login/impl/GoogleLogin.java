/*
 * Signs the player in with Google and passes the account to a login callback as a JSON string.
 * init builds a sign-in client that asks for an ID token for the server client ID in resources,
 * plus the email. login reuses a cached, unexpired account, or else starts the sign-in activity,
 * and onActivityResult finishes that path. Both paths meet in requestUserInfo, which builds the
 * payload and sets bLogin. The activity, client and callback are shared fields, so init must run
 * before login, and login sets the callback that later results and logout reports use.
 */
package com.quatator.yssdk.login.impl;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.quatator.yssdk.R;
import com.quatator.yssdk.YSSDK;
import com.quatator.yssdk.login.ILogin;
import com.quatator.yssdk.login.ILoginCallback;
import com.quatator.yssdk.login.LOGINTYPE;
import com.quatator.yssdk.util.SDKLog;

import org.json.JSONObject;

public class GoogleLogin implements ILogin {

    /**
     * Set by init; used to read the cached account, to start the sign-in intent and to host the
     * sign-out listener.
     */
    private Activity activity;
    private GoogleSignInClient googleSignInClient;

    /**
     * Request code given to startActivityForResult and checked in onActivityResult; results
     * carrying any other code are ignored here.
     */
    private static final int RC_SIGN_IN = 9901;

    /**
     * Stored by login; every login result and logout report goes through it.
     */
    private ILoginCallback loginCallback;

    /**
     * Becomes true only after a success payload was delivered; logout uses it to decide whether a
     * Google signOut is needed.
     */
    private boolean bLogin = false;

    public void init(Activity act){

        final String serverClientID =  act.getString(R.string.server_client_id);

        activity = act;
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientID)
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(act, gso);

        SDKLog.debug(SDKLog.TAG, "google login init:-> " );
    }

    public void login(String extJson, ILoginCallback callback){
        SDKLog.debug(SDKLog.TAG, "google login start -> " );
        loginCallback = callback;

        // An unexpired cached account skips the sign-in UI; otherwise the answer arrives through
        // onActivityResult, so the host activity must forward its results here.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null && !account.isExpired()){

            requestUserInfo(account);

            SDKLog.debug(SDKLog.TAG, "google login start -> " );
        } else {
            Intent signInIntent = googleSignInClient.getSignInIntent();
            activity.startActivityForResult(signInIntent, RC_SIGN_IN);
            SDKLog.debug(SDKLog.TAG, "google login start -> startActivityForResult");
        }
    }

    /**
     * The success payload holds Code 0, id, email, server auth code, display name, the ID token
     * under the key AcessToken, LoginType and ExtInfo. If building it throws, the error is only
     * logged: the callback is not called and bLogin stays false.
     */
    void requestUserInfo(GoogleSignInAccount account){
        SDKLog.debug(SDKLog.TAG, "google login requestUserInfo -> " );
        SDKLog.debug(SDKLog.TAG, "google login Email -> " + account.getEmail());

        try{
            // Gson output is parsed back into a JSONObject so that InstallReferrer can be added
            // before the whole object is nested as the ExtInfo string.
            String accountJson = new Gson().toJson(account);
            JSONObject acObj = new JSONObject(accountJson);
            acObj.put("InstallReferrer", YSSDK.getInstance().getInstallReferrer());

            JSONObject jo = new JSONObject();
            jo.put("Code", 0);
            jo.put("Id",account.getId());
            jo.put("Email",account.getEmail());
            jo.put("ServerAuthCode",account.getServerAuthCode());
            jo.put("Name",account.getDisplayName());
            jo.put("AcessToken",account.getIdToken());
            jo.put("LoginType", LOGINTYPE.LT_Google);
            jo.put("ExtInfo", acObj.toString());
            loginCallback.onLoginResult(jo.toString());

            bLogin = true;

        }catch (Exception e){
            SDKLog.error(SDKLog.TAG, String.format("google requestUserInfo -> Exception:%s ", e.toString()));
        }
    }

    /**
     * Switching account only logs out here; it does not start a new sign-in.
     */
    public void switchLogin(){
        logout();
    }

    public boolean isLogin(){return bLogin;}

    /**
     * When logged in, onLogout fires later, after Google signOut completes, while bLogin is
     * cleared at once. When not logged in, onLogout fires immediately. Exceptions are logged and
     * swallowed.
     */
    public void logout() {
        try{
            if (bLogin == true){
                googleSignInClient.signOut().addOnCompleteListener(activity,
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                SDKLog.debug(SDKLog.TAG, "google logout -> " );
                                loginCallback.onLogout();
                            }
                        });
                bLogin = false;
            } else {
                loginCallback.onLogout();
            }
        }catch (Exception e){
            SDKLog.error(SDKLog.TAG, String.format("google logout -> Exception:%s ", e.toString()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SDKLog.debug(SDKLog.TAG, String.format("google onActivityResult -> requestCode:%d resultCode:%d",requestCode, resultCode));

        // A null account from a successful task produces no callback at all.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in did not succeed; the callback then
                // gets Code 10 with the exception text, while the status code goes only to the
                // log.
                GoogleSignInAccount account = task.getResult(ApiException.class);

                if (account != null){
                    requestUserInfo(account);
                }

            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.

                try {
                    JSONObject jo = new JSONObject();
                    jo.put("Code", 10);
                    jo.put("Message",e.toString());
                    loginCallback.onLoginResult(jo.toString());
                }catch (Exception e1){

                }

                SDKLog.error(SDKLog.TAG, String.format("google onActivityResult -> Exception:%s ", e.toString()));
                SDKLog.error(SDKLog.TAG, String.format("google onActivityResult -> getStatusCode:%s ", e.getStatusCode()));
                SDKLog.error(SDKLog.TAG, String.format("google onActivityResult -> getStatus:%s ", e.getStatus()));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean showAccountCenter(){return true;}

    @Override
    public void reportLoginResult(String resultJson) {

    }
}
