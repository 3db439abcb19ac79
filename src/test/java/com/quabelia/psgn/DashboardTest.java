/*
 * Robolectric tests of the dashboard. They check that each action opens a PSGNDialog on its
 * downloaded page, that the script bridge reads values and sends requests, that the floating icon
 * follows show, hide and dialog state, and that PSGN_PLAY launches a game or opens its store page.
 * Much of this runs on other threads, so the helpers and tests poll with await.
 */
package com.quabelia.psgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.server.PSGNDialog;
import com.quabelia.psgn.server.PSGNScriptInterface;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Dashboard screens, dashboard bridge, floating icon, other games and browser, game callbacks. */
public class DashboardTest extends PSGNTestBase {

	private PSGNDialog open(String action, HashMap<String,Object> values) {
		// Remembers the latest dialog, so the wait ends only when a new PSGNDialog appears and not
		// on the one already open.
		final Dialog before = ShadowDialog.getLatestDialog();
		PSGN.doAction(action, values);
		await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof PSGNDialog);
		return (PSGNDialog) ShadowDialog.getLatestDialog();
	}

	private ImageButton icon() {
		// The icon is added straight to the content frame with addContentView, so only the frame's
		// direct children are searched.
		ViewGroup content = activity.findViewById(android.R.id.content);
		for(int i = 0; i < content.getChildCount(); i++) {
			if(content.getChildAt(i) instanceof ImageButton) return (ImageButton) content.getChildAt(i);
		}
		return null;
	}

	@Test
	public void eachDashboardActionShowsItsDownloadedPageWithItsValues() {
		startGame();
		String[] pages = {"bar", "profile", "notifications", "games", "friends", "myplay", "earn", "credits"};
		String[] actions = {"PSGN_DASHBOARD", "PSGN_DASHBOARD_PROFILE", "PSGN_DASHBOARD_NOTIFICATIONS", "PSGN_DASHBOARD_GAMES",
				"PSGN_DASHBOARD_FRIENDS", "PSGN_DASHBOARD_MYPLAY", "PSGN_DASHBOARD_EARN", "PSGN_DASHBOARD_CREDITS"};
		for(int i = 0; i < pages.length; i++) {
			PSGNDialog dialog = open(actions[i], new HashMap<String,Object>());
			assertTrue(dialog.isShowing());
			// Actions map to pages by their position in the two arrays; for example,
			// PSGN_DASHBOARD_GAMES at index 3 maps to /dashboard/games.html.
			assertEquals("/dashboard/" + pages[i] + ".html", dialog.getValues().get("url"));
			assertEquals(actions[i], dialog.getValues().get(PSGNConst.HASH_VALUES_ACTION));
		}
		PSGNDialog credits = (PSGNDialog) ShadowDialog.getLatestDialog();
		// The credits page receives its transactions as a JSON array string.
		assertTrue(String.valueOf(credits.getValues().get("credit_transactions")).startsWith("["));
		awaitCall("dialogOpened.onComplete");

		credits.setUrl("/dashboard/games.html");
		// A relative page url is loaded as a file URL under the app's files dir.
		assertEquals("file:///" + activity.getFilesDir() + "/dashboard/games.html", shadowOf((WebView) credits.findViewById(credits.view_id)).getLastLoadedUrl());
	}

	@Test
	public void withoutNetworkTheDashboardAsksForAConnection() {
		startGame();
		// With no active network the action returns false and shows the connection alert instead
		// of a dialog.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(PSGN.doAction("PSGN_DASHBOARD_GAMES"));
		assertEquals("You must be connected to the internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void bridgeGivesThePageItsValuesProfilesAndActions() throws Exception {
		startGame();
		PSGNDialog dialog = open("PSGN_DASHBOARD_NOTIFICATIONS", new HashMap<String,Object>());
		PSGNScriptInterface bridge = new PSGNScriptInterface(dialog);
		assertEquals("/dashboard/notifications.html", bridge.getValue("url"));
		// A missing value comes back as an empty string, not null.
		assertEquals("", bridge.getValue("missing"));
		// The player's own profile arrives asynchronously, so the test polls until its JSON has a
		// name.
		await(() -> new org.json.JSONObject(bridge.getPlayerProfile("")).has("name"));
		assertTrue(bridge.getPlayerProfile("f-1003").contains("Noor Haddad"));
		assertTrue(bridge.getNetworkFriends(1).contains("f-1002") && !bridge.getNetworkFriends(1).contains("f-1001"));
		assertTrue(bridge.getMaxWidth() > 0 && bridge.getMaxHeight() > 0);

		bridge.removeNotification("n-1");
		bridge.saveSettings("&sound=0");
		awaitRequest("removeNotification.php");
		awaitRequest("updateSettings.php");
		assertEquals("n-1", server.last("removeNotification.php").params.get("id"));

		bridge.finishLoading();
		bridge.browser("http://127.0.0.1/help");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/help", browser.getDataString());

		PSGNDialog games = open("PSGN_DASHBOARD_GAMES", new HashMap<String,Object>());
		// An action sent from a page closes that dialog and opens the next one with the JSON
		// argument merged into its values, so from=games reaches the friends page.
		new PSGNScriptInterface(games).doAction("PSGN_DASHBOARD_FRIENDS", "{\"from\":\"games\"}");
		assertFalse(games.isShowing());
		PSGNDialog friends = (PSGNDialog) ShadowDialog.getLatestDialog();
		assertEquals("/dashboard/friends.html", friends.getValues().get("url"));
		assertEquals("games", friends.getValues().get("from"));

		new PSGNScriptInterface(friends).dismiss();
		assertFalse(friends.isShowing());
		awaitCall("dialogClosed.onComplete");

		// Registers the fake provider under the contacts authority so that getContacts reads its
		// single row.
		Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
		JSONObject contact = new JSONArray(bridge.getContacts()).getJSONObject(0);
		assertEquals("ana@quabelia.test", contact.getString("email"));
		assertEquals("555-0100", contact.getString("phone"));
	}

	/** The phone's contacts: one contact with an email address and a phone number. */
	public static class ContactsProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, Email.DISPLAY_NAME, Email.DATA});
			// One row answers both queries: a path ending in phones gets the phone value, and any
			// other path gets the email.
			cursor.addRow(new Object[] {"7", "Ana Ruiz", uri.getPath().endsWith("phones") ? "555-0100" : "ana@quabelia.test"});
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void iconIsShownHiddenKeptAndOpensTheDashboard() {
		startGame();
		PSGN.doAction("PSGN_SHOW_ICON");
		// The icon appears asynchronously. A tap opens the bar page and hides the icon while the
		// dashboard shows, and the icon comes back when the dialog is dismissed.
		await(() -> icon() != null);
		icon().performClick();
		PSGNDialog dashboard = (PSGNDialog) ShadowDialog.getLatestDialog();
		assertEquals("/dashboard/bar.html", dashboard.getValues().get("url"));
		await(() -> icon() == null);
		dashboard.dismiss_dialog();
		await(() -> icon() != null);

		PSGN.doAction("PSGN_HIDE_ICON");
		await(() -> icon() == null);
		// The hidden choice is saved in the properties preferences, so a later activity start and
		// a dashboard close must not bring the icon back.
		assertEquals("hide", activity.getSharedPreferences("com.quabelia.psgn.Properties", Context.MODE_PRIVATE).getString(PSGNConst.PROPERTY_ICON, null));
		PSGN.activityStarted(activity);
		PSGN.doAction("PSGN_DASHBOARD");
		((PSGNDialog) ShadowDialog.getLatestDialog()).dismiss_dialog();
		// Runs pending UI tasks so that any re-add of the icon would already have happened before
		// the check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(icon());

		PSGN.doAction("PSGN_SHOW_ICON");
		await(() -> icon() != null);
	}

	@Test
	public void iconChoiceIsKeptAcrossRestarts() throws Exception {
		startGame();
		PSGN.doAction("PSGN_HIDE_ICON");
		restart();
		// Showing the icon is asynchronous, so a single check could come too early; this polls for
		// a full second that the hidden icon never comes back after restart.
		long end = System.currentTimeMillis() + 1000;
		while(System.currentTimeMillis() < end) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertNull(icon());
			Thread.sleep(20);
		}
		PSGN.doAction("PSGN_SHOW_ICON");
		restart();
		await(() -> icon() != null);
	}

	@Test
	public void playLaunchesAnInstalledGameOrOpensItsStorePage() {
		startGame();
		// Only the first package gets a launcher activity, so getLaunchIntentForPackage finds it.
		// The second package has none and gets a market details URL instead.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName("com.quabelia.skydrift", "com.quabelia.skydrift.Main"));
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new android.content.ComponentName("com.quabelia.skydrift", "com.quabelia.skydrift.Main"),
				new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
		HashMap<String,Object> game = new HashMap<String,Object>();
		game.put("package", "com.quabelia.skydrift");
		PSGN.doAction("PSGN_PLAY", game);
		assertEquals("com.quabelia.skydrift", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

		game.put("package", "com.quabelia.wordtower");
		PSGN.doAction("PSGN_PLAY", game);
		assertEquals("market://details?id=com.quabelia.wordtower", shadowOf(activity).getNextStartedActivity().getDataString());
		// PSGN_PLAY must also be recorded in the action values preferences.
		assertTrue(activity.getSharedPreferences(PSGNConstServer.ACTION_VALUES, Context.MODE_PRIVATE).getAll().toString().contains("PSGN_PLAY"));
	}
}
