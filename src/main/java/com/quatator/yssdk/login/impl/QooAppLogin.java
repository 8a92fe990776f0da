/*
 * Adapts the QooApp open SDK to the login contract. init starts the SDK with the activity and only
 * logs the outcome. login stores the callback and parses the SDK response string: code 200 gives a
 * Code 0 result with user id and name, any other code gives Code 1, and an SDK error gives Code 2.
 * bLogin becomes true on a 200 response and is cleared when logout succeeds; isLogin reports it.
 * Logout success is also sent through the stored callback, so login must have set that callback
 * first.
 */
package com.quatator.yssdk.login.impl;

import android.app.Activity;
import android.content.Intent;

import com.qooapp.opensdk.QooAppOpenSDK;
import com.qooapp.opensdk.common.QooAppCallback;
import com.quatator.yssdk.login.ILogin;
import com.quatator.yssdk.login.ILoginCallback;
import com.quatator.yssdk.util.SDKLog;

import org.json.JSONObject;

public class QooAppLogin implements ILogin {

    /**
     * Set on a code 200 login response and cleared only when logout succeeds.
     */
    private boolean bLogin = false;
    private Activity activity;

    private ILoginCallback loginCallback;
    @Override
    public void init(Activity activity) {
        this.activity = activity;

        QooAppOpenSDK.initialize(new QooAppCallback() {
                    @Override
                    public void onSuccess(String responseData) {
                        SDKLog.debug(SDKLog.TAG, "qooapp initialize onSuccess-> " + responseData);
                    }

                    @Override
                    public void onError(String responseData) {

                        SDKLog.debug(SDKLog.TAG, "qooapp initialize onError -> " + responseData);
                    }
                }, activity);

    }

    @Override
    public void login(String type, ILoginCallback loginCallback) {
        this.loginCallback = loginCallback;
        QooAppOpenSDK.getInstance().login(new QooAppCallback() {
            @Override
            public void onSuccess(String responseData) {

                SDKLog.debug(SDKLog.TAG, "qooapp login onSuccess -> " + responseData);

                try {
                    // If getInt or getString fail on a missing key or bad JSON, the exception is
                    // caught below and only logged, and the callback gets nothing.
                    JSONObject jsonObject = new JSONObject(responseData);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("message");
                    if (code == 200) {
                        // bLogin is set before "data" is read, so it stays true even if reading
                        // the user fields throws.
                        QooAppLogin.this.bLogin = true;
                        JSONObject dataJson = jsonObject.getJSONObject("data");
                        if (dataJson != null) {
                            String uid = dataJson.getString("user_id");
                            String name = dataJson.getString("name");
                            JSONObject outObj = new JSONObject();
                            outObj.put("Code",0);
                            outObj.put("Id",uid);
                            outObj.put("Name",name);
                            // Both "AcessToken" and ExtInfo hold the whole raw response string,
                            // not just a token.
                            outObj.put("AcessToken",responseData);
                            outObj.put("Message",msg);
                            outObj.put("ExtInfo",responseData);
                            QooAppLogin.this.loginCallback.onLoginResult(outObj.toString());
                        }

                    } else {
                        // Any code other than 200 is passed on as QCode. For example, code 500
                        // with message m becomes {"Code":1,"QCode":500,"Message":"m"}.
                        JSONObject outObj = new JSONObject();
                        outObj.put("Code",1);
                        outObj.put("QCode",code);
                        outObj.put("Message",msg);
                        QooAppLogin.this.loginCallback.onLoginResult(outObj.toString());
                    }
                }catch (Exception e){
                    SDKLog.error(SDKLog.TAG, String.format("qooapp login sucess -> Exception:%s ",e.toString()));
                }

            }

            @Override
            public void onError(String responseData)
            {
                SDKLog.debug(SDKLog.TAG, "qooapp login onError -> " + responseData);
                try {
                    JSONObject outObj = new JSONObject();
                    // An SDK-level error is reported as Code 2, with the raw response as the
                    // message.
                    outObj.put("Code",2);
                    outObj.put("Message",responseData);
                    QooAppLogin.this.loginCallback.onLoginResult(outObj.toString());
                }catch(Exception e){
                    SDKLog.error(SDKLog.TAG, String.format("qooapp login ->error  Exception:%s ",e.toString()));
                }
            }
        }, activity);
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
    public void logout() {

        try {
            QooAppOpenSDK.getInstance().logout(new QooAppCallback() {
                @Override
                public void onSuccess(String responseData) {

                    // A successful logout clears the flag and then notifies the callback stored by
                    // the latest login.
                    QooAppLogin.this.bLogin = false;
                    SDKLog.debug(SDKLog.TAG, "qooapp logout -> " + responseData);
                    QooAppLogin.this.loginCallback.onLogout();
                }

                // Logout errors are ignored, and bLogin keeps its previous value.
                @Override
                public void onError(String responseData) {

                }
            }, activity);
        }catch (Exception e) {

            SDKLog.error(SDKLog.TAG, String.format("qooapp logout -> Exception:%s ",e.toString()));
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

    }
}
