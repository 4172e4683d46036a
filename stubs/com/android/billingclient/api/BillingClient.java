/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing is not served
 * here). A plain store on this machine: its products come from a text catalog, one product a line,
 * "type|productID|price|currencyCode|title|description", read from the file that the system
 * property billing.catalog names (stubs/catalog.txt when unset). Every purchase is unpaid, unless a
 * test has called payNextPurchase(). Listeners are called at once, on the calling thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** Purchases that the store keeps as owned, by purchase token. */
    private static final Map<String, Purchase> owned = new HashMap<>();
    private static boolean nextPurchasePaid;
    private static int orderCount;

    private final Context context;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** For tests only: the next purchase that a billing flow makes is paid. */
    public static void payNextPurchase() {
        nextPurchasePaid = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * This reports OK at once; Play Billing first binds to the Play Store service and reports the
     * setup later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(System.getProperty("billing.catalog", "stubs/catalog.txt")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<SkuDetails> found = new ArrayList<>();
        for (String line : lines) {
            String[] fields = line.split("\\|");
            if (fields.length == 6 && fields[0].equals(params.getType()) && params.getSkusList().contains(fields[1])) {
                found.add(new SkuDetails(fields[1], fields[2], fields[3], fields[4], fields[5]));
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    /**
     * The activity and the product in params are ignored. Unlike Play Billing, no purchase screen
     * is shown, and a cancellation comes back as the return value as well as through the listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!nextPurchasePaid) {
            BillingResult cancelled = new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid");
            listener.onPurchasesUpdated(cancelled, null);
            return cancelled;
        }
        nextPurchasePaid = false;
        orderCount++;
        Purchase purchase = new Purchase("GPA.0000-" + orderCount, UUID.randomUUID().toString(),
                context.getPackageName());
        owned.put(purchase.getPurchaseToken(), purchase);
        BillingResult ok = new BillingResult(BillingResponseCode.OK, "");
        listener.onPurchasesUpdated(ok, Collections.singletonList(purchase));
        return ok;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = owned.remove(params.getPurchaseToken());
        responseListener.onConsumeResponse(ownedResult(purchase), params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = owned.get(params.getPurchaseToken());
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        responseListener.onAcknowledgePurchaseResponse(ownedResult(purchase));
    }

    private static BillingResult ownedResult(Purchase purchase) {
        return purchase != null
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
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

        /**
         * This does nothing, whereas Play Billing's build() throws if pending purchases were not
         * enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
