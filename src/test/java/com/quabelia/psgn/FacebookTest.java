/*
 * Drives the Facebook features through PSGN's public calls and checks what reached Facebook
 * through Facebook.sent() and what reached the server. Each test starts from the account set in
 * signInAccount. login runs the full proxy-activity round trip and then waits for both the friends
 * post and the updated player profile, so later steps always see a finished, connected session.
 * sent() and gets() filter the recorded items by method and compare them as "path params" strings.
 * The logout tests check that nothing further reaches Facebook, and that a Facebook action then
 * falls back to starting sign-in again.
 */
package com.quabelia.psgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.quabelia.psgn.server.facebook.Facebook;
import com.quabelia.psgn.server.facebook.impl.SessionStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Facebook sign-in, friends, invites, stream, graph and logout, as a game runs them through PSGN.doAction. */
public class FacebookTest extends PSGNTestBase {

	/** Ana's friends: Cy owns a recent photo Ana is tagged in (3 points), Bo is tagged in an older photo of Ana's (1 point). */
	@Before
	public void signInAccount() throws Exception {
		// Times are in seconds. The photo Ana is tagged in is one day old, while Bo's tag is on a
		// photo 200 days old, which gives the 3-versus-1 ranking the login test expects.
		long day = 86400, now = System.currentTimeMillis() / 1000;
		Facebook.setAccount(new JSONObject("{id:'100',name:'Ana',picture:'http://img/ana_q.jpg',friends:["
				+ "{uid:'201',name:'Bo',pic_square:'b_q.jpg'},{uid:'202',name:'Cy',pic_square:'c_q.jpg'},{uid:'203',name:'Di',pic_square:'d_q.jpg'}],"
				+ "photos:[{owner:'202',created:" + (now - day) + ",tags:['100']},{owner:'100',created:" + (now - 200 * day) + ",tags:['201']}]}"));
		// Clearing Facebook.sent() here means sent() and gets() count only what this test sends.
		Facebook.sent().clear();
	}

	/** The SDK opens its proxy activity, which opens the sign-in screen; the screen answers with resultCode. */
	private Activity signIn(int result_code) {
		// doAction returns true when it starts sign-in: the game's activity starts the proxy
		// activity with the action in PROXY_ACTION.
		assertTrue(PSGN.doAction(PSGNConst.PSGN_FACEBOOK_LOGIN));
		Intent proxy_intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PSGNConst.PSGN_FACEBOOK_LOGIN, proxy_intent.getStringExtra(PSGNConst.PROXY_ACTION));
		// Robolectric only records a started activity, so the proxy has to be built from that
		// intent here for it to run.
		Activity proxy = Robolectric.buildActivity(PSGNProxyActivity.class, proxy_intent).setup().get();
		Intent sign_in = shadowOf(proxy).getNextStartedActivity();
		assertEquals(Facebook.SIGN_IN_ACTION, sign_in.getAction());
		// Feeding the result back to the proxy is what completes or cancels the login; both
		// callers then expect the proxy to be finishing.
		shadowOf(proxy).receiveResult(sign_in, result_code, new Intent());
		return proxy;
	}

	private Activity login() {
		startGame();
		// The count is taken before signing in because the server is shared by the whole run, so
		// only a newer processFriends.php post ends the wait.
		final int posted = server.count("processFriends.php");
		Activity proxy = signIn(Activity.RESULT_OK);
		await(() -> server.count("processFriends.php") > posted);
		// The fbid shows up in the profile only once the login has been applied. Waiting for it as
		// well as the post keeps tests from acting on a half-done login.
		await(() -> player().contains("\"fbid\":\"100\""));
		return proxy;
	}

	/** The game's own profile as getData hands it over. */
	private String player() {
		// Older player answers are dropped so that awaitCall returns this request's answer, not
		// the first one ever recorded.
		calls.removeIf(call -> call.startsWith("player."));
		PSGN.getData("PSGN_PLAYER", handler("player"));
		return awaitCall("player.onComplete");
	}

	@Test
	public void loginSavesSessionUpdatesPlayerAndPostsRankedFriends() throws Exception {
		Activity proxy = login();
		assertTrue(proxy.isFinishing());
		assertTrue(PSGN.fbConnected());
		// A new Facebook object restoring from the activity shows the session was stored, not just
		// left on the SDK's objects.
		assertTrue(SessionStore.restore(new Facebook("app"), activity));
		assertTrue(player().contains("\"name\":\"Ana\""));
		awaitCall("userChanged.onComplete");

		// galaxy_friends is a JSON string. Friends with photo points go in top_fb_friends with Cy
		// (3) before Bo (1), and Di, who has no photo, goes in fb_friends.
		JSONObject friends = new JSONObject(server.last("processFriends.php").params.get("galaxy_friends"));
		JSONArray top = friends.getJSONArray("top_fb_friends");
		assertEquals("202", top.getJSONObject(0).getString("fbid"));
		assertEquals(3, top.getJSONObject(0).getInt("popularity"));
		assertEquals("201", top.getJSONObject(1).getString("fbid"));
		assertEquals("203", friends.getJSONArray("fb_friends").getJSONObject(0).getString("fbid"));
	}

	@Test
	public void cancelledSignInFailsTheLogin() {
		startGame();
		Activity proxy = signIn(Activity.RESULT_CANCELED);
		assertTrue(proxy.isFinishing());
		// A canceled sign-in leaves Facebook disconnected and shows this toast.
		assertEquals("Login Failed: Action Canceled", ShadowToast.getTextOfLatestToast());
		assertFalse(PSGN.fbConnected());
	}

	@Test
	public void invitesStreamAndGraphReachFacebookUntilLogout() throws Exception {
		login();
		HashMap<String,Object> one = new HashMap<String,Object>();
		one.put(PSGNConst.HASH_VALUES_FACEBOOK_ID, "201");
		HashMap<String,Object> graph = new HashMap<String,Object>();
		graph.put(PSGNConst.HASH_VALUES_FACEBOOK_GRAPH_NAMESPACE, "game");
		graph.put(PSGNConst.HASH_VALUES_FACEBOOK_GRAPH_ACTION, "beat");
		Bundle level = new Bundle();
		level.putString("level", "level-1");
		graph.put(PSGNConst.HASH_VALUES_FACEBOOK_GRAPH_PARAM_BUNDLE, level);
		HashMap<String,Object> stream = new HashMap<String,Object>();
		stream.put(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_NAME, "High score");

		// The three dialog actions are recorded as "dialog" items in call order. One of them also
		// starts the proxy activity, which has to be built and finish before the graph post.
		PSGN.doAction("PSGN_FACEBOOK_MASS_INVITE");
		PSGN.doAction("PSGN_FACEBOOK_INVITE_ONE", one);
		PSGN.doAction("PSGN_FACEBOOK_UPDATE_STREAM", stream);
		Activity proxy = Robolectric.buildActivity(PSGNProxyActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertTrue(proxy.isFinishing());
		PSGN.doAction("PSGN_FACEBOOK_UPDATE_GRAPH", graph);
		// The graph post completes in the background, so the test waits for it before comparing.
		await(() -> sent("POST").size() == 1);
		// The mass invite carries only the message. The single invite adds "to" with the id taken
		// from HASH_VALUES_FACEBOOK_ID.
		assertEquals(Arrays.asList("apprequests {\"message\":\"Invite Friends\"}", "apprequests {\"message\":\"Join me!\",\"to\":\"201\"}",
				"stream.publish {\"name\":\"High score\"}"), sent("dialog"));
		assertEquals("me/game:beat {\"level\":\"level-1\"}", sent("POST").get(0));

		PSGN.doAction("PSGN_FACEBOOK_LOGOUT");
		assertFalse(PSGN.fbConnected());
		// After logout a Facebook action returns false and starts sign-in instead. The dialog
		// count staying at 3 shows the invite never reached Facebook.
		assertFalse(PSGN.doAction("PSGN_FACEBOOK_MASS_INVITE"));
		assertEquals(PSGNConst.PSGN_FACEBOOK_LOGIN, shadowOf(activity).getNextStartedActivity().getStringExtra(PSGNConst.PROXY_ACTION));
		assertEquals(3, sent("dialog").size());
	}

	@Test
	public void logoutKeepsTheSessionClosedOnLoginAndAfterARestart() throws Exception {
		login();
		PSGN.doAction("PSGN_FACEBOOK_LOGOUT");
		// Cleared after logout so that the final isEmpty check covers only PSGN_LOGIN and the
		// restart.
		Facebook.sent().clear();
		PSGN.doAction("PSGN_LOGIN");
		assertFalse(PSGN.fbConnected());
		// restart keeps the preferences and files, so a saved session would reconnect here; logout
		// must have removed it.
		restart();
		assertFalse(PSGN.fbConnected());
		assertTrue(Facebook.sent().isEmpty());
	}

	/** What reached Facebook with this method, as "path params". */
	private static List<String> sent(String method) {
		List<String> found = new ArrayList<String>();
		for(JSONObject item : Facebook.sent()) {
			// An item with no params concatenates as "path null".
			if(item.optString("method").equals(method)) found.add(item.optString("path") + " " + item.optJSONObject("params"));
		}
		return found;
	}

	@Test
	public void savedSessionRequestsUserDataOnUpdateAndLogin() {
		login();
		for(String action : new String[] {"PSGN_UPDATE_FACEBOOK", "PSGN_LOGIN"}) {
			// Counts are taken before each action, so each of the two actions must add exactly one
			// "me" request and one "fql" request.
			final long me = gets("me "), fql = gets("fql ");
			assertTrue(PSGN.doAction(action));
			await(() -> gets("me ") == me + 1 && gets("fql ") == fql + 1);
		}
	}

	private static long gets(String path) {
		// The trailing space in "me " and "fql " keeps paths such as "me/game:beat" from being
		// counted.
		return sent("GET").stream().filter(request -> request.startsWith(path)).count();
	}

	@Test
	public void withoutNetworkFacebookActionsShowTheAlert() {
		startGame();
		// With no active network info, the SDK sees no connection.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(PSGN.doAction(PSGNConst.PSGN_FACEBOOK_LOGIN));
		assertEquals("You must be connected to the internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The alert replaces sign-in: no proxy activity was started.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
