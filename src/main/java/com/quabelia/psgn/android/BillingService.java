/*
 * Keeps the market's billing service bound for as long as this service lives, and passes the
 * market's broadcasts to BillingHelper. onCreate registers the receiver first and then binds. The
 * connection callbacks either give BillingHelper the market interface, with this service as its
 * context, or clear it with nulls. onDestroy undoes both steps in reverse order and clears
 * BillingHelper again.
 */
package com.quabelia.psgn.android;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;
import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.Utils;

/**
 * Keeps the connection to the market's billing service and hands what the market
 * sends back (notifications, signed purchase states) to BillingHelper
 */
public class BillingService extends Service implements ServiceConnection {

    /**
     * A notification broadcast carries only an id, so it is wrapped in a one-element array and
     * BillingHelper asks the market for the details. A state-change broadcast already carries the
     * signed data and its signature, which are passed on unchanged; any other action is ignored.
     */
    private final BroadcastReceiver marketReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (AndroidBillingConst.ACTION_NOTIFY.equals(intent.getAction())) {
                BillingHelper.getPurchaseInformation(new String[]{intent.getStringExtra(AndroidBillingConst.NOTIFICATION_ID)});
            } else if (AndroidBillingConst.ACTION_PURCHASE_STATE_CHANGED.equals(intent.getAction())) {
                BillingHelper.purchaseStateChanged(intent.getStringExtra(AndroidBillingConst.INAPP_SIGNED_DATA),
                        intent.getStringExtra(AndroidBillingConst.INAPP_SIGNATURE));
            }
        }
    };

    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(AndroidBillingConst.ACTION_NOTIFY);
        filter.addAction(AndroidBillingConst.ACTION_PURCHASE_STATE_CHANGED);
        registerReceiver(marketReceiver, filter);

        // A failed bind is only logged, with the stack trace only under GXDEBUG, and the receiver
        // stays registered.
        try {
            Intent market = new Intent(AndroidBillingConst.MARKET_BILLING_SERVICE_ACTION).setPackage(AndroidBillingConst.MARKET_PACKAGE);
            Utils.log("Binding market billing service: " + bindService(market, this, Context.BIND_AUTO_CREATE));
        } catch (Exception e) {
            if (PSGN.getProperties().has("GXDEBUG")) {
                e.printStackTrace();
            }
        }
    }

    public IBinder onBind(Intent intent) {
        // Only started, never bound
        return null;
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        Utils.log("Market billing service connected");
        BillingHelper.setMarketService(IMarketBillingService.Stub.asInterface(service), this);
    }

    public void onServiceDisconnected(ComponentName name) {
        Utils.log("Market billing service disconnected");
        BillingHelper.setMarketService(null, null);
    }

    public void onDestroy() {
        unregisterReceiver(marketReceiver);
        unbindService(this);
        // Cleared here as well because unbinding does not call onServiceDisconnected, so
        // BillingHelper would otherwise keep the old interface.
        BillingHelper.setMarketService(null, null);
        super.onDestroy();
    }
}
