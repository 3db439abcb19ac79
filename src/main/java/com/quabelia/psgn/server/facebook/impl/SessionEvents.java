/*
 * Static registry of login and logout listeners, which sends login outcomes to every registered
 * auth listener. Registering and copying the lists hold the class lock. The callbacks run on the
 * caller's thread over a copy, so a listener may register another during a callback without
 * disturbing the loop.
 */
package com.quabelia.psgn.server.facebook.impl;

import java.util.ArrayList;
import java.util.List;

/** Hands login and logout outcomes to the registered listeners */
public class SessionEvents {
    private static List<AuthListener>   authListeners   = new ArrayList<AuthListener>();
    private static List<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

    public interface AuthListener {
        public void onAuthSucceed();

        public void onAuthFail(String error);
    }

    public interface LogoutListener {
        public void onLogoutBegin();

        public void onLogoutFinish();
    }

    // A listener of a class already registered replaces the older one, so repeated setups
    // don't handle one login twice.
    public static synchronized void addAuthListener(AuthListener listener) {
        removeSameClass(authListeners, listener);
        authListeners.add(listener);
    }

    public static synchronized void addLogoutListener(LogoutListener listener) {
        removeSameClass(logoutListeners, listener);
        logoutListeners.add(listener);
    }

    public static void onLoginSuccess() {
        for (AuthListener listener : snapshot(authListeners)) {
            listener.onAuthSucceed();
        }
    }

    public static void onLoginError(String error) {
        for (AuthListener listener : snapshot(authListeners)) {
            listener.onAuthFail(error);
        }
    }

    private static void removeSameClass(List<?> listeners, Object listener) {
        // Walks backwards so that removing an entry does not shift the ones still to be checked.
        // Classes are compared exactly, so an instance of a subclass does not replace its parent's
        // listener.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).getClass() == listener.getClass())
                listeners.remove(i);
        }
    }

    private static synchronized <T> List<T> snapshot(List<T> listeners) {
        return new ArrayList<T>(listeners);
    }
}
