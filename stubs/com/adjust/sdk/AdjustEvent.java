// Stand-in for the Adjust SDK's event (the served 5.0.1 lacks Adjust.setExternalDeviceIdInDelay).
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    final String token;
    Double revenue;
    String currency;
    String productId;
    String orderId;
    String deduplicationId;
    final Map<String, String> callbackParameters = new LinkedHashMap<>();

    /**
     * The token is stored without the validity check that the Adjust SDK makes.
     */
    public AdjustEvent(String eventToken) {
        token = eventToken;
    }

    public void setRevenue(double amount, String currencyCode) {
        revenue = amount;
        currency = currencyCode;
    }

    public void setProductId(String id) {
        productId = id;
    }

    public void setOrderId(String id) {
        orderId = id;
    }

    public void setDeduplicationId(String id) {
        deduplicationId = id;
    }

    /**
     * Null or empty keys and values are stored here as well, while the Adjust SDK drops them with
     * an error log.
     */
    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }
}
