/*
 * Singleton portal purchase bound to the UserService class in SPRINT_PACKAGE. Connecting and all
 * forwarded calls come from PSGNPortalPurchase.
 */
package com.quabelia.psgn.server.sprint;

import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.server.purchase.PSGNPortalPurchase;

/** Purchases and licence checks through the Sprint game portal. */
public class SprintPurchase extends PSGNPortalPurchase {

  private static SprintPurchase instance = null;

  public static SprintPurchase getInstance() {
    if (instance == null) {
      instance = new SprintPurchase();
    }
    return instance;
  }

  public String getServiceClassName() {
    return PSGNConstServer.SPRINT_PACKAGE + ".UserService";
  }
}
