/*
 * Singleton portal purchase bound to the UserService class in SINGTEL_PACKAGE. Every billing, PIN
 * and licence call goes through the shared PSGNPortalPurchase forwarding.
 */
package com.quabelia.psgn.server.singtel;

import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.server.purchase.PSGNPortalPurchase;

/** Purchases and licence checks through the Singtel game portal. */
public class SingtelPurchase extends PSGNPortalPurchase {

  private static SingtelPurchase instance = null;

  public static SingtelPurchase getInstance() {
    if (instance == null) {
      instance = new SingtelPurchase();
    }
    return instance;
  }

  public String getServiceClassName() {
    return PSGNConstServer.SINGTEL_PACKAGE + ".UserService";
  }
}
