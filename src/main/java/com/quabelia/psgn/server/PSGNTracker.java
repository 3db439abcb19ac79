/*
 * Records install, app-open and in-app action events for the player. trackInstall and trackOpen
 * call the HSS server with the player's variables and copy guid and uguid_key from the reply into
 * the PSGNPlayer profile. trackAction and purchaseConversion keep per-session action logs as JSON
 * arrays in the ACTION_VALUES shared preferences. All state lives in one lazily created instance,
 * and its application context must be set before any tracking call, since every method reads
 * preferences through it.
 */
package com.quabelia.psgn.server;

import android.content.Context;
import android.content.SharedPreferences;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.Utils;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class PSGNTracker {
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static PSGNTracker instance = null;
    private Context              applicationContext = null;
    
    /**
     * Protected so that callers go through getInstance.
     */
    protected PSGNTracker() {} 
    
    public static PSGNTracker getInstance() {
        if(instance == null) {
            instance = new PSGNTracker();
        }
        return instance;
    }
	
    public void trackInstall(){
    	SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.INSTALL_PREFERENCES, Context.MODE_PRIVATE);
		// The install call is made only while INSTALLED_KEY is false; the flag is written only
		// after a reply without an error field has been fully processed, so a failed request is
		// retried on a later launch.
		if (!settings.getBoolean(PSGNConstServer.INSTALLED_KEY, false)) {
			try {
				String response = Utils.curl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.HSS_HOST + PSGNConstServer.INSTALL_URL));
				JSONObject response_obj = new JSONObject(response);
				if (response_obj.has("error")) {
					// An error reply returns before setInstallTime, leaving both the flag and the
					// install time unset.
					return;
				}
				if(response_obj.has("fb_app_id")){
					PSGNPlayer.getInstance().setFbAppId(response_obj.optString("fb_app_id",""));
				}
				
				// get throws when guid is missing, which skips setting the flag but still reaches
				// setInstallTime below.
				PSGNPlayer.getInstance().getPlayerProfile().put("guid", response_obj.get("guid"));
				PSGNPlayer.getInstance().getPlayerProfile().put("uguid_key", response_obj.optString("uguid_key", ""));
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(PSGNConstServer.INSTALLED_KEY, true);
				editor.commit();

			} catch (Exception e) {
				if(PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
			}
			// Runs after both success and caught exceptions, so the install time can be recorded
			// again on a retried launch.
			PSGNRules.setInstallTime(getApplicationContext());
		}
    }
    
    /**
     * Returns true only when the server reports a newer config version than the one stored
     * locally.
     */
    public boolean trackOpen(){
    	String results = Utils.curl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.HSS_HOST + PSGNConstServer.OPEN_URL));
    	boolean config_update = false;
    	try {
			JSONObject remote_profile = new JSONObject(results);
			if(remote_profile.has("error")){
				return config_update;
			}else{
				PSGNPlayer.getInstance().getPlayerProfile().put("guid", remote_profile.get("guid"));
				PSGNPlayer.getInstance().getPlayerProfile().put("uguid_key", remote_profile.optString("uguid_key", ""));
				PSGNPlayer.getInstance().getPlayerProfile().put(PSGNConstServer.PLAYER_CONFIG_VERSION, remote_profile.optInt(PSGNConstServer.PLAYER_CONFIG_VERSION, 0));
				
				SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, Context.MODE_PRIVATE);
				Integer config_version = settings.getInt(PSGNConstServer.PLAYER_CONFIG_VERSION, 0);
				Utils.log(config_version + " VS " + remote_profile.optInt(PSGNConstServer.PLAYER_CONFIG_VERSION, 0));
				// Stored version against remote version, each 0 when absent: local 3 against
				// remote 5 gives true, while 5 against 5 or 5 against 3 gives false.
				if(config_version >= remote_profile.optInt(PSGNConstServer.PLAYER_CONFIG_VERSION, 0))
					config_update = false;
				else
					config_update = true;
				
				PSGNPlayer.getInstance().savePlayerProfile();
			}
		} catch (Exception e) {
			// Parse or lookup failures always print here and report no update, but unlike an error
			// reply they still fall through to getFullProfile.
			e.printStackTrace(); 
			config_update = false;
		}
		PSGNPlayer.getInstance().getFullProfile();
		return config_update;
    }

    /**
     * Sets conv to 1 on the first logged action in the session whose name contains PSGN_PURCHASE,
     * then writes the session back. Later purchase entries stay unchanged because the loop breaks;
     * an entry without a properties object throws, and then nothing is saved.
     */
    public void purchaseConversion(String action_session_key){
    	Utils.log("Logging conversion....");
        SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.ACTION_VALUES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String action_session_string = settings.getString(action_session_key, "");
        Utils.log(action_session_string);
        if(action_session_string != null && action_session_string != ""){
			try {
				JSONArray action_session = new JSONArray(action_session_string);
				JSONObject action;
				for(int i = 0; i < action_session.length(); i++){
					action = action_session.getJSONObject(i);
					if(action.optString("action", "").contains("PSGN_PURCHASE")){
						JSONObject action_properties = action.getJSONObject("properties");
						action_properties.putOpt("conv", 1);
						action.put("properties", action_properties);
						action_session.put(i, action);
						Utils.log("PSGN Purchase Updated");
						break;
					}
				}
				Utils.log("Finished finding purchases");
				Utils.log(action_session.toString());
				editor.putString(action_session_key, action_session.toString());
				editor.commit();
			} catch (Exception e) {
				if(PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
			}
        }
    }
    
    /**
     * Starts a new session with no properties and returns its generated key.
     */
    public String trackAction(String action){
    	return trackAction(action,new JSONObject(),"");
    }
    /**
     * Appends one entry {time, action, properties} to the JSON array stored under the session key
     * and returns that key, so callers can add later actions to the same session. A null or empty
     * key is replaced by the current time in milliseconds, which starts a new session.
     */
    public String trackAction(String action,JSONObject action_properties_object, String action_session_key){
    	
    	String action_properties = action_properties_object.toString();
		if(action_session_key == null || action_session_key.length() < 1){
			Calendar current_time = Calendar.getInstance();	
	        action_session_key = String.valueOf(current_time.getTimeInMillis());
		}

		SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.ACTION_VALUES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		String action_session_string = settings.getString(action_session_key, "");
		JSONArray action_session = null;

		if(action_session_string != null && action_session_string != ""){
			try {
				action_session = new JSONArray(action_session_string);
			} catch (Exception e) {
				if(PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
			}
		}
        
		// A missing or unparsable stored value starts a fresh array, so a corrupt session is
		// overwritten by one holding only this action.
		if(action_session == null){
			action_session = new JSONArray();
		}
		
        JSONObject action_data;
		try {
			action_data = new JSONObject();
			action_data.put("time", Calendar.getInstance().getTimeInMillis() );//in milliseconds
			action_data.put("action", action);
			if(action_properties != null && action_properties != ""){
				action_data.put("properties", new JSONObject(action_properties));
			}else{
				action_data.put("properties", new JSONObject());
			}
			action_session.put(action_data);
			editor.putString(action_session_key, action_session.toString());
			Utils.log("Putting: " + action_session.toString());
		} catch (Exception e) {
			if(PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
		}

		// Committed even if building the entry failed; in that case nothing was put, so the stored
		// data stays as it was.
		editor.commit();
    	return action_session_key;
    }
    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Must be given a context before any tracking method runs, since they all read
     * SharedPreferences through it.
     */
    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }
}
