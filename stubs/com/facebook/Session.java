// Stand-in for the Facebook SDK 3 Session, a sign-in service. There is no Facebook here: opening
// a session signs in the user that the system properties facebook.user.email, .first_name,
// .middle_name, .last_name and .birthday (MM/DD/YYYY) describe, and fails when none is set.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    static final String[] USER_FIELDS = {"email", "first_name", "middle_name", "last_name", "birthday"};

    /** Callbacks of the screens that follow the active session, by activity (see UiLifecycleHelper). */
    static final Map<StatusCallback, Activity> watchers = new LinkedHashMap<StatusCallback, Activity>();

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private Map<String, String> user;

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Makes a new active session and signs in the user of the setting. The callbacks of the
     * fragment's activity hear the outcome.
     */
    public static Session openActiveSession(Context context, Fragment fragment, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(context);
        setActiveSession(session);
        Map<String, String> described = new HashMap<String, String>();
        for (String field : USER_FIELDS) {
            String value = System.getProperty("facebook.user." + field);
            if (value != null && value.length() > 0) {
                described.put(field, value);
            }
        }
        Exception error = null;
        if (described.isEmpty()) {
            session.state = SessionState.CLOSED_LOGIN_FAILED;
            error = new Exception("No Facebook user is set up (facebook.user.* properties).");
        } else {
            session.user = described;
            session.state = SessionState.OPENED;
        }
        Activity owner = fragment != null ? fragment.getActivity() : null;
        for (StatusCallback watcher : new ArrayList<StatusCallback>(watchers.keySet())) {
            if (owner == null || watchers.get(watcher) == owner) {
                watcher.call(session, session.state, error);
            }
        }
        if (callback != null) {
            callback.call(session, session.state, error);
        }
        return session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    Map<String, String> getUser() {
        return user;
    }
}
