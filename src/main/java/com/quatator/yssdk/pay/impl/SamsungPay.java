/*
 * Adapts the store's IapHelper to IPay, with this object as listener for product details, payments
 * and consumption. initPay picks test or production mode from YSSDK's sandbox flag and must run
 * before initIAP or purchaseItem, which use the helper it obtains. onGetProducts caches the
 * details that initIAP requests for getLocalPrice and passes them to the callback as JSON.
 * purchaseItem starts a payment whose result arrives in onPayment, which consumes consumable items
 * and reports a Code 0 or Code 2 JSON result.
 */
package com.quatator.yssdk.pay.impl;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.base.Joiner;
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;
import com.quatator.yssdk.YSSDK;
import com.quatator.yssdk.pay.IPay;
import com.quatator.yssdk.pay.IPayCallBack;
import com.quatator.yssdk.pay.PAYTYPE;
import com.quatator.yssdk.util.SDKLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SamsungPay implements IPay, OnPaymentListener, OnGetProductsDetailsListener,OnConsumePurchasedItemsListener
{
	private Activity activity;	
	private String passThroughParam = "";
	private IPayCallBack payCallback;
	/**
	 * Starts empty, so getLocalPrice returns an empty string before any product query answers;
	 * onGetProducts replaces it with the store's list.
	 */
	private ArrayList<ProductVo> mProductList = new ArrayList<ProductVo>();
	private HelperDefine.OperationMode IAP_MODE = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
	private IapHelper mIapHelper = null;

	//初始化SDK,确定支付模式
	@Override
	public void initPay(Activity activity)
	{
		this.activity = activity;

		// The mode is chosen only here, so a later change of the sandbox flag takes effect only if
		// initPay runs again.
		if(YSSDK.getInstance().getSanBoxTest()) IAP_MODE = HelperDefine.OperationMode.OPERATION_MODE_TEST;

		mIapHelper = IapHelper.getInstance(this.activity.getApplicationContext());
		mIapHelper.setOperationMode(IAP_MODE);

		SDKLog.debug(SDKLog.TAG, "SamsungPay initPay  ! MODE->" +IAP_MODE.toString());
	}

	//初始化
	@Override
	public void initIAP(List<String> skus, IPayCallBack callback)
	{
		payCallback = callback;
		
		if(skus == null ) return ;

		// The helper takes one comma-separated id string, e.g. ["a","b"] becomes "a,b".
		String productJoinedStringID = Joiner.on(",").join(skus);
		SDKLog.debug(SDKLog.TAG, "SamsungPay initIAP  PIDs! ->" + productJoinedStringID);

		mIapHelper.getProductsDetails( productJoinedStringID, this);
	}
	
	//以后 productDetails返回
	public void onGetProducts(ErrorVo _errorVO, ArrayList<ProductVo> _productList)
	{		
		// With a null error object nothing is cached or reported, and only error code 0 leads to
		// the callback.
		if (_errorVO != null) 
		{
			if (_errorVO.getErrorCode() == 0) //요청에 대한 처리 성공
			{
				this.mProductList = _productList;
				SDKLog.debug(SDKLog.TAG, "SamsungPay onGetProducts  PIDs! ->" + mProductList.size());

				try
				{
					JSONArray detaiArray  = new JSONArray();

					//遍历所有商品
					for(ProductVo pvo:mProductList)
					{
						JSONObject prdObj = new JSONObject();
						prdObj.put("ProductId", pvo.getItemId());
						prdObj.put("FormattedPrice", pvo.getItemPriceString());
						prdObj.put("CurrencyCode", pvo.getCurrencyCode());
						prdObj.put("AmountMicros", pvo.getItemPrice());
						detaiArray.put(prdObj);

						SDKLog.debug(SDKLog.TAG, "SamsungPay onGetProducts  PIDs! ->" + pvo.dump());
					}

					// The callback gets one JSON array holding an object per product.
					payCallback.onPurchaseItemInit(detaiArray.toString());
				}catch (Exception e) {
					SDKLog.error(SDKLog.TAG, "SamsungPay onGetProducts  Exception ->" + e.toString());
				}
			} 
			else //getProducts有错误发生 
			{
				SDKLog.error(SDKLog.TAG, "SamsungPay onGetProducts > ErrorCode [" + _errorVO.getErrorCode() + "]");
				if (_errorVO.getErrorString() != null) {
					SDKLog.error(SDKLog.TAG, "SamsungPay onGetProducts > ErrorString[" + _errorVO.getErrorString() + "]");
				}
			}
		}
	}

	//支付 productId , playerId, orderId
	@Override
	public void purchaseItem(String jsonParam)
	{
		SDKLog.debug(SDKLog.TAG, "SamsungPay purchaseItem  PID! ->" + jsonParam);
		try{
			JSONObject obj = new JSONObject(jsonParam);
			String productId = obj.getString("productId");
			// playerId is required in the request but not passed to Samsung
			obj.getString("playerId");
			String orderId = obj.getString("orderId");

			// The orderId is given to the store as the pass-through parameter and comes back in
			// onPayment as the OrderId field.
			passThroughParam = orderId;

			//Samsung用商品id，通过商品id发起支付 orderId 传递透传参数 
			mIapHelper.startPayment(productId, orderId,this);
		}catch (Exception e) {
			// A missing key makes getString throw, so no payment starts and no result is reported.
			SDKLog.error(SDKLog.TAG, "SamsungPay purchaseItem  Exception ->" + e.toString());
		}
	}

	@Override
	public void restorePurchase()
	{
		//do nothing
	}

	//处理支付结果
	public void onPayment(ErrorVo _errorVO, PurchaseVo _purchaseVO)
	{
		SDKLog.debug(SDKLog.TAG, "SamsungPay onPayment !->>>>>>>>>>>>>>>>>> " );

		// A null error object produces no report at all. Code 0 with a non-null purchase gives a
		// Code 0 report, while code 0 with a null purchase is only logged.
		if(_errorVO != null)
		{
			if (_errorVO.getErrorCode() == 0)
			{
				if(_purchaseVO != null)
				{
					SDKLog.debug(SDKLog.TAG, "SamsungPay onPayment _purchaseVO:"+_purchaseVO.dump() );

					//消耗品也要消耗
					if (_purchaseVO.getIsConsumable()) {
						// Consumption runs asynchronously and the result below is sent without
						// waiting for it; non-consumable items are reported without being
						// consumed.
						mIapHelper.consumePurchasedItems(_purchaseVO.getPurchaseId(), this);
					}

					try {
						JSONObject obj = new JSONObject();
						obj.put("Code", 0);
						obj.put("PayType",PAYTYPE.PT_Samsung);
						obj.put("ProductId",_purchaseVO.getItemId());
						obj.put("OrderId",_purchaseVO.getPassThroughParam());
						obj.put("Currency",_purchaseVO.getCurrencyCode());
						obj.put("Amount",_purchaseVO.getItemPrice());
						obj.put("PurchaseOrderId", _purchaseVO.getOrderId());
						// The purchase id is sent under "signature", the field where the other
						// implementation puts its purchase token.
						obj.put("signature", _purchaseVO.getPurchaseId());
						obj.put("originalJson", _purchaseVO.getJsonString());

						payCallback.onPurchaseResult(obj.toString());
					}catch (Exception e) {
						SDKLog.error(SDKLog.TAG, "SamsungPay onPayment  Exception ->" + e.toString());
					}

				}
				else 
				{
					SDKLog.error(SDKLog.TAG, "SamsungPay onPayment > _purchaseVo: null" );
				}

			} 
			else 
			{
				// Failures are reported as Code 2 with the store's error code and message, or
				// "Undefine" when the store gives no message; -1008 only adds a log line.
				String ErrorString = "Undefine";
				int  ErrorCode		= _errorVO.getErrorCode();

				SDKLog.error(SDKLog.TAG, "SamsungPay onPayment > ErrorCode [" + _errorVO.getErrorCode() + "]" );
				if (_errorVO.getErrorString() != null) {
					ErrorString = _errorVO.getErrorString();
					SDKLog.error(SDKLog.TAG, "SamsungPay onPayment > ErrorString[" + _errorVO.getErrorString() + "]" );
				}
				if (_errorVO.getErrorCode() == -1008) 
				{
					SDKLog.error(SDKLog.TAG, "SamsungPay onPayment > IAP_ERROR_NETWORK_NOT_AVAILABLE" );
				}

				try {
					JSONObject obj = new JSONObject();
					obj.put("Code", 2);
					obj.put("StatusCode", ErrorCode);
					obj.put("Message", ErrorString);
					payCallback.onPurchaseResult(obj.toString());
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 消费完成返回时候调用
	 */
	@Override
	public void onConsumePurchasedItems(ErrorVo _errorVO, ArrayList<ConsumeVo> _consumeList)
	{
		// Only failures are logged; a successful consumption leads to no further step.
		if (_errorVO != null) 
		{
			if (_errorVO.getErrorCode() == 0) 
			{
				if (_consumeList != null)
				{
					for (ConsumeVo cvo : _consumeList)
					{
					}
				}
			} else {
				SDKLog.error(SDKLog.TAG, "SamsungPay onConsumePurchasedItems ErrorCode:"+_errorVO.getErrorCode() );
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{		
	
	}
	
	@Override
	public void onDestroy() 
	{
	
	}

	@Override
	public String getLocalPrice(String  pid)
	{
		// Linear search by exact item id; returns the store's formatted price string, or an empty
		// string when the id is not found.
		for(ProductVo pvo:mProductList)
		{
			if(pvo.getItemId().equals(pid))
			{
				return pvo.getItemPriceString();
			}
		}
		return "";
	}
	
}
