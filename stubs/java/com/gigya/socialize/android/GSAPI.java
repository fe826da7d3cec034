/**
 * Stand-in for the Gigya SDK (not served by any registry): no sign-in service exists here, so a login
 * is answered with an error unless a run answers it first through answerLogin.
 */
package com.gigya.socialize.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;

public class GSAPI {
    private static final String TAG = "GSAPI";
    private static final String LOGIN = "login";
    /** Any non-zero code is a failure; this one marks that no sign-in service answered. */
    private static final int NO_SERVICE_ERROR = 500026;

    private static GSAPI instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PendingLogin pendingLogin;
    private GSSession session;

    /** A login request waiting for its answer. */
    private static class PendingLogin {
        final GSResponseListener listener;
        final Object context;
        boolean answered;

        PendingLogin(GSResponseListener listener, Object context) {
            this.listener = listener;
            this.context = context;
        }
    }

    private GSAPI() {
    }

    public static synchronized GSAPI getInstance() {
        if (instance == null) {
            instance = new GSAPI();
        }
        return instance;
    }

    public void initialize(Context context, String apiKey, String domain) {
        Log.i(TAG, "initialize : domain " + domain + " (no sign-in service is available here)");
    }

    /**
     * Starts a login. It becomes the pending login, and is answered on the main looper with an
     * error response unless answerLogin answers it first.
     */
    public void login(Activity activity, GSObject params, GSResponseListener listener, boolean useWebView,
                      Object context) {
        final PendingLogin request = new PendingLogin(listener, context);
        synchronized (this) {
            pendingLogin = request;
        }
        Log.d(TAG, "login : " + params);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                GSObject data = new GSObject();
                data.put("errorMessage", "No sign-in service is available");
                answer(request, new GSResponse(LOGIN, NO_SERVICE_ERROR, data));
            }
        });
    }

    /**
     * Stand-in only: answers the pending login as the sign-in service would. A successful answer
     * (error code 0) creates a valid session.
     *
     * @return false if no login was pending
     */
    public boolean answerLogin(GSResponse response) {
        PendingLogin request;
        synchronized (this) {
            request = pendingLogin;
        }
        return request != null && answer(request, response);
    }

    /** Answers the request once; a later answer to the same request is dropped. */
    private boolean answer(PendingLogin request, GSResponse response) {
        synchronized (this) {
            if (request.answered) {
                return false;
            }
            request.answered = true;
            if (pendingLogin == request) {
                pendingLogin = null;
            }
            if (response.getErrorCode() == 0) {
                session = new GSSession();
            }
        }
        request.listener.onGSResponse(LOGIN, response, request.context);
        return true;
    }

    public synchronized void logout() {
        if (session != null) {
            session.end();
            session = null;
        }
    }

    /** The current session, or null when no one is signed in. */
    public synchronized GSSession getSession() {
        return session;
    }
}
