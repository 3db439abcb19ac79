/*
 * Stand-in for the user service of the carriers' game portal apps (Verizon, AT&T, Claro, Sprint,
 * Singtel), the billing and licence service the SDK binds by "<portal package>.UserService".
 * Tests and the example's runner hand it to bindService as a device with the portal app would.
 * It answers as a portal whose user has set up nothing: validateLicense always refuses, and every
 * purchase is unbillable until the host's own call setPaid(purchase key) makes purchases go
 * through the Purchase Key, the confirmation and a transaction id.
 */
package com.quabelia.psgn.stub.portal;

import android.os.Binder;
import android.os.IBinder;

import com.quabelia.psgn.server.purchase.PSGNPurchaseBase;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Only callers in the same process reach these methods, through queryLocalInterface(DESCRIPTOR),
 * which answers this object because of attachInterface. Unlike a service published by the portal
 * app, which runs in that app's own process and is reached through transact, this class does not
 * override onTransact. Binder's default onTransact does not dispatch method calls sent through
 * transact to any of these methods.
 */
public class PortalUserService extends Binder implements IPortalUserService {

    private String user = "";
    /** The user's Purchase Key; null while the user cannot be billed. */
    private String purchase_key;
    /** Packages whose Purchase Key was verified since their last confirmed purchase. */
    private final Set<String> verified = new HashSet<String>();
    private final Map<String, String> apps = new HashMap<String, String>();
    /** Purchase sessions by token: item_id, package and, once confirmed, transaction_id. */
    private final Map<String, Map<String, String>> sessions = new HashMap<String, Map<String, String>>();
    private int transactions = 0;

    public PortalUserService() {
        attachInterface(this, DESCRIPTOR);
    }

    public IBinder asBinder() {
        return this;
    }

    /** Signs a user into the portal: getUser answers its guid. */
    public synchronized void setUser(String guid) {
        user = guid;
    }

    /** The user sets up billing with this Purchase Key: purchases ask for it, then go through. */
    public synchronized void setPaid(String purchase_key) {
        this.purchase_key = purchase_key;
    }

    public synchronized String getData(String packageName, String secretKey, String sessionToken, String key) {
        Map<String, String> session = sessions.get(sessionToken);
        return session == null ? null : session.get(key);
    }

    public synchronized void registerApp(String packageName, String secretKey) {
        apps.put(packageName, secretKey);
    }

    /** "cancel" ends an open purchase session; other actions are unknown to the portal. */
    public synchronized boolean doAction(String packageName, String secretKey, String sessionToken, String key) {
        Map<String, String> session = sessions.get(sessionToken);
        if (!"cancel".equals(key) || session == null || session.containsKey("transaction_id")) return false;
        sessions.remove(sessionToken);
        return true;
    }

    public synchronized boolean verifyPassword(String pin, String packageName, String secretKey) {
        boolean valid = purchase_key != null && purchase_key.equals(pin);
        if (valid) verified.add(packageName);
        return valid;
    }

    public boolean validateLicense(String packageName, String secretKey) {
        return false;
    }

    public synchronized String getUser(String packageName, String secretKey) {
        return user;
    }

    public synchronized String initiatePurchase(int itemId, String packageName, String secretKey) {
        String token = UUID.randomUUID().toString();
        Map<String, String> session = new HashMap<String, String>();
        session.put("item_id", String.valueOf(itemId));
        session.put("package", packageName);
        sessions.put(token, session);
        return token;
    }

    public synchronized int purchaseItem(String sessionToken, int itemId, String packageName, String secretKey) {
        Map<String, String> session = sessions.get(sessionToken);
        if (session == null || !session.get("item_id").equals(String.valueOf(itemId))) return PSGNPurchaseBase.STATUS_INVALID_SESSION;
        if (session.containsKey("transaction_id")) return PSGNPurchaseBase.STATUS_ALREADY_PURCHASED;
        if (purchase_key == null) return PSGNPurchaseBase.STATUS_UNBILLABLE;
        return verified.contains(packageName) ? PSGNPurchaseBase.STATUS_CONFIRM_PURCHASE : PSGNPurchaseBase.STATUS_PASSWORD_REQ;
    }

    /**
     * The code is sha1(session token + player guid). With a signed-in user (the guid the SDK took
     * from getUser) the code must be that of a session issued here; without one, the session
     * issued for the item is taken.
     */
    public synchronized String confirmPurchase(String confirmationCode, int itemId, String packageName, String secretKey) {
        if (purchase_key == null || !verified.contains(packageName)) return "ERROR: purchase not authorised";
        for (Map.Entry<String, Map<String, String>> entry : sessions.entrySet()) {
            Map<String, String> session = entry.getValue();
            if (session.containsKey("transaction_id") || !session.get("item_id").equals(String.valueOf(itemId))
                    || !session.get("package").equals(packageName)) continue;
            if (!user.isEmpty() && !sha1(entry.getKey() + user).equals(confirmationCode)) continue;
            String transaction_id = "TX-" + (++transactions);
            session.put("transaction_id", transaction_id);
            verified.remove(packageName);
            return transaction_id;
        }
        return "ERROR: no purchase session matches the confirmation";
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
