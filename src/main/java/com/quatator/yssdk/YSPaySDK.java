/*
 * Holds one payment provider per PAYTYPE, created by initPay, and routes store calls to them.
 * purchase, getLocalPrice, OpenReviewView and openGameStore target a single type. initIAP,
 * restorePurchase and the lifecycle calls go to every provider, in HashMap order. Providers answer
 * through this object's IPayCallBack methods, which wrap the result in JSON with an "Action" tag
 * and pass it to the listener set in initPay. A purchase result is also handed to YSSDK for
 * tracking. initPay must come first, because until then the map is empty.
 */
package com.quatator.yssdk;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.quatator.yssdk.pay.IPay;
import com.quatator.yssdk.pay.IPayCallBack;
import com.quatator.yssdk.pay.PAYTYPE;
import com.quatator.yssdk.pay.impl.GooglePay;
import com.quatator.yssdk.pay.impl.QuatatorPay;
import com.quatator.yssdk.util.SDKLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class YSPaySDK implements IPayCallBack {
	private static YSPaySDK instance;
    public static YSPaySDK getInstance() { 
    	if(instance == null) {
    		instance = new YSPaySDK();
    	}
        return instance;
    }
    
    /**
     * Never cleared, so a second initPay keeps providers for types it does not list.
     */
    private Map<PAYTYPE, IPay> payImpls = new HashMap<PAYTYPE, IPay>();
    private ISDKListener sdkListener;

	/**
	 * Every type gets an impl, because unknown types fall back to QuatatorPay. A repeated type
	 * replaces the earlier impl.
	 */
	public void initPay(List<PAYTYPE> payTypeList, Activity activity,ISDKListener ysSDKListener) {
		// Replaced on each call; the callbacks below read whichever listener is current.
		sdkListener = ysSDKListener;
		for(PAYTYPE payType :payTypeList) {
			IPay payImpl = null;
			switch(payType) {
			case PT_Google:
				payImpl = new GooglePay();
				break;
			default:
				payImpl = new QuatatorPay(); // 默认的其他未实现的
				break;
			}
			// Initialised before being stored and not guarded, so a throwing provider stops setup
			// of the remaining types.
			payImpl.initPay(activity);
			payImpls.put(payType, payImpl);
		}
	}

	/**
	 * Expects a JSON array of product ID strings, e.g. ["gold_100","vip"]. A parse error is
	 * logged, and then no provider gets initIAP.
	 */
	public void initIAP(String products) {
		try {
			JsonParser parser = new JsonParser();
			// A value that is not an array, or an element that is an object, throws here and goes
			// to the catch below.
			JsonArray productArray  = parser.parse(products).getAsJsonArray();
			List<String> productIds = new ArrayList<String>();
			for(int i=0;i<productArray.size();i++){
				productIds.add(productArray.get(i).getAsString());
			}
			
			// An exception from one provider ends the loop and is logged, so the remaining
			// providers are skipped.
			for (Iterator<PAYTYPE> iterator = payImpls.keySet().iterator(); iterator.hasNext();) {
				PAYTYPE payType = iterator.next();
				IPay payImpl = payImpls.get(payType);
				// Every provider gets the same ID list, and its answer comes back through
				// onPurchaseItemInit.
				payImpl.initIAP(productIds,this);
			}
		}catch (Exception e){
			SDKLog.error(SDKLog.TAG, "YSSDK initIAP -> Exception:" + e);
		}
	}

	public void purchase(PAYTYPE payType, String productId) {
		try {
			// Only purchase catches provider exceptions; getLocalPrice, OpenReviewView and
			// openGameStore let them reach the caller.
			IPay payImpl = getPayImpl(payType);
			if (payImpl == null) {
				SDKLog.info(SDKLog.TAG, " Valid pay type: " + payType);
				return;
			}
			payImpl.purchaseItem(productId); // 目前所有支付方式都是使用这个方式
		} catch (Exception ex) {

			SDKLog.error(SDKLog.TAG, "YSPaySDK purchase Exception ->" + ex.toString() + " payType:" + payType);
		}
	}

	public String getLocalPrice(PAYTYPE payType, String productId) {
		IPay payImpl = getPayImpl(payType);
		if (payImpl == null) {
			SDKLog.info(SDKLog.TAG, " Valid pay type: " + payType);
			// An unregistered type yields an empty string rather than null.
			return "";
		}
		return payImpl.getLocalPrice(productId);
	}

	public void OpenReviewView(PAYTYPE payType) {
		IPay payImpl = getPayImpl(payType);
		if (payImpl == null) {
			SDKLog.info(SDKLog.TAG, " Valid pay type: " + payType);
			return;
		}

		payImpl.OpenReviewView();
	}

	public void openGameStore(PAYTYPE payType) {
		IPay payImpl = getPayImpl(payType);
		if (payImpl == null) {
			SDKLog.info(SDKLog.TAG, " Valid pay type: " + payType);
			return;
		}

		payImpl.openGameStore();
	}

	IPay getPayImpl( PAYTYPE payType) {
		// Returns null for any type not set up by initPay.
		return payImpls.get(payType);
	}
	public void restorePurchase() {

		for (Iterator<PAYTYPE> iterator = payImpls.keySet().iterator(); iterator.hasNext();) {
			PAYTYPE payType = iterator.next();
			IPay payImpl = payImpls.get(payType);
			// Every registered provider is asked to restore, in map order.
			payImpl.restorePurchase();
		}
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (Iterator<PAYTYPE> iterator = payImpls.keySet().iterator(); iterator.hasNext();) {
			PAYTYPE payType = iterator.next();
			IPay payImpl = payImpls.get(payType);
			payImpl.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void onNewIntent(Intent intent){

		for (Iterator<PAYTYPE> iterator = payImpls.keySet().iterator(); iterator.hasNext();) {
			PAYTYPE payType = iterator.next();
			IPay payImpl = payImpls.get(payType);
			payImpl.onNewIntent(intent);
		}
	}
	
	public void onPause(){
		for (Iterator<PAYTYPE> iterator = payImpls.keySet().iterator(); iterator.hasNext();) {
			PAYTYPE payType = iterator.next();
			IPay payImpl = payImpls.get(payType);
			payImpl.onPause();
		}
	}
	
	public void onDestroy(){
		for (Iterator<PAYTYPE> iterator = payImpls.keySet().iterator(); iterator.hasNext();) {
			PAYTYPE payType = iterator.next();
			IPay payImpl = payImpls.get(payType);
			payImpl.onDestroy();
		}
	}

	@Override
	public void onPurchaseItemInit(String result) {
		SDKLog.debug(SDKLog.TAG, "YSPaySDK onPurchaseItemInit"+result);
		if(sdkListener == null)
			return;
		
		try {
			JSONObject json = new JSONObject();
			JSONArray data = new JSONArray(result);
			json.putOpt("Action", "PayInit");
			json.putOpt("Data", data);
			sdkListener.onActionResult(json.toString());
			
		}catch (Exception e) {
			
			SDKLog.error(SDKLog.TAG, "YSPaySDK onPurchaseItemInit ->" + e.toString());
		}
	}

	@Override
	public void onPurchaseResult(String result) {
		SDKLog.debug(SDKLog.TAG, "YSPaySDK onPurchaseResult ->" + result);
		if(sdkListener == null)
			return;
		
		try {
			// Adds or overwrites "Action":"Pay" on the provider's JSON object.
			JSONObject json = new JSONObject(result);
			json.putOpt("Action", "Pay");
			sdkListener.onActionResult(json.toString());
		}catch (Exception e) { 
			SDKLog.error(SDKLog.TAG, "YSPaySDK onPurchaseResult ->" + e.toString());
		}
		
		// Reached even when parsing above failed, but skipped when there is no listener because of
		// the early return.
		YSSDK.getInstance().trackPurchaseEvent(result);
	}

	
}
