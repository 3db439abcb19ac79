/*
 * Base for carrier portal purchases: a subclass names its portal's user service class, and this
 * class binds that service and forwards each billing, PIN and licence call to it. The forwarding
 * methods are only usable while mService holds the bound service, because each one casts mService
 * to IPortalUserService and calls it directly. RemoteExceptions go to the caller.
 */
package com.quabelia.psgn.server.purchase;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.quabelia.psgn.Utils;
import com.quabelia.psgn.stub.portal.IPortalUserService;

/**
 * A purchase through a carrier's game portal: every billing and licence call goes to the user
 * service of the portal app, bound by its service name inside the portal's package.
 */
public abstract class PSGNPortalPurchase extends PSGNPurchaseBase {

  /** The portal app's package: the service name without its class name. */
  protected String getPortalPackage() {
    // For example, the service name "x.portal.UserService" gives "x.portal".
    String service_name = getServiceClassName();
    return service_name.substring(0, service_name.lastIndexOf('.'));
  }

  /** Binds the user service as the base class does, naming the portal's package: a service Intent must be explicit. */
  @Override
  public boolean connect() {
    // A second connect while mService is held logs and returns false without binding again.
    if (mService != null) {
      Utils.log("Already connected?");
      return false;
    }
    // The action is the full service class name, and the package pins which app may answer it.
    Intent service_intent = new Intent(getServiceClassName()).setPackage(getPortalPackage());
    // Binds through the application context so the binding does not depend on any one activity. A
    // true result only means the bind started; the service itself arrives later through
    // mConnection.
    boolean success = getApplicationContext().bindService(service_intent, mConnection, Context.BIND_AUTO_CREATE);
    Utils.log(success ? "Connection success" : "Connection fail");
    return success;
  }

  protected IPortalUserService userService() {
    return (IPortalUserService) mService;
  }

  public String getData(String packageName, String secretKey, String sessionToken, String key)
          throws RemoteException {
    return userService().getData(packageName, secretKey, sessionToken, key);
  }

  public void registerApp(String packageName, String secretKey) throws RemoteException {
    userService().registerApp(packageName, secretKey);
  }

  public boolean doAction(String packageName, String secretKey, String sessionToken, String key)
          throws RemoteException {
    return userService().doAction(packageName, secretKey, sessionToken, key);
  }

  public boolean verifyPassword(String pin, String packageName, String secretKey)
          throws RemoteException {
    return userService().verifyPassword(pin, packageName, secretKey);
  }

  public boolean validateLicense(String packageName, String secretKey) throws RemoteException {
    return userService().validateLicense(packageName, secretKey);
  }

  public String getUser(String packageName, String secretKey) throws RemoteException {
    return userService().getUser(packageName, secretKey);
  }

  public String initiatePurchase(int itemId, String packageName, String secretKey)
          throws RemoteException {
    return userService().initiatePurchase(itemId, packageName, secretKey);
  }

  public String confirmPurchase(String confirmationCode, int itemId, String packageName,
                                String secretKey) throws RemoteException {
    return userService().confirmPurchase(confirmationCode, itemId, packageName, secretKey);
  }

  public int purchaseItem(String sessionToken, int itemId, String packageName, String secretKey)
          throws RemoteException {
    return userService().purchaseItem(sessionToken, itemId, packageName, secretKey);
  }

  /** The portal's user service behind the binder, or null when the binder carries none. */
  public IInterface binderAsUserService(IBinder service) {
    // queryLocalInterface returns the object only when it lives in this process and declares the
    // portal descriptor, and otherwise returns null.
    return service == null ? null : service.queryLocalInterface(IPortalUserService.DESCRIPTOR);
  }
}
