/*
 * Keeps the current player's profile and per-game profile as JSON objects on one shared instance,
 * mirrored into the app's private shared preferences, and exchanges profile, friend, achievement,
 * score, settings and dashboard data with the game server. Every request URL passes through
 * appendVariables, which adds either the stored player guid or a set of device identifiers, then a
 * verify hash. Server replies from the profile and friends endpoints are merged key by key into
 * the cached profile and saved, which also raises the "PSGN_USER_UPDATED" system action.
 * setApplicationContext must be called before any method that touches preferences, contacts or
 * telephony, since they all go through the stored context. Achievement and score updates that do
 * not succeed online are appended to queues in a separate preferences file.
 */
package com.quabelia.psgn.server;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quabelia.psgn.PSGN;
import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.Utils;
import com.quabelia.psgn.server.claro.ClaroPurchase;
import com.quabelia.psgn.server.facebook.impl.Utility;
import com.quabelia.psgn.server.purchase.PSGNPurchaseBase;
import com.quabelia.psgn.server.singtel.SingtelPurchase;
import com.quabelia.psgn.server.sprint.SprintPurchase;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PSGNPlayer {
    /**
     * Null until the first read from preferences; after that it is the live cache that server
     * merges and callers change, and it is written back only by savePlayerProfile.
     */
    private JSONObject playerProfile = null;
    /**
     * Loaded lazily from the PLAYER_GAME_PROFILE entry; every save also sets the needs-backup
     * flag.
     */
    private JSONObject playerGameProfile = null;
    /**
     * Created on the first getInstance call; the background threads started by this class reach
     * the profile through it.
     */
    private static PSGNPlayer instance = null;
    private Context applicationContext;
    private String appPlayerSerialized;

    /**
     * Starts true, so needsConfig reports true until a caller clears it with
     * setNeedsConfig(false).
     */
    private boolean configUpdate = true;
    /**
     * Set after the first updateFriends run that gets as far as sending, after which later calls
     * do nothing for the life of this instance.
     */
    private boolean friendsUpdated = false;

    /**
     * Empty until getFbAppId fills it from the properties or the default, or until setFbAppId
     * stores a value, including one from a server profile.
     */
    private String fbAppId = "";
    /**
     * Filled by refreshDashboardCache with "notifications", "games", "myplay" and
     * "credit_transactions"; a key whose request or parse fails gets an empty JSON value instead.
     */
    private HashMap<String, Object> dashboardCache = new HashMap<String, Object>();

    public static PSGNPlayer getInstance(){
        if(instance == null){
            instance = new PSGNPlayer();
        }
        return instance;
    }

    /**
     * The fetch and the merge run on a new thread, so this returns before the profile changes; the
     * lock only covers starting that thread.
     */
    public synchronized void getFullProfile(){
        new Thread(new Runnable() {
            public void run() {
                String player_profile = Utils.curl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.LES_HOST + PSGNConstServer.GET_PROFILE_URL));
                PSGNPlayer.getInstance().loadRemotePlayerProfile(player_profile);
            }
        }).start();
    }

    /**
     * Each top-level key in the reply overwrites the local one, and local keys missing from the
     * reply are kept. For example, local {"name":"a","fbid":"1"} merged with
     * {"name":"b","new_notifications":3} gives {"name":"b","fbid":"1","new_notifications":3}. A
     * reply that is not valid JSON is caught, leaving the profile and preferences unchanged. Stack
     * traces are printed only when the GXDEBUG property exists, here and in the other catch
     * blocks.
     */
    public synchronized void loadRemotePlayerProfile(String json) {
        try{
            // Loading from preferences first keeps the stored keys, so the merge adds to them
            // instead of replacing them.
            playerProfile = getPlayerProfile();
            JSONObject remote_profile = new JSONObject(json);

            // setFbAppId also writes the id into the properties, so getFbAppId returns it from
            // then on.
            if(remote_profile.has("fb_app_id")){
                setFbAppId(remote_profile.optString("fb_app_id"));
            }

            Iterator<String> keys = remote_profile.keys();
            while(keys.hasNext()){
                String key = keys.next();
                playerProfile.put(key, remote_profile.get(key));
            }

            // Writes the merged profile and fires the user-updated action.
            savePlayerProfile();
        }catch(Exception e){
            if (PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
        }
    }

    public boolean needsConfig(){
        return configUpdate;
    }

    public void setNeedsConfig(boolean config_update){
        configUpdate = config_update;
    }

    /**
     * Loads the stored profile once, or uses an empty object when nothing is stored. If parsing
     * fails, a new empty object is returned but the field stays null, so the next call tries
     * loading again. The returned object is the cache itself: callers that put into it change the
     * profile in memory, and the change reaches preferences only on the next savePlayerProfile.
     */
    public synchronized JSONObject getPlayerProfile(){
        if(playerProfile == null){
            try {
                SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, Context.MODE_PRIVATE);
                String json = settings.getString(PSGNConstServer.PLAYER_PROFILE, "");
                if(json != ""){
                    playerProfile = new JSONObject(json);
                } else {
                    playerProfile = new JSONObject();
                }
            } catch (Exception e) {
                if (PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
                return new JSONObject();
            }
        }
        return playerProfile;
    }


    /**
     * Uses the same lazy load as getPlayerProfile, then copies the profile by writing it out and
     * parsing it back, and drops the four friend lists so the result stays small. Changes to the
     * copy do not reach the cache. If copying fails, an empty object is returned.
     */
    public synchronized JSONObject getSmallProfile(){
        if(playerProfile == null){
            try {
                SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, Context.MODE_PRIVATE);
                String json = settings.getString(PSGNConstServer.PLAYER_PROFILE, "");
                if(json != ""){
                    playerProfile = new JSONObject(json);
                } else {
                    playerProfile = new JSONObject();
                }
            } catch (Exception e) {
                if (PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
                return new JSONObject();
            }
        }
        JSONObject small_profile = new JSONObject();
        try {
            small_profile = new JSONObject(playerProfile.toString());
        }catch(Exception e){
            if (PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
        }
        small_profile.remove("fb_friends");
        small_profile.remove("top_fb_friends");
        small_profile.remove("friends");
        small_profile.remove("top_friends");
        return small_profile;
    }

    /**
     * Takes entries from "top_friends" first, then from "friends", and stops as soon as
     * friend_count is reached. For example, 2 top friends, 5 friends and a count of 4 give both
     * top friends, then the first 2 friends. Because the count is checked after each put, a count
     * of 0 or less still returns one entry when either list is non-empty.
     */
    public synchronized JSONArray getNetworkFriends(int friend_count){
        Utils.log("Friend Count " + friend_count);
        JSONArray friends = new JSONArray();
        JSONArray temp_friends = getPlayerProfile().optJSONArray("top_friends");
        if(temp_friends != null && temp_friends.length() > 0){
            for(int i = 0; i < temp_friends.length(); i++){
                friends.put(temp_friends.opt(i));
                Utils.log("adding top friend");
                if(friends.length() >= friend_count){
                    return friends;
                }
            }
        }
        temp_friends = getPlayerProfile().optJSONArray("friends");
        if(temp_friends != null && temp_friends.length() > 0){
            for(int i = 0; i < temp_friends.length(); i++){
                friends.put(temp_friends.opt(i));
                Utils.log("adding friend");
                if(friends.length() >= friend_count){
                    return friends;
                }
            }
        }

        Utils.log(friends.toString());
        return friends;
    }

    /**
     * Works like getNetworkFriends, but over "top_fb_friends" and then "fb_friends", the two lists
     * that updateFriends sends to the server.
     */
    public synchronized JSONArray getExternalFriends(int friend_count){
        Utils.log("Friend Count " + friend_count);
        JSONArray friends = new JSONArray();
        JSONArray temp_friends = getPlayerProfile().optJSONArray("top_fb_friends");
        if(temp_friends != null && temp_friends.length() > 0){
            for(int i = 0; i < temp_friends.length(); i++){
                Utils.log("adding top fb friend");
                friends.put(temp_friends.opt(i));
                if(friends.length() >= friend_count){
                    return friends;
                }
            }
        }
        temp_friends = getPlayerProfile().optJSONArray("fb_friends");
        if(temp_friends != null && temp_friends.length() > 0){
            for(int i = 0; i < temp_friends.length(); i++){
                Utils.log("adding fb friend");
                friends.put(temp_friends.opt(i));
                if(friends.length() >= friend_count){
                    return friends;
                }
            }
        }
        Utils.log("no friends...");
        return friends;
    }

    /**
     * Joins all four lists in the order top_friends, friends, top_fb_friends, fb_friends and cuts
     * the result at friend_count; an id found in more than one list appears more than once.
     */
    public synchronized JSONArray getFriends(int friend_count){
        Utils.log("Friend Count " + friend_count);
        JSONArray friends = new JSONArray();
        JSONArray temp_friends = getPlayerProfile().optJSONArray("top_friends");
        if(temp_friends != null && temp_friends.length() > 0){
            for(int i = 0; i < temp_friends.length(); i++){
                friends.put(temp_friends.opt(i));
                Utils.log("adding top friend");
                if(friends.length() >= friend_count){
                    return friends;
                }
            }
        }
        temp_friends = getPlayerProfile().optJSONArray("friends");
        if(temp_friends != null && temp_friends.length() > 0){
            for(int i = 0; i < temp_friends.length(); i++){
                friends.put(temp_friends.opt(i));
                Utils.log("adding friend");
                if(friends.length() >= friend_count){
                    return friends;
                }
            }
        }
        temp_friends = getPlayerProfile().optJSONArray("top_fb_friends");
        if(temp_friends != null && temp_friends.length() > 0){
            for(int i = 0; i < temp_friends.length(); i++){
                Utils.log("adding top fb friend");
                friends.put(temp_friends.opt(i));
                if(friends.length() >= friend_count){
                    return friends;
                }
            }
        }
        temp_friends = getPlayerProfile().optJSONArray("fb_friends");
        if(temp_friends != null && temp_friends.length() > 0){
            for(int i = 0; i < temp_friends.length(); i++){
                Utils.log("adding fb friend");
                friends.put(temp_friends.opt(i));
                if(friends.length() >= friend_count){
                    return friends;
                }
            }
        }
        Utils.log("no friends...");
        return friends;
    }

    /**
     * Loads the game profile once from preferences. When nothing is stored, the parse fails and
     * the catch puts an empty object in place, so later calls return that same object.
     */
    public JSONObject getGamePlayerProfile(){
        if(playerGameProfile == null){
            try {
                Utils.log("Loading profile");
                SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, Context.MODE_PRIVATE);
                String json = settings.getString(PSGNConstServer.PLAYER_GAME_PROFILE, "");
                playerGameProfile = new JSONObject(json);
                Utils.log("Loaded: " + playerGameProfile.toString());
            } catch (Exception e) {
                if (PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
                playerGameProfile = new JSONObject();
            }
        } else {
            Utils.log("Existing: " + playerGameProfile.toString());
        }
        return playerGameProfile;
    }

    /**
     * Replaces the game profile and saves it at once, which also sets the needs-backup flag; a
     * null argument throws on the log line before anything is saved.
     */
    public void setGamePlayerProfile(JSONObject object){
        playerGameProfile = object;
        Utils.log("Set Game Profile" + playerGameProfile.toString());
        saveGamePlayerProfile();
    }

    /**
     * Stores the whole profile, plus the guid and guid key as separate entries so that getGUID can
     * read the guid without parsing JSON. optString stores an empty string when the profile lacks
     * a key. commit writes synchronously before listeners get the empty-map action.
     */
    public synchronized void savePlayerProfile(){
        SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PSGNConstServer.PLAYER_PROFILE, getPlayerProfile().toString());
        editor.putString(PSGNConstServer.PLAYER_GUID, getPlayerProfile().optString(PSGNConstServer.PLAYER_GUID));
        editor.putString(PSGNConstServer.PLAYER_GUID_KEY, getPlayerProfile().optString(PSGNConstServer.PLAYER_GUID_KEY));
        editor.commit();

        PSGN.systemAction("PSGN_USER_UPDATED", new HashMap<String, Object>());
    }

    /**
     * Requires playerGameProfile to be non-null, as it is after getGamePlayerProfile or
     * setGamePlayerProfile. The flag set here is what needsBackup reports and what backedUp
     * removes.
     */
    public synchronized void saveGamePlayerProfile(){
        SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PSGNConstServer.PLAYER_GAME_PROFILE, playerGameProfile.toString());
        editor.putBoolean(PSGNConstServer.PLAYER_NEEDS_BACKUP, true);
        editor.commit();
    }

    /**
     * Returns null when no guid has ever been stored. After savePlayerProfile has run on a profile
     * without a guid, the stored value and the result are an empty string.
     */
    public String getGUID(){
        SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, Context.MODE_PRIVATE);
        String guid = settings.getString(PSGNConstServer.PLAYER_GUID, null);
        if(guid == null || !guidValid()){
            guid = null;
        }
        return guid;
    }

    /**
     * Copies name, id and picture from a social profile into the player profile under "name",
     * "fbid" and "picture", then saves.
     */
    public synchronized void updateProfile(JSONObject profile){
        Utils.log(profile.toString());
        try{
            // The picture may arrive nested as picture.data.url and is flattened to the URL here.
            // When it is already a plain string, the nested lookup throws and the empty catch
            // leaves it as it is.
            profile.put("picture", profile.optJSONObject("picture").optJSONObject("data").opt("url"));
        }catch(Exception e){

        }
        try{
            getPlayerProfile().put("picture", profile.optString("picture"));
            Utils.log(profile.toString());
            getPlayerProfile().put("name", profile.opt("name"));
            getPlayerProfile().put("fbid", profile.opt("id"));
            // The larger picture URL is derived by replacing "_q" with "_n", so ".../abc_q.jpg"
            // becomes ".../abc_n.jpg".
            getPlayerProfile().put("profile_picture", getPlayerProfile().optString("picture").replace("_q", "_n"));
            savePlayerProfile();
        }catch(Exception e){
            if (PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
        }
        Utils.log(getPlayerProfile().toString());
    }

    /**
     * Splits the result sets into the friend list (the set named "friends") and point sets (names
     * containing "points"), then counts how often each id appears across all point sets. Friends
     * with a count are moved into a top list sorted by count, and both lists are sent to the
     * server together with the player's identity. The flag is set only after the send has started,
     * so an exception anywhere before that allows a later call to retry.
     */
    public synchronized void updateFriends(JSONArray friend_data){
        Utils.log("Friend data: " + friend_data.length() + "");
        if(!friendsUpdated) {
            try {
                JSONArray friends = new JSONArray();
                ArrayList points = new ArrayList();
                for (int i = 0; i < friend_data.length(); i++) {
                    JSONObject friend_data_set = friend_data.getJSONObject(i);
                    Utils.log(friend_data_set.toString());
                    // Every element needs "name" and "fql_result_set"; if either is missing, a
                    // JSONException aborts the whole update.
                    if (friend_data_set.getString("name").equalsIgnoreCase("friends")) {
                        friends = friend_data_set.getJSONArray("fql_result_set");
                        Utils.log("Friends: " + friends.length());
                    } else if (friend_data_set.getString("name").contains("points")) {
                        points.add(friend_data_set.getJSONArray("fql_result_set"));
                        Utils.log(friend_data_set.getString("name") + " : " + friend_data_set.length());
                    }
                }
                //we have the data, process it
                HashMap<String, Integer> popularity = new HashMap<String, Integer>();
                // Every value of every object in every point set counts as one mention, whatever
                // its key. For example, an id appearing in two point sets gets popularity 2.
                for(Iterator iterator = points.iterator(); iterator.hasNext();){
                    JSONArray point_array = (JSONArray) iterator.next();
                    for(int i = 0; i < point_array.length(); i++){
                        JSONObject obj = point_array.getJSONObject(i);
                        Iterator<String> keys = obj.keys();
                        while(keys.hasNext()){
                            String key = keys.next();
                            String fb_id = obj.getString(key);
                            if(popularity.containsKey(fb_id)){
                                popularity.put(fb_id, popularity.get(fb_id) + 1);
                            }else{
                                popularity.put(fb_id, 1);
                            }
                        }
                    }
                }
                ArrayList<JSONObject> top_friends = new ArrayList<JSONObject>();
                JSONArray normal_friends = new JSONArray();
                // Renames fields into the profile's format: uid becomes fbid, pic_square becomes
                // picture, and its "_n" variant becomes profile_picture. A friend without
                // pic_square throws on toString, and the outer catch then drops the whole update.
                for(int i = 0; i < friends.length(); i++){
                    JSONObject friend = friends.getJSONObject(i);
                    friend.put("fbid", friend.opt("uid"));
                    friend.remove("uid");
                    friend.put("profile_picture", friend.opt("pic_square").toString().replace("_q", "_n"));
                    friend.put("picture", friend.opt("pic_square"));
                    friend.remove("pic_square");
                    // Ids are compared as strings, matching the keys that getString produced
                    // above.
                    if(popularity.containsKey(friend.opt("fbid").toString())){
                        friend.put("popularity", popularity.get(friend.get("fbid").toString()));
                        top_friends.add(friend);
                        Utils.log("Top Friend Found");
                    } else {
                        normal_friends.put(friend);
                    }
                }
                // Comparing friend2 to friend1 sorts by popularity from high to low, so counts
                // a:1, b:3, c:2 come out in the order b, c, a. The sort is stable, so friends with
                // equal counts keep their list order.
                Collections.sort(top_friends, new Comparator<JSONObject>(){
                    public int compare(JSONObject friend1, JSONObject friend2){
                        return Integer.valueOf(friend2.optInt("popularity")).compareTo(Integer.valueOf(friend1.optInt("popularity")));
                    }
                });
                JSONArray top_friends_json = new JSONArray();
                for(int i = 0; i < top_friends.size(); i++){
                    JSONObject top_friend = top_friends.get(i);
                    Utils.log(top_friend.toString());
                    top_friends_json.put(top_friend);
                }
                // These keys match what getExternalFriends reads, so a server reply echoing them
                // fills those lists through loadRemotePlayerProfile.
                JSONObject final_friends = new JSONObject();
                final_friends.put("fb_friends", normal_friends);
                final_friends.put("top_fb_friends", top_friends_json);
                final_friends.put("fbid", getPlayerProfile().optString("fbid"));
                final_friends.put("name", getPlayerProfile().optString("name"));
                final_friends.put("picture", getPlayerProfile().optString("picture"));
                final_friends.put("profile_picture", getPlayerProfile().optString("profile_picture"));
                sendFriendsHome(final_friends);
                friendsUpdated = true;
            } catch (Exception e) {
                if (PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
            }
        }
    }

    /**
     * When the network is available, sends the achievement and returns the parsed server reply.
     * When offline, or when the reply is not valid JSON, the id is appended to the
     * "galaxy_achievement" queue in the ACTION_VALUES preferences and null is returned. A missing
     * id is only logged and is not queued.
     */
    public JSONObject updateAchievement(HashMap<String, Object> values){
        if(!values.containsKey(PSGNConst.HASH_VALUES_ACHIEVEMENT_ID)){
            Log.d("PSGN", "Invalid params for achievement update");
            return null;
        }else{
            String achievement_id = values.get(PSGNConst.HASH_VALUES_ACHIEVEMENT_ID).toString();
            if(Utils.isNetworkAvailable(getApplicationContext())){
                String url = PSGNConstServer.LES_HOST + PSGNConstServer.UPDATE_ACHIEVEMENT_URL;
                String response = Utils.curl(getInstance().appendVariables(url, "&achievement_id=" + achievement_id));
                try{
                    JSONObject results = new JSONObject(response);
                    return results;
                } catch(Exception e){
                    if (PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
                }
            }
            SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.ACTION_VALUES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            try{
                JSONObject achievement_object = new JSONObject();
                achievement_object.put("achievement_id", achievement_id);
                // Holding the preferences object's lock across read, append and commit stops
                // callers that lock the same object from overwriting each other's queued entries.
                synchronized(settings){
                    JSONArray achievements = new JSONArray(settings.getString("galaxy_achievement", "[]"));
                    achievements.put(achievement_object);
                    editor.putString("galaxy_achievement", achievements.toString());
                    editor.commit();
                }
            }catch(Exception e){
                if (PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Counts as success only when the reply's "response" field parses to 1. Any other value, a
     * parse error or no network appends {leaderboard_id, score} as strings to the
     * "galaxy_leaderboard" queue.
     */
    public void updateScore(HashMap<String, Object> values){
        if(values.containsKey(PSGNConst.HASH_VALUES_LEADERBOARD_ID) && values.containsKey(PSGNConst.HASH_VALUES_LEADERBOARD_SCORE)){
            String leaderboard_id = values.get(PSGNConst.HASH_VALUES_LEADERBOARD_ID).toString();
            String leaderboard_score = values.get(PSGNConst.HASH_VALUES_LEADERBOARD_SCORE).toString();
            if(Utils.isNetworkAvailable(getApplicationContext())){
                String url = PSGNConstServer.LES_HOST + PSGNConstServer.UPDATE_LEADERBOARD_URL;
                String currentLeaderboard = "&leaderboard_id=" + leaderboard_id;
                currentLeaderboard += "&score=" + leaderboard_score;
                String jsonData = Utils.curl(getInstance().appendVariables(url, currentLeaderboard));
                try{
                    String response = ((JSONObject) new JSONTokener(jsonData).nextValue()).getString("response");
                    // {"response":"1"} returns here; {"response":"0"} falls through and queues the
                    // score, even though the server answered.
                    if(Integer.parseInt(response) == 1) return;
                } catch(Exception e){
                    if (PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
                }
            }
            SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.ACTION_VALUES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            try{
                JSONObject score_object = new JSONObject();
                score_object.put("leaderboard_id", leaderboard_id);
                score_object.put("score", leaderboard_score);
                synchronized(settings){
                    JSONArray scores = new JSONArray(settings.getString("galaxy_leaderboard", "[]"));
                    scores.put(score_object);
                    editor.putString("galaxy_leaderboard", scores.toString());
                    editor.commit();
                }
            }catch(Exception e){
                if (PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
            }
        }else{
            Log.d("PSGN", "Invalid params for leaderboard update");
        }
    }

    public boolean guidValid(){
        return true;
    }

    /**
     * Stores whatever getStoreGUID finds, which is an empty string when no matching store app is
     * installed; appendVariables treats an empty guid as absent.
     */
    public void loadPlayerGUID(){
        SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PSGNConstServer.PLAYER_GUID, getStoreGUID());
        editor.commit();
    }

    /**
     * Blocks while the request runs; a reply that is not valid JSON gives an empty object.
     */
    public JSONObject getFriendProfile(String id){
        String results = Utils.curl(getInstance().appendVariables(PSGNConstServer.LES_HOST + PSGNConstServer.GET_FRIEND_PROFILE_URL, "&friend_guid=" + id));
        JSONObject profile;
        try{
            profile = new JSONObject(results);
        }catch(Exception e){
            if (PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
            profile = new JSONObject();
        }
        return profile;
    }

    public String appendVariables(String url){
        return appendVariables(url, "");
    }

    /**
     * Appends query fields to url. Without a guid, it sends device identification fields; with a
     * guid, it sends the guid, config version, package, pid and platform. In both cases verify
     * comes last: a sha1 of everything appended so far, the package name and the secret-key
     * property, so the server can rebuild the same string and check it. An exception part-way
     * returns the URL with whatever had been appended, possibly without verify.
     */
    public String appendVariables(String url, String add_data){
        SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, Context.MODE_PRIVATE);
        String guid = getGUID();
        // Defaults to 0 when no config version has been stored.
        Integer config_version = settings.getInt(PSGNConstServer.PLAYER_CONFIG_VERSION, 0);
        try{
            // Both a guid that was never stored (null) and one saved as empty (from a profile
            // without a guid) take the device branch.
            if(guid == null || guid.length() < 1){
                add_data += "&did=" + URLEncoder.encode(getAndroidId(), "UTF-8");
                add_data += "&pkg=" + URLEncoder.encode(getPackageName(), "UTF-8");
                add_data += "&phone=" + getPhoneNumber();
                add_data += "&ver=" + Build.VERSION.RELEASE;
                add_data += "&vernum=" + Build.VERSION.SDK_INT;
                add_data += "&device=" + Build.DEVICE;
                // The device's local hour on a 24-hour clock, with two digits, such as "07".
                add_data += "&hour=" + new SimpleDateFormat("HH").format(new Date());
                add_data += "&imei=" + getDeviceId();
                add_data += "&tp=" + getPhoneType();
                add_data += "&netcn=" + getNetworkCountryIso();
                add_data += "&dkey=" + getDeviceKey();
                add_data += "&sgn_pid=" + PSGN.getProperties().optString("sgn_pid", "");
                add_data += "&plat=" + PSGNServer.getPlatform();
            }else{
                add_data += "&uguid=" + URLEncoder.encode(guid, "UTF-8");

                add_data += "&confv=" + URLEncoder.encode(config_version.toString(), "UTF-8");
                add_data += "&pkg=" + URLEncoder.encode(getPackageName(), "UTF-8");
                add_data += "&sgn_pid=" + PSGN.getProperties().optString("sgn_pid", "");
                add_data += "&plat=" + PSGNServer.getPlatform();
            }
            // The hash covers caller data such as "&achievement_id=5", so that data must be passed
            // in add_data rather than url, and verify must be appended after every other field.
            add_data += "&verify=" + URLEncoder.encode(generateSecurityKey(add_data, getPackageName()));


        }catch(Exception e){
            if (PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
        }
        return url + add_data;
    }

    /**
     * Phone number and device id each fall back to an empty string, so a key is produced even when
     * neither is available.
     */
    private String getDeviceKey(){
        return Utils.sha1(getPhoneNumber() + getDeviceId());
    }

    /**
     * The payload is stripped of characters Utility treats as not UTF-8 compliant and posted as
     * the "galaxy_friends" form field on a new thread. The reply is merged into the profile, which
     * is how the fb friend lists reach getExternalFriends.
     */
    private void sendFriendsHome(JSONObject friends){
        Utils.log("Sending friends home");
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("galaxy_friends", Utility.removeNonUtf8CompliantCharacters(friends.toString())));
        new Thread(new Runnable() {
            public void run() {
                String response = PSGNServerUtils.post(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.LES_HOST + PSGNConstServer.FRIENDS_URL), nameValuePairs);
                Utils.log("Home:Response: " + response);
                PSGNPlayer.this.loadRemotePlayerProfile(response);
            }
        }).start();

    }

    /**
     * params is a query fragment starting with "&" and is sent on a background thread; empty
     * params do nothing. The reply replaces "settings" in the cached profile only in memory,
     * because nothing here calls savePlayerProfile.
     */
    public void updatePlayerSettings(final String params){
        new Thread(new Runnable() {
            public void run() {
                if(params.length() > 0){
                    String settings_response = Utils.curl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.LES_HOST + PSGNConstServer.UPDATE_SETTINGS_URL, params));
                    try{
                        JSONObject settings = new JSONObject(settings_response);
                        PSGNPlayer.getInstance().getPlayerProfile().put("settings", settings);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    /**
     * Runs four requests one after another on one thread, each in its own try, so one failure
     * stores an empty value for that key and the next request still runs. Keys appear in the map
     * one at a time as their requests finish.
     */
    public void refreshDashboardCache(){
        new Thread(new Runnable() {
            public void run() {
                try {
                    String notification_json = Utils.curl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.LES_HOST + PSGNConstServer.NOTIFICATIONS_URL));
                    JSONArray notifications  = new JSONArray(notification_json);
                    dashboardCache.put("notifications", notifications);
                } catch(Exception e){
                    dashboardCache.put("notifications", new JSONArray());
                }
                try{
                    String games_json = Utils.curl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.LES_HOST + PSGNConstServer.GAMES_URL));
                    JSONObject games = new JSONObject(games_json);
                    dashboardCache.put("games", games);
                } catch (Exception e){
                    dashboardCache.put("games", new JSONObject());
                }
                try{
                    String myplay_json = Utils.curl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.LES_HOST + PSGNConstServer.MY_PLAY_URL));
                    JSONObject myplay = new JSONObject(myplay_json);
                    dashboardCache.put("myplay", myplay);
                } catch (Exception e){
                    dashboardCache.put("myplay", new JSONObject());
                }
                try{
                    String credit_json = Utils.curl(PSGNPlayer.getInstance().appendVariables(PSGNConstServer.LES_HOST + PSGNConstServer.CREDIT_TRANSACTIONS));
                    JSONArray credit_transactions  = new JSONArray(credit_json);
                    dashboardCache.put("credit_transactions", credit_transactions);
                } catch(Exception e){
                    dashboardCache.put("credit_transactions", new JSONArray());
                }
            }
        }).start();
    }

    /**
     * Returns one entry per email address of each contact, each carrying that contact's first
     * phone number, or "" if it has none. Contacts without an email produce no entry. Each contact
     * costs two extra queries, so the time grows with the size of the address book.
     */
    public ArrayList<HashMap<String, String>> getContacts(){
        ArrayList<HashMap<String, String>> contacts = new ArrayList<HashMap<String, String>>();
        ContentResolver cr = getApplicationContext().getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts._ID));
                    Cursor phones = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    String phone = phones.moveToFirst() ? phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) : "";
                    phones.close();

                    Cursor emails = cr.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    while (emails.moveToNext()) {
                        HashMap<String, String> contact = new HashMap<String, String>();
                        contact.put("name", emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME)));
                        contact.put("email", emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
                        contact.put("phone", phone);
                        contacts.add(contact);
                    }
                    emails.close();
            }
        }
        cur.close();
        return contacts;
    }

    /**
     * Returns the full properties only when GX_ADMIN_KEY equals the sha1 of "GX_ADMIN_KEY"
     * followed by the app's package name; otherwise it returns an empty object, so overrides such
     * as GX_PKG_OVERRIDE apply only with the matching key.
     */
    public JSONObject getExtProperties(){
        JSONObject properties = PSGN.getProperties();
        String key = Utils.sha1("GX_ADMIN_KEY" + getApplicationContext().getPackageName());
        try {
            if (properties.has("GX_ADMIN_KEY")
                    && properties.getString("GX_ADMIN_KEY") != null
                    && properties.getString("GX_ADMIN_KEY").equals(key)) {
                return properties;
            }
        } catch (JSONException e) {
        }
        properties = new JSONObject();
        return properties;
    }

    /**
     * Used in every request and in the verify hash. An override present but empty yields an empty
     * package name.
     */
    public String getPackageName(){
        return (getExtProperties().has("GX_PKG_OVERRIDE")) ? PSGN.getProperties().optString("GX_PKG_OVERRIDE", "") : getApplicationContext().getPackageName();
    }

    /**
     * The hash input is params, then package, then secret, in that order; a missing secret
     * property adds nothing to the string.
     */
    private String generateSecurityKey(String params, String package_name){
        Utils.log(package_name);
        return Utils.sha1(params + package_name + PSGN.getProperties().optString(PSGNConst.PROPERTY_SECRET_KEY, ""));
    }

    /**
     * A line number longer than 10 characters loses its first character, so a 12-character number
     * starting with "+1" becomes 11 characters starting with "1". Numbers of 10 characters or
     * fewer are kept as they are, and null becomes "".
     */
    public String getPhoneNumber(){
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getApplicationContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        String phone = mTelephonyMgr.getLine1Number();
        if(phone != null && phone.length() > 10){
            phone = phone.substring(1, phone.length());
        }else if(phone == null){
            phone = "";
        }
        return phone;
    }

    /**
     * null becomes "" because appendVariables passes this to URLEncoder.encode, which cannot take
     * null.
     */
    public String getAndroidId(){
        String android_id =
                Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
        if(android_id == null){
            android_id = "";
        }
        return android_id;
    }

    /**
     * null becomes "" so the request sends an empty field instead of the text "null" that string
     * concatenation would produce.
     */
    public String getDeviceId(){
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getApplicationContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        String device_id = mTelephonyMgr.getDeviceId();
        if(device_id == null){
            device_id = "";
        }
        return device_id;
    }

    /**
     * The TelephonyManager phone-type constant, sent as the "tp" field.
     */
    public int getPhoneType(){
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getApplicationContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        int phone_type = mTelephonyMgr.getPhoneType();
        return phone_type;
    }

    /**
     * null becomes "" for the same reason as getDeviceId.
     */
    public String getNetworkCountryIso(){
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getApplicationContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        String country = mTelephonyMgr.getNetworkCountryIso();
        if(country == null){
            country = "";
        }
        return country;
    }

    public String getAppPlayerSerialized() {
        return appPlayerSerialized;
    }

    public void setAppPlayerSerialized(String appPlayerSerialized) {
        this.appPlayerSerialized = appPlayerSerialized;
    }

    /**
     * True only between a saveGamePlayerProfile call and the next backedUp call.
     */
    public boolean needsBackup(){
        SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean(PSGNConstServer.PLAYER_NEEDS_BACKUP, false);
    }

    /**
     * Removing the key has the same effect as storing false, because needsBackup defaults to
     * false.
     */
    public void backedUp(){
        SharedPreferences settings = getApplicationContext().getSharedPreferences(PSGNConstServer.PLAYER_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(PSGNConstServer.PLAYER_NEEDS_BACKUP);
        editor.commit();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * The count arrives through server profile merges. Resetting it changes only the in-memory
     * profile, until the next savePlayerProfile writes it.
     */
    public int getNewNotificationCount(){
        return getPlayerProfile().optInt("new_notifications", 0);
    }

    public void resetNewNotificationCount(){
        try {
            getPlayerProfile().put("new_notifications", 0);
        } catch (Exception e) {
            if (PSGN.getProperties().has("GXDEBUG")) e.printStackTrace();
        }
    }

    /**
     * Resolution order is a value already set, then the FB_APP_ID property, then DEFAULT_APP_ID.
     * Once a value is held, later changes to the property are not seen here unless they go through
     * setFbAppId.
     */
    public String getFbAppId() {
        if(fbAppId == ""){
            if(PSGN.getProperties().has("FB_APP_ID")){
                fbAppId = PSGN.getProperties().optString("FB_APP_ID");
            }else{
                fbAppId = PSGNConstServer.DEFAULT_APP_ID;
            }
        }
        return fbAppId;
    }

    /**
     * Writes to the properties as well as the field, so both sources agree.
     */
    public void setFbAppId(String fb_app_id) {
        PSGN.setProperty("FB_APP_ID", fb_app_id, getApplicationContext());
        fbAppId = fb_app_id;
    }

    /**
     * Returns the live map that the refresh thread writes into, not a copy.
     */
    public HashMap<String, Object> getDashboardCache(){
        return dashboardCache;
    }

    public void setDashboardCache(HashMap<String, Object> dashboardCache) {
        this.dashboardCache = dashboardCache;
    }

    /**
     * Goes through the installed apps in the package manager's list order and checks them against
     * three known store packages, each of which counts only when PSGNServer.getPlatform names its
     * platform. The matching store's purchase singleton gets the application context and then
     * supplies the guid. Returns "" when nothing matches.
     */
    public String getStoreGUID(){
        Utils.log("Getting store guid");
        String platform = PSGNServer.getPlatform();
        List<ApplicationInfo> packages = getApplicationContext().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        // the first installed carrier store matching the current platform supplies the guid
        for(ApplicationInfo app_info : packages){
            PSGNPurchaseBase purchase = null;
            if(app_info.packageName.equalsIgnoreCase(PSGNConstServer.CLARO_PACKAGE)
                    && platform.equalsIgnoreCase(PSGNConstServer.CLARO_PLATFORM)){
                purchase = ClaroPurchase.getInstance();
            }else if(app_info.packageName.equalsIgnoreCase(PSGNConstServer.SPRINT_PACKAGE)
                    && platform.equalsIgnoreCase(PSGNConstServer.SPRINT_PLATFORM)){
                purchase = SprintPurchase.getInstance();
            }else if(app_info.packageName.equalsIgnoreCase(PSGNConstServer.SINGTEL_PACKAGE)
                    && platform.equalsIgnoreCase(PSGNConstServer.SINGTEL_PLATFORM)){
                purchase = SingtelPurchase.getInstance();
            }
            if(purchase != null){
                purchase.setApplicationContext(getApplicationContext());
                String userGuid = purchase.getUserGuid();
                Utils.log("The Guid is: " + userGuid);
                return userGuid;
            }
        }
        return "";
    }
}
