/*
 * Runs in-app purchases and license checks against a bound remote billing service, with subclasses
 * supplying the actual service calls. A purchase first fetches the product JSON over HTTP, then
 * binds the service and gets a session token. It then branches on the returned status to show a
 * PIN-entry or confirmation dialog, and confirming sends a hash of the token and player GUID and
 * reports a transaction id. State for the one in-flight purchase lives in fields shared by worker
 * threads, the UI thread and the service callback, and clearPurchase resets it. A TEST_BILLING
 * property replaces the service with a scripted sequence of statuses.
 */
package com.quabelia.psgn.server.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.widget.Toast;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNHandler;
import com.quabelia.psgn.Utils;
import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.server.PSGNPlayer;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Subclasses bind to a specific billing service and implement the abstract remote calls; this
 * class owns the flow, the dialogs and the retry-after-connect logic.
 */
public abstract class PSGNPurchaseBase {

  /**
   * Status codes returned by the abstract purchaseItem call and switched on after it;
   * STATUS_PURCHASED is only read by the test script.
   */
  public static final int STATUS_PURCHASED = 1;
  public static final int STATUS_CONFIRM_PURCHASE = 2;
  public static final int STATUS_PASSWORD_SETUP = 3;
  public static final int STATUS_PASSWORD_REQ = 4;
  public static final int STATUS_INVALID_PASSWORD = 5;
  public static final int STATUS_INVALID_ITEM = 6;
  public static final int STATUS_UNBILLABLE = 7;
  public static final int STATUS_ALREADY_PURCHASED = 10;
  public static int STATUS_INVALID_SESSION = 8;
  public static int STATUS_INVALID_APP = 9;

  // Current purchase holder vars
  protected JSONObject product = null;
  protected Activity currentActivity;
  protected Context applicationContext;
  protected int itemId;
  protected String sessionToken;
  protected String packageName;
  protected String secretKey;
  /**
   * The dialog currently on screen, if any; removeDialog dismisses it and nulls the reference, and
   * each new dialog replaces it.
   */
  protected PSGNPurchaseDialog purchaseDialog;
  protected PSGNHandler purchaseHandler;
  protected Dialog loadingDialog;
  protected boolean testMode = false;
  /**
   * 0 means no test script has been chosen yet; clearPurchase resets it to 0 so the next test flow
   * starts over.
   */
  protected int testResponse = 0;
  /**
   * Null until onServiceConnected stores the bound interface; the flows use null here to decide
   * whether to bind first.
   */
  protected IInterface mService = null;
  /**
   * Tells the connection callback which flow to resume after binding: the license check when true,
   * otherwise a purchase if an item id is set.
   */
  protected boolean licenseCheck = false;
  /**
   * Result map handed to the purchase handler; the flows add "error", "canceled" or
   * "transaction_id" to this same instance.
   */
  protected HashMap<String, Object> values = new HashMap<String, Object>();

  public PSGNPurchaseBase() {
    // The secret key defaults to an empty string when the property is absent; the package name
    // comes from the player singleton.
    setSecretKey(PSGN.getProperties().optString(PSGNConst.PROPERTY_SECRET_KEY, ""));
    setPackageName(PSGNPlayer.getInstance().getPackageName());
  }

  public abstract String getServiceClassName();

  /**
   * Binds with an intent built from the subclass's service name. True only means the bind was
   * accepted; mService stays null until onServiceConnected runs. When already connected it returns
   * false without binding.
   */
  public boolean connect() {
    boolean result = false;
    Utils.log("calling Connect");
    // just make sure we are not already connected!!!
    if (mService == null) {
      boolean success =
              getApplicationContext().bindService(new Intent(getServiceClassName()), mConnection,
                      Context.BIND_AUTO_CREATE);
      if (success) {
        Utils.log("Connection success");
        result = true;
      } else {
        Utils.log("Connection fail");
      }
    } else {
      Utils.log("Already connected?");
    }
    return result;
  }


  /**
   * purchaseItem makes blocking network and service calls, so a call from the main thread is moved
   * to a new thread; other threads run it inline.
   */
  public void threadSafePurchase(final int itemId) {
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      Thread t = new Thread(new Runnable() {
        public void run() {
          purchaseItem(itemId);
        }
      });
      t.start();
    } else {
      purchaseItem(itemId);
    }
  }

  public void threadSafeCheckLicense() {
    // Clearing the item id and setting the license flag makes onServiceConnected call back into
    // this method if binding is needed.
    setItemId(0);
    setLicenseCheck(true);
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      Thread t = new Thread(new Runnable() {
        public void run() {
          checkLicense();
        }
      });
      t.start();
    } else {
      checkLicense();
    }
  }

  public void checkLicense() {
    // Check if we are in test mode
    if (PSGN.getProperties().has("TEST_BILLING")) {
      Utils.log("Test Billing Mode");
      testMode = true;
    } else {
      testMode = false;
    }

    if (!testMode) {
      // Check: if connected already
      try {
        if (mService == null) {
          // After a successful bind nothing more happens here; the connection callback re-enters
          // through threadSafeCheckLicense.
          if (connect() == false) {
            sendFail(getValues());
            clearPurchase(true);
          }
        } else {
          // The license is validated only while no purchase session token is held.
          if (getSessionToken() == null) {
            boolean valid = validateLicense(getPackageName(), getSecretKey());
            if (valid) {
              Utils.log("LICENSE: VALID");
              sendComplete(getValues());
              clearPurchase(true);
            } else {
              Utils.log("LICENSE: INVALID");
              sendFail(getValues());
              clearPurchase(true);
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        sendFail(getValues());
        clearPurchase(true);
      }
    } else {
      // SUCCESS EVERYTIME
      Utils.log("LICENSE: TEST MODE");
      sendComplete(getValues());
    }
  }

  public void purchaseItem(int itemId) {
    // Clearing the license flag makes the connection callback resume this purchase instead of a
    // license check.
    setLicenseCheck(false);

    // Check if we are in test mode
    if (PSGN.getProperties().has("TEST_BILLING")) {
      Utils.log("Test Billing Mode");
      testMode = true;
      // The script start is chosen once per flow: a value of "purchased" (any case) starts at the
      // PIN request, and any other value returns unbillable.
      if (testResponse == 0) {
        // Look to see if were testing the purchase key code or the always purchase code
        if (PSGN.getProperties().optString("TEST_BILLING", "").equalsIgnoreCase("purchased")) {
          testResponse = STATUS_PASSWORD_REQ;
        } else {
          testResponse = STATUS_UNBILLABLE;
        }
      }

    } else {
      testMode = false;
    }

    // This is a new purchase so clear old data:
    if (itemId != getItemId()) {
      clearPurchase(false);
    }

    setItemId(itemId);

    // First pass: loadItemRemote fetches the product on its own thread and calls back through
    // threadSafePurchase once it is stored.
    if (getProduct() == null) {
      // We do not have the product so we should get it first
      loadItemRemote(itemId);
    } else {
      int response;

      if (!testMode) {
        // Check: if connected already
        try {
          if (mService == null) {
            if (connect() == false) {
              sendFail(getValues());
              clearPurchase(true);
            }
            // Returns after binding because onServiceConnected calls threadSafePurchase again with
            // the stored item id.
            return;
          }
          // Get a session token for the item we are trying to purchase
          if (getSessionToken() == null) {
            String token = initiatePurchase(getItemId(), getPackageName(), getSecretKey());
            if (token != null) {
              setSessionToken(token);
            }
          }

        } catch (Exception e) {
          e.printStackTrace();
          sendFail(getValues());
          clearPurchase(true);
          return;
        }
        try {
          // Initiate the purchase of the item
          Utils.log("Starting Purchase");
          response = purchaseItem(getSessionToken(), getItemId(), packageName, secretKey);
        } catch (Exception e) {
          e.printStackTrace();
          sendFail(getValues());
          clearPurchase(true);
          return;
        }
      } else {
        setSessionToken("testSession");
        response = testResponse;

        // Advances the script for the next re-entry. For "purchased": PASSWORD_REQ shows the PIN
        // dialog, the next call returns CONFIRM_PURCHASE, and testResponse becomes PURCHASED,
        // which submitConfirmedPurchase treats as success. UNBILLABLE never advances and ends in
        // the default failure branch.
        switch (testResponse) {
          case STATUS_CONFIRM_PURCHASE:
            this.testResponse = STATUS_PURCHASED;
            break;
          case STATUS_PASSWORD_REQ:
            this.testResponse = STATUS_CONFIRM_PURCHASE;
            break;
        }

      }

      Utils.log("PURCHASE RESPONSE: " + response);

      // The branches create or dismiss dialogs, so they are posted to the UI thread; this requires
      // a current activity to be set.
      getCurrentActivity().runOnUiThread(new Runnable() {
        public void run() {
          // STATUS_CONFIRM_PURCHASE and STATUS_PASSWORD_REQ keep the flow open by showing a
          // dialog; every other status reports failure and tears the flow down.
          switch (response) {
            case STATUS_CONFIRM_PURCHASE:
              threadSafeConfirmPurchase();
              break;
            case STATUS_PASSWORD_SETUP:
              removeDialog();
              getValues().put("error", "You must setup your Purchase Key in the " +
                      getPortalName(PSGN.getPlatform()));
              sendFail(getValues());
              clearPurchase(true);
              break;
            case STATUS_PASSWORD_REQ:
              threadSafeEnterPin(null);
              break;
            case STATUS_ALREADY_PURCHASED:
              removeDialog();
              getValues().put("error", "You have already purchased this item");
              sendFail(getValues());
              clearPurchase(true);
              break;
            default:
              removeDialog();
              sendFail(getValues());
              clearPurchase(true);
              break;
          }

        }
      });
    }
  }

  /**
   * Used only to name where the user must set up a Purchase Key in the error message.
   */
  protected String getPortalName(String platform) {
    if (platform != null && platform.equals(PSGNConstServer.SINGTEL_PLATFORM)) {
      return "WePlay";
    } else {
      return "Games Portal";
    }
  }

  /**
   * Needs a purchase handler; clearPurchase(true) nulls it, so a handler must be set again before
   * each new flow.
   */
  private void sendFail(HashMap<String, Object> values) {
    removeLoadingDialog();
    purchaseHandler.onFail(values);
  }

  private void sendComplete(HashMap<String, Object> values) {
    removeLoadingDialog();
    purchaseHandler.onComplete(values);
  }

  protected void submitConfirmedPurchase() {
    Thread confirmThread = new Thread(new Runnable() {
      // The confirmation code is the SHA-1 of the session token followed by the player GUID; it
      // runs on a new thread because the service call blocks.
      public void run() {
        // Pass the session token and the guid to the purchase
        String confirmationCode =
                Utils.sha1(getSessionToken() + PSGNPlayer.getInstance().getGUID());
        Utils.log("GUID: " + PSGNPlayer.getInstance().getGUID());

        String transactionKey = null;
        // Test mode succeeds only once the script has reached STATUS_PURCHASED.
        if (testMode && testResponse == STATUS_PURCHASED) {
          transactionKey = "TestTransaction";
        } else {
          // Any exception from the service leaves transactionKey null, which the check below
          // treats as a failed purchase.
          try {
            transactionKey =
                    confirmPurchase(confirmationCode, getItemId(), getPackageName(), getSecretKey());
          } catch (Exception e) {
          }
        }
        HashMap<String, Object> values;
        // A null, empty or "ERROR"-containing key counts as failure, and that key itself is stored
        // under "error".
        if (transactionKey == null || transactionKey.equalsIgnoreCase("") ||
                transactionKey.contains("ERROR")) {
          // Failed purchase
          values = getValues();
          values.put("error", transactionKey);
          sendFail(values);
          clearPurchase(true);

        } else {
          // Successful purchase
          values = getValues();
          values.put("transaction_id", transactionKey);
          sendComplete(values);
          clearPurchase(true);
        }

      }
    });
    confirmThread.start();
  }

  /**
   * Any exception from the service returns false, which the caller handles like a wrong PIN.
   */
  protected boolean validatePin(String pin) {
    try {
      return verifyPassword(pin, getPackageName(), getSecretKey());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * The confirm button closes the dialog and then submits the confirmation on a background thread.
   */
  protected View.OnClickListener confirmPurchase = new View.OnClickListener() {

    public void onClick(View v) {
      removeDialog();
      submitConfirmedPurchase();
    }
  };

  protected View.OnClickListener enterPinListener = new View.OnClickListener() {

    public void onClick(View v) {

      // The value is read before removeDialog drops the dialog reference.
      final String pin = getPurchaseDialog().getPinDialogValue();
      removeDialog();

      // Accepts exactly four characters, unless every character is a letter; anything else
      // re-opens the PIN dialog with an error.
      if ((pin.length() >= 4 && pin.length() <= 4) && !Pattern.matches("[a-zA-Z]+", pin)) {
        // Test mode skips validation and re-enters purchaseItem directly, which advances the
        // script to the confirm step without service calls.
        if (testMode) {
          purchaseItem(getItemId());
        } else {
          threadSafeValidatePin(pin);
        }
      } else {
        threadSafeEnterPin("Purchase Key must be 4 numbers");
      }
    }
  };

  /**
   * Dialogs are created only on the UI thread, so calls from other threads are posted there.
   */
  protected void threadSafeEnterPin(final String errorMessage) {
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      enterPin(errorMessage);
    } else {
      getCurrentActivity().runOnUiThread(new Runnable() {
        public void run() {
          enterPin(errorMessage);
        }
      });
    }

  }

  /**
   * Requires the product to be loaded, since the title comes from its "name" field.
   */
  protected void enterPin(String errorMessage) {
    setPurchaseDialog(new PSGNPurchaseDialog(getCurrentActivity(), PSGNPurchaseDialog.ENTER_PIN,
            enterPinListener, cancelListener));
    getPurchaseDialog().setTitleText(getProduct().optString("name"));
    getPurchaseDialog().setProductText("To continue enter your Purchase Key:");
    getPurchaseDialog().setErrorMessage(errorMessage);
    getPurchaseDialog().build();
    getPurchaseDialog().show();
  }

  protected void threadSafeConfirmPurchase() {
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      confirmPurchase();
    } else {
      getCurrentActivity().runOnUiThread(new Runnable() {
        public void run() {
          confirmPurchase();
        }
      });
    }
  }

  /**
   * Synchronous user lookup that returns an empty string if binding or the call fails. Clearing
   * the item id and license flag keeps the connection callback from starting another flow. It
   * polls once a second until the callback sets mService. That callback arrives on the main
   * thread, so this method must be called from another thread.
   */
  public String getUserGuid() {
    setItemId(0);
    setLicenseCheck(false);

    String result = "";
    try {
      if (mService == null) {
        if (connect() == false) {
          Utils.log("Failed Connection");
          return result;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return result;
    }

    try {
      Utils.log("Starting ID");
      while (mService == null) {
        try {
          Thread.sleep(1000);
        } catch (Exception e) {
        }
      }
      Utils.log("MService is connected");
      result = getUser(packageName, secretKey);

    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  /**
   * Fields missing from the product JSON show as empty text because optString defaults to "".
   */
  protected void confirmPurchase() {
    setPurchaseDialog(new PSGNPurchaseDialog(getCurrentActivity(), PSGNPurchaseDialog.PURCHASE,
            confirmPurchase, cancelListener));

    getPurchaseDialog().setTitleText(getProduct().optString("name"));
    getPurchaseDialog().setPriceText(getProduct().optString("price_text"));
    getPurchaseDialog().setProductText(getProduct().optString("product_text"));
    getPurchaseDialog().setIconURL(getProduct().optString("icon"));
    getPurchaseDialog().build();
    getPurchaseDialog().show();
  }

  /**
   * Runs on its own thread. For item 42 the query fragment is "&item_id=42", passed to
   * appendVariables together with the item endpoint and fetched with curl.
   */
  protected void loadItemRemote(int itemId) {
    Thread itemThread = new Thread(new Runnable() {
      public void run() {
        String params = "";
        params = params + "&item_id=" + itemId;

        HashMap<String, Object> values = getValues();

        try {
          String item_json =
                  Utils.curl(PSGNPlayer.getInstance().appendVariables(
                          PSGNConstServer.DVS_HOST + PSGNConstServer.GET_ITEM, params));

          JSONObject obj = new JSONObject(item_json);

          // The server signals failure with an "error" key and gives its text under
          // "errorMessage".
          if (obj.has("error")) {
            Utils.log("Error Message: " + obj.optString("errorMessage"));
            values.put("error", obj.optString("errorMessage"));
            sendFail(getValues());
          } else {
            // The stored product makes the next purchaseItem pass skip this fetch;
            // threadSafePurchase, posted to the UI thread, then moves that pass onto a worker
            // thread.
            setProduct(obj);

            getCurrentActivity().runOnUiThread(new Runnable() {
              public void run() {
                threadSafePurchase(itemId);
              }
            });

          }
        } catch (Exception e) {
          e.printStackTrace();
          sendFail(getValues());
        }
      }
    });
    itemThread.start();

  }


  /**
   * The "canceled" key makes purchaseFailed report a cancel action instead of showing the failure
   * dialog.
   */
  protected View.OnClickListener cancelListener = new View.OnClickListener() {

    public void onClick(View v) {
      removeDialog();
      getValues().put("canceled", true);
      sendFail(getValues());
      clearPurchase(true);
    }
  };

  /**
   * Off the main thread, the dismissal is posted, so it can happen after this method returns.
   */
  protected void removeDialog() {
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      if (getPurchaseDialog() != null) {
        getPurchaseDialog().dismiss();
        setPurchaseDialog(null);
      }
    } else {
      getCurrentActivity().runOnUiThread(new Runnable() {
        public void run() {
          if (getPurchaseDialog() != null) {
            getPurchaseDialog().dismiss();
            setPurchaseDialog(null);
          }
        }
      });
    }
  }

  /**
   * With closeConnection true the flow fully ends: the handler is dropped, the service is unbound
   * and mService is nulled so the next call binds again. With false only the item-specific state
   * is reset.
   */
  protected void clearPurchase(boolean closeConnection) {
    Utils.log("Clearing purchase " + closeConnection);
    setItemId(0);
    setProduct(null);
    setSessionToken(null);
    setLicenseCheck(false);
    testResponse = 0;// Reset for test mode

    if (closeConnection) {
      setPurchaseHandler(null);
      if (mConnection != null) {
        // Unbinding can throw when the service is not bound; the exception is logged and ignored
        // so cleanup still finishes.
        try {
          getApplicationContext().unbindService(mConnection);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      mService = null;
    }
  }


  /**
   * PIN validation is a blocking service call, so it runs off the main thread. A valid PIN resumes
   * the purchase with the stored item id, and an invalid one re-shows the PIN dialog.
   */
  protected void threadSafeValidatePin(final String pin) {
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      Utils.log("Im in the main thread in purchase!");
      Thread t = new Thread(new Runnable() {
        public void run() {
          if (!validatePin(pin)) {
            threadSafeEnterPin("Invalid Purchase Key");//Thread sensitive
          } else {
            threadSafePurchase(getItemId());
          }
        }
      });
      t.start();
    } else {
      if (!validatePin(pin)) {
        threadSafeEnterPin("Invalid Purchase Key");//Thread sensitive
      } else {
        threadSafePurchase(getItemId());
      }
    }
  }

  public void threadSafeAlert(final String message) {
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      alert(message);
    } else {
      getCurrentActivity().runOnUiThread(new Runnable() {
        public void run() {
          alert(message);
        }
      });
    }
  }

  /**
   * Both dialog buttons only dismiss it; no handler or system action is triggered.
   */
  public void alert(String message) {
    PSGNPurchaseDialog dialog =
            new PSGNPurchaseDialog(getCurrentActivity(), PSGNPurchaseDialog.GENERIC,
                    new View.OnClickListener() {

                      public void onClick(View v) {
                        removeDialog();
                      }
                    }, new View.OnClickListener() {

              public void onClick(View v) {
                removeDialog();
              }
            });

    dialog.setTitleText("Purchase Error");
    dialog.setProductText(message);

    dialog.build();
    setPurchaseDialog(dialog);

    getPurchaseDialog().show();
  }

  /**
   * Posts to the UI thread when needed, using the current activity, because the success path shows
   * a toast.
   */
  public void threadSafePurchaseSucceeded(final Activity activity,
                                          final HashMap<String, Object> values) {
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      purchaseSucceeded(activity, values);
    } else {
      getCurrentActivity().runOnUiThread(new Runnable() {
        public void run() {
          purchaseSucceeded(activity, values);
        }
      });
    }
  }

  /**
   * The toast is suppressed when the property exists, but the completion action is always sent.
   */
  public void purchaseSucceeded(Activity activity, HashMap<String, Object> values) {
    // PSGN custom purchase completion dialog
    if (!PSGN.getProperties().has("DISABLE_PURCHASE_COMPLETION_DIALOGS")) {
      Toast.makeText(activity, "Your item was sucessfully purchased", Toast.LENGTH_SHORT).show();
    }
    PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_COMPLETE.name(), values);
  }

  public void threadSafePurchaseFailed(Activity activity, String errorMessage,
                                       final HashMap<String, Object> values) {
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      purchaseFailed(activity, errorMessage, values);
    } else {
      getCurrentActivity().runOnUiThread(new Runnable() {
        public void run() {
          purchaseFailed(activity, errorMessage, values);
        }
      });
    }
  }

  public void purchaseFailed(Activity activity, String errorMessage,
                             final HashMap<String, Object> values) {
    // Cancellations go straight to the cancel action with no dialog.
    if (values.containsKey("canceled")) {
      PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_CANCEL.name(), values);
    } else {
      if (!PSGN.getProperties().has("DISABLE_PURCHASE_COMPLETION_DIALOGS")) {

        // The failure action is held back until the user dismisses the dialog with either button.
        PSGNPurchaseDialog dialog =
                new PSGNPurchaseDialog(activity, PSGNPurchaseDialog.GENERIC,
                        new View.OnClickListener() {
                          public void onClick(View v) {
                            PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_FAIL.name(),
                                    values);
                            removeDialog();
                          }
                        }, new View.OnClickListener() {
                  public void onClick(View v) {
                    PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_FAIL.name(),
                            values);
                    removeDialog();
                  }
                });

        dialog.setTitleText("Purchase Failed");
        // A null or empty message falls back to a generic service-failure text.
        if (errorMessage != null && errorMessage.length() > 0) {
          dialog.setProductText(errorMessage);
        } else {
          dialog.setProductText("Billing service failure");
        }
        dialog.build();
        setPurchaseDialog(dialog);
        dialog.show();
      } else {
        PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_FAIL.name(), values);
      }
    }
  }


  /**
   * Remote calls each subclass implements on top of mService; callers catch their exceptions and
   * turn them into failure results.
   */
  public abstract String getData(String packageName, String secretKey, String sessionToken,
                                 String key) throws RemoteException;

  public abstract void registerApp(String packageName, String secretKey) throws RemoteException;

  public abstract boolean doAction(String packageName, String secretKey, String sessionToken,
                                   String key) throws RemoteException;

  public abstract boolean verifyPassword(String pin, String packageName, String secretKey)
          throws RemoteException;

  public abstract boolean validateLicense(String packageName, String secretKey)
          throws RemoteException;

  public abstract String getUser(String packageName, String secretKey) throws RemoteException;

  public abstract String initiatePurchase(int itemId, String packageName, String secretKey)
          throws RemoteException;

  public abstract String confirmPurchase(String confirmationCode, int itemId, String packageName,
                                         String secretKey) throws RemoteException;

  public abstract int purchaseItem(String sessionToken, int itemId, String packageName,
                                   String secretKey) throws RemoteException;

  /**
   * Turns the binder from onServiceConnected into the interface stored in mService.
   */
  public abstract IInterface binderAsUserService(IBinder service);

  // Getters and Setters

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Activity currentActivity) {
    this.currentActivity = currentActivity;
  }

  public int getItemId() {
    return itemId;
  }

  public void setItemId(int itemId) {
    this.itemId = itemId;
  }

  public String getSessionToken() {
    return sessionToken;
  }

  public void setSessionToken(String sessionToken) {
    this.sessionToken = sessionToken;
  }

  public String getPackageName() {
    return packageName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public void setSecretKey(String secretKey) {
    this.secretKey = secretKey;
  }

  public PSGNPurchaseDialog getPurchaseDialog() {
    return purchaseDialog;
  }

  public void setPurchaseDialog(PSGNPurchaseDialog purchaseDialog) {
    this.purchaseDialog = purchaseDialog;
  }

  public JSONObject getProduct() {
    return product;
  }

  public void setProduct(JSONObject product) {
    this.product = product;
  }

  public PSGNHandler getPurchaseHandler() {
    return purchaseHandler;
  }

  public void setPurchaseHandler(PSGNHandler purchaseHandler) {
    this.purchaseHandler = purchaseHandler;
  }

  public HashMap<String, Object> getValues() {
    return values;
  }

  public void setValues(HashMap<String, Object> values) {
    this.values = values;
  }

  public Dialog getLoadingDialog() {
    return loadingDialog;
  }

  public void setLoadingDialog(Dialog loadingDialog) {
    this.loadingDialog = loadingDialog;
  }

  public boolean isLicenseCheck() {
    return licenseCheck;
  }

  public void setLicenseCheck(boolean licenseCheck) {
    this.licenseCheck = licenseCheck;
  }

  /**
   * Falls back to the current activity when no application context is set; binding and unbinding
   * both use this context.
   */
  public Context getApplicationContext() {
    return (applicationContext == null) ? currentActivity : applicationContext;
  }

  public void setApplicationContext(Context applicationContext) {
    this.applicationContext = applicationContext;
  }

  /**
   * Binding is asynchronous, so this callback resumes whichever flow was waiting for the
   * connection.
   */
  protected ServiceConnection mConnection = new ServiceConnection() {

    public void onServiceConnected(ComponentName className, IBinder service) {
      mService = binderAsUserService(service);

      if (isLicenseCheck()) {
        // Check License
        threadSafeCheckLicense();
      } else {
        // An item id of 0 means no purchase is pending, as after getUserGuid, so binding alone
        // starts nothing.
        if (getItemId() != 0) {
          // Purchase item
          threadSafePurchase(getItemId());
        }
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      // Clearing mService makes the next purchase or license check bind again.
      mService = null;
      Utils.log("Disconnected");
    }
  };

  /**
   * Called from sendFail and sendComplete on whatever thread they run on, without switching to the
   * UI thread.
   */
  public void removeLoadingDialog() {
    if (loadingDialog != null) {
      loadingDialog.dismiss();
      loadingDialog = null;
    }
  }
}
