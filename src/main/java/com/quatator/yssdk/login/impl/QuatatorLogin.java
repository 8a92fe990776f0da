/*
 * Implements ILogin by only storing the activity and the callback. Login, logout and the lifecycle
 * hooks do no further work, so this class never calls the callback. isLogin returns false because
 * nothing sets bLogin, and showAccountCenter returns false.
 */
package com.quatator.yssdk.login.impl;

import android.app.Activity;
import android.content.Intent;

import com.quatator.yssdk.login.ILogin;
import com.quatator.yssdk.login.ILoginCallback;

public class QuatatorLogin implements ILogin {

    private Activity activity;
    private ILoginCallback loginCallback;
    private boolean bLogin = false;

    public void init(Activity act){
        activity = act;
    }

    public void login(String extJson, ILoginCallback callback){
        loginCallback = callback;
    }

    /**
     * Delegates to logout, which does nothing here.
     */
    public void switchLogin(){
        logout();
    }

    public boolean isLogin(){return bLogin;}

    public void logout() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean showAccountCenter(){return false;}

    @Override
    public void reportLoginResult(String resultJson) {

    }
}
