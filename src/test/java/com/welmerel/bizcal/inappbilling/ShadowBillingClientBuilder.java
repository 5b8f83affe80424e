/*
 * Replaces the billing library's client builder under Robolectric, so build() returns an in-memory
 * store client driven by static fields that a test sets. store() makes the store reachable,
 * offering the product at a given display price with nothing owned. StoreClient answers
 * connection, purchase and product queries by posting callbacks to the main looper, and those
 * callbacks read sReachable, sPrice and sOwned when they run, not when the call is made.
 * launchBillingFlow adds a purchase to sOwned and reports it through the listener captured by
 * setListener, so setListener has to be called on the builder before build. The static fields
 * outlive any single client, so store() is what puts them back to a known state.
 */
package com.welmerel.bizcal.inappbilling;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test only: the Play Billing client hands out a client of a store as a test sets it up: reachable
 * or not, the pro product at a price, the purchases the user owns; buying adds the purchase. Needs
 * {@code @Config(shadows = ShadowBillingClientBuilder.class, instrumentedPackages = "com.android.billingclient.api")}.
 */
@Implements(BillingClient.Builder.class)
public class ShadowBillingClientBuilder {
    /**
     * The product id used in both the purchase JSON and the product details, so the two match.
     */
    private static final String PRODUCT = "simple_calendar_pro";

    /**
     * Decides the setup result and isReady; it is read on every call, so changing it after build
     * affects later answers.
     */
    public static boolean sReachable;
    /**
     * A null price makes the store offer no product at all.
     */
    public static String sPrice;
    /**
     * Final, but mutated: purchases are added to it and store() clears it. Queries hand out
     * copies, so a later purchase does not change a list already delivered.
     */
    public static final List<Purchase> sOwned = new ArrayList<>();

    /**
     * The real builder being shadowed; setListener returns it so builder chaining carries on with
     * the real object.
     */
    @RealObject
    private BillingClient.Builder mBuilder;
    /**
     * Held per shadowed builder; the inner StoreClient reads it when a purchase is made.
     */
    private com.android.billingclient.api.PurchasesUpdatedListener mListener;

    /** A store that can be reached, offers the product at the price and where the user owns nothing. */
    public static void store(String price) {
        sReachable = true;
        sPrice = price;
        sOwned.clear();
    }

    /**
     * Builds a purchase of the product, unacknowledged and timestamped now. The JSON is fixed, so
     * a JSONException can only come from a malformed literal and is rethrown unchecked.
     */
    private static Purchase purchased() {
        try {
            return new Purchase("{\"orderId\":\"GPA.0000-0000\",\"packageName\":\"com.welmerel.calendar\",\"productId\":\""
                    + PRODUCT + "\",\"purchaseTime\":" + System.currentTimeMillis()
                    + ",\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":false}", "signature");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the one product, or an empty list while no price is set. The details are created
     * through the non-public String constructor by reflection. Only the formatted price follows
     * sPrice; the amount and currency stay fixed, so store("4,99 €") yields formattedPrice "4,99
     * €".
     */
    private static List<ProductDetails> offered() {
        if (sPrice == null) {
            return Collections.emptyList();
        }
        try {
            Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
            return Collections.singletonList(constructor.newInstance("{\"productId\":\"" + PRODUCT
                    + "\",\"type\":\"inapp\",\"title\":\"Pro\",\"name\":\"Pro\",\"description\":\"Pro\","
                    + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"EUR\","
                    + "\"formattedPrice\":\"" + sPrice + "\"}}"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected BillingClient.Builder setListener(com.android.billingclient.api.PurchasesUpdatedListener listener) {
        // Kept for the client built later; without it, launchBillingFlow would have no listener to
        // report to.
        mListener = listener;
        return mBuilder;
    }

    @Implementation
    protected BillingClient build() {
        return new StoreClient();
    }

    /** Answers later on the main thread, as the real client does. */
    private static void answer(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private class StoreClient extends BillingClient {

        @Override
        public void startConnection(BillingClientStateListener listener) {
            // The response is chosen when the callback runs, so sReachable at that moment decides
            // between OK and BILLING_UNAVAILABLE.
            answer(() -> listener.onBillingSetupFinished(result(sReachable
                    ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE)));
        }

        @Override
        public boolean isReady() {
            return sReachable;
        }

        @Override
        public int getConnectionState() {
            return isReady() ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            // Every feature is reported as supported.
            return result(BillingResponseCode.OK);
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            // Both queryPurchasesAsync overloads ignore their arguments and return all owned
            // purchases with OK.
            answer(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(sOwned)));
        }

        @Override
        public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
            answer(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(sOwned)));
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            // offered() is evaluated inside the callback, so a price set after the query but
            // before the looper runs is still seen.
            answer(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), offered()));
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            // Acknowledgement always succeeds but does not change the stored purchase.
            answer(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // The user pays in the store's screen.
            sOwned.add(purchased());
            answer(() -> mListener.onPurchasesUpdated(result(BillingResponseCode.OK), new ArrayList<>(sOwned)));
            return result(BillingResponseCode.OK);
        }

        @Override
        public void endConnection() {
        }

        @Override
        public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
            // In-app messages are reported as unsupported rather than shown.
            return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            // Calls that the store does not model throw, so a test fails at once if the app makes
            // them.
            throw new UnsupportedOperationException();
        }

        @Override
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            throw new UnsupportedOperationException();
        }
    }
}
