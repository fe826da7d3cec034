package co.ralnovan.chameleon;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import co.ralnovan.chameleon.delegates.PaymentRequest;

public class PaymentUrlActivity extends Activity {

    private static String TAG = "chameleon:PaymentUrl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onNewIntent is not called for the launching intent, so it is routed through it by hand.
        onNewIntent(getIntent());

        Intent mainIntent = new Intent(this, MainActivity.class);
            // Reorders an existing MainActivity to the front instead of stacking a new one.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(mainIntent);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        final String data_string = intent.getDataString();
        final Uri data = intent.getData();

        if (Intent.ACTION_VIEW.equals(action) && data != null) {

            Log.d(TAG, "onNewIntent url:" + data);

            // Other VIEW URIs are ignored, but MainActivity is still brought forward.
            if(data_string.startsWith("visualiser://payment")) {

                MainApplication mainApp = MainApplication.getInstance();

                if(mainApp != null) {

                    // Null once MediaPainter.terminate has run.
                    PaymentRequest paymentInterface = mainApp.mMediaPainter.getPaymentRequest();

                    if(paymentInterface != null) {
                        paymentInterface.handleRedirect(data);
                    }
                    else {
                        Log.e(TAG, "No feedback interface");
                    }
                }
                else {
                    Log.e(TAG, "Failed to load URL, no Application available.");
                }
            }
        }
    }

}
