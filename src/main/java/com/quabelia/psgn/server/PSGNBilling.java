/*
 * Runs in-app purchases. billUser asks the server whether an item can be bought, merges the reply
 * into the caller's values and passes them to a provider path: Android Market, a PSGN web dialog,
 * the Amazon path or a platform purchase implementation. Outcomes go out as PSGN system actions
 * (complete, cancel, fail, restored), with "error" and "error_code" added on failure. Each stage
 * is also reported to the server through trackBilling: status 0 before a purchase, 1 on success, 2
 * on failure or cancel. Blocking server calls run on worker threads, and their results come back
 * through the activity's UI thread or an Android Handler. The static processedOrders and
 * lastPurchaseSession are shared by every purchase in the process.
 */
package com.quabelia.psgn.server;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNHandler;
import com.quabelia.psgn.Utils;
import com.quabelia.psgn.android.AndroidBillingConst;
import com.quabelia.psgn.android.BillingHelper;
import com.quabelia.psgn.android.BillingSecurity;
import com.quabelia.psgn.server.purchase.PSGNPurchaseBase;
import com.quabelia.psgn.server.purchase.PSGNPurchaseDialog;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSGNBilling {

    /**
     * Codes written to "error_code" in the values sent with PSGN_PURCHASE_FAIL or
     * PSGN_PURCHASE_CANCEL. Listeners can switch on the number rather than parse the "error" text.
     */
    protected static final int ERROR_MISSING_ITEM_KEY         = 1;    // An operation is missing a required parameter
    protected static final int ERROR_INVALID_ITEM             = 2;    // A billing item has been setup incorrectly
    protected static final int ERROR_NETWORK                  = 3;    // Network error while processing a purchase
    protected static final int ERROR_NETWORK_DELAYED          = 4;    // Network error has caused purchase delivery to be delayed
    protected static final int ERROR_CANCELED                 = 5;    // User canceled the purchase
    protected static final int ERROR_BILLING_SERVICE_FAILED   = 6;    // Generic failure reported by billing service
    protected static final int ERROR_NOT_SIGNED               = 7;    // Receipt is not signed
    protected static final int ERROR_INTERNAL_ERROR           = 8;    // Unexpected internal error
    protected static final int ERROR_BILLING_UNAVAILABLE      = 9;    // User device does not support purchases
    protected static final int ERROR_PURCHASE_INVALID         = 10;   // Invalid purchase

    /**
     * Order ids already handled by the Android Market handler, so a repeated callback for the same
     * order is logged and ignored. An id is added only for a purchased, non-empty, non-test order.
     * It is removed again when the server check after the purchase fails on the network, so a
     * later callback for that order is processed again.
     */
    public static HashSet<String> processedOrders = new HashSet<String>();
    /**
     * Session key of the most recent billUser call. Set on the calling thread before the worker
     * starts, so a receipt that arrives later can be matched against it.
     */
    public static String lastPurchaseSession;

    /**
     * Sends billing information to the server for tracking
     */
    public static void trackBilling(int status, HashMap<String, Object> values, String order_id, JSONObject receipt) {
        // Reports to the server without waiting. The key parameter is the SHA-1 of the player GUID
        // followed by the item id: GUID "g1" and item 7 hash "g17". Callers pass status 0 before a
        // purchase starts, 1 when it completes and 2 when it fails or is canceled.
        String url = PSGNConstServer.DVS_HOST + PSGNConstServer.BILLING_MARKET_ENDPOINT;
        String extra_params = "";
        extra_params += "&status=" + String.valueOf(status);
        extra_params += "&order_id=" + order_id;
        extra_params += "&" + PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID + "=" + values.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID);
        extra_params += "&" + PSGNConstServer.BILLING_KEY + "=" + Utils.sha1( PSGNPlayer.getInstance().getGUID() + values.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID) );
        try {
            // Only the receipt is URL-encoded. If encoding throws, the exception is caught here
            // and the request still goes out without a receipt parameter.
            extra_params += "&receipt=" + URLEncoder.encode(receipt.toString(), "UTF-8");
        } catch (Exception e) {
            if (PSGN.getProperties().has("GXDEBUG")) {
                e.printStackTrace();
            }
        }

        // asyncCurl does not hand back a result here, so trackBilling returns at once and nothing
        // is done with the server's reply.
        PSGNServerUtils.asyncCurl( PSGNPlayer.getInstance().appendVariables(url, extra_params) );
    }

    /**
     * Checks for billing information for the Purchase Item
     * @return the server response, or null when it is empty or not valid JSON
     */
    public static JSONObject checkBilling(HashMap<String, Object> values) {
        // Utils.curl returns the body directly, so this call waits for the server. Both callers
        // run it on a worker thread, never on the UI thread.
        String url = PSGNConstServer.DVS_HOST + PSGNConstServer.BILLING_CHECK;
        String extra_params = "";
        extra_params += "&" + PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID + "=" + values.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID);
        extra_params += "&" + PSGNConstServer.BILLING_KEY + "=" + Utils.sha1( PSGNPlayer.getInstance().getGUID() + values.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID) );

        String response = Utils.curl( PSGNPlayer.getInstance().appendVariables(url, extra_params) );
        JSONObject response_json = null;

        // An empty body gives null, which billUser reports as ERROR_NETWORK and the Android Market
        // handler reports as ERROR_NETWORK_DELAYED.
        if (response.length() == 0) {
            response_json = null;
        } else {
            try {
                // A body that is not a JSON object also ends as null. A valid object carrying an
                // "error" key is returned as-is, and callers treat it as an invalid item.
                response_json = new JSONObject(response);
            } catch (Exception e) {
                if (PSGN.getProperties().has("GXDEBUG")) {
                    e.printStackTrace();
                }

            }
        }

        return response_json;

    }

    /**
     * Requests restorable purchases from the server and reports each of them
     */
    public static void restoreBilling(HashMap<String, Object> values) {
        // The server reply must be a JSON array of objects. Each element is merged with the
        // caller's values and raised as its own PSGN_PURCHASE_RESTORED action. A non-array reply
        // raises nothing. A bad element stops the loop, but the items before it have already been
        // reported.
        Thread request = new Thread( new Runnable() {
            public void run() {
                String response = Utils.curl( PSGNPlayer.getInstance().appendVariables(PSGNConstServer.DVS_HOST+PSGNConstServer.BILLING_RESTORE) );
                try {
                    JSONArray items = new JSONArray(response);
                    JSONObject item;
                    for(int x = 0; x < items.length(); x++) {
                        item = items.getJSONObject(x);

                        PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_RESTORED.name(), PSGNServerUtils.mergeValues(values, item) );
                    }
                } catch (Exception e) {
                    if (PSGN.getProperties().has("GXDEBUG")) {
                        e.printStackTrace();
                    }
                }
            }
        });
        request.start();
    }

    /**
     * Checks the item with the server and bills it through the provider it returns
     */
    public static void billUser(final HashMap<String, Object> values)
    {
        // The loading dialog is shown on the calling thread, so billUser must be called from the
        // UI thread. Each branch below dismisses the dialog, or hands it on to the purchase
        // implementation.
        final Activity activity = (Activity)values.get(PSGNConst.HASH_VALUES_ACTIVITY);
        final Dialog progressDialog = showLoadingDialog(activity);
        lastPurchaseSession = (String)values.get(PSGNConstServer.HASH_VALUES_SESSION_KEY);
        
        Thread request = new Thread( new Runnable() {
            public void run() {

                // Runs the blocking server check off the UI thread. The transaction is treated as
                // valid only when a JSON object without an "error" key comes back.
                JSONObject response_json = PSGNBilling.checkBilling(values);

                // If this is a valid transaction
                if (response_json != null && !response_json.has("error")) {
                    final HashMap<String, Object> updated_final_values = PSGNServerUtils.mergeValues(values, response_json);

                    // A missing provider field defaults to 1. Codes 1, 4 and 5 are dispatched on
                    // the UI thread, because their paths create dialogs or an Android Handler that
                    // needs that thread's Looper. Any other code, for example 3, stays on this
                    // worker thread and goes to billGamePortal as the string "3" with the dialog
                    // still open.
                    int billing_provider = response_json.optInt(PSGNConstServer.BILLING_PROVIDER, 1);

                    switch (billing_provider) {
                        case 1:
                            activity.runOnUiThread( new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    billAndroidMarket(updated_final_values);
                                }
                            } );
                            break;

                        case 4:
                            activity.runOnUiThread( new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    billPSGN(updated_final_values);
                                }
                            } );
                            break;

                        case 5:
                            activity.runOnUiThread( new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    billAmazonMarket(updated_final_values);
                                }
                            } );
                            break;

                        default:
                            // Other providers go through the platform purchase implementation
                            PSGNBilling.billGamePortal(Integer.toString(billing_provider), updated_final_values, progressDialog);
                            break;
                    }
                } else {
                    // A null reply becomes ERROR_NETWORK with a fixed message. A reply with
                    // "error" becomes ERROR_INVALID_ITEM with the server's message. Both are
                    // written into the caller's own values map before the fail action is raised.
                    Utils.log(response_json == null ? "Network error while checking billing" : response_json.optString("error", ""));
                    progressDialog.dismiss(); 

                    values.put("error", response_json == null ? "Network error while checking billing" : response_json.optString("error", ""));
                    values.put("error_code", response_json == null ? ERROR_NETWORK : ERROR_INVALID_ITEM);

                    PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_FAIL.name(), values);
                }
            }
        });
        request.start();
    }

    /**
     * Bills user through the purchase implementation of the given platform
     */
    public static void billGamePortal(String platform, HashMap<String, Object> values, Dialog progressDialog) {
        // Without an item id, or for a platform with no purchase implementation, the call only
        // logs and returns. No fail action is raised and the loading dialog is left as it is.
        if (values.containsKey(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID)) {
            final PSGNPurchaseBase purchase = PSGNServer.getPurchaseImpl(platform);
            if (purchase != null) {

                // Save billing audit
                trackBilling(0, values, "", new JSONObject());

                final Activity activity = (Activity)values.get(PSGNConst.HASH_VALUES_ACTIVITY);
                final HashMap<String, Object> finalValues = values;

                PSGNHandler handler = new PSGNHandler() {

                    // The handler's parameter shadows the outer values. Failures always carry
                    // ERROR_BILLING_SERVICE_FAILED, plus a default message when the implementation
                    // set no "error".
                    public void onFail(HashMap<String, Object> values) {

                        // Log but keep processing
                        Utils.log("Billing Error: " + values.get("error"));

                        if (values.get("error") == null) {
                            values.put("error", "Billing service returned failure");
                        }

                        values.put("error_code", ERROR_BILLING_SERVICE_FAILED);

                        purchase.threadSafePurchaseFailed(activity, String.valueOf(values.get("error")), values);
                    }

                    // The receipt holds only the transaction id. String.valueOf turns a missing
                    // "transaction_id" into the text "null" rather than throwing.
                    public void onComplete(HashMap<String, Object> values) {
                        // Save receipt
                        final String transactionId = String.valueOf(values.get("transaction_id"));
                        final JSONObject receipt = new JSONObject();
                        try {
                            receipt.put("transactionId", transactionId);
                        } catch (JSONException e) {
                            if (PSGN.getProperties().has("GXDEBUG")) {
                                e.printStackTrace();
                            }
                        }
                        // The receipt is stored on finalValues, the map given to the purchase
                        // through setValues. The map passed to this callback is what goes on to
                        // threadSafePurchaseSucceeded.
                        finalValues.put("purchase_receipt", receipt);

                        purchase.threadSafePurchaseSucceeded(activity, values);
                    }
                };

                // The handler, activity, values and dialog are all set before threadSafePurchase
                // is called, so they are in place when the purchase calls back.
                purchase.setPurchaseHandler(handler);
                purchase.setCurrentActivity(activity);
                purchase.setValues(finalValues);
                purchase.setLoadingDialog(progressDialog);

                // The item id is parsed through String.valueOf, so both an Integer and a numeric
                // String work. A non-numeric value throws NumberFormatException.
                purchase.threadSafePurchase(Integer.parseInt(String.valueOf(values.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID))));
            } else {
                Log.d("PSGN", "Unknown platform");
            }
        } else {
            Log.d("PSGN", "PSGNConst.PURCHASE_PSGN_ITEM_ID is required");
        }
    }

    /**
     * Billing item through PSGN after going through an item check
     */
    public static void billPSGN(HashMap<String, Object> values) {
        // Opens the server's billing page in a PSGNDialog rather than calling a store. The
        // optional "gxstep" value is sent as "step", and "inapp=1" and the player's phone number
        // are always added. Here the key hashes the GUID with the value under BILLING_ITEM_ID, not
        // the item id.
        if (values.containsKey(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID)) {
            Activity activity = (Activity)values.get(PSGNConst.HASH_VALUES_ACTIVITY);

            String url = PSGNConstServer.DVS_HOST + PSGNConstServer.BILLING_ENDPOINT;
            String extra_params = "";
            if (values.containsKey("gxstep")) {
                extra_params += "&step=" + values.get("gxstep");
            }
            extra_params += "&inapp=1";
            extra_params += "&" + PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID + "=" + values.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID);
            extra_params += "&" + PSGNConstServer.BILLING_KEY + "=" + Utils.sha1( PSGNPlayer.getInstance().getGUID() + values.get(PSGNConstServer.BILLING_ITEM_ID) );
            extra_params += "&phone=" + PSGNPlayer.getInstance().getPhoneNumber();
            url = PSGNPlayer.getInstance().appendVariables(url, extra_params);
            // Only the host and endpoint are logged, not the parameters, so the phone number and
            // key stay out of the log.
            Utils.log("Billing URL: " + PSGNConstServer.DVS_HOST + PSGNConstServer.BILLING_ENDPOINT);
            // The dialog is marked as billing and given the values before createView and show run.
            PSGNDialog dialog = new PSGNDialog(activity, url, true, true, false);
            dialog.billing = true;
            dialog.setValues(values);
            dialog.createView(0);
            dialog.show();
        } else {
            Log.d("PSGN", "PSGNConst.PURCHASE_PSGN_ITEM_ID is required");
        }
    }

    /**
     * Sends only the status 0 audit. No purchase request is made and no system action is raised
     * here.
     */
    public static void billAmazonMarket(HashMap<String, Object> values) {
        final Activity activity = (Activity)values.get(PSGNConst.HASH_VALUES_ACTIVITY);

        trackBilling(0, values, "order id here", new JSONObject());
    }

    /**
     * Sends restore request to Android Market
     */
    public static void restoreAndroidMarket(HashMap<String, Object> values) {
        Activity activity = (Activity)values.get(PSGNConst.HASH_VALUES_ACTIVITY);

        // Uses the purchase carried by the message, or BillingHelper.latestPurchase when there is
        // none. Only purchased entries raise PSGN_PURCHASE_RESTORED. Each one writes its order_id
        // into the same shared values map, so a later restore overwrites the earlier id.
        Handler mTransactionHandler = new Handler() {
            public void handleMessage(Message msg) {
                BillingSecurity.VerifiedPurchase obj;
                if (msg.obj != null && msg.obj instanceof BillingSecurity.VerifiedPurchase) {
                    obj = (BillingSecurity.VerifiedPurchase)msg.obj;
                } else {
                    obj = BillingHelper.latestPurchase;
                }

                if(obj != null) {
                    Utils.log( "Transaction restored");
                    Utils.log( "Transaction status: "+ String.valueOf(obj.purchaseState));
                    Utils.log( "Item purchased is: "+ obj.productId);

                    values.put("order_id", obj.orderId);

                    if (obj.isPurchased()) {
                        PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_RESTORED.name(), values);
                    }
                }
            }
        };

        // The handler is registered with BillingHelper before the restore is requested, so it is
        // in place when results arrive. When billing is unsupported, only a log line is written.
        BillingHelper.setCompletedHandler(mTransactionHandler);

        if (BillingHelper.isBillingSupported()) {
            Utils.log("Restoring");
            BillingHelper.restoreTransactionInformation();
        } else {
            Utils.log("I cant restore");
        }
    }

    /**
     * Sends purchase request to Android Market
     */
    public static void billAndroidMarket(HashMap<String, Object> values) {
        // Created with the no-argument Handler constructor, so it binds to the calling thread's
        // Looper; billUser calls this on the UI thread. The order is: status 0 audit, handler
        // registration, item key check, then the purchase request.
        final Activity activity = (Activity)values.get(PSGNConst.HASH_VALUES_ACTIVITY);

        // Save billing audit
        trackBilling(0, values, "", new JSONObject());

        // Transaction handler
        Handler mTransactionHandler = new Handler() {
            public void handleMessage(final Message msg) {
                // When the message carries its own purchase, its developer payload and session are
                // checked below. Otherwise latestPurchase is used and the result goes straight to
                // sendResponse.
                boolean supportsMultipleReceipts = (msg.obj != null && msg.obj instanceof BillingSecurity.VerifiedPurchase);
                BillingSecurity.VerifiedPurchase obj = supportsMultipleReceipts ? (BillingSecurity.VerifiedPurchase)msg.obj : BillingHelper.latestPurchase;

                if(obj != null) {

                    if (!processedOrders.contains(obj.orderId)) {
                        Utils.log( "Transaction complete");
                        Utils.log( "Transaction status: "+ String.valueOf(obj.purchaseState));
                        Utils.log( "Item purchased is: "+ obj.productId);

                        // Copy values for this transaction
                        final HashMap<String, Object> transaction_values = new HashMap<String, Object>(values);

                        // Save receipt
                        final JSONObject receipt = androidReceiptToJSON(obj);
                        transaction_values.put("purchase_receipt", receipt);

                        // Canceled, failed, empty-id and test orders (id starting
                        // "transactionId.android.test.") are never recorded. A repeat callback for
                        // one of them is processed again.
                        if (obj.isPurchased() && obj.orderId.length() != 0 && !obj.orderId.startsWith("transactionId.android.test.")) {
                            processedOrders.add(obj.orderId);
                        }

                        if (supportsMultipleReceipts) {

                            String receiptSavedSession = null;
                            // The payload is the JSON built before the purchase request, holding
                            // the item id and, if present, the session. If parsing fails,
                            // receiptSavedSession stays null, which sends the receipt to the
                            // server check below.
                            if (obj.developerPayload != null && obj.developerPayload.length() > 0) {
                                try {
                                    JSONObject payloadJson = new JSONObject(obj.developerPayload);
                                    PSGNServerUtils.mergeValues(transaction_values, payloadJson);

                                    if (payloadJson.has(PSGNConstServer.HASH_VALUES_SESSION_KEY)) {
                                        receiptSavedSession = payloadJson.getString(PSGNConstServer.HASH_VALUES_SESSION_KEY);
                                    }
                                } catch (JSONException e) {
                                    if (PSGN.getProperties().has("GXDEBUG")) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Check against last purchase session to see if it is not an item that stalled
                            if (lastPurchaseSession != null && receiptSavedSession != null && lastPurchaseSession.equals(receiptSavedSession)){

                                if (obj.notificationId != null && msg.arg1 == 0) {
                                    BillingHelper.confirmTransaction(new String[]{obj.notificationId});
                                }

                            } else {

                                // Check this item is supported by the game otherwise async report
                                new Thread() {
                                    public void run() {
                                        // Get receipt info
                                        Utils.log("Making request for receipt item info");
                                        final JSONObject item_info = checkBilling(transaction_values);

                                        // Check response
                                        Runnable processItemInfo = new Runnable() {
                                            public void run() {
                                                Utils.log("Processing result for receipt item info");

                                                // A network failure is reported as delayed delivery.
                                                // The transaction is not confirmed, and the order is
                                                // dropped from processedOrders so a later callback
                                                // can retry it.
                                                if (item_info == null) {
                                                    transaction_values.put("error", "Network error, purchase delivery may be delayed");
                                                    transaction_values.put("error_code", ERROR_NETWORK_DELAYED);
                                                    PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_FAIL.name(), transaction_values);
                                                    processedOrders.remove(obj.orderId);  // Remove order for any future sync session

                                                } else if (item_info.has("error")) {
                                                    trackBilling(2, transaction_values, obj.orderId, receipt);
                                                    transaction_values.put("error", item_info.optString("error", ""));
                                                    transaction_values.put("error_code", ERROR_INVALID_ITEM);
                                                    PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_FAIL.name(), transaction_values);

                                                    if (obj.notificationId != null && msg.arg1 == 0) {
                                                        BillingHelper.confirmTransaction(new String[]{obj.notificationId});
                                                    }
                                                } else {
                                                    // The server's item data is merged in before
                                                    // confirming and reporting, so the completion action
                                                    // carries it.
                                                    PSGNServerUtils.mergeValues(transaction_values, item_info);

                                                    if (obj.notificationId != null && msg.arg1 == 0) {
                                                        BillingHelper.confirmTransaction(new String[]{obj.notificationId});
                                                    }

                                                    sendResponse(msg, obj, transaction_values, receipt);
                                                }
                                            }
                                        };
                                        post(processItemInfo);
                                    }
                                }.start();

                                // Returning here keeps the sendResponse call below from also
                                // running, because the posted runnable makes that call itself.
                                return;
                            }
                        }

                        sendResponse(msg, obj, transaction_values, receipt);
                    } else {
                        Utils.log("Ignore duplicate callback for order " + obj.orderId);
                    }

                }
            }

            // The outcome is chosen in order: purchased gives status 1 and PSGN_PURCHASE_COMPLETE;
            // canceled gives status 2 and ERROR_CANCELED; anything else fails. Example: state not
            // canceled, arg1 = 1 and arg2 = 0 gives ERROR_NOT_SIGNED with no "service_error_code".
            private void sendResponse(Message msg, BillingSecurity.VerifiedPurchase obj, HashMap<String, Object> transaction_values, JSONObject receipt) {
                if (obj.isPurchased()) {
                    PSGNBilling.trackBilling(1, transaction_values, obj.orderId, receipt);
                    PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_COMPLETE.name(), transaction_values);

                } else {
                    // The purchase state is compared by ordinal with AndroidBillingConst's
                    // CANCELED constant, not by reference.
                    if (obj.purchaseState.ordinal() == AndroidBillingConst.PurchaseState.CANCELED.ordinal()) {
                        PSGNBilling.trackBilling(2, transaction_values, obj.orderId, receipt);
                        transaction_values.put("error", "Purchase canceled");
                        transaction_values.put("error_code", ERROR_CANCELED);
                        PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_CANCEL.name(), transaction_values);
                    } else {
                        PSGNBilling.trackBilling(2, transaction_values, obj.orderId, receipt);
                        transaction_values.put("error", msg.arg1 == 0 ? "Billing service returned failure" : "Receipt is not signed");
                        transaction_values.put("error_code", msg.arg1 == 0 ? ERROR_BILLING_SERVICE_FAILED : ERROR_NOT_SIGNED);

                        if (msg.arg2 != 0) {
                            transaction_values.put("service_error_code", msg.arg2);
                        }

                        PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_FAIL.name(), transaction_values);
                    }
                }
            }
        };

        // The handler is registered before any request is sent, so the store's callback finds it.
        BillingHelper.setCompletedHandler(mTransactionHandler);

        // The status 0 audit has already been sent before this check. A missing "item_key" then
        // fails with ERROR_MISSING_ITEM_KEY and no request is made.
        if (!values.containsKey("item_key")) {
            Utils.log("Item key not setup correctly");
            values.put("error", "Item key not setup correctly");
            values.put("error_code", ERROR_MISSING_ITEM_KEY);
            PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_FAIL.name(), values);
        } else {
            if (BillingHelper.isBillingSupported()) {
                Utils.log("Purchasing: " + values.get("item_key").toString());
                String item_key = values.get("item_key").toString();

                // Use a test item key when TEST_BILLING is set
                if (!PSGN.getProperties().isNull("TEST_BILLING")) {
                    item_key = "android.test." + PSGN.getProperties().optString("TEST_BILLING", "purchased");
                }

                // Use the requestPurchase variant with a developer payload when it is available
                Method newRequestPurchase = null;
                // Reflection checks whether BillingHelper has requestPurchase(Context, String,
                // String). When it does not, the two-argument call below sends the request with no
                // developer payload.
                try {
                    newRequestPurchase = BillingHelper.class.getMethod("requestPurchase", new Class[]{Context.class, String.class, String.class});
                } catch (Exception e) {}

                if (newRequestPurchase != null) {
                    // Send request after appending a string that will be needed for the transaction receipt on success
                    String payload = null;
                    // The payload carries the item id and, if present, the session, so the handler
                    // can match the receipt to lastPurchaseSession later. If building it fails,
                    // payload stays null and is still sent.
                    try {
                        JSONObject payloadJson = new JSONObject();
                        payloadJson.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, values.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID));

                        if (values.containsKey(PSGNConstServer.HASH_VALUES_SESSION_KEY)) {
                            payloadJson.put(PSGNConstServer.HASH_VALUES_SESSION_KEY, values.get(PSGNConstServer.HASH_VALUES_SESSION_KEY));
                        }

                        payload = payloadJson.toString();
                    } catch (JSONException e) {
                        if (PSGN.getProperties().has("GXDEBUG")) {
                            e.printStackTrace();
                        }
                    }

                    // Invoked with a null receiver because the method is static. Any exception,
                    // including one thrown inside requestPurchase, is reported as
                    // ERROR_INTERNAL_ERROR.
                    try {
                        newRequestPurchase.invoke(null, activity, item_key, payload);
                    } catch (Exception e) {
                        values.put("error", "Internal error");
                        values.put("error_code", ERROR_INTERNAL_ERROR);
                        PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_FAIL.name(), values);
                    }
                } else {
                    BillingHelper.requestPurchase(activity, item_key);
                }
            } else {
                Utils.log("I cant purchase");

                // Billing unsupported: a status 2 audit is sent, then the fail action with
                // ERROR_BILLING_UNAVAILABLE.
                trackBilling(2, values, "", new JSONObject());
                values.put("error", "Billing service unavailable");
                values.put("error_code", ERROR_BILLING_UNAVAILABLE);

                PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_FAIL.name(), values);
            }
        }
    }

    /**
     * Copies four receipt fields. org.json's put drops a key whose value is null, so a purchase
     * with no notificationId yields a receipt without that key. On an exception, the partly filled
     * object is still returned.
     */
    private static JSONObject androidReceiptToJSON(BillingSecurity.VerifiedPurchase purchase) {
        JSONObject response = new JSONObject();
        try {
            response.put("notificationId", purchase.notificationId);
            response.put("purchaseTime", purchase.purchaseTime);
            response.put("orderId", purchase.orderId);
            response.put("productId", purchase.productId);
        } catch (Exception e) {
            if (PSGN.getProperties().has("GXDEBUG")) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Returned so that callers can dismiss the dialog, or pass it to a purchase implementation
     * once the server check is done.
     */
    public static ProgressDialog showLoadingDialog(Activity activity) {
        return PSGNPurchaseDialog.showProgressDialog(activity, "", "Loading...", true, false, null);
    }
}
