/*
 * The start: does the Flutter host's part under Robolectric (Android's host here), sends one method
 * call to the channel that the plug-in opened and prints what comes back. The call is taken from
 * -D properties: method, productIDs (a comma list), productID and isSubscription.
 *   mvn -q test -Dtest=PluginExample -Dmethod=getSKUProductListWith -DproductIDs=coins_100 -DisSubscription=false
 */
package app.inapp;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterEngine engine = new FlutterEngine();
        FlutterPlugin.FlutterPluginBinding engineBinding =
                new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), engine);
        InAppPurchasePlugin plugin = new InAppPurchasePlugin();
        plugin.onAttachedToEngine(engineBinding);
        plugin.onAttachedToActivity(new ActivityPluginBinding(activity));

        Map<String, Object> arguments = new HashMap<>();
        if (System.getProperty("productIDs") != null) {
            arguments.put("productIDs", Arrays.asList(System.getProperty("productIDs").split(",")));
        }
        if (System.getProperty("productID") != null) {
            arguments.put("productID", System.getProperty("productID"));
        }
        if (System.getProperty("isSubscription") != null) {
            arguments.put("isSubscription", Boolean.parseBoolean(System.getProperty("isSubscription")));
        }
        DartExecutor executor = engine.getDartExecutor();
        String channel = executor.getChannels().iterator().next();
        try {
            executor.invokeMethod(channel, new MethodCall(System.getProperty("method"), arguments), new PrintedResult());
        } catch (RuntimeException e) {
            System.out.println("\nthrew: " + e);
        }

        plugin.onDetachedFromActivity();
        plugin.onDetachedFromEngine(engineBinding);
    }

    /** Prints a reply as the Dart side would receive it. */
    private static final class PrintedResult implements MethodChannel.Result {
        @Override
        public void success(Object result) {
            System.out.println("\nsuccess: " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            System.out.println("\nerror " + errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            System.out.println("\nnot implemented");
        }
    }
}
