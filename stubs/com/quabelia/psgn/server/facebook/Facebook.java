/*
 * Stand-in for the Facebook Android SDK's Facebook class and the Facebook sign-in service behind it.
 * Sign-in is local: authorize starts the sign-in screen (an Intent of SIGN_IN_ACTION) for a result,
 * and authorizeCallback turns that result into a token and expiry, for the account the host set
 * with setAccount. Graph requests ("me", FQL multiqueries, POSTs) are answered from that account;
 * dialogs complete; every dialog and request the service accepts is recorded in sent().
 */
package com.quabelia.psgn.server.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    public static final String SIGN_IN_ACTION = "com.quabelia.psgn.server.facebook.SIGN_IN";
    public static final String TOKEN = "access_token";
    public static final String EXPIRES = "expires_in";
    private static final long LIFETIME_SECONDS = 60L * 24 * 3600;

    /** The service's side: the signed-in account, the token it honours, what was posted to it. */
    private static JSONObject account;
    private static String issuedToken;
    private static final List<JSONObject> sent = new CopyOnWriteArrayList<JSONObject>();

    private final String appId;
    private String accessToken;
    private long accessExpires;
    private int authActivityCode;
    private DialogListener authDialogListener;

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    public interface ServiceListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(Error e);
    }

    public Facebook(String appId) {
        this.appId = appId;
    }

    /**
     * The account the sign-in screen signs in: {"id", "name", "picture" (url), "friends": [{"uid",
     * "name", "pic_square"}], "photos": [{"owner": uid, "created": seconds, "tags": [uid, ...]}]}.
     */
    public static void setAccount(JSONObject signed_in) {
        account = signed_in;
    }

    /** Accepted dialogs and requests, in order: {"method": "dialog", "GET" or "POST", "path", "params", "id"}. */
    public static List<JSONObject> sent() {
        return sent;
    }

    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String token) { accessToken = token; }
    public long getAccessExpires() { return accessExpires; }
    public void setAccessExpires(long time) { accessExpires = time; }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /**
     * Always launches the SIGN_IN_ACTION activity; the SDK first tries single sign-on through the
     * Facebook app and otherwise shows a web login dialog.
     */
    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        authActivityCode = activityCode;
        authDialogListener = listener;
        Intent intent = new Intent(SIGN_IN_ACTION);
        intent.putExtra("client_id", appId);
        intent.putExtra("scope", TextUtils.join(",", permissions));
        activity.startActivityForResult(intent, activityCode);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        DialogListener listener = authDialogListener;
        if (requestCode != authActivityCode || listener == null) return;
        authDialogListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else if (resultCode != Activity.RESULT_OK) {
            listener.onError(new DialogError("Sign-in failed with result " + resultCode));
        } else {
            Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
            String token = extras.getString(TOKEN);
            if (token == null && account != null)
                token = account.optString("id") + "|" + appId + "|" + System.currentTimeMillis();
            if (token == null) {
                listener.onFacebookError(new FacebookError("No account signed in"));
                return;
            }
            long expires_in = Long.parseLong(String.valueOf(extras.containsKey(EXPIRES) ? extras.get(EXPIRES) : LIFETIME_SECONDS));
            issuedToken = token;
            setAccessToken(token);
            setAccessExpires(expires_in == 0 ? 0 : System.currentTimeMillis() + expires_in * 1000);
            Bundle values = new Bundle();
            values.putString(TOKEN, token);
            values.putString(EXPIRES, String.valueOf(expires_in));
            listener.onComplete(values);
        }
    }

    private boolean honoured() {
        return isSessionValid() && accessToken.equals(issuedToken);
    }

    /**
     * Answers the listener at once and returns whether the token is honoured; the SDK binds to the
     * Facebook app's service, answers later and returns whether the bind started.
     */
    public boolean extendAccessToken(Context context, ServiceListener listener) {
        boolean honoured = honoured();
        if (honoured && accessExpires != 0)
            accessExpires = System.currentTimeMillis() + LIFETIME_SECONDS * 1000;
        Bundle values = new Bundle();
        values.putString(TOKEN, accessToken);
        if (listener != null && honoured) listener.onComplete(values);
        else if (listener != null) listener.onFacebookError(new FacebookError("Error validating access token"));
        return honoured;
    }

    /** Extends a token once half of its lifetime has passed. */
    public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
        // Extends once less than half the lifetime is left. For example, 5,184,000 s × 500 ms =
        // 2,592,000,000 ms, which is 30 days. The SDK instead waits a fixed time after the token
        // was last updated.
        if (isSessionValid() && accessExpires != 0 && accessExpires - System.currentTimeMillis() < LIFETIME_SECONDS * 500)
            return extendAccessToken(context, listener);
        return true;
    }

    /** Signs out: the service stops honouring the token and the session is cleared. */
    public void logout(Context context) {
        // Only local state changes; the SDK's logout also clears cookies, asks the server to
        // expire the session and returns its reply.
        if (accessToken != null && accessToken.equals(issuedToken)) issuedToken = null;
        setAccessToken(null);
        setAccessExpires(0);
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        // Completes at once without showing anything, unlike the SDK's web dialog, and returns the
        // record's sequence number as the request or post_id.
        if (!honoured()) {
            listener.onFacebookError(new FacebookError("Error validating access token"));
            return;
        }
        Bundle values = new Bundle();
        values.putString("apprequests".equals(action) ? "request" : "post_id", record("dialog", action, parameters));
        listener.onComplete(values);
    }

    /** A Graph request as the service answers it. */
    String request(String graphPath, Bundle parameters, String httpMethod) throws JSONException {
        if (!honoured() || account == null) throw new FacebookError("Error validating access token");
        String id = record(httpMethod, graphPath, parameters);
        if ("POST".equals(httpMethod)) return new JSONObject().put("id", id).toString();
        if ("me".equals(graphPath)) {
            JSONObject me = new JSONObject().put("id", account.optString("id"));
            String fields = parameters.getString("fields", "name");
            for (String field : fields.split(",")) {
                field = field.trim();
                if ("picture".equals(field))
                    me.put("picture", new JSONObject().put("data", new JSONObject().put("url", account.optString("picture"))));
                else if (account.has(field))
                    me.put(field, account.get(field));
            }
            return me.toString();
        }
        if ("fql".equals(graphPath)) {
            JSONObject queries = new JSONObject(parameters.getString("q"));
            JSONArray data = new JSONArray();
            for (Iterator<String> names = queries.keys(); names.hasNext(); ) {
                String name = names.next();
                data.put(new JSONObject().put("name", name).put("fql_result_set", query(queries.getString(name))));
            }
            return new JSONObject().put("data", data).toString();
        }
        throw new FacebookError("Unknown path " + graphPath);
    }

    /**
     * The three FQL forms the SDK sends: owners of recent photos the user is tagged in, people
     * tagged in the user's own recent photos, and the user's friends with the selected fields.
     */
    private static JSONArray query(String fql) throws JSONException {
        String lower = fql.toLowerCase();
        Matcher created = Pattern.compile("created > (\\d+)").matcher(lower);
        long since = created.find() ? Long.parseLong(created.group(1)) : 0;
        String me = account.optString("id");
        JSONArray photos = account.optJSONArray("photos") != null ? account.optJSONArray("photos") : new JSONArray();
        JSONArray rows = new JSONArray();
        if (lower.startsWith("select owner from photo ") || lower.startsWith("select subject from photo_tag ")) {
            boolean owners = lower.startsWith("select owner");
            for (int i = 0; i < photos.length(); i++) {
                JSONObject photo = photos.getJSONObject(i);
                JSONArray tags = photo.getJSONArray("tags");
                if (photo.getLong("created") <= since) continue;
                if (owners && tags.toString().contains("\"" + me + "\""))
                    rows.put(new JSONObject().put("owner", photo.getString("owner")));
                for (int t = 0; !owners && me.equals(photo.getString("owner")) && t < tags.length(); t++)
                    rows.put(new JSONObject().put("subject", tags.getString(t)));
            }
        } else if (lower.startsWith("select ") && lower.contains(" from user ")) {
            String[] fields = fql.substring(7, lower.indexOf(" from user ")).split(",");
            JSONArray friends = account.getJSONArray("friends");
            for (int i = 0; i < friends.length(); i++) {
                JSONObject row = new JSONObject();
                for (String field : fields) row.put(field.trim(), friends.getJSONObject(i).opt(field.trim()));
                rows.put(row);
            }
        } else {
            throw new FacebookError("Unsupported query: " + fql);
        }
        return rows;
    }

    private static String record(String method, String path, Bundle parameters) {
        String id = String.valueOf(sent.size() + 1);
        try {
            JSONObject params = new JSONObject();
            for (String key : new TreeSet<String>(parameters.keySet())) params.put(key, String.valueOf(parameters.get(key)));
            sent.add(new JSONObject().put("method", method).put("path", path).put("params", params).put("id", id));
        } catch (JSONException e) {
            throw new FacebookError(e.getMessage());
        }
        return id;
    }
}
