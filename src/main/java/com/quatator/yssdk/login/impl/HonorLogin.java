/*
 * Implements the SDK login contract on top of the Honor game-center joint-operation SDK and Honor
 * ID sign-in. init stores the activity and reads the app id from resources. It then builds and
 * initializes the joint-operation singleton on the main application, registers an install listener
 * and starts the auto-execute update check right away. login builds sign-in options with that app
 * id as client id and launches the sign-in intent. The host must forward the result to
 * onActivityResult, which turns the parsed account, or its error, into a JSON string for the
 * callback that login stored. init must run before the other methods, because they use the
 * activity, the app id and the singleton it sets up.
 */
package com.quatator.yssdk.login.impl;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import com.hihonor.cloudservice.common.ApiException;
import com.hihonor.cloudservice.support.account.HonorIdSignInManager;
import com.hihonor.cloudservice.support.account.request.SignInOptionBuilder;
import com.hihonor.cloudservice.support.account.request.SignInOptions;
import com.hihonor.cloudservice.support.account.result.SignInAccountInfo;
import com.hihonor.cloudservice.support.api.entity.auth.Scope;
import com.hihonor.cloudservice.tasks.OnFailureListener;
import com.hihonor.cloudservice.tasks.OnSuccessListener;
import com.hihonor.cloudservice.tasks.Task;
import com.hihonor.gamecenter.gcjointoperationsdk.GCJointOperation;
import com.hihonor.gamecenter.gcjointoperationsdk.listener.OnAutoExecuteListener;
import com.hihonor.gamecenter.gcjointoperationsdk.listener.OnHonorServiceInstallListener;
import com.quatator.yssdk.R;
import com.quatator.yssdk.YSSDK;
import com.quatator.yssdk.login.ILogin;
import com.quatator.yssdk.login.ILoginCallback;
import com.quatator.yssdk.util.SDKLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HonorLogin implements ILogin {
    private String mAppId;
    private SignInAccountInfo mAccount;
    private ILoginCallback loginCallback;
    /**
     * Shared by login and addAuthScopes. onActivityResult parses sign-in results only for this
     * code; results with other codes reach only the install handling.
     */
    private final int REQUEST_CODE_AUTHORIZATION = 1001;
    private Activity activity;
    @Override
    public void init(Activity activity) {
        this.activity = activity;
        // Reused as the client id for every SignInOptions built later, so login, addAuthScopes and
        // logout depend on init having run.
        this.mAppId = activity.getString(R.string.the_appid);
        try {
            // The settings are passed through unchanged. The built instance is initialized with
            // the main application from YSSDK, not with the activity.
            GCJointOperation.Companion.builder()
                    .enableLog(true)
                    .retry(2, 1000)
                    .supportCPUpdate(true)
                    .showLoading(true)
                    .channel("")
                    .appId(this.mAppId)
                    .cpCloudUrl("https://cloud.sdkhost.example/adlog")
                    .countryCode("SGP")
                    .build()
                    .init(YSSDK.getInstance().getMainApplication());
        } catch (Exception e) {
            // A failure is only logged at debug level and is not reported to any caller. The get()
            // calls below still run afterwards.
            SDKLog.debug(SDKLog.TAG, String.format("HonorLogin init -> Exception:%s", e.toString()));
        }
        // All three callbacks are empty, so install outcomes are not forwarded anywhere.
        GCJointOperation.Companion.get().setApkInstallNotify((OnHonorServiceInstallListener) new OnHonorServiceInstallListener() {
            @Override
            public void onCancel() {
            }
            @Override
            public void onError() {
            }
            @Override
            public void onSuccess() {
            }
        });
        // The update check starts as soon as init finishes, using the activity stored above.
        CheckUpdate();
    }

    /**
     * Hands the stored activity to autoExecute. Cancel, fail and finish are all ignored, so this
     * neither blocks nor signals the login flow.
     */
    void CheckUpdate() {
        GCJointOperation.Companion.get().autoExecute(this.activity, (OnAutoExecuteListener) new OnAutoExecuteListener() {
            @Override
            public void onCancel(int i , String str) {
            }
            @Override
            public void onFail(int i, String str) {
            }
            @Override
            public void onFinish() {
            }
        });
    }
    @Override
    public void login(String type, ILoginCallback loginCallback) {
        this.loginCallback = loginCallback;
        SignInOptions signInOptions = new SignInOptionBuilder(SignInOptions.DEFAULT_AUTH_REQUEST_PARAM).setClientId(this.mAppId).createParams();
        Intent signInIntent = HonorIdSignInManager.getService(this.activity, signInOptions).getSignInIntent();
        // When the service gives no intent, login returns silently and the callback is never
        // invoked.
        if (signInIntent == null){
            return;
        }
        this.activity.startActivityFromChild(this.activity, signInIntent, REQUEST_CODE_AUTHORIZATION);
    }

    /**
     * Asks for the extra email scope under the same request code. Its result therefore takes the
     * same branch of onActivityResult and ends in requestUserInfo or in a Code 10 error JSON.
     */
    public void addAuthScopes() {
        List<Scope> scopeList = new ArrayList<>();
        scopeList.add(new Scope("email"));
        SignInOptions signInOptions = new SignInOptionBuilder(SignInOptions.DEFAULT_AUTH_REQUEST_PARAM).setClientId(this.mAppId).setScopeList(scopeList).createParams();
        HonorIdSignInManager.addAuthScopes(this.activity, REQUEST_CODE_AUTHORIZATION, signInOptions);
    }

    @Override
    public void switchLogin() {
       // Switching only cancels the authorization; it does not start a new sign-in.
       logout();
    }

    @Override
    public boolean isLogin() {
        // Always false; this class keeps no signed-in state.
        return false;
    }

    @Override
    public void logout() {
        try {
            // Unlike login, this builder is not seeded with DEFAULT_AUTH_REQUEST_PARAM. Only the
            // client id is set before authorization is cancelled.
            SignInOptions signInOptions = new SignInOptionBuilder().setClientId(this.mAppId).createParams();
            HonorIdSignInManager.getService(this.activity, signInOptions).cancelAuthorization().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                }
            });
        }catch(Exception e){
            SDKLog.error(SDKLog.TAG, String.format("HonorLogin logout -> Exception:%s ",e.toString()));
        }
    }
    @Override
    public void onDestroy() {
        GCJointOperation.Companion.get().release();
    }

    @Override
    public boolean showAccountCenter() {
        return false;
    }
    /**
     * Builds the success JSON with Code 0: open id, email, authorization code, the id token under
     * "AcessToken", and the whole account JSON as ExtInfo. Name is added only when getAccount() is
     * non-null. A failure in put or in the callback is only logged.
     */
    void requestUserInfo(SignInAccountInfo account){
        SDKLog.debug(SDKLog.TAG, "honor login requestUserInfo -> " + account.toJson());
        SDKLog.debug(SDKLog.TAG, "honor login Email -> " + account.getEmail());
        try{
            Account accInfo = account.getAccount();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Code",0);
            jsonObject.put("Id", account.openId);
            jsonObject.put("Email",account.getEmail());
            jsonObject.put("ServerAuthCode",account.getAuthorizationCode());
            if(accInfo!=null)
                jsonObject.put("Name",accInfo.name);
            jsonObject.put("AcessToken",account.getIdToken());
            jsonObject.put("ExtInfo",account.toJson());
            this.loginCallback.onLoginResult(jsonObject.toString());
        }catch(Exception e){
            SDKLog.error(SDKLog.TAG, String.format("honor requestUserInfo -> Exception:%s ",e.toString()));
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Install results are forwarded for every request code before the sign-in check.
        GCJointOperation.Companion.get().dealInstallResult(requestCode, resultCode, data);

        if (REQUEST_CODE_AUTHORIZATION == requestCode) {
            Task<SignInAccountInfo> authAccountTask = HonorIdSignInManager.parseAuthResultFromIntent(resultCode, data);
            if (authAccountTask.isSuccessful()) {
                mAccount = authAccountTask.getResult();
                this.requestUserInfo(mAccount);
            } else {
                // These defaults stay when the failure is not an ApiException. For example, any
                // other exception yields {"Code":10,"Status":0,"Message":"Undefine"}.
                String errMsg = "Undefine";
                int statusCode = 0;
                Exception exception = authAccountTask.getException();
                if (exception instanceof ApiException) {
                    statusCode = ((ApiException) exception).getStatusCode();
                    errMsg = ((ApiException) exception).getMessage();
                    SDKLog.error(SDKLog.TAG, "honor errCode : " + ((ApiException) exception).getStatusCode() + " , errMsg = " + ((ApiException) exception).getMessage());
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Code",10);
                    jsonObject.put("Status",statusCode);
                    jsonObject.put("Message",errMsg);
                    // Failures while building or delivering this JSON are swallowed without
                    // logging.
                    this.loginCallback.onLoginResult(jsonObject.toString());
                }catch(Exception e){

                }
            }
        }
    }

}
