/*
 * Contract for a payment backend. initPay prepares the store connection for an activity, and
 * initIAP registers product ids and the result callback. purchaseItem and restorePurchase report
 * through that callback. The other methods open store pages or take activity lifecycle events.
 */
package com.quatator.yssdk.pay;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public interface IPay{

    public abstract void initPay(Activity act);
    public abstract void initIAP(List<String> purchaseSkuList, IPayCallBack payCallBack);
    public abstract void purchaseItem(String productParamsJson);
    public abstract void restorePurchase();
    public abstract String getLocalPrice(String productId);
    public abstract void OpenReviewView();//打开应用市场-激活评分View
    public abstract void openGameStore();//打开应用市场-应用商店


    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
    public abstract void onNewIntent(Intent data);
    public abstract void onPause();
    public abstract void onDestroy();
}
