/*
 * Stand-in for the user-service interface of the carriers' game portal apps (the Verizon, AT&T,
 * Claro, Sprint and Singtel portals): the calls the SDK's portal purchase classes make on the
 * bound service, as the portal app publishes them.
 */
package com.quabelia.psgn.stub.portal;

import android.os.IInterface;
import android.os.RemoteException;

public interface IPortalUserService extends IInterface {

    /** The interface name the service's binder answers queryLocalInterface with. */
    String DESCRIPTOR = "com.quabelia.psgn.stub.portal.IPortalUserService";

    String getData(String packageName, String secretKey, String sessionToken, String key) throws RemoteException;

    void registerApp(String packageName, String secretKey) throws RemoteException;

    boolean doAction(String packageName, String secretKey, String sessionToken, String key) throws RemoteException;

    boolean verifyPassword(String pin, String packageName, String secretKey) throws RemoteException;

    boolean validateLicense(String packageName, String secretKey) throws RemoteException;

    String getUser(String packageName, String secretKey) throws RemoteException;

    String initiatePurchase(int itemId, String packageName, String secretKey) throws RemoteException;

    String confirmPurchase(String confirmationCode, int itemId, String packageName, String secretKey) throws RemoteException;

    int purchaseItem(String sessionToken, int itemId, String packageName, String secretKey) throws RemoteException;
}
