/*
 * Connects the Android activity to the MediaPainter native library and to a set of per-feature
 * delegate objects. The constructor copies the bundled JSON configuration into app storage and
 * builds the generated configuration, content-file and deep-link interfaces from it. It then
 * creates one delegate per feature, hands the asset manager to native code and finally initialises
 * the generated MediaPainterInterface with this object as its callback handler. That handler
 * reports back through the overridden methods: progress moves the splash bar on the UI thread, and
 * completion of UI creation tells the activity and replays any pending deep link. updateActivity
 * rebinds the delegates to a replacement activity, and terminate tears them down and nulls every
 * field.
 */
package co.ralnovan.chameleon;

import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.widget.ProgressBar;

import co.ralnovan.chameleon.delegates.AnalyticsProxy;
import co.ralnovan.chameleon.delegates.Dialog;
import co.ralnovan.chameleon.delegates.Localisation;
import co.ralnovan.chameleon.delegates.Logging;
import co.ralnovan.chameleon.delegates.Motion;
import co.ralnovan.chameleon.delegates.Navigation;
import co.ralnovan.chameleon.delegates.Network;
import co.ralnovan.chameleon.delegates.NixColorSensor;
import co.ralnovan.chameleon.delegates.Notes;
import co.ralnovan.chameleon.delegates.PaintCalculator;
import co.ralnovan.chameleon.delegates.PaymentRequest;
import co.ralnovan.chameleon.delegates.Permissions;
import co.ralnovan.chameleon.delegates.Photo;
import co.ralnovan.chameleon.delegates.Share;
import co.ralnovan.chameleon.delegates.Social;
import co.ralnovan.chameleon.delegates.StoreLocator;
import co.ralnovan.chameleon.delegates.Survey;
import co.ralnovan.chameleon.delegates.TextEntry;
import co.ralnovan.chameleon.delegates.VideoCapture;
import co.ralnovan.chameleon.delegates.Web;
import co.ralnovan.chameleon.util.AssetOpener;
import co.ralnovan.chameleon.util.IInvokable;
import co.ralnovan.generated.mediaPainter.BootNotificationHandler;
import co.ralnovan.generated.mediaPainter.ConfigurationInterface;
import co.ralnovan.generated.mediaPainter.ContentFileManagerInterface;
import co.ralnovan.generated.mediaPainter.DeepLinkInterface;
import co.ralnovan.generated.mediaPainter.MediaPainterInterface;
import co.ralnovan.generated.mediaPainter.VisualisationMode;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class MediaPainter extends BootNotificationHandler {

    /**
     * Names both the bundled asset and the copy written under the app's files directory.
     */
    static private String CFG_NAME = "configuration.json";

    private ConfigurationInterface configuration;
    private DeepLinkInterface deepLinkInterface;

    private AnalyticsProxy analytics;
    private Network network;
    private PaymentRequest paymentRequest;
    private TextEntry textEntry;
    private VideoCapture videoCapture;
    private Web web;
    private Social social;
    private Photo photo;
    private Motion motion;
    private Share share;
    private Dialog dialog;
    private Notes notes;
    private Survey survey;
    private Navigation navigation;
    private Localisation localisation;
    private Permissions permissions;
    private Logging logging;
    private MediaPainterInterface mediaPainter;
    private NixColorSensor nixColorSensor;

    private StoreLocator storeLocator;

    private PaintCalculator calculator;

    /**
     * Held weakly so this object does not keep a destroyed activity alive; each callback
     * dereferences it again with get().
     */
    private WeakReference<MainActivity> mActivity;

    public ConfigurationInterface getConfiguration() {
        return configuration;
    }

    public DeepLinkInterface getDeepLinkingInterface() {
        return deepLinkInterface;
    }

    /**
     * Adapts the GL surface view to IInvokable: posted work goes through queueEvent, so it runs on
     * the GL rendering thread rather than the UI thread.
     */
    class SurfaceViewInvokable implements IInvokable {
        private GLSurfaceView _surfaceView;

        public SurfaceViewInvokable(GLSurfaceView view) {
            _surfaceView = view;
        }

        @Override
        public void post(Runnable runnable) {
            _surfaceView.queueEvent(runnable);
        }
    }

    public MediaPainter(IMediaPainterActivity activity) {

        mActivity = new WeakReference<>(activity.getActivity());

        Locale locale = Locale.getDefault();
        // Built as language, dash, country; an English UK locale gives "en-GB".
        String countryCode = locale.getLanguage() + "-" + locale.getCountry();

        // Create a copy of the configuration
        String configurationPath = activity.getActivity().getFilesDir() + File.separator + CFG_NAME;
        File configurationFile = new File(configurationPath);
        // ConfigurationInterface.Create is given this path below, so the copy has to exist before
        // that call.
        AssetOpener.copyFile(activity.getActivity(), configurationFile, CFG_NAME);

        ContentFileManagerInterface.Create(activity.getActivity().getFilesDir() + File.separator);

        // The device's visualisation mode goes to the configuration and also decides whether
        // Motion is told it runs in standard mode.
        VisualisationMode visualisationMode = DeviceProfile.getVisualisationModeForDevice(activity.getActivity());

        configuration = ConfigurationInterface.Create(configurationPath,
                countryCode,
                visualisationMode);

        deepLinkInterface = DeepLinkInterface.Create();

        // The analytics endpoint and key are read from the configuration, so the configuration
        // must be created first.
        analytics = new AnalyticsProxy(activity,
                configuration.getSmokeAnalyticsAPI(),
                configuration.getSmokeAnalyticsAPIKey());

        network = new Network(activity);
        paymentRequest = new PaymentRequest(activity);
        web = new Web(activity);
        social = new Social(activity);
        photo = new Photo(activity);
        motion = new Motion(activity, (visualisationMode==VisualisationMode.STANDARD));
        share = new Share(activity);
        navigation = new Navigation(activity);
        mediaPainter = MediaPainterInterface.Create();
        textEntry = new TextEntry(activity);
        videoCapture = new VideoCapture(activity);
        logging = new Logging();
        dialog = new Dialog(activity);
        notes = new Notes(activity);
        survey = new Survey(activity);
        permissions = new Permissions();
        localisation = new Localisation(activity);
        // Unlike the other delegates, the sensor gets the raw activity, its permission and intent
        // request registries, and a GL-thread invoker.
        nixColorSensor = new NixColorSensor(activity.getActivity(), activity.getPermissionRequests(), activity.getIntentRequests(), new SurfaceViewInvokable(activity.getSurfaceView()));
        storeLocator = new StoreLocator(activity);
        calculator = new PaintCalculator(activity);

        // Native assets are registered before the generated interface is initialised, which is the
        // last step of construction.
        InitailiseAssets(activity.getActivity().getAssets());

        // Passing this makes the callbacks below arrive on this object.
        mediaPainter.inititalise(this);
    }

    public void updateActivity(IMediaPainterActivity activity) {

        // Replaces the weak reference so later callbacks reach the new activity.
        mActivity = new WeakReference<>(activity.getActivity());

        analytics.updateActivity(activity);
        network.updateActivity(activity);
        paymentRequest.updateActivity(activity);
        textEntry.updateActivity(activity);
        videoCapture.updateActivity(activity);
        web.updateActivity(activity);
        social.updateActivity(activity);
        photo.updateActivity(activity);
        motion.updateActivity(activity);
        share.updateActivity(activity);
        dialog.updateActivity(activity);
        notes.updateActivity(activity);
        survey.updateActivity(activity);
        navigation.updateActivity(activity);
        localisation.updateActivity(activity);
        // The colour sensor is rebuilt rather than rebound, because it holds the surface view of
        // the activity it was built for.
        nixColorSensor = new NixColorSensor(activity.getActivity(), activity.getPermissionRequests(), activity.getIntentRequests(), new SurfaceViewInvokable(activity.getSurfaceView()));
        storeLocator.updateActivity(activity);
        calculator.updateActivity(activity);

    }

    @Override
    public void businessObjectsInitComplete(String err) {

        // An empty string means success; any other text is sent to Crashlytics as a log line. err
        // must not be null.
        if (!err.isEmpty()) {
            Crashlytics.log(err);
        }
    }

    @Override
    public void userInterfaceCreateComplete(String err) {
        // Tells the current activity that start-up is done, then replays a URL stored before the
        // visualiser was ready; clearing it afterwards stops it being handled a second time.
        mActivity.get().mediaPainterInitComplete();
        // A common field to check when using deep linking
        String url = MainApplication.getInstance().getOpenURL();
        if (url != null && !url.isEmpty()) {
            deepLinkInterface.handleVisualiserURL(url);
            MainApplication.getInstance().setOpenURL(null);
        }
    }

    /**
     * completion is final so the UI-thread runnable can capture it; its value is used directly as
     * the bar's progress.
     */
    @Override
    public void updateProgress(final byte completion, String message) {

        // Post on UI thread
        mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progress;
                // The bar is looked up on each call instead of cached, since updateActivity may
                // have swapped in a different activity.
                progress = mActivity.get().findViewById(R.id.splashProgressBar);
                progress.setProgress(completion);
            }
        });
    }

    /**
     * The generated interface is terminated first, then each delegate is terminated and nulled;
     * configuration, deepLinkInterface and logging are only dropped. Afterwards every getter
     * returns null.
     */
    public void terminate() {

        configuration = null;
        deepLinkInterface = null;

        mediaPainter.terminate();
        mediaPainter = null;

        motion.terminate();
        motion = null;

        share.terminate();
        share = null;

        dialog.terminate();
        dialog = null;

        notes.terminate();
        notes = null;

        survey.terminate();
        survey = null;

        photo.terminate();
        photo = null;

        social.terminate();
        social = null;

        web.terminate();
        web = null;

        paymentRequest.terminate();
        paymentRequest = null;

        network.terminate();
        network = null;

        analytics.terminate();
        analytics = null;

        textEntry.terminate();
        textEntry = null;

        videoCapture.terminate();
        videoCapture = null;

        navigation.terminate();
        navigation = null;

        permissions.terminate();
        permissions = null;

        localisation.terminate();
        localisation = null;

        storeLocator.terminate();
        storeLocator = null;

        calculator.terminate();
        calculator = null;

        nixColorSensor.terminate();
        nixColorSensor = null;

        logging = null;
    }

    public Web getWeb() { return web; }

    public Share getShare() { return share; }

    public Notes getNotes() { return notes; }

    public StoreLocator getStoreLocator() {return storeLocator;}

    public AnalyticsProxy getAnalytics() {return analytics;}

    public Navigation getNavigation() {return navigation;}

    public void startMotion() {
        motion.start();
    }

    public void stopMotion() {motion.stop();}

    public PaymentRequest getPaymentRequest() { return paymentRequest; }

    /**
     * Implemented in the MediaPainter native library.
     */
    public native void InitailiseAssets(AssetManager assetManager);

    static {
        // Runs when the class is first initialised, so the library is loaded before the
        // constructor reaches any native call.
        System.loadLibrary("MediaPainter");
    }

}
