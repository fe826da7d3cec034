package co.ralnovan.chameleon.delegates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import co.ralnovan.chameleon.IMediaPainterActivity;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.chameleon.R;
import co.ralnovan.generated.mediaPainter.SurveyDelegate;
import co.ralnovan.generated.mediaPainter.SurveyHandler;
import co.ralnovan.generated.mediaPainter.SurveyInterface;

import com.lorrovia.sdk.ubform.UBFeedbackForm;
import com.lorrovia.sdk.ubform.Lorrovia;
import com.lorrovia.sdk.ubform.sdk.form.FormClient;

import java.lang.ref.WeakReference;

/**
 * Shows Lorrovia feedback forms inside the main view group. The end of a survey is signalled by a
 * local broadcast, not by a form callback.
 */
public class Survey extends SurveyDelegate implements UBFeedbackForm {
    private WeakReference<MainActivity> activity;
    /**
     * Broadcast action that closes the current form and completes the survey.
     */
    private IntentFilter closerFilter = new IntentFilter("com.lorrovia.closeForm");
    private BroadcastReceiver lorroviaCloser;
    private SurveyHandler surveyHandler;
    private FormClient formClient;

    public Survey(IMediaPainterActivity activity) {
        this.activity = new WeakReference<MainActivity>(activity.getActivity());
        setupCloserBroadcastReceiver();
        SurveyInterface.Register(this);
    }

    /**
     * @purpose : Updates the current activity context for this delegate
     */
    public void updateActivity(IMediaPainterActivity activity) {
        this.activity = new WeakReference<MainActivity>(activity.getActivity());
    }

    /**
     * @purpose : Terminate the survey delegate releasing all resources
     */
    public void terminate(){
        // Unregistering goes through activity.get(), so the activity must still be alive when this
        // runs.
        LocalBroadcastManager.getInstance(activity.get()).unregisterReceiver(lorroviaCloser); // Unregister it
        SurveyInterface.Release();
    }

    /**
     * @purpose : Setup the broadcast receiver for the Lorrovia commands
     */
    private void setupCloserBroadcastReceiver() {
        lorroviaCloser = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The fragment is removed only if a form was loaded. The handler is notified in
                // every case.
                if(formClient != null && formClient.getFragment() != null) {
                    FragmentManager fm = activity.get().getSupportFragmentManager();
                    FragmentTransaction trans = fm.beginTransaction();
                    trans.remove(formClient.getFragment());
                    trans.commit();
                }

                // Relies on showSurvey() having set surveyHandler before any close broadcast
                // arrives.
                surveyHandler.surveyComplete();
            }
        };

        LocalBroadcastManager.getInstance(activity.get()).registerReceiver(lorroviaCloser, closerFilter); // Register it
    }

    /**
     * @purpose : Show a Lorrovia survey using specific form and app keys
     */
    @Override
    public void showSurvey(String app_key, String form_key, SurveyHandler handler) {
        // A second showSurvey replaces the handler. Only the most recent caller receives
        // completion or failure.
        surveyHandler = handler;
        Lorrovia.initialize(activity.get(), app_key);
        // The fragment manager is refreshed on every call so Lorrovia uses the current activity's
        // manager.
        Lorrovia.updateFragmentManager(activity.get().getSupportFragmentManager());
        Lorrovia.loadFeedbackForm(activity.get(), form_key, this);
    }

    /**
     * @purpose : Implementation of the UBFeedbackForm formLoadSuccess interface
     */
    @Override
    public void formLoadSuccess(FormClient form) {
        formClient = form;

        if ( form.getFragment() != null ) {
            FragmentManager fm = activity.get().getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            // replace() swaps out whatever fragment is in mainViewGroup. The "Survey" tag names
            // the form's fragment.
            trans.replace( R.id.mainViewGroup, form.getFragment(), "Survey" );
            trans.commit();
        }
    }

    /**
     * @purpose : Implementation of the UBFeedbackForm formLoadFail interface
     */
    @Override
    public void formLoadFail() {
        surveyHandler.surveyLoadFailure();
    }

    /**
     * @purpose : Implementation of the UBFeedbackForm mainButtonTextUpdated interface
     */
    @Override
    public void mainButtonTextUpdated(String title) {
        // Do nothing
    }
}
