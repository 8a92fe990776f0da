/*
 * Sells one-time in-app products through Google Play Billing and is itself the listener for
 * connection state, product details and purchase updates. initPay creates the client and starts
 * the connection. When setup succeeds, it fetches the billing country and queries details for the
 * ids registered by initIAP; whichever of setup and initIAP comes last sends the query.
 * purchaseItem launches the billing flow for a cached product. Completed purchases, from that flow
 * or from restorePurchase, are consumed and reported as JSON. The asynchronous callbacks share the
 * details cache, connection flag, last order id, player id and country code.
 */
package com.quatator.yssdk.pay.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.quatator.yssdk.pay.IPay;
import com.quatator.yssdk.pay.IPayCallBack;
import com.quatator.yssdk.pay.PAYTYPE;
import com.quatator.yssdk.util.SDKLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePay implements IPay, PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener {

    /**
     * Created in initPay; the other methods use it directly, so initPay must run first.
     */
    private BillingClient billingClient;

    /**
     * Set true by an OK setup and false on disconnection. initIAP and purchaseItem check it to
     * decide whether to act now or restart the connection.
     */
    private boolean bConnectSucess = false;
    /**
     * Ids from the latest initIAP, each typed INAPP; they are queried once a connection is up.
     */
    private List<QueryProductDetailsParams.Product> reqPurchaseSkuList = new ArrayList<QueryProductDetailsParams.Product>();
    private IPayCallBack payCallback;
    /**
     * Null until the first OK details response; every price and purchase lookup scans this list.
     */
    private List<ProductDetails> productDetailsList;

    /**
     * Holds the orderId recorded after each launch attempt; a purchaseItem whose orderId equals it
     * returns without any callback.
     */
    private String lastOrderID = "";
    private String tempPlayerID = "";
    /**
     * Empty until the async billing config reply arrives; copied into each product entry sent to
     * onPurchaseItemInit.
     */
    private String countryCode = "";
    private Activity activity;


    @Override
    public void initPay(Activity act) {
        activity = act;

        try{

        // Pending purchases are enabled for one-time products and the library reconnects on its
        // own; this object receives purchase updates and, through startConnection, the connection
        // state.
        billingClient = BillingClient.newBuilder(act)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();

        //进行启动连接
        billingClient.startConnection(this);
        }catch (Exception e){
            SDKLog.debug(SDKLog.TAG, "GooglePay initPay  Exception! ->" + e.toString() );
        }
    }

    /**
     * Stores the callback even when the id list is null, then replaces the requested ids. If not
     * connected, it restarts the connection and the query runs from onBillingSetupFinished; if
     * connected, the query runs at once. Example: ids [a, b] given before setup are stored, then
     * queried after setup reports OK.
     */
    @Override
    public void initIAP(List<String> purchaseSkuList, IPayCallBack cb){
        try {
            payCallback = cb;
            if (purchaseSkuList == null) {
                return;
            }

            // Clearing first makes a second call replace the earlier ids, not add to them.
            reqPurchaseSkuList.clear();

            for (String sku : purchaseSkuList) {
                reqPurchaseSkuList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(sku)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
                SDKLog.debug(SDKLog.TAG, "GooglePay initIAP  PID! ->" + sku);
            }

            if (bConnectSucess == false) {
                billingClient.startConnection(this);
            } else {
                startReqPurchaseSkuList();
            }
        }catch (Exception e){
            SDKLog.debug(SDKLog.TAG, "GooglePay initIAP  Exception! ->" + e.toString() );
        }
    }

    void startReqPurchaseSkuList() {

        // With no registered ids no query is sent, so this path never reaches onPurchaseItemInit.
        if (reqPurchaseSkuList.size() == 0){
            return;
        }


        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                reqPurchaseSkuList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                this);
    }

    /**
     * Runs alongside the details query started right after it, so product entries carry the
     * country only if this reply arrives first. On a failed request countryCode keeps its previous
     * value.
     */
    void GetCountryCode(){
        GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
        billingClient.getBillingConfigAsync(params, (billingResult, billingConfig) -> {
            // The config is null when the request fails
            if (billingConfig != null) {
                countryCode = billingConfig.getCountryCode();
            }
        });
    }

    /**
     * Linear search of the cached details by product id; null when details are not loaded or Play
     * did not return that id.
     */
    ProductDetails getProductDetail(String pid){
        if (productDetailsList != null){
            for(ProductDetails pd : productDetailsList){
                if (pd.getProductId().equals(pid)){
                    return pd;
                }
            }
        }
        return null;
    }

    /**
     * Expects JSON with string fields productId, playerId and orderId; a missing field throws and
     * is only logged. When not connected, it restarts the connection and reports Code 3 without
     * launching. Otherwise it drops a repeated orderId, reports Code 4 for a product that is not
     * cached, and launches the flow. A refused launch reports Code 3 with the ResponseCode. The
     * result of a launched flow arrives later in onPurchasesUpdated.
     */
    @Override
    public void purchaseItem(String productParamsJson){

        SDKLog.debug(SDKLog.TAG, "GooglePay purchaseItem  PID! ->" + productParamsJson );
        try {

        if (bConnectSucess == false) {
            billingClient.startConnection(this);

            if (payCallback != null){
                JSONObject jo = new JSONObject();
                jo.put("Code", 3);
                jo.put("Message", "Google Play connection failed!");
                payCallback.onPurchaseResult(jo.toString());
            }

        } else {
            JSONObject param = new JSONObject(productParamsJson);
            String pid =  param.getString("productId");
            tempPlayerID =  param.getString("playerId");
            String orderid =  param.getString("orderId");

            if (lastOrderID.equals(orderid)){
                SDKLog.error(SDKLog.TAG, "Order data is duplicated!! ->" + orderid);
                return;
            }

            ProductDetails productDetails = getProductDetail(pid);
            if (productDetails == null){
                SDKLog.error(SDKLog.TAG, "Not found product! ->" + pid);
                if (payCallback != null) {
                    JSONObject jo = new JSONObject();
                    jo.put("Code", 4);
                    jo.put("Message", "Not found product:"+pid);
                    payCallback.onPurchaseResult(jo.toString());
                }
                return;
            }

            ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
            );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setIsOfferPersonalized(true)
                    .setObfuscatedAccountId(tempPlayerID)
                    .setObfuscatedProfileId(orderid)
                    .build();
            BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                if (payCallback != null) {
                    JSONObject jo = new JSONObject();
                    jo.put("Code", 3);
                    jo.put("ResponseCode", billingResult.getResponseCode());
                    jo.put("Message", billingResult.getDebugMessage());
                    payCallback.onPurchaseResult(jo.toString());
                }
            }
            lastOrderID = orderid;
        }
        }catch (Exception e){
            SDKLog.error(SDKLog.TAG, "GooglePay purchaseItem  Exception! ->" + e.toString() );
        }
    }

    /**
     * Queries owned in-app purchases and sends each one through handlePurchase, so unconsumed ones
     * are consumed and reported with Code 0. USER_CANCELED gives Code 1 and any other failure
     * gives Code 2 with the response code, the same as onPurchasesUpdated.
     */
    @Override
    public void restorePurchase(){
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        SDKLog.debug(SDKLog.TAG, "GooglePay onQueryPurchasesResponse! ->" +billingResult.toString());
                        try {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                                for(Purchase purchase : list){
                                    SDKLog.debug(SDKLog.TAG, "GooglePay onPurchasesUpdated ->" + purchase.toString());
                                    handlePurchase(purchase);
                                }
                            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                                if (payCallback != null) {
                                    JSONObject jo = new JSONObject();
                                    jo.put("Code", 1);
                                    jo.put("Message", "Cancel");
                                    payCallback.onPurchaseResult(jo.toString());
                                }
                            } else {
                                if (payCallback != null) {
                                    JSONObject jo = new JSONObject();
                                    jo.put("Code", 2);
                                    jo.put("ResponseCode", billingResult.getResponseCode());
                                    jo.put("Message", billingResult.getDebugMessage());
                                    payCallback.onPurchaseResult(jo.toString());
                                }
                            }
                        }catch (Exception e){
                            SDKLog.error(SDKLog.TAG, "GooglePay onQueryPurchasesResponse! ->" + e.toString() );
                        }
                    }
                });
    }
    /**
     * Receives the result of the flow launched in purchaseItem. An OK result with a list sends
     * each purchase to handlePurchase. An OK result with a null list fails both tests and falls
     * into the Code 2 branch with ResponseCode 0.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        SDKLog.debug(SDKLog.TAG, "GooglePay onPurchasesUpdated! ->" +billingResult.toString());
        try {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                for(Purchase purchase : list){
                    SDKLog.debug(SDKLog.TAG, "GooglePay onPurchasesUpdated ->" + purchase.toString());
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                if (payCallback != null) {
                    JSONObject jo = new JSONObject();
                    jo.put("Code", 1);
                    jo.put("Message", "Cancel");
                    payCallback.onPurchaseResult(jo.toString());
                }
            } else {
                if (payCallback != null) {
                    JSONObject jo = new JSONObject();
                    jo.put("Code", 2);
                    jo.put("ResponseCode", billingResult.getResponseCode());
                    jo.put("Message", billingResult.getDebugMessage());
                    payCallback.onPurchaseResult(jo.toString());
                }
            }
        }catch (Exception e){
            SDKLog.error(SDKLog.TAG, "GooglePay onPurchasesUpdated! ->" + e.toString() );
        }
    }

    /**
     * Consuming by purchase token lets the same one-time product be bought again. The reply is not
     * checked, so a purchase whose consume fails stays owned and is returned again by
     * restorePurchase's query.
     */
    void consumeProduct(Purchase purchase){
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // The consume result is not acted upon
                billingResult.getResponseCode();
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Acts only when a callback is set and the state is PURCHASED; pending purchases are neither
     * consumed nor reported. Consumption starts before the Code 0 result is built and sent.
     */
    void handlePurchase(Purchase purchase){
        if (payCallback != null) {
            try {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    consumeProduct(purchase);

                    JSONObject jo = new JSONObject();
                    jo.put("Code", 0);
                    jo.put("PayType", PAYTYPE.PT_Google);
                    jo.put("PurchaseOrderId", purchase.getOrderId());
                    jo.put("signature", purchase.getSignature());
                    jo.put("originalJson", purchase.getOriginalJson());
                    jo.put("ExtInfo", purchase.toString());

                    if (purchase.getAccountIdentifiers() != null){
                        String pid = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                        jo.put("PlayerId",  pid.isEmpty()?tempPlayerID:pid);
                        jo.put("OrderId",  purchase.getAccountIdentifiers().getObfuscatedProfileId());
                    } else {
                        jo.put("PlayerId", tempPlayerID);
                    }

                    List<String> pIds = purchase.getProducts();
                    // Only the first product id that has cached details fills in Currency, Amount
                    // and ProductId; if no id matches, those keys are absent.
                    if (pIds.size() > 1){
                        SDKLog.error(SDKLog.TAG, "GooglePay handlePurchase  getProducts Num > 1!!!!!!!");
                    }

                    for (String id : pIds){
                        ProductDetails productDetails = getProductDetail(id);
                        if (productDetails != null){
                            jo.put("Currency", productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                            // Converts micros to whole currency units, so 1990000 micros becomes
                            // 1.99.
                            jo.put("Amount", productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros()/1000000.0);
                            jo.put("ProductId", productDetails.getProductId());
                            break;
                        }
                    }
                    payCallback.onPurchaseResult(jo.toString());
                }
            }catch (Exception e){
                SDKLog.error(SDKLog.TAG, "GooglePay handlePurchase Exception  ->" + e.toString() );
            }
        }
    }

    /**
     * Only clears the flag; reconnecting is left to the auto-reconnect option or to the next
     * initIAP or purchaseItem call.
     */
    @Override
    public void onBillingServiceDisconnected() {
        SDKLog.debug(SDKLog.TAG, "GooglePay onBillingServiceDisconnected! ->" );
        bConnectSucess = false;
    }

    /**
     * Only an OK setup marks the client connected, fetches the country and sends the stored
     * product query. A failed setup leaves the flag false, so the next initIAP or purchaseItem
     * starts the connection again.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        SDKLog.debug(SDKLog.TAG, "GooglePay onBillingSetupFinished! ->" + billingResult.toString() );
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            GetCountryCode();

            bConnectSucess = true;
            startReqPurchaseSkuList();
        }
    }

    /**
     * On OK it replaces the cache and sends onPurchaseItemInit an array with one entry per
     * product: formatted price, currency code, price in micros and countryCode. A failed response
     * keeps the old cache and sends nothing to the callback.
     */
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {

        List<ProductDetails> productList =queryProductDetailsResult.getProductDetailsList();
        SDKLog.debug(SDKLog.TAG, "GooglePay onProductDetailsResponse! ->" + billingResult.toString() );
        SDKLog.debug(SDKLog.TAG, "GooglePay onProductDetailsResponse! list ->" + productList.size() );

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            productDetailsList = productList;

            if (payCallback != null) {

                try {
                    JSONArray extInfoArray = new JSONArray();
                    for (ProductDetails pd : productDetailsList) {
                        JSONObject pdjo = new JSONObject();
                        pdjo.put("ProductId", pd.getProductId());
                        pdjo.put("FormattedPrice", pd.getOneTimePurchaseOfferDetails().getFormattedPrice());
                        pdjo.put("CurrencyCode", pd.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                        pdjo.put("AmountMicros", pd.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                        pdjo.put("CountryCode", countryCode);
                        extInfoArray.put(pdjo);
                    }

                    payCallback.onPurchaseItemInit(extInfoArray.toString());

                }catch (Exception e){
                    SDKLog.error(SDKLog.TAG, "GooglePay onProductDetailsResponse ->" + e.toString() );
                }
            }
        } else {
            SDKLog.debug(SDKLog.TAG, "GooglePay onProductDetailsResponse! ->" + billingResult.toString() );
        }
    }

    /**
     * Returns the store-formatted price, or an empty string when details are not loaded or the id
     * is unknown.
     */
    @Override
    public String getLocalPrice(String pid) {
        String result = "";
        if (productDetailsList != null && productDetailsList.size() > 0){
            ProductDetails pd = getProductDetail(pid);
            if (pd == null){
                return result;
            }
            result = pd.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
        return result;
    }

    /**
     * Requests ReviewInfo first and launches the review flow on the activity only if that request
     * succeeds; when the flow completes, the result is only logged.
     */
    @Override
    public void OpenReviewView(){
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    SDKLog.debug(SDKLog.TAG, "Google review complete.....");
                });
            } else {
                SDKLog.error(SDKLog.TAG, "Google review errorCode:" + task.getException().toString());
            }
        });
    }

    /**
     * Opens a fixed store listing and limits the intent to the Play Store app package, so it
     * resolves only when that app is installed.
     */
    @Override
    public void openGameStore(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.coregames.duskofdragons"));
        intent.setPackage("com.android.vending");
        activity.startActivity(intent);
    }

    /**
     * Billing needs no forwarded activity results, intents or lifecycle events here, so these
     * hooks are empty.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onNewIntent(Intent data) {}

    @Override
    public void onPause() {}

    @Override
    public void onDestroy() {}
}
