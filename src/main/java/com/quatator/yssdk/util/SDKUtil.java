/*
 * Loads the asset config.properties once at construction into a trimmed key/value map, and reads
 * and writes strings in the private SharedPreferences file "user.xml". The static
 * jsonStrParamToMap turns a JSON object string into a map; EventTrackHandler uses it for event
 * fields.
 */
package com.quatator.yssdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class SDKUtil {

    private Context context;
    private Map<String, String> sdkParam;
    private String saveFileName = "user.xml";

    public SDKUtil(Context context) {
        this.context = context;
        sdkParam = getSDKPropperties(context, "config.properties");
    }

    /**
     * Reads the asset as UTF-8. Any failure, such as a missing asset or a read error, yields null,
     * which makes getSdkPropperty return "" for every key. When two keys match after trimming,
     * whichever the unordered iteration meets first wins.
     */
    private Map<String, String> getSDKPropperties(Context context, String file_name) {
        Map<String, String> retval = null;
        InputStreamReader reader = null;
        Properties properties = null;
        try {
            properties = new Properties();
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = assetManager.open(file_name);
            reader = new InputStreamReader(inputStream, "UTF-8");

            properties.load(reader);
            retval = new HashMap<>();
            String keyStr, valueStr;
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                keyStr = entry.getKey().toString().trim();
                valueStr = entry.getValue().toString().trim();
                if (!retval.containsKey(keyStr))
                    retval.put(keyStr, valueStr);
            }

        } catch (Exception ex) {
            SDKLog.debug(SDKLog.TAG, file_name + " is not found");
            // The finally block still runs and closes the reader before this null is returned.
            return null;
        } finally {
            // Closing the reader closes the asset stream under it.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return retval;
    }

    public String getSdkPropperty(String key) {
        if (sdkParam == null)
            return "";
        // Once the file has loaded, an absent key returns null, not "".
        return sdkParam.get(key);
    }

    public void setPreferences(String confname, String value) {
        SharedPreferences settings = context.getSharedPreferences(saveFileName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(confname, value);
        // commit writes synchronously on the calling thread, unlike apply.
        editor.commit(); // 提交修改；
    }

    public String getPreferences(String confname) {
        SharedPreferences mPreferences = context.getSharedPreferences(saveFileName, Activity.MODE_PRIVATE);
        // Returns null for a name that was never set.
        return mPreferences.getString(confname, null);
    }


    /**
     * Copies only top-level fields: nested objects stay JSONObject values, JSON null becomes
     * JSONObject.NULL, and "{\"lv\":3}" gives {lv=3} with an Integer. Malformed input fails before
     * the loop and yields an empty map.
     */
    public static Map<String, Object> jsonStrParamToMap(String data) {
        Map<String, Object> param = new HashMap<>();
        try {
            JSONObject paramobj = new JSONObject(data);
            Iterator<String> paramkeys = paramobj.keys();

            String key;
            Object value;
            while (paramkeys.hasNext()) {
                key = paramkeys.next();
                value = paramobj.opt(key);
                param.put(key, value);
            }
        } catch (Exception e) {
            SDKLog.debug(SDKLog.TAG, "jsonStrParamToMap Exception！：" + e.toString());
        }

        return param;
    }
}
