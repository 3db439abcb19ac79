/*
 * A sample game activity showing the order of calls the SDK expects. It registers the billing
 * interface and the ready handler, calls PSGN.init, and reports each resume and pause. Once the
 * ready handler fires, play() sends a leaderboard score, an achievement, a plain action and the
 * dashboard. Two seconds later it requests a purchase, and the billing answer lands in
 * billingAnswer.
 */
package com.quabelia.psgn.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNBillingInterface;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNHandler;

import java.util.HashMap;

/** A small game that embeds the SDK: init with a ready handler, lifecycle calls, a billing interface, then a few calls. */
public class ExampleGameActivity extends Activity {

	/**
	 * Set by whichever billing callback runs and read by a polling loop on another thread, so
	 * volatile keeps the write visible there; null means no answer yet.
	 */
	public static volatile String billingAnswer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Example game");
		setContentView(text);

		// Both handlers are registered before init, since init queues the start-up work that may
		// call them.
		PSGN.setBillingInterface(new PSGNBillingInterface() {
			public void onSuccess(HashMap<String,Object> values) { answer("onSuccess", values); }
			public void onFail(HashMap<String,Object> values) { answer("onFail", values); }
			public void onRestore(HashMap<String,Object> values) { answer("onRestore", values); }
			public void onCancel(HashMap<String,Object> values) { answer("onCancel", values); }
		});
		PSGN.setReadyHandler(new PSGNHandler() {
			public void onComplete(HashMap<String,Object> values) {
				// onComplete may arrive from the SDK's worker thread, so play() is moved onto the
				// UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						play();
					}});
			}
			public void onFail(HashMap<String,Object> values) {
				System.out.println("GAME: PSGN failed to start");
			}
		});
		PSGN.init(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each onResume/onPause pair keeps the SDK's activity count balanced: one up here, one
		// down in onPause.
		PSGN.activityStarted(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PSGN.activityPaused(this);
	}

	private void play() {
		System.out.println("GAME: PSGN is ready");
		HashMap<String,Object> score = new HashMap<String,Object>();
		score.put(PSGNConst.HASH_VALUES_LEADERBOARD_ID, "high_scores");
		score.put(PSGNConst.HASH_VALUES_LEADERBOARD_SCORE, 1200);
		PSGN.doAction("PSGN_ADD_LEADERBOARD_SCORE", score);

		HashMap<String,Object> achievement = new HashMap<String,Object>();
		achievement.put(PSGNConst.HASH_VALUES_ACHIEVEMENT_ID, "first_win");
		PSGN.doAction("PSGN_ADD_ACHIEVEMENT", achievement);

		PSGN.doAction("LEVEL_COMPLETE", new HashMap<String,Object>());
		PSGN.doAction("PSGN_DASHBOARD");

		// a moment later the player buys an item
		getWindow().getDecorView().postDelayed(new Runnable() {
			// Runs on the UI thread 2000 ms after play(), because it was posted through the decor
			// view.
			public void run() {
				HashMap<String,Object> purchase = new HashMap<String,Object>();
				purchase.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, "102");
				PSGN.doAction("PSGN_PURCHASE", purchase);
			}}, 2000);
	}

	private static void answer(String name, HashMap<String,Object> values) {
		// values.get("error") prints null when the SDK puts no error in the map.
		System.out.println("GAME: billing " + name + " " + values.get("error"));
		billingAnswer = name;
	}
}
