/* Stand-in for Google Play Billing's Purchase: one purchase that the stand-in store made. */
package com.android.billingclient.api;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String orderId;
    private final String purchaseToken;
    private final String packageName;
    private final long purchaseTime = System.currentTimeMillis();
    boolean acknowledged;

    Purchase(String orderId, String purchaseToken, String packageName) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.packageName = packageName;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * This is fixed at PURCHASED, whereas a Play Billing purchase can also report PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    /** Empty: the stand-in store takes no payload. */
    public String getDeveloperPayload() {
        return "";
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
