/*
 * Wraps the store's PurchaseClient behind IPay for one-time products, all queried and bought with
 * product type "inapp". initPay must run first: it builds the client with this object as both
 * purchase listener and connection listener and starts connecting. onSetupFinished and
 * onServiceDisconnected then keep bConnectSucess current. initIAP caches product details and sends
 * them to the callback as JSON. purchaseItem either launches the purchase flow or parks the
 * request and reconnects. Purchases from onPurchasesUpdated or restorePurchase go through
 * handlePurchase, which consumes them and reports a Code 0 JSON result through the IPayCallBack.
 */
package com.quatator.yssdk.pay.impl;

import android.app.Activity;
import android.content.Intent;

import com.gaa.sdk.iap.ConsumeListener;
import com.gaa.sdk.iap.ConsumeParams;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.ProductDetailsListener;
import com.gaa.sdk.iap.ProductDetailsParams;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseClientStateListener;
import com.gaa.sdk.iap.PurchaseData;
import com.gaa.sdk.iap.PurchaseFlowParams;
import com.gaa.sdk.iap.PurchasesUpdatedListener;
import com.gaa.sdk.iap.QueryPurchasesListener;
import com.quatator.yssdk.pay.IPay;
import com.quatator.yssdk.pay.IPayCallBack;
import com.quatator.yssdk.pay.PAYTYPE;
import com.quatator.yssdk.util.SDKLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneStorePay implements IPay , PurchaseClientStateListener, PurchasesUpdatedListener{

    private Activity activity;
    private IPayCallBack payCallback;
    private PurchaseClient purchaseClient;
    /**
     * Set true by onSetupFinished on success and false by onServiceDisconnected; purchaseItem
     * reads it to choose between launching a purchase and reconnecting.
     */
    private boolean bConnectSucess = false;
    /**
     * Holds the whole JSON request of a purchase made while disconnected, not just a product id;
     * empty means nothing is waiting, and onSetupFinished replays any non-empty value once
     * connected.
     */
    private String processProductId = "";
    /**
     * Last successful product query result; getProductDetail and getLocalPrice search it, so both
     * find nothing until the query started by initIAP has answered.
     */
    private List<ProductDetail> productDetailsList;

    @Override
    public void initPay(Activity activity)
    {
        this.activity = activity;
        // Because this object is passed as both listeners, the client reports purchases through
        // onPurchasesUpdated and connection state through onSetupFinished.
        purchaseClient  = PurchaseClient.newBuilder(activity)
                .setListener(this)
                .setBase64PublicKey("YOUR_ONESTORE_BASE64_PUBLIC_KEY")
                .build();
        purchaseClient.startConnection(this);
    }

    @Override
    public void initIAP(List<String> skus, IPayCallBack callback)
    {
        // The callback is stored before the null check, so purchase results can still be reported
        // when no product list is given.
        payCallback = callback;
        if(skus  == null )return ;

        ProductDetailsParams params = ProductDetailsParams.newBuilder()
                .setProductIdList(skus)
                .setProductType("inapp")
                .build();
        // Answers asynchronously; on failure nothing is cached or reported, so productDetailsList
        // keeps its earlier value.
        purchaseClient.queryProductDetailsAsync(params, new ProductDetailsListener() {
            public void onProductDetailsResponse(IapResult result, List<ProductDetail> productDetails) {
                SDKLog.debug(SDKLog.TAG, "OnestorePay onProductDetailsResponse  ->" + result.toString());

                if(result.isSuccess()){
                    productDetailsList = productDetails;
                    if(payCallback != null && productDetailsList != null)
                    {
                        try
                        {
                            JSONArray detailArray = new JSONArray();
                            for(ProductDetail  ppd :productDetailsList){
                                // FormattedPrice is the currency code, a space, then the store's
                                // price string, e.g. "KRW" and "1200" give "KRW 1200".
                                final String formattedPrice = String.format("%s %s",
                                        ppd.getPriceCurrencyCode(), ppd.getPrice());
                                JSONObject prdobj = new JSONObject();
                                prdobj.put("ProductId", ppd.getProductId());
                                prdobj.put("FormattedPrice", formattedPrice);
                                prdobj.put("CurrencyCode", ppd.getPriceCurrencyCode());
                                prdobj.put("AmountMicros", ppd.getPriceAmountMicros());
                                detailArray.put(prdobj);
                                SDKLog.debug(SDKLog.TAG, "OnestorePay onProductDetailsResponse  ! ->" + ppd.toString());
                            }
                            // The callback receives one JSON array holding an object per product,
                            // in the order the store returned them.
                            payCallback.onPurchaseItemInit(detailArray.toString());
                         }catch (Exception e) {
                            SDKLog.error(SDKLog.TAG, "OnestorePay onProductDetailsResponse  Exception! ->" + e.toString());
                        }
                    }
                }
            }
        });
    }

    /**
     * Linear search by exact product id; returns null when the list is missing, empty or lacks the
     * id, and handlePurchase then leaves out the price fields.
     */
    public ProductDetail getProductDetail(String productId){
        if(productDetailsList != null && productDetailsList.size()> 0)
        {
            for(ProductDetail  prd :productDetailsList){
                if(prd.getProductId().equals(productId))
                {
                    return prd;
                }
            }
        }
        return null;
    }

    @Override
    public void purchaseItem(String jsonParam)
    {
        SDKLog.debug(SDKLog.TAG, "OnestorePay purchaseItem  PID! ->" + jsonParam);
        try{
            JSONObject obj = new JSONObject(jsonParam);
            String productId = obj.getString("productId");
            String playerId = obj.getString("playerId");
            String orderId = obj.getString("orderId");

            // When not connected, the request is kept and a reconnect is started; onSetupFinished
            // then calls this method again with the same JSON.
            if(bConnectSucess == false ) {
                //初始化失败,再次启动
                SDKLog.debug(SDKLog.TAG, "OnestorePay purchaseItem restartconnect PID! ->" + productId);
                // keep the full request so it can be resumed once connected
                processProductId = jsonParam;
                purchaseClient.startConnection(this);
            }else{
                // Cleared before launching, so a later successful setup does not replay a purchase
                // that has already started.
                processProductId = "";
                // The game's orderId travels as the developer payload and comes back in
                // handlePurchase as the OrderId field; quantity is fixed at 1.
                PurchaseFlowParams flowParams = PurchaseFlowParams.newBuilder()
                        .setProductId(productId)
                        .setProductType("inapp")
                        .setDeveloperPayload(orderId)
                        .setQuantity(1)
                        .setProductName("") // 필수 아님
                        .setGameUserId(playerId)
                        .setPromotionApplicable(false)
                        .build();

                // Launch the billing flow
                purchaseClient.launchPurchaseFlow(activity, flowParams);
            }
        }catch (Exception e) {
            // A missing productId, playerId or orderId key makes getString throw, so the request
            // is only logged and no result reaches the callback.
            SDKLog.error(SDKLog.TAG, "OnestorePay purchaseItem  Exception! ->" + e.toString());
        }
    }

    @Override
    public void restorePurchase()
    {
        // Reports queried purchases with the same codes as onPurchasesUpdated. Each purchase goes
        // through handlePurchase, response code 1 becomes Code 1 "Cancel", and any other failure
        // becomes Code 4 with the store's code and message.
        QueryPurchasesListener queryPurchasesListener = new QueryPurchasesListener() {
            @Override
            public void onPurchasesResponse(IapResult result, List<PurchaseData> purchases) {
                try{
                    if (result.isSuccess() && purchases != null) {
                        for (PurchaseData purchase : purchases) {
                            handlePurchase(purchase);
                        }
                    }else if (result.getResponseCode() == 1) {
                        if(payCallback != null)
                        {
                            JSONObject obj = new JSONObject();
                            obj.put("Code", 1);
                            obj.put("Message", "Cancel");
                            payCallback.onPurchaseResult(obj.toString());
                        }
                    } else {
                        if(payCallback != null)
                        {
                            JSONObject obj = new JSONObject();
                            obj.put("Code", 4);
                            obj.put("ResponseCode", result.getResponseCode());
                            obj.put("Message", result.getMessage());
                            payCallback.onPurchaseResult(obj.toString());
                        }
                    }
                }catch (Exception e) {
                    SDKLog.error(SDKLog.TAG, "OnestorePay onPurchasesResponse  Exception! ->" + e.toString());
                }
            }
        };
        // Queries owned "inapp" purchases, so any still owned are passed to handlePurchase,
        // consumed and reported again.
        purchaseClient.queryPurchasesAsync("inapp", queryPurchasesListener);
    }

    /**
     * Called by the client after a purchase flow ends. A result that is a success but carries a
     * null list falls to the Code 4 branch, unless its response code is 1.
     */
    public void onPurchasesUpdated(IapResult result, List<PurchaseData> purchases) {
        SDKLog.debug(SDKLog.TAG, "OnestorePay onPurchasesUpdated! ->" + result.toString());
        try {
            if (result.isSuccess() && purchases != null ) {
                for (PurchaseData purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (result.getResponseCode() == 1) {
                if(payCallback != null)
                {
                    JSONObject obj = new JSONObject();
                    obj.put("Code", 1);
                    obj.put("Message", "Cancel");
                    payCallback.onPurchaseResult(obj.toString());
                }
            } else {
                if(payCallback != null)
                {
                    JSONObject obj = new JSONObject();
                    obj.put("Code", 4);
                    obj.put("ResponseCode", result.getResponseCode());
                    obj.put("Message", result.getMessage());
                    payCallback.onPurchaseResult(obj.toString());
                }
            }
        }catch (Exception e) {
            SDKLog.debug(SDKLog.TAG, "OnestorePay onPurchasesUpdated! ->" + e.toString());
        }
    }

    /**
     * Consumes asynchronously so the item can be bought again. The consume result is not examined
     * and does not delay the report sent by handlePurchase.
     */
    void consumeProduct(PurchaseData purchaseData) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseData(purchaseData)
                .build();
        purchaseClient.consumeAsync(consumeParams, new ConsumeListener() {
            @Override
            public void onConsumeResponse(IapResult iapResult, PurchaseData purchaseData) {
            }
        });
    }

    // Handle purchase
    void handlePurchase(PurchaseData purchase) {
        // With no callback set, the purchase is neither consumed nor reported here.
        if(payCallback == null)return;

        try{
            // Only purchase state 0 is consumed and reported; purchases in other states are left
            // untouched.
            if (purchase.getPurchaseState() == 0) {


                SDKLog.debug(SDKLog.TAG, "OnestorePay handlePurchase! ->" + purchase.toString());

                // Consumption is started before the result is built, and the report below is sent
                // whether or not the consumption later succeeds.
                consumeProduct(purchase);

                JSONObject obj = new JSONObject();
                obj.put("Code", 0);
                obj.put("PayType", PAYTYPE.PT_OneStore);
                obj.put("PurchaseOrderId", purchase.getOrderId());
                // The purchase token is sent under "signature", and the developer payload, i.e.
                // the orderId set in purchaseItem, is sent under "OrderId".
                obj.put("signature", purchase.getPurchaseToken());
                obj.put("originalJson", purchase.getOriginalJson());
                obj.put("OrderId", purchase.getDeveloperPayload());
                obj.put("ProductId", purchase.getProductId());

                ProductDetail pd = getProductDetail(purchase.getProductId());
                if(pd != null)
                {
                    obj.put("Currency",pd.getPriceCurrencyCode());
                    // Converts micros to units, e.g. 1200000000 micros gives an Amount of 1200.0.
                    // Currency and Amount are left out when the product is not in the cached list.
                    double price = Double.valueOf(pd.getPriceAmountMicros()).doubleValue()/1000000;
                    obj.put("Amount", price);
                }

                payCallback.onPurchaseResult(obj.toString());
            }

        }catch (Exception e) { }
    }

    @Override
    public void onSetupFinished(IapResult result) {
        SDKLog.debug(SDKLog.TAG, "OnestorePay onSetupFinished! ->" + result.toString());
        if (result.isSuccess()) {
            bConnectSucess = true;
            // A successful setup replays a purchase parked by purchaseItem; a failed setup leaves
            // it parked until the next successful connection.
            if(!processProductId.isEmpty())//keep process
            {
                purchaseItem(processProductId);
            }
        }
    }

    @Override
    public void onServiceDisconnected() {
        SDKLog.debug(SDKLog.TAG, "OnestorePay onBillingServiceDisconnected! ->");
        // Later purchaseItem calls then reconnect instead of launching a flow.
        bConnectSucess = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    public void onDestroy()
    {

    }

    @Override
    public String getLocalPrice(String pid)
    {
        // Returns the store's raw price string, without the currency prefix used in
        // FormattedPrice. Returns an empty string when the id is unknown or no details have been
        // loaded.
        if(productDetailsList != null && productDetailsList.size()> 0)
        {
            for(ProductDetail  prd :productDetailsList){
                if(prd.getProductId().equals(pid))
                {
                    return prd.getPrice();
                }
            }
        }
        return "";
    }

}
