/*
 * Checks the market's signed purchase data and turns it into VerifiedPurchase objects.
 * verifyPurchase checks the signature against the BILLING_PUBLIC_KEY property, uses up the reply's
 * nonce through BillingHelper.removeNonce, then parses each order and marks all of them with the
 * one signature result. Orders are returned even when the signature fails; isPurchased is the
 * check that needs both a verified signature and the PURCHASED state.
 */
package com.quabelia.psgn.android;

import android.util.Base64;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.Utils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the market's signed purchase data against the game's billing public key
 */
public class BillingSecurity {

    /**
     * One order from the market's purchase data
     */
    public static class VerifiedPurchase {
        public AndroidBillingConst.PurchaseState purchaseState;
        public String notificationId;
        public String productId;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;
        /**
         * One result for the whole reply, copied into each of its orders.
         */
        boolean verified;

        VerifiedPurchase(JSONObject order, boolean verified) throws Exception {
            // purchaseState is an index into PurchaseState: 0 gives PURCHASED and 2 REFUNDED,
            // while 3 throws and makes verifyPurchase drop the whole reply.
            this.purchaseState = AndroidBillingConst.PurchaseState.values()[order.getInt("purchaseState")];
            // notificationId and developerPayload become null when absent and orderId becomes "";
            // productId and purchaseTime are required, and a missing one throws.
            this.notificationId = order.optString("notificationId", null);
            this.productId = order.getString("productId");
            this.orderId = order.optString("orderId", "");
            this.purchaseTime = order.getLong("purchaseTime");
            this.developerPayload = order.optString("developerPayload", null);
            this.verified = verified;
        }

        /**
         * Purchased, and the market's signature verified
         */
        public boolean isPurchased() {
            return verified && purchaseState == AndroidBillingConst.PurchaseState.PURCHASED;
        }
    }

    /**
     * Reads the orders of the signed data, each marked with whether the signature verified
     * @return the orders, or null when the data does not answer one of our requests
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signed_data, String signature) {
        // With no key property the key is "", verify returns false, and every order is marked
        // unverified.
        boolean verified = verify(PSGN.getProperties().optString(PSGNConst.PROPERTY_BILLING_PUBLIC_KEY, ""), signed_data, signature);
        if (!verified) {
            Utils.log("Purchase data signature did not verify");
        }

        try {
            JSONObject data = new JSONObject(signed_data);
            // The nonce is used up before the orders are parsed, so a reply that then fails to
            // parse cannot be replayed. A reply with no nonce throws and returns null.
            if (!BillingHelper.removeNonce(data.getLong("nonce"))) {
                Utils.log("Unknown nonce in purchase data");
                return null;
            }

            ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
            JSONArray orders = data.optJSONArray("orders");
            // With no "orders" array the result is an empty list, not null. For example,
            // {"nonce":5,"orders":[{"purchaseState":0,"productId":"102","purchaseTime":1}]} with
            // nonce 5 known gives one PURCHASED order for item 102.
            for (int x = 0; orders != null && x < orders.length(); x++) {
                purchases.add(new VerifiedPurchase(orders.getJSONObject(x), verified));
            }
            return purchases;
        } catch (Exception e) {
            if (PSGN.getProperties().has("GXDEBUG")) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * SHA1withRSA check of the data against the base64 X.509 public key
     */
    private static boolean verify(String base64_public_key, String signed_data, String signature) {
        // A missing key or signature fails at once, without decoding anything.
        if (base64_public_key.length() == 0 || signature == null || signature.length() == 0) {
            return false;
        }

        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64_public_key, Base64.DEFAULT)));
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(key);
            // The data is checked as the UTF-8 bytes of the string as received; any decoding or
            // key error falls to the catch and returns false.
            check.update(signed_data.getBytes("UTF-8"));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            if (PSGN.getProperties().has("GXDEBUG")) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
