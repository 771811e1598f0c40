// Stand-in for the Facebook SDK 3 Request: the "me" request answers with the user its session
// signed in (see Session), or an error when the session is not open.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.Map;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /** Answers later on the main thread. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = null;
                FacebookRequestError error = null;
                if (session != null && session.isOpened()) {
                    user = new SessionUser(session.getUser());
                } else {
                    error = new FacebookRequestError("Session is not open.");
                }
                if (callback != null) {
                    callback.onCompleted(user, new Response(error));
                }
            }
        });
    }

    /** A user read from the fields the session signed in with. */
    private static final class SessionUser implements GraphUser {
        private final Map<String, String> fields;

        SessionUser(Map<String, String> fields) {
            this.fields = fields;
        }

        public Object getProperty(String name) {
            return fields.get(name);
        }

        public String getFirstName() {
            return fields.get("first_name");
        }

        public String getMiddleName() {
            return fields.get("middle_name");
        }

        public String getLastName() {
            return fields.get("last_name");
        }

        public String getBirthday() {
            return fields.get("birthday");
        }
    }
}
