/*
 * Sends billing requests to the bound market service and turns the market's signed replies into
 * messages for the game. All state is static. setMarketService stores the service and context,
 * sendRequest stamps each request with its method and package name and records the response code,
 * and newNonce registers each nonce sent with a restore or purchase-information request. When
 * purchase data comes back, purchaseStateChanged has BillingSecurity check it, which uses up the
 * nonce, and posts one message per order to the completed handler.
 */
package com.quabelia.psgn.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.android.vending.billing.IMarketBillingService;
import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.Utils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Sends the game's billing requests to the market and hands each purchase it sends back to the completed handler
 */
public class BillingHelper {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The last order seen by purchaseStateChanged, whether or not its signature verified.
     */
    public static BillingSecurity.VerifiedPurchase latestPurchase;

    private static Handler completedHandler;
    private static IMarketBillingService marketService;
    private static Context serviceContext;
    /**
     * Nonces sent and not yet answered; verifyPurchase removes one per reply, so a repeated or
     * unknown reply is ignored.
     */
    private static HashSet<Long> knownNonces = new HashSet<Long>();
    /**
     * Code of the most recent request of any kind, not necessarily of the request a reply answers.
     */
    private static int lastResponseCode;

    static void setMarketService(IMarketBillingService service, Context context) {
        // Until this is called, every request returns RESULT_ERROR without being sent.
        marketService = service;
        serviceContext = context;
    }

    public static void setCompletedHandler(Handler handler) {
        completedHandler = handler;
    }

    public static boolean isBillingSupported() {
        // True only when the market answers RESULT_OK; with no bound service, billing counts as
        // unsupported.
        return sendRequest(serviceContext, AndroidBillingConst.CHECK_BILLING_SUPPORTED, new Bundle()) == AndroidBillingConst.RESULT_OK;
    }

    public static void requestPurchase(Context activity_context, String item_key) {
        requestPurchase(activity_context, item_key, null);
    }

    /**
     * With a null payload no DEVELOPER_PAYLOAD key is sent. The package name comes from
     * activity_context here and from the service context in the other requests.
     */
    public static void requestPurchase(Context activity_context, String item_key, String payload) {
        Bundle request = new Bundle();
        request.putString(AndroidBillingConst.BILLING_REQUEST_ITEM_ID, item_key);
        if (payload != null) {
            request.putString(AndroidBillingConst.BILLING_REQUEST_DEVELOPER_PAYLOAD, payload);
        }
        sendRequest(activity_context, AndroidBillingConst.REQUEST_PURCHASE, request);
    }

    public static void confirmTransaction(String[] notification_ids) {
        Bundle request = new Bundle();
        request.putStringArray(AndroidBillingConst.BILLING_REQUEST_NOTIFY_IDS, notification_ids);
        sendRequest(serviceContext, AndroidBillingConst.CONFIRM_NOTIFICATIONS, request);
    }

    public static void restoreTransactionInformation() {
        Bundle request = new Bundle();
        // The nonce comes back inside the market's signed data and must still be known then, or
        // the reply is dropped.
        request.putLong(AndroidBillingConst.BILLING_REQUEST_NONCE, newNonce());
        sendRequest(serviceContext, AndroidBillingConst.RESTORE_TRANSACTIONS, request);
    }

    /**
     * Asks the market for the purchase states of the notifications it sent
     */
    static void getPurchaseInformation(String[] notification_ids) {
        Bundle request = new Bundle();
        request.putLong(AndroidBillingConst.BILLING_REQUEST_NONCE, newNonce());
        request.putStringArray(AndroidBillingConst.BILLING_REQUEST_NOTIFY_IDS, notification_ids);
        sendRequest(serviceContext, AndroidBillingConst.GET_PURCHASE_INFORMATION, request);
    }

    /**
     * Verifies the purchase states the market sent and hands each purchase to the completed handler:
     * arg1 0 when its signature verified, arg2 the market's last response code
     */
    static void purchaseStateChanged(String signed_data, String signature) {
        ArrayList<BillingSecurity.VerifiedPurchase> purchases = BillingSecurity.verifyPurchase(signed_data, signature);
        // null means an unknown nonce or unreadable data, so no message is sent.
        if (purchases == null) {
            return;
        }

        for (BillingSecurity.VerifiedPurchase purchase : purchases) {
            Utils.log("Purchase state of " + purchase.productId + ": " + purchase.purchaseState);
            latestPurchase = purchase;
            if (completedHandler != null) {
                // Messages follow the order of the orders array; with no handler set, orders are
                // only logged and kept in latestPurchase.
                completedHandler.sendMessage(completedHandler.obtainMessage(0, purchase.verified ? 0 : 1, lastResponseCode, purchase));
            }
        }
    }

    static synchronized long newNonce() {
        // A random 64-bit value; the set is guarded by the class lock, which removeNonce shares.
        long nonce = RANDOM.nextLong();
        knownNonces.add(nonce);
        return nonce;
    }

    static synchronized boolean removeNonce(long nonce) {
        // True only the first time a given nonce is removed, so each nonce answers at most one
        // reply.
        return knownNonces.remove(nonce);
    }

    private static int sendRequest(Context context, String method, Bundle request) {
        int response_code = AndroidBillingConst.RESULT_ERROR;
        // Without a service nothing is sent and response_code stays RESULT_ERROR.
        if (marketService != null) {
            request.putString(AndroidBillingConst.BILLING_REQUEST_METHOD, method);
            request.putString(AndroidBillingConst.BILLING_REQUEST_PACKAGE_NAME, context.getPackageName());
            try {
                // A reply without RESPONSE_CODE also gives RESULT_ERROR.
                response_code = marketService.sendBillingRequest(request).getInt(AndroidBillingConst.BILLING_RESPONSE_RESPONSE_CODE, AndroidBillingConst.RESULT_ERROR);
            } catch (Exception e) {
                if (PSGN.getProperties().has("GXDEBUG")) {
                    e.printStackTrace();
                }
            }
        }
        Utils.log(method + " response code: " + response_code);
        // Recorded even on failure, so the next purchase message carries this code.
        lastResponseCode = response_code;
        return response_code;
    }
}
