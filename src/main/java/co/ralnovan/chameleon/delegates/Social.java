/*
 * Implements the native social-login delegate on top of the Gigya SDK. login starts an
 * asynchronous Gigya login for a named provider and reports the outcome through the supplied
 * handler. logout and isLoggedIn act directly on Gigya's shared GSAPI instance and its session.
 * The constructor registers this object with SocialInterface so native code can call it, and
 * terminate releases that registration. The activity is held weakly and swapped by updateActivity.
 */
package co.ralnovan.chameleon.delegates;

import android.util.Log;

import co.ralnovan.chameleon.IMediaPainterActivity;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.generated.mediaPainter.SocialDelegate;
import co.ralnovan.generated.mediaPainter.SocialInterface;
import co.ralnovan.generated.mediaPainter.SocialLoginHandler;
import co.ralnovan.generated.mediaPainter.SocialLoginResult;
import co.ralnovan.generated.mediaPainter.SocialLogoutHandler;

import com.crashlytics.android.Crashlytics;
import com.gigya.socialize.GSKeyNotFoundException;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.GSSession;

import java.lang.ref.WeakReference;

public class Social extends SocialDelegate {
    private static String TAG = "chameleon:Social";
    /**
     * Weak reference so the delegate does not keep a destroyed activity alive; get() returns null
     * once the activity has been collected.
     */
    private WeakReference<MainActivity> activity;

    public Social(IMediaPainterActivity activity) {
        // Constructor, saving activity reference and registering a djinni interface to allow native callbacks
        this.activity = new WeakReference<>(activity.getActivity());
        SocialInterface.Register(this);
    }

    /**
     * @purpose : Updates the current activity context for this delegate
     */
    public void updateActivity(IMediaPainterActivity activity) {
        this.activity = new WeakReference<MainActivity>(activity.getActivity());
    }

    /**
     * @purpose : Terminate the social service releasing all resources
     */
    public void terminate(){
        SocialInterface.Release();
    }

    @Override
    public boolean login(String provider_name, final SocialLoginHandler handler) {
        Crashlytics.log(Log.DEBUG, TAG, "login : started");

        GSObject params = new GSObject();
        // The provider name from native code is passed to Gigya unchanged under the "provider"
        // key.
        params.put("provider", provider_name);

        try {
            GSAPI.getInstance().login(activity.get(), params, new GSResponseListener() {
                @Override
                public void onGSResponse(String methodName, GSResponse gsResponse, Object o) {
                    // An error code of 0 means Gigya accepted the login; any other code goes
                    // straight to loginFailure.
                    if (gsResponse.getErrorCode() == 0) { // Login was successful
                        GSObject udata = gsResponse.getData();
                        try {
                            // All three values are mandatory: a null value fails here, and a
                            // missing key makes getString throw, which the catch below also turns
                            // into loginFailure.
                            if (udata.getString("UID") == null || udata.getString("UIDSignature") == null || udata.getString("signatureTimestamp") == null) {
                                Crashlytics.log(Log.DEBUG, TAG, "login : Gigya Error, missing mandatory parameters");
                                handler.loginFailure();
                            }
                            else {
                                // Only the email is optional; getGigyaString falls back to an
                                // empty string when it is absent.
                                SocialLoginResult result = new SocialLoginResult(udata.getString("UID"), udata.getString("UIDSignature"), udata.getString("signatureTimestamp"), getGigyaString(udata, "email", ""));
                                handler.loginSuccess(result);
                            }
                        }
                        catch (Exception e) {
                            Crashlytics.log(Log.DEBUG, TAG, "login : Gigya Error:" + e);
                            Crashlytics.logException(e);
                            handler.loginFailure();
                        }
                    } else { // Login failed
                        Crashlytics.log(Log.DEBUG, TAG, "login : Gigya Error:" + gsResponse);
                        handler.loginFailure();
                    }
                }
            }, false, this);
            // True only means the login request was started; success or failure arrives later
            // through the handler.
            return true;
        }
        catch (Exception e) {
            Crashlytics.log(Log.DEBUG, TAG, "login : Failed Gigya login:" + e);
            Crashlytics.logException(e);
            // When starting the login throws, the failure is reported only through this false
            // return and the handler is not called.
            return false;
        }
    }

    /**
     * Returns the string stored under key, or the caller's fallback when the key is missing
     * (logged, not rethrown) or holds null.
     */
    private String getGigyaString(GSObject gigyaObject, String key, String value) {
        try {
            if (gigyaObject.getString(key) != null) {
                value = gigyaObject.getString(key);
            }
        } catch (GSKeyNotFoundException e) {
            Crashlytics.log(Log.DEBUG, TAG, "Info : Gigya Error: failed to find " + key);
        }
        return value;
    }

    @Override
    public boolean logout(SocialLogoutHandler handler) {
        GSAPI.getInstance().logout();
        // The handler is called synchronously right after the Gigya logout, so logout always
        // reports completion and returns true.
        handler.logoutComplete();

        return true;
    }

    @Override
    public boolean isLoggedIn() {
        GSSession session = GSAPI.getInstance().getSession();

        // Logged in only when a session exists and Gigya reports it as valid.
        if(session != null && session.isValid()) {
            return true;
        }

        return false;
    }
}
