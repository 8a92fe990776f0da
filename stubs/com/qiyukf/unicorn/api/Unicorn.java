// Stand-in for the Qiyu customer-service SDK's entry point (no registry serves it). It keeps the
// configuration, options, language and user it is given; opening the service screen writes the
// session it would open to the log (tag "Unicorn") instead of showing one.
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.util.Log;

public class Unicorn {

    private static final String TAG = "Unicorn";

    private static Context appContext;
    private static YSFOptions options;
    private static String language;
    private static String area;
    private static YSFUserInfo userInfo;

    public static void config(Context context, YSFOptions ysfOptions) {
        appContext = context.getApplicationContext();
        options = ysfOptions;
    }

    public static void initSdk() {
        Log.i(TAG, "initSdk for " + (appContext == null ? "no configured app" : appContext.getPackageName()));
    }

    public static void updateOptions(YSFOptions ysfOptions) {
        options = ysfOptions;
    }

    public static void setLocalLanguage(String localLanguage, String localArea) {
        language = localLanguage;
        area = localArea;
    }

    public static void setUserInfo(YSFUserInfo info) {
        userInfo = info;
    }

    public static void logout() {
        userInfo = null;
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        Log.i(TAG, "service session: title=" + title
                + " source=" + source.uri + " " + source.title + " " + source.custom
                + " user=" + (userInfo == null ? "anonymous" : userInfo.userId + " " + userInfo.data)
                + " language=" + language + "_" + area
                + " template=" + (options == null ? 0 : options.templateId));
    }
}
