/*
 * Sells virtual items through the Xsolla store and payments libraries, and reports results to an
 * IPayCallBack as JSON strings. initPay keeps the Activity. initIAP then sets up the store and
 * fetches the item catalog, caches it, and posts a product list. purchaseItem creates an order for
 * one SKU and opens the payment screen for a result. onActivityResult turns the returned status
 * into a JSON result with Code 0, 1 or 2. The calls must come in that order, because later steps
 * read the activity, the callback, the cached items and the last purchase's ids from fields.
 */
package com.quatator.yssdk.pay.impl;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.xsolla.android.login.XLogin;
import com.xsolla.android.payments.XPayments;
import com.xsolla.android.payments.data.AccessToken;
import com.xsolla.android.store.XStore;
import com.xsolla.android.store.callbacks.CreateOrderCallback;
import com.xsolla.android.store.callbacks.GetVirtualItemsCallback;
import com.xsolla.android.store.entity.request.payment.CustomParameters;
import com.xsolla.android.store.entity.request.payment.PaymentOptions;
import com.xsolla.android.store.entity.request.payment.PaymentProjectSettings;
import com.xsolla.android.store.entity.response.common.Price;
import com.xsolla.android.store.entity.response.items.VirtualItemsResponse;
import com.xsolla.android.store.entity.response.payment.CreateOrderResponse;
import com.quatator.yssdk.R;
import com.quatator.yssdk.YSSDK;
import com.quatator.yssdk.pay.IPay;
import com.quatator.yssdk.pay.IPayCallBack;
import com.quatator.yssdk.pay.PAYTYPE;
import com.quatator.yssdk.util.SDKLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class XsollaPay implements IPay {
    /**
     * Set only by initPay. initIAP reads a resource through it and purchaseItem launches the
     * payment screen from it, so initPay must run first.
     */
    private Activity activity;
    /**
     * Set only in initIAP. The purchase error path and onActivityResult report through it, so
     * initIAP must run before purchaseItem.
     */
    private IPayCallBack payCallback;
    /**
     * Null until the first successful getVirtualItems. getProductDetail searches it to add the
     * price to a completed purchase.
     */
    private List<VirtualItemsResponse.Item> productDetailsList;
    /**
     * These three ids hold the latest purchaseItem request and are read back in onActivityResult.
     * A second purchase started before the first returns overwrites them.
     */
    private String orderId;
    private String productId;
    private String playerId;
    /**
     * Passed to startActivityForResult and checked in onActivityResult, so only the payment
     * screen's result is handled here.
     */
    private final int RC_PAYSTATION = 100003;
    @Override
    public void initPay(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void initIAP(List<String> productlist, IPayCallBack callback) {
        payCallback = callback;
        // The project id is stored as a string resource and parsed to int. A non-numeric value
        // throws NumberFormatException before the fetch starts.
        XStore.init(Integer.parseInt(activity.getString(R.string.xsolla_project_id)), XLogin.getToken());

        // The fetch is asynchronous, so initIAP returns and logs before items arrive. The product
        // list reaches the callback later, on success.
        XStore.getVirtualItems(new GetVirtualItemsCallback() {
            @Override
            public void onSuccess(VirtualItemsResponse items) {
                productDetailsList = items.getItems();
                SDKLog.debug(SDKLog.TAG, "XsollaPay getVirtualItems sucess!  size： " + productDetailsList.size());
                try {
                    Gson gson = new Gson();
                    JSONArray productarray = new JSONArray();
                    for (VirtualItemsResponse.Item item : productDetailsList ) {
                        Price price = item.getPrice();
                        // For example, currency "USD" with amount 0.99 gives "USD 0.99".
                        String formattedPrice =  String.format("%s %s", price.getCurrency(), price.getAmountDecimal());
                        JSONObject itemobj = new JSONObject();

                        itemobj.put("ProductId", item.getSku());
                        itemobj.put("FormattedPrice", formattedPrice);
                        itemobj.put("CurrencyCode", price.getCurrency());
                        // This holds the same decimal amount used in FormattedPrice, with no
                        // conversion.
                        itemobj.put("AmountMicros", price.getAmountDecimal());
                        productarray.put(itemobj);
                        SDKLog.debug(SDKLog.TAG, "XsollaPay getVirtualItems： " + gson.toJson(item));
                    }

                    // The whole array is sent once, after the loop. An exception for any item
                    // skips this call and is only logged.
                    payCallback.onPurchaseItemInit(productarray.toString());

                }catch (Exception e) {
                    SDKLog.error(SDKLog.TAG, "XsollaPay getVirtualItems  Exception! ->" + e.toString());
                }
            }

            @Override
            public void onError(Throwable throwable, String errorMessage) {
                // On failure the error is only logged and the callback is not called, so the
                // caller gets no product list and the cache stays as it was.
                SDKLog.debug(SDKLog.TAG, "XsollaPay getVirtualItems onError： " + errorMessage);
            }
        });

        SDKLog.debug(SDKLog.TAG, "XsollaPay inti! ");
    }

    /**
     * Linear search by SKU that returns the first match. It returns null when the catalog is not
     * loaded yet or the SKU is absent.
     */
    VirtualItemsResponse.Item getProductDetail(String productId)
    {
        if(productDetailsList != null){
            for (VirtualItemsResponse.Item item : productDetailsList ) {
                if (item.getSku().equals(productId)) {
                    return item;
                }
            }
        }
        return null;
    }
    @Override
    public void restorePurchase() {

    }

    @Override
    public String getLocalPrice(String productId) {
        // No local price lookup is done, so this always returns null.
        return null;
    }

    @Override
    public void purchaseItem(String paramJson) {
        SDKLog.debug(SDKLog.TAG, "XsollaPay purchaseItem! ->" + paramJson);
        try{
            JSONObject obj = new JSONObject(paramJson);
            // getString throws JSONException when a key is missing. The outer catch only logs it,
            // so no purchase result is reported.
            productId = obj.getString("productId");
            orderId = obj.getString("orderId");
            playerId = obj.getString("playerId");
            String payload = obj.getString("payload");
            String notifyUri = obj.getString("urlNotify");
            String returnUrl = String.format("app://xpayment.%s", YSSDK.getInstance().getMainApplication().getPackageName());

            PaymentProjectSettings projectSettings = new PaymentProjectSettings(
                    null,
                    null,
                    returnUrl,
                    null,
                    null
            );

            CustomParameters.Builder customParametersBuilder = new CustomParameters.Builder();
            // These four request values are attached to the order as custom parameters.
            customParametersBuilder.addParam("orderId", new CustomParameters.Value.String(orderId));
            customParametersBuilder.addParam("playerId", new CustomParameters.Value.String(playerId));
            customParametersBuilder.addParam("payload", new CustomParameters.Value.String(payload));
            customParametersBuilder.addParam("notifyUri", new CustomParameters.Value.String(notifyUri));
            CustomParameters customParameters = customParametersBuilder.build();
            // The SDK's sandbox flag is used here and again when building the payment intent, so
            // the order and the payment screen use the same mode.
            PaymentOptions paymentOptions = new PaymentOptions(null, null, YSSDK.getInstance().getSanBoxTest(), projectSettings, customParameters);
            XStore.createOrderByItemSku(new CreateOrderCallback() {
                @Override
                public void onSuccess(CreateOrderResponse createOrderResponse) {
                    // The token from the created order authorizes the payment screen for that
                    // order.
                    AccessToken accessToken = new AccessToken(createOrderResponse.getToken());
                    Intent intent = XPayments.createIntentBuilder(activity).accessToken(accessToken).isSandbox(YSSDK.getInstance().getSanBoxTest()).build();
                    SDKLog.info(SDKLog.TAG, "XsollaPay createOrderByItemSku orderId-->>" + createOrderResponse.getOrderId());
                    // The outcome only comes back if the host Activity forwards its
                    // onActivityResult to this object.
                    activity.startActivityForResult(intent, RC_PAYSTATION);
                }
                @Override
                public void onError(Throwable throwable, String errorMessage) {
                    SDKLog.error(SDKLog.TAG, "XsollaPay purchaseItem onError-->>" + errorMessage);
                    try{
                        JSONObject data = new JSONObject();
                        // Code 2 marks a failure here and for UNKNOWN status, 1 marks a cancel,
                        // and 0 a completed purchase.
                        data.put("Code", 2);
                        data.put("Message", errorMessage);
                        payCallback.onPurchaseResult(data.toString());
                    }catch (Exception exception) {

                    }
                }
            }, productId, paymentOptions);
        } catch (Exception exception) {
            SDKLog.error(SDKLog.TAG, "XsollaPay purchaseItem Exception-->>" + exception.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SDKLog.debug(SDKLog.TAG, "XsollaPay onActivityResult! ->" + requestCode);
        if(requestCode == RC_PAYSTATION) {
            XPayments.Result result = XPayments.Result.fromResultIntent(data);
            SDKLog.debug(SDKLog.TAG, "XsollaPay onActivityResult  status ->" + result.toString());
            if (result.getStatus() == XPayments.Status.COMPLETED) {
                try{
                    // The price is looked up for the product of the latest purchase. If the
                    // catalog never loaded or lacks that SKU, Amount and Currency are left out of
                    // the result.
                    VirtualItemsResponse.Item curitem = getProductDetail(productId);
                    JSONObject payresult = new JSONObject();
                    payresult.put("Code", 0);
                    payresult.put("PayType", PAYTYPE.PT_Xsolla);
                    payresult.put("PurchaseOrderId", result.getInvoiceId()); //交易订单号
                    payresult.put("PlayerId", playerId);
                    payresult.put("OrderId", orderId);
                    if(curitem != null) {
                        Price price = curitem.getPrice();
                        payresult.put("Amount", price.getAmountDecimal());
                        payresult.put("Currency", price.getCurrency());
                    }
                    payCallback.onPurchaseResult(payresult.toString());
                }catch (Exception exception) {
                    SDKLog.error(SDKLog.TAG, "XsollaPay onActivityResult COMPLETED-->>" + exception.toString());
                }

            } else if (result.getStatus() == XPayments.Status.CANCELLED) {
                try{
                    JSONObject payresult = new JSONObject();
                    payresult.put("Code", 1);
                    payresult.put("Message", "Cancel");
                    payCallback.onPurchaseResult(payresult.toString());
                }catch (Exception exception) {
                    SDKLog.error(SDKLog.TAG, "XsollaPay onActivityResult CANCELLED-->>" + exception.toString());
                }
            } else if(result.getStatus() == XPayments.Status.UNKNOWN) {
                try{
                    JSONObject payresult = new JSONObject();
                    payresult.put("Code", 2);
                    payresult.put("Message", "UNKNOWN");
                    payCallback.onPurchaseResult(payresult.toString());
                }catch (Exception exception) {
                    SDKLog.error(SDKLog.TAG, "XsollaPay onActivityResult UNKNOWN-->>" + exception.toString());
                }
            }
        }
    }

    @Override
    public void onDestroy() {

    }
}
