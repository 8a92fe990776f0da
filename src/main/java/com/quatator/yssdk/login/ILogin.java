/*
 * Contract for one login provider: init with the host Activity first, then login delivers JSON
 * results through ILoginCallback, while the host forwards its Activity events.
 */
package com.quatator.yssdk.login;

import android.app.Activity;
import android.content.Intent;

public interface ILogin {
    void init(Activity activity);

    void login(String msg,ILoginCallback loginCallback);

    void switchLogin();

    void logout();

    boolean isLogin();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();

    void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults);

    void reportLoginResult(String loginResult);

    boolean showAccountCenter();
}
