/*
 * Names and codes of the market's billing protocol: the bind action and package, the broadcasts
 * and extras the market sends, the keys and method names put in each request bundle, and the
 * response codes BillingHelper compares against.
 */
package com.quabelia.psgn.android;

public class AndroidBillingConst {

    // State of an order in the market's signed purchase data
    public enum PurchaseState {
        /**
         * The order must stay as it is: BillingSecurity picks a state by index, so 0 is PURCHASED,
         * 1 CANCELED and 2 REFUNDED.
         */
        PURCHASED, CANCELED, REFUNDED
    }

    // The market's billing service
    public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    /**
     * The example runner binds this action together with this package name.
     */
    public static final String MARKET_PACKAGE = "com.android.vending";

    // Broadcasts the market sends back to the app
    public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
    public static final String INAPP_SIGNATURE = "inapp_signature";

    // Request bundle keys
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    /**
     * BillingHelper adds this and BILLING_REQUEST_METHOD to every request it sends.
     */
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
    public static final String BILLING_REQUEST_NONCE = "NONCE";
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";

    // Request methods
    public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
    public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
    public static final String GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
    public static final String CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
    public static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

    // Response codes
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Also what sendRequest reports when no service is bound, the call throws or the reply has no
     * code.
     */
    public static final int RESULT_ERROR = 6;
}
