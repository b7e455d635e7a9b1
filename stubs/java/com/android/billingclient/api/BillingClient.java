/*
 * Stand-in for the Google Play Billing library's BillingClient (billing 3.x API: queryPurchases,
 * SkuDetails, one SKU per purchase), which needs the Play Store app and a Play account. It
 * connects at once; the account holds no purchase, so the app answers unpaid; every product asked
 * for is listed at one price; a purchase flow ends cancelled by the user. Only test code gives the
 * account a purchase, through grantPurchaseForTesting, or a way to pay (setPaidForTesting), with
 * which a purchase flow buys the product. Callbacks arrive on the main thread, as the
 * library delivers them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String SUBS = "subs";
    }

    /** The price the stand-in store lists for every product. */
    static final String PRICE = "$2.99";

    /** The Play account of each app (by its application context): what it owns and ever bought. */
    private static final Map<Context, Account> ACCOUNTS = new WeakHashMap<>();

    private static final class Account {
        final List<Purchase> owned = new ArrayList<>();
        final List<PurchaseHistoryRecord> history = new ArrayList<>();
        boolean paid;
    }

    private final Context appContext;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.appContext = context.getApplicationContext();
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * For tests only: the app's Play account buys the product (a subscription when skuType is
     * SkuType.SUBS), as if bought outside the app. Answers the purchase token.
     */
    public static String grantPurchaseForTesting(Context context, String skuType, String sku) {
        String token = "test-token-" + UUID.randomUUID();
        synchronized (ACCOUNTS) {
            Account account = account(context.getApplicationContext());
            account.owned.add(new Purchase(sku, skuType, token));
            account.history.add(new PurchaseHistoryRecord(sku, skuType, token));
        }
        return token;
    }

    /** For tests only: whether the app's Play account can pay, so that a purchase flow buys. */
    public static void setPaidForTesting(Context context, boolean paid) {
        synchronized (ACCOUNTS) {
            account(context.getApplicationContext()).paid = paid;
        }
    }

    private static Account account(Context appContext) {
        Account account = ACCOUNTS.get(appContext);
        if (account == null) {
            account = new Account();
            ACCOUNTS.put(appContext, account);
        }
        return account;
    }

    public void startConnection(final BillingClientStateListener listener) {
        connected = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        List<Purchase> purchases = new ArrayList<>();
        synchronized (ACCOUNTS) {
            for (Purchase purchase : account(appContext).owned) {
                if (purchase.getType().equals(skuType)) {
                    purchases.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        synchronized (ACCOUNTS) {
            for (PurchaseHistoryRecord record : account(appContext).history) {
                if (record.getType().equals(skuType)) {
                    records.add(record);
                }
            }
        }
        final int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(new BillingResult(code),
                code == BillingResponseCode.OK ? records : null));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (sku != null && !sku.isEmpty()) {
                details.add(new SkuDetails(sku, params.getSkuType(), PRICE));
            }
        }
        final int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(code),
                code == BillingResponseCode.OK ? details : null));
    }

    /** Opens the store's purchase screen: the user buys if the account can pay, else leaves it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        boolean paid;
        synchronized (ACCOUNTS) {
            paid = account(appContext).paid;
        }
        SkuDetails details = params.getSkuDetails();
        List<Purchase> bought = new ArrayList<>();
        if (paid) {
            String token = grantPurchaseForTesting(appContext, details.getType(), details.getSku());
            bought.add(new Purchase(details.getSku(), details.getType(), token));
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                new BillingResult(paid ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED), paid ? bought : null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        boolean removed = false;
        synchronized (ACCOUNTS) {
            List<Purchase> owned = account(appContext).owned;
            for (int i = 0; i < owned.size() && !removed; i++) {
                if (owned.get(i).getPurchaseToken().equals(token)) {
                    owned.remove(i);
                    removed = true;
                }
            }
        }
        final int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> listener.onConsumeResponse(new BillingResult(code), token));
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** The stand-in never holds pending purchases; accepted as the library requires it. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
