/*
 * Decides whether a server-sent action may be served, using per-response rule state kept in a
 * private SharedPreferences file. validRules applies the frequency, completions and delay checks
 * in that order and stops at the first failure. When every check passes, it stamps the current
 * time as the response's last-served time. storeRuleValues later counts completions and saves
 * other rule values, and setInstallTime seeds the base time for the delay check. chooseValueSet
 * and weightedRandom pick one weighted variant from a split list.
 */
package com.quabelia.psgn.server;

import android.content.Context;
import android.content.SharedPreferences;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSGNRules {

	public static boolean validRules(HashMap<String, Object> values, JSONObject response, Context context) {

		boolean allowed = true;
		SharedPreferences settings = context.getSharedPreferences(PSGNConstServer.RULE_PREFS, Context.MODE_PRIVATE);

		// With no rules object, nothing is checked or stored, and the action is allowed.
		if (!response.isNull(PSGNConstServer.SCRIPT_RULES)) {

			JSONObject rules;
			String response_id;
			try {
				rules = response.getJSONObject(PSGNConstServer.SCRIPT_RULES);
				response_id = response.getString(PSGNConstServer.SCRIPT_RESPONSE_ID);
				Utils.log(response_id);

				if (!rules.isNull(PSGNConstServer.RULE_FREQUENCY)) {

					if (!belowFrequency(settings, rules, response_id)) {
						return false;
					}

				}

				if (!rules.isNull(PSGNConstServer.RULE_COMPLETIONS)) {

					if (!completionsAvailable(settings, rules, response_id)) {
						return false;
					}

				}

				if (!rules.isNull(PSGNConstServer.RULE_DELAY)) {

					if (!delayPassed(settings, rules, response_id)) {
						return false;
					}

				}

			} catch (Exception e) {
				// Any failure while reading the rules allows the action, and returning here skips
				// the last-served timestamp below.
				if (PSGN.getProperties().has("GXDEBUG")) {
					e.printStackTrace();
				}
				return allowed;
			}
			
			//Passed all rules, so this action is getting served up. Store the current time for the frequency rule (new expiration)
			SharedPreferences.Editor editor = settings.edit();
			Calendar current_time = Calendar.getInstance();
			// The time is written even when the rules have no frequency entry, so a frequency
			// added later counts from this moment.
			editor.putLong(buildKey(response_id, PSGNConstServer.RULE_FREQUENCY), current_time.getTimeInMillis());
			editor.commit();

		}

		return allowed;

	}

	public static boolean completionsAvailable(SharedPreferences settings, JSONObject rules, String response_id) throws Exception {

		boolean result = false;

		// With no stored count, the response has never completed, so it passes whatever the
		// maximum is.
		if (settings.contains(buildKey(response_id, PSGNConstServer.RULE_COMPLETIONS))) {
			int current_count = settings.getInt(buildKey(response_id, PSGNConstServer.RULE_COMPLETIONS), 0);
			int max_count = rules.getInt(PSGNConstServer.RULE_COMPLETIONS);
			// For example, a maximum of 3 fails with 3 stored completions and passes with 2.
			if (current_count < max_count) {
				result = true;
			}
		}

		// completions requirement is new
		else {
			result = true;
		}

		return result;

	}

	public static boolean belowFrequency(SharedPreferences settings, JSONObject rules, String response_id) throws Exception {

		boolean result = true;

		// With no stored timestamp, the response has never been served, so the check passes.
		if (settings.contains(buildKey(response_id, PSGNConstServer.RULE_FREQUENCY))) {

			Calendar existing_time = Calendar.getInstance();
			Utils.log(existing_time.getTimeInMillis() + "");
			long previous_time = settings.getLong(buildKey(response_id, PSGNConstServer.RULE_FREQUENCY), 0);
			existing_time.setTimeInMillis(previous_time);

			Calendar current_time = Calendar.getInstance();
			// The frequency is a number of hours added to the last-served time. For example, if
			// the response was served at 10:00 with a frequency of 2, the check fails until the
			// time is strictly after 12:00.
			existing_time.add(Calendar.HOUR, rules.getInt(PSGNConstServer.RULE_FREQUENCY));
			if (!current_time.after(existing_time)) {
				result = false;
			}

		}

		// Frequency setting is new
		else {
			result = true;
		}

		return result;

	}

	public static boolean delayPassed(SharedPreferences settings, JSONObject rules, String response_id) throws Exception {

		boolean result = true;

		// Without an install time from setInstallTime, the delay rule is skipped and passes.
		if (settings.contains(PSGNConstServer.RULE_INSTALL_TIME)) {

			Calendar existing_time = Calendar.getInstance();
			Utils.log(existing_time.getTimeInMillis() + "");
			long previous_time = settings.getLong(PSGNConstServer.RULE_INSTALL_TIME, 0);
			existing_time.setTimeInMillis(previous_time);
			Calendar current_time = Calendar.getInstance();
			// The delay is counted in hours from install. For example, after an install at 09:00
			// with a delay of 24, the check passes only after 09:00 the next day.
			existing_time.add(Calendar.HOUR, rules.getInt(PSGNConstServer.RULE_DELAY));
			Utils.log(previous_time + " vs " + current_time.getTimeInMillis());
			if (current_time.after(existing_time)) {
				Utils.log("Current time is after existing time");
			} else {
				result = false;
			}

		} else {
			Utils.log("No install time set");
		}

		return result;

	}

	public static void setInstallTime(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PSGNConstServer.RULE_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Only the first call stores a time, so later calls keep the original install time.
		if (!settings.contains(PSGNConstServer.RULE_INSTALL_TIME)) {

			Calendar current_time = Calendar.getInstance();
			editor.putLong(PSGNConstServer.RULE_INSTALL_TIME, current_time.getTimeInMillis());

			editor.commit();

		}

	}

	public static void storeRuleValues(String json_string, Context context, JSONObject action) {

		Utils.log(json_string);
		JSONObject json_values = null;
		try {
			json_values = new JSONObject(json_string);
		} catch (Exception e) {
			if (PSGN.getProperties().has("GXDEBUG")) {
				e.printStackTrace();
			}
		}

		// Unparseable or empty JSON leaves all stored rule state unchanged.
		if (json_values == null || json_values.length() == 0)
			return;

		SharedPreferences settings = context.getSharedPreferences(PSGNConstServer.RULE_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		Iterator keys = json_values.keys();

		while (keys.hasNext()) {
			String key = keys.next().toString();
			// Only keys containing "gxrule_" are used, and removing that text gives the rule name
			// that goes into the stored key.
			if (key.contains("gxrule_")) {

				String value = json_values.optString(key);
				key = key.replace("gxrule_", "");
				// For completions, the sent value is ignored and the stored count for this
				// response id goes up by one; completionsAvailable compares that count against the
				// maximum.
				if (PSGNConstServer.RULE_COMPLETIONS.equals(key)) {

					int count = settings.getInt(buildKey(action.optString(PSGNConstServer.SCRIPT_RESPONSE_ID), key), 0);
					count += 1;
					editor.putInt(buildKey(action.optString(PSGNConstServer.SCRIPT_RESPONSE_ID), key), count);

				} else {
					editor.putString(buildKey(action.optString(PSGNConstServer.SCRIPT_RESPONSE_ID), key), value);
				}

			}

		}

		editor.commit();

	}

	public static JSONObject chooseValueSet(JSONObject values) {

		if (values.has("split")) {

			JSONArray options = null;
			try {
				options = values.getJSONArray("split");
				Utils.log(options.toString());

				int index = weightedRandom(options);
				Utils.log("Winning index: " + index);
				// On any error, values is never reassigned, so the input object is returned
				// unchanged.
				values = options.getJSONObject(index).getJSONObject("values");

			} catch (Exception e) {
				if (PSGN.getProperties().has("GXDEBUG")) {
					e.printStackTrace();
				}
			}

		}

		return values;

	}

	public static int weightedRandom(JSONArray items) throws JSONException {

		// If 1 or less, then return 0, no random done
		if (items.length() > 1) {

			float weight_sum = 0;
			ArrayList<Float> weights_base = new ArrayList<Float>();
			ArrayList<Float> final_weights = new ArrayList<Float>();

			for (int i = 0; i < items.length(); i++) {
				// Each option's "weight" is read as a string and parsed as a float; a non-numeric
				// weight throws, and chooseValueSet then keeps its unsplit values.
				weights_base.add(Float.parseFloat(items.getJSONObject(i).getString("weight")));
				weight_sum += weights_base.get(i);
			}

			for (int i = 0; i < items.length(); i++) {
				// Each weight is divided by the sum, so weights 2 and 6 become 0.25 and 0.75.
				final_weights.add(Float.parseFloat(items.getJSONObject(i).getString("weight")) / weight_sum);
			}

			// Generate random number
			int random_value = (new Random().nextInt(1000)) + 1;

			// Draws run from 1 to 1000 inclusive. With weights 2 and 6, the offsets are 250 and
			// 1000, so draws 1 to 250 pick index 0 and the rest pick index 1.
			float offset = 0;

			for (int i = 0; i < final_weights.size(); i++) {

				// The running offset stays fractional and the last one covers the rest of the
				// scale, so for three weights of 1 a draw of 1000 gives index 2.
				offset = final_weights.get(i) * 1000 + offset;
				Utils.log(random_value + " VS " + offset);

				if (random_value <= offset || i == final_weights.size() - 1) {
					return i;
				}

			}

			return 0;

		} else {
			Utils.log("Length too small");
			return 0;
		}
	}

	/**
	 * Clears every entry in the rule, config, asset, player and install preference files,
	 * committing each file.
	 */
	public static void resetConfigs(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PSGNConstServer.RULE_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();

		settings = context.getSharedPreferences(PSGNConstServer.CONFIG_PREFS, Context.MODE_PRIVATE);
		editor = settings.edit();
		editor.clear();
		editor.commit();

		settings = context.getSharedPreferences(PSGNConstServer.ASSET_PREFS, Context.MODE_PRIVATE);
		editor = settings.edit();
		editor.clear();
		editor.commit();

		settings = context.getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, Context.MODE_PRIVATE);
		editor = settings.edit();
		editor.clear();
		editor.commit();

		settings = context.getSharedPreferences(PSGNConstServer.INSTALL_PREFERENCES, Context.MODE_PRIVATE);
		editor = settings.edit();
		editor.clear();
		editor.commit();

	}

	/**
	 * The per-response keys have the form "<response id>:::<rule>"; for example, id "42" with rule
	 * "delay" gives "42:::delay".
	 */
	private static String buildKey(String response_id, String key) {

		return response_id + ":::" + key;

	}

}
