/*
 * Carries out dashboard actions from a map of values: opening a dialog page, launching a game or
 * its store page, showing a test toast, and calling a named method by reflection. Each action uses
 * the activity stored in the map when there is one, and otherwise the current activity from PSGN.
 */
package com.quabelia.psgn.server;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.Utils;

import java.util.HashMap;

public class PSGNActions {

	public static void showDialog(final HashMap<String,Object> values) {
		final Activity activity = getActivity(values);
		// The dialog is built and shown on the UI thread, and the opened event is raised only
		// after show, inside the same runnable.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				PSGNDialog dialog = new PSGNDialog(activity, (String) values.get("url"), isSet(values, "opaque"), isSet(values, "full_screen"), isSet(values, "loading_screen"));
				if(values.containsKey("gravity")) {
					// The gravity value may arrive as a number or as text, so it is turned into
					// text and parsed; an Integer 48 and the text "48" both give 48.
					dialog.setGravity(Integer.parseInt(String.valueOf(values.get("gravity"))));
				}
				dialog.setValues(values);
				dialog.createView(0);
				dialog.show();
				PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_DIALOG_OPENED.name(), new HashMap<String,Object>());
			}});
	}

	public static void playApp(HashMap<String,Object> values) {
		Activity activity = getActivity(values);
		String package_name = String.valueOf(values.get("package"));
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(package_name);
		if(intent == null) {
			//Not installed, open its store page
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name));
		}
		Utils.log("Playing " + package_name);
		activity.startActivity(intent);
	}

	public static void testMessage(final String action, final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, "PSGN Test Mode: " + action, Toast.LENGTH_LONG).show();
			}});
	}

	public static void callFunction(String class_name, String method, HashMap<String,Object> values, Context context) throws Exception {
		Class<?> function_class = context.getClassLoader().loadClass(class_name);
		// The named class needs a public no-argument constructor and a public method taking one
		// HashMap. A new instance is made on every call, and reflection exceptions go to the
		// caller.
		function_class.getMethod(method, HashMap.class).invoke(function_class.newInstance(), values);
	}

	public static void callStaticFunction(String class_name, String method, HashMap<String,Object> values, Context context) throws Exception {
		Class<?> function_class = context.getClassLoader().loadClass(class_name);
		function_class.getMethod(method, HashMap.class).invoke(null, values);
	}

	private static Activity getActivity(HashMap<String,Object> values) {
		Object activity = values.get(PSGNConst.HASH_VALUES_ACTIVITY);
		return activity instanceof Activity ? (Activity) activity : PSGN.getInstance().getCurrentActivity();
	}

	private static boolean isSet(HashMap<String,Object> values, String key) {
		// Only a Boolean true, or text equal to "true" in any case, counts as set; a missing key
		// becomes "null", which is false.
		return Boolean.parseBoolean(String.valueOf(values.get(key)));
	}
}
