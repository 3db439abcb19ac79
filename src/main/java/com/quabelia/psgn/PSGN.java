/*
 * A static front that games call, backed by one instance of a server class that is found by name
 * on the game's class loader and created on first use. getInstance(Context) loads the stored
 * properties, loads and instantiates the server and keeps it in instance; every static entry point
 * then forwards to the matching abstract ...Impl method. init and the activity lifecycle calls run
 * their work in call order on a single worker thread, while the other calls run on the caller's
 * thread. Handlers and the billing interface are static fields set by the game and read back by
 * the server through getters.
 */
package com.quabelia.psgn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public abstract class PSGN {

	/**
	 * A path with slashes; Utils.loadClass turns it into the dotted class name.
	 */
	private static final String SERVER_CLASS = "com/quabelia/psgn/server/PSGNServer";
	/**
	 * Only passed on to Utils.loadClass, which logs it.
	 */
	private static final String SERVER_JAR = "PSGN.jar";
	private static final String PROPERTY_PREFS = "com.quabelia.psgn.Properties";

	private static PSGN instance = null;
	/**
	 * Lives for the whole process; filled from shared preferences by the first
	 * getInstance(Context) and updated by setProperty.
	 */
	private static JSONObject properties = new JSONObject();
	//Lifecycle calls run here, in order, off the UI thread
	private static ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Set by init and read by each activityStarted at the moment it is called, so a start reported
	 * before init passes false even if the worker handles it later.
	 */
	private static boolean launched = false;

	private static PSGNHandler readyHandler = null;
	private static PSGNHandler serviceReadyHandler = null;
	private static PSGNHandler userChangeHandler = null;
	private static PSGNHandler dialogOpenedHandler = null;
	private static PSGNHandler dialogClosedHandler = null;
	private static PSGNBillingInterface billingInterface = null;

	private Activity currentActivity = null;
	private Context applicationContext = null;
	private int activityCount = 0;
	/**
	 * Set by the server through setPSGNReady and read by isReady.
	 */
	private boolean psgnReady = false;

	/////////////////////////////////////////
	//Game entry points
	/////////////////////////////////////////

	public static void init(final Activity current_activity) {
		// getInstance runs on the calling thread, so the server class is loaded, and its static
		// init(Activity) called, before initImpl is queued.
		final PSGN psgn = getInstance(current_activity);
		launched = true;
		worker.execute(new Runnable() {
			public void run() {
				psgn.initImpl(current_activity);
			}});
	}

	public static void initService(Context context) {
		getInstance(context).initServiceImpl(context);
	}

	public static void appClose() {
		getInstance().appCloseImpl();
	}

	public static void activityStarted(final Activity current_activity) {
		final PSGN psgn = getInstance(current_activity);
		final boolean tracker_launched = launched;
		// The count changes on the caller's thread at once, before the queued Impl call runs, so
		// getActivityCount may already include a start the worker has not handled yet.
		psgn.activityCount++;
		worker.execute(new Runnable() {
			public void run() {
				psgn.activityStartedImpl(current_activity, tracker_launched);
			}});
	}

	public static void activityPaused(final Activity current_activity) {
		final PSGN psgn = getInstance(current_activity);
		// Mirrors activityStarted: the count drops at once and the pause work is queued behind any
		// earlier lifecycle work.
		psgn.activityCount--;
		worker.execute(new Runnable() {
			public void run() {
				psgn.activityPausedImpl(current_activity);
			}});
	}

	public static void getData(String type, PSGNHandler handler) {
		// The context-free forwards use getInstance(), which returns null until init, initService
		// or a lifecycle call has created the server.
		getInstance().getDataImpl(type, handler);
	}

	public static void getData(String type, HashMap<String,Object> values, PSGNHandler handler) {
		getInstance().getDataImpl(type, values, handler);
	}

	public static boolean fbConnected() {
		return getInstance().fbConnectedImpl();
	}

	public static boolean doAction(String action) {
		return getInstance().doActionImpl(action);
	}

	public static boolean doAction(String action, HashMap<String,Object> values) {
		return getInstance().doActionImpl(action, values);
	}

	public static boolean systemAction(String action, HashMap<String,Object> values) {
		return getInstance().systemActionImpl(action, values);
	}

	public static boolean trackAction(String action) {
		return getInstance().trackActionImpl(action);
	}

	public static JSONObject getGamePlayerData() {
		return getInstance().getGamePlayerDataImpl();
	}

	public static void setGamePlayerData(JSONObject game_player_profile) {
		getInstance().setGamePlayerDataImpl(game_player_profile);
	}

	public static void getRemoteGamePlayerData(PSGNHandler handler) {
		getInstance().getRemoteGamePlayerDataImpl(handler);
	}

	public static void checkLicense(PSGNHandler handler) {
		getInstance().checkLicenseImpl(handler);
	}

	public static boolean isReady() {
		// False both before any instance exists and until the server sets psgnReady.
		return instance != null && instance.psgnReady;
	}

	public static void setReadyHandler(PSGNHandler handler) {
		// Only stored here; the server reads it back through getReadyHandler.
		readyHandler = handler;
	}

	public static void setServiceReadyHandler(PSGNHandler handler) {
		serviceReadyHandler = handler;
	}

	public static void setUserChangeHandler(PSGNHandler handler) {
		userChangeHandler = handler;
	}

	public static void setDialogOpenedHandler(PSGNHandler handler) {
		dialogOpenedHandler = handler;
	}

	public static void setDialogClosedHandler(PSGNHandler handler) {
		dialogClosedHandler = handler;
	}

	public static void setBillingInterface(PSGNBillingInterface billing_interface) {
		billingInterface = billing_interface;
	}

	public static PSGNHandler getUserChangeHandler() {
		return userChangeHandler;
	}

	public static PSGNHandler getDialogOpenedHandler() {
		return dialogOpenedHandler;
	}

	public static PSGNHandler getDialogClosedHandler() {
		return dialogClosedHandler;
	}

	/////////////////////////////////////////
	//Properties
	/////////////////////////////////////////

	public static JSONObject getProperties() {
		return properties;
	}

	public static void setProperty(String key, String value, Context context) {
		try {
			properties.put(key, value);
		} catch (Exception e) {
			// Stack traces are printed only when a GXDEBUG property is present, the same test used
			// throughout the SDK.
			if(properties.has("GXDEBUG")) e.printStackTrace();
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(PROPERTY_PREFS, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is on disk when this returns, and a later
		// process reloads it into properties in getInstance(Context).
		editor.commit();
	}

	public static String getPlatform() {
		// Falls back to "1" when no PLATFORM property is set.
		return getProperties().optString(PSGNConst.PROPERTY_PLATFORM, "1");
	}

	/////////////////////////////////////////
	//Server instance
	/////////////////////////////////////////

	public static PSGN getInstance() {
		// May be null; only getInstance(Context) creates the instance.
		return instance;
	}

	/**
	 * synchronized so that two threads arriving at once create only one server.
	 */
	private static synchronized PSGN getInstance(Context context) {
		if(instance == null) {
			Map<String,?> stored = context.getSharedPreferences(PROPERTY_PREFS, Context.MODE_PRIVATE).getAll();
			try {
				for(Map.Entry<String,?> entry : stored.entrySet()) {
					// Stored values replace any same-named keys already in properties.
					properties.put(entry.getKey(), entry.getValue());
				}
				// If loading fails, the next reflective call throws, the catch swallows it and
				// instance stays null, so a later call tries the whole load again.
				Class<?> server = Utils.loadClass(SERVER_CLASS, SERVER_JAR, context);
				if(context instanceof Activity) {
					// The server's static init gets the activity only when the first caller is an
					// Activity; a first call from PSGNService skips it.
					server.getMethod("init", Activity.class).invoke(null, context);
				}
				// newInstance needs an accessible no-argument constructor on the server class.
				instance = (PSGN) server.newInstance();
				// The application context is kept rather than the caller's, so it stays valid
				// after the first activity is gone.
				instance.setApplicationContext(context.getApplicationContext());
			} catch (Exception e) {
				if(properties.has("GXDEBUG")) e.printStackTrace();
			}
		}
		return instance;
	}

	public PSGN getCurrentServer() {
		return this;
	}

	public void setPSGNReady(boolean psgn_ready) {
		psgnReady = psgn_ready;
	}

	public PSGNHandler getReadyHandler() {
		return readyHandler;
	}

	public PSGNHandler getServiceReadyHandler() {
		return serviceReadyHandler;
	}

	public PSGNBillingInterface getBillingInterface() {
		return billingInterface;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity current_activity) {
		currentActivity = current_activity;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(Context application_context) {
		applicationContext = application_context;
	}

	public int getActivityCount() {
		// Starts minus pauses: one resumed activity gives 1, and 0 again after its pause.
		return activityCount;
	}

	/////////////////////////////////////////
	//Server implementation
	/////////////////////////////////////////

	protected abstract void initImpl(Activity current_activity);

	protected abstract void initServiceImpl(Context context);

	protected abstract void appCloseImpl();

	/**
	 * tracker_launched is the launched flag as it stood when activityStarted was called.
	 */
	protected abstract void activityStartedImpl(Activity current_activity, boolean tracker_launched);

	protected abstract void activityPausedImpl(Activity current_activity);

	protected abstract void getDataImpl(String type, PSGNHandler handler);

	protected abstract void getDataImpl(String type, HashMap<String,Object> values, PSGNHandler handler);

	protected abstract boolean fbConnectedImpl();

	protected abstract boolean doActionImpl(String action);

	protected abstract boolean doActionImpl(String action, HashMap<String,Object> values);

	protected abstract boolean systemActionImpl(String action, HashMap<String,Object> values);

	protected abstract boolean trackActionImpl(String action);

	protected abstract JSONObject getGamePlayerDataImpl();

	protected abstract void setGamePlayerDataImpl(JSONObject game_player_profile);

	protected abstract void getRemoteGamePlayerDataImpl(PSGNHandler handler);

	protected abstract void checkLicenseImpl(PSGNHandler handler);
}
