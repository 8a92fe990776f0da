/*
 * Wraps one shared OkHttpClient for asynchronous GET and form-encoded POST. Both calls enqueue and
 * return at once; OkHttp reports the outcome to the callback on its own worker thread.
 */
package com.quatator.yssdk.util;

import java.util.Map;
import java.util.Set;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpUtil {

    private static OkHttpClient _okHttpClient = new OkHttpClient();

    public static void Get(String url, Callback callback) {
        if (_okHttpClient == null) return;

        Request request = new Request.Builder().url(url).build();
        _okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * Each map entry becomes one form field; params must be non-null because its keySet is read.
     */
    public static void Post(String url, Map<String, String> params, Callback callback) {
        if (_okHttpClient == null) return;

        FormBody.Builder builder = new FormBody.Builder();

        //遍历集合
        Set<String> set = params.keySet();
        for (String s : set) {
            String value = params.get(s);
            builder.add(s, value);
        }

        Request request = new Request.Builder().url(url).post(builder.build()).build();
        _okHttpClient.newCall(request).enqueue(callback);
    }
}
