/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner: runs a Graph request against the
 * Facebook stand-in and answers through the RequestListener, one request at a time, in the order
 * they were sent, on one background thread.
 */
package com.quabelia.psgn.server.facebook;

import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncFacebookRunner {
    /**
     * All runners share this one thread, so requests run one after another, unlike the SDK, which
     * starts a new thread per request.
     */
    private static final ExecutorService requests = Executors.newSingleThreadExecutor();
    private final Facebook facebook;

    public interface RequestListener {
        void onComplete(String response, Object state);
        void onFacebookError(FacebookError e, Object state);
    }

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void request(String graphPath, Bundle parameters, RequestListener listener) {
        request(graphPath, parameters, "GET", listener, null);
    }

    public void request(final String graphPath, final Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state) {
        requests.execute(new Runnable() {
            public void run() {
                String response;
                try {
                    response = facebook.request(graphPath, parameters, httpMethod);
                } catch (Exception e) {
                    listener.onFacebookError(e instanceof FacebookError ? (FacebookError) e : new FacebookError(e.toString()), state);
                    return;
                }
                listener.onComplete(response, state);
            }
        });
    }
}
