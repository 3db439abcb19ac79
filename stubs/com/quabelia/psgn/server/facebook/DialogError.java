/* Stand-in for the Facebook Android SDK's DialogError: a Facebook dialog or sign-in screen that failed. */
package com.quabelia.psgn.server.facebook;

/**
 * Keeps only a message; the SDK's DialogError also carries an error code and the failing URL.
 */
public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
