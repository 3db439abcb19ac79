/*
 * Robolectric tests of purchases and licence checks through carrier portal apps. Each test picks a
 * carrier platform, and portal() registers a PortalUserService stub as the bind result for that
 * carrier's UserService intent. The tests then drive the PIN and confirmation dialogs by finding
 * views by their text, and wait for the game's callbacks and the recorded server requests.
 */
package com.quabelia.psgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.stub.portal.PortalUserService;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Carrier portal billing (platforms 6-10): Purchase Key, confirmation, licence, store guid, store app. */
public class CarrierPurchaseTest extends PSGNTestBase {

	@Test
	public void purchaseKeyThenConfirmationPaysThroughThePortal() {
		startGame();
		PSGN.setProperty(PSGNConst.PROPERTY_PLATFORM, PSGNConstServer.VERIZON_PLATFORM, activity);
		// The stub treats the purchase as paid with key 4821. The test enters a short key, then a
		// wrong one, then this one.
		portal(PSGNConstServer.VERIZON_PACKAGE).setPaid("4821");

		buy("106");
		// The empty third field leaves only three digits, which must bring up the length message;
		// 1111 then fills all four fields but is the wrong key.
		type(awaitDialog("To continue enter your Purchase Key:"), "4", "8", "", "1");
		type(awaitDialog("Purchase Key must be 4 numbers"), "1", "1", "1", "1");
		type(awaitDialog("Invalid Purchase Key"), "4", "8", "2", "1");
		press(awaitDialog("Yes, I Agree"), "Yes, I Agree");

		String success = awaitCall("onSuccess:");
		assertTrue(success, success.contains("transaction_id=TX-1"));
		assertEquals("106", server.last("getItem.php").params.get("item_id"));
	}

	@Test
	public void unpaidFailsAfterItsDialogAndBackCancels() {
		startGame();
		PSGN.setProperty(PSGNConst.PROPERTY_PLATFORM, PSGNConstServer.ATT_PLATFORM, activity);
		PortalUserService portal = portal(PSGNConstServer.ATT_PACKAGE);

		buy("107");
		Dialog failed = awaitDialog("Purchase Failed");
		// The failure callback must not fire until the user dismisses the dialog.
		assertFalse(calls.toString(), calls.toString().contains("onFail:"));
		press(failed, "OK");
		assertTrue(awaitCall("onFail:").contains("Billing service returned failure"));

		portal.setPaid("1234");
		buy("107");
		// Pressing back on the PIN dialog must end in onCancel, not onFail.
		awaitDialog("To continue enter your Purchase Key:").onBackPressed();
		awaitCall("onCancel:");
	}

	@Test
	public void licenceIsRefusedByThePortalAndGrantedOnGooglePlay() {
		startGame();
		// Runs first on the default platform, where the licence is granted, before switching to a
		// portal platform.
		PSGN.checkLicense(handler("playLicence"));
		awaitCall("playLicence.onComplete:");

		PSGN.setProperty(PSGNConst.PROPERTY_PLATFORM, PSGNConstServer.SPRINT_PLATFORM, activity);
		portal(PSGNConstServer.SPRINT_PACKAGE);
		PSGN.checkLicense(handler("portalLicence"));
		awaitCall("portalLicence.onFail:");
		// A single unbind shows that the portal connection was released after the refusal.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	/** A carrier build (its platform kept before start) on a device with the Claro portal app. */
	@Test
	public void claroPortalGivesTheGuidAndTheDashboardOpensItsStore() throws Exception {
		// The portal package and its launcher activity are installed before the game starts, so
		// startup can find the portal and the dashboard action can launch its store activity.
		Application app = RuntimeEnvironment.getApplication();
		String claro = PSGNConstServer.CLARO_PACKAGE;
		PackageInfo info = new PackageInfo();
		info.packageName = claro;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = claro;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName store = new ComponentName(claro, claro + ".StoreActivity");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, launcher);
		portal(claro).setUser("claro-5521");
		PSGN.setProperty(PSGNConst.PROPERTY_PLATFORM, PSGNConstServer.CLARO_PLATFORM, app);

		startGame();
		PSGN.getData("PSGN_GUID", handler("guid"));
		assertTrue(awaitCall("guid.onComplete:").contains("claro-5521"));
		// The portal's user id must also be sent as uguid in the install request.
		assertEquals("claro-5521", server.last("inst.php").params.get("uguid"));

		PSGN.doAction("PSGN_DASHBOARD");
		assertEquals(store, shadowOf(app).getNextStartedActivity().getComponent());
	}

	/** The portal app's user service, handed to bindService as a device with the portal app would. */
	private static PortalUserService portal(String portal_package) {
		PortalUserService portal = new PortalUserService();
		String service = portal_package + ".UserService";
		// The intent must equal the one PSGNPortalPurchase.connect builds, with the service class
		// name as action and the package set; otherwise the bind finds no service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(service).setPackage(portal_package), new ComponentName(portal_package, service), portal);
		return portal;
	}

	private static void buy(String item_id) {
		HashMap<String,Object> values = new HashMap<String,Object>();
		values.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, item_id);
		PSGN.doAction("PSGN_PURCHASE", values);
	}

	/** The shown dialog that carries the text. */
	private static Dialog awaitDialog(final String text) {
		await(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Dialogs appear from the UI thread, so this polls until the latest dialog is showing
			// and holds a view with exactly this text.
			return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
		});
		return ShadowDialog.getLatestDialog();
	}

	private static TextView find(View view, String text) {
		// Depth-first search for a TextView, buttons included, whose text equals the given text.
		if(view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
		if(!(view instanceof ViewGroup)) return null;
		for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if(found != null) return found;
		}
		return null;
	}

	private static void press(Dialog dialog, String button) {
		find(dialog.getWindow().getDecorView(), button).performClick();
	}

	/** Types into the PIN fields (ids 1-4); filling the fourth submits. */
	private static void type(Dialog pin_dialog, String... digits) {
		for(int i = 0; i < digits.length; i++) {
			((EditText) pin_dialog.findViewById(i + 1)).setText(digits[i]);
		}
	}
}
