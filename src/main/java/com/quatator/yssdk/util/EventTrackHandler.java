/*
 * Forwards game analytics to GameAnalytics, Adjust and AppsFlyer. The constructor starts Adjust
 * and AppsFlyer from the Application's string resources, each only when its key resource is
 * non-empty, and records that in flags that later gate every Adjust and AppsFlyer call.
 * GameAnalytics starts later, in InitActivityTrack, because it needs the activity; it should run
 * before any event is tracked. Purchase and game events arrive as JSON strings, always go to
 * GameAnalytics and go to the other services per the flags. Public methods catch their own
 * exceptions and log them.
 */
package com.quatator.yssdk.util;

import android.app.Activity;
import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.appsflyer.AppsFlyerLib;
import com.gameanalytics.sdk.GameAnalytics;
import com.quatator.yssdk.R;
import com.quatator.yssdk.YSSDK;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EventTrackHandler {

    private Application application;
    private Activity activity;

    private boolean bTrackAdjust = false;
    private boolean bTrackAppsflyer = false;

    private int MAX_CHANNEL_NUM = 15;

    public EventTrackHandler(Application app) {
        application = app;
        try {
            // Both setups share one try, so an exception in InitAdjust skips InitAppsflyer and
            // leaves its flag false.
            InitAdjust();
            InitAppsflyer();
        } catch (Exception e) {
            SDKLog.exception(SDKLog.TAG, "YSSDK EventTrackHandler init->" + e.toString());
        }
    }

    /**
     * An empty token leaves bTrackAdjust false and Adjust uninitialised; debug mode switches to
     * the sandbox environment with verbose logging.
     */
    void InitAdjust() {
        String app_token = application.getString(R.string.adjust_token);
        if (!app_token.isEmpty()) {
            bTrackAdjust = true;
            String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;//switch to production
            LogLevel logLevel = LogLevel.ERROR;
            if (YSSDK.getInstance().isDebugMode()) {
                environment = AdjustConfig.ENVIRONMENT_SANDBOX;//switch to sandbox
                logLevel = LogLevel.VERBOSE;
            }

            AdjustConfig config = new AdjustConfig(application, app_token, environment);
            config.setLogLevel(logLevel);
            Adjust.initSdk(config);
        }

        SDKLog.info(SDKLog.TAG, "Init Adjust SDK ! ->>>>track:" + bTrackAdjust);
    }


    void InitAppsflyer() {
        String key = application.getString(R.string.appsflyer_key);
        if (!key.isEmpty()) {
            bTrackAppsflyer = true;
            AppsFlyerLib.getInstance().init(key, null, application);
            // AppsFlyer holds its launch reporting until a customer user id is set, which
            // SetUserID supplies.
            AppsFlyerLib.getInstance().waitForCustomerUserId(true);
            AppsFlyerLib.getInstance().start(application);
        }

        SDKLog.info(SDKLog.TAG, "Init InitAppsflyer SDK ! ->>>>track:" + bTrackAppsflyer);
    }


    /**
     * Must follow construction and precede event tracking, since initGameAnalytics reads the
     * activity field set here.
     */
    public void InitActivityTrack(Activity cons_activity) {
        activity = cons_activity;
        try {
            initGameAnalytics();
        } catch (Exception e) {
            SDKLog.exception(SDKLog.TAG, "YSSDK InitActivityTrack ->" + e.toString());
        }
    }

    //game track init=====================================
    void initGameAnalytics() {
        if (YSSDK.getInstance().isDebugMode()) {
            GameAnalytics.setEnabledInfoLog(true);
            GameAnalytics.setEnabledVerboseLog(true);
        }
        // GameAnalytics takes configure calls only before initialize, so this order must stay.
        GameAnalytics.configureBuild(YSSDK.getInstance().GetVersionName());

        List<String> dimension01 = new ArrayList<>();
        // Runs i = 1..14, giving "10000" through "140000"; setCustomValue sets dimension 01, whose
        // allowed values are this list.
        for (int i = 1; i < MAX_CHANNEL_NUM; i++) {
            dimension01.add(String.valueOf(i * 10000));
        }
        GameAnalytics.configureAvailableCustomDimensions01(dimension01.toArray(new String[0]));

        String game_key = activity.getString(R.string.gameanalytics_gamekey);
        String secret_key = activity.getString(R.string.gameanalytics_secretkey);
        GameAnalytics.initialize(activity, game_key, secret_key);
    }

    /**
     * Sends one id to all three services in order; an exception in an earlier call skips the later
     * ones.
     */
    public void SetUserID(String userId) {
        try {
            GameAnalytics.configureUserId(userId);
            AppsFlyerLib.getInstance().setCustomerUserId(userId);
            Adjust.setExternalDeviceIdInDelay(userId);
        } catch (Exception e) {
            SDKLog.exception(SDKLog.TAG, "YSSDK SetUserID ->" + e.toString());
        }
    }

    public void setCustomValue(String user_channel) {
        try {
            GameAnalytics.setCustomDimension01(user_channel);
        } catch (Exception e) {
            SDKLog.exception(SDKLog.TAG, "YSSDK setCustomValue ->" + e.toString());
        }
    }

    /**
     * Expects JSON with Code, and only Code 0 is tracked. GameAnalytics takes the amount in minor
     * units: Amount 4.99 goes through Double.toString to BigDecimal "4.99", then movePointRight(2)
     * gives 499, avoiding the 498.999… that 4.99*100 gives; intValue truncates extra digits, so
     * 1.999 becomes 199.
     */
    public void TrackPurchaseEvent(String event_value) {
        try {
            JSONObject obj = new JSONObject(event_value);
            int code = obj.getInt("Code");
            if (code == 0) {
                String currency = obj.getString("Currency");
                double amount = obj.getDouble("Amount");
                String productId = obj.getString("ProductId");
                String payType = obj.getString("PayType");
                String purchaseOrderId = obj.getString("PurchaseOrderId");
                GameAnalytics.addBusinessEvent(currency,
                        new BigDecimal(Double.toString(amount)).movePointRight(2).intValue(),
                        "ITEM", productId,
                        payType, event_value);

                if (bTrackAdjust) {
                    // OrderId is a separate field from PurchaseOrderId and serves as both order
                    // and deduplication id; if it is missing, the throw comes after GameAnalytics
                    // has already recorded the sale, so only Adjust misses it.
                    String orderId = obj.getString("OrderId");
                    AdjustEvent adjustEvent = new AdjustEvent("fhyljl");
                    adjustEvent.setRevenue(amount, currency);
                    adjustEvent.setProductId(productId);
                    adjustEvent.setOrderId(orderId);
                    adjustEvent.setDeduplicationId(orderId);
                    Adjust.trackEvent(adjustEvent);
                }
            }
        } catch (Exception e) {
            SDKLog.exception(SDKLog.TAG, "YSSDK TrackPurchaseEvent ->" + e.toString());
        }
    }

    /**
     * Expects {"eventKey": name, "eventValue": JSON object text}. If the inner text is malformed,
     * GameAnalytics and AppsFlyer still get the event with an empty field map, while
     * addAdjustCustomEvent fails its own parse and sends nothing.
     */
    public void TrackGameEvent(String event_value) {
        try {
            //gameanalytics
            JSONObject obj = new JSONObject(event_value);
            String event_key = obj.getString("eventKey");
            String json_data = obj.getString("eventValue");
            Map<String, Object> event_data = SDKUtil.jsonStrParamToMap(json_data);
            GameAnalytics.addDesignEvent(event_key, event_data);

            //adjust track
            if (bTrackAdjust) {
                addAdjustCustomEvent(event_key, json_data);
            }

            //appsflyer
            if (bTrackAppsflyer) {
                AppsFlyerLib.getInstance().logEvent(application, event_key, event_data);
            }

            SDKLog.info(SDKLog.TAG, "YSSDK TrackGameEvent -> Event:" + event_key + " Param:" + event_data.toString());
        } catch (Exception e) {
            SDKLog.error(SDKLog.TAG, "YSSDK TrackGameEvent -> Exception:" + e.toString());
        }
    }

    /**
     * Every top-level field of json_param becomes a string callback parameter. Its own try keeps
     * an Adjust failure from stopping the AppsFlyer call that follows.
     */
    void addAdjustCustomEvent(String event_key, String json_param) {
        try {
            AdjustEvent adjustEvent = getAdjustEvent(event_key);

            JSONObject paramobj = new JSONObject(json_param);
            Iterator<String> paramkeys = paramobj.keys();

            String key, value;
            while (paramkeys.hasNext()) {
                key = paramkeys.next();
                value = paramobj.opt(key).toString();
                adjustEvent.addCallbackParameter(key, value);
            }

            Adjust.trackEvent(adjustEvent);
        } catch (Exception e) {
            SDKLog.debug(SDKLog.TAG, "YSSDK addAdjustCustomEvent Exception！：" + e.toString());
        }
    }

    /**
     * Maps five known event names to Adjust event tokens; any other name is used unchanged as the
     * token.
     */
    private static AdjustEvent getAdjustEvent(String event_key) {
        switch (event_key) {
            case "af_level_achieved":
                event_key = "m62fzt";
                break;
            case "af_tutorial_completion"://新手引导
                event_key = "e1n8f1";
                break;
            case "af_create_role":
                event_key = "k3sg2e";
                break;
            case "af_login":
                event_key = "imvp80";
                break;
            case "af_add_cart":
                event_key = "c0g0ej";
                break;
            default:
                break;
        }
        return new AdjustEvent(event_key);
    }

}
