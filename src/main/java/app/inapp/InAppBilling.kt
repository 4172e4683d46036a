/*
 * Wraps the Play Billing client in two separate flows that share one instance's state. In the
 * listing flow, initSkuQuery stores the ids and callback and connects skuClient, whose purchase
 * updates are only logged. It then queries details for those ids and hands skuCallback one
 * delimited string, once. In the purchase flow, startInAppPurchase connects purchaseClient,
 * queries the single productId and launches the billing screen for it; purchaseListener then
 * consumes or acknowledges the result and passes it to purchaseCallback. Both flows read the
 * subscription flag, and each entry point clears the other flow's callback.
 */
package app.inapp

import android.app.Activity
import android.content.Context
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

/**
 * Entry points overwrite subscription and the callbacks on this one object, so a listing and a
 * purchase started on the same instance at the same time use whichever values were set last.
 */
class InAppBilling {
    /**
     * Picks SUBS or INAPP as the query type, and acknowledge or consume in purchaseListener; it is
     * reassigned by each entry point.
     */
    var subscription: Boolean = false
        private set

    /**
     * Each client has its own listener: updates on skuClient go to logListener, and updates on
     * purchaseClient go to purchaseListener.
     */
    private var skuClient: BillingClient? = null
    private var purchaseClient: BillingClient? = null
    private var context: Context? = null
    private var purchaseContext: Context? = null
    private var activity: Activity? = null
    private var purchaseActivity: Activity? = null

    /**
     * Called as (error, productData) with a null error; it is cleared after its first call, so
     * later query results never reach it.
     */
    var skuCallback: ((String?, String?) -> Unit)? = null
    /**
     * Called as (error, purchase, orderId); on a failed update the first argument is the response
     * code as text, and the other two are null.
     */
    var purchaseCallback: ((String?, Purchase?, String?) -> Unit)? = null
        private set

    /**
     * Remembers the last details given to launchBillingFlow, so a later call with null relaunches
     * that product.
     */
    private var selectedSkuDetails: SkuDetails? = null
    /**
     * Ids for the listing query; if this list is empty, querySkuDetailsForCallback falls back to
     * productId.
     */
    private var productIds: List<String> = listOf()
    private var productId: String = ""

    /**
     * Replaced with the full result list on every successful details query.
     */
    var skuDetailsList = ArrayList<SkuDetails>()
        private set
    private val productMap = HashMap<String, String>()
    /**
     * Each successful query appends one map per product, keyed currency, amount, title,
     * description and productID; this class never clears it, so the entries from repeated queries
     * build up.
     */
    var productMaps = ArrayList<Map<String, String>>()
        private set

    /**
     * Once true, purchaseListener ignores every later update; this class only ever sets it to
     * true.
     */
    var purchaseBegun = false
    /**
     * Stops the failure branch of purchaseListener from invoking purchaseCallback more than once.
     */
    var callbackSent: Boolean = false

    /**
     * Snapshot of the purchase most recently passed to consumeAsync.
     */
    private var purchaseInfo: PurchaseInfo = PurchaseInfo()

    class PurchaseInfo {
        var orderId: String = ""
        var packageName: String = ""
        var productGroup: String = ""
        var purchaseTime: Long = 0
        var purchaseState: Int = 0
        var developerPayload: String = ""
        var purchaseToken: String = ""
        var sku: String = ""
        var acknowledged: Boolean = false
    }

    /**
     * Of these codes, only responseOk can be read outside the companion; it is the success value
     * that result codes are compared against.
     */
    class BillingResponse {
        companion object {
            private var productIdKey: String = "com.monthly.inapp"
            private var dataProductKey: String = "data_value_product"
            private var responseServiceDisconnected: Int = -3
            private var responseFeatureNotSupported: Int = -2
            private var responseServiceTimeout: Int = -1
            var responseOk: Int = 0
                private set
            private var responseUserCanceled: Int = 1
            private var responseServiceUnavailable: Int = 2
            private var responseBillingUnavailable: Int = 3
            private var responseItemUnavailable: Int = 4
            private var responseDeveloperError: Int = 5
            private var responseError: Int = 6
            private var responseItemAlreadyOwned: Int = 7
            private var responseItemNotOwned: Int = 8
        }
    }

    /**
     * Receives the outcome of launchBillingFlow on purchaseClient.
     */
    private val purchaseListener: PurchasesUpdatedListener = PurchasesUpdatedListener { billingResult, list ->
        Log.v("TAG_INAPP", "billingResult responseCode : ${billingResult.responseCode}")
        // Sets the guard before any work, so only the first update on this instance is handled.
        if (!purchaseBegun) {
            Log.v("TAG_INAPP", "Purchase Not Begun")
            purchaseBegun = true
            var purchase: Purchase? = null
            if (billingResult.responseCode == BillingResponse.responseOk && list != null) {
                // Keeps only the last element; with two purchases in the list, only the second is
                // consumed or acknowledged.
                for (purchase_obj in list) {
                    purchase = purchase_obj
                    Log.v("TAG_INAPP", "Inside Loop : ${purchase.purchaseTime}")
                }
                Log.v("TAG_INAPP", "SUBSCRIPTION => ${subscription}")
                // Subscriptions are acknowledged so they stay owned, while one-time products are
                // consumed so they can be bought again.
                if (subscription) {
                    Log.v("TAG_INAPP", "Called Non-Consumable")
                    acknowledgeAsync(purchase!!)
                } else {
                    Log.v("TAG_INAPP", "Called Consumable")
                    consumeAsync(purchase!!)
                }
            } else {
                // Reached for any non-OK code or a null list; for example, a user cancel (code 1)
                // calls back with "1", null, null.
                Log.v("TAG_INAPP", "billingResult responseCode Other Than OK : ${billingResult.responseCode}")
                if (purchaseCallback != null) {
                    if (!callbackSent) {
                        callbackSent = true
                        purchaseCallback?.invoke(billingResult.responseCode.toString(), null, null)
                    }
                }
            }
        } else {
            Log.v("TAG_INAPP", "Purchase Already Begun")
        }
    }

    /**
     * Given to skuClient, which only queries details and never launches a flow.
     */
    private val logListener: PurchasesUpdatedListener = PurchaseLogListener

    /**
     * Logs the response code and drops the purchase list.
     */
    private object PurchaseLogListener : PurchasesUpdatedListener {
        override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
            Log.v("TAG_INAPP", "billingResult responseCode : ${billingResult.responseCode}")
        }
    }

    // Consumes a one-time purchase and reports it to the purchase callback
    private fun consumeAsync(purchase: Purchase) {
        Log.d("TAG_INAPP", "handleConsumablePurchasesAsync foreach it is $purchase")

        // Copies the purchase fields before the asynchronous consume; sku is left empty.
        val info = PurchaseInfo().apply {
            orderId = purchase.orderId
            packageName = purchase.packageName
            purchaseTime = purchase.purchaseTime
            purchaseState = purchase.purchaseState
            developerPayload = purchase.developerPayload
            purchaseToken = purchase.purchaseToken
            acknowledged = purchase.isAcknowledged
            sku = ""
        }
        purchaseInfo = info

        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        // Runs when Play finishes the consume. Only an OK result is reported, and any other code
        // returns without calling back.
        val consumeCall = object : ConsumeResponseListener {
            override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
                val responseCode = billingResult.responseCode
                if (responseCode == BillingResponse.responseOk) {
                    val transactionId = info.orderId
                    Log.e("Callback of Transaction", "Success => $transactionId")

                    // Marks the callback as sent, so a later failed update in purchaseListener
                    // will not fire it again; the invoke below runs whether or not this branch is
                    // taken.
                    if (purchaseCallback != null && skuCallback == null) {
                        if (!callbackSent) {
                            callbackSent = true
                        }
                    }
                    purchaseCallback!!.invoke(null, purchase, transactionId)
                }
            }
        }

        // Uses purchaseClient, the same client that produced the purchase.
        purchaseClient?.consumeAsync(params, consumeCall)
    }

    // Acknowledges a purchased, not yet acknowledged subscription and reports it to the purchase callback
    private fun acknowledgeAsync(purchase: Purchase) {
        Log.v("TAG_INAPP", "handlePurchase : $purchase")

        // Pending purchases and ones already acknowledged are skipped, and the callback is not
        // called for either.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

                val acknowledgePurchaseCall = object : AcknowledgePurchaseResponseListener {
                    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                        val responseCode = billingResult.responseCode
                        if (responseCode == BillingResponse.responseOk) {
                            val transactionId = purchase.orderId
                            Log.e("Callback of Transaction", "Success => $transactionId")

                            if (purchaseCallback != null && skuCallback == null) {
                                if (!callbackSent) {
                                    callbackSent = true
                                }
                            }
                            purchaseCallback!!.invoke(null, purchase, transactionId)
                        }

                        // The debug message is logged for every response code, including failures,
                        // which are not reported to the callback.
                        val debugMessage = billingResult.debugMessage

                        Log.v("TAG_INAPP", "response code: $responseCode")
                        Log.v("TAG_INAPP", "debugMessage : $debugMessage")
                    }
                }

                purchaseClient?.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseCall)
            }
        }
    }

    /**
     * Reached from launchBillingFlow when neither the argument nor the remembered details exist.
     */
    private fun logNoSku() {
        Log.e("no sku msg", "no sku msg")
    }

    /**
     * Starts the listing flow; the result reaches callback through querySkuDetailsForCallback
     * after the connection succeeds.
     */
    fun initSkuQuery(mActivityObj: Activity, contextObj: Context, productIdentifier: List<String>, subscription: Boolean, callback: (String?, String?) -> Unit) {
        Log.v("=>getSKUProductListWith", "")
        productIds = productIdentifier
        context = contextObj
        activity = mActivityObj
        skuCallback = callback
        // Clearing purchaseCallback leaves this instance without a purchase listener target until
        // startInAppPurchase sets one again.
        purchaseCallback = null
        this.subscription = subscription
        if(callback==null) {
            Log.v("Callback null ", "")
        }else {
            Log.v("Callback not null ", "")
        }
        // The field is replaced before rebuilding, so each call connects a fresh client.
        skuClient = null
        startSkuSetup(contextObj)
    }

    fun startSkuSetup(context: Context) {
        // Built with logListener because this client is only used for detail queries.
        skuClient = BillingClient.newBuilder(context)
            .setListener(logListener)
            .enablePendingPurchases()
            .build()

        startSkuConnection(context)
    }

    /**
     * The purchase client carries purchaseListener, which is where the billing screen's outcome
     * arrives.
     */
    fun startPurchaseSetup(context: Context) {
        purchaseClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(purchaseListener)
            .build()

        startPurchaseConnection(context)
    }

    /**
     * Queries only after an OK setup; any other setup code and any disconnect are ignored, so the
     * flow goes no further.
     */
    fun startPurchaseConnection(context: Context) {
        purchaseClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.v("TAG_INAPP", "Setup Billing Done")
                    querySkuDetails(context) // After SetupFinished
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Same as startPurchaseConnection, but it leads to the listing query on skuClient.
     */
    fun startSkuConnection(context: Context) {
        skuClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.v("TAG_INAPP", "Setup Billing Done")
                    querySkuDetailsForCallback(context) // After SetupFinished
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Queries only the single productId set by startInAppPurchase, and always through
     * purchaseClient.
     */
    fun querySkuDetails(context: Context) {
        Log.v("TAG_INAPP productId", productId)
        val skuList = listOf(productId)
        val skuType = if (subscription) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(skuType)
            .build()

        val skuDetailsListener = SkuDetailsResponseListener { result, list ->
            Log.e("INSIDE", list!!.size.toString())
            Log.e("RESULT Code => ", result.responseCode.toString())
            // An empty list or a non-OK code ends the query with no callback and no launch.
            if (result.responseCode == BillingClient.BillingResponseCode.OK && !list.isEmpty()) {
                skuDetailsList.clear()
                skuDetailsList.addAll(list)
                var count = 0
                // Products joined by "&^&", fields of one product by "&&"
                var productData = ""
                for (skuDetails in list) {
                    count += 1
                    Log.v("TAG_INAPP", "skuDetailsList : $list")
                    val contextState = if (context != null) "context not null" else "context null"
                    Log.e(contextState, contextState)

                    val productMap = HashMap<String, String>()
                    productMap["currency"] = skuDetails.priceCurrencyCode
                    productMap["amount"] = skuDetails.price
                    productMap["title"] = skuDetails.title
                    productMap["description"] = skuDetails.description
                    productMap["productID"] = skuDetails.sku

                    productMaps.add(productMap)

                    // Cuts the title at the first " (", so "Gold Pack (Demo)" becomes "Gold Pack";
                    // a title without it is kept whole.
                    var priceTitle = skuDetails.title
                    if (priceTitle.indexOf(" (") != -1) {
                        priceTitle = priceTitle.substring(0, priceTitle.indexOf(" ("))
                    }

                    productData = if (productData.isNotEmpty()) {
                        "$productData&^&${skuDetails.price}&&${skuDetails.priceCurrencyCode}&&${priceTitle}&&${skuDetails.description}&&${skuDetails.sku}"
                    } else {
                        "${skuDetails.price}&&${skuDetails.priceCurrencyCode}&&${priceTitle}&&${skuDetails.description}&&${skuDetails.sku}"
                    }

                    // True only for the last element, so the flow launches once; with a one-id
                    // query that element is productId.
                    if (count == list.size) {
                        Log.v("TAG_INAPP", "updateUI Called")

                        launchBillingFlow(skuDetails, context)
                    }
                }
            }
        }

        purchaseClient?.querySkuDetailsAsync(params, skuDetailsListener)
    }

    fun querySkuDetailsForCallback(context: Context) {
        Log.v("TAG_INAPP productId", productId)
        val skuList = listOf(productId)
        // Uses the listing ids when some were given, and otherwise the purchase id.
        val skuListForQuery = if (productIds.isNotEmpty()) productIds else skuList
        val skuType = if (subscription) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuListForQuery)
            .setType(skuType)
            .build()

        val skuDetailsListener = SkuDetailsResponseListener { result, list ->
            Log.e("INSIDE", list!!.size.toString())
            Log.e("RESULT Code => ", result.responseCode.toString())
            // An empty list or a non-OK code leaves skuCallback set and uncalled.
            if (result.responseCode == BillingClient.BillingResponseCode.OK && !list.isEmpty()) {
                skuDetailsList.clear()
                skuDetailsList.addAll(list)
                var count = 0
                // Products joined by "&^&", fields of one product by "&&"
                var productData = ""
                for (skuDetails in list) {
                    count += 1
                    Log.v("TAG_INAPP", "skuDetailsList : $list")
                    val contextState = if (context != null) "context not null" else "context null"
                    Log.e(contextState, contextState)

                    val productMap = HashMap<String, String>()
                    productMap["currency"] = skuDetails.priceCurrencyCode
                    productMap["amount"] = skuDetails.price
                    productMap["title"] = skuDetails.title
                    productMap["description"] = skuDetails.description
                    productMap["productID"] = skuDetails.sku

                    productMaps.add(productMap)

                    var priceTitle = skuDetails.title
                    if (priceTitle.indexOf(" (") != -1)
                        priceTitle = priceTitle.substring(0, priceTitle.indexOf(" ("))

                    // Two products give
                    // "0.99&&USD&&Gold&&Desc&&gold&^&1.99&&USD&&Silver&&Desc2&&silver", with
                    // fields in the order price, currency, trimmed title, description, sku.
                    productData = if (productData.isNotEmpty()) {
                        "$productData&^&${skuDetails.price}&&${skuDetails.priceCurrencyCode}&&${priceTitle}&&${skuDetails.description}&&${skuDetails.sku}"
                    } else {
                        "${skuDetails.price}&&${skuDetails.priceCurrencyCode}&&${priceTitle}&&${skuDetails.description}&&${skuDetails.sku}"
                    }

                    // The string is complete only after the last element, so the callback fires
                    // once per query.
                    if (count == list.size) {
                        if (skuCallback != null) {
                            Log.e("Inside CALLBACK", "")
                            Log.e("Inside CALLBACK Count", productMaps.size.toString())
                            skuCallback?.invoke(null, productData)
                            // Cleared so a repeated details response cannot call the same callback
                            // again.
                            skuCallback = null
                        } else {
                            Log.e("CALLBACK null", "")
                        }
                    }
                }
            }
        }

        skuClient?.querySkuDetailsAsync(params, skuDetailsListener)
    }

    /**
     * Starts the purchase flow; the outcome reaches callbackproduct through purchaseListener after
     * consume or acknowledge.
     */
    fun startInAppPurchase(mActivityObj: Activity, contextObj: Context, productIdentifier: String, subscription: Boolean, callbackproduct: (String?, Purchase?, String?) -> Unit) {
        print("==>> startInAppPurchaseWith")
        productId = productIdentifier
        purchaseContext = contextObj
        purchaseActivity = mActivityObj
        purchaseCallback = callbackproduct
        skuCallback = null
        this.subscription = subscription
        // The field is replaced before rebuilding, so each purchase connects a fresh client that
        // carries purchaseListener.
        purchaseClient = null

        startPurchaseSetup(contextObj)
    }

    /**
     * Called from querySkuDetails with the last returned details; passing null reuses
     * selectedSkuDetails.
     */
    fun launchBillingFlow(skuDetails: SkuDetails?, context: Context) {
        skuDetails?.let {
            selectedSkuDetails = it
        }
        Log.e("herer null", "geterer null")
        selectedSkuDetails?.let {
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(it)
                .build()
            Log.e("billingFlowParams", "" + billingFlowParams)
            val activityState = if (purchaseActivity != null) "act not null" else "act  null"
            Log.e(activityState, activityState)
            // Uses purchaseActivity, which only startInAppPurchase sets; the returned code is
            // discarded, and the outcome arrives later through purchaseListener.
            purchaseClient?.launchBillingFlow(purchaseActivity!!, billingFlowParams)?.responseCode
        } ?: logNoSku()
    }
}
