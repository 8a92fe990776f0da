/*
 * Receives login outcomes as JSON strings, and logout notices, from an ILogin provider.
 */
package com.quatator.yssdk.login;

public interface  ILoginCallback {
    void onLoginResult(String loginData);
    void onLogout();
}
