/*
 * Runs in-app purchases through PSGN's Google Play path, with a MarketBillingStandIn bound as the
 * market package's billing service. start() brings up the game and then creates the BillingService
 * the game started, because Robolectric only records started services. Each test sets how the
 * market answers (paid and signed with a generated key, unsigned, billing unavailable, or items
 * already owned). It then buys or restores, and reads the PSGNBillingInterface outcome from calls
 * plus the status posted to marketPurchase.php.
 */
package com.quabelia.psgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quabelia.psgn.android.AndroidBillingConst;
import com.quabelia.psgn.android.BillingHelper;
import com.quabelia.psgn.android.BillingService;
import com.quabelia.psgn.server.PSGNBilling;
import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.stub.MarketBillingStandIn;
import com.quabelia.psgn.stub.NetworkStandIn;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Google Play billing through the market's billing service, and the Google Play restore. */
public class GooglePlayBillingTest extends PSGNTestBase {
	/**
	 * Created anew before each test, so answers set in one test do not carry over.
	 */
	private MarketBillingStandIn market;

	/** The market app's billing service, there to bind before the game starts, as on a device. */
	@Before
	public void installMarket() {
		Application app = RuntimeEnvironment.getApplication();
		market = new MarketBillingStandIn(app);
		// An intent with the market's billing action and package now binds to market. Without this
		// registration the game's bind would find no service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(AndroidBillingConst.MARKET_BILLING_SERVICE_ACTION).setPackage(AndroidBillingConst.MARKET_PACKAGE),
				new ComponentName(AndroidBillingConst.MARKET_PACKAGE, "MarketBillingService"), market);
	}

	/** Starts the game, then runs the billing service it started, as the device would. */
	private void start() {
		startGame();
		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The game requests the service from its start-up work, so the test waits until the start
		// is recorded.
		await(() -> app.peekNextStartedService() != null);
		Intent started = app.getNextStartedService();
		assertEquals(BillingService.class.getName(), started.getComponent().getClassName());
		// Creating the service and idling the main looper lets it bind to the market before any
		// purchase is made.
		Robolectric.buildService(BillingService.class, started).create();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A key pair for the market to sign with; its public half becomes the game's billing key. */
	private KeyPair billingKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair key_pair = generator.generateKeyPair();
		// The X.509-encoded public key, in Base64, becomes the property the game verifies receipts
		// with; the private half goes to the market for signing.
		PSGN.setProperty(PSGNConst.PROPERTY_BILLING_PUBLIC_KEY, Base64.getEncoder().encodeToString(key_pair.getPublic().getEncoded()), activity);
		return key_pair;
	}

	/** Buys the item and returns the billing interface's answer. */
	private String purchase(String item_id) {
		HashMap<String,Object> values = new HashMap<String,Object>();
		values.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, item_id);
		PSGN.doAction("PSGN_PURCHASE", values);
		// The prefix "on" matches onSuccess, onFail, onCancel and onRestore alike, so this returns
		// whichever outcome is recorded first.
		return awaitCall("on");
	}

	private static boolean marketPurchaseSent(String status) {
		for(NetworkStandIn.Request request : server.requests()) {
			// Only a marketPurchase.php post with exactly this status value counts.
			if(request.path.equals("marketPurchase.php") && status.equals(request.params.get("status"))) return true;
		}
		return false;
	}

	@Test
	public void purchaseAnsweredUnpaidByTheMarketIsCanceled() {
		start();
		String answer = purchase("102");
		// No answer is set on the market here, and the game must report onCancel and post status
		// "2".
		assertTrue(answer, answer.startsWith("onCancel:") && answer.contains("error=Purchase canceled"));
		await(() -> marketPurchaseSent("2"));
	}

	@Test
	public void signedPurchaseSucceedsTracksConversionAndReportsToTheServer() throws Exception {
		start();
		market.answerPurchased(billingKey());
		String answer = purchase("102");
		assertTrue(answer, answer.startsWith("onSuccess:"));
		boolean converted = false;
		// Every stored action session is scanned. One entry must contain both the
		// PSGN_PURCHASE-102 action and "conv":1.
		for(Object session : activity.getSharedPreferences(PSGNConstServer.ACTION_VALUES, Context.MODE_PRIVATE).getAll().values()) {
			converted |= session.toString().contains("PSGN_PURCHASE-102") && session.toString().contains("\"conv\":1");
		}
		assertTrue(converted);
		await(() -> marketPurchaseSent("1"));
	}

	@Test
	public void purchaseWithoutTheSessionPayloadIsCheckedWithTheServerFirst() throws Exception {
		start();
		market.answerPurchased(billingKey());
		assertTrue(purchase("102").startsWith("onSuccess:"));
		// The provider.php count is taken after a normal purchase. A requestPurchase called
		// directly, outside doAction, must add exactly one check.
		int checks = server.count("provider.php");
		// Clearing calls keeps awaitCall("on") from returning the first purchase's onSuccess.
		calls.clear();
		BillingHelper.requestPurchase(activity, "gem_chest");
		assertTrue(awaitCall("on").startsWith("onSuccess:"));
		assertEquals(checks + 1, server.count("provider.php"));
	}

	@Test
	public void unsignedPurchaseFails() {
		start();
		// A null key makes the market answer purchased with no signature.
		market.answerPurchased(null);
		String answer = purchase("102");
		assertTrue(answer, answer.startsWith("onFail:") && answer.contains("error=Receipt is not signed"));
	}

	@Test
	public void billingUnavailableFails() {
		start();
		market.setBillingUnavailable(true);
		String answer = purchase("102");
		assertTrue(answer, answer.startsWith("onFail:") && answer.contains("error=Billing service unavailable"));
	}

	@Test
	public void itemWithoutItemKeyFails() {
		start();
		// Item 103, unlike 102, ends in onFail with the item-key error.
		String answer = purchase("103");
		assertTrue(answer, answer.startsWith("onFail:") && answer.contains("error=Item key not setup correctly"));
	}

	@Test
	public void restoreReportsEachOwnedPurchaseTheMarketResends() throws Exception {
		start();
		market.own("gem_chest", billingKey());
		HashMap<String,Object> values = new HashMap<String,Object>();
		values.put(PSGNConst.HASH_VALUES_ACTIVITY, activity);
		// The restore is called directly with the activity in the values, and the market resends
		// the owned purchase, whose order id must reach onRestore.
		PSGNBilling.restoreAndroidMarket(values);
		assertTrue(awaitCall("onRestore:").contains("order_id=order-1"));
	}
}
