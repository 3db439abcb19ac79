/*
 * Stand-in for Google Play's in-app billing service (the market app's billing service that
 * com.quabelia.psgn.android.BillingService binds). Handed to bindService as a device would, with
 * shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(...). It answers
 * unpaid: billing is supported, each purchase comes back CANCELED, nothing is owned. Like the
 * market it answers a purchase with an IN_APP_NOTIFY broadcast, and GET_PURCHASE_INFORMATION and
 * RESTORE_TRANSACTIONS with a PURCHASE_STATE_CHANGED broadcast carrying the signed JSON orders
 * (with the request's nonce and developer payload) and their signature. Only a test's own call
 * (answerPurchased, own) makes it answer PURCHASED or own an item, signed with the key pair the
 * test hands it (no key pair: sent unsigned); setBillingUnavailable makes it refuse every request.
 */
package com.quabelia.psgn.stub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;
import com.quabelia.psgn.android.AndroidBillingConst;

import java.security.KeyPair;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketBillingStandIn extends IMarketBillingService.Stub {

    private final Context context;
    /** Orders by notification id, until the app confirms them. */
    private final Map<String, JSONObject> pending = new LinkedHashMap<String, JSONObject>();
    private final List<JSONObject> owned = new ArrayList<JSONObject>();
    private boolean paid;
    private boolean unavailable;
    private KeyPair key_pair;
    private int orders;

    public MarketBillingStandIn(Context context) {
        this.context = context;
    }

    /** Later purchases answer PURCHASED and are owned, signed with key_pair (null: unsigned). */
    public synchronized void answerPurchased(KeyPair key_pair) {
        this.paid = true;
        this.key_pair = key_pair;
    }

    /** The item is owned and resent on restore, signed with key_pair (null: unsigned). */
    public synchronized void own(String product_id, KeyPair key_pair) throws Exception {
        this.key_pair = key_pair;
        owned.add(order(product_id, AndroidBillingConst.PurchaseState.PURCHASED, null, context.getPackageName()));
    }

    public synchronized void setBillingUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    public synchronized Bundle sendBillingRequest(Bundle request) {
        int code = unavailable ? AndroidBillingConst.RESULT_BILLING_UNAVAILABLE : AndroidBillingConst.RESULT_OK;
        if (code == AndroidBillingConst.RESULT_OK) {
            try {
                answer(request.getString(AndroidBillingConst.BILLING_REQUEST_METHOD), request);
            } catch (Exception e) {
                code = AndroidBillingConst.RESULT_ERROR;
            }
        }
        Bundle response = new Bundle();
        // Only the response code is returned. Unlike the market, a purchase gets no
        // PURCHASE_INTENT or REQUEST_ID, so no checkout screen opens, and IN_APP_NOTIFY is
        // broadcast before this returns.
        response.putInt(AndroidBillingConst.BILLING_RESPONSE_RESPONSE_CODE, code);
        return response;
    }

    private void answer(String method, Bundle request) throws Exception {
        String package_name = request.getString(AndroidBillingConst.BILLING_REQUEST_PACKAGE_NAME);
        if (AndroidBillingConst.REQUEST_PURCHASE.equals(method)) {
            JSONObject order = order(request.getString(AndroidBillingConst.BILLING_REQUEST_ITEM_ID),
                    paid ? AndroidBillingConst.PurchaseState.PURCHASED : AndroidBillingConst.PurchaseState.CANCELED,
                    request.getString(AndroidBillingConst.BILLING_REQUEST_DEVELOPER_PAYLOAD), package_name);
            pending.put(order.getString("notificationId"), order);
            if (paid) owned.add(order);
            context.sendBroadcast(new Intent(AndroidBillingConst.ACTION_NOTIFY).setPackage(package_name)
                    .putExtra(AndroidBillingConst.NOTIFICATION_ID, order.getString("notificationId")));
        } else if (AndroidBillingConst.GET_PURCHASE_INFORMATION.equals(method)) {
            JSONArray states = new JSONArray();
            for (String id : request.getStringArray(AndroidBillingConst.BILLING_REQUEST_NOTIFY_IDS)) {
                if (pending.containsKey(id)) states.put(pending.get(id));
            }
            sendStates(package_name, request.getLong(AndroidBillingConst.BILLING_REQUEST_NONCE), states);
        } else if (AndroidBillingConst.CONFIRM_NOTIFICATIONS.equals(method)) {
            for (String id : request.getStringArray(AndroidBillingConst.BILLING_REQUEST_NOTIFY_IDS)) {
                pending.remove(id);
            }
        } else if (AndroidBillingConst.RESTORE_TRANSACTIONS.equals(method)) {
            sendStates(package_name, request.getLong(AndroidBillingConst.BILLING_REQUEST_NONCE), new JSONArray(owned));
        }
    }

    private JSONObject order(String product_id, AndroidBillingConst.PurchaseState state, String payload, String package_name) throws Exception {
        int n = ++orders;
        return new JSONObject().put("notificationId", "notify-" + n).put("orderId", "order-" + n)
                .put("packageName", package_name).put("productId", product_id)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", state.ordinal())
                .putOpt("developerPayload", payload);
    }

    /** PURCHASE_STATE_CHANGED with the signed orders, as the market sends it. */
    private void sendStates(String package_name, long nonce, JSONArray states) throws Exception {
        String signed_data = new JSONObject().put("nonce", nonce).put("orders", states).toString();
        String signature = "";
        if (key_pair != null) {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key_pair.getPrivate());
            signer.update(signed_data.getBytes("UTF-8"));
            signature = Base64.getEncoder().encodeToString(signer.sign());
        }
        context.sendBroadcast(new Intent(AndroidBillingConst.ACTION_PURCHASE_STATE_CHANGED).setPackage(package_name)
                .putExtra(AndroidBillingConst.INAPP_SIGNED_DATA, signed_data)
                .putExtra(AndroidBillingConst.INAPP_SIGNATURE, signature));
    }
}
