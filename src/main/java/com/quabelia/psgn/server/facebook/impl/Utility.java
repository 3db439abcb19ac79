/*
 * Static fields shared across the SDK for the Facebook client, its async runner and the signed-in
 * user's id; they stay null until assigned. The text helper only forwards to PSGNServerUtils.
 */
package com.quabelia.psgn.server.facebook.impl;

import com.quabelia.psgn.server.PSGNServerUtils;
import com.quabelia.psgn.server.facebook.AsyncFacebookRunner;
import com.quabelia.psgn.server.facebook.Facebook;

/** The Facebook objects the SDK shares, set up by PSGNFacebookCommands.initialize */
public class Utility {
    public static Facebook              mFacebook;
    public static AsyncFacebookRunner   mAsyncRunner;
    public static String                userUID = null;

    public static String removeNonUtf8CompliantCharacters(String text) {
        return PSGNServerUtils.removeNonUtf8CompliantCharacters(text);
    }
}
