/*
 * Passes share and email requests to the current activity and keeps the last response handler.
 * shareComplete and shareCancel each notify that stored handler once and then clear it. sendEmail
 * instead reports completion at once when the activity accepts the email.
 */
package co.ralnovan.chameleon.delegates;

import co.ralnovan.chameleon.IMediaPainterActivity;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.generated.mediaPainter.ShareDelegate;
import co.ralnovan.generated.mediaPainter.ShareInterface;
import co.ralnovan.generated.mediaPainter.ShareResponseHandler;

import java.lang.ref.WeakReference;

public class Share extends ShareDelegate {

    private WeakReference<MainActivity> activity;
    // Share
    private ShareResponseHandler shareResponseHandler;

    public Share(IMediaPainterActivity ctx) {
        activity = new WeakReference<>(ctx.getActivity());
        ShareInterface.Register(this);
    }

    public void updateActivity(IMediaPainterActivity ctx){
        activity = new WeakReference<>(ctx.getActivity());
    }

    public void terminate() {
        ShareInterface.Release();
    }

    // Share Delegate
    @Override
    public boolean shareContent(String payload, ShareResponseHandler responseHandler) {
        // Stored because the result arrives later through shareComplete or shareCancel.
        shareResponseHandler = responseHandler;
        activity.get().shareContent(payload);
        return true;
    }

    @Override
    public boolean sendEmail(String email, String subject, String text, ShareResponseHandler responseHandler) {
        shareResponseHandler = responseHandler;
        // On success the handler hears "email" at once but stays stored, so a later shareComplete
        // or shareCancel would notify it again.
        if(activity.get().sendEmail(email, subject, text)) {
            responseHandler.shareComplete("email");
            return true;
        }
        return false;
    }

    public void shareComplete(String result) {

        if(shareResponseHandler != null) {
            shareResponseHandler.shareComplete(result);
        }

        // Cleared even when already null, so a repeated call does nothing.
        shareResponseHandler = null;
    }

    public void shareCancel() {
        if (shareResponseHandler != null) {
            shareResponseHandler.shareCancel();
        }

        shareResponseHandler = null;
    }
}
