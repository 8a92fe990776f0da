/*
 * Signs in with a Huawei account through the HMS account service. login first tries a silent
 * sign-in; on success the account goes straight to requestUserInfo. If the silent sign-in fails
 * with an ApiException, login starts the interactive sign-in intent, whose result the host must
 * forward to onActivityResult. Both paths end in the same JSON string, passed to the callback
 * stored by login. The auth service that login creates is kept for logout, which does nothing
 * until login has run once.
 */
package com.quatator.yssdk.login.impl;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.quatator.yssdk.login.ILogin;
import com.quatator.yssdk.login.ILoginCallback;
import com.quatator.yssdk.util.SDKLog;

import org.json.JSONObject;

/**
 * 华为登录实现
 */
public class HuaweiLogin implements ILogin {

    private Activity activity;
    /**
     * onActivityResult parses a result only when it carries this code.
     */
    private final int REQUEST_CODE_AUTHORIZATION= 1002;
    private AccountAuthParams mAuthParam;
    /**
     * Created in login and kept so the failure listener can fetch the sign-in intent and logout
     * can sign out. It stays null until the first login.
     */
    private AccountAuthService mAuthService;
    private ILoginCallback loginCallback;

    @Override
    public void init(Activity activity) {
        this.activity = activity;

    }

    @Override
    public void login(String type, ILoginCallback loginCallback) {
        this.loginCallback = loginCallback;
        // Email and ID token are requested so that requestUserInfo can fill the Email and
        // "AcessToken" fields.
        this.mAuthParam = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .setEmail()
                .setIdToken()
                .createParams();
        this.mAuthService = AccountAuthManager.getService(this.activity, this.mAuthParam);
        Task<AuthAccount> task = mAuthService.silentSignIn();
        task.addOnSuccessListener(new OnSuccessListener<AuthAccount>() {
            @Override
            public void onSuccess(AuthAccount authAccount) {
                SDKLog.info(SDKLog.TAG,"HuaweiLogin silent sign in success");
                HuaweiLogin.this.requestUserInfo(authAccount);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only ApiException failures fall back to the interactive sign-in. Any other
                // failure ends here and the callback is never called.
                if (e instanceof ApiException) {
                    ApiException apiException = (ApiException)e;
                    Intent intent = HuaweiLogin.this.mAuthService.getSignInIntent();
                    HuaweiLogin.this.activity.startActivityForResult(intent, REQUEST_CODE_AUTHORIZATION);
                }
            }
        });
    }

    /**
     * Maps the account to the success JSON with Code 0. Name comes from the display name and is
     * always set. ExtInfo carries the full account JSON. Exceptions while building or delivering
     * it are only logged.
     */
    void requestUserInfo(AuthAccount account) {
        SDKLog.debug(SDKLog.TAG, "HuaweiLogin login requestUserInfo -> " + account.toString());
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Code",0);
            jsonObject.put("Id",account.getOpenId());
            jsonObject.put("Email",account.getEmail());
            jsonObject.put("ServerAuthCode",account.getAuthorizationCode());
            jsonObject.put("AcessToken",account.getIdToken());
            jsonObject.put("Name",account.getDisplayName());
            jsonObject.put("ExtInfo",account.toJson());
            this.loginCallback.onLoginResult(jsonObject.toString());
        } catch (Exception e) {
            SDKLog.error(SDKLog.TAG, String.format("HuaweiLogin requestUserInfo -> Exception:%s ", e.toString()));
        }
    }

    @Override
    public void switchLogin() {
        // Switching only signs out; no new sign-in is started.
        this.logout();
    }

    @Override
    public boolean isLogin() {
        // Always false; sign-in state is not tracked here.
        return false;
    }
    @Override
    public void logout() {
        try {
            // Before any login there is no service, so logout returns without effect.
            if(this.mAuthService == null)
                return;
            // The sign-out outcome is only logged. The login callback is not told about the
            // logout.
            Task<Void> signOutTask = this.mAuthService.signOut();
            signOutTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    SDKLog.info(SDKLog.TAG,"HuaweiLogin signOut Success");
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    SDKLog.info(SDKLog.TAG, "HuaweiLogin signOut fail");
                }
            });
        }catch(Exception e) {
            SDKLog.error(SDKLog.TAG, String.format("HuaweiLogin logout -> Exception:%s ", e.toString()));
        }
    }
    @Override
    public void onDestroy() {

    }


    @Override
    public boolean showAccountCenter() {
        return false;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_CODE_AUTHORIZATION==requestCode) {
            SDKLog.info(SDKLog.TAG, "HuaweiLogin onActivitResult of sigInInIntent, request code: " + REQUEST_CODE_AUTHORIZATION);
            // Parses the interactive sign-in result; success reuses the same mapping as the silent
            // path.
            Task<AuthAccount> authAccountTask = AccountAuthManager.parseAuthResultFromIntent(data);
            if (authAccountTask.isSuccessful()) {
                SDKLog.info(SDKLog.TAG, "HuaweiLogin sign in success");
                AuthAccount authAccount = authAccountTask.getResult();
                this.requestUserInfo(authAccount);
            } else {
                // A failure is logged with its status code only, and no result reaches the
                // callback.
                SDKLog.error(SDKLog.TAG, "HuaweiLogin sign in failed : " + ((ApiException)authAccountTask.getException()).getStatusCode());
            }
        }
    }
}
