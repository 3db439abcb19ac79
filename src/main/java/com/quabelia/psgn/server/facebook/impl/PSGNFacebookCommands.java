/*
 * Connects the game to Facebook through a single shared client held in the static fields of
 * Utility, which every method here reads. initialize must run first, because it creates the client
 * and its async runner and restores a saved session. It also registers FbAPIsAuthListener and
 * FbAPIsLogoutListener with SessionEvents. showFBLogin starts authorization, and
 * LoginDialogListener passes the outcome on to SessionEvents. On success, FbAPIsAuthListener saves
 * the session and starts the user and friend requests, whose listeners pass the parsed JSON to
 * PSGNPlayer, then finishes the activity that showFBLogin stored. The dialog and graph methods
 * take a HashMap keyed by PSGNConst names.
 */
package com.quabelia.psgn.server.facebook.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.quabelia.psgn.PSGNConst;
import com.quabelia.psgn.Utils;
import com.quabelia.psgn.server.PSGNPlayer;
import com.quabelia.psgn.server.PSGNServerUtils;
import com.quabelia.psgn.server.facebook.AsyncFacebookRunner;
import com.quabelia.psgn.server.facebook.DialogError;
import com.quabelia.psgn.server.facebook.Facebook;
import com.quabelia.psgn.server.facebook.FacebookError;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use static/instance functions to draw comparisons to and from FB SDK
 * implementation
 */
public class PSGNFacebookCommands {
    // Data
    private static String                TAG         = "FacebookCommmands";
    /**
     * Requested by showFBLogin each time it has to authorize because the session is not valid.
     */
    private static String[]              permissions = { "offline_access",
            "publish_stream", "user_photos", "publish_checkins",
            "publish_actions" };
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static PSGNFacebookCommands  instance    = null;
    /**
     * Set at the end of initialize, and later used by the listener classes to save the session and
     * show toasts.
     */
    private Context                      context;
    /**
     * Stored by showFBLogin so that FbAPIsAuthListener can finish that activity once authorization
     * succeeds or fails.
     */
    private Activity                     loginActivity;

    /** Singleton */
    protected PSGNFacebookCommands() {}

    public static PSGNFacebookCommands getInstance() {
        if (instance == null)
            instance = new PSGNFacebookCommands();
        return instance;
    }

    /** Initialize */
    public void initialize(Context context) {
        // Each call builds a new client from the player's app id, so calling initialize again
        // drops the earlier client and its session.
        Utility.mFacebook = new Facebook(PSGNPlayer.getInstance()
                .getFbAppId());
        Utility.mAsyncRunner = new AsyncFacebookRunner(Utility.mFacebook);
        // The saved session is loaded into the new client before any listener is registered.
        SessionStore.restore(Utility.mFacebook, context);

        // Add response/success/error listeners
        SessionEvents.addAuthListener(new FbAPIsAuthListener());
        // Each call to initialize adds a new pair of listeners to SessionEvents.
        SessionEvents.addLogoutListener(new FbAPIsLogoutListener());
        this.context = context;
    }

    /** Try to refresh the tokens */
    public void refreshToken(final Activity activity) {
        Utils.log("Token Refreshing");
        // The token extension is posted to the activity's UI thread rather than run on the
        // caller's thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Utility.mFacebook.extendAccessToken(activity,
                        new Facebook.ServiceListener() {

                            @Override
                            public void onFacebookError(FacebookError e) {
                                // A failed refresh clears the in-memory token and sets its expiry
                                // to 0, and SessionStore is not updated here.
                                Utility.mFacebook.setAccessToken(null);
                                Utility.mFacebook.setAccessExpires(0);
                                Utils.log("Token Refreshed Error "
                                        + e.getMessage());
                            }

                            @Override
                            public void onError(Error e) {
                                Utility.mFacebook.setAccessToken(null);
                                Utility.mFacebook.setAccessExpires(0);
                                Utils.log("Token Refreshed Error "
                                        + e.getMessage());
                            }

                            @Override
                            public void onComplete(Bundle values) {
                                Utils.log("Token Refreshed!! Complete");
                            }
                        });
            }
        });
    }

    /**
     * Opens the FB Login Activity on top of current activity
     * 
     * @param activity
     */
    public void showFBLogin(Activity activity) {
        // There are three cases: with no valid session it authorizes, with a valid session it
        // extends the token and closes the activity, and with no client (initialize not called) it
        // only logs and closes the activity.
        if (Utility.mFacebook != null) {
            if (!Utility.mFacebook.isSessionValid()) {
                // The authorization outcome arrives through LoginDialogListener, which forwards it
                // to SessionEvents.
                Utility.mFacebook.authorize(activity, permissions,
                        28437192, new LoginDialogListener());
            } else {
                // No listener is passed, so the activity is finished straight away without waiting
                // for the extension.
                Utility.mFacebook.extendAccessTokenIfNeeded(activity, null);
                activity.finish();
            }
        } else {
            Log.d(TAG, "LOGIN NOT IMPLEMENTED CORRECTLY");
            activity.finish();
        }
        // Set in all three cases, so the stored activity may already be finished when a listener
        // reads it later.
        setLoginActivity(activity);
    }

    /**
     * Uses the Facebook Dialog to give the user the choice to publish a story
     * on their wall
     * 
     * @param values
     *            requires ACTIVITY; LINK, NAME, PICTURE, CAPTION and
     *            DESCRIPTION are optional
     */
    public void publishStream(HashMap<String, Object> values) {
        // The ACTIVITY entry is required because it hosts the dialog and is finished when the
        // dialog completes.
        final Activity currentActivity = (Activity) values
                .get(PSGNConst.HASH_VALUES_ACTIVITY);
        Bundle parameters = new Bundle();
        // Each optional field is copied only when its key is present. String.valueOf turns a key
        // mapped to null into the text "null" instead of skipping it.
        if (values.containsKey(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_LINK))
            parameters.putString("link",
                    String.valueOf(values.get(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_LINK)));
        if (values.containsKey(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_NAME))
            parameters.putString("name",
                    String.valueOf(values.get(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_NAME)));
        if (values.containsKey(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_PICTURE))
            parameters.putString("picture",
                    String.valueOf(values.get(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_PICTURE)));
        if (values.containsKey(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_CAPTION))
            parameters.putString("caption",
                    String.valueOf(values.get(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_CAPTION)));
        if (values.containsKey(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_DESCRIPTION))
            parameters.putString("description",
                    String.valueOf(values.get(PSGNConst.HASH_VALUES_FACEBOOK_STREAM_DESCRIPTION)));

        // Only a completed dialog closes the activity, while an error or a cancel leaves it open
        // and reports nothing.
        Utility.mFacebook.dialog(currentActivity, "stream.publish",
                parameters, new Facebook.DialogListener() {
                    @Override
                    public void onComplete(Bundle values) {
                        currentActivity.finish();
                    }

                    @Override
                    public void onFacebookError(FacebookError error) {}


                    @Override
                    public void onError(DialogError error) {}

                    @Override
                    public void onCancel() {}

                });
    }

    /**
     * Uses the Facebook Dialog to give allow the user with the choice to invite
     * all their friends
     * 
     * @param values
     *            requires the following values: ACTIVITY
     */
    public void inviteMultiple(HashMap<String, Object> values) {
        final Activity currentActivity = (Activity) values
                .get(PSGNConst.HASH_VALUES_ACTIVITY);
        Bundle params = new Bundle();
        // The dialog message is fixed, and no "to" entry is set, so the recipient is not chosen
        // here.
        params.putString("message", "Invite Friends");
        Utility.mFacebook.dialog(currentActivity, "apprequests", params,
                new Facebook.DialogListener() {
                    // These callbacks only log, and unlike publishStream they never finish the
                    // activity.
                    public void onComplete(Bundle values) {
                        Utils.log("Success");
                    }

                    public void onFacebookError(FacebookError error) {
                        Utils.log(error.getMessage());
                    }

                    public void onError(DialogError e) {
                        Utils.log(e.getMessage());
                    }

                    public void onCancel() {}
                });
    }

    /**
     * Uses the Facebook Dialog to give allow the user with the choice to invite
     * a single friend
     * 
     * @param values
     *            requires the following values: ACTIVITY, FACEBOOK_ID
     */
    public void inviteSingle(HashMap<String, Object> values) {
        final Activity currentActivity = (Activity) values.get(PSGNConst.HASH_VALUES_ACTIVITY);
        // FACEBOOK_ID is required, because calling toString on the value of a missing key throws a
        // NullPointerException.
        String fbid = values.get(PSGNConst.HASH_VALUES_FACEBOOK_ID).toString();
        Bundle params = new Bundle();
        params.putString("message", "Join me!");
        // The "to" parameter aims the request at the one given id.
        params.putString("to", fbid);
        Utility.mFacebook.dialog(currentActivity, "apprequests", params, new Facebook.DialogListener() {
                    @Override
                    public void onComplete(Bundle values) {
                        Utils.log("Success");

                    }

                    @Override
                    public void onFacebookError(FacebookError error) {
                        Utils.log(error.getMessage());
                    }

                    @Override
                    public void onError(DialogError e) {
                        Utils.log(e.getMessage());
                    }

                    @Override
                    public void onCancel() {}

                });
    }

    /**
     * Publishes a user's action in OG means
     * 
     * @param values
     *            requires the following values: ACTION_NAMESPACE, ACTION,
     *            PARAM_BUNDLE (optional)
     */
    public void postToGraph(HashMap<String, Object> values) {
        // String.valueOf puts "null" into the path when a key is missing. For example, namespace
        // "game" with action "win" gives the path "me/game:win".
        String namespace = String.valueOf(values.get(PSGNConst.HASH_VALUES_FACEBOOK_GRAPH_NAMESPACE));
        String action = String.valueOf(values.get(PSGNConst.HASH_VALUES_FACEBOOK_GRAPH_ACTION));
        Bundle graphParams = new Bundle();
        // A caller's bundle replaces the empty default as a whole, and is not merged with it.
        if (values.containsKey(PSGNConst.HASH_VALUES_FACEBOOK_GRAPH_PARAM_BUNDLE))
            graphParams = (Bundle) values.get(PSGNConst.HASH_VALUES_FACEBOOK_GRAPH_PARAM_BUNDLE);

        // Only onComplete is overridden here, so failures fall back to whatever
        // BaseRequestListener does, and null is passed as the state.
        Utility.mAsyncRunner.request("me/" + namespace + ":" + action,
                graphParams, "POST", new BaseRequestListener() {
                    @Override
                    public void onComplete(final String response, final Object state) {
                        Utils.log("Success posting to graph");
                    }
                }, null);
    }
    
    /**
     * Asks for the current user's name and picture. UserRequestListener handles the response by
     * setting the user id and updating PSGNPlayer's profile.
     */
    public void requestUserData() {
        Bundle params = new Bundle();
        params.putString("fields", "name, picture");
        Utility.mAsyncRunner.request("me", params, new UserRequestListener());
    }

    /**
     * Requests the user's friends and the people tagged with the user in
     * photos within the last 12, 6 and 3 months, as one FQL multiquery
     */
    public void requestFriendData() {
        // If building the query throws, the string stays empty and the request below is still sent
        // with an empty "q".
        String query_string = "";
        try {
            // Each cutoff is a Unix time in seconds: going back the given number of calendar
            // months from now, then dividing milliseconds by 1000.
            Calendar twelve_time_limit = Calendar.getInstance();
            twelve_time_limit.add(Calendar.MONTH, -12);
            long twelveMonthTime = twelve_time_limit.getTimeInMillis()/1000L;
            
            Calendar six_time_limit = Calendar.getInstance();
            six_time_limit.add(Calendar.MONTH, -6);
            long sixMonthTime = six_time_limit.getTimeInMillis()/1000L;
            
            Calendar three_time_limit = Calendar.getInstance();
            three_time_limit.add(Calendar.MONTH, -3);
            long threeMonthTime = three_time_limit.getTimeInMillis()/1000L;
            
            JSONObject query = new JSONObject();
            // The friends come back in random order, so two calls can list them differently.
            query.put("friends", "select name, uid, pic_square from user where uid in (select uid2 from friend where uid1=me()) order by rand()");
            
            // Odd-numbered keys select owners of photos in which the user is tagged, and
            // even-numbered keys select people tagged in photos from the user's own albums. Each
            // pair repeats for 12, 6 and 3 months, so a photo from the last 3 months matches all
            // three pairs.
            query.put("points1", "SELECT owner FROM photo WHERE created > " + twelveMonthTime + " AND  pid IN(SELECT pid FROM photo_tag WHERE subject=me())");
            query.put("points2", "SELECT subject FROM photo_tag WHERE pid IN( select pid FROM photo WHERE created > " + twelveMonthTime + " AND aid IN(SELECT aid FROM album where owner = me()))");
            query.put("points3", "SELECT owner FROM photo WHERE created > " + sixMonthTime + " AND  pid IN(SELECT pid FROM photo_tag WHERE subject=me())");
            query.put("points4", "SELECT subject FROM photo_tag WHERE pid IN( select pid FROM photo WHERE created > " + sixMonthTime + " AND aid IN(SELECT aid FROM album where owner = me()))");
            query.put("points5", "SELECT owner FROM photo WHERE created > " + threeMonthTime + " AND  pid IN(SELECT pid FROM photo_tag WHERE subject=me())");
            query.put("points6", "SELECT subject FROM photo_tag WHERE pid IN( select pid FROM photo WHERE created > " + threeMonthTime + " AND aid IN(SELECT aid FROM album where owner = me()))");
            // The named queries are serialized into one JSON object, which is sent as the "q"
            // parameter.
            query_string = query.toString();
            Utils.log(query_string);
        }catch(Exception e) {
            e.printStackTrace();
        }
        
        Bundle params = new Bundle();
        params.putString("q", query_string);
        // FriendsRequestListener expects a response with a top-level "data" array.
        Utility.mAsyncRunner.request("fql", params, new FriendsRequestListener());
    }

    public Activity getLoginActivity() {
        return loginActivity;
    }

    public void setLoginActivity(Activity loginActivity) {
        this.loginActivity = loginActivity;
    }

    /**
     * Registered by initialize. Whatever the result, it ends by finishing the activity that
     * showFBLogin stored.
     */
    public class FbAPIsAuthListener implements SessionEvents.AuthListener {
        
        // Success
        public void onAuthSucceed() {
            Utils.log("Auth Succeeded, requesting data");
            // The session is saved before the data requests so that a later initialize can restore
            // it.
            SessionStore.save(Utility.mFacebook, context);
            
            //kick off player data requests
            requestUserData();
            requestFriendData();
            
            // Runs right after the two requests are queued, without waiting for their responses.
            getLoginActivity().finish();
        }

        // Failed
        public void onAuthFail(String error) {
            Utils.log("Auth Failed, " + error);
            // Uses the context from initialize rather than the login activity, which is finished
            // next.
            Toast toaster = Toast.makeText(context, ("Login Failed: " + error),Toast.LENGTH_LONG);
            toaster.show();
            getLoginActivity().finish();
        }
    }

    /**
     * Registered by initialize, but both callbacks do nothing.
     */
    public class FbAPIsLogoutListener implements SessionEvents.LogoutListener {
        public void onLogoutBegin() {
            
        }
        
        public void onLogoutFinish() {
            
        }
    }
    
    /**
     * Parses the user response after stripping characters that are not UTF-8 compliant. On a
     * JSONException it prints the stack trace, and nothing is stored.
     */
    public class UserRequestListener extends BaseRequestListener {
        public void onComplete(final String response,final Object state) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(
                        Utility.removeNonUtf8CompliantCharacters(response));
                // A missing "id" makes getString throw, so the profile update below is skipped as
                // well.
                Utility.userUID = jsonObject.getString("id");
                
                PSGNPlayer.getInstance().updateProfile(jsonObject); //update profile data
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    public class FriendsRequestListener extends BaseRequestListener {
        public void onComplete(final String response, final Object state) {
            Utils.log(response);
            JSONObject obj;
            try {
                // Cleans the text with PSGNServerUtils rather than Utility, then passes the "data"
                // array to PSGNPlayer. A parse error leaves the friend data unchanged.
                obj = new JSONObject(PSGNServerUtils.removeNonUtf8CompliantCharacters(response));
                PSGNPlayer.getInstance().updateFriends(obj.getJSONArray("data")); //update friend data
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Shows the error as a short toast instead of updating any data.
         */
        public void onFacebookError(FacebookError error) {
            Toast.makeText(context,"Facebook Error: " + error.getMessage(),Toast.LENGTH_SHORT).show();
        } 
    }

    /**
     * Turns every dialog outcome into a SessionEvents login event: completion counts as success,
     * and errors and cancels count as a login error. A cancel passes the text "Action Canceled".
     */
    private final class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
            SessionEvents.onLoginSuccess();
        }

        public void onFacebookError(FacebookError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        public void onError(DialogError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        public void onCancel() {
            SessionEvents.onLoginError("Action Canceled");
        }
    }

}
