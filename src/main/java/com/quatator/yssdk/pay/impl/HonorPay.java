/*
 * Implements IPay over an IAP client. initPay obtains the client, initIAP checks the environment
 * and loads product info, and purchaseItem requests an order intent and starts the payment
 * activity for a result. The outcome returns through onActivityResult, while restorePurchase pages
 * through owned purchases. Both paths pass each purchase to handlePurchase, which reports it and
 * then consumes it. The bPurchasing flag links these paths: purchaseItem sets it, an empty restore
 * page reports Cancel while it is set, and either result path clears it. initPay must be called
 * before the other methods.
 */
package com.quatator.yssdk.pay.impl;

import android.app.Activity;
import android.content.Intent;

import com.hihonor.iap.framework.data.ApiException;
import com.hihonor.iap.framework.utils.JsonUtil;
import com.hihonor.iap.sdk.Iap;
import com.hihonor.iap.sdk.IapClient;
import com.hihonor.iap.sdk.bean.ConsumeReq;
import com.hihonor.iap.sdk.bean.IsEnvReadyResult;
import com.hihonor.iap.sdk.bean.OwnedPurchasesReq;
import com.hihonor.iap.sdk.bean.OwnedPurchasesResult;
import com.hihonor.iap.sdk.bean.ProductInfo;
import com.hihonor.iap.sdk.bean.ProductInfoReq;
import com.hihonor.iap.sdk.bean.ProductOrderIntentReq;
import com.hihonor.iap.sdk.bean.PurchaseProductInfo;
import com.hihonor.iap.sdk.bean.PurchaseResultInfo;
import com.hihonor.iap.sdk.tasks.OnFailureListener;
import com.hihonor.iap.sdk.tasks.OnSuccessListener;
import com.hihonor.iap.sdk.utils.IapUtil;
import com.quatator.yssdk.YSSDK;
import com.quatator.yssdk.pay.IPay;
import com.quatator.yssdk.pay.IPayCallBack;
import com.quatator.yssdk.pay.PAYTYPE;
import com.quatator.yssdk.util.SDKLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HonorPay implements  IPay
{

    /**
     * Starts the payment activity, so the host must forward this activity's onActivityResult calls
     * here.
     */
    private Activity activity;

    private IapClient iapClient;

    /**
     * Set by initIAP. The purchase, restore and activity-result paths call it directly, so initIAP
     * must run before them.
     */
    private IPayCallBack payCallback;


    @Override
    public void initPay(Activity activity) {

           this.activity = activity;

           iapClient = Iap.getIapClient(activity);


    }


    /**
     * Null until getProductInfo succeeds, then replaced by each later successful query.
     */
    private List<ProductInfo> productDetailsList ;

    /**
     * checkEnvReady only logs its outcome and does not gate the product query that follows. The
     * callback is stored first, so a null id list still registers it.
     */
    @Override
    public void initIAP(List<String> productIds, IPayCallBack payCallBack) {

        payCallback = payCallBack;


        iapClient.checkEnvReady().addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult result) {
                SDKLog.debug(SDKLog.TAG, "HonorPay iap checkEnvReady! -> Sucess");
            }
        }).addOnFailureListener(new com.hihonor.iap.sdk.tasks.OnFailureListener() {
            @Override
            public void onFailure(ApiException e) {
                SDKLog.debug(SDKLog.TAG, String.format("HonorPay iap checkEnvReady! -> Failure: %d %s",e.errorCode,e.message));
            }
        });

        if( null == productIds)
            return;


        List<String> productsList = new ArrayList<>();
        for (String pid : productIds) {

            productsList.add(pid);
            SDKLog.debug(SDKLog.TAG,"HonorPay initIAP  PID! ->"+pid );
        }


        // Product type 0 matches the type that purchaseItem puts in order intent requests.
        ProductInfoReq req = new ProductInfoReq();
        req.setProductType(0);
        req.setProductIds(productsList);
        iapClient.getProductInfo(req)
                .addOnSuccessListener(result -> {
                    productDetailsList  = result.getProductInfos();

                    try
                    {
                        JSONArray array = new JSONArray();
                        for (ProductInfo product : productDetailsList)
                        {
                            JSONObject productObj = new JSONObject();
                            productObj.put("ProductId", product.getProductId());
                            productObj.put("FormattedPrice", product.getPrice());
                            productObj.put("CurrencyCode", product.getCurrency());
                            productObj.put("AmountMicros",  product.getMicrosPrice() );
                            array.put(productObj);

                            SDKLog.debug(SDKLog.TAG, String.format("HonorPay iap getProductInfo detail! -> product：%s  price:%s" , product.getProductId() ,product.getPrice() ));
                        }
                        payCallback.onPurchaseItemInit(array.toString());
                    }
                    catch(Exception ex){}


                    SDKLog.debug(SDKLog.TAG, "HonorPay iap getProductInfo Sucess! -> product data is："+result.getProductInfos().toString());
                })
                .addOnFailureListener(e -> {
                    SDKLog.debug(SDKLog.TAG, String.format("HonorPay iap getProductInfo Failure! -> : %d %s",e.errorCode,e.message ));
                });


    }



    /**
     * Request code that onActivityResult checks to recognise the payment activity's result.
     */
    private final int REQUEST_CODE_PAY = 100001;


    /**
     * Expects JSON with productId, playerId, orderId and payload keys. A missing key throws, and
     * the outer catch drops the request without any callback.
     */
    @Override
    public void purchaseItem(String jsonpayinfo) {

        SDKLog.debug(SDKLog.TAG,"HonorPay purchaseItem  PID! ->"+jsonpayinfo );
        try
        {
            JSONObject jsonInput = new JSONObject(jsonpayinfo);
            String productId = jsonInput.getString("productId");
            String playerId = jsonInput.getString("playerId");
            String orderId = jsonInput.getString("orderId");
            String payload = jsonInput.getString("payload");


            ProductOrderIntentReq productOrderIntentReq = new ProductOrderIntentReq();
            productOrderIntentReq.setProductType(0);
            productOrderIntentReq.setProductId( productId );
            // orderId becomes the business order number, and payload comes back in the Payload
            // field that handlePurchase reports.
            productOrderIntentReq.setBizOrderNo( orderId );
            productOrderIntentReq.setDeveloperPayload( payload );
            // Sends 1 or 0 according to the SDK-wide sandbox setting.
            productOrderIntentReq.setNeedSandboxTest( YSSDK.getInstance().getSanBoxTest() ? 1:0 );

            // Set before the asynchronous request. It stays true when the intent is null or
            // creation fails, until restorePurchase or onActivityResult clears it.
            bPurchasing = true;
            iapClient.createProductOrderIntent(productOrderIntentReq)
                    .addOnSuccessListener(result -> {
                        Intent intent = result.getIntent();
                        // A null intent starts no activity and sends no callback.
                        if(intent != null) {
                            activity.startActivityForResult(intent, REQUEST_CODE_PAY);
                        }
                    })
                    .addOnFailureListener(e -> {
                        try
                        {
                            // A failure to create the order is reported as Code 2 with the
                            // library's message.
                            JSONObject error = new JSONObject();
                            error.put("Code",2);
                            error.put("Message",e.message);
                            payCallback.onPurchaseResult(error.toString());
                        }
                        catch(Exception eee){}

                        SDKLog.debug(SDKLog.TAG, String.format("HonorPay iap createProductOrderIntent Failure! -> : %d %s",e.errorCode,e.message ));
                    });



        }
        catch(Exception ex)
        {

        }

    }



    /**
     * Sends the stored continuation token and saves the new one, so repeated calls walk through
     * pages of owned purchases. The first call sends the empty initial token.
     */
    @Override
    public void restorePurchase() {

        SDKLog.debug(SDKLog.TAG, "HonorPay iap restorePurchase");
        try
        {
            OwnedPurchasesReq req = new OwnedPurchasesReq();
            req.setContinuationToken(continueToken);
            iapClient.obtainOwnedPurchases(req).addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
                @Override
                public void onSuccess(OwnedPurchasesResult result) {
                    continueToken = result.getContinueToken();
                    List<String> purchaseList = result.getPurchaseList();

                    // Each entry is a JSON string, parsed into PurchaseProductInfo and passed to
                    // handlePurchase for reporting and consumption.
                    for (int i = 0; i < purchaseList.size(); i++) {
                        String inAppPurchaseData = purchaseList.get(i);
                        PurchaseProductInfo productInfo = (PurchaseProductInfo) JsonUtil.parse(inAppPurchaseData, PurchaseProductInfo.class);
                        handlePurchase(productInfo);
                    }

                    // An empty page while a purchase is flagged as in progress is reported as
                    // Cancel. The flag is then cleared, whatever the page contained.
                    if( bPurchasing && purchaseList.size() <= 0 )
                    {
                        try
                        {
                            JSONObject res = new JSONObject();
                            res.put("Code", 1);
                            res.put("Message", "Cancel");
                            payCallback.onPurchaseResult(res.toString());
                        }
                        catch(Exception ex){}
                    }

                    bPurchasing = false;
                    SDKLog.debug(SDKLog.TAG, "HonorPay iap restorePurchase onSuccess purchaseList:"+purchaseList.size());
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(ApiException e) {


                    try
                    {
                        // A failure is reported as Code 2 and leaves both bPurchasing and
                        // continueToken unchanged.
                        JSONObject res = new JSONObject();
                        res.put("Code", 2);
                        res.put("Message", e.message);
                        payCallback.onPurchaseResult(res.toString());
                    }
                    catch(Exception ex){}

                    SDKLog.debug(SDKLog.TAG, String.format("HonorPay iap restorePurchase Failure! -> : %d %s",e.errorCode,e.message ));
                }
            });
        }
        catch (Exception ex)
        {
            SDKLog.debug(SDKLog.TAG, String.format("HonorPay iap restorePurchase Exception! -> : %s",ex.toString() ));
        }

    }

    /**
     * Purchase state 0 is reported as Code 0 with amount, currency, order id, payload, token and
     * the full info string, then consumed. Any other state is reported as Code 3 with the state
     * number as Message and is not consumed.
     */
    void handlePurchase(PurchaseProductInfo purchaseResultInfo)
    {
        SDKLog.debug(SDKLog.TAG, "HonorPay iap handlePurchase ! purchaseResultInfo ："+purchaseResultInfo.toString());
        try {

            if (purchaseResultInfo.getPurchaseState() != 0) {

                JSONObject error = new JSONObject();
                error.put("Code",3);
                error.put("Message", purchaseResultInfo.getPurchaseState() );
                payCallback.onPurchaseResult(error.toString());
            } else {




                String orderid = purchaseResultInfo.getOrderId();
                String token = purchaseResultInfo.getPurchaseToken();
                String amount = purchaseResultInfo.getPrice();
                String currency = purchaseResultInfo.getCurrency();


                JSONObject res = new JSONObject();
                res.put("Code", 0);
                res.put("PayType", PAYTYPE.PT_Honor);
                res.put("Amount", amount);
                res.put("Currency", currency);
                res.put("PurchaseOrderId", orderid);
                res.put("Payload", purchaseResultInfo.getDeveloperPayload());
                res.put("Token", token );
                res.put("ExtInfo", purchaseResultInfo.toString() );
                payCallback.onPurchaseResult(res.toString());

                // The consume result is ignored, because the success report has already been sent
                // above.
                ConsumeReq req = new ConsumeReq();
                req.setPurchaseToken( purchaseResultInfo.getPurchaseToken() );
                iapClient.consumeProduct(req)
                .addOnSuccessListener(result -> {
                })
                .addOnFailureListener(e -> {
                });


            }

        }
        catch(Exception ex){}
    }

    /**
     * Shared by purchaseItem, restorePurchase and onActivityResult; it marks a payment started and
     * not yet resolved.
     */
    private boolean bPurchasing = false;
    /**
     * Paging token for obtainOwnedPurchases; empty before the first restore.
     */
    private String continueToken = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // To check a result, ensure that requestCode and 100001 are the same.
        SDKLog.debug(SDKLog.TAG, String.format("HonorPay iap onActivityResult ! -> : %d   %d",requestCode,resultCode) );
        // Results with other request codes are ignored, so the host can forward every activity
        // result here.
        if (requestCode == REQUEST_CODE_PAY) {

            // Cleared first, so a later restorePurchase that finds no purchases does not report a
            // second Cancel.
            bPurchasing = false;


            // Any result code other than RESULT_OK is reported as Cancel with Code 1.
            if (resultCode != Activity.RESULT_OK)
            {
                try
                {
                JSONObject res = new JSONObject();
                    res.put("Code", 1);
                    res.put("Message", "Cancel");
                    payCallback.onPurchaseResult(res.toString());
                }
                catch(Exception ex){}
            }
            else
            {
                PurchaseResultInfo purchaseResultInfo = IapUtil.parsePurchaseResultInfoFromIntent(data);
                // An intent without a parsable purchase result is also reported as Cancel.
                if (purchaseResultInfo == null) {

                    SDKLog.debug(SDKLog.TAG, "HonorPay iap onActivityResult ! purchaseResultInfo == null");

                    try
                    {
                        JSONObject res = new JSONObject();
                        res.put("Code", 1);
                        res.put("Message", "Cancel");
                        payCallback.onPurchaseResult(res.toString());
                    }
                    catch(Exception ex){}
                }
                else
                {

                    String inAppPurchaseData = purchaseResultInfo.getPurchaseProductInfo();

                    try
                    {
                        // Throwable is caught here, so a parse failure is reported as Code 2 with
                        // the error text.
                        PurchaseProductInfo productInfo = (PurchaseProductInfo) JsonUtil.parse(inAppPurchaseData, PurchaseProductInfo.class);
                        handlePurchase(productInfo);
                    }
                    catch (Throwable e)
                    {
                        try
                        {
                            JSONObject res = new JSONObject();
                            res.put("Code", 2);
                            res.put("Message", e.toString() );
                            payCallback.onPurchaseResult(res.toString());
                        }
                        catch(Exception ex){}
                    }

                }
            }
        }
    }

    /**
     * Linear search by product id over the cached product info. Returns null when nothing is
     * cached or the id is unknown.
     */
    ProductInfo getProductDetail(String productid)
    {
        if( null == productDetailsList ) return  null;

        for (ProductInfo product : productDetailsList) {

            if(product.getProductId().equals(productid))
            {
                return product;
            }
        }
        return null;
    }


    /**
     * Returns the formatted price of a cached product, or an empty string when no info is loaded
     * or the id is unknown.
     */
    @Override
    public String getLocalPrice(String productid)
    {

        if(productDetailsList == null || productDetailsList.size() <= 0 ) return  "";


        ProductInfo skuDetails =  getProductDetail(productid);

        if( null == skuDetails ) return  "";

        return  skuDetails.getPrice();


    }

    /**
     * Performs no cleanup for this client.
     */
    @Override
    public void onDestroy() {

    }

}
