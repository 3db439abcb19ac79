/* Stand-in for the Facebook Android SDK's FacebookError: an error answered by the Facebook service. */
package com.quabelia.psgn.server.facebook;

/**
 * Keeps only a message; the SDK's FacebookError also carries an error type and code.
 */
public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
