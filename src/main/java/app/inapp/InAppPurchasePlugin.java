/*
 * Connects a Flutter method channel to an Android billing helper, answering a platform-version
 * query, a product-list query and a purchase request. onAttachedToEngine creates the channel and
 * stores the application context, and the activity callbacks keep the current activity. Each
 * billing call first saves its arguments and its Result in shared fields. It then passes the
 * activity, the context, the arguments and a callback object to a new InAppBilling, and the
 * callback later sends the reply on the UI thread. The engine and an activity must both be
 * attached before either billing call, or it throws NullPointerException.
 */
package app.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.List;

/** InAppPurchasePlugin */
public final class InAppPurchasePlugin
    implements FlutterPlugin,
        MethodChannel.MethodCallHandler,
        ActivityAware,
        PluginRegistry.ActivityResultListener {

    /**
     * Single Companion instance created when the class loads, passing null as the constructor
     * marker.
     */
    public static final Companion companion = new Companion(null);


    /**
     * Set only in onAttachedToEngine; while it is null, both billing branches throw
     * NullPointerException.
     */
    private Context context;

    /**
     * Set on attach and reattach and cleared on full detach; the config-change detach leaves it
     * alone, so the old activity stays referenced until reattach replaces it.
     */
    private Activity activity;

    /**
     * Overwritten by every startInAppPurchaseWith call with the raw argument, which can be null if
     * the argument is missing.
     */
    private String productId = "";

    /**
     * Shared by both billing branches and overwritten by whichever call ran last.
     */
    private boolean isSubscription;

    /**
     * Result of the most recent billing call, replaced on every call; ProductsCallback reads it
     * through getResult to choose its branch.
     */
    private MethodChannel.Result result;

    /**
     * Starts as an empty immutable list until a product query supplies ids.
     */
    private List<String> productIds = CollectionsKt.emptyList();


    /**
     * Callbacks call this when they run, not when the request was made, so it returns whatever
     * activity is attached by then, possibly null.
     */
    public final Activity getActivity() {
        return this.activity;
    }

    private InAppBilling billingHelper;

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        // Throws an exception naming the parameter if the binding is null.
        Intrinsics.checkParameterIsNotNull(activityPluginBinding, "binding");

        Log.e("onAttachedToActivity", "Called");

        // Only logs; a null activity is still stored below.
        if (activityPluginBinding.getActivity() == null) {
            Log.e("binding.activity", "null");
        }

        this.activity = activityPluginBinding.getActivity();
        // Registers this object for activity results, but onActivityResult always returns false,
        // so no result is consumed here.
        activityPluginBinding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    /**
     * Empty on purpose from the code's point of view: the activity field keeps the outgoing
     * activity until onReattachedToActivityForConfigChanges stores the new one.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(
        ActivityPluginBinding activityPluginBinding) {
        Intrinsics.checkParameterIsNotNull(activityPluginBinding, "binding");
        // Reuses the attach logic, so the new binding gets its own result listener as well.
        onAttachedToActivity(activityPluginBinding);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkParameterIsNotNull(call, "call");
        Intrinsics.checkParameterIsNotNull(result, "result");

        Log.e("onMethodCall", " " + call.method);

        if (Intrinsics.areEqual(call.method, "getPlatformVersion")) {
            // Builds the reply from the OS release string, for example release "14" gives "Android
            // 14".
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if (Intrinsics.areEqual(call.method, "getSKUProductListWith")) {

            // A missing productIDs argument throws here, before any field changes.
            Object productids = call.argument("productIDs");

            if (productids == null) {
                Intrinsics.throwNpe();
            }

            // Unchecked cast; the list elements are not checked to be strings.
            this.productIds = (List<String>) productids;

            Object subType = call.argument("isSubscription");

            if (subType == null) {
                Intrinsics.throwNpe();
            }

            // Unboxing a missing or non-Boolean value throws before the Result is stored.
            this.isSubscription = (Boolean) subType;
            this.result = result;

            // Logs the id left by an earlier purchase call, not the ids just received.
            Log.e("Productid", " " + this.productId);
            Log.e("helper", " " + this.billingHelper);

            if (this.activity == null) {
                Log.e("Mactivity", "Null");
            }

            // A new helper is created for each call, so no helper state carries over between
            // requests.
            InAppBilling inAppBilling = new InAppBilling();

            final Activity activity = this.activity;
            if (activity == null) {
                Intrinsics.throwNpe();
            }
            final Context context = this.context;

            if (context == null) {
                // If the engine is not attached, the exception comes after productIds,
                // isSubscription and result have already been updated.
                Intrinsics.throwNpe();
            }

            final List<String> productIDs = this.productIds;

            if (productIDs == null) {
                Intrinsics.throwNpe();
            }

            boolean isSubscriptionNew = this.isSubscription;

            // Receives the product list result (error, data) from the billing helper
            final class ProductsCallback extends Lambda implements Function2 {
                /**
                 * Arity two, matching the (error, data) pair that initSkuQuery passes in.
                 */
                ProductsCallback() {
                    super(2);
                }

                @Override
                public Object invoke(Object error, Object data) {
                    // Both values are cast to String and either may be null.
                    this.handleProductsResult((String) error, (String) data);
                    return Unit.INSTANCE;
                }

                public final void handleProductsResult(String error, final String data) {
                    Log.e("Callback in Dart", "");
                    // Any non-null error, including an empty string, becomes error code "1" and
                    // the data is ignored.
                    if (error != null) {
                        Log.e("Inside Error Log", "");
                        Activity currentActivity = InAppPurchasePlugin.this.getActivity();
                        if (currentActivity == null) {
                            Intrinsics.throwNpe();
                        }

                        // Captures the Result passed to this onMethodCall, so the reply goes to
                        // the query that started it even if a later call has replaced the field.
                        final MethodChannel.Result res = result;

                        final class ErrorRunnable implements Runnable {

                            public final void run() {
                                res.error("1", "Array Empty", "NoDetails");
                            }
                        }

                        // The reply is posted through the activity attached at callback time; if
                        // it has been detached, this throws before any reply is sent.
                        currentActivity.runOnUiThread(new ErrorRunnable());
                    } else {
                        // Tests the shared field, which may belong to a newer call, but the reply
                        // below still goes to the captured Result.
                        if (InAppPurchasePlugin.this.getResult() != null) {
                            MethodChannel.Result function = InAppPurchasePlugin.this.getResult();
                            if (function == null) {
                                Intrinsics.throwNpe();
                            }

                            Log.e("Operation Not Null", function.toString());
                            Activity currentActivity = InAppPurchasePlugin.this.getActivity();
                            if (currentActivity == null) {
                                Intrinsics.throwNpe();
                            }

                            final MethodChannel.Result res = result;

                            final class SuccessRunnable implements Runnable {

                                public final void run() {
                                    res.success(data);
                                }
                            }

                            currentActivity.runOnUiThread(new SuccessRunnable());
                        } else {
                            Log.e("Operation is Null", "");
                            MethodChannel.Result function = InAppPurchasePlugin.this.getResult();
                            if (function == null) {
                                Intrinsics.throwNpe();
                            }

                            function.error("2", "No products found!", "NA");
                        }
                    }

                }
            }

            // onMethodCall returns without replying; only the callback answers this request.
            inAppBilling.initSkuQuery(activity, context, productIDs, isSubscriptionNew, new ProductsCallback());

        } else if (Intrinsics.areEqual(call.method, "startInAppPurchaseWith")) {
            // A missing productID leaves the field null, which makes the check below throw.
            this.productId = (String) call.argument("productID");
            Object subType = call.argument("isSubscription");

            if (subType == null) {
                Intrinsics.throwNpe();
            }

            // Unboxing throws if isSubscription is missing or not a Boolean.
            this.isSubscription = (Boolean) subType;
            this.result = result;

            Log.e("Productid", " " + this.productId);
            Log.e("helper", " " + this.billingHelper);

            if (this.activity == null) {
                Log.e("Mactivity", "Null");
            }

            Log.e("SUB =>=> ", " " + this.isSubscription);

            InAppBilling inAppBilling = new InAppBilling();

            final Activity activity = this.activity;
            if (activity == null) {
                Intrinsics.throwNpe();
            }
            final Context context = this.context;

            if (context == null) {
                Intrinsics.throwNpe();
            }

            final String productID = this.productId;

            if (productID == null) {
                Intrinsics.throwNpe();
            }

            final boolean isSubscriptionNew = this.isSubscription;

            // Receives the purchase result (error, purchase, product id) from the billing helper
            final class PurchaseCallback extends Lambda implements Function3 {
                /**
                 * Arity three, matching the (error, purchase, product id) values that
                 * startInAppPurchase passes in.
                 */
                PurchaseCallback() {
                    super(3);
                }

                @Override
                public Object invoke(Object error, Object purchase, Object purchasedProductId) {
                    // The Purchase object is cast but not used when handling the result.
                    this.handlePurchaseResult((String) error, (Purchase) purchase, (String) purchasedProductId);
                    return Unit.INSTANCE;
                }

                public final void handlePurchaseResult(String error, Purchase purchase,
                                                       final String purchasedProductId) {
                    // Errors are returned as success values, not channel errors, so Dart has to
                    // inspect the string it receives.
                    if (error != null) {
                        Activity currentActivity = InAppPurchasePlugin.this.getActivity();
                        if (currentActivity == null) {
                            Intrinsics.throwNpe();
                        }

                        final MethodChannel.Result res = result;

                        final class ErrorRunnable implements Runnable {

                            public final void run() {
                                Log.e("Failuter => ", "Cancelled => " + error);

                                // An empty error string is reported as "NA", while a message such
                                // as a cancel reason is returned unchanged.
                                if (Intrinsics.areEqual(error, "")) {
                                    Log.e("Inside Error Empty => ", "");
                                    res.success("NA");
                                } else {
                                    Log.e("Inside Error Not Empty => ", "");
                                    res.success(error);
                                }

                            }
                        }

                        currentActivity.runOnUiThread(new ErrorRunnable());
                    }

                    // Checked on its own, not as an else of the error test; a non-null id is
                    // returned as the success value.
                    if (purchasedProductId != null) {
                        Log.e("PRODUCT ID ==>> ", "" + purchasedProductId);
                        Activity currentActivity = InAppPurchasePlugin.this.getActivity();
                        if (currentActivity == null) {
                            Intrinsics.throwNpe();
                        }

                        final MethodChannel.Result res = result;

                        final class SuccessRunnable implements Runnable {

                            public final void run() {
                                Log.e("Success Purchase => ", "Purchased");
                                res.success(purchasedProductId);

                            }
                        }

                        currentActivity.runOnUiThread(new SuccessRunnable());
                    }

                }
            }

            // The reply is left to PurchaseCallback; nothing is sent back from here.
            inAppBilling.startInAppPurchase(activity, context, productID, isSubscriptionNew,
                    new PurchaseCallback());
        } else {
            // Any other method name gets the channel's standard not-implemented reply.
            result.notImplemented();
        }
    }

    @Override
    public void onAttachedToEngine(
        FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Intrinsics.checkParameterIsNotNull(flutterPluginBinding, "flutterPluginBinding");
        // The channel name must match the one the Dart side uses, or its calls never reach this
        // handler.
        final MethodChannel channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(),
                "spectus_in_app_purchase");
        // Stores the application context rather than an activity, so it outlives activity changes.
        this.context = flutterPluginBinding.getApplicationContext();
        // The channel is not kept in a field, so the handler registered here is never removed.
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(
        FlutterPlugin.FlutterPluginBinding binding) {
        // Only checks for null; the context and channel handler stay as they were.
        Intrinsics.checkParameterIsNotNull(binding, "binding");
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning false tells Flutter this listener did not handle the result.
        return false;
    }

    /**
     * Reads the shared Result field; ProductsCallback uses it to decide whether to send a success
     * reply.
     */
    public final MethodChannel.Result getResult() {
        return this.result;
    }


    /**
     * Has no members besides its constructors.
     */
    public static final class Companion {

        private Companion() {
        }

        /**
         * Ignores the marker and delegates to the private constructor; the companion field uses it
         * with null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

    }
}
