/*
 * Drives PSGN's purchase and restore actions end to end against the test server and Robolectric's
 * dialog shadow. Each purchase either opens a billing PSGNDialog or ends at once in a recorded
 * callback. A PSGNScriptInterface built on that dialog acts as the billing page, completing or
 * dismissing the purchase. The recorded calls and stored action values are then checked. Every
 * test calls startGame first.
 */
package com.quabelia.psgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.server.PSGNDialog;
import com.quabelia.psgn.server.PSGNPlayer;
import com.quabelia.psgn.server.PSGNScriptInterface;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The network's web billing (provider 4) and restore from the server. */
public class WebBillingTest extends PSGNTestBase {

	/**
	 * Returns the new billing dialog, or null when the action ended without one. Comparing with
	 * the dialog shown before keeps an earlier purchase's dialog from being returned again. The
	 * wait ends on either a new PSGNDialog or any recorded call, so a failure answered without a
	 * dialog returns at once. Clearing calls first leaves only this purchase's calls.
	 */
	private PSGNDialog purchase(String item_id) {
		calls.clear();
		final Dialog before = ShadowDialog.getLatestDialog();
		HashMap<String,Object> values = new HashMap<String,Object>();
		values.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, item_id);
		PSGN.doAction("PSGN_PURCHASE", values);
		await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof PSGNDialog || !calls.isEmpty());
		return ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof PSGNDialog ? (PSGNDialog) ShadowDialog.getLatestDialog() : null;
	}

	@Test
	public void validPurchaseKeyCompletesAndTracksTheConversion() {
		startGame();
		PSGNDialog dialog = purchase("101");
		assertTrue(dialog.billing && dialog.isShowing());
		assertEquals("101", server.last("provider.php").params.get("item_id"));
		// The key purchaseComplete must receive: sha1 of (sha1 of player GUID + "101") + package
		// name. Any other string, such as "forged" in the next test, fails with error_code=10.
		String key = Utils.sha1(Utils.sha1(PSGNPlayer.getInstance().getGUID() + "101") + activity.getPackageName());
		new PSGNScriptInterface(dialog).purchaseComplete(key);
		assertTrue(awaitCall("onSuccess").contains("item_id=101"));
		assertTrue(activity.getSharedPreferences(PSGNConstServer.ACTION_VALUES, Context.MODE_PRIVATE).getAll().toString().contains("\"conv\":1"));
	}

	@Test
	public void wrongKeyFailsCancelCancelsAndServerErrorsFail() {
		startGame();
		new PSGNScriptInterface(purchase("101")).purchaseComplete("forged");
		assertTrue(awaitCall("onFail").contains("error_code=10"));

		new PSGNScriptInterface(purchase("101")).dismiss();
		awaitCall("onCancel");

		assertTrue(purchase("999") == null);
		assertTrue(awaitCall("onFail").contains("error_code=2"));

		server.setDown(true);
		purchase("101");
		assertTrue(awaitCall("onFail").contains("error_code=3"));
	}

	@Test
	public void restoreReportsEachOwnedItem() {
		startGame();
		server.answer("getPurchasedDurables.php", "[{\"item_id\":\"101\"},{\"item_id\":\"104\"}]");
		try {
			PSGN.doAction("PSGN_RESTORE_PURCHASES", new HashMap<String,Object>());
			await(() -> calls.toString().contains("item_id=104"));
			assertTrue(calls.toString().contains("onRestore:") && calls.toString().contains("item_id=101"));
		} finally {
			// Clears the scripted answer even when an assertion fails, so later tests don't see
			// these two items.
			server.answer("getPurchasedDurables.php", null);
		}
	}
}
