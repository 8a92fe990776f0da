/*
 * Static logger that filters each call by comparing the ordinal of loglevel with the call's own
 * level; the default LT_Error suppresses info, debug and warning. error and exception also post
 * the message, with the client id and prefix, to uploadPostUrl through HttpUtil.Post. Each
 * distinct text is uploaded at most once per process, because postMessage remembers what it has
 * sent. setLogConfig replaces the client id and upload URL from resources, so it should run before
 * errors occur.
 */
package com.quatator.yssdk.util;

import android.app.Activity;
import android.util.Log;

import com.quatator.yssdk.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SDKLog {
    public static String TAG = "YSSDK";

    public static LOGLEVEL loglevel = LOGLEVEL.LT_Error;

    /*
    *logupload url
    */
    static String uploadPostUrl = "https://log.example/log/index";
    static String uploadPrefix = "";

    static Activity activity;
    static String sdkClientID = "yssdk";
    /**
     * A null activity keeps the default client id and URL.
     */
    public static void setLogConfig(Activity unityActivity)
    {
        activity = unityActivity;

        if (activity != null)
        {
            sdkClientID = activity.getString(R.string.sdk_clientId);
            uploadPostUrl =  activity.getString(R.string.sdk_error_report_url);
        }

    }

    public static void setDebugLogLevel(LOGLEVEL level) {
        loglevel = level;

    }

    public static void setUploadDebugUrl(String url) {
        uploadPostUrl = url;
    }

    public static void setUploadPrefix(String log_prefix) {
        uploadPrefix = log_prefix;
    }


    public static void info(String tag, String log) {
        // With the default LT_Error (ordinal 3), 3 > 0 holds and info returns without logging.
        if (loglevel.ordinal() > LOGLEVEL.LL_Info.ordinal()) return;

        Log.i(tag, log);
    }

    public static void debug(String tag, String log) {
        if (loglevel.ordinal() > LOGLEVEL.LT_Debug.ordinal()) return;

        Log.d(tag, log);
    }

    public static void warning(String tag, String log) {
        if (loglevel.ordinal() > LOGLEVEL.LT_Warning.ordinal()) return;

        Log.w(tag, log);
    }

    public static void error(String tag, String log) {
        if (loglevel.ordinal() > LOGLEVEL.LT_Error.ordinal()) return;

        Log.e(tag, log);
        postMessage(log);
    }

    public static void exception(String tag, String log) {
        // LT_Exception has the highest ordinal, 4, so this guard never returns and exceptions
        // always log and upload.
        if (loglevel.ordinal() > LOGLEVEL.LT_Exception.ordinal()) return;

        Log.wtf(tag, log);
        postMessage(log);
    }

    /**
     * Holds each message already sent, so repeats are skipped; the list is never cleared.
     */
    static List<String> uploadedMessageList = new ArrayList<>();
    static void postMessage(String msg) {
        if (uploadedMessageList.contains(msg))
            return;
        Map<String, String> datas = new HashMap<String, String>();
        datas.put("clientid", sdkClientID);
        datas.put("content", uploadPrefix + msg);

        HttpUtil.Post(uploadPostUrl, datas, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // The body is never read; closing the response releases its connection.
                response.close();
            }
        });

        // Recorded right after enqueueing, whatever the upload's outcome, so a failed send is not
        // retried.
        uploadedMessageList.add(msg);
    }

}
