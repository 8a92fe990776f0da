/*
 * Plays Google Play's side of billing by calling GooglePay's listener methods directly, then reads
 * the Pay results the game received and the revenue lines that GameAnalytics and Adjust logged.
 * playSells starts the app, requests two product ids, and answers the connection and product
 * queries in that order. Result codes seen here: 0 paid, 1 cancelled, 2 billing error or restore
 * answer, 3 no connection, 4 unknown product.
 */
package com.quatator.yssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.quatator.winter.AppTest;
import com.quatator.yssdk.pay.PAYTYPE;
import com.quatator.yssdk.pay.impl.GooglePay;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Products, purchases and restores through the bridge. Google Play is out of reach here, so its
 * answers are played through GooglePay's billing listeners, as Play would call them; only these
 * tests pay.
 */
public class PayTest extends AppTest {

    /**
     * The order id o-1 is the key that the duplicate check in the code-4 test matches on.
     */
    private static final String GEM = "{\"productId\":\"gem_499\",\"playerId\":\"p-1\",\"orderId\":\"o-1\"}";

    /**
     * The billing implementation that the SDK registered for PT_Google, whose listeners the tests
     * call in place of Play.
     */
    private static GooglePay play() {
        return (GooglePay) YSPaySDK.getInstance().getPayImpl(PAYTYPE.PT_Google);
    }

    private static BillingResult answer(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage("play").build();
    }

    /**
     * ProductDetails has no public constructor, so its private String constructor is called
     * through reflection with Play's JSON; 4990000 micros is 4.99 USD.
     */
    private static ProductDetails product(String id, long micros, String price) throws Exception {
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        return details.newInstance(new JSONObject().put("productId", id).put("type", "inapp").put("title", id)
                .put("name", id).put("description", id).put("oneTimePurchaseOfferDetails", new JSONObject()
                        .put("priceAmountMicros", micros).put("priceCurrencyCode", "USD").put("formattedPrice", price))
                .toString());
    }

    /**
     * The account id comes back as PlayerId and the profile id as OrderId in the paid result;
     * tests pass state 0 for a purchase the game is paid for and 4 for one it is not.
     */
    private static Purchase purchase(String productId, String orderId, int purchaseState) throws Exception {
        return new Purchase(new JSONObject().put("orderId", "GPA.0001").put("packageName", "com.coregames.duskofdragons")
                .put("productId", productId).put("purchaseTime", 1).put("purchaseState", purchaseState)
                .put("purchaseToken", "token-" + orderId).put("obfuscatedAccountId", "p-1")
                .put("obfuscatedProfileId", orderId).put("quantity", 1).toString(), "signature");
    }

    /** The game asks for its products; Play connects and knows them. */
    private void playSells(ProductDetails... products) throws Exception {
        startApp();
        activity.initIAPInfo("[\"gem_499\",\"gem_1999\"]");
        idle();
        // The connection must be reported up before the product answer, or purchases fail with
        // code 3.
        play().onBillingSetupFinished(answer(BillingResponseCode.OK));
        play().onProductDetailsResponse(answer(BillingResponseCode.OK),
                QueryProductDetailsResult.create(Arrays.asList(products), Collections.emptyList()));
    }

    /**
     * The last Pay result with this code that the game received, or null. A restore that the
     * activity's resume started may answer at any time, so tests look for the result they expect.
     */
    private static JSONObject pay(int code) throws Exception {
        JSONObject found = null;
        for (String message : game()) {
            if (message.contains("\"Action\":\"Pay\"")) {
                // The JSON of a message starts at its first brace; later matches overwrite earlier
                // ones, so the last one wins.
                JSONObject result = new JSONObject(message.substring(message.indexOf('{')));
                if (result.getInt("Code") == code) {
                    found = result;
                }
            }
        }
        return found;
    }

    @Test
    public void productListAndLocalPrices() throws Exception {
        playSells(product("gem_499", 4990000, "$4.99"));

        JSONObject init = new JSONObject(lastCallBack("PayInit"));
        JSONArray data = init.getJSONArray("Data");
        // Only gem_499 came back from Play, so gem_1999 is missing from Data and its local price
        // below is empty.
        assertEquals(1, data.length());
        assertEquals("gem_499", data.getJSONObject(0).getString("ProductId"));
        assertEquals("$4.99", data.getJSONObject(0).getString("FormattedPrice"));
        assertEquals(4990000, data.getJSONObject(0).getLong("AmountMicros"));
        assertEquals("$4.99", activity.getLocalPrice("gem_499"));
        assertEquals("", activity.getLocalPrice("gem_1999"));
    }

    @Test
    public void paidPurchaseReachesTheGameAndIsTracked() throws Exception {
        playSells(product("gem_499", 4990000, "$4.99"));
        activity.sdkPurchase(GEM);
        idle();

        play().onPurchasesUpdated(answer(BillingResponseCode.OK),
                Collections.singletonList(purchase("gem_499", "o-1", 0)));

        JSONObject paid = pay(0);
        assertEquals(0, paid.getInt("Code"));
        assertEquals("PT_Google", paid.getString("PayType"));
        assertEquals("p-1", paid.getString("PlayerId"));
        assertEquals("o-1", paid.getString("OrderId"));
        assertEquals("gem_499", paid.getString("ProductId"));
        // 4990000 micros divided by one million gives the 4.99 in Amount.
        assertEquals(4.99, paid.getDouble("Amount"), 0);
        // GameAnalytics gets the amount in cents, 499, while Adjust gets 4.99 with its currency.
        assertTrue(log("GameAnalytics", Log.INFO).toString().contains("business USD 499 ITEM:gem_499 cart=PT_Google"));
        assertTrue(log("Adjust", Log.INFO).toString().contains("event fhyljl revenue=4.99 USD product=gem_499 order=o-1"));
    }

    @Test
    public void restoreAsksPlayOnRequestAndOnEveryResume() throws Exception {
        startApp();
        activity.initIAPInfo("[\"gem_499\"]");
        activity.sdkRestorePurchase("");
        assertTrue(await(() -> lastCallBack("Pay") != null));
        // With no connection set up, the restore answers with code 2 and carries Play's response
        // code.
        assertTrue(pay(2).has("ResponseCode"));

        // Clearing the log makes the await below see only the restore that resume starts.
        ShadowLog.clear();
        controller.pause().resume();
        assertTrue(await(() -> lastCallBack("Pay") != null));
    }

    @Test
    public void purchaseWithoutPlayIsCode3() throws Exception {
        startApp();
        activity.initIAPInfo("[\"gem_499\"]");
        activity.sdkPurchase(GEM);
        idle();
        // No onBillingSetupFinished was played, so the purchase fails for want of a connection.
        assertEquals("Google Play connection failed!", pay(3).getString("Message"));
    }

    /** The billing client reports its lost connection on the main thread: buy before that runs. */
    private static void buyWhileConnected(String json) {
        play().onBillingSetupFinished(answer(BillingResponseCode.OK));
        // startPurchase is called directly, without idle, so the lost connection that the main
        // thread reports cannot run between setup and purchase.
        YSSDK.getInstance().startPurchase("PT_Google", json);
    }

    @Test
    public void unknownProductIsCode4AndARepeatedOrderIsDropped() throws Exception {
        playSells(product("gem_499", 4990000, "$4.99"));
        buyWhileConnected("{\"productId\":\"gem_1999\",\"playerId\":\"p-1\",\"orderId\":\"o-2\"}");
        assertEquals("Not found product:gem_1999", pay(4).getString("Message"));

        buyWhileConnected(GEM);
        // Clearing here leaves only the second attempt in the log, so a null code 3 means it was
        // not refused for the connection but dropped as a repeat of o-1.
        ShadowLog.clear();
        buyWhileConnected(GEM);
        assertNull(pay(3));
        assertTrue(log("YSSDK", Log.ERROR).contains("Order data is duplicated!! ->o-1"));
    }

    @Test
    public void onlyPurchasedResultsArePaidAndOnlyPaidResultsAreTracked() throws Exception {
        playSells(product("gem_499", 4990000, "$4.99"));
        ShadowLog.clear();

        // State 4 is not paid, so no code 0 result follows.
        play().onPurchasesUpdated(answer(BillingResponseCode.OK), Collections.singletonList(purchase("gem_499", "o-3", 4)));
        assertNull(pay(0));
        play().onPurchasesUpdated(answer(BillingResponseCode.USER_CANCELED), null);
        assertEquals("Cancel", pay(1).getString("Message"));
        play().onPurchasesUpdated(answer(BillingResponseCode.ERROR), null);
        // A billing error gives code 2 with Play's code, here ERROR, in ResponseCode.
        assertEquals(BillingResponseCode.ERROR, pay(2).getInt("ResponseCode"));

        assertFalse(log("GameAnalytics", Log.INFO).toString().contains("business"));
        // The log was cleared after setup, so an empty Adjust log means that none of the three
        // results was tracked.
        assertTrue(log("Adjust", Log.INFO).isEmpty());
    }

    @Test
    public void trackedAmountIsInWholeMinorUnits() throws Exception {
        playSells(product("gem_1999", 19990000, "$19.99"));
        play().onPurchasesUpdated(answer(BillingResponseCode.OK), Collections.singletonList(purchase("gem_1999", "o-4", 0)));
        // 19.99 * 100 in doubles is 1998.9999999999998, so a conversion that truncates would
        // report 1998 instead of 1999.
        assertTrue(log("GameAnalytics", Log.INFO).toString().contains("business USD 1999 ITEM:gem_1999"));
    }
}
