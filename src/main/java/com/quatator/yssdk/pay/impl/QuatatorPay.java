/*
 * Implements the pay interface with placeholder bodies: initPay keeps the activity, initIAP keeps
 * the result callback, purchaseItem and checkPurchases only log, and getLocalPrice returns an
 * empty string. PayCallBack is the one route to the game: it packs a result into a JSON string and
 * hands it to the callback stored by initIAP. If initIAP has not run, that callback is null and
 * results are silently dropped.
 */
package com.quatator.yssdk.pay.impl;

import android.app.Activity;
import android.content.Intent;

import com.quatator.yssdk.pay.IPay;
import com.quatator.yssdk.pay.IPayCallBack;
import com.quatator.yssdk.util.SDKLog;

import java.util.List;

import org.json.JSONObject;

public class QuatatorPay implements IPay {

    private IPayCallBack payCallback;
    private Activity activity;

    //-----payment
    private boolean bConnectSucess = false;
    private String processProductId = "";

    @Override
    public void initPay(Activity mainActivity) {
        activity = mainActivity;

    }

    @Override
    public void initIAP(List<String> productList, IPayCallBack payCallback) {
        this.payCallback = payCallback;
    }


    private void checkPurchases(Boolean bResume) {
        SDKLog.debug(SDKLog.TAG, "QuatatorPay checkPurchases bResume:->" + bResume);
    }

    //purchase process
    @Override
    public void purchaseItem(String pid) {
        SDKLog.debug(SDKLog.TAG, "QuatatorPay purchaseItem  PID! ->" + pid);
    }

    /**
     * Sends {"Code", "ResponseCode", "Message"} as JSON text; `where` only labels the error log. A
     * failure while building or delivering the JSON goes through SDKLog.error, which also uploads
     * the message.
     */
    void PayCallBack(int code, int responseCode, String message, String where) {
        try {
            if (payCallback != null) {
                JSONObject data = new JSONObject();
                data.put("Code", code);
                data.put("ResponseCode", responseCode);
                data.put("Message", message);
                payCallback.onPurchaseResult(data.toString());
            }
        } catch (Exception e) {
            SDKLog.error(SDKLog.TAG, "QuatatorPay " + where + " ResponseCode Exception! ->" + e.toString());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void OpenReviewView() {

    }

    @Override
    public void restorePurchase() {
        // Restoring only reaches checkPurchases with true, which logs and does nothing else.
        checkPurchases(true);
    }

    @Override
    public String getLocalPrice(String strSubSku) {

        // Every SKU gets an empty string, so callers cannot tell a missing price from an unknown
        // product.
        return "";
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void openGameStore() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
