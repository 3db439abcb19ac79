/*
 * Glues the app's activity and service lifecycle to tracking, remote configuration, scripted
 * actions, social sharing, billing and the dashboard overlay. initImpl runs once from the first
 * activity: it loads properties, restores the player id, tracks the install and open, fetches
 * config and assets when needed, and starts a session. After that, lifecycle callbacks keep a
 * session record in SharedPreferences, and an AlarmManager alarm later ends it and posts the
 * queued tracking data. doActionImpl handles app-facing actions. systemActionImpl handles actions
 * coming back from the proxy activity or the service. Any other action name is looked up in the
 * downloaded script and run by reflection.
 */
package com.quabelia.psgn.server;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.PSGNHandler;
import com.quabelia.psgn.PSGNProxyActivity;
import com.quabelia.psgn.PSGNService;
import com.quabelia.psgn.Utils;
import com.quabelia.psgn.android.BillingService;
import com.quabelia.psgn.server.att.ATTPurchase;
import com.quabelia.psgn.server.claro.ClaroPurchase;
import com.quabelia.psgn.server.facebook.impl.PSGNFacebookCommands;
import com.quabelia.psgn.server.facebook.impl.SessionStore;
import com.quabelia.psgn.server.facebook.impl.Utility;
import com.quabelia.psgn.server.purchase.PSGNPurchaseBase;
import com.quabelia.psgn.server.singtel.SingtelPurchase;
import com.quabelia.psgn.server.sprint.SprintPurchase;
import com.quabelia.psgn.server.verizon.VZWPurchase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server-side implementation of PSGN, whose *Impl hooks this class fills in. Most state is kept in
 * singletons (PSGNPlayer, PSGNTracker, PSGNFacebookCommands, PSGNIcon) and in SharedPreferences,
 * so only a few fields live on the instance.
 */
public class PSGNServer extends PSGN {

	/**
	 * Set when the last visible activity pauses without finishing, and cleared on the next
	 * activity start. checkSendHome uses it as a fallback when the background check throws.
	 */
	private boolean inBackground = false;
	/**
	 * True from the end of initImpl until the first activityStartedImpl. That first start then
	 * skips trackOpenAndConfig, because initImpl has just tracked the open itself.
	 */
	private boolean initSetup = false;
	/**
	 * Becomes true after initImpl or initServiceImpl. A later service init sees it and skips
	 * reloading classes and contexts.
	 */
	private boolean setup = false;
	/**
	 * Listeners taken from the host PSGN class by reflection in loadLegacySafeData. Each stays
	 * null when that getter does not exist, which is why every dispatch site null-checks it.
	 */
	private PSGNHandler userChangeHandler = null;
	private PSGNHandler dialogOpenedHandler = null;
	private PSGNHandler dialogClosedHandler = null;
	/**
	 * Holds the action values while a PSGNProxyActivity is in flight. The proxy's return trip
	 * through systemActionImpl, or processAction with from_proxy set, merges new values into it
	 * and then sets it back to null, so each stash is used only once.
	 */
	private HashMap<String,Object> proxy_cache;
	private PSGNHandler ready_handler;

    /**
     * Does nothing. All real setup happens in initImpl, which is reached through the PSGN base
     * class.
     */
    public static void init(Activity current_activity) {		
		//Dummy method to get things initialized
	}
	
	/**
	 * Runs the startup steps in a fixed order. Properties must be loaded first, because GXDEBUG,
	 * REMOTE_SB and the icon setting are read from them later. The player GUID must be loaded
	 * before tracking, since tracking URLs are built with PSGNPlayer.appendVariables.
	 */
	protected void initImpl(Activity current_activity) {
		Utils.log("----------------INITING MAIN JAR----------------");
		
		setCurrentActivity(current_activity);
		PSGNPlayer.getInstance().setApplicationContext(current_activity.getApplicationContext());
		PSGNTracker.getInstance().setApplicationContext(current_activity.getApplicationContext());
		
		//Setup Static Properties
		loadPropertiesFile();
		
		//Load Legacy Data to be safe
		loadLegacySafeData();
		//Load Player Guid/Secret
		PSGNPlayer.getInstance().loadPlayerGUID();
		
		//Tracking Install
		PSGNTracker.getInstance().trackInstall();
		
		//Facebook Init
		PSGNFacebookCommands.getInstance().initialize(current_activity);
		//Tracking Open
		PSGNPlayer.getInstance().setNeedsConfig(PSGNTracker.getInstance().trackOpen());
		//Check if config is up to date
		if(PSGNPlayer.getInstance().needsConfig()) {
			// downloadConfiguration runs synchronously on the calling thread, so a network fetch
			// here delays the rest of initImpl.
			Utils.log("Needs config");
			//Get the configuration and assets
			downloadConfiguration();
		} else {
			//Server is ready
			PSGNReady();
			Utils.log("Doesnt need config");
		}
		
		//Download dashboard cache
		PSGNPlayer.getInstance().refreshDashboardCache();
		
		//First Session Start
		sessionStart(current_activity);
		
		// Tells the next activityStartedImpl that the open was already tracked, so it is not
		// tracked twice.
		initSetup = true;
		
		// A stored access token, even if expired, triggers a refresh so that later session checks
		// see a current token.
		if (Utility.mFacebook.getAccessToken() != null) {
			PSGNFacebookCommands.getInstance().refreshToken(current_activity);
		}
		
		setup = true;
		
	}
	
	/**
	 * Initialises a service process that started without any activity. It runs only when initImpl
	 * has not already set things up. The service-ready handler is notified on every call,
	 * including when setup was already done.
	 */
	protected void initServiceImpl(Context context) {
		if(!setup) {
			Utils.log("----------------INITING SERVICE----------------");
			
			setApplicationContext(context.getApplicationContext());
			// Loads PSGNPlayer from PSGN.jar before PSGNPlayer.getInstance is first used on the
			// next line.
			Utils.loadClass("com/quabelia/psgn/server/PSGNPlayer","PSGN.jar",getApplicationContext());
			PSGNPlayer.getInstance().setApplicationContext(context.getApplicationContext());
			PSGNTracker.getInstance().setApplicationContext(context.getApplicationContext());
			
			//Facebook Init
			PSGNFacebookCommands.getInstance().initialize(context);
			
			setup = true;
		}
		
		if(PSGN.getInstance().getServiceReadyHandler() != null) {
			PSGN.getInstance().getServiceReadyHandler().onComplete(null);
		}
	}
	

	
	protected void appCloseImpl()  {
	}
	
	/**
	 * Removes the floating icon on every pause. When no activities remain, the session is paused
	 * if the activity is merely hidden, or ended if it is finishing. Either way the send-back
	 * alarm is re-armed, so queued data is posted once the app stays away.
	 */
	protected void activityPausedImpl(Activity current_activity) {
		Utils.log("Activity Paused");
		PSGNIcon.getInstance().remove();
		if(getActivityCount() == 0) {
			// isFinishing is false when the user leaves for another app. For example, pressing
			// Home gives inBackground true and a session pause, while pressing Back on the last
			// activity finishes it and ends the session.
			inBackground = !current_activity.isFinishing();
			
			if(inBackground) { 
				Utils.log("Im backgrounded!!!!");
				sessionPause(current_activity);
			} else {
				sessionEnd(current_activity);
			}
			
			startSendBackAlarm(current_activity);
		} else {
			Utils.log(Integer.toString(getActivityCount()));
		}
	}
	


	/**
	 * Called each time an activity starts. It updates the current activity, opens or continues the
	 * session, and re-applies the persisted icon setting.
	 */
	protected void activityStartedImpl(Activity current_activity, boolean tracker_launched) {
		Utils.log("Activity Started");
		boolean new_session = false;
		//Set the current activity
		setCurrentActivity(current_activity);
		//Get the session state
		new_session  = sessionStart(current_activity);
		
		// Together with the else branch, this runs trackOpenAndConfig for a new session when
		// either this is the only activity or the tracker did not launch it. It is also skipped
		// once right after initImpl, while initSetup is still true.
		if(getActivityCount() == 1 && tracker_launched && new_session) {
			Utils.log("FIRST ACTIVITY");
			//Tracking Open
			if(!initSetup)
				trackOpenAndConfig();
		} else {
			if(!tracker_launched && new_session) {
    			if(!initSetup)
    				trackOpenAndConfig();
			}
		}
		
		
		//Show Icon
		if(!PSGN.getProperties().isNull(PSGNConst.PROPERTY_ICON) && PSGN.getProperties().optString(PSGNConst.PROPERTY_ICON).equalsIgnoreCase(PSGNConst.PROPERTY_VALUE_ICON_SHOW)) {
			// Shows the floating icon only when the icon property equals the show value. Any other
			// value, or no value, removes it, so PSGN_SHOW_ICON and PSGN_HIDE_ICON persist across
			// starts.
			PSGNIcon.getInstance().setup(getCurrentActivity());
			PSGNIcon.getInstance().showButton();
		} else {
			PSGNIcon.getInstance().remove();
		}
		
		// Clears both flags here, so only the first start after initImpl is exempt from open
		// tracking, and a return to the foreground cancels the background fallback.
		initSetup = false;
		inBackground = false;
	}
	
	/**
	 * Convenience overload that starts with an empty result map.
	 */
	protected void getDataImpl(String type, PSGNHandler handler) {
		HashMap<String,Object> values = new HashMap<String,Object>();
		getDataImpl(type, values, handler);
	}
	
	/**
	 * Runs the lookup on a new thread, so the handler is always called from that background
	 * thread, never from the caller's. Results are added to the caller's own map, which is then
	 * passed to onComplete or onFail.
	 */
	protected void getDataImpl(String type, HashMap<String,Object> values , PSGNHandler handler) {
		final String final_type = type;
	    new Thread(new Runnable() { 
			@Override
			public void run() {
				
				//Confirm we support this request
				
				PSGNConstServer.PSGNDataTypes type_value = null;
				
				try {
					// valueOf throws for a name that is not a PSGNDataTypes constant. The
					// exception is swallowed, so an unknown type skips the switch and ends at the
					// final onComplete with the map unchanged.
					type_value = PSGNConstServer.PSGNDataTypes.valueOf(final_type);
				} catch(IllegalArgumentException iae) {
					//Not Found
				}
				
				if(type_value != null) {
					
					switch (type_value) {
					case PSGN_PLAYER:
						// Builds a reduced profile holding only name, picture, guid and fbid.
						// optString turns a missing field into an empty string, so all four keys
						// are always present.
						JSONObject player_profile = new JSONObject();
						JSONObject internal_player_profile = new JSONObject();
						
						//Determine what profile we need
						if(values.containsKey(PSGNConst.DATA_PLAYER_ID))
							internal_player_profile = PSGNPlayer.getInstance().getFriendProfile(values.get(PSGNConst.DATA_PLAYER_ID).toString());
						else
							internal_player_profile = PSGNPlayer.getInstance().getSmallProfile();
						
						//Loop through and build the profile JSON Object
						try {
							player_profile.putOpt("name", internal_player_profile.optString("name"));
							player_profile.putOpt("picture", internal_player_profile.optString("picture"));
							player_profile.putOpt("guid", internal_player_profile.optString("guid"));
							player_profile.putOpt("fbid", internal_player_profile.optString("fbid"));
						} catch (Exception e) {
							if(PSGN.getProperties().has("GXDEBUG")) {
								e.printStackTrace();
							}
						}

						Utils.log(player_profile.toString());
						
						//Add the JSON Object to the data set values
						values.put(PSGNConst.HASH_VALUES_PLAYER_DATA, player_profile);
						
						//Return values back to caller
						handler.onComplete(values);
						
						return;
					case PSGN_FRIENDS:
						JSONObject friends = new JSONObject();

						//Add the friends JSON Object to the data set values
						try {
							friends.put("friends", PSGNPlayer.getInstance().getNetworkFriends(50));
						} catch (Exception e) {
							if(PSGN.getProperties().has("GXDEBUG")) {
								e.printStackTrace();
							}
						}
						values.put(PSGNConst.HASH_VALUES_FRIEND_DATA, friends);
						
						// return values back to caller
						handler.onComplete(values);
						
						return;
					case PSGN_GUID:
						//Add the player guid to the data set values
						values.put(PSGNConstServer.HASH_VALUES_PLAYER_GUID, PSGNPlayer.getInstance().getGUID());
						
						//Return values back to caller
						handler.onComplete(values);
						
						return;
					case PSGN_GET_AVAILABLE_EXPANSIONS:
						// The expansion requests send the caller's type or id as a query
						// parameter. curl returning an empty string is treated as failure and goes
						// to onFail; any other text, unparsed, goes to onComplete.
						String type = (String)values.get("type");
						String params = "&type="+type;
						
						String exps = Utils.curl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.EXES_HOST + PSGNConstServer.GET_AVAILABLE_EXPANSIONS, params));
						
						if(exps.length() == 0) {
							handler.onFail(values);
						} else {
							values.put("expansions", exps);
							handler.onComplete(values);
						}
						
						return;
					case PSGN_GET_EXPANSION:
						String id = (String)values.get("id");
						params = "&id="+ id;


						exps = Utils.curl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.EXES_HOST + PSGNConstServer.GET_EXPANSION, params));
						
						if(exps.length() == 0) {
							handler.onFail(values);
						} else {
							values.put("expansion", exps);
							handler.onComplete(values);
						}
						
						return;
					case PSGN_GET_SUBSCRIPTIONS:

						// Unlike the expansion calls, this request adds no parameters beyond those
						// appendVariables supplies.
						String subscriptions = Utils.curl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.DVS_HOST +PSGNConstServer.GET_SUBSCRIPTIONS));
						
						if(subscriptions.length() == 0) {
							handler.onFail(values);
						} else {
							values.put("subscriptions", subscriptions);
							handler.onComplete(values);
						}
						
						return;
					}
				}
				
				//Return Values back to caller
				handler.onComplete(values);
			}}).start();
	}
	

	/**
	 * Reports false when the Facebook object was never created, and otherwise the SDK's own
	 * session validity.
	 */
	public boolean fbConnectedImpl()  {
		if(Utility.mFacebook != null) {
			return Utility.mFacebook.isSessionValid();
		}
		return false;
	}
	
	/**
	 * Takes the session key from the values when present, otherwise uses an empty string, and
	 * delegates to the three-argument form.
	 */
	public boolean systemActionImpl(String action, HashMap<String,Object> values) {
		String action_session_key = "";
		if(values.containsKey(PSGNConstServer.HASH_VALUES_SESSION_KEY))
			action_session_key = values.get(PSGNConstServer.HASH_VALUES_SESSION_KEY).toString();

		return systemActionImpl(action, values, action_session_key);
	}
	
	/**
	 * Handles actions coming back from PSGNProxyActivity, the service alarm or other internal
	 * callers. Internal enum actions run directly and return true. Any other name is run as a
	 * script action with from_proxy set, so a step that needs a proxy executes now instead of
	 * launching another proxy.
	 */
	public boolean systemActionImpl(String action, HashMap<String,Object> values, String action_session_key) {
		Utils.log("ACTION: " + action + " KEY: " + action_session_key);

		PSGNConstServer.PSGNActions action_value = null;
		
		try {
			action_value = PSGNConstServer.PSGNActions.valueOf(action);
		} catch(IllegalArgumentException iae) {
			//Not Found
		}
		
		if(action_value != null) {
			
			switch (action_value) {
			case PSGN_OPEN_BROWSER: 
				PSGNTracker.getInstance().trackAction(action, PSGNServerUtils.convert(values), action_session_key);
				
				// String.valueOf turns a missing url into the text "null", which Uri.parse still
				// accepts.
				String url = String.valueOf(values.get("url"));

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getCurrentActivity().startActivity(intent);
				
				return true;
			case PSGN_SEND_BACK:
				
				// Runs on a separate thread because checkSendHome may post tracking data over the
				// network.
				new Thread(new Runnable() {
					public void run() {
						checkSendHome();
					}}).start();

				return true;
			case PSGN_PURCHASE_COMPLETE:
				
				Utils.log("Purchase complete");
				Utils.log("Purchase Key: " + action_session_key);
				// Records the conversion against the purchase's session key before the app's
				// billing listener is told. With no billing interface set, only the conversion is
				// tracked.
				PSGNTracker.getInstance().purchaseConversion(action_session_key);
				
				if(getBillingInterface() != null)
					getBillingInterface().onSuccess(values);
				return true;
			case PSGN_PURCHASE_FAIL:
				
				if(getBillingInterface() != null)
					getBillingInterface().onFail(values);
				
				return true;
			case PSGN_PURCHASE_RESTORED:
				
				if(getBillingInterface() != null)
					getBillingInterface().onRestore(values);
				return true;
			case PSGN_PURCHASE_CANCEL:
				
				if(getBillingInterface() != null)
					getBillingInterface().onCancel(values);
				return true;
			case PSGN_FACEBOOK_LOGIN:
				
				Activity login_activity = (Activity) values.get(PSGNConst.HASH_VALUES_ACTIVITY);
				PSGNFacebookCommands.getInstance().showFBLogin(login_activity);
				return true;
			case PSGN_FACEBOOK_MASS_INVITE: {
				
				// Merges the proxy's values into the values stashed before the proxy launched. It
				// then hands over the combined map and clears the field so the same stash cannot
				// be used again. When nothing was stashed, the invite receives null.
				if(values != null && this.proxy_cache != null) {
					this.proxy_cache.putAll(values);
				}
				
				HashMap<String,Object> proxy_cache = this.proxy_cache;
				this.proxy_cache = null;
				
				PSGNFacebookCommands.getInstance().inviteMultiple(proxy_cache);
				
				return true;
			}
			case PSGN_FACEBOOK_INVITE_ONE: {
				
				if(values != null && this.proxy_cache != null) {
					this.proxy_cache.putAll(values);
				}
				
				HashMap<String,Object> proxy_cache = this.proxy_cache;
				this.proxy_cache = null;
				
				PSGNFacebookCommands.getInstance().inviteSingle(proxy_cache);
				
				return true;
			}
			case PSGN_FACEBOOK_UPDATE_STREAM: {
				
				if(values != null && this.proxy_cache != null) {
					this.proxy_cache.putAll(values);
				}
				
				HashMap<String,Object> proxy_cache = this.proxy_cache;
				this.proxy_cache = null;
				
				PSGNFacebookCommands.getInstance().publishStream(proxy_cache);
				
				return true;
			}
			case PSGN_FACEBOOK_AUTHORIZE_CALLBACK:
				//Setup Values
				 int requestCode = Integer.parseInt(values.get("requestCode").toString());
				 // Sets the login activity before forwarding the activity result, so the Facebook
				 // callbacks that follow have an activity to work with.
				 int resultCode = Integer.parseInt(values.get("resultCode").toString());
				 Intent data = (Intent) values.get("data"); 
				 Activity loginActivity = ((Activity) values.get(PSGNConst.HASH_VALUES_ACTIVITY));
				 PSGNFacebookCommands.getInstance().setLoginActivity(loginActivity);

				 Utils.log("Calling Authorize Now");
				 
				 //Call facebook engine for authorization
				 Utility.mFacebook.authorizeCallback(requestCode, resultCode, data);
				
				return true;
			// The three listener actions below only notify the host's legacy listeners, which are
			// null when loadLegacySafeData could not find them.
			case PSGN_USER_UPDATED:
				
				Utils.log("Calling user updated");
				//Set User Updated
				if(userChangeHandler != null)
					userChangeHandler.onComplete(null);
				
		        return true;
			case PSGN_DIALOG_OPENED:
				
				//Set Dialog Opened
				if(dialogOpenedHandler != null)
					dialogOpenedHandler.onComplete(null);

		        return true;
			case PSGN_DIALOG_CLOSED:
				
				//Set Dialog Closed
				if(dialogClosedHandler != null)
					dialogClosedHandler.onComplete(null);
				
				return true;
			}
		}

		// Script actions report success when processAction completes and false on any exception,
		// such as a malformed script entry.
		boolean return_value = false;
		
		//Not internal command, script command
		try {
			processAction(action, values, true, action_session_key);
			return_value = true;
		}  catch(Exception e) {
			if(PSGN.getProperties().has("GXDEBUG")) {
				e.printStackTrace();
			}
			return_value = false;
		}

		return return_value;
	}
	
	/**
	 * Convenience overload that starts with an empty values map.
	 */
	public boolean doActionImpl(String action) {
		HashMap<String,Object> values = new HashMap<String,Object>();
		return doActionImpl(action, values);
	}	
	
	public boolean doActionImpl(String action, HashMap<String,Object> values) {
		String action_session_key = "";
		if(values.containsKey(PSGNConstServer.HASH_VALUES_SESSION_KEY))
			action_session_key = values.get(PSGNConstServer.HASH_VALUES_SESSION_KEY).toString();
		return doActionImpl(action, values, action_session_key);
	}
	
	/**
	 * Main entry for actions requested by the app. It writes the action name, session key and
	 * current activity into the caller's map, so the caller sees these changes afterwards. Most
	 * network actions return false after showing an alert when offline. Enum cases that break
	 * rather than return end at the final true.
	 */
	public boolean doActionImpl(String action, HashMap<String,Object> values, String action_session_key) {
		String trk_action = action;
		
		values.put(PSGNConst.HASH_VALUES_ACTION, action);
		
		Utils.log("Action: " + action + " KEY: " + action_session_key);

		PSGNConstServer.PSGNActions action_value = null;
		
		try {
			// An unknown name leaves action_value null and is passed to the script in the final
			// else branch.
			action_value = PSGNConstServer.PSGNActions.valueOf(action);
		} catch(IllegalArgumentException iae) {
			//Not Found
		}
		
		// Stores a non-empty session key passed as an argument, but never overwrites one already
		// in the map.
		if(!values.containsKey(PSGNConstServer.HASH_VALUES_SESSION_KEY) && !"".equals(action_session_key))
			values.put(PSGNConstServer.HASH_VALUES_SESSION_KEY, action_session_key);
		
		if(!values.containsKey(PSGNConst.HASH_VALUES_ACTIVITY)) {
			values.put(PSGNConst.HASH_VALUES_ACTIVITY, getCurrentActivity());
		}
		
		
		if(action_value != null) {
			Utils.log("Action: " + action_value.toString());
			switch (action_value) {
			case PSGN_FACEBOOK_LOGIN:
				// Offline, this shows the alert and returns false before any tracking happens.
				if(!Utils.isNetworkAvailable(getApplicationContext())) {
					noInternetAlert();
					return false;
				}
				
				if(Utility.mFacebook != null) {
					// A valid session only has its token extended and nothing is tracked. An
					// invalid session is tracked, and login then continues in PSGNProxyActivity.
					// If the Facebook object is null, nothing happens and the method still returns
					// true.
					if(Utility.mFacebook.isSessionValid()) {
						Utility.mFacebook.extendAccessTokenIfNeeded(getApplicationContext(), null);
					} else {
						// trackAction returns the session key for this event. It is added to the
						// values only when the caller did not supply one.
						String session_key = PSGNTracker.getInstance().trackAction(action, PSGNServerUtils.convert(values), action_session_key);
						if(!values.containsKey(PSGNConstServer.HASH_VALUES_SESSION_KEY)) values.put(PSGNConstServer.HASH_VALUES_SESSION_KEY, session_key);
						Utils.log("Session not valid on facebook");
						
						Intent fb_intent = new Intent(getCurrentActivity(), PSGNProxyActivity.class);
						fb_intent.putExtra(PSGNConst.PROXY_ACTION, action);
						getCurrentActivity().startActivity(fb_intent);
					}	
				}
				break;
			case PSGN_FACEBOOK_MASS_INVITE:
				
				// REQUIRE INTERNET
				if(!Utils.isNetworkAvailable(getApplicationContext())) {
					noInternetAlert();
					return false;
				}	
		            
				// Invites need a valid session. Without one, a login is started through
				// PSGN.doAction and this call returns false, so the caller has to retry the invite
				// after login.
				if(Utility.mFacebook != null && Utility.mFacebook.isSessionValid()) {
					String session_key = PSGNTracker.getInstance().trackAction(action, PSGNServerUtils.convert(values), action_session_key);
					if(!values.containsKey(PSGNConstServer.HASH_VALUES_SESSION_KEY)) values.put(PSGNConstServer.HASH_VALUES_SESSION_KEY, session_key);	
					
					// The invite dialog is opened on the UI thread, since this method may be
					// called from any thread.
					getCurrentActivity().runOnUiThread(new Runnable() {
						public void run() {
						    PSGNFacebookCommands.getInstance().inviteMultiple(values);
				       }});
				} else {
					PSGN.doAction(PSGNConst.PSGN_FACEBOOK_LOGIN);
					return false;
				}
				break;
			case PSGN_FACEBOOK_INVITE_ONE:
				
				// REQUIRE INTERNET
				if(!Utils.isNetworkAvailable(getApplicationContext())) {
					noInternetAlert();
					return false;
				}	
		            
				if(Utility.mFacebook != null && Utility.mFacebook.isSessionValid()) {
					String session_key = PSGNTracker.getInstance().trackAction(action, PSGNServerUtils.convert(values), action_session_key);
					if(!values.containsKey(PSGNConstServer.HASH_VALUES_SESSION_KEY)) values.put(PSGNConstServer.HASH_VALUES_SESSION_KEY, session_key);

					getCurrentActivity().runOnUiThread(new Runnable() {
						public void run() {
						    PSGNFacebookCommands.getInstance().inviteSingle(values);
				       }});
				} else {
					PSGN.doAction(PSGNConst.PSGN_FACEBOOK_LOGIN);
					return false;
				}
				break;
			case PSGN_FACEBOOK_UPDATE_STREAM:
				
				// REQUIRE INTERNET
				if(!Utils.isNetworkAvailable(getApplicationContext())) {
					noInternetAlert();
					return false;
				}	
		            
				if(Utility.mFacebook != null && Utility.mFacebook.isSessionValid()) {
					String session_key = PSGNTracker.getInstance().trackAction(action, PSGNServerUtils.convert(values), action_session_key);
					if(!values.containsKey(PSGNConstServer.HASH_VALUES_SESSION_KEY)) values.put(PSGNConstServer.HASH_VALUES_SESSION_KEY, session_key);
					
					// Posting to the stream goes through PSGNProxyActivity. The values are stashed
					// in proxy_cache after the proxy is started, and systemActionImpl later merges
					// and consumes them.
					Intent fb_post_intent = new Intent(getCurrentActivity(), PSGNProxyActivity.class);
					fb_post_intent.putExtra(PSGNConst.PROXY_ACTION, action);
					getCurrentActivity().startActivity(fb_post_intent);
					
					proxy_cache = values;
				} else {
					PSGN.doAction(PSGNConst.PSGN_FACEBOOK_LOGIN);
					return false;
				}
				break;
			// Besides changing the icon now, this stores the property that activityStartedImpl
			// reads, so the choice survives later activity starts.
			case PSGN_SHOW_ICON:
				
				//SHOW ICON
				PSGNIcon.getInstance().setup(getCurrentActivity());
				PSGNIcon.getInstance().showButton();
				
				//Setting Property
				PSGN.setProperty(PSGNConst.PROPERTY_ICON, PSGNConst.PROPERTY_VALUE_ICON_SHOW,getApplicationContext());
				
				return true;
			case PSGN_HIDE_ICON:
				
				//HIDE ICON
				PSGNIcon.getInstance().remove();
				
				//Setting Property
				PSGN.setProperty(PSGNConst.PROPERTY_ICON, PSGNConst.PROPERTY_VALUE_ICON_HIDE, getApplicationContext());
				
				return true;
			case PSGN_PLAY:
			
				String session_key = PSGNTracker.getInstance().trackAction(action, PSGNServerUtils.convert(values), action_session_key);
				if(!values.containsKey(PSGNConstServer.HASH_VALUES_SESSION_KEY)) values.put(PSGNConstServer.HASH_VALUES_SESSION_KEY, session_key);
				
				PSGNActions.playApp(values);
				return true;
			case PSGN_PURCHASE:
				
				// REQUIRE INTERNET
				if(!Utils.isNetworkAvailable(getApplicationContext())) {
					noInternetAlert();
					return false;
				}	
		            
				// The tracked name gets the item id appended when one is given. For example,
				// action PSGN_PURCHASE with item id gold10 is tracked as PSGN_PURCHASE-gold10,
				// while billing still receives the unchanged values.
				trk_action = action;
					
				if(values.containsKey(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID)) {
					trk_action += "-"+ values.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID);
				}
					
				session_key = PSGNTracker.getInstance().trackAction(trk_action, PSGNServerUtils.convert(values), action_session_key);

				if(!values.containsKey(PSGNConstServer.HASH_VALUES_SESSION_KEY)) values.put(PSGNConstServer.HASH_VALUES_SESSION_KEY, session_key);
				PSGNBilling.billUser(values);
		
				return true;
			case PSGN_RESTORE_PURCHASES:
				
				//REQUIRE INTERNET
				if(!Utils.isNetworkAvailable(getApplicationContext())) {
					noInternetAlert();
					return false;
				}	

				// Unlike purchase, restore is not tracked here.
				PSGNBilling.restoreBilling(values);
				
				return true;
			case PSGN_ADD_LEADERBOARD_SCORE:
				 
				// Score and achievement updates run on new threads and return true right away, so
				// the caller never learns whether the update succeeded.
				new Thread(new Runnable() {
					public void run() {
						PSGNPlayer.getInstance().updateScore(values);
					}}).start();
				
				return true;

			case PSGN_ADD_ACHIEVEMENT:
				new Thread(new Runnable() {
					public void run() {
						JSONObject achievement = PSGNPlayer.getInstance().updateAchievement(values);
							
						// A notification is shown only when the update returns an achievement that
						// has a name. The icon URL falls back to an empty string.
						if(achievement != null && achievement.has("name")) {
							new PSGNNotificationBar("Unlocked, " + achievement.optString("name"), achievement.optString("icon_url"), getCurrentActivity());
						}
					}}).start();
				 
				return true;
			case PSGN_DASHBOARD:
				
				//REQUIRE INTERNET
				if(!Utils.isNetworkAvailable(getApplicationContext())) {
					noInternetAlert();
					return false;
				}
								
				//Check platform
				if(Integer.parseInt(PSGN.getPlatform()) != 1) {
					launchAppStore();			
					return false;
				} 

				//Refresh Dashboard data
				PSGNPlayer.getInstance().refreshDashboardCache();

				//HIDE ICON
				PSGNIcon.getInstance().remove();
				
				//Set Default Location
				if(PSGN.getProperties().has("REMOTE_SB")) {
					// The page location depends only on whether the REMOTE_SB property exists, not
					// on its value.
					values.put("url", "http://dashboard.example/assets/dashboard/bar.php");
				} else {
					values.put("url", "/dashboard/bar.html");
				}
				
				//Values
				values.put("full_screen", true);
				values.put("loading_screen", true);
				values.put("gravity", 1);	
				
				//Remove values we dont need
				values.remove("opaque");
				values.remove("guid");
				
				
				// Tracking runs after the url and flags are set, so the tracked values describe
				// the page actually shown.
				session_key = PSGNTracker.getInstance().trackAction(action, PSGNServerUtils.convert(values), action_session_key);
				if(!values.containsKey(PSGNConstServer.HASH_VALUES_SESSION_KEY)) values.put(PSGNConstServer.HASH_VALUES_SESSION_KEY, session_key);

				
				PSGNActions.showDialog(values);
				 
				return true;
			case PSGN_DASHBOARD_PROFILE:
				
				//REQUIRE INTERNET
				if(!Utils.isNetworkAvailable(getApplicationContext())) {
					noInternetAlert();
					return false;
				}				

				//HIDE ICON
				PSGNIcon.getInstance().remove();
								
				//Set Default Location
				if(PSGN.getProperties().has("REMOTE_SB")) {
					values.put("url", "http://dashboard.example/assets/dashboard/profile.php");
				} else {
					values.put("url", "/dashboard/profile.html");
				}
				
				//Values
				values.put("full_screen", true);
				values.put("loading_screen", true);
				values.put("opaque", true);
				
				//Remove values we dont need
				values.remove("gravity");
				
				session_key = PSGNTracker.getInstance().trackAction(action, PSGNServerUtils.convert(values), action_session_key);
				if(!values.containsKey(PSGNConstServer.HASH_VALUES_SESSION_KEY)) values.put(PSGNConstServer.HASH_VALUES_SESSION_KEY, session_key);

				
				PSGNActions.showDialog(values);
				
				return true;
			case PSGN_DASHBOARD_NOTIFICATIONS:
				
				//REQUIRE INTERNET
				if(!Utils.isNetworkAvailable(getApplicationContext())) {
					noInternetAlert();
					return false;
				}				

				//HIDE ICON
				PSGNIcon.getInstance().remove();
								
				//Set Default Location
				if(PSGN.getProperties().has("REMOTE_SB")) {
					values.put("url", "http://dashboard.example/assets/dashboard/notifications.php");
				} else {
					values.put("url", "/dashboard/notifications.html");
				}
				
				//Values
				values.put("full_screen", true);
				values.put("loading_screen", true);
				values.put("opaque", true);
				
				//Remove values we dont need
				values.remove("gravity");
				values.remove("guid");
				
				//Add cached dashboard data
				values.put("notifications", PSGNPlayer.getInstance().getDashboardCache().get("notifications"));
				
				session_key = PSGNTracker.getInstance().trackAction(action, PSGNServerUtils.convert(values), action_session_key);
				if(!values.containsKey(PSGNConstServer.HASH_VALUES_SESSION_KEY)) values.put(PSGNConstServer.HASH_VALUES_SESSION_KEY, session_key);

				
				PSGNActions.showDialog(values);
				
				// Resets the unread count after the dialog is requested, so it is not cleared when
				// the offline check or other early exits stop the call.
				PSGNPlayer.getInstance().resetNewNotificationCount();
				 
				return true;
			case PSGN_DASHBOARD_GAMES:
				
				//REQUIRE INTERNET
				if(!Utils.isNetworkAvailable(getApplicationContext())) {
					noInternetAlert();
					return false;
				}				

				//HIDE ICON
				PSGNIcon.getInstance().remove();
								
				//Set Default Location
				if(PSGN.getProperties().has("REMOTE_SB")) {
					values.put("url", "http://dashboard.example/assets/dashboard/games.php");
				} else {
					values.put("url", "/dashboard/games.html");
				}
				
				//Values
				values.put("full_screen", true);
				values.put("loading_screen", true);
				values.put("opaque", true);
				
				//Remove values we dont need
				values.remove("gravity");
				values.remove("guid");
				
				//Add cached dashboard data
				values.put("games", PSGNPlayer.getInstance().getDashboardCache().get("games"));
				
				session_key = PSGNTracker.getInstance().trackAction(action, PSGNServerUtils.convert(values), action_session_key);
				if(!values.containsKey(PSGNConstServer.HASH_VALUES_SESSION_KEY)) values.put(PSGNConstServer.HASH_VALUES_SESSION_KEY, session_key);

				
				PSGNActions.showDialog(values);
				
				return true;
			case PSGN_DASHBOARD_FRIENDS:
				
				//REQUIRE INTERNET
				if(!Utils.isNetworkAvailable(getApplicationContext())) {
					noInternetAlert();
					return false;
				}				

				//HIDE ICON
				PSGNIcon.getInstance().remove();
								
				//Set Default Location
				if(PSGN.getProperties().has("REMOTE_SB")) {
					values.put("url", "http://dashboard.example/assets/dashboard/friends.php");
				} else {
					values.put("url", "/dashboard/friends.html");
				}
				
				//Values
				values.put("full_screen", true);
				values.put("loading_screen", true);
				values.put("opaque", true);
				
				//Remove values we dont need
				values.remove("gravity");
				
				session_key = PSGNTracker.getInstance().trackAction(action, PSGNServerUtils.convert(values), action_session_key);
				if(!values.containsKey(PSGNConstServer.HASH_VALUES_SESSION_KEY)) values.put(PSGNConstServer.HASH_VALUES_SESSION_KEY, session_key);

				
				PSGNActions.showDialog(values);
				 
				return true;
			case PSGN_DASHBOARD_MYPLAY:
				
				//REQUIRE INTERNET
				if(!Utils.isNetworkAvailable(getApplicationContext())) {
					noInternetAlert();
					return false;
				}				

				//HIDE ICON
				PSGNIcon.getInstance().remove();
								
				//Set Default Location
				if(PSGN.getProperties().has("REMOTE_SB")) {
					values.put("url", "http://dashboard.example/assets/dashboard/myplay.php");
				} else {
					values.put("url", "/dashboard/myplay.html");
				}
				
				//Values
				values.put("full_screen", true);
				values.put("loading_screen", true);
				values.put("opaque", true);
				
				//Remove values we dont need
				values.remove("gravity");
				values.remove("guid");

				//Add cached dashboard data
				values.put("myplay", PSGNPlayer.getInstance().getDashboardCache().get("myplay"));

				session_key = PSGNTracker.getInstance().trackAction(action, PSGNServerUtils.convert(values), action_session_key);
				if(!values.containsKey(PSGNConstServer.HASH_VALUES_SESSION_KEY)) values.put(PSGNConstServer.HASH_VALUES_SESSION_KEY, session_key);

				
				PSGNActions.showDialog(values);
				 
				return true;
			case PSGN_DASHBOARD_EARN:
				
				//REQUIRE INTERNET
				if(!Utils.isNetworkAvailable(getApplicationContext())) {
					noInternetAlert();
					return false;
				}				

				//HIDE ICON
				PSGNIcon.getInstance().remove();
								
				//Set Default Location
				if(PSGN.getProperties().has("REMOTE_SB")) {
					values.put("url", "http://dashboard.example/assets/dashboard/earn.php");
				} else {
					values.put("url", "/dashboard/earn.html");
				}
				
				//Values
				values.put("full_screen", true);
				values.put("loading_screen", true);
				values.put("opaque", true);
				
				//Remove values we dont need
				values.remove("gravity");

				session_key = PSGNTracker.getInstance().trackAction(action, PSGNServerUtils.convert(values), action_session_key);
				if(!values.containsKey(PSGNConstServer.HASH_VALUES_SESSION_KEY)) values.put(PSGNConstServer.HASH_VALUES_SESSION_KEY, session_key);

				
				PSGNActions.showDialog(values);
				
				return true;
			case PSGN_DASHBOARD_CREDITS:
				
				//REQUIRE INTERNET
				if(!Utils.isNetworkAvailable(getApplicationContext())) {
					noInternetAlert();
					return false;
				}				

				//HIDE ICON
				PSGNIcon.getInstance().remove();
								
				//Set Default Location
				if(PSGN.getProperties().has("REMOTE_SB")) {
					values.put("url", "http://dashboard.example/assets/dashboard/credits.php");
				} else {
					values.put("url", "/dashboard/credits.html");
				}
				
				//Values
				values.put("full_screen", true);
				values.put("loading_screen", true);
				values.put("opaque", true);
				
				//Remove values we dont need
				values.remove("gravity");
				
				//Add cached dashboard data
				values.put("credit_transactions", PSGNPlayer.getInstance().getDashboardCache().get("credit_transactions"));

				session_key = PSGNTracker.getInstance().trackAction(action, PSGNServerUtils.convert(values), action_session_key);
				if(!values.containsKey(PSGNConstServer.HASH_VALUES_SESSION_KEY)) values.put(PSGNConstServer.HASH_VALUES_SESSION_KEY, session_key);
				
				PSGNActions.showDialog(values);
				return true;
			// Posting to the graph needs a valid session, but unlike invites it returns false
			// without starting a login.
			case PSGN_FACEBOOK_UPDATE_GRAPH:
				if(!Utils.isNetworkAvailable(getApplicationContext())) {
					noInternetAlert();
					return false;
				}	
				
				if(Utility.mFacebook != null && Utility.mFacebook.isSessionValid()) {

					PSGNFacebookCommands.getInstance().postToGraph(values);
					
				} else {
					return false;
				}
				
				break;
			case PSGN_FACEBOOK_LOGOUT:

				//REQUIRE INTERNET
				if(!Utils.isNetworkAvailable(getApplicationContext())) {
					noInternetAlert();
					return false;
				}					
				
				if(Utility.mFacebook != null) {
					try{
						// The logged-out state is saved through SessionStore so a later restore
						// does not bring back the old token. Failures are printed but do not
						// change the true result.
						Utility.mFacebook.logout(getApplicationContext());
						SessionStore.save(Utility.mFacebook, getApplicationContext());
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				
				break;
			case PSGN_UPDATE_FACEBOOK:

				//REQUIRE INTERNET
				if(!Utils.isNetworkAvailable(getApplicationContext())) {
					noInternetAlert();
					return false;
				}					
				
				if(Utility.mFacebook != null) {
					
					// Reloads the saved session before checking it, then refreshes the token and
					// requests user and friend data when it is valid.
					SessionStore.restore(Utility.mFacebook, getApplicationContext());
					
					if(Utility.mFacebook.isSessionValid()) {
						Utility.mFacebook.extendAccessTokenIfNeeded(getApplicationContext(), null);
						PSGNFacebookCommands.getInstance().requestUserData();
						PSGNFacebookCommands.getInstance().requestFriendData();
					}
				}
				
				break;
			case PSGN_LOGIN:
				
				//REQUIRE INTERNET
				if(!Utils.isNetworkAvailable(getApplicationContext())) {
					noInternetAlert();
					return false;
				}				
				
				// A saved, valid session is enough to log in. Otherwise the login falls through to
				// the script, where the config can define what PSGN_LOGIN does.
				if(Utility.mFacebook != null) {
					SessionStore.restore(Utility.mFacebook, getApplicationContext());
					if(Utility.mFacebook.isSessionValid()) {
						Utility.mFacebook.extendAccessTokenIfNeeded(getApplicationContext(), null);
						PSGNFacebookCommands.getInstance().requestUserData();
						PSGNFacebookCommands.getInstance().requestFriendData();
						return true;
					}
				}
				
				try {
					processAction(action, values, false, action_session_key);
				}  catch(Exception e) {
					if(PSGN.getProperties().has("GXDEBUG")) {
						e.printStackTrace();
					}
					return false;
				}
					
				break;
			}
		} else {		
			// Any action that is not a PSGNActions constant is run from the downloaded script,
			// without proxy context.
			try {
				processAction(action, values, false, action_session_key);
			}  catch(Exception e) {
				if(PSGN.getProperties().has("GXDEBUG")) {
					e.printStackTrace();
				}
				return false;
			}
		}
		
		return true;	
	}
	
	/**
	 * Marks the current server ready and notifies the ready handler. It is called on every
	 * completion path of initImpl's config step, including fetch failures, so the app is not left
	 * waiting.
	 */
	static public void PSGNReady() {
		Utils.log("===================PSGN IS READY===================");
		PSGN.getInstance().getCurrentServer().setPSGNReady(true);
		if(PSGN.getInstance().getReadyHandler() != null) {
			PSGN.getInstance().getReadyHandler().onComplete(null);
		} else {
			Utils.log("no handler?");
		}
	}
	
	/**
	 * Looks up the action in the config's script object, where each action name maps to an array
	 * of candidate responses, and takes the first whose rules pass. action_values starts as the
	 * same map as values, so value sets from the script are written into the caller's map. When
	 * the action is missing or no rules pass, the action is only tracked. Test mode replaces all
	 * of this with a test message.
	 */
	private void processAction(String action, HashMap<String,Object> values, boolean from_proxy, String action_session_key) throws Exception {
		HashMap<String,Object> action_values = values;
		
        Utils.log("SESSION KEY: " + action_session_key);

		//Load configuration data
		if(isTestMode()) {
			PSGNActions.testMessage(action, getCurrentActivity());
		} else {				
		
			JSONObject json_config = getConfig();
			//No config yet: an empty script, so the action is only tracked
			if(json_config == null)
				json_config = new JSONObject().put(PSGNConstServer.SCRIPT_TAG, new JSONObject());
			Utils.log(json_config.toString());
	
			//Verify we even have this script action
	
			if(!json_config.isNull(PSGNConstServer.SCRIPT_TAG)) {
			
				// If the config has no script object at all, the whole lookup is skipped and the
				// action is not even tracked.
				JSONObject script = json_config.getJSONObject(PSGNConstServer.SCRIPT_TAG);
				
				
				if(!script.isNull(action)) {
					JSONArray action_responses = script.getJSONArray(action);
					JSONObject action_replies = null;
	
					//Loop through valid actions and get
					for(int i=0; i< action_responses.length(); i++) {
						action_replies = action_responses.getJSONObject(i);
						
						
						if(PSGNRules.validRules(values, action_replies, getApplicationContext())) {
							//Found the response for this action
							Utils.log("Rules Valid: " + action_replies.toString());
							break;
						} else {
							Utils.log("Rules Failed: " + action_replies.toString());
						}
						// Reset after each failed candidate so that running out of candidates
						// leaves null. A match exits through break before this line, keeping the
						// match.
						action_replies = null;
					}
					
					JSONObject action_response = action_replies;
	
					if(action_response == null) {
						Utils.log("ACTION NULL");
						//Log action if no response
						PSGNTracker.getInstance().trackAction(action, PSGNServerUtils.convert(values), action_session_key);
						
						return;
					} else {
						// getString throws when the response has no action type. The exception
						// propagates to the caller, which reports false.
						String actionType = action_response.getString(PSGNConstServer.SCRIPT_ACTION_TYPE);
						
						if(!action_response.isNull(PSGNConstServer.SCRIPT_VALUES)) {
							JSONObject values_obj = action_response.getJSONObject(PSGNConstServer.SCRIPT_VALUES);
							// Picks one value set from the response's values object. Its id, when
							// present, is recorded on the response as template_id.
							JSONObject dynamic_values = PSGNRules.chooseValueSet(values_obj);
							Utils.log(dynamic_values.toString());
							
							if(dynamic_values.has("id")) {
								action_response.put("template_id", dynamic_values.getString("id"));
							}
							
							// Copies every chosen value into action_values, overwriting caller
							// values with the same key.
							Iterator keys = dynamic_values.keys();
							while(keys.hasNext()) {
								String key = keys.next().toString();
								action_values.put(key, dynamic_values.get(key));
							}
							
							Utils.log(action_values.toString());
							action_response.put("values", dynamic_values);
						}
	
						//GET SESSION KEY FOR TRACKER
						
						Utils.log(action_response.toString());
						// Tracks the merged request and response values, so the tracker sees both
						// what was asked and which template answered.
						JSONObject final_action_value = PSGNServerUtils.convert(PSGNServerUtils.mergeValues(values, action_response));
						String session_key = PSGNTracker.getInstance().trackAction(action, final_action_value, action_session_key);
						
						// The called function receives the new session key and the whole response
						// object along with the values.
						action_values.put(PSGNConstServer.HASH_VALUES_SESSION_KEY, session_key);
						action_values.put(PSGNConstServer.HASH_VALUES_ACTION_OBJECT, action_response);
						
						//If we don't have a proxy and we need it, create and call and save values
						if(action_response.getBoolean(PSGNConstServer.SCRIPT_NEEDS_PROXY) && !from_proxy) {
							// When a response needs the proxy and this call did not come from it,
							// the values are stashed and PSGNProxyActivity is started with the
							// action name. The function runs later, when the proxy sends the
							// action back through systemActionImpl. A response without the
							// needs-proxy key throws here.
							Intent intent = new Intent(getCurrentActivity(), PSGNProxyActivity.class);
							intent.putExtra(PSGNConst.PROXY_ACTION, action);
							getCurrentActivity().startActivity(intent);
							
							proxy_cache = values;
							return;
						} else if(from_proxy) {
							//Fetch and clear values stored
							if(action_values != null)
								proxy_cache.putAll(action_values);
							
							// From the proxy, the current values are merged into the stash and the
							// combined map is used. The field is then cleared so the stash is used
							// only once.
							action_values = proxy_cache;
							
							proxy_cache = null;
						}
						
						// valueOf throws for an action type that is not an ActionTypes constant,
						// which the caller reports as false.
						switch (PSGNConstServer.ActionTypes.valueOf(actionType)) {
						case FUNCTION: 
							Utils.log("CALLING " + action_response.getString(PSGNConstServer.SCRIPT_CLASS) + " : " + action_response.getString(PSGNConstServer.SCRIPT_METHOD));
							// Class names in the script have galaxy and Galaxy replaced by psgn
							// and PSGN before the call. FUNCTION and STATIC_FUNCTION are then
							// dispatched to PSGNActions.callFunction and callStaticFunction
							// respectively.
							PSGNActions.callFunction(action_response.getString(PSGNConstServer.SCRIPT_CLASS).replace("galaxy", "psgn").replace("Galaxy", "PSGN"), action_response.getString(PSGNConstServer.SCRIPT_METHOD), action_values, getApplicationContext());
							break;
						case STATIC_FUNCTION:
							Utils.log("CALLING " + action_response.getString(PSGNConstServer.SCRIPT_CLASS) + " : " + action_response.getString(PSGNConstServer.SCRIPT_METHOD));
							PSGNActions.callStaticFunction(action_response.getString(PSGNConstServer.SCRIPT_CLASS).replace("galaxy", "psgn").replace("Galaxy", "PSGN"), action_response.getString(PSGNConstServer.SCRIPT_METHOD), action_values, getApplicationContext());
							break;
						}
							
					}	
				} else {
					Utils.log("ACTION NULL");
					//Track action
					PSGNTracker.getInstance().trackAction(action, PSGNServerUtils.convert(values), action_session_key);
				}		
			}
		}

	}

	/**
	 * Tracks the bare action name with no values and always reports true.
	 */
	public boolean trackActionImpl(String action) {
		PSGNTracker.getInstance().trackAction(action);
		return true;
	}
	
	/**
	 * Fetches the config unless a stored config exists and the last check is recent enough. It
	 * stores the config, its player config version and the check time, then downloads assets.
	 * Every path ends in PSGNReady, either directly or from downloadAssets.
	 */
	private void downloadConfiguration() {
		SharedPreferences settings = getCurrentActivity().getSharedPreferences(PSGNConstServer.CONFIG_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		Calendar current_time = Calendar.getInstance();
		
		//If we have an existing config, lets check to see if we should try again
		if(settings.getLong(PSGNConstServer.LAST_CONFIG_CHECK, 0) > 0 && getConfig() != null) {
			Calendar existing_start_time = Calendar.getInstance();
			existing_start_time.setTimeInMillis(settings.getLong(PSGNConstServer.LAST_CONFIG_CHECK, 0));

			// The last check time is stored in milliseconds. For example, a last check at
			// 1,000,000 ms gives a retry threshold of 2,800,000 ms, so a call at 2,000,000 ms
			// reports ready without fetching. With GXDEBUG the window is zero and every call
			// fetches.
			int request_time = 30; //30 minutes
			
			//Debug Mode Timeout (0 minutes)
			if(PSGN.getProperties().has("GXDEBUG")) {
				request_time = 0;
			}
			existing_start_time.add(Calendar.MINUTE, request_time);			
			
			if(current_time.before(existing_start_time)) {
				PSGNReady();
				return;
			}
		}
		
		try {
			String json_response = Utils.curl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.LES_HOST + PSGNConstServer.CONFIG_URL));
			
			Utils.log(json_response);
			
			// Parsing happens before anything is saved, so a response that is not JSON leaves the
			// previous config in place and goes to the catch.
			JSONObject config = new JSONObject(json_response);
			
			editor.putString(PSGNConstServer.CONFIG_SETTINGS, json_response);
			editor.putLong(PSGNConstServer.LAST_CONFIG_CHECK, current_time.getTimeInMillis());
			// The config and check time are committed before the assets download. A failing asset
			// download still keeps the new config, and the next fetch waits out the window.
			editor.commit();

			
			//Update the player version number here
			editor = getCurrentActivity().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, Context.MODE_PRIVATE).edit();
			editor.putInt(PSGNConstServer.PLAYER_CONFIG_VERSION, config.getInt(PSGNConstServer.PLAYER_CONFIG_VERSION));
			editor.commit();
			
			downloadAssets(config);
			
		} catch (Exception e) {
			if(PSGN.getProperties().has("GXDEBUG")) {
				e.printStackTrace();
			}
			// Any failure, whether network, parsing, a missing version field or a failing asset,
			// still releases the app through PSGNReady.
			PSGNReady();
		}	
	}
	
	/**
	 * Compares each asset's version with the version recorded under its id, where a missing record
	 * counts as 0, and keeps only newer ones. Assets flagged to get now are downloaded
	 * synchronously before PSGNReady; the rest are queued and started afterwards.
	 */
	private void downloadAssets(JSONObject config) throws Exception {
		JSONArray assets = config.getJSONArray(PSGNConstServer.ASSET_TAG);

		SharedPreferences asset_prefs = getCurrentActivity().getSharedPreferences(PSGNConstServer.ASSET_PREFS, Context.MODE_PRIVATE); 
		
		Utils.log(assets.toString());

		ArrayList<HashMap<String,String>> immediate_downloads = new ArrayList<HashMap<String,String>>();
		
		//loop through assets to determine immediate assets and downloads
		for(int x = 0; x < assets.length(); x++) {
			JSONObject asset = assets.getJSONObject(x);
			int asset_version = asset_prefs.getInt(asset.getString(PSGNConstServer.ASSET_ID), 0);
			
			if(asset_version < asset.getInt(PSGNConstServer.ASSET_VERSION)) {
				Utils.log(asset.toString());
				//Figure out Asset Destination
				File files_dir = getCurrentActivity().getFilesDir();
				// The destination is appended straight onto the files directory path, so it has to
				// begin with a separator. For example, a files dir of /a/files with destination
				// img/x.png gives /a/filesimg/x.png, which the next check rejects.
				String destination = files_dir + asset.getString(PSGNConstServer.ASSET_DESTINATION);
				// Skips any asset that would resolve outside the app's files directory, such as a
				// destination containing .., without recording its version.
				if(!isInsideFolder(files_dir, new File(destination))) {
					Utils.log("Skipping asset with destination outside files dir: " + asset.getString(PSGNConstServer.ASSET_ID));
					continue;
				}
				HashMap<String,String> downloadItem = new HashMap<String,String>();
				downloadItem.put(PSGNConstServer.ASSET_URL, asset.getString(PSGNConstServer.ASSET_URL));
				downloadItem.put(PSGNConstServer.ASSET_VERSION, asset.getString(PSGNConstServer.ASSET_VERSION));
				downloadItem.put(PSGNConstServer.ASSET_ID, asset.getString(PSGNConstServer.ASSET_ID));
				downloadItem.put(PSGNConstServer.ASSET_DESTINATION, destination);

				// Only a flag value of exactly 1 means download now; any other value queues the
				// asset in ContentDownloader.
				if(asset.getInt(PSGNConstServer.ASSET_GET_NOW) == 1) {
					immediate_downloads.add(downloadItem);
				} else {
					ContentDownloader.addItem(downloadItem);
				}
			}
		}	
		
		//Download Immediate Media
		if(!immediate_downloads.isEmpty()) {
			Iterator itemIterator = immediate_downloads.iterator();
			
			while(itemIterator.hasNext()) {
				HashMap<String,String> download_item = (HashMap<String, String>) itemIterator.next();
				
				Utils.log("Immediate Download: " + download_item.get(PSGNConstServer.ASSET_URL));
				
				Calendar start_time = Calendar.getInstance();		
				ContentDownloader.downloadFile(download_item.get(PSGNConstServer.ASSET_URL), download_item.get(PSGNConstServer.ASSET_DESTINATION));
				// The new version is recorded only after downloadFile returns. If the download
				// throws, the exception leaves this method, and the asset is fetched again next
				// time.
				assetUpdated(download_item.get(PSGNConstServer.ASSET_ID), Integer.parseInt(download_item.get(PSGNConstServer.ASSET_VERSION)));
				Calendar end_time = Calendar.getInstance();
				Utils.log("DL Time:" + (end_time.getTimeInMillis() - start_time.getTimeInMillis()) + "/ms");	
			}
		}
	
		// The app is released before the queued background downloads start, so those assets may
		// not be present yet when it begins using the config.
		PSGNReady();
		
		ContentDownloader.startDownload(true);
	}
	
	/**
	 * Compares canonical paths, which resolves .. and symlinks. For example, base /a/files accepts
	 * /a/files/img/x.png. It rejects /a/files/../b, which becomes /a/b, and also /a/filesX/y,
	 * because the prefix check adds the separator.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String base_path = base.getCanonicalPath();
		String target_path = target.getCanonicalPath();
		return target_path.equals(base_path) || target_path.startsWith(base_path + File.separator);
	}
	
	/**
	 * Records that this asset id is now at this version, so downloadAssets skips it until the
	 * config lists a higher one.
	 */
	static public void assetUpdated(String id, int version) {
		SharedPreferences asset_prefs = PSGN.getInstance().getCurrentActivity().getSharedPreferences(PSGNConstServer.ASSET_PREFS,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = asset_prefs.edit();
		editor.putInt(id, version);
		editor.commit();
		Utils.log(id + " DOWNLOADED");
	}
	
	/**
	 * Returns null both when no config is stored and when the stored text is not valid JSON, so
	 * callers cannot tell these two cases apart.
	 */
	private JSONObject getConfig() {
		SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.CONFIG_PREFS, Context.MODE_PRIVATE);
		String json_config = settings.getString(PSGNConstServer.CONFIG_SETTINGS, null);		
		JSONObject object = null;
		
		if(json_config == null) 
			return null;
		
		try {
			 object = new JSONObject(json_config);
		}  catch(Exception e) {
			return null;
		}
		
		return object;
	}
	
	/////////////////////////////////////////
	//Local Helper Functions
	/////////////////////////////////////////
	
	private void noInternetAlert() {
		 // Shows a dismissable alert on the current activity. Callers return false right after it.
		 AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
			builder.setMessage("You must be connected to the internet")
			       .setCancelable(true)
			       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(final DialogInterface dialog, final int id) {				        	   
			                dialog.dismiss();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
	}

	/**
	 * Matches the platform name case-insensitively against the known platforms and returns that
	 * platform's purchase singleton, or null for any other name.
	 */
	static public PSGNPurchaseBase getPurchaseImpl(String platform) {
		return platform.equalsIgnoreCase(PSGNConstServer.VERIZON_PLATFORM) ? VZWPurchase.getInstance() : 
            platform.equalsIgnoreCase(PSGNConstServer.ATT_PLATFORM) ? ATTPurchase.getInstance() : 
            platform.equalsIgnoreCase(PSGNConstServer.CLARO_PLATFORM) ? ClaroPurchase.getInstance() : 
            platform.equalsIgnoreCase(PSGNConstServer.SPRINT_PLATFORM) ? SprintPurchase.getInstance() : 
            platform.equalsIgnoreCase(PSGNConstServer.SINGTEL_PLATFORM) ? SingtelPurchase.getInstance() : null;
	}

	/**
	 * Uses the same platform matching as getPurchaseImpl, returning that platform's store package
	 * name or null.
	 */
	static public String getStorePackage(String platform) {
		return platform.equalsIgnoreCase(PSGNConstServer.VERIZON_PLATFORM) ? PSGNConstServer.VERIZON_PACKAGE : 
            platform.equalsIgnoreCase(PSGNConstServer.ATT_PLATFORM) ? PSGNConstServer.ATT_PACKAGE : 
            platform.equalsIgnoreCase(PSGNConstServer.CLARO_PLATFORM) ? PSGNConstServer.CLARO_PACKAGE : 
            platform.equalsIgnoreCase(PSGNConstServer.SPRINT_PLATFORM) ? PSGNConstServer.SPRINT_PACKAGE : 
            platform.equalsIgnoreCase(PSGNConstServer.SINGTEL_PLATFORM) ? PSGNConstServer.SINGTEL_PACKAGE : null;
	}

	
	/**
	 * Runs when the send-back alarm fires. If the app is in the background, it ends the session
	 * and, when online, posts the queued data. Otherwise it re-arms the alarm and tries again
	 * later.
	 */
	private void checkSendHome() {
		boolean backgrounded = inBackground;
		
		//Track session is ending
		//Check backgrounding
		try {
			// Starts from the inBackground flag so that an exception from the system check still
			// leaves a usable answer.
			backgrounded = Utils.isApplicationSentToBackground(getApplicationContext());
		} catch(Exception e) {
			if(PSGN.getProperties().has("GXDEBUG")) {
				e.printStackTrace();
			}
		}
		
		// Ending the session clears its start time, so if there is no network here, the retry
		// alarm will not record the same session a second time.
		if(backgrounded)
			sessionEnd(getApplicationContext());
		
		if(backgrounded && Utils.isNetworkAvailable(getApplicationContext())) {
			sendData(getApplicationContext());
		} else {
				Utils.log("Not in background, or network not available");
				startSendBackAlarm(getApplicationContext());
		}
	}
	
	/**
	 * Uses the stored start time to decide between a new and a continued session. A session still
	 * within its float time continues. One past the float time is recorded into the action values,
	 * and a new session begins at the current time. Every call also starts services and re-arms
	 * the send-back alarm.
	 */
	private boolean sessionStart(Context context) {
		
		SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.SESSION_VALUES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		long session_start_time = settings.getLong(PSGNConstServer.SESSION_START, 0);
		
		//Start Services
		startServices();
		
		//Start Alarm to begin sending data
		startSendBackAlarm(context);
		
		boolean new_session = false;
		
		//Session Start is 0, lets start session
		if(session_start_time == 0) {
			
			Calendar cal = Calendar.getInstance();
			long current_time = cal.getTimeInMillis();
			
			editor.putLong(PSGNConstServer.SESSION_START, current_time);
			editor.remove(PSGNConstServer.SESSION_LENGTH);
			editor.commit();
			
			new_session = true;
			
		} else {
			//Take current start time and add float time for start
			Calendar existing_start_time = Calendar.getInstance();
			existing_start_time.setTimeInMillis(session_start_time);
			
			Calendar current_time = Calendar.getInstance();
			
			// The continuation window is measured from the session start, not from the last pause.
			// A long session resumed after a short break can therefore still count as new.
			existing_start_time.add(Calendar.MINUTE, PSGNConstServer.SESSION_FLOAT_TIME);			
			
			//Previous Session is past its float time
			if(current_time.after(existing_start_time)) {
				
				// Prefers the length saved by sessionPause. For example, start T, pause at T+5 min
				// and resume much later records 300,000 ms instead of the whole gap.
				long session_length = settings.getLong(PSGNConstServer.SESSION_LENGTH, 0);
				
				//No session length, just kill the existing one with current time as end
				if(session_length == 0) {
					session_length = current_time.getTimeInMillis() - session_start_time;
				}
				
				SharedPreferences action_values = getApplicationContext().getSharedPreferences(PSGNConstServer.ACTION_VALUES , Context.MODE_PRIVATE);
				SharedPreferences.Editor action_values_edit = action_values.edit();  
				
				//store session data
				action_values_edit.putLong("galaxy_session_" + current_time.getTimeInMillis(), session_length);
				action_values_edit.commit();
				
				//Start new session
			
				editor.putLong(PSGNConstServer.SESSION_START, current_time.getTimeInMillis());
				editor.remove(PSGNConstServer.SESSION_LENGTH);
				editor.commit();
				
				
				new_session = true;
			} else {
			//Previous session is within float time, lets remove the session length and return false because we are continuing a session
				editor.remove(PSGNConstServer.SESSION_LENGTH);
				editor.commit();
			
				new_session = false;
			}
		}
		
		return new_session;
	}
	
	/**
	 * Saves the elapsed time since the session started without closing the session. Nothing
	 * happens when no session is open.
	 */
	private void sessionPause(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PSGNConstServer.SESSION_VALUES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
					
		long session_start_time = settings.getLong(PSGNConstServer.SESSION_START, 0);
		
		//Session Started
		if(session_start_time != 0) {
			Calendar current_time = Calendar.getInstance();
			
			//Get Session Length
			long session_length = current_time.getTimeInMillis() - session_start_time;
			
			//Store session length
			editor.putLong(PSGNConstServer.SESSION_LENGTH, session_length);
			editor.commit();
		}
		
	}
	
	/**
	 * Closes the open session into the action values and removes the start time and saved length.
	 * When no session is open it does nothing, so a repeated call records nothing.
	 */
	private void sessionEnd(Context context) { 
		SharedPreferences settings = context.getSharedPreferences(PSGNConstServer.SESSION_VALUES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		long session_start_time = settings.getLong(PSGNConstServer.SESSION_START, 0);
		
		//Session Started
		if(session_start_time != 0) {
			Calendar current_time = Calendar.getInstance();
			
			//Setup Session Length
			long session_length = settings.getLong(PSGNConstServer.SESSION_LENGTH, 0);
			
			//No Session Length, just kill with current time
			if(session_length == 0) {
				session_length = current_time.getTimeInMillis() - session_start_time;
			}
			
			SharedPreferences action_values = context.getSharedPreferences(PSGNConstServer.ACTION_VALUES , Context.MODE_PRIVATE);
			SharedPreferences.Editor action_values_edit = action_values.edit();  
			
			//store session data

			action_values_edit.putLong("galaxy_session_" + current_time.getTimeInMillis(), session_length);
			action_values_edit.commit();

			//Remove current local session data
			editor.remove(PSGNConstServer.SESSION_START);
			editor.remove(PSGNConstServer.SESSION_LENGTH);
			editor.commit();

		}
	}
	
	/**
	 * Posts the player profiles and every queued entry in the action values to the tracking
	 * endpoint. The queue is cleared, and the player marked as backed up, only when the response
	 * is exactly the number 1.
	 */
	private void sendData(Context context) {
		Utils.log("STARTED POSTBACK-------------------------------------------------");

		//Create Data Object
		SharedPreferences settings = context.getSharedPreferences(PSGNConstServer.ACTION_VALUES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();	
		
		//If we need, add player profile
		if(PSGNPlayer.getInstance().needsBackup()) {
			String game_player_profile = PSGNPlayer.getInstance().getGamePlayerProfile().toString();
		
			if(game_player_profile != null && game_player_profile.length() > 0) {
				nameValuePairs.add(new BasicNameValuePair("galaxy_game_player", game_player_profile));
			}
		}	

		//If have it, add player profile
		JSONObject player_profile = PSGNPlayer.getInstance().getPlayerProfile();
		
		if(player_profile != null && player_profile.length() > 0) {
			nameValuePairs.add(new BasicNameValuePair("galaxy_player", player_profile.toString()));
		}

		//Add sessions to send back and delete
		Map<String, ?> actions = settings.getAll();
		
		Set<String> keys = actions.keySet();
		Iterator<String> iter = keys.iterator();
		
		while(iter.hasNext()) {
			String action = iter.next();
			
			// Session entries are stored as longs and all other entries as strings, so the key
			// prefix decides which getter is used to read each value back.
			if(action.contains("galaxy_session_")) {
				Utils.log(action);
				nameValuePairs.add(new BasicNameValuePair(action, Long.toString(settings.getLong(action, 0))));
			} else {
				Utils.log(settings.getString(action, ""));
				nameValuePairs.add(new BasicNameValuePair(action, settings.getString(action, "")));
			}
		}
		
		//Send Request
		String response = PSGNServerUtils.post(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.HSS_HOST + PSGNConstServer.TRACK_URL), nameValuePairs);
		
		Utils.log("RESPONSE: " + response); 
		
		Utils.log("ENDED POSTBACK-------------------------------------------------");
		
		//Verify Post happened correctly
		try {
			// Any other reply, including an empty one or one that is not a number, keeps the queue
			// so it is sent again on a later attempt.
			if(Integer.parseInt(response) == 1) {
				editor.clear();
				editor.commit();
				
				PSGNPlayer.getInstance().backedUp();
			}
		} catch(Exception e) {
			if(PSGN.getProperties().has("GXDEBUG")) {
				e.printStackTrace();
			}
		}
		
	}

	
	/**
	 * Fetches the host's listener getters by reflection. invoke with a null target calls them as
	 * static methods. When a getter does not exist, its handler stays null.
	 */
	private void loadLegacySafeData() {
		//Load old listeners that were set otherwise we break backwards compatibility in base
		try {
			userChangeHandler = (PSGNHandler) PSGN.class.getMethod("getUserChangeHandler").invoke(null, null);
		} catch(Exception e) {
			//Old Version
		}
		
		try {
			dialogClosedHandler = (PSGNHandler) PSGN.class.getMethod("getDialogClosedHandler").invoke(null, null);
		} catch(Exception e) {
			//Old Version
		}
		
		try {
			dialogOpenedHandler = (PSGNHandler) PSGN.class.getMethod("getDialogOpenedHandler").invoke(null, null);
		} catch(Exception e) {
			//Old Version
		}
	}
	
	/**
	 * Schedules PSGNService to run PSGN_SEND_BACK after the retry delay, measured on the
	 * elapsed-realtime clock and allowed to wake the device. It always builds the same
	 * PendingIntent, with request code 0 and FLAG_UPDATE_CURRENT, so each call replaces the
	 * pending alarm instead of adding another.
	 */
	private void startSendBackAlarm(Context context) {
		Utils.log("ALARM STARTED");
		//Setup the pending intent
		int retry_time = PSGNConstServer.SERVICE_RETRY_TIME;
		
		if(PSGN.getProperties().has("GXDEBUG")) {
			// Under GXDEBUG the delay is 30,000 ms, so send-backs are tried every 30 seconds.
			retry_time = 30000;
		}	
		
		Intent alarmIntent = new Intent(context, PSGNService.class);
        alarmIntent.putExtra(PSGNConst.PROXY_ACTION, PSGNConstServer.PSGNActions.PSGN_SEND_BACK.name());
        PendingIntent Sender = PendingIntent.getService(context, 0, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
		
        //Setup the alarm service
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + retry_time, Sender);
	}

	
	/**
	 * Test mode is on when the test-mode property has any non-null value.
	 */
	public boolean isTestMode() {
		return !PSGN.getProperties().isNull(PSGNConst.PROPERTY_TEST_MODE);
	}
	
	/**
	 * Called on every session start. Starting the billing service again when it is already running
	 * is harmless, and failures are only printed under GXDEBUG.
	 */
	private void startServices() {
		//Only startup if google play platform
		if(Integer.parseInt(PSGN.getPlatform()) == 1) {
			//START BILLING COMMUNICATOR
			try {
				getApplicationContext().startService(new Intent(getApplicationContext(), BillingService.class));
			}  catch(Exception e) {
				if(PSGN.getProperties().has("GXDEBUG")) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Does the open-time work on a background thread: Facebook init and token refresh, tracking
	 * the open, fetching config when needed, and requesting user data. When no config is needed,
	 * this path does not call PSGNReady.
	 */
	private void trackOpenAndConfig() {
	    new Thread(new Runnable() 
	    { 
	         public void run() 
	         {
	        	 PSGNFacebookCommands.getInstance().initialize(getApplicationContext());
	        	 if(Utility.mFacebook.getAccessToken() != null) {
	        		PSGNFacebookCommands.getInstance().refreshToken(getCurrentActivity());
	        	 }
	        	
	        	 //Track open
					PSGNPlayer.getInstance().setNeedsConfig(PSGNTracker.getInstance().trackOpen());
				
					if(PSGNPlayer.getInstance().needsConfig()) {
						downloadConfiguration();
					}
	           				
					if(Utility.mFacebook != null) {
						if(Utility.mFacebook.isSessionValid()) {
							PSGNFacebookCommands.getInstance().requestUserData();
						}
					}

	         }
	    }).start();

		// This refresh starts on the calling thread, at the same time as the background work
		// rather than after it.
		PSGNPlayer.getInstance().refreshDashboardCache();
	}

	/**
	 * Returns the locally held game profile without contacting the server.
	 */
	@Override
	protected JSONObject getGamePlayerDataImpl() {
		return PSGNPlayer.getInstance().getGamePlayerProfile();
	}

	/**
	 * Fetches the saved profile on a new thread. A failed request or invalid JSON still calls
	 * onComplete, with an empty object, never onFail.
	 */
	@Override
	protected void getRemoteGamePlayerDataImpl(final PSGNHandler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject save_game = new JSONObject();
				HashMap<String,Object> values = new HashMap<String,Object>();
				try {
					String remote_json = Utils.curl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.LES_HOST + PSGNConstServer.GET_REMOTE_GAME_PROFILE));
					save_game = new JSONObject(remote_json);
				} catch(Exception e) {
					if(PSGN.getProperties().has("GXDEBUG")) {
						e.printStackTrace();
					}
				}
				values.put(PSGNConst.HASH_VALUES_PLAYER_DATA, save_game);
				handler.onComplete(values);
			}}).start();
	}

	/**
	 * Stores the profile through PSGNPlayer; it is sent with the next sendData when a backup is
	 * needed.
	 */
	@Override
	protected void setGamePlayerDataImpl(JSONObject game_player_profile) {
		PSGNPlayer.getInstance().setGamePlayerProfile(game_player_profile);
	}

	/**
	 * Reads the bundled asset line by line as UTF-8 and stores each entry as a PSGN property. If
	 * the asset is missing, the error is printed and no properties are set.
	 */
	private void loadPropertiesFile() {
		InputStream inputStream = null;
		BufferedReader reader = null;
		try {
			inputStream = getApplicationContext().getResources().getAssets().open("psgn.properties");
			reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
			String line = reader.readLine();
			
			while (line != null) {
			    // Only lines that split into exactly two parts are kept. For example, KEY=VAL is
			    // stored, KEY=a=b is skipped, and KEY= is skipped because split drops the empty
			    // trailing part.
			    String[] line_parts = line.split("=");
			    
			    if(line_parts.length == 2) {
			    	Utils.log(line_parts[0] + " : " + line_parts[1]);
			    	PSGN.setProperty(line_parts[0], line_parts[1], getApplicationContext());
			    }
			    
			    line = reader.readLine();
			}
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the reader also closes the stream under it, so the stream is closed
				// directly only when the reader was never created.
				if(reader != null)
					reader.close();
				else if(inputStream != null)
					inputStream.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Opens the store app for the current platform. Nothing happens when the platform has no store
	 * package or the package is not installed, because getLaunchIntentForPackage then returns
	 * null.
	 */
	private void launchAppStore() {
		 // launch the appropriate store
		String gameStorePackage = getStorePackage(PSGN.getPlatform());

		if (gameStorePackage != null) {
			PackageManager pm = getApplicationContext().getPackageManager();
			Intent launchIntent;
			try {
				launchIntent = pm.getLaunchIntentForPackage(gameStorePackage);
				if (launchIntent != null)
					getApplicationContext().startActivity(launchIntent);
			} catch(Exception e) {
				if(PSGN.getProperties().has("GXDEBUG")) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Hands the license check to the platform's purchase object, which reports through the given
	 * handler. Platforms without one complete at once with an empty map.
	 */
	protected void checkLicenseImpl(PSGNHandler handler) {
	     PSGNPurchaseBase purchase = getPurchaseImpl(getPlatform());
	     
	     if(purchase != null) {
	    	 purchase.setPurchaseHandler(handler);
	    	 purchase.setCurrentActivity(getCurrentActivity());
	    	 purchase.threadSafeCheckLicense();
	     } else {
	    	 handler.onComplete(new HashMap<String,Object>());
	     }
	}
}
