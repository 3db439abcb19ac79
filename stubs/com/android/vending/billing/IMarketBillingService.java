/*
 * Stand-in for the interface of Google Play's in-app billing service (the market app's
 * com.android.vending.billing.IMarketBillingService): a request Bundle in, a response Bundle
 * out. Stub is the binder side that a billing service implements; asInterface turns the binder
 * handed to onServiceConnected back into the interface. Implemented by
 * com.quabelia.psgn.stub.MarketBillingStandIn.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    abstract class Stub extends Binder implements IMarketBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMarketBillingService asInterface(IBinder binder) {
            // A binder from another process gives null here, because only the local interface is
            // looked up; AIDL-generated stubs wrap such a binder in a proxy.
            return binder == null ? null : (IMarketBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
