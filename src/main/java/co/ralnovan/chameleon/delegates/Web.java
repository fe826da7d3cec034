package co.ralnovan.chameleon.delegates;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.ralnovan.chameleon.IMediaPainterActivity;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.generated.mediaPainter.VideoSource;
import co.ralnovan.generated.mediaPainter.WebDelegate;
import co.ralnovan.generated.mediaPainter.WebInterface;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Opens web pages, calls, videos and links for the native side.
 */
public class Web extends WebDelegate {
    private static final String TAG = "Web";

    // Do not hold a strong reference to this activity to avoid memory leaks
    private WeakReference<MainActivity> activity;

    public Web(IMediaPainterActivity mainActivity) {
        activity = new WeakReference<>(mainActivity.getActivity());
        WebInterface.Register(this);
    }

    public void updateActivity(IMediaPainterActivity mainActivity) {
        activity = new WeakReference<>(mainActivity.getActivity());
    }

    public void terminate() {
        WebInterface.Release();
    }

    /**
     * Shows the page in a dialog titled with the given title; links stay inside it.
     */
    @Override
    public void showWebView(final String url, final String title) {
        activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = new WebView(activity.get());
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl(url);
                new AlertDialog.Builder(activity.get())
                        .setTitle(title)
                        .setView(webView)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * Opens the dialler with the number filled in; no call permission is needed.
     */
    @Override
    public void makeCall(String phoneNumber) {
        startView(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
    }

    /**
     * Opens the video on its service's site at startTime, in whole seconds.
     */
    @Override
    public void playVideo(String videoId, VideoSource serviceEnum, float startTime) {
        int seconds = (int) startTime;
        String url;
        if (serviceEnum == VideoSource.YOUTUBE) {
            url = String.format(Locale.US, "https://www.youtube.com/watch?v=%s&t=%ds", Uri.encode(videoId), seconds);
        } else {
            url = String.format(Locale.US, "https://vimeo.com/%s#t=%ds", Uri.encode(videoId), seconds);
        }
        startView(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void openLink(String url) {
        startView(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void startView(Intent intent) {
        try {
            activity.get().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Crashlytics.log(Log.ERROR, TAG, "No application for " + intent.getData() + ": " + e);
        }
    }
}
