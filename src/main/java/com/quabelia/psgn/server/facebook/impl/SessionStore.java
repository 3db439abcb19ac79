/*
 * Keeps the token and its expiry in the app-private "facebook-session" preferences. restore loads
 * null and 0 when nothing was saved, and returns whatever the session then reports as valid.
 */
package com.quabelia.psgn.server.facebook.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.quabelia.psgn.server.facebook.Facebook;

/** Keeps the Facebook token and its expiry across restarts */
public class SessionStore {
    private static final String TOKEN   = "access_token";
    private static final String EXPIRES = "expires_in";
    private static final String PREFS_NAME = "facebook-session";

    public static boolean save(Facebook session, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN, session.getAccessToken());
        editor.putLong(EXPIRES, session.getAccessExpires());
        // commit writes synchronously, so the returned result already says whether the write
        // succeeded.
        return editor.commit();
    }

    public static boolean restore(Facebook session, Context context) {
        SharedPreferences saved_session = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        session.setAccessToken(saved_session.getString(TOKEN, null));
        session.setAccessExpires(saved_session.getLong(EXPIRES, 0));
        return session.isSessionValid();
    }
}
