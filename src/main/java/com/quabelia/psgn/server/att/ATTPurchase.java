/*
 * Singleton portal purchase whose service name is UserService inside ATT_PACKAGE. getPortalPackage
 * strips the class name back off to find the package to bind in.
 */
package com.quabelia.psgn.server.att;

import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.server.purchase.PSGNPortalPurchase;

/** Purchases and licence checks through the AT&T game portal. */
public class ATTPurchase extends PSGNPortalPurchase {

  private static ATTPurchase instance = null;

  public static ATTPurchase getInstance() {
    if (instance == null) {
      instance = new ATTPurchase();
    }
    return instance;
  }

  public String getServiceClassName() {
    return PSGNConstServer.ATT_PACKAGE + ".UserService";
  }
}
