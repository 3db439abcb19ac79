/*
 * Shared Robolectric setup for the PSGN tests. It starts one NetworkStandIn for the run, points
 * every PSGN host and remote image URL at it, and wipes the static fields of the listed SDK
 * classes before each test. startGame builds an activity, installs handlers and a billing
 * interface that append to calls, then runs init and activityStarted. await and awaitCall poll
 * while pumping the main looper, because SDK work runs on background threads and posts results to
 * the UI thread. restart repeats the reset and start while keeping preferences and files.
 */
package com.quabelia.psgn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.quabelia.psgn.server.PSGNConstServer;
import com.quabelia.psgn.stub.NetworkStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the game as a game does: one network stand-in per run, fresh SDK state per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class PSGNTestBase {
	/**
	 * Static and started once, so its request counts grow across tests; tests compare with a count
	 * taken first.
	 */
	protected static NetworkStandIn server;
	protected Activity activity;
	/** Every handler and billing call, as "name:values". */
	protected final List<String> calls = new CopyOnWriteArrayList<String>();

	@Before
	public void resetPSGN() throws Exception {
		if(server == null) server = NetworkStandIn.start();
		// An earlier test may have taken the server down; each test starts with it up.
		server.setDown(false);
		String url = server.url();
		// All four hosts share one URL, so every request the SDK makes lands on the same server.
		PSGNConstServer.DVS_HOST = PSGNConstServer.HSS_HOST = PSGNConstServer.LES_HOST = PSGNConstServer.EXES_HOST = url;
		PSGNConstServer.PSGN_ICON_REMOTE_IMAGE_URL = url + "dashboard/images/btn-p.png";
		PSGNConstServer.PSGN_ICON_NOTIFICATION_REMOTE_IMAGE_URL = url + "dashboard/images/btn-p-notification.png";
		PSGNConstServer.PSGN_NOTIFICATION_BG_REMOTE_IMAGE_URL = url + "dashboard/images/notification_bg.png";
		// Only classes named here are reset; a class left out keeps its static values from the
		// previous test.
		for(String name : new String[] {"com.quabelia.psgn.PSGN", "com.quabelia.psgn.server.PSGNPlayer",
				"com.quabelia.psgn.server.PSGNTracker", "com.quabelia.psgn.server.PSGNIcon",
				"com.quabelia.psgn.server.ContentDownloader", "com.quabelia.psgn.server.PSGNBilling",
				"com.quabelia.psgn.server.facebook.impl.PSGNFacebookCommands", "com.quabelia.psgn.server.facebook.impl.Utility",
				"com.quabelia.psgn.server.facebook.impl.SessionEvents", "com.quabelia.psgn.android.BillingHelper",
				"com.quabelia.psgn.server.verizon.VZWPurchase", "com.quabelia.psgn.server.att.ATTPurchase",
				"com.quabelia.psgn.server.claro.ClaroPurchase", "com.quabelia.psgn.server.sprint.SprintPurchase",
				"com.quabelia.psgn.server.singtel.SingtelPurchase"}) {
			resetStatics(Class.forName(name));
		}
	}

	/** Static state outlives a test in Robolectric's sandbox: put each static field back to a fresh value. */
	private static void resetStatics(Class<?> type) throws Exception {
		for(Field field : type.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			// Static finals keep their loaded values; only mutable static fields are reset.
			if(!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic()) continue;
			field.setAccessible(true);
			Object value = field.get(null);
			// JSON objects and collections become a new empty instance of their own runtime class,
			// so code that adds to them never meets null. This needs a public no-argument
			// constructor.
			if(value instanceof JSONObject || value instanceof java.util.Collection) {
				field.set(null, value.getClass().newInstance());
			} else if(field.getType() == boolean.class) {
				field.set(null, false);
			} else if(!field.getType().isPrimitive() && !field.getType().isArray() && !(value instanceof String) && !(value instanceof java.util.concurrent.Executor)) {
				field.set(null, null);
			}
		}
	}

	/** Creates the game's activity, sets the handlers a game sets, calls init and activityStarted, and waits for ready and for both calls to finish. */
	protected Activity startGame() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		PSGN.setReadyHandler(handler("ready"));
		PSGN.setUserChangeHandler(handler("userChanged"));
		PSGN.setDialogOpenedHandler(handler("dialogOpened"));
		PSGN.setDialogClosedHandler(handler("dialogClosed"));
		PSGN.setBillingInterface(new PSGNBillingInterface() {
			public void onSuccess(HashMap<String,Object> values) { calls.add("onSuccess:" + values); }
			public void onFail(HashMap<String,Object> values) { calls.add("onFail:" + values); }
			public void onRestore(HashMap<String,Object> values) { calls.add("onRestore:" + values); }
			public void onCancel(HashMap<String,Object> values) { calls.add("onCancel:" + values); }
		});
		PSGN.init(activity);
		PSGN.activityStarted(activity);
		// Only the first ready call is awaited; later tests count them themselves.
		awaitCall("ready");
		// ready comes from init: let activityStarted run too before the game acts
		try {
			Field worker = PSGN.class.getDeclaredField("worker");
			worker.setAccessible(true);
			// The empty task is queued after activityStarted's work. If the worker runs its tasks
			// in order, that work is done once this task is.
			final Future<?> started = ((ExecutorService) worker.get(null)).submit(() -> {});
			await(() -> started.isDone());
		} catch(ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		return activity;
	}

	/** The game started again: fresh SDK state, the same preferences and files. */
	protected void restart() throws Exception {
		// resetPSGN touches only statics and the server, so SharedPreferences and files written by
		// the first start remain.
		resetPSGN();
		calls.clear();
		startGame();
	}

	protected PSGNHandler handler(final String name) {
		return new PSGNHandler() {
			public void onComplete(HashMap<String,Object> values) { calls.add(name + ".onComplete:" + values); }
			public void onFail(HashMap<String,Object> values) { calls.add(name + ".onFail:" + values); }
		};
	}

	/** The first recorded call that starts with prefix, waiting for it while the UI thread runs. */
	protected String awaitCall(final String prefix) {
		// A one-element array carries the match out of the anonymous Callable.
		final String[] found = new String[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				for(String call : calls) {
					if(call.startsWith(prefix)) {
						found[0] = call;
						return true;
					}
				}
				return false;
			}});
		return found[0];
	}

	/** Runs the UI thread until the condition holds, for at most 10 seconds. */
	protected static void await(Callable<Boolean> condition) {
		// Polls every 20 ms and fails with "timed out" after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		try {
			while(!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				// Running the queued UI tasks lets results posted to the main thread reach the
				// handlers before the next poll.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch(RuntimeException | Error e) {
			throw e;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		// A final idle runs the UI tasks posted by the step that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void awaitRequest(final String path) {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// server.last returns null until a request to path has arrived.
				return server.last(path) != null;
			}});
	}
}
