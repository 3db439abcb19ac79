/*
 * Singleton portal purchase bound to the UserService class in VERIZON_PACKAGE. Connecting and all
 * forwarded calls come from PSGNPortalPurchase.
 */
package com.quabelia.psgn.server.verizon;

import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.server.purchase.PSGNPortalPurchase;

/** Purchases and licence checks through the Verizon game portal. */
public class VZWPurchase extends PSGNPortalPurchase {

  private static VZWPurchase instance = null;

  public static VZWPurchase getInstance() {
    if (instance == null) {
      instance = new VZWPurchase();
    }
    return instance;
  }

  public String getServiceClassName() {
    return PSGNConstServer.VERIZON_PACKAGE + ".UserService";
  }
}
