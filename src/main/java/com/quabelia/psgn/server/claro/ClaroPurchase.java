/*
 * Singleton portal purchase bound to the UserService class inside CLARO_PACKAGE. All of its
 * billing and licence calls are inherited from PSGNPortalPurchase.
 */
package com.quabelia.psgn.server.claro;

import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.server.purchase.PSGNPortalPurchase;

/** Purchases and licence checks through the Claro game portal. */
public class ClaroPurchase extends PSGNPortalPurchase {

  private static ClaroPurchase instance = null;

  public static ClaroPurchase getInstance() {
    if (instance == null) {
      instance = new ClaroPurchase();
    }
    return instance;
  }

  public String getServiceClassName() {
    return PSGNConstServer.CLARO_PACKAGE + ".UserService";
  }
}
