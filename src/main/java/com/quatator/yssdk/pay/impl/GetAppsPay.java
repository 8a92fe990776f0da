/*
 * Connects the SDK's IPay interface to a billing client library. initPay builds the client with
 * this object as its listener and starts the connection. initIAP then queries in-app product
 * details, and onSkuDetailsResponse caches them in productDetailsList, which purchaseItem,
 * handlePurchase and getLocalPrice search by SKU. Purchases arrive through onPurchasesUpdated or
 * restorePurchase, and both pass each one to handlePurchase, which consumes it and reports a JSON
 * result to the IPayCallBack. initPay must run first, since every path uses billingClient. A
 * purchase requested while the client is not ready is stored and replayed once setup succeeds.
 */
package com.quatator.yssdk.pay.impl;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.xiaomi.billingclient.api.BillingClient;
import com.xiaomi.billingclient.api.BillingClientStateListener;
import com.xiaomi.billingclient.api.BillingFlowParams;
import com.xiaomi.billingclient.api.BillingResult;
import com.xiaomi.billingclient.api.ConsumeResponseListener;
import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.PurchasesResponseListener;
import com.xiaomi.billingclient.api.PurchasesUpdatedListener;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.api.SkuDetailsParams;
import com.xiaomi.billingclient.api.SkuDetailsResponseListener;
import com.quatator.yssdk.pay.IPay;
import com.quatator.yssdk.pay.IPayCallBack;
import com.quatator.yssdk.pay.PAYTYPE;
import com.quatator.yssdk.util.SDKLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements three listener interfaces so a single instance receives connection state, purchase
 * updates and product-detail responses; initPay registers it as both the purchase listener and the
 * connection listener, and initIAP passes it to the detail query.
 */
public class GetAppsPay  implements IPay , PurchasesUpdatedListener,BillingClientStateListener  ,SkuDetailsResponseListener
{


    /**
     * Activity given to initPay; it hosts the billing flow launched by purchaseItem.
     */
    private Activity activity;

    /**
     * Set by initIAP; while it is null, product lists and purchase results are not reported and
     * handlePurchase neither consumes nor reports anything.
     */
    private IPayCallBack payCallback;

    private BillingClient billingClient;



    /**
     * Must be called before any other method, because they all dereference billingClient.
     * Connecting is asynchronous, so isReady can stay false until onBillingSetupFinished reports
     * code 0.
     */
    @Override
    public void initPay(Activity activity) {

        this.activity = activity;

        //构造billingClient
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();

        //设置横竖屏
        billingClient.setScreenOrientation(0);

        //开启悬浮窗
        billingClient.enableFloatView(activity);

        //初始化billingClient
        billingClient.startConnection(this);


    }
    /**
     * Set true by onBillingSetupFinished on response code 0 and false by
     * onBillingServiceDisconnected; purchaseItem decides readiness through billingClient.isReady
     * instead.
     */
    private boolean bConnectSucess = false;
    // 连接未就绪时暂存的购买参数，连接成功后重新发起购买
    private String processProductId = "";

    /**
     * The callback is stored before the null check, so a null id list still registers it but
     * starts no query. The product details arrive later in onSkuDetailsResponse.
     */
    @Override
    public void initIAP(List<String> productIds, IPayCallBack payCallBack) {
        payCallback = payCallBack;

        if( null == productIds)
            return;


        // Copies the ids into a new list and logs each one; duplicates and empty strings are
        // passed on unchanged.
        List<String> productsList = new ArrayList<>();
        for (String pid : productIds) {

            productsList.add(pid);
            SDKLog.debug(SDKLog.TAG,"GetAppsPay initIAP  PID! ->"+pid );
        }

        //查询商品详情
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(productsList)
                .setType("inapp")
                .build();

        // This object receives the response; billingClient must already exist, so initPay has to
        // precede this call.
        billingClient.querySkuDetailsAsync(skuDetailsParams, this);
    }

    /**
     * Null until the first successful detail query, then replaced as a whole by each later
     * successful query.
     */
    private List<SkuDetails> productDetailsList;

    /**
     * Linear search by SKU. Returns null when no details have been loaded or the id is absent, and
     * with duplicate SKUs the first match wins.
     */
    SkuDetails getProductDetail(String productid)
    {
        if( null == productDetailsList )
            return null;

        for (SkuDetails productDetail : productDetailsList) {

            if( productDetail.getSku().equals(productid) )
                return productDetail;
        }
        return null;
    }


    /**
     * Expects JSON with productId, playerId, orderId and urlNotify keys. A missing key throws
     * JSONException, which the empty catch absorbs, so the caller gets no callback for that
     * request.
     */
    @Override
    public void purchaseItem(String productdata) {

        SDKLog.debug(SDKLog.TAG, "GetAppsPay purchaseItem  PID! ->" + productdata);

        try {
            JSONObject jsonInput = new JSONObject(productdata);
            String productId = jsonInput.getString("productId");
            String playerId = jsonInput.getString("playerId");
            String orderId = jsonInput.getString("orderId");
            String weburl = jsonInput.getString("urlNotify");
            // When the client is not connected, the request is parked in processProductId and a
            // reconnect is started. On success, onBillingSetupFinished calls this method again
            // with the same JSON.
            if (!billingClient.isReady()) {
                //当billingClient没有准备就绪的时候重连billingClient
                SDKLog.debug(SDKLog.TAG, "GetAppsPay purchaseItem sucesss PID! ->" + productId);
                processProductId = productdata;
                billingClient.startConnection(this);
                return;
            }

            // Clears any parked request so that a later setup callback does not launch this
            // purchase a second time.
            processProductId = "";
            SkuDetails skuDetails = getProductDetail(productId);

            // Only products returned by initIAP's query can be bought; any other id ends here with
            // a log and no callback.
            if (null == skuDetails) {
                SDKLog.debug(SDKLog.TAG, "GetAppsPay Not found product! ->" + productId);
                return;
            }

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setObfuscatedAccountId(playerId)
                    .setObfuscatedProfileId(orderId)
                    .setWebHookUrl(weburl).build();

            //拉起计费接口
            BillingResult code = billingClient.launchBillingFlow(activity, billingFlowParams);
            // The launch result is only logged; the purchase outcome is delivered later to
            // onPurchasesUpdated.
            Gson gson = new Gson();
            SDKLog.debug(SDKLog.TAG, "GetAppsPay purchaseItem  BillingResult! ->" + gson.toJson(code));

        } catch (Exception ex) {

        }


        return;

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }



    //查询未被消费的订单
    @Override
    public void restorePurchase() {


        // Lists owned in-app purchases and passes each one to handlePurchase, which also consumes
        // it, so a restore finalises purchases that were never consumed.
        billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                try {
                    // Response code 0 takes the success branch, code 1 is reported as Code 1
                    // "Cancel", and any other code is reported as Code 2 with the raw response
                    // code and the debug message.
                    if (billingResult.getResponseCode() == 0) {

                        if (list != null) {
                            for (Purchase purchase : list) {
                                Gson gson = new Gson();
                                SDKLog.debug(SDKLog.TAG, "GetAppsPay queryPurchasesAsync ->" + gson.toJson(purchase));
                                handlePurchase(purchase);
                            }
                        }

                    }
                    else if( billingResult.getResponseCode() == 1 ) {

                        if( null != payCallback )
                        {
                            JSONObject json = new JSONObject();
                            json.put("Code",1);
                            json.put("Message","Cancel");
                            payCallback.onPurchaseResult(json.toString());
                        }
                    }
                    else
                    {
                        if( null != payCallback )
                        {
                            JSONObject json = new JSONObject();
                            json.put("Code",2);
                            json.put("ResponseCode",billingResult.getResponseCode());
                            json.put("Message",billingResult.getDebugMessage());
                            payCallback.onPurchaseResult(json.toString());
                        }
                    }

                } catch (Exception e) {
                    SDKLog.debug(SDKLog.TAG, "GetAppsPay onQueryPurchasesResponse! ->" + e.toString());
                }
            }
        });
        return;
    }

    /**
     * Removes the floating view enabled in initPay; the null check covers a call made before
     * initPay.
     */
    @Override
    public void onDestroy() {


        if (null != billingClient) {
            //移除悬浮窗
            billingClient.dismissFloatView();
        }
    }

    /**
     * Invoked by the client after launchBillingFlow. A success with a null list fails the first
     * test and reaches the last branch, so it is reported as Code 2 with ResponseCode 0. Response
     * code 10 produces no callback at all.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Gson gson = new Gson();
        SDKLog.debug(SDKLog.TAG, "GetAppsPay onPurchasesUpdated! ->" + gson.toJson(billingResult));
        try {
            if (billingResult.getResponseCode() == 0 && purchases != null) {
                for (Purchase purchase : purchases) {
                    SDKLog.debug(SDKLog.TAG, "GetAppsPay onPurchasesUpdated ->" + purchase.toString());
                    handlePurchase(purchase);
                }
            }
            else if( billingResult.getResponseCode() == 1 ) {

                if( null != payCallback )
                {
                    JSONObject json = new JSONObject();
                    json.put("Code",1);
                    json.put("Message","Cancel");
                    payCallback.onPurchaseResult(json.toString());
                }
            }
            // 响应码 10 不回调
            else if( billingResult.getResponseCode() != 10 && null != payCallback ) {
                JSONObject json = new JSONObject();
                json.put("Code",2);
                json.put("ResponseCode",billingResult.getResponseCode());
                json.put("Message",billingResult.getDebugMessage());
                payCallback.onPurchaseResult(json.toString());
            }
        } catch (Exception e) {
            SDKLog.debug(SDKLog.TAG, "GetAppsPay onPurchasesUpdated! ->" + e.toString());
        }
    }



    //消耗订单并回调购买结果
    void handlePurchase(Purchase purchase) {

        // Without a callback the purchase is not consumed either, so it stays owned and a later
        // restorePurchase can still report it.
        if( null == payCallback )
            return;

        try
        {
            // Only purchase state 1 is consumed and reported; purchases in any other state are
            // skipped without a callback.
            if (purchase.getPurchaseState() == 1) {
                ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String s) {
                        billingResult.getResponseCode();
                    }
                };
                //进行异步消耗
                billingClient.consumeAsync(purchase.getPurchaseToken(), consumeResponseListener);

                // The success JSON is built right after consumeAsync starts and is sent without
                // waiting for the consume result.
                Gson gson = new Gson();
                JSONObject json = new JSONObject();
                json.put("Code",0);
                json.put("PayType", PAYTYPE.PT_GetApps );
                json.put("PurchaseOrderId" , purchase.getOrderId() );
                json.put("signature" , purchase.getSignature() );
                json.put("ExtInfo" , gson.toJson(purchase) );
                json.put("PlayerId" , purchase.getObfuscatedAccountId() );
                json.put("OrderId" , purchase.getObfuscatedProfileId() );



                // If a purchase lists several SKUs, an error is logged, and the first SKU with
                // cached details supplies Currency and Amount. If none of them is cached, those
                // two keys are left out.
                List<String> productids = purchase.getSkus();

                if( productids.size() > 1 )
                {
                    SDKLog.error(SDKLog.TAG,"GetAppsPay handlePurchase  getSkus Num > 1!!!!!!!");
                }

                for (String pid : productids) {


                    SkuDetails productDetail =   getProductDetail(pid);

                    if( productDetail != null )
                    {
                         json.put("Currency" , productDetail.getPriceCurrencyCode() );

                        // Converts micros to currency units. For example, "4990000" becomes
                        // 4990000 / 1000000.0 = 4.99.
                        long price = Long.parseLong(productDetail.getPriceAmountMicros());
                        double   toPrice = price/1000000.0;
                        json.put("Amount" , toPrice );
                        break;
                    }
                }
                // An exception thrown earlier in this block, such as a non-numeric micros string,
                // skips this callback, although consumeAsync has already been called.
                payCallback.onPurchaseResult(json.toString());
            }


        }
        catch(Exception ex)
        {

        }




    }





    /**
     * Only clears the flag. The client reconnects later, when purchaseItem finds it not ready.
     */
    @Override
    public void onBillingServiceDisconnected() {
        SDKLog.debug(SDKLog.TAG, "GetAppsPay onBillingServiceDisconnected! ->");
        bConnectSucess = false;
    }

    /**
     * On code 0 this replays a purchase parked by purchaseItem. That call clears processProductId
     * once the client is ready, so the request is not replayed twice.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        Gson gson = new Gson();
        SDKLog.debug(SDKLog.TAG, "GetAppsPay onBillingSetupFinished! ->" + gson.toJson(billingResult));

        try
        {
            if (billingResult.getResponseCode() == 0)
            {
                bConnectSucess = true;
                if( !processProductId.isEmpty() )
                    purchaseItem(processProductId);

            }
        }
        catch (Exception e)
        {
            SDKLog.debug(SDKLog.TAG, "GetAppsPay onBillingSetupFinished! ->" + e.toString());
        }


    }


    /**
     * On code 0 the list is cached and reported to onPurchaseItemInit. On other codes nothing is
     * cached or reported, so details from an earlier query are kept.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> productDetails) {

        SDKLog.debug(SDKLog.TAG, "GetAppsPay onSkuDetailsResponse! ->" + billingResult.toString());
        SDKLog.debug(SDKLog.TAG, "GetAppsPay onSkuDetailsResponse! list ->" + productDetails.size());


        if (billingResult.getResponseCode() == 0)
        {


            this.productDetailsList = productDetails;

            if( null  != payCallback )
            {
                try {
                    // Each element has the form
                    // {"ProductId":"p1","FormattedPrice":"$4.99","CurrencyCode":"USD","AmountMicros":"4990000"},
                    // with the formatted price taken as the store supplies it.
                    JSONArray array = new JSONArray();
                    for (SkuDetails product : productDetailsList)
                    {
                        JSONObject proudct0 = new JSONObject();
                        proudct0.put("ProductId", product.getSku());
                        proudct0.put("FormattedPrice", product.getPrice());
                        proudct0.put("CurrencyCode", product.getPriceCurrencyCode());
                        proudct0.put("AmountMicros",  product.getPriceAmountMicros() );
                        array.put(proudct0);

                        Gson gson = new Gson();
                        SDKLog.debug(SDKLog.TAG, "GetAppsPay onSkuDetailsResponse! SKU -> " + gson.toJson(product) );
                    }

                    payCallback.onPurchaseItemInit(array.toString());
                }
                catch (Exception ex)
                {

                }
            }

        } else {

            SDKLog.debug(SDKLog.TAG, "GetAppsPay onProductDetailsResponse! ->" + billingResult.toString());
        }
    }


    /**
     * Returns the store-formatted price string for a cached product, or an empty string when no
     * details are loaded or the id is unknown.
     */
    @Override
    public String getLocalPrice(String productid)
    {
        if(productDetailsList == null || productDetailsList.size() <= 0 ) return  "";


        SkuDetails productDetail = getProductDetail(productid);

        if( null == productDetail ) return  "";

        String strPrice = productDetail.getPrice();

        return strPrice;

    }
}
