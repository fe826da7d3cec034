/*
 * Receives view intents carrying a link and passes links that match known prefixes to the media
 * painter's deep link handler, or stores them on the application while no painter exists yet. It
 * then brings MainActivity forward and closes itself.
 */
package co.ralnovan.chameleon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import co.ralnovan.generated.mediaPainter.DeepLinkInterface;

public class DeepLinkActivity extends Activity {
    private static String TAG = "chameleon:DeepLink";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent goes through the same handler used for intents delivered later.
        onNewIntent(getIntent());

        Intent mainActivity = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings a running MainActivity instance to the front instead of stacking
        // a new one on top.
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(mainActivity);
        finish();
    }

    private static boolean isDeepLinkUrl(String url) {
        return (url.startsWith("https://vsl.sr/") ||
                url.startsWith("visualiser://share") ||
                url.startsWith("visualiser://visualise") ||
                url.startsWith("https://expert.vsl.sr/") ||
                url.startsWith("expertvis://share") ||
                url.startsWith("expertvis://visualise"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        String data = intent.getDataString();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            Log.d(TAG, "url: " + data);
            if(isDeepLinkUrl(data)){
              MainApplication app = MainApplication.getInstance();
              if( app != null ) {
                 if (app.mMediaPainter != null) {
                    DeepLinkInterface deepLinkInterface = app.mMediaPainter.getDeepLinkingInterface();
                      if (deepLinkInterface != null) {
                          deepLinkInterface.handleVisualiserURL(data);
                      } else {
                          Log.e(TAG, "No deep link interface");
                      }
                 } else { // Defer until MediaPainter is set up
                    // The URL is stored on the application so it is not lost while the media
                    // painter is still being set up.
                    app.setOpenURL( data );
                 }
              } else {
                Log.e(TAG, "Failed to load URL, no Application available." );
              }
            }
        }
    }
}
