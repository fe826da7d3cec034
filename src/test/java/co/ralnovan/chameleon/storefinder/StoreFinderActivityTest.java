/*
 * Drives the store finder end to end under Robolectric. open() starts the app and has the store
 * locator delegate ask for the map. It then grants the location permission the main activity
 * requested, builds StoreFinderActivity from the intent started for result, and waits for the
 * Google map. Tests act on the finder's search bar, filter dialog, detail buttons and map. They
 * assert on visible text, markers, camera, launched intents and queued analytics events. events()
 * drains the analytics queue on each call, so a test sees only the events since the previous call.
 */
package co.ralnovan.chameleon.storefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.ralnovan.chameleon.AppRun;
import co.ralnovan.chameleon.MainActivity;
import co.ralnovan.chameleon.MainApplication;
import co.ralnovan.chameleon.R;
import co.ralnovan.engine.NativeEngine;
import co.ralnovan.engine.StoreLocatorStandIn;
import co.ralnovan.generated.mediaPainter.ConfigurationInterface;
import co.ralnovan.generated.mediaPainter.StoreLocatorDelegate;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.segment.analytics.Analytics;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The store finder as the app opens it (StoreLocator.showMap, the location permission, the activity
 * MainActivity starts) on the stores of assets/stores/stores.json, the user near them.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreFinderActivityTest {
    /**
     * The user's position, set as the last known GPS fix before each test; the search list orders
     * stores from nearest to this point.
     */
    private static final LatLng USER = new LatLng(52.0990, 5.1200);

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * The for-result launch made by main; showFinder replaces it on each call, and results are fed
     * back to main through it.
     */
    private ShadowActivity.IntentForResult started;
    private StoreFinderActivity finder;
    /**
     * Set asynchronously by the getMapAsync callback in open(); it stays null until AppRun.idle
     * has run that callback.
     */
    private GoogleMap map;

    @Before
    public void placeUser() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(USER.latitude);
        here.setLongitude(USER.longitude);
        // Set before the app starts, so the finder already has a fix when it opens.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void showMapOpensTheFinderAroundTheUserAndHomeOrBackHidesTheMap() {
        open(true);

        LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
        // Both the user and a second store point must lie inside the visible bounds, so the camera
        // frames more than the user alone.
        assertTrue(shown.contains(USER) && shown.contains(new LatLng(52.1043, 5.1051)));
        Marker pin = null;
        for (Marker marker : map.getMarkers()) {
            // Keeps the last marker in list order whose icon is the plain pin.
            pin = marker.getIcon().getResourceId() == R.drawable.map_pin ? marker : pin;
        }
        // A tap on the pin is simulated by calling the map's click listener directly.
        map.getOnMarkerClickListener().onMarkerClick(pin);
        assertEquals("Riverside Trade Counter", text(R.id.storeName));

        ArrayList<View> back = new ArrayList<>();
        // The Back control is found by its text inside the floating search view; get(0) fails if
        // nothing matches.
        finder.findViewById(R.id.floating_search_view).findViewsWithText(back, "Back", View.FIND_VIEWS_WITH_TEXT);
        back.get(0).performClick();
        assertTrue(finder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(finder).getResultCode());
        // The finder's result is handed to main by hand; main must then ask the engine to hide the
        // map once.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(finder).getResultIntent());
        assertEquals(1, NativeEngine.standIn(StoreLocatorStandIn.class).getHideMapCount());

        // The Back key cancels the finder: the map is hidden all the same.
        showFinder();
        finder.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(finder).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // The hide count is cumulative: 1 after the OK close, 2 after the cancelled one.
        assertEquals(2, NativeEngine.standIn(StoreLocatorStandIn.class).getHideMapCount());
    }

    @Test
    public void searchKeepsStoresWithEveryWordInNameOrAddressNearestFirstAndPickingPinsItAlone() {
        open(true);

        EditText query = finder.findViewById(R.id.search_bar_text);
        query.requestFocus();
        // Focus on the empty field lists all six stores, nearest first.
        assertEquals(Arrays.asList("Eastmere Decor Centre", "The Colour Loft", "Mill Lane Paint Shop",
                "Northgate Decorating Supplies", "Kingsfield Home and Paint", "Riverside Trade Counter"), results());
        // Matching ignores case and the doubled space, and it needs every word. "COLOUR  station"
        // keeps only The Colour Loft, while no store holds both "colour" and "harbour".
        query.setText("COLOUR  station");
        assertEquals(Arrays.asList("The Colour Loft"), results());
        query.setText("colour harbour");
        assertEquals(Arrays.asList(), results());

        // Picking leaves one marker, on the chosen store, with the selected icon. The camera is
        // centred on it at zoom 17, and the details sheet is collapsed.
        pick("mill");
        LatLng mill = new LatLng(52.0951, 5.1287);
        assertEquals(1, map.getMarkers().size());
        assertEquals(mill, map.getMarkers().get(0).getPosition());
        assertEquals(R.drawable.map_pin_selected, map.getMarkers().get(0).getIcon().getResourceId());
        assertEquals(mill, map.getCameraPosition().target);
        assertEquals(17f, map.getCameraPosition().zoom, 0f);
        assertEquals("Mill Lane Paint Shop", text(R.id.storeName));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED,
                BottomSheetBehavior.from(finder.findViewById(R.id.storeDetails)).getState());
        // The pick logs two events: pick_store with the store id and empty input text, then
        // sf_pick_from_search with the query typed.
        assertEquals(Arrays.asList("pick_store EM-002 ", "sf_pick_from_search EM-002 mill"),
                events("event_type", "store", "input_text"));
    }

    @Test
    public void filtersListAttributesAndBrandsByNameApplyCountsCancelRestoresAndNoMatchSaysSo() {
        open(true);

        AlertDialog dialog = openFilters();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            names.add(dialog.getListView().getAdapter().getItem(i).toString());
        }
        // Attribute names and brand names are listed together in one alphabetical list.
        assertEquals(Arrays.asList("Colour mixing", "Free parking", "Lumencoat", "Ravelle", "Tessaline",
                "Trade counter"), names);
        // Positions 1 and 4 are Free parking and Tessaline; the badge shows 2 and the first two
        // markers land on the two expected stores.
        tick(dialog, AlertDialog.BUTTON_POSITIVE, 1, 4);
        assertEquals("2", text(R.id.filter_badge));
        assertEquals(new HashSet<>(Arrays.asList(new LatLng(52.1004, 5.1192), new LatLng(52.0896, 5.1334))),
                new HashSet<>(Arrays.asList(map.getMarkers().get(0).getPosition(),
                        map.getMarkers().get(1).getPosition())));
        // Opening the dialog logs sf_show_filters with no filter, then applying logs one
        // sf_apply_filter per ticked name.
        assertEquals(Arrays.asList("sf_show_filters ", "sf_apply_filter Free parking", "sf_apply_filter Tessaline"),
                events("event_type", "filter"));

        // Ticking position 5 and cancelling must leave the applied choice intact, as the reopened
        // dialog's checked positions show.
        tick(openFilters(), AlertDialog.BUTTON_NEGATIVE, 5);
        dialog = openFilters();
        assertEquals("{1=true, 4=true}", dialog.getListView().getCheckedItemPositions().toString());
        // Adding position 3, Ravelle, makes three filters; no store is left, so the no-results
        // view and its message show.
        tick(dialog, AlertDialog.BUTTON_POSITIVE, 3);
        assertEquals("3", text(R.id.filter_badge));
        assertEquals(View.VISIBLE, finder.findViewById(R.id.no_results_found).getVisibility());
        assertEquals("No stores found", text(R.id.noResultsFoundMessage));
    }

    @Test
    public void detailsShowFilledRowsAndAValidWebsitesHostAndTheirActionsOpenIntentsOrCopy() {
        open(true);

        // "harbour" matches a single store. Brands and attributes are joined with " • ", the
        // address takes two lines, and the website shows as its host only.
        pick("harbour");
        assertEquals(Arrays.asList("Eastmere Decor Centre", "Lumencoat • Tessaline", "Colour mixing • Free parking",
                "12 Harbour Street Unit 4\nEM1 4AB Eastmere", "Mon-Fri 08:00-18:00\nSat 09:00-17:00\nSun closed",
                "hello@eastmere-decor.example", "01632 960101", "www.eastmere-decor.example"), Arrays.asList(
                text(R.id.storeName), text(R.id.brands), text(R.id.attributes), text(R.id.directionsLabel),
                text(R.id.hoursLabel), text(R.id.emailLabel), text(R.id.phoneLabel), text(R.id.webLabel)));
        // Drains the events from the pick, so the later check sees only the four action events.
        events();

        List<String> opened = new ArrayList<>();
        for (int id : new int[] {R.id.directionsButton, R.id.emailButton, R.id.callButton, R.id.webLayout}) {
            finder.findViewById(id).performClick();
            Intent intent = shadowOf(finder).getNextStartedActivity();
            // An intent wrapped in EXTRA_INTENT, as a chooser sends it, is unwrapped, so all four
            // are compared the same way.
            intent = intent.hasExtra(Intent.EXTRA_INTENT) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            opened.add(intent.getAction() + " " + intent.getDataString() + " " + intent.getPackage() + " "
                    + intent.getBooleanExtra("new_window", false));
        }
        // Directions open maps navigation at the store's coordinates and email goes to SENDTO. The
        // phone number loses its space for DIAL, and the website opens as https with new_window
        // true.
        assertEquals(Arrays.asList(
                "android.intent.action.VIEW google.navigation:q=52.1004,5.1192 com.google.android.apps.maps false",
                "android.intent.action.SENDTO mailto:hello@eastmere-decor.example null false",
                "android.intent.action.DIAL tel:01632960101 null false",
                "android.intent.action.VIEW https://www.eastmere-decor.example/ null true"), opened);
        assertEquals(Arrays.asList("sf_directions EM-001", "sf_email EM-001", "sf_call EM-001", "sf_website EM-001"),
                events("event_type", "store"));

        // A long press on the directions row copies the address and shows a toast;
        // performLongClick returns true only if a listener consumed it.
        assertTrue(finder.findViewById(R.id.directionsLayout).performLongClick());
        assertEquals("12 Harbour Street Unit 4\nEM1 4AB Eastmere", ((ClipboardManager) app.getSystemService(
                Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals("Address copied", ShadowToast.getTextOfLatestToast());

        pick("mill lane");
        assertEquals("3 Mill Lane\nEM2 7CD Eastmere", text(R.id.directionsLabel));
        // For the Mill Lane store, the email row and button must both be gone; for the Loft, the
        // website row and button.
        assertGone(R.id.emailLayout, R.id.emailButton);
        pick("loft");
        assertGone(R.id.webLayout, R.id.webButton);
    }

    @Test
    public void aCachedStoresFileWinsItsEmptyValuesHideTheirRowsAndASingleBrandIsNoFilter() throws Exception {
        // A stores file written into the app's files dir before opening must win over the asset
        // list, so only its one store appears.
        File cache = new File(app.getFilesDir(), "stores/stores.json");
        cache.getParentFile().mkdirs();
        // Single quotes keep the JSON readable inside Java and are swapped for double quotes
        // before writing.
        Files.write(cache.toPath(), ("{'storeAttributes': [{'store_attribute_id': 'parking', 'name': 'Free parking'}],"
                + " 'stores': [{'company_name': 'Cached Corner Shop', 'address': '1 Cache Row', 'address_addition': '',"
                + " 'city': 'Eastmere', 'zipcode': 'EM9 9ZZ', 'email_address': '', 'website_url': 'ftp://cached.example/',"
                + " 'phone': '', 'brands': ['Lumencoat'], 'attributes': [], 'hours': [], 'latitude': 52.1,"
                + " 'longitude': 5.12, 'store_id': 'C-1'}]}").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        open(true);

        assertEquals(1, map.getMarkers().size());
        pick("cached");
        assertEquals("Cached Corner Shop", text(R.id.storeName));
        assertEquals("Lumencoat", text(R.id.brands));
        // Empty strings, empty lists and an ftp website each hide their row and button.
        assertGone(R.id.attributes, R.id.hoursLayout, R.id.emailLayout, R.id.emailButton, R.id.phoneLayout,
                R.id.callButton, R.id.webLayout, R.id.webButton);
        ListView filters = openFilters().getListView();
        // A single brand gives no brand filter, so the dialog holds only the one attribute.
        assertEquals(1, filters.getCount());
        assertEquals("Free parking", filters.getAdapter().getItem(0).toString());
    }

    @Test
    public void withGpsOffTheSearchAreaButtonWaitsForTheUsersMoveAndLoadsThatArea() {
        open(false);

        // With GPS off, no markers load at first and the search-area button stays hidden.
        assertTrue(map.getMarkers().isEmpty());
        View searchArea = finder.findViewById(R.id.searchAreaButton);
        assertEquals(View.GONE, searchArea.getVisibility());
        // Moving the camera stands in for the user's pan; idling lets the finder react and show
        // the button.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(USER, 13f));
        AppRun.idle();
        assertEquals(View.VISIBLE, searchArea.getVisibility());
        assertEquals("Search this area", ((TextView) searchArea).getText().toString());

        // Clicking loads stores for the visible area and hides the button again.
        searchArea.performClick();
        AppRun.idle();
        assertEquals(View.GONE, searchArea.getVisibility());
        assertFalse(map.getMarkers().isEmpty());
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Starts the app, has the library ask for the map, grants the permission and opens the finder. */
    private void open(boolean gps) {
        // Set before the app starts, so the finder sees this provider state from its first query.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        main = AppRun.start();
        showFinder();
        ((SupportMapFragment) finder.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(readyMap -> map = readyMap);
        AppRun.idle();
        // Discards the analytics from startup and opening, so each test starts from an empty
        // queue.
        events();
    }

    /** The painter shows its map: the location permission is granted and the finder starts. */
    private void showFinder() {
        AppRun.delegate(StoreLocatorDelegate.class).showMap();
        // main asks for location first; the grant goes to the shadow application, then is reported
        // to main, which only then starts the finder for result.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Consumes the for-result launch, and the finder is built from its intent, so it receives
        // exactly what main sent.
        started = shadowOf(main).getNextStartedActivityForResult();
        finder = Robolectric.buildActivity(StoreFinderActivity.class, started.intent).setup().get();
        AppRun.idle();
    }

    /** Searches for the query and taps the first result. */
    private void pick(String query) {
        EditText field = finder.findViewById(R.id.search_bar_text);
        // Focus is cleared and then requested again, so a focus change happens even if the field
        // already had it.
        field.clearFocus();
        field.requestFocus();
        field.setText(query);
        AppRun.idle();
        ((RecyclerView) finder.findViewById(R.id.search_results_list)).findViewHolderForAdapterPosition(0)
                .itemView.performClick();
        AppRun.idle();
    }

    /** The names of the stores in the search list, in order. */
    private List<String> results() {
        List<String> names = new ArrayList<>();
        RecyclerView list = finder.findViewById(R.id.search_results_list);
        // Reads the adapter's data set rather than views, so rows not laid out on screen are
        // counted too.
        for (StoreDistance row : ((SearchResultsListAdapter) list.getAdapter()).getDataSet()) {
            names.add(row.getStore().getName());
        }
        return names;
    }

    private AlertDialog openFilters() {
        finder.findViewById(R.id.filter_stores_button).performClick();
        AppRun.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Ticks the filters at those positions, then presses the button. */
    private void tick(AlertDialog dialog, int button, int... positions) {
        for (int position : positions) {
            // Each click toggles the item's check, so ticking a position that is already ticked
            // unticks it.
            dialog.getListView().performItemClick(null, position, position);
        }
        dialog.getButton(button).performClick();
        AppRun.idle();
    }

    private void assertGone(int... ids) {
        for (int id : ids) {
            assertEquals(View.GONE, finder.findViewById(id).getVisibility());
        }
    }

    private String text(int id) {
        return ((TextView) finder.findViewById(id)).getText().toString();
    }

    /** Per event queued on the app's analytics client since the last call: its data's values of keys. */
    @SuppressWarnings("unchecked")
    private List<String> events(String... keys) {
        ConfigurationInterface configuration = MainApplication.getInstance().mMediaPainter.getConfiguration();
        // Analytics.with is given the configuration's endpoint and key to reach the client whose
        // queue is read.
        Analytics analytics = Analytics.with(app, configuration.getSmokeAnalyticsAPI(),
                configuration.getSmokeAnalyticsAPIKey());
        List<String> events = new ArrayList<>();
        try {
            // The queue field is private, so reflection reads the pending messages directly.
            Field queueField = Analytics.class.getDeclaredField("queue");
            queueField.setAccessible(true);
            List<JSONObject> queue = (List<JSONObject>) queueField.get(analytics);
            for (JSONObject message : queue) {
                // Each message's properties hold its data as a JSON string, which is parsed again;
                // a missing key gives empty text through optString.
                JSONObject data = new JSONObject(message.getJSONObject("properties").getString("data"));
                List<String> values = new ArrayList<>();
                for (String key : keys) {
                    values.add(data.optString(key));
                }
                // Values are joined by spaces, so an empty value leaves a trailing space, as in
                // "sf_show_filters ".
                events.add(String.join(" ", values));
            }
            // Clearing the queue makes the next call see only newer events.
            queue.clear();
        } catch (ReflectiveOperationException | JSONException e) {
            // Reflection or JSON failures fail the test as an assertion instead of being declared.
            throw new AssertionError(e);
        }
        return events;
    }
}
