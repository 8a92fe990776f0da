/*
 * Wraps the Huawei in-app purchase client behind the IPay interface and reports every outcome to
 * the caller as a JSON string through IPayCallBack. initPay must run first because it creates the
 * client, and initIAP then stores the callback, checks the store environment and caches the
 * consumable product list. purchaseItem asks for a purchase intent and launches the store page;
 * its outcome comes back through onActivityResult. onActivityResult and restorePurchase both send
 * purchase data through handlePurchase, which reports it and consumes purchased items. The
 * bPurchasing flag, shared by these paths, marks that a purchase page was started, and result
 * codes are 0 for success, 1 for cancel, 2 for failure and 3 for any other purchase state.
 */
package com.quatator.yssdk.pay.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;
import com.quatator.yssdk.pay.IPay;
import com.quatator.yssdk.pay.IPayCallBack;
import com.quatator.yssdk.pay.PAYTYPE;
import com.quatator.yssdk.util.SDKLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuaweiPay implements IPay
{
    /**
     * Host activity, used to launch the store's resolution pages so their results return to that
     * activity's onActivityResult.
     */
    private Activity activity;
    /**
     * Created in initPay; every other method calls it, so initPay has to come first.
     */
    private IapClient iapClient;
    /**
     * Set in initIAP; every result JSON from every path is delivered through this callback.
     */
    private IPayCallBack  payCallback;

    // 同步token，用于标识上一次查询的位置，第一次查询传空
    private String continueToken = "";
    // 已查询到的商品列表
    private List<ProductInfo> productDetailsList;
    /**
     * Define a request code to return to the IAP page.
     */
    private final int REQUEST_CODE_PAY = 100002;

    /**
     * Set true when a purchase intent is requested and cleared in onActivityResult and at the end
     * of a successful owned-purchase query. restorePurchase reads it to treat an empty owned list
     * as a cancelled purchase.
     */
    private boolean bPurchasing = false;
    @Override
    public void initPay(Activity act) {
        activity = act;
        // The client is bound to this activity, so a new activity needs another initPay call.
        iapClient = Iap.getIapClient((activity));
    }

    @Override
    public void initIAP(List<String> products, IPayCallBack callback)
    {
        payCallback = callback;
        // The environment check is asynchronous, and the product query below is sent without
        // waiting for its result.
        iapClient.isEnvReady().addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult result) {
                // Obtain the execution result.
                SDKLog.debug(SDKLog.TAG, "HuaweiPay iap checkEnvReady! -> Sucess"  );
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                IapApiException apiException =  (IapApiException) e;
                Status status = apiException.getStatus();
                int returnCode = status.getStatusCode();
                // When no account is signed in, the sign-in page is launched with
                // REQUEST_CODE_PAY, so its result also comes back through the purchase branch of
                // onActivityResult.
                if(returnCode == OrderStatusCode.ORDER_HWID_NOT_LOGIN)
                {
                    if (status.hasResolution()) {
                        try {
                            status.startResolutionForResult(activity, REQUEST_CODE_PAY);
                        } catch (IntentSender.SendIntentException exp) {
                        }
                    }
                }
                else if (returnCode == OrderStatusCode.ORDER_ACCOUNT_AREA_NOT_SUPPORTED) {
                    // The current region does not support HUAWEI IAP.
                }
                else
                {
                    SDKLog.debug(SDKLog.TAG, String.format("HuaweiPay iap checkEnvReady! -> Failure: %d %s",
                            returnCode, status.getStatusMessage()));
                }
            }
        });
        // With a null list the callback is still stored and the environment check still runs, but
        // no product query is made. onPurchaseItemInit is then never called and productDetailsList
        // stays null, so getLocalPrice returns "".
        if(products == null)
            return;

        List<String> productIdList = new ArrayList<>();
        for (String pid : products)
        {
            productIdList.add(pid);
            SDKLog.debug(SDKLog.TAG, "HuaweiPay initIAP  PID! ->" + pid  );
        }

        ProductInfoReq req = new ProductInfoReq();
        // priceType: 0：consumable，1：non-consumable，2：auto-renewable subscription
        req.setPriceType(0);
        req.setProductIds(productIdList);

        Task<ProductInfoResult> productInfoTask = iapClient.obtainProductInfo(req);
        productInfoTask.addOnSuccessListener(result -> {
            // Replaces any earlier cache; getLocalPrice and getProductDetail search this list.
            productDetailsList = result.getProductInfoList();
            try
            {
                // Builds one JSON object per product, such as
                // {"ProductId":"p1","FormattedPrice":"6.00","CurrencyCode":"USD","AmountMicros":6000000},
                // where the micros value is the price in millionths of the currency unit.
                JSONArray list = new JSONArray();
                for (ProductInfo detail : productDetailsList)
                {
                    JSONObject item = new JSONObject();
                    item.put("ProductId", detail.getProductId());
                    item.put("FormattedPrice", detail.getPrice());
                    item.put("CurrencyCode", detail.getCurrency());
                    item.put("AmountMicros", detail.getMicrosPrice());
                    list.put(item);
                    SDKLog.debug(SDKLog.TAG, String.format("HuaweiPay iap getProductInfo detail! -> product：%s  price:%s",
                            detail.getProductId(), detail.getPrice() ));

                }
                // Fires once with the whole array after every product is added; a JSON error part
                // way through skips the callback entirely.
                payCallback.onPurchaseItemInit(list.toString());
            }
            catch (Exception ex)
            {

            }
            SDKLog.debug(SDKLog.TAG, "HuaweiPay iap getProductInfo Sucess! -> product data is：" + productDetailsList.toString() );
        }).addOnFailureListener(e -> {
            // A failed query is only logged, so the caller receives no product list.
            IapApiException apiException = (IapApiException) e;
            int returnCode = apiException.getStatusCode();
            SDKLog.debug(SDKLog.TAG, String.format("HuaweiPay iap getProductInfo Failure! -> : %d %s",
                    returnCode, apiException.getStatusMessage()));
        });

    }

    @Override
    public void purchaseItem(String products)
    {
        SDKLog.debug(SDKLog.TAG, "HuaweiPay purchaseItem  PID! ->" + products  );
        try
        {
            // The argument must be a JSON object with string keys productId, playerId, orderId and
            // payload. A missing key throws JSONException, which the outer catch only logs, so no
            // purchase starts and no result is sent.
            JSONObject json = new JSONObject(products);
            final String productId = json.getString("productId");
            // playerId and orderId are read only so that a missing key fails here; their values
            // are not used.
            json.getString("playerId");
            json.getString("orderId");
            final String payload = json.getString("payload");
            PurchaseIntentReq req = new PurchaseIntentReq();
            // priceType: 0：consumable，1：non-consumable，2：subscription
            req.setPriceType(0);
            req.setProductId(productId);
            // The payload travels with the order, and handlePurchase later returns it under both
            // OrderId and Payload.
            req.setDeveloperPayload(payload);
            // Set before the request goes out, so a restorePurchase call during the purchase can
            // tell that a purchase page was started.
            bPurchasing = true;
            Task<PurchaseIntentResult> task = iapClient.createPurchaseIntent(req);
            task.addOnSuccessListener( result -> {
                Status status = result.getStatus();
                // The resolution opens the checkout page, whose outcome arrives in
                // onActivityResult with REQUEST_CODE_PAY; without a resolution nothing is
                // reported.
                if (status.hasResolution()) {
                    try {
                        status.startResolutionForResult(activity, REQUEST_CODE_PAY);
                    }
                    catch (IntentSender.SendIntentException exp) {
                        SDKLog.debug(SDKLog.TAG, String.format("HuaweiPay iap createProductOrderIntent Exception! -> : %s",
                                exp.toString()));
                    }
                } }).addOnFailureListener(e -> {
                IapApiException apiException = (IapApiException) e;
                Status status = apiException.getStatus();
                int returnCode = apiException.getStatusCode();
                String errMsg = status.getStatusMessage();
                try
                {
                    // Reported as Code 2 with the store status code and message, for example
                    // {"Code":2,"StatusCode":code,"Message":text}.
                    JSONObject result = new JSONObject();
                    result.put("Code", 2);
                    result.put("StatusCode", returnCode);
                    result.put("Message", errMsg);
                    payCallback.onPurchaseResult(result.toString());
                }
                catch (Exception ex)
                {

                }
                SDKLog.debug(SDKLog.TAG, String.format("HuaweiPay iap createProductOrderIntent Failure! -> : %d %s",
                        returnCode, errMsg));
            });
        }
        catch (Exception ex)
        {
            SDKLog.debug(SDKLog.TAG, String.format("HuaweiPay iap purchaseItem Exception! -> : %s",
                    ex.toString()));
        }
    }

    @Override
    public void restorePurchase()
    {
        SDKLog.debug(SDKLog.TAG, "HuaweiPay iap restorePurchase");
        try
        {
        // continueToken is only ever the empty initial value, so the query starts at the first
        // page, and the returned continuation token is not read.
        final com.huawei.hms.iap.entity.OwnedPurchasesReq req2 = new com.huawei.hms.iap.entity.OwnedPurchasesReq();
        req2.setContinuationToken(continueToken);
        Task<OwnedPurchasesResult> task = iapClient.obtainOwnedPurchases(req2);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                // Obtain the execution result.
                if (result != null && result.getInAppPurchaseDataList() != null) {
                    // Each purchase data string is parsed and handed to handlePurchase, so
                    // purchased items found here are reported with Code 0 and consumed, just as a
                    // fresh purchase is.
                    for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                        String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
                        String inAppSignature = result.getInAppSignature().get(i);
                        try {
                            InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);
                            handlePurchase(inAppPurchaseDataBean);
                        } catch (JSONException e) {
                            SDKLog.debug(SDKLog.TAG, String.format("HuaweiPay iap restorePurchase JSON Exception! -> : %s",
                                    e.toString()));
                        }
                    }
                    // The Cancel result needs both a started purchase and an empty list; a restore
                    // with no owned items and no started purchase reports nothing.
                    if(bPurchasing && result.getInAppPurchaseDataList().size() <= 0)
                    {
                        //如果查询不到玩家的订单消息则表示收到的回调信息为取消订单支付回调。
                        try
                        {
                            JSONObject result1 = new JSONObject();
                            result1.put("Code", 1);
                            result1.put("Message", "Cancel");
                            payCallback.onPurchaseResult(result1.toString());
                        }
                        catch (Exception ex)
                        {

                        }
                    }
                }
                // Cleared after every successful query, including one with a null result list.
                bPurchasing = false;
                SDKLog.debug(SDKLog.TAG, "HuaweiPay iap restorePurchase onSuccess purchaseList:" +  result.getInAppPurchaseDataList().size());
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Handle the error.
                if (e instanceof IapApiException) {
                    // Store errors are reported as Code 2 with the status code and exception text;
                    // any other exception type is only logged and gives the caller no result.
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    int returnCode = apiException.getStatusCode();
                    try
                    {
                        JSONObject result = new JSONObject();
                        result.put("Code", 2);
                        result.put("StatusCode", returnCode);
                        result.put("Message", apiException.toString());
                        payCallback.onPurchaseResult(result.toString());
                    }
                    catch (Exception ex)
                    {

                    }
                    SDKLog.debug(SDKLog.TAG, String.format("HuaweiPay iap restorePurchase Failure! -> : %d %s",
                            returnCode, apiException.toString()));
                } else
                {
                    SDKLog.debug(SDKLog.TAG, String.format("HuaweiPay iap restorePurchase Failure! -> : %s",
                            e.toString()));
                }
            }
        });
        }
        catch (Exception ex)
        {
            SDKLog.debug(SDKLog.TAG, String.format("HuaweiPay iap restorePurchase Exception! -> : %s",
                    ex.toString()));
        }
    }

    /**
     * Maps the purchase state to a result: Code 0 for purchased, 1 for canceled, 3 with the raw
     * state for anything else, and nothing for the two ignored values. Any exception inside, such
     * as a JSON error, is caught silently, so that purchase produces no callback.
     */
    void handlePurchase(InAppPurchaseData inAppPurchaseDataBean) {
        SDKLog.debug(SDKLog.TAG, "HuaweiPay iap handlePurchase ! purchaseResultInfo ：" + inAppPurchaseDataBean.toString());
        try
        {
            String token = inAppPurchaseDataBean.getPurchaseToken();
            int purchaseState = inAppPurchaseDataBean.getPurchaseState();
            switch (purchaseState) {
                // These states are ignored.
                case Integer.MIN_VALUE:
                case 3: break;
                case InAppPurchaseData.PurchaseState.PURCHASED:   {
                    String orderId = inAppPurchaseDataBean.getOrderID();
                    Long price = inAppPurchaseDataBean.getPrice();
                    String currencyCode = inAppPurchaseDataBean.getCurrency();
                    JSONObject result = new JSONObject();
                    // PurchaseOrderId is the store's order id, while OrderId and Payload both hold
                    // the developer payload that purchaseItem set from the caller's payload key.
                    // Amount is the purchase data's price value, and ExtInfo carries the full
                    // purchase data text.
                    result.put("Code", 0);
                    result.put("PayType", PAYTYPE.PT_Huawei);
                    result.put("Amount", price);
                    result.put("Currency", currencyCode);
                    result.put("PurchaseOrderId", orderId);
                    result.put("OrderId", inAppPurchaseDataBean.getDeveloperPayload());
                    result.put("Payload", inAppPurchaseDataBean.getDeveloperPayload());
                    result.put("Token", token);
                    result.put("ExtInfo", inAppPurchaseDataBean.toString());
                    // The result is sent before the consume request, and both listeners are empty,
                    // so the caller is not told whether consumption succeeded.
                    payCallback.onPurchaseResult(result.toString());
                    // Consuming the purchase token releases the consumable so it can be bought
                    // again; an unconsumed one is what makes the store answer ORDER_PRODUCT_OWNED
                    // on a later purchase.
                    ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
                    // Use the purchase token in the parsed InAppPurchaseData object as the input parameter.
                    req.setPurchaseToken(token);

                    // Consume the consumable product.
                    Task<ConsumeOwnedPurchaseResult> task = iapClient.consumeOwnedPurchase(req);
                    task.addOnSuccessListener(resp -> {
                    }).addOnFailureListener(exp -> {
                    });

                }  break;
                case InAppPurchaseData.PurchaseState.CANCELED: {
                    JSONObject result = new JSONObject();
                    result.put("Code", 1);
                    result.put("Message", "Cancel");
                    payCallback.onPurchaseResult(result.toString());
                }  break;
                default:
                    JSONObject result = new JSONObject();
                    result.put("Code", 3);
                    // Message here is the integer purchase state, not text.
                    result.put("Message", inAppPurchaseDataBean.getPurchaseState());
                    payCallback.onPurchaseResult(result.toString());
                    break;
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * The host activity must forward its onActivityResult here, and only REQUEST_CODE_PAY results
     * are handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SDKLog.debug(SDKLog.TAG, String.format("HuaweiPay iap onActivityResult ! -> : %d   %d",
                requestCode, resultCode));
        if (requestCode == REQUEST_CODE_PAY)
        {
            // Cleared before the null check, so even a result with no data ends the started
            // purchase, and a later restorePurchase with an empty list will not report Cancel.
            bPurchasing = false;
            if(data == null)
            {
                SDKLog.error(SDKLog.TAG, "HuaweiPay onActivityResult Error Data is null!");
                // Returns without any callback, so the caller gets no result for this purchase.
                return;
            }
            // The return code read from the result intent picks one of the outcomes below.
            PurchaseResultInfo purchaseResultInfo = iapClient.parsePurchaseResultInfoFromIntent(data);
            int returnCode = purchaseResultInfo.getReturnCode();

            try
            {
                switch (returnCode) {
                    case OrderStatusCode.ORDER_STATE_CANCEL:   // 用户取消支付
                    {
                        JSONObject result3 = new JSONObject();
                        result3.put("Code", 1);
                        result3.put("Message", "Cancel");
                        payCallback.onPurchaseResult(result3.toString());
                        return;
                    }
                    case OrderStatusCode.ORDER_STATE_FAILED:
                    // The failed state, the literal 1 and an already-owned product all give Code 2
                    // with the store's error message.
                    case 1:
                    case OrderStatusCode.ORDER_PRODUCT_OWNED: {
                        JSONObject result2 = new JSONObject();
                        result2.put("Code", 2);
                        result2.put("Message", purchaseResultInfo.getErrMsg());
                        payCallback.onPurchaseResult(result2.toString());
                        return;
                    }
                    // A success is parsed and sent through handlePurchase, the same path
                    // restorePurchase uses, so reporting and consumption match on both routes.
                    case OrderStatusCode.ORDER_STATE_SUCCESS:  // 支付成功
                    {
                        String inAppPurchaseData = purchaseResultInfo.getInAppPurchaseData();
                        String inAppPurchaseDataSignature = purchaseResultInfo.getInAppDataSignature();
                        InAppPurchaseData inAppPurchaseDataBean;
                        try {
                            inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);
                            handlePurchase(inAppPurchaseDataBean);
                        } catch (JSONException e) {
                            SDKLog.error(SDKLog.TAG, "HuaweiPay onActivityResult Json Exception: " + e.toString());
                        }
                    }
                    break;
                    // Any other return code produces no callback.
                    default:
                        break;
                }
            }
            catch (Exception ex)
            {

            }
        }
    }

    /**
     * Searches the cached list linearly by product id, whatever the parameter name says, and
     * returns null when the cache is null or has no match.
     */
    ProductInfo getProductDetail(String orderId) {
        if (productDetailsList != null) {
            for (ProductInfo detail : productDetailsList) {
                if (detail.getProductId().equals(orderId)) {
                    return  detail;
                }
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public String getLocalPrice(String CPOrder){
        // Returns "" when no product list has been cached, or when the id is not found below;
        // otherwise it returns the store's formatted price, for example "6.00" for a cached
        // product "p1".
        if(productDetailsList == null || productDetailsList.size() <= 0)
            return "";
        ProductInfo detail = getProductDetail(CPOrder);
        if(detail == null)
        {
            return "";
        }
        return detail.getPrice();
    }
}
