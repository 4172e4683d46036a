package app.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import com.android.billingclient.api.BillingClient;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Each job of the plug-in, sent on its channel as the Flutter host joins it (see PluginExample). */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchasePluginTest {

    private final FlutterEngine engine = new FlutterEngine();
    private final InAppPurchasePlugin plugin = new InAppPurchasePlugin();
    private Activity activity;
    private ActivityPluginBinding activityBinding;

    /**
     * The engine must be attached before the activity, and the activity binding is kept so tests
     * can read which listeners the plug-in registered on it.
     */
    @Before
    public void attach() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), engine));
        activityBinding = new ActivityPluginBinding(activity);
        plugin.onAttachedToActivity(activityBinding);
    }

    @Test
    public void engineAttachOpensOneChannelThatAnswersPlatformVersion() {
        // Exactly one channel must exist, because send takes the first name from the executor's
        // channel set.
        assertEquals(1, engine.getDartExecutor().getChannels().size());
        // Robolectric supplies Build.VERSION.RELEASE, so the expected text follows the SDK that
        // the test runs against.
        assertEquals(List.of("success", "Android " + Build.VERSION.RELEASE), call("getPlatformVersion", Map.of()));
    }

    @Test
    public void attachAndReattachKeepActivityAndListenForResults() {
        assertSame(activity, plugin.getActivity());
        // The plug-in must register itself once, and only itself, as a listener for activity
        // results.
        assertEquals(List.of(plugin), activityBinding.getActivityResultListeners());
        // A result for request code 1 is not claimed, so the plug-in returns false.
        assertFalse(plugin.onActivityResult(1, Activity.RESULT_OK, null));

        // A config-change detach followed by a reattach must leave the plug-in holding the new
        // activity and listening on the new binding.
        plugin.onDetachedFromActivityForConfigChanges();
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPluginBinding rebinding = new ActivityPluginBinding(recreated);
        plugin.onReattachedToActivityForConfigChanges(rebinding);
        assertSame(recreated, plugin.getActivity());
        assertEquals(List.of(plugin), rebinding.getActivityResultListeners());
    }

    @Test
    public void detachLetsActivityGoAndBillingCallsThenThrowWithoutReply() {
        plugin.onDetachedFromActivity();
        assertNull(plugin.getActivity());

        // The reply list is made here rather than in call, so that it can still be checked after
        // send throws.
        List<Object> reply = new ArrayList<>();
        assertThrows(NullPointerException.class, () -> send("getSKUProductListWith",
                Map.of("productIDs", List.of("coins_100"), "isSubscription", false), reply));
        // An empty list means that neither success, error nor notImplemented was called before the
        // exception.
        assertEquals(List.of(), reply);
    }

    @Test
    public void productListJoinsProductsAndCutsTitles() {
        // Each product is answered as price, currency code, title, description and ID, joined by
        // "&&", with products joined by "&^&" in catalog order.
        assertEquals(List.of("success", "$0.99&&USD&&100 Coins&&A small bag of coins&&coins_100"
                        + "&^&$3.99&&USD&&500 Coins&&A large bag of coins&&coins_500"),
                call("getSKUProductListWith",
                        Map.of("productIDs", Arrays.asList("coins_100", "coins_500"), "isSubscription", false)));
    }

    @Test
    public void subscriptionQueryAsksForSubscriptions() {
        assertEquals(List.of("success", "$4.99&&USD&&Premium Monthly&&Premium features, renewed monthly&&premium_monthly"),
                call("getSKUProductListWith",
                        Map.of("productIDs", List.of("coins_100", "premium_monthly"), "isSubscription", true)));
    }

    @Test
    public void unpaidPurchaseAnswersUserCancelledCode() {
        assertEquals(List.of("success", "1"), purchase("coins_100", false));
    }

    @Test
    public void paidPurchaseIsConsumedOrAcknowledgedAndAnswersOrderId() {
        // The order number grows across all tests, giving IDs such as GPA.0000-1 and then
        // GPA.0000-2, so only the prefix is checked.
        BillingClient.payNextPurchase();
        assertTrue(purchase("coins_100", false).get(1).toString().startsWith("GPA."));
        // An in-app product must take the consumable path, which is seen only through its log
        // line.
        assertTrue(ShadowLog.getLogsForTag("TAG_INAPP").stream().anyMatch(log -> log.msg.equals("Called Consumable")));

        // Clearing the log limits the next check to lines written by the second purchase.
        ShadowLog.clear();
        BillingClient.payNextPurchase();
        assertTrue(purchase("premium_monthly", true).get(1).toString().startsWith("GPA."));
        assertTrue(ShadowLog.getLogsForTag("TAG_INAPP").stream().anyMatch(log -> log.msg.equals("Called Non-Consumable")));
    }

    @Test
    public void otherMethodIsNotImplemented() {
        // A method name with no handler case must end in notImplemented, not in an error.
        assertEquals(List.of("notImplemented"), call("getProducts", Map.of()));
    }

    @Test
    public void missingArgumentsThrowNullPointerException() {
        // Each map leaves out one argument, which MethodCall.argument then gives as null.
        assertThrows(NullPointerException.class,
                () -> call("getSKUProductListWith", Map.of("isSubscription", false)));
        assertThrows(NullPointerException.class,
                () -> call("getSKUProductListWith", Map.of("productIDs", List.of("coins_100"))));
        assertThrows(NullPointerException.class,
                () -> call("startInAppPurchaseWith", Map.of("productID", "coins_100")));
    }

    private List<Object> purchase(String productID, boolean isSubscription) {
        return call("startInAppPurchaseWith", Map.of("productID", productID, "isSubscription", isSubscription));
    }

    private List<Object> call(String method, Map<String, ?> arguments) {
        List<Object> reply = new ArrayList<>();
        send(method, arguments, reply);
        return reply;
    }

    /** Sends the call on the plug-in's channel; the reply's kind and value land in reply. */
    private void send(String method, Map<String, ?> arguments, List<Object> reply) {
        DartExecutor executor = engine.getDartExecutor();
        // The first name is the plug-in's channel, since only one is ever opened (see the first
        // test).
        executor.invokeMethod(executor.getChannels().iterator().next(), new MethodCall(method, arguments),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        // Arrays.asList is used because a success value may be null, and List.of
                        // throws on null elements.
                        reply.addAll(Arrays.asList("success", result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.addAll(List.of("error", errorCode, errorMessage));
                    }

                    @Override
                    public void notImplemented() {
                        reply.add("notImplemented");
                    }
                });
    }
}
