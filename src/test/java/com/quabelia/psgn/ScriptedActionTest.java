/*
 * Checks scripted actions. doAction finds the action in the downloaded script and serves the first
 * response whose rules pass, as a PSGNDialog, as a dialog inside the proxy activity, or as a toast
 * in test mode. Every action, served or not, is recorded in the ACTION_VALUES preferences that
 * tracked() reads. The last two tests call PSGNRules directly with the application context and no
 * running game: counting completions, waiting out the install delay, letting a malformed rule
 * pass, and splitting choices by weight.
 */
package com.quabelia.psgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.server.PSGNDialog;
import com.quabelia.psgn.server.PSGNRules;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Scripted actions and the rules they rest on. */
public class ScriptedActionTest extends PSGNTestBase {

	private String tracked() {
		// The whole preference map as one string; tests search it for action names and response
		// ids.
		return activity.getSharedPreferences(PSGNConstServer.ACTION_VALUES, Context.MODE_PRIVATE).getAll().toString();
	}

	@Test
	public void firstPassingResponseIsTrackedAndCalledThenRulesPickTheNext() {
		startGame();
		PSGN.doAction("LEVEL_COMPLETE", new HashMap<String,Object>());
		PSGNDialog promo = (PSGNDialog) ShadowDialog.getLatestDialog();
		assertTrue(promo.isShowing());
		assertTrue(String.valueOf(promo.getValues().get("title")).startsWith("Try "));
		assertTrue(String.valueOf(promo.getValues().get("url")).endsWith("/dashboard/promo.html"));
		// Serving the response records its id, promo-1, with the action.
		assertTrue(tracked().contains("promo-1"));
		awaitCall("dialogOpened.onComplete");

		// within the hour the frequency rule blocks the promotion: the next response is served
		promo.dismiss_dialog();
		PSGN.doAction("LEVEL_COMPLETE", new HashMap<String,Object>());
		// The same action now yields a different url, so the rules are checked again on every
		// call.
		assertEquals("/dashboard/bar.html", ((PSGNDialog) ShadowDialog.getLatestDialog()).getValues().get("url"));
	}

	@Test
	public void actionsWithoutPassingResponseAreOnlyTracked() {
		startGame();
		Dialog before = ShadowDialog.getLatestDialog();
		PSGN.doAction("GAME_OVER", new HashMap<String,Object>());
		PSGN.doAction("NOT_IN_SCRIPT", new HashMap<String,Object>());
		PSGN.trackAction("LEVEL_UP");
		// Reference equality: no new dialog was created by any of the three calls.
		assertTrue(ShadowDialog.getLatestDialog() == before);
		// Actions not in the script are tracked too, and trackAction records without looking for a
		// response.
		assertTrue(tracked().contains("GAME_OVER") && tracked().contains("NOT_IN_SCRIPT") && tracked().contains("LEVEL_UP"));
	}

	@Test
	public void proxyResponseRunsInsideTheProxyActivity() {
		startGame();
		PSGN.doAction("SHARE_SCORE", new HashMap<String,Object>());
		Intent proxy = shadowOf(activity).getNextStartedActivity();
		assertEquals("SHARE_SCORE", proxy.getStringExtra(PSGNConst.PROXY_ACTION));
		Activity proxy_activity = Robolectric.buildActivity(PSGNProxyActivity.class, proxy).setup().get();
		PSGNDialog dialog = (PSGNDialog) ShadowDialog.getLatestDialog();
		assertEquals("Share your score", dialog.getValues().get("title"));
		// The dialog belongs to the proxy activity, not the game's, and dismissing it finishes the
		// proxy.
		assertTrue(dialog.getCurrentActivity() == proxy_activity);
		dialog.dismiss_dialog();
		assertTrue(proxy_activity.isFinishing());
	}

	@Test
	public void testModeShowsATestMessageInstead() {
		startGame();
		// The property is set after start-up, so doAction has to read it on each call.
		PSGN.setProperty(PSGNConst.PROPERTY_TEST_MODE, "1", activity);
		PSGN.doAction("LEVEL_COMPLETE", new HashMap<String,Object>());
		// The toast is posted to the main thread; idling shows it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("LEVEL_COMPLETE"));
		// In test mode no response is served, so its id is not tracked.
		assertFalse(tracked().contains("promo-1"));
	}

	@Test
	public void rulesCountCompletionsWaitForTheDelayAndLetMalformedRulesThrough() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		JSONObject response = new JSONObject("{\"id\":\"r\",\"rules\":{\"completions\":2}}");
		HashMap<String,Object> values = new HashMap<String,Object>();
		// Trace with completions 2: the checks at 0 and 1 stored completions pass, and each pass
		// stores one more. With 2 stored, the third check fails.
		for(int i = 0; i < 2; i++) {
			assertTrue(PSGNRules.validRules(values, response, context));
			PSGNRules.storeRuleValues("{\"gxrule_completions\":1}", context, response);
		}
		assertFalse(PSGNRules.validRules(values, response, context));

		JSONObject delayed = new JSONObject("{\"id\":\"d\",\"rules\":{\"delay\":1}}");
		assertTrue(PSGNRules.validRules(values, delayed, context));
		// Before an install time is stored, the delay rule passes. Once it is stored as now, delay
		// 1 blocks, and moving it two hours back lets it pass.
		PSGNRules.setInstallTime(context);
		assertFalse(PSGNRules.validRules(values, delayed, context));
		SharedPreferences rules = context.getSharedPreferences(PSGNConstServer.RULE_PREFS, Context.MODE_PRIVATE);
		rules.edit().putLong(PSGNConstServer.RULE_INSTALL_TIME, System.currentTimeMillis() - 2 * 3600000L).commit();
		assertTrue(PSGNRules.validRules(values, delayed, context));

		// A non-numeric frequency does not block: the rule counts as passing.
		assertTrue(PSGNRules.validRules(values, new JSONObject("{\"id\":\"m\",\"rules\":{\"frequency\":\"often\"}}"), context));
	}

	@Test
	public void weightedSplitGivesEachOptionItsShare() throws Exception {
		// The weights sum to 2, so index 0 is expected 0.5 / 2 = 25% of 2000 = 500 times. The test
		// accepts 351 to 649.
		JSONArray fractional = new JSONArray("[{\"weight\":\"0.5\"},{\"weight\":\"1.5\"}]");
		int[] counts = new int[2];
		for(int i = 0; i < 2000; i++) counts[PSGNRules.weightedRandom(fractional)]++;
		assertTrue(counts[0] > 350 && counts[0] < 650);

	}
}
