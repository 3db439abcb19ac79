/*
 * Follows the SDK from init through a session: install tracking, config check and download, asset
 * caching, session start, and the postback PSGNService makes when the activity pauses. It then
 * covers the getData answers, game save, leaderboard and achievements. Tests read
 * SharedPreferences through prefs and count requests on the shared server, comparing with counts
 * taken first. getData waits for the first handler call named after the type, whether onComplete
 * or onFail. restart checks what survives in preferences and files.
 */
package com.quabelia.psgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.server.PSGNPlayer;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Start-up, sessions and postback, player data, expansions, game save, leaderboard, achievement. */
public class StartupAndDataTest extends PSGNTestBase {

	private SharedPreferences prefs(String name) {
		return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private String getData(String type, HashMap<String,Object> values) {
		// Cleared so the awaited call is this request's answer.
		calls.clear();
		PSGN.getData(type, values, handler(type));
		return awaitCall(type);
	}

	private static HashMap<String,Object> values(Object... pairs) {
		HashMap<String,Object> values = new HashMap<String,Object>();
		// Arguments alternate key, value. With none it returns an empty map, and an odd count
		// throws on the last key.
		for(int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], pairs[i + 1]);
		return values;
	}

	@Test
	public void initTracksInstallOnceOpensFetchesConfigAndAssetsAndStartsSession() throws Exception {
		// Counted before start, because the shared server already holds installs from earlier
		// tests.
		int installs = server.count("inst.php");
		startGame();
		assertEquals(installs + 1, server.count("inst.php"));
		assertTrue(server.count("check.php") > 0 && server.count("getScript.php") > 0);
		assertEquals("1", PSGN.getPlatform());
		assertEquals(3, prefs(PSGNConstServer.PLAYER_PREFERENCES).getInt(PSGNConstServer.PLAYER_CONFIG_VERSION, 0));
		assertTrue(prefs(PSGNConstServer.CONFIG_PREFS).getString(PSGNConstServer.CONFIG_SETTINGS, "").contains("LEVEL_COMPLETE"));
		// The config download also writes the dashboard page into the app's files directory.
		assertTrue(new File(activity.getFilesDir(), "dashboard/bar.html").exists());
		// the queued asset is fetched after ready, the dashboard cache filled, the session started
		await(() -> prefs(PSGNConstServer.ASSET_PREFS).getInt("btn-p-notification", 0) == 1);
		// The asset must have real content, not an empty file.
		assertTrue(new File(activity.getFilesDir(), "dashboard/images/btn-p-notification.png").length() > 0);
		awaitRequest("getCreditTransactions.php");
		await(() -> prefs(PSGNConstServer.SESSION_VALUES).getLong(PSGNConstServer.SESSION_START, 0) > 0);
		await(() -> prefs(PSGNConstServer.PLAYER_PREFERENCES).getString(PSGNConstServer.PLAYER_GUID, "").startsWith("g-"));
		awaitCall("userChanged.onComplete");

		restart();
		// The install flag lives in preferences, so a restart does not track the install again.
		assertEquals(installs + 1, server.count("inst.php"));
	}

	@Test
	public void configIsFetchedOnlyWhenCheckAnswersANewerVersionAndReadyComesEitherWay() throws Exception {
		// With the server down no config is stored, yet ready is still called exactly once.
		server.setDown(true);
		startGame();
		assertEquals(1, calls.stream().filter(call -> call.startsWith("ready")).count());
		assertNull(prefs(PSGNConstServer.CONFIG_PREFS).getString(PSGNConstServer.CONFIG_SETTINGS, null));

		int scripts = server.count("getScript.php");
		restart();
		// The offline first run stored no config, so the next start fetches the script once.
		assertEquals(scripts + 1, server.count("getScript.php"));
		// the kept config is older than the 30 minutes between checks, but check.php answers the kept version
		prefs(PSGNConstServer.CONFIG_PREFS).edit().putLong(PSGNConstServer.LAST_CONFIG_CHECK, 1).commit();
		restart();
		// The count is unchanged: the script is fetched only when check.php answers a newer
		// version.
		assertEquals(scripts + 1, server.count("getScript.php"));
	}

	@Test
	public void emptyConfigAnswerStoresNoScriptAndStillReadiesTheGame() {
		// An empty body for the script. The finally block resets it because the server outlives
		// this test.
		server.answer("getScript.php", "");
		try {
			startGame();
			assertEquals(1, calls.stream().filter(call -> call.startsWith("ready")).count());
			assertTrue(PSGN.isReady());
			assertNull(prefs(PSGNConstServer.CONFIG_PREFS).getString(PSGNConstServer.CONFIG_SETTINGS, null));
		} finally {
			server.answer("getScript.php", null);
		}
	}

	@Test
	public void pausedSessionIsPostedBackByTheAlarmAndClearedOnlyWhenAccepted() throws Exception {
		startGame();
		PSGN.trackAction("LEVEL_UP");
		await(() -> prefs(PSGNConstServer.SESSION_VALUES).getLong(PSGNConstServer.SESSION_START, 0) > 0);
		// The activity is finished before activityPaused, as when the game closes. The paused
		// session then shows up under a galaxy_session_ key.
		activity.finish();
		PSGN.activityPaused(activity);
		await(() -> prefs(PSGNConstServer.ACTION_VALUES).getAll().keySet().toString().contains("galaxy_session_"));

		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// The scheduled alarm's saved intent must target PSGNService, which does the postback.
		Intent alarm = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(PSGNService.class.getName(), alarm.getComponent().getClassName());

		// Answered "0", the post is not accepted and the stored values must remain.
		server.answer("track.php", "0");
		int posts = server.count("track.php");
		Robolectric.buildService(PSGNService.class, alarm).create().startCommand(0, 1);
		await(() -> server.count("track.php") > posts);
		// The pause gives the service time to act on the "0" answer before the answer is reset and
		// the values checked.
		Thread.sleep(300);
		server.answer("track.php", null);
		assertFalse(prefs(PSGNConstServer.ACTION_VALUES).getAll().isEmpty());

		// A second start, with the default answer, clears the values. The last post carried the
		// session, the tracked action and the player.
		Robolectric.buildService(PSGNService.class, alarm).create().startCommand(0, 2);
		await(() -> prefs(PSGNConstServer.ACTION_VALUES).getAll().isEmpty());
		String posted = server.last("track.php").params.toString();
		assertTrue(posted.contains("galaxy_session_") && posted.contains("LEVEL_UP") && posted.contains("galaxy_player"));
	}

	@Test
	public void getDataAnswersProfilesFriendsGuidExpansionsAndSubscriptions() throws Exception {
		startGame();
		// The profile gains top_friends once start-up's player fetch is done, and only then is the
		// name compared.
		await(() -> PSGNPlayer.getInstance().getPlayerProfile().has("top_friends"));
		String name = PSGNPlayer.getInstance().getPlayerProfile().getString("name");
		assertTrue(name.length() > 0 && getData("PSGN_PLAYER", values()).contains("\"name\":\"" + name + "\""));
		// Asking with a player id answers that player's profile instead of the game's own.
		assertTrue(getData("PSGN_PLAYER", values(PSGNConst.DATA_PLAYER_ID, "f-1001")).contains("Sam Lee"));
		String friends = getData("PSGN_FRIENDS", values());
		// In the friends answer, f-1002 comes before f-1001.
		assertTrue(friends.indexOf("f-1002") < friends.indexOf("f-1001"));
		assertTrue(getData("PSGN_GUID", values()).contains("guid=g-"));
		// An unknown type echoes the given values back to onComplete.
		assertTrue(getData("NOT_A_TYPE", values("kept", 1)).startsWith("NOT_A_TYPE.onComplete:{kept=1}"));

		String expansions = getData("PSGN_GET_AVAILABLE_EXPANSIONS", values("type", "level"));
		// Filtering by type "level" leaves out e-3, yet e-3 is still fetched by id, while an
		// unknown id ends in onFail.
		assertTrue(expansions.contains("e-1") && !expansions.contains("e-3"));
		assertTrue(getData("PSGN_GET_EXPANSION", values("id", "e-3")).startsWith("PSGN_GET_EXPANSION.onComplete"));
		assertTrue(getData("PSGN_GET_EXPANSION", values("id", "none")).startsWith("PSGN_GET_EXPANSION.onFail"));
		assertTrue(getData("PSGN_GET_SUBSCRIPTIONS", values()).contains("s-1"));
	}

	@Test
	public void gameSaveIsKeptAcrossRestartsAndBackedUpRemotely() throws Exception {
		startGame();
		PSGN.setGamePlayerData(new JSONObject("{\"level\":7}"));
		restart();
		// The save is read back after a restart, and it is still marked as needing a remote
		// backup.
		assertEquals(7, PSGN.getGamePlayerData().getInt("level"));
		assertTrue(PSGNPlayer.getInstance().needsBackup());

		activity.finish();
		PSGN.activityPaused(activity);
		// The alarm is scheduled after the pause, so the test waits for it before running the
		// service that backs the save up.
		await(() -> shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm() != null);
		Intent alarm = shadowOf(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildService(PSGNService.class, alarm).create().startCommand(0, 1);
		await(() -> !PSGNPlayer.getInstance().needsBackup());

		calls.clear();
		PSGN.getRemoteGamePlayerData(handler("remote"));
		// The remote copy matches the local save.
		assertTrue(awaitCall("remote.onComplete").contains("\"level\":7"));
	}

	@Test
	public void leaderboardScoreIsSentOrKeptOfflineAndNeedsBothKeys() {
		startGame();
		PSGN.doAction("PSGN_ADD_LEADERBOARD_SCORE", values(PSGNConst.HASH_VALUES_LEADERBOARD_ID, "lb-1", PSGNConst.HASH_VALUES_LEADERBOARD_SCORE, 500));
		awaitRequest("updateLeaderboard.php");
		assertEquals("500", server.last("updateLeaderboard.php").params.get("score"));

		int sent = server.count("updateLeaderboard.php");
		// A score without its value is not sent. The offline score goes to galaxy_leaderboard, and
		// the unchanged count shows neither call reached the server.
		PSGN.doAction("PSGN_ADD_LEADERBOARD_SCORE", values(PSGNConst.HASH_VALUES_LEADERBOARD_ID, "lb-1"));
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PSGN.doAction("PSGN_ADD_LEADERBOARD_SCORE", values(PSGNConst.HASH_VALUES_LEADERBOARD_ID, "lb-2", PSGNConst.HASH_VALUES_LEADERBOARD_SCORE, 9));
		await(() -> prefs(PSGNConstServer.ACTION_VALUES).getString("galaxy_leaderboard", "").contains("lb-2"));
		assertEquals(sent, server.count("updateLeaderboard.php"));
	}

	@Test
	public void achievementIsSentAndShownInTheNotificationBar() throws Exception {
		startGame();
		PSGN.doAction("PSGN_ADD_ACHIEVEMENT", values(PSGNConst.HASH_VALUES_ACHIEVEMENT_ID, "first_win"));
		// one UI task at a time: the bar fades out by itself once its animation has run
		long end = System.currentTimeMillis() + 10000;
		while(!findText(activity.getWindow().getDecorView(), "Unlocked, First Win")) {
			assertTrue(System.currentTimeMillis() < end);
			// runOneTask runs a single queued task, so the loop can see the text before later
			// tasks fade the bar out; idle would run all of them.
			if(shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(20);
			else shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// The achievement id is posted as achievement_id.
		assertEquals("first_win", server.last("updateAchievement.php").params.get("achievement_id"));

		// offline, each achievement is kept for the postback
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PSGN.doAction("PSGN_ADD_ACHIEVEMENT", values(PSGNConst.HASH_VALUES_ACHIEVEMENT_ID, "a-1"));
		await(() -> prefs(PSGNConstServer.ACTION_VALUES).getString("galaxy_achievement", "").contains("a-1"));
		PSGN.doAction("PSGN_ADD_ACHIEVEMENT", values(PSGNConst.HASH_VALUES_ACHIEVEMENT_ID, "a-2"));
		await(() -> prefs(PSGNConstServer.ACTION_VALUES).getString("galaxy_achievement", "").contains("a-2"));
		// A second offline achievement is added beside the first, not written over it.
		assertTrue(prefs(PSGNConstServer.ACTION_VALUES).getString("galaxy_achievement", "").contains("a-1"));
	}

	static boolean findText(View view, String text) {
		// Depth-first search of the view tree for a TextView whose text matches exactly.
		if(view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if(findText(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}
}
