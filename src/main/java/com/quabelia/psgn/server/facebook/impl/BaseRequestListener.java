/*
 * The two-argument callback drops the request state and calls the one-argument version. That
 * version only logs the error message, so a subclass needs to override just one method to handle
 * errors from every request.
 */
package com.quabelia.psgn.server.facebook.impl;

import com.quabelia.psgn.Utils;
import com.quabelia.psgn.server.facebook.AsyncFacebookRunner;
import com.quabelia.psgn.server.facebook.FacebookError;

/** Request listener whose Facebook errors go to onFacebookError(FacebookError), which subclasses may override */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

    public void onFacebookError(FacebookError error, final Object state) {
        onFacebookError(error);
    }

    public void onFacebookError(FacebookError error) {
        Utils.log("Facebook Error: " + error.getMessage());
    }
}
