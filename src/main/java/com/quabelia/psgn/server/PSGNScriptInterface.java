/*
 * Bridges a PSGNDialog to script code. Each public method is a call the page can make, and it
 * reads the dialog's values map, player data from the PSGNPlayer singleton, or display metrics,
 * then returns a string or an int. Methods that end an interaction first pass their JSON argument
 * to PSGNRules.storeRuleValues, along with the action object kept in the dialog's values. They
 * then dismiss the dialog and raise a PSGN system action or doAction. Friend and notification
 * calls send a request through PSGNServerUtils.asyncCurl with the id appended to the player's
 * variables, and the calls that change the friend list then call getFullProfile.
 */
package com.quabelia.psgn.server;

import android.content.Context;
import android.view.WindowManager;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PSGNScriptInterface {
	/**
	 * Dialog this interface acts on; most methods read or write its values map, and that map is
	 * the payload of the actions raised here.
	 */
	private PSGNDialog dialog;
	
	public PSGNScriptInterface(PSGNDialog dialog){
		this.dialog = dialog;
	}
	
	public void dismiss(){
		dismiss("");
	}
	
	public void dismiss(String json_string){
		PSGNRules.storeRuleValues(json_string, dialog.getContext(), (JSONObject) dialog.getValues().get(PSGNConstServer.HASH_VALUES_ACTION_OBJECT));
		dialog.dismiss_dialog();
		// When the dialog was opened for billing, closing it counts as cancelling the purchase, so
		// listeners get PSGN_PURCHASE_CANCEL with the dialog's values.
		if(dialog.billing){
			PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_CANCEL.name(), dialog.getValues());
		}
	}
	
	public void browser(String url){
		browser(url,"");
	}
	
	public void browser(String url, String json_string){
		PSGNRules.storeRuleValues(json_string, dialog.getContext(), (JSONObject) dialog.getValues().get(PSGNConstServer.HASH_VALUES_ACTION_OBJECT));
		// JSON fields are merged into the dialog's values first and url is put last, so the url
		// argument overrides any url key given in the JSON.
		HashMap<String,Object> values = mergeValuesWithJson(json_string);
		values.put("url", url);
		PSGN.systemAction("PSGN_OPEN_BROWSER", values);
	}
	
	public void purchaseComplete(String key) {
		// The expected key is built in two rounds: Utils.sha1 of the player GUID joined with the
		// billing item id, then Utils.sha1 of that result joined with the current activity's
		// package name; the caller's key must equal it exactly.
		String validation_key = Utils.sha1(PSGNPlayer.getInstance().getGUID() + dialog.getValues().get(PSGNConstServer.BILLING_ITEM_ID));
		Utils.log("Validating purchase for " + dialog.getCurrentActivity().getPackageName());
		String my_key = Utils.sha1(validation_key + dialog.getCurrentActivity().getPackageName());
		// String.valueOf keeps a null key from throwing here.
		if(String.valueOf(key).equals(String.valueOf(my_key))){
			dialog.dismiss_dialog();
			Utils.log("PURCHASE VALID");
			// The full profile is requested before PSGN_PURCHASE_COMPLETE is raised with the
			// dialog's values.
			PSGNPlayer.getInstance().getFullProfile();
			PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_COMPLETE.name(), dialog.getValues());
		}else{
			Utils.log("PURCHASE INVALID");
			dialog.dismiss_dialog();
			// On a mismatch the error text and code 10 are put into the dialog's values, which
			// then become the payload of PSGN_PURCHASE_FAIL.
			dialog.getValues().put("error","Cannot validate purchase");
			dialog.getValues().put("error_code",10);
			PSGN.systemAction(PSGNConstServer.PSGNActions.PSGN_PURCHASE_FAIL.name(), dialog.getValues());
		}
		
	}
	
	public void doAction(String action, String json_string){
		doAction(action,json_string,false);
	}
	
	/**
	 * Rules are stored and the dialog is closed before the merged values are handed to
	 * PSGN.doAction.
	 */
	public void doAction(String action, String json_string, boolean dashboard){
		Utils.log("DO ACTION : " + action + " JSON: " + json_string);

		PSGNRules.storeRuleValues(json_string, dialog.getContext(), (JSONObject) dialog.getValues().get(PSGNConstServer.HASH_VALUES_ACTION_OBJECT));
		dialog.dismiss_dialog();
		HashMap<String,Object> values = mergeValuesWithJson(json_string);
		PSGN.doAction(action, values);
	}
	
	public void removeNotification(String notification_id){
		// The request's result is not read; the id travels as an id parameter after the player's
		// variables.
		PSGNServerUtils.asyncCurl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.LES_HOST + PSGNConstServer.REMOVE_NOTIFICATION_URL,"&id=" + notification_id));
	}
	
	public void acceptFriend(String friend_guid){
		PSGNServerUtils.asyncCurl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.LES_HOST + PSGNConstServer.ACCEPT_FRIEND_REQUEST,"&id=" + friend_guid));
	}
	
	public void removeFriend(String friend_guid){
		PSGNServerUtils.asyncCurl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.LES_HOST + PSGNConstServer.REMOVE_FRIEND,"&id=" + friend_guid));
		PSGNPlayer.getInstance().getFullProfile();
	}
	
	public void inviteFriend(String friend_guid){
		PSGNServerUtils.asyncCurl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.LES_HOST + PSGNConstServer.INVITE_FRIEND_URL,"&id=" + friend_guid));
	}
	
	public void addFriend(String friend_guid){
		PSGNServerUtils.asyncCurl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.LES_HOST + PSGNConstServer.REQUEST_FRIEND_URL,"&id=" + friend_guid));
		PSGNPlayer.getInstance().getFullProfile();
	}
	
	public void saveSettings(String params){
		PSGNPlayer.getInstance().updatePlayerSettings(params);
	}
	
	/**
	 * Each contact map is converted with PSGNServerUtils.convert and collected into a JSON array
	 * string, so no contacts yields [].
	 */
	public String getContacts(){
		ArrayList<HashMap<String,String>> contacts = PSGNPlayer.getInstance().getContacts();
		JSONArray contactArray = new JSONArray();

		for (HashMap<String,String> contact : contacts){
			contactArray.put(PSGNServerUtils.convert(contact));
		}
		
		return contactArray.toString();
	}
	
	public String getValue(String key){
		// Missing keys and null values both come back as an empty string, so script code never
		// receives null from this method.
		return (!dialog.getValues().containsKey(key) || dialog.getValues().get(key) == null ? "" : dialog.getValues().get(key).toString());
	}
	
	public String getPlayerProfile(String id){
		String profile_json;
		// An empty id selects the current player's small profile; any other id is looked up as a
		// friend.
		if(id.equalsIgnoreCase("")){
			Utils.log("Player Profile: " + PSGNPlayer.getInstance().getSmallProfile().toString());
			profile_json =  PSGNPlayer.getInstance().getSmallProfile().toString();
		}else{
			profile_json =  PSGNPlayer.getInstance().getFriendProfile(id).toString();
		}
		return profile_json;
	}
	
	public String getFriends(int count){
		return PSGNPlayer.getInstance().getFriends(count).toString();
	}
	
	public String getNetworkFriends(int count){
		return PSGNPlayer.getInstance().getNetworkFriends(count).toString();
	}
	
	public String getExternalFriends(int count){
		return PSGNPlayer.getInstance().getExternalFriends(count).toString();
	}
	
	public int getNewNotificationCount(){
		return PSGNPlayer.getInstance().getNewNotificationCount();
	}
	
	public int getOrientation(){
		// Returns Android's Configuration.orientation constant, for example 1 for portrait and 2
		// for landscape.
		return dialog.getContext().getResources().getConfiguration().orientation;
	}
	
	public int getMaxHeight(){
		// Height of the default display in pixels, as reported by Display.getHeight.
		WindowManager mWinMgr = (WindowManager)dialog.getContext().getSystemService(Context.WINDOW_SERVICE);
		return mWinMgr.getDefaultDisplay().getHeight();
	}
	
	public int getMaxWidth(){
		WindowManager mWinMgr = (WindowManager)dialog.getContext().getSystemService(Context.WINDOW_SERVICE);
		return mWinMgr.getDefaultDisplay().getWidth();
	}
	
	public void finishLoading(){
		Utils.log("Finished loading");
		dialog.closeProgressDialog();
	}
	
	/**
	 * Parses json_string and copies every top-level key into the values map, skipping null, empty
	 * or unparsable input. When the dialog has a values map, that map is used in place of the new
	 * empty one, so JSON keys are written into it and replace existing entries; for example,
	 * values {a:1} merged with {"a":2,"b":3} gives {a:2,b:3}.
	 */
	private HashMap<String,Object> mergeValuesWithJson(String json_string){
		JSONObject json_object = null;
		if (json_string != null && json_string.length() > 0) {
			try {
				json_object = new JSONObject(json_string);
			}
			catch (Exception e) {
				// Parse failures are printed only when the GXDEBUG property is set; the merge then
				// proceeds with no JSON.
				if(PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
			}
		}
		HashMap<String,Object> values = new HashMap<String,Object>();
		
		if(dialog.getValues() != null){
			values = dialog.getValues();
		}
		
		if(json_object != null){
			try{
				Iterator<?> keys = json_object.keys();
				while( keys.hasNext() ){
					String key = keys.next().toString();
					values.put(key, json_object.get(key));
				}
			}catch(Exception ex){
				if(PSGN.getProperties().has("GXDEBUG")) ex.printStackTrace();
			}
		}
		return values;
	}
	
}
