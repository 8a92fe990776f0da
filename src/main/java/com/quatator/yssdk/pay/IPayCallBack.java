/*
 * Receives purchase results and product-list initialization, each as a JSON string.
 */
package com.quatator.yssdk.pay;

public interface IPayCallBack {
    public abstract void onPurchaseResult(String resultJson);
    public abstract void onPurchaseItemInit(String resultJson);
}
