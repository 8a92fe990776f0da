/*
 * Implements ILogin by storing the activity and the callback without signing in. Login, logout and
 * the lifecycle hooks do nothing further, so the callback is never called. isLogin always returns
 * false and showAccountCenter returns true.
 */
package com.quatator.yssdk.login.impl;

import android.app.Activity;
import android.content.Intent;

import com.quatator.yssdk.login.ILogin;
import com.quatator.yssdk.login.ILoginCallback;

public class TwitterLogin  implements ILogin {

    private Activity activity;
    private ILoginCallback loginCallback;

    public void init(Activity act){
        activity = act;
    }

    public void login(String extJson, ILoginCallback callback){
        loginCallback = callback;
    }

    public void switchLogin(){
        logout();
    }
    public boolean isLogin(){return false;}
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
    public boolean showAccountCenter(){return true;}

    @Override
    public void reportLoginResult(String resultJson) {

    }
}
