/*
 * Wraps the Play Billing client for a single one-time product: it connects, caches purchases and
 * prices, reports ownership and launches the purchase flow. Purchase data reaches mPurchases from
 * updateInventory's purchase query or from onPurchasesUpdated, and itemPurchased reads it from
 * there. Prices go into mProductDetails, or into legacy mSkuDetails when the product-details
 * feature check fails. updateInventory does nothing until a client exists, so setupInAppBilling
 * must run first. A purchase started by onProPackageSelected reuses a ready client or builds a new
 * one. It then queries details and launches the flow, and completed purchases are acknowledged and
 * recorded.
 */
package com.welmerel.bizcal.inappbilling;

import android.app.Activity;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.calendar.R;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class InAppBilling extends BaseInAppBilling implements PurchasesUpdatedListener {
    /**
     * Replaced by each setup method and null before the first one. While null, updateInventory
     * does nothing and isNewBillingVersionSupported reports true.
     */
    private BillingClient mBillingClient;
    /**
     * Null means no purchase list has loaded yet. itemPurchased then answers false and
     * mLastQuerySuccessful stays false.
     */
    private List<Purchase> mPurchases;
    /**
     * Legacy price cache, filled only by querySkuDetailsOld.
     */
    private List<SkuDetails> mSkuDetails;
    /**
     * Price cache, filled by updateInventory when moreItems is true.
     */
    private List<ProductDetails> mProductDetails;
    /**
     * Set by setOnPurchasesUpdatedListener and called from onPurchasesUpdated.
     */
    private InAppBilling.OnPurchasesUpdatedListener mOnPurchasesUpdatedListener;
    /**
     * True only when the latest finished query returned OK and a purchase list had already been
     * loaded.
     */
    private boolean mLastQuerySuccessful;

    public interface OnPurchasesUpdatedListener {
        void onPurchasesUpdated();
    }

    /**
     * Stores the activity used as billing context, flow host and toast context. No connection is
     * made here.
     */
    public InAppBilling(Activity activity) {
        super.mActivity = activity;
    }

    @Override
    public void setupInAppBilling(InAppBillingSetupCompletedListener inAppBillingSetupCompletedListener) {
        setupBillingClient(inAppBillingSetupCompletedListener);
    }

    /**
     * Builds a fresh client with this object as purchase listener, then connects. The setup
     * callback runs only on an OK response, so a failed connection gets no callback. Disconnects
     * are ignored, and nothing here reconnects.
     */
    private void setupBillingClient(InAppBillingSetupCompletedListener inAppBillingSetupCompletedListener) {
        mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    if (inAppBillingSetupCompletedListener != null) {
                        inAppBillingSetupCompletedListener.onInAppBillingSetupCompleted();
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {}
        });
    }

    /**
     * Same connection as setupBillingClient, but a successful connect goes straight to the detail
     * query and purchase flow for productId.
     */
    private void setupBillingClientAndLaunchBillingFlow(final String productId) {
        mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    queryProductDetailsAndLaunchBillingFlow(productId);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {}
        });
    }

    /**
     * Single product id, used by the legacy SKU queries and by the inventory detail query.
     */
    private List<String> getAllProductIds() {
        List<String> productIds = new ArrayList<>();
        productIds.add("simple_calendar_pro");
        return productIds;
    }

    /**
     * Ids other than 7 map to null, which makes the answer false.
     */
    @Override
    public boolean itemPurchased(int id) {
        String productId = getProductIdForPackage(id);

        return itemPurchased(productId);
    }

    /**
     * Only purchases in PURCHASED state count. For example, a pending purchase of
     * simple_calendar_pro returns false. The check reads the cached list, so the answer is false
     * until a purchase list has loaded.
     */
    public boolean itemPurchased(String productId) {
        if (productId != null && mPurchases != null) {
            for (Purchase p : mPurchases) {
                if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                for (String s : p.getProducts()) {
                    if (s.equals(productId)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public String getPriceForItem(String productId) {
        // The feature check picks the cache: the legacy SKU prices when product details are
        // unsupported.
        if (!isNewBillingVersionSupported()) {
            return getPriceForItemOld(productId);
        }

        if ( mProductDetails == null) return null;

        // Returns the formatted price of the first matching product that has a one-time offer. A
        // product without one is skipped, which can leave the result null.
        for (ProductDetails productDetail : mProductDetails) {
            if (productDetail.getProductId().equals(productId)) {
                if (productDetail.getOneTimePurchaseOfferDetails() != null) {
                    return productDetail.getOneTimePurchaseOfferDetails().getFormattedPrice();
                }
            }
        }

        return null;
    }

    /**
     * Null when the cache hasn't loaded yet or the id isn't in it.
     */
    public String getPriceForItemOld(String productId) {
        if (mSkuDetails == null) return null;

        for (SkuDetails skuDetail : mSkuDetails) {
            if (skuDetail.getSku().equals(productId)) {
                return skuDetail.getPrice();
            }
        }

        return null;
    }

    /**
     * Returns at once. mSkuDetails and mLastQuerySuccessful are set later in the callback, and
     * success also requires mPurchases to be loaded.
     */
    public void querySkuDetailsOld() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(getAllProductIds()).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    mLastQuerySuccessful = mPurchases != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    mSkuDetails = skuDetailsList;
        });
    }

    /**
     * Queries owned in-app purchases. A non-OK result keeps the previous mPurchases. With
     * moreItems it also fetches price details, and it notifies the listener in every branch, so
     * the listener must not be null once a client exists.
     */
    @Override
    public void updateInventory(final boolean moreItems, BaseQueryInventoryFinishedListener baseQueryInventoryFinishedListener) {
        if (mBillingClient != null) {
            mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    (billingResult, list) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            mPurchases = list;
                        }

                        if (moreItems) {
                            if (!isNewBillingVersionSupported()) {
                                // On the legacy path the listener is called right after the SKU
                                // query starts, so mSkuDetails may not be filled yet when the
                                // listener runs.
                                querySkuDetailsOld();
                                baseQueryInventoryFinishedListener.onQueryInventoryFinished();
                                return;
                            }

                            // One Product entry for each id from getAllProductIds.
                            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                            for (String id : getAllProductIds()) {
                                products.add(QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(id)
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build());
                            }

                            QueryProductDetailsParams queryProductDetailsParams =
                                    QueryProductDetailsParams.newBuilder()
                                            .setProductList(products)
                                            .build();

                            mBillingClient.queryProductDetailsAsync(
                                    queryProductDetailsParams,
                                    (billingResult1, productDetailsList) -> {
                                        // Here the flag reflects the detail query's result, not
                                        // the purchase query's.
                                        mLastQuerySuccessful = mPurchases != null && billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK;
                                        mProductDetails = productDetailsList;
                                        baseQueryInventoryFinishedListener.onQueryInventoryFinished();
                            });

                        } else {
                            // Without moreItems the flag reflects the purchase query alone.
                            mLastQuerySuccessful = mPurchases != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                            baseQueryInventoryFinishedListener.onQueryInventoryFinished();
                        }
                    });

        }
    }

    @Override
    public boolean getLastQuerySuccessful() {
        return mLastQuerySuccessful;
    }

    @Override
    public void refreshPurchases() {

    }

    /**
     * getProductId never returns null, so any id leads to a product. Nothing happens without an
     * activity.
     */
    @Override
    public void onProPackageSelected(int id) {
        if (mActivity != null) {
            onProPackageSelected(getProductId(id));
        }
    }

    public void onProPackageSelected(String productId) {
        if (mActivity != null) {
            // Ownership comes from the cached purchases, so if no inventory has loaded, the flow
            // is launched even for an owned product.
            if (!itemPurchased(productId)) {
                if (mBillingClient != null && mBillingClient.isReady()) {
                    queryProductDetailsAndLaunchBillingFlow(productId);
                } else {
                    setupBillingClientAndLaunchBillingFlow(productId);
                }
            } else {
                Toast.makeText(mActivity, R.string.already_purchased, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // "fff" is the feature type for product details queries
    private boolean isNewBillingVersionSupported() {
        // A null client counts as supported, so before setup getPriceForItem reads
        // mProductDetails.
        return mBillingClient == null
                || mBillingClient.isFeatureSupported("fff").getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Falls back to the legacy SKU path when product details are unsupported. Otherwise it
     * requests the single product and launches a flow for each returned detail with a matching id.
     * A non-OK result launches nothing.
     */
    private void queryProductDetailsAndLaunchBillingFlow(String productId) {
        if (!isNewBillingVersionSupported()) {
            querySkuDetailsAndLaunchBillingFlowOld(productId);
            return;
        }

        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (ProductDetails productDetails : productDetailsList) {
                    if (productDetails.getProductId().equals(productId)) {
                        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails)
                                                .build()
                                );
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();
                        mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                    }
                }
            }
        });
    }

    /**
     * Queries every id from getAllProductIds, not only productId, and launches the flow for the
     * matching SKU.
     */
    private void querySkuDetailsAndLaunchBillingFlowOld(String productId) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(getAllProductIds()).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (skuDetails.getSku().equals(productId)) {
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();
                            mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                        }
                    }
                }
            }
        });
    }

    /**
     * Called by the billing client, which was registered through setListener, after purchase
     * changes. Results that aren't OK, or have a null list, are ignored. For each purchase it
     * acknowledges the purchase, recomputes pro status, stores the current time as the purchase
     * time and notifies the listener.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            mPurchases = list;
            for (Purchase purchase : mPurchases) {
                acknowledgePurchase(purchase);
                ProUtil.computeProStatus(this, mActivity);
                SettingsHelper.ProStatus.setPurchaseTime(mActivity, System.currentTimeMillis());
                if (mOnPurchasesUpdatedListener != null) {
                    mOnPurchasesUpdatedListener.onPurchasesUpdated();
                }
            }
        }
    }

    public void setOnPurchasesUpdatedListener(InAppBilling.OnPurchasesUpdatedListener onPurchasesUpdatedListener) {
        mOnPurchasesUpdatedListener = onPurchasesUpdatedListener;
    }

    /**
     * Acknowledges only completed purchases that aren't acknowledged yet. Pending ones are left
     * for a later update, and the acknowledge result is ignored.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {});
        }
    }

    /**
     * Id 7 maps to simple_calendar_pro, and any other id maps to the other literal, so the result
     * is never null.
     */
    private String getProductId(int id) {
        String productId;
        if (id == 7) {
            productId = "simple_calendar_pro";
        } else  {
            productId = "android.test.purchased";
        }

        return productId;
    }

    /**
     * Only 7 is recognized. Every other id gives null, which itemPurchased treats as not owned.
     */
    public String getProductIdForPackage(int packageId) {
        String productId;

        switch (packageId) {
            case 7:
                productId = "simple_calendar_pro";
                break;

            default:
                productId = null;
                break;
        }

        return productId;
    }
}
