/*
 * Shows stores on a clustered map. A search fragment lets the user find and filter stores, and a
 * bottom sheet shows the chosen store's details with direction, email, phone and website actions.
 * onCreate loads the store data, wires up the views and asks for the map and the location
 * permission. onMapReady then sets up clustering and, if fine location is granted, fetches the
 * device location. Loading stores for a location pins up to 20 stores and fits the camera to the
 * first five plus that point. Selection lives both on the Store objects (isSelected,
 * isPinnedOnMap) and in currentlySelectedStore.
 */
package co.ralnovan.chameleon.storefinder

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.util.Log
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import co.ralnovan.chameleon.delegates.AnalyticsProxy
import co.ralnovan.chameleon.delegates.FontManager
import co.ralnovan.generated.mediaPainter.LocalisationInterface
import co.ralnovan.generated.mediaPainter.TypefaceInterface

import com.crashlytics.android.Crashlytics
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager

import java.net.URL
import kotlin.math.min

/**
 * Builds a Location that carries only latitude and longitude, tagged with the GPS provider name,
 * so LatLng points can be measured with Location.distanceTo. Time, accuracy and altitude stay at
 * their defaults.
 */
fun LatLng.toLocation(): Location {
  val location = Location(LocationManager.GPS_PROVIDER)
  location.latitude = this.latitude
  location.longitude = this.longitude
  return location
}

/**
 * The activity is its own map, cluster and search-fragment listener, so every callback below runs
 * on this one instance and shares its fields.
 */
class StoreFinderActivity : AppCompatActivity(),
        OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraIdleListener,
        ClusterManager.OnClusterClickListener<Store>,
        ClusterManager.OnClusterItemClickListener<Store>,
        StoreSearchFragment.DataSource, StoreSearchFragment.StoreSearchEventHandler {
    /**
     * Assigned in onMapReady, together with clusterManager and markerRenderer. Reading any of the
     * three before then throws UninitializedPropertyAccessException.
     */
    private lateinit var googleMap: GoogleMap
    private lateinit var storeDataManager : StoreDataManager
    private lateinit var clusterManager: ClusterManager<Store>
    private lateinit var markerRenderer: StoreMarkerRenderer
    private lateinit var storeDetailsView: BottomSheetBehavior<CardView>
    /**
     * The store whose details fill the bottom sheet. The action methods do nothing while it is
     * null, and updateSelectedStore uses it to deselect the previous marker.
     */
    private var currentlySelectedStore : Store? = null
    /**
     * Two-step flag read in onCameraIdle. When it is false, the next idle only re-arms it to true,
     * so the idle after the activity's own camera animation leaves the search-area button hidden.
     * The idle after that shows the button.
     */
    private var shouldDisplaySearchAreaButton : Boolean = false
    private lateinit var searchFragment : StoreSearchFragment
    /**
     * Created only when no last known location is available. It removes itself after the first fix
     * it receives.
     */
    private lateinit var locationCallback: LocationCallback
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * The most recent device fix. While it is null, bringUserLocationOnToScreen and the
     * current-location button logic in onCameraIdle return early.
     */
    private var lastUserLocation : Location? = null

    // Views of activity_store_finder, looked up on first use (after setContentView)
    private val currentLocationButton by lazy { findViewById<View>(co.ralnovan.chameleon.R.id.currentLocationButton) }
    private val searchAreaButton by lazy { findViewById<Button>(co.ralnovan.chameleon.R.id.searchAreaButton) }
    private val storeDetails by lazy { findViewById<CardView>(co.ralnovan.chameleon.R.id.storeDetails) }
    private val storeName by lazy { findViewById<TextView>(co.ralnovan.chameleon.R.id.storeName) }
    private val brands by lazy { findViewById<TextView>(co.ralnovan.chameleon.R.id.brands) }
    private val attributes by lazy { findViewById<TextView>(co.ralnovan.chameleon.R.id.attributes) }
    private val directionsLayout by lazy { findViewById<View>(co.ralnovan.chameleon.R.id.directionsLayout) }
    private val directionsLabel by lazy { findViewById<TextView>(co.ralnovan.chameleon.R.id.directionsLabel) }
    private val hoursLayout by lazy { findViewById<View>(co.ralnovan.chameleon.R.id.hoursLayout) }
    private val hoursLabel by lazy { findViewById<TextView>(co.ralnovan.chameleon.R.id.hoursLabel) }
    private val emailLayout by lazy { findViewById<View>(co.ralnovan.chameleon.R.id.emailLayout) }
    private val emailLabel by lazy { findViewById<TextView>(co.ralnovan.chameleon.R.id.emailLabel) }
    private val phoneLayout by lazy { findViewById<View>(co.ralnovan.chameleon.R.id.phoneLayout) }
    private val phoneLabel by lazy { findViewById<TextView>(co.ralnovan.chameleon.R.id.phoneLabel) }
    private val webLayout by lazy { findViewById<View>(co.ralnovan.chameleon.R.id.webLayout) }
    private val webLabel by lazy { findViewById<TextView>(co.ralnovan.chameleon.R.id.webLabel) }
    private val directionsButton by lazy { findViewById<Button>(co.ralnovan.chameleon.R.id.directionsButton) }
    private val emailButton by lazy { findViewById<Button>(co.ralnovan.chameleon.R.id.emailButton) }
    private val callButton by lazy { findViewById<Button>(co.ralnovan.chameleon.R.id.callButton) }
    private val webButton by lazy { findViewById<Button>(co.ralnovan.chameleon.R.id.webButton) }

    companion object {
        private const val MinClusterSize = 2
        /**
         * Padding in pixels around the bounds whenever the camera is fitted to stores.
         */
        private const val PaddingForCameraView = 100
        /**
         * Of the sorted stores, the first 20 are pinned on the map but only the first 5 are used
         * to fit the camera, which keeps the view close to the reference location.
         */
        private const val MaxNumberOfStoresToLoad = 20
        private const val NumberOfStoresInView = 5
        /**
         * Zoom used when a store is picked from search. onStoreClick caps it at the map's maximum
         * zoom.
         */
        private const val DesiredZoomLevel = 17.0f
        private const val MapAnimationSpeed = 200
        private const val TAG = "StoreFinder"
    }

    /**
     * The order of steps matters. StoreDataManager is built before the search fragment is created.
     * setContentView must come before the first lazy view access. storeDetailsView must exist
     * before its callback and its HIDDEN state are set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the status bar for this window.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        storeDataManager = StoreDataManager(applicationContext)

        setContentView(co.ralnovan.chameleon.R.layout.activity_store_finder)

        val mapFragment = supportFragmentManager.findFragmentById(com.akzonobel.tn.astral.R.id.map) as SupportMapFragment
        // The map arrives asynchronously through onMapReady, so nothing in onCreate touches
        // googleMap.
        mapFragment.getMapAsync(this)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Asks for fine location with request code 0. onMapReady checks the permission again
        // before enabling any location feature.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 0)

        searchFragment = StoreSearchFragment()

        val transaction = supportFragmentManager.beginTransaction()
        // Places the search fragment in the store_search container. commit is asynchronous, so the
        // fragment's views may not exist yet when onCreate returns.
        transaction.replace(co.ralnovan.chameleon.R.id.store_search, searchFragment).commit()

        // Stays hidden until onCameraIdle finds the user's location outside the visible region.
        currentLocationButton.visibility = View.GONE
        currentLocationButton.setOnClickListener { bringUserLocationOnToScreen() }

        searchAreaButton.setOnClickListener { searchAreaButtonClick() }

        storeDetailsView = BottomSheetBehavior.from(storeDetails)

        // The button's layout bottom margin is captured once as the base for repositioning.
        // Reading it after a reposition would add the offset twice.
        val startingPosition = (currentLocationButton.layoutParams as MarginLayoutParams).bottomMargin

        storeDetailsView.setBottomSheetCallback(object: BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                repositionFloatingActionButton()
            }

            private fun repositionFloatingActionButton() {
                val mapFragment = supportFragmentManager.findFragmentById(co.ralnovan.chameleon.R.id.map)!!
                val bottomMapYPosition = mapFragment.view?.bottom ?: return
                val buttonLayoutParams = currentLocationButton.layoutParams as MarginLayoutParams
                // Lifts the button by however far the sheet's top sits above the map's bottom.
                // Example: base 16, map bottom 1800 and sheet top 1500 give 16 + 1800 - 1500 =
                // 316, while a sheet top of 1800 gives back 16.
                buttonLayoutParams.bottomMargin = (startingPosition + bottomMapYPosition) - storeDetails.top
                currentLocationButton.layoutParams = buttonLayoutParams
                currentLocationButton.invalidate()
            }

            // Runs repeatedly while the sheet is dragged, so the button follows it smoothly.
            // onStateChanged covers the settled states.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                repositionFloatingActionButton()
            }
        })

        searchAreaButton.text = LocalisationInterface.localisedString("akzo_storelocator_searchareabutton")

        // The details sheet starts hidden and comes into view when updateSelectedStore collapses
        // it.
        storeDetailsView.state = BottomSheetBehavior.STATE_HIDDEN

        // Long-pressing the address, email or phone row copies that row's label text. The handler
        // returns true, which consumes the long press so no click follows.
        directionsLayout.setOnLongClickListener {
            val directionsCopiedMessage = LocalisationInterface.localisedString("akzo_storelocator_addressCopied")
            handleCopyToClipBoard(directionsCopiedMessage, directionsLabel.text.toString())
        }
        emailLayout.setOnLongClickListener {
            val emailCopiedMessage = LocalisationInterface.localisedString("akzo_storelocator_emailCopied")
            handleCopyToClipBoard(emailCopiedMessage, emailLabel.text.toString())
        }
        phoneLayout.setOnLongClickListener {
            val phoneCopiedMessage = LocalisationInterface.localisedString("akzo_storelocator_phoneCopied")
            handleCopyToClipBoard(phoneCopiedMessage, phoneLabel.text.toString())
        }

        // Rows and buttons trigger the same actions. Each action reads currentlySelectedStore and
        // returns if it, or the needed field, is null.
        directionsLayout.setOnClickListener { openDirections() }
        emailLayout.setOnClickListener { openEmail() }
        phoneLayout.setOnClickListener { makeCall() }
        webLayout.setOnClickListener { openWebSite() }

        directionsButton.setOnClickListener { openDirections() }
        directionsButton.text = LocalisationInterface.localisedString("akzo_storelocator_directionsbutton")

        emailButton.setOnClickListener { openEmail() }
        emailButton.text = LocalisationInterface.localisedString("akzo_storelocator_emailbutton")

        callButton.setOnClickListener { makeCall() }
        callButton.text = LocalisationInterface.localisedString("akzo_storelocator_callbutton")

        webButton.setOnClickListener { openWebSite() }
        webButton.text = LocalisationInterface.localisedString("akzo_storelocator_webbutton")

        val media = FontManager.getFont(TypefaceInterface.getRegularFontFile(), this)
        val regular = FontManager.getFont(TypefaceInterface.getRegularFontFile(), this)

        storeName.typeface = regular
        webButton.typeface = regular
        callButton.typeface = regular
        emailButton.typeface = regular
        directionsButton.typeface = regular
        searchAreaButton.typeface = regular

        webLabel.typeface = media
        phoneLabel.typeface = media
        emailLabel.typeface = media
        directionsLabel.typeface = media
        attributes.typeface = media
        brands.typeface = media
    }

    /**
     * Hides the soft keyboard for whichever view has focus and clears the search field's focus.
     * The isInitialized check covers the case where onCreate never reached the fragment
     * assignment.
     */
    override fun onPause() {
        super.onPause()
        currentFocus?.let {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
        }

        if (this::searchFragment.isInitialized) {
            searchFragment.clearSearchFocus()
        }
    }

    /**
     * Opens the selected store's raw website string in an external viewer, not the host shown in
     * webLabel.
     */
    private fun openWebSite() {
        val store = currentlySelectedStore ?: return
        val website = store.website ?: return

        val uri = Uri.parse(website)
        val websiteIntent = Intent(Intent.ACTION_VIEW, uri)
        val b = Bundle()
        b.putBoolean("new_window", true)
        websiteIntent.putExtras(b)

        AnalyticsProxy.track(hashMapOf("event_type" to "sf_website", "name" to currentlySelectedStore?.name,
                "store" to currentlySelectedStore?.storeId))

        // Any failure to start the activity, such as having no browser, is logged to Crashlytics
        // rather than thrown.
        try {
            startActivity(websiteIntent)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Crashlytics.log(Log.ERROR, TAG, "No web client: $e")
        }
    }

    /**
     * Uses ACTION_DIAL, which opens the dialer with the number filled in but does not place the
     * call.
     */
    private fun makeCall() {
        val store = currentlySelectedStore ?: return
        val phone = store.phone ?: return

        val intent = Intent(Intent.ACTION_DIAL)
        // Removes every non-digit character, so "+1 (555) 010-2000" becomes "15550102000".
        val filteredNumberString = phone.replace(Regex("\\D"), "")
        intent.data = Uri.parse("tel:$filteredNumberString")

        AnalyticsProxy.track(hashMapOf("event_type" to "sf_call", "name" to currentlySelectedStore?.name,
                "store" to currentlySelectedStore?.storeId))

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Crashlytics.logException(e)
            Crashlytics.log(Log.ERROR, TAG, "No phone client: $e")
        }
    }

    private fun openEmail() {
        val store = currentlySelectedStore ?: return
        val email = store.email ?: return

        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))

        AnalyticsProxy.track(hashMapOf("event_type" to "sf_email", "name" to currentlySelectedStore?.name,
                "store" to currentlySelectedStore?.storeId))

        try {
            startActivity(Intent.createChooser(intent, ""))
        } catch (e: ActivityNotFoundException) {
            // cannot send email for some reason
            Crashlytics.logException(e)
            Crashlytics.log(Log.ERROR, TAG, "No email client: $e")
        }
    }

    private fun openDirections() {
        val store = currentlySelectedStore ?: return
        val coordinate = store.coordinate ?: return

        // Builds a navigation URI from the store's coordinate and binds the intent to the package
        // named below. If that app is missing, startActivity throws and the error is only logged.
        val uri = Uri.parse("google.navigation:q=${coordinate.latitude},${coordinate.longitude}")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setPackage("com.google.android.apps.maps")

        AnalyticsProxy.track(hashMapOf("event_type" to "sf_directions", "name" to currentlySelectedStore?.name,
                "store" to currentlySelectedStore?.storeId))
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            Crashlytics.log(Log.ERROR, TAG, "No map client: $e")
        }
    }

    /**
     * Search-fragment event: returns RESULT_OK with an empty intent to the caller and closes the
     * activity.
     */
    override fun onExitStoreFinder() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * Copies value to the clipboard under the localised title and shows the same title in a toast.
     * It always returns true, so long-click listeners can return its result directly.
     */
    private fun handleCopyToClipBoard(title: String, value: String): Boolean {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText(title, value)
        clipboard.primaryClip = clipData
        Toast.makeText(this, title, Toast.LENGTH_SHORT).show()

        return true
    }

    /**
     * Computes each store's straight-line distance in metres to location with Location.distanceTo,
     * then sorts nearest first. sortedBy is stable, so stores at equal distances keep their order
     * from the data.
     */
    private fun calculateSortedDistancesForAllStores(location: Location) : List<StoreDistance> {
        return storeDataManager.storeData.stores.asSequence()
                .map { StoreDistance(it.position.toLocation().distanceTo(location), it.position.toLocation(), it) }
                .sortedBy { it.distance }
                .toList()
    }

    /**
     * Takes the search fragment's results when filtering is active, and otherwise all stores
     * sorted by distance from location. It pins at most 20 of them and fits the camera to the
     * first five plus location. It also hides the search-area button and clears the flag, so the
     * idle after this animation does not bring the button back.
     */
    internal fun loadStoresForLocation(location: Location) {
        val sortedStores = if (searchFragment.isFilteringActive){
            searchFragment.getSearchResults()
        } else {
            calculateSortedDistancesForAllStores(location)
        }

        val bounds = LatLngBounds.Builder()

        sortedStores.asSequence()
                .take(MaxNumberOfStoresToLoad)
                .map { it.store }
                .toList().apply {
                    asSequence().take(NumberOfStoresInView)
                            .map { it.position }
                            .forEach { bounds.include(it) }

                    // Including location keeps the reference point in view. Even if all five
                    // stores lie north of it, the camera still reaches down to it.
                    bounds.include(LatLng(location.latitude, location.longitude))

                    updateMapItems(this)
                }

        shouldDisplaySearchAreaButton = false
        searchAreaButton.visibility = View.GONE

        // With no stores, the camera stays where it is, but updateMapItems has already cleared
        // every marker.
        if (sortedStores.isNotEmpty()){
            val cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), PaddingForCameraView)
            googleMap.animateCamera(cu)
        }
    }

    /**
     * Fits the camera to the user's last location plus every pinned store already inside the
     * visible region. Stores on screen therefore stay in view while the user is brought in. Does
     * nothing until a location is known.
     */
    private fun bringUserLocationOnToScreen() {
        val location = lastUserLocation ?: return

        val userCurrentPosition = LatLng(location.latitude, location.longitude)
        val currentProjection = googleMap.projection //First get current camera projection
        val currentBounds = currentProjection.visibleRegion.latLngBounds //Then a LatLngBounds

        val bounds = LatLngBounds.Builder()

        storeDataManager.storeData.stores.asSequence()
                .filter { it.isPinnedOnMap && currentBounds.contains(it.position) }
                .map { it.position }
                .forEach { bounds.include(it) }

        bounds.include(userCurrentPosition)

        val cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), PaddingForCameraView)
        googleMap.animateCamera(cu)
    }

    /**
     * Reloads stores around the current map centre rather than the user's location.
     */
    private fun searchAreaButtonClick() {
        val location = googleMap.cameraPosition.target.toLocation()
        loadStoresForLocation(location)
    }

    /**
     * Deselects and re-renders the previous store first, then marks store as selected. It then
     * fills the bottom sheet from store and collapses the sheet into view.
     */
    private fun updateSelectedStore(store: Store){
        currentlySelectedStore?.apply {
            isSelected = false
            markerRenderer.updateClusterItem(this)
        }

        store.isSelected = true
        markerRenderer.updateClusterItem(store)

        currentlySelectedStore = store

        storeName.text = store.name

        brands.visibility = if (store.brands.isEmpty()) View.GONE else View.VISIBLE
        brands.text = store.brands.joinToString (" • ")

        attributes.visibility = if (store.attributes.isEmpty()) View.GONE else View.VISIBLE
        // Turns each attribute key into its display name through attributeMap and joins the names
        // with bullets. For example, two keys whose names are Parking and Delivery give "Parking •
        // Delivery".
        attributes.text = store.attributes.asSequence()
                .map { storeDataManager.attributeMap[it] }
                .joinToString(" • ")

        directionsLabel.text = store.fullAddress

        hoursLayout.visibility = if (store.hours.isEmpty()) View.GONE else View.VISIBLE
        hoursLabel.text = store.hours.joinToString("\n")

        // The email and phone rows count as present only when their text is non-empty. A null or
        // empty value hides both the row and its button.
        emailLayout.visibility = if (store.email.orEmpty().count() > 0) View.VISIBLE else View.GONE
        emailLabel.text = store.email
        emailButton.visibility = emailLayout.visibility

        phoneLayout.visibility = if (store.phone.orEmpty().count() > 0) View.VISIBLE else View.GONE
        phoneLabel.text = store.phone
        callButton.visibility = phoneLayout.visibility

        // The website row starts hidden. It is shown only when the URL parses with an http or
        // https protocol and a non-empty host, and the label then shows just the host name.
        webLayout.visibility = View.GONE
        val web = store.website.orEmpty()

        if (web.count() > 0) {
            try {
                // URL throws MalformedURLException for text without a known protocol. That lands
                // in the catch, which keeps the row hidden.
                val validURL = URL(web)

                // Check valid protocol
                if (listOf("http", "https")
                                .contains(validURL.protocol) && // check valid protocol
                        validURL.host.count() > 0) // check host is valid
                {
                    webLabel.text = validURL.host // use clean value

                    webLayout.visibility = View.VISIBLE
                }
            } catch (e: Exception) { // something went wrong, no website link
                webLayout.visibility = View.GONE

                Crashlytics.logException(e)
                Crashlytics.log(Log.ERROR, TAG, "Invalid website: $e")
            }
        }

        // ensure the website button is visible if the label is visible
        webButton.visibility = webLayout.visibility

        // COLLAPSED brings a hidden sheet up to its peek height, and an expanded sheet drops back
        // to it.
        storeDetailsView.state = BottomSheetBehavior.STATE_COLLAPSED

        AnalyticsProxy.track(hashMapOf("event_type" to "pick_store", "name" to currentlySelectedStore?.name,
                "store" to currentlySelectedStore?.storeId))
    }

    /**
     * Handles a store chosen from the search list: pins only that store, selects it and zooms to
     * its coordinate. The zoom is capped at the map's maximum, so a maximum of 21 gives 17 and a
     * maximum of 15 gives 15.
     */
    override fun onStoreClick(store: Store) {
        updateMapItems(listOf(store))

        val location = store.coordinate

        val desiredZoom = min(googleMap.maxZoomLevel, DesiredZoomLevel)
        val cu = CameraUpdateFactory.newLatLngZoom(location, desiredZoom)

        updateSelectedStore(store)

        googleMap.animateCamera(cu)
    }

    /**
     * Entering search mode hides both floating buttons and the details sheet. Leaving it changes
     * nothing here, and the buttons reappear only through onCameraIdle.
     */
    override fun onSearchModeChanged(isInSearchMode: Boolean){
        if (isInSearchMode) {
            currentLocationButton.visibility = View.GONE
            searchAreaButton.visibility = View.GONE
            storeDetailsView.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * The search results changed, so stores are reloaded around the map centre. When filtering is
     * active, loadStoresForLocation takes them from the fragment.
     */
    override fun searchResultsUpdated() {
        loadStoresForLocation(googleMap.cameraPosition.target.toLocation())
    }

    /**
     * In search mode, distances are measured from the user's last location, or from the map centre
     * when none is known. Otherwise they are measured from the map centre.
     */
    override fun sortedStoresForSearch(isInSearchMode: Boolean): List<StoreDistance> {
        val location = if (isInSearchMode){
            lastUserLocation ?: googleMap.cameraPosition.target.toLocation()
        } else {
            googleMap.cameraPosition.target.toLocation()
        }

        return calculateSortedDistancesForAllStores(location)
    }

    override fun filterAttributes(): List<StoreAttribute> {
        return storeDataManager.storeData.storeAttributes
    }

    override fun availableBrands(): Set<String> {
        return storeDataManager.availableBrands
    }

    /**
     * Replaces every marker with clusterItems and keeps isPinnedOnMap in step: all stores are
     * unflagged first, then only the new items are flagged. bringUserLocationOnToScreen relies on
     * those flags. cluster() makes the renderer redraw after the swap.
     */
    private fun updateMapItems(clusterItems: List<Store>) {
        storeDataManager.storeData.stores.apply { forEach { it.isPinnedOnMap = false } }
        clusterManager.clearItems()
        clusterManager.addItems(clusterItems)
        clusterItems.apply { forEach { it.isPinnedOnMap = true } }
        clusterManager.cluster()
    }

    /**
     * Arms the flag so the next camera idle shows the search-area button, which lets the user
     * search without a location.
     */
    internal fun setupForNoLocation(){
        shouldDisplaySearchAreaButton = true
    }

    /**
     * The lint suppression leans on onMapReady, which calls this only after checking
     * ACCESS_FINE_LOCATION. With GPS off it offers the search-area button instead. Otherwise it
     * tries the cached last fix and, if that fails, asks for updates until the first fix arrives.
     */
    @SuppressLint("MissingPermission")
    private fun updateFromLastLocation() {
        val locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

        if (!isGPSEnabled){
            setupForNoLocation()
            return
        }

        val locationTaskResult = fusedLocationClient.lastLocation
        // The listener is tied to this activity, so it is removed if the activity stops before the
        // task completes.
        locationTaskResult.addOnCompleteListener(this) { task ->
            if (task.isSuccessful && task.result != null) {
                // Set the map's camera position to the current location of the device.
                task.result?.let {
                    lastUserLocation = it
                    loadStoresForLocation(it) }
            }

            // After a successful fix lastUserLocation is already set, so this fallback is skipped.
            if (lastUserLocation == null) {
                Log.w(TAG, "Failed to obtain last user location. Starting location updates. ")

                locationCallback = object : LocationCallback() {
                    override fun onLocationResult(locationResult: LocationResult?) {
                        locationResult ?: return

                        // Uses only the first location in the batch, stops further updates, then
                        // loads stores there. The break limits the loop to one element.
                        for (loc in locationResult.locations) {
                            lastUserLocation = loc
                            fusedLocationClient.removeLocationUpdates(locationCallback)
                            loadStoresForLocation(loc)
                            break
                        }
                    }
                }

                // High-accuracy updates, with both the normal and the fastest interval set to 2000
                // ms.
                val locationRequest = LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(2000)
                        .setFastestInterval(2000)

                // The search-area button is armed while waiting, so the user can search the
                // visible area before a fix arrives.
                setupForNoLocation()

                // A null Looper makes the callbacks arrive on the calling thread, which is the
                // main thread here because the completion listener runs on it.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
            }
        }
    }

    /**
     * Finishes the setup that needs the map: shows the search view and attaches the cluster
     * manager with the store renderer. It also turns off tilt, the indoor level picker, the
     * built-in my-location button and the map toolbar.
     */
    override fun onMapReady(map: GoogleMap) {
        googleMap = map

        searchFragment.displaySearchView()

        this.clusterManager = ClusterManager(this, googleMap)
        this.markerRenderer = StoreMarkerRenderer(this, googleMap, clusterManager)
        markerRenderer.minClusterSize = MinClusterSize
        this.clusterManager.renderer = markerRenderer
        this.clusterManager.setOnClusterClickListener(this)
        this.clusterManager.setOnClusterItemClickListener(this)

        // Marker clicks go to the cluster manager, which passes them on to onClusterClick or
        // onClusterItemClick.
        googleMap.setOnMarkerClickListener(clusterManager)

        // This activity, not the cluster manager, is the idle listener, so onCameraIdle must
        // forward to clusterManager.onCameraIdle for reclustering to happen.
        googleMap.setOnCameraIdleListener(this)
        googleMap.setOnMapClickListener(this)
        googleMap.setOnMapLongClickListener(this)

        googleMap.uiSettings.isTiltGesturesEnabled = false
        googleMap.uiSettings.isIndoorLevelPickerEnabled = false
        googleMap.uiSettings.isMyLocationButtonEnabled = false
        googleMap.uiSettings.isMapToolbarEnabled = false

        // Location features start only if permission was already granted when the map became
        // ready.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.isMyLocationEnabled = true
            updateFromLastLocation()
        }
    }

    /**
     * Only an expanded sheet shrinks to collapsed; a collapsed or hidden sheet is left alone.
     */
    private fun minimiseStoreDetails(){
        if (storeDetailsView.state == BottomSheetBehavior.STATE_EXPANDED){
            storeDetailsView.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    override fun onMapClick(latLng: LatLng) {
        minimiseStoreDetails()
    }

    override fun onMapLongClick(latLng: LatLng) {
        minimiseStoreDetails()
    }

    /**
     * Zooms to fit every store in the tapped cluster. Returning true stops the map's default
     * marker handling. Clearing the flag keeps the search-area button hidden at the idle that
     * follows.
     */
    override fun onClusterClick(cluster: Cluster<Store>): Boolean {
        minimiseStoreDetails()

        shouldDisplaySearchAreaButton = false
        val bounds = LatLngBounds.Builder()

        cluster.items.map { bounds.include(it.position) }

        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), MapAnimationSpeed))
        return true
    }

    /**
     * Returning false lets the map's default marker behaviour run after the selection. Clearing
     * the flag keeps that camera move from showing the search-area button.
     */
    override fun onClusterItemClick(store: Store): Boolean {
        shouldDisplaySearchAreaButton = false

        updateSelectedStore(store)
        return false
    }

    /**
     * First forwards to clusterManager so clusters are recomputed for the new view. Then the flag
     * either shows the search-area button or is re-armed for the next idle. Finally, the
     * current-location button appears only when the user's last location lies outside the visible
     * region.
     */
    override fun onCameraIdle() {
        clusterManager.onCameraIdle()

        if (shouldDisplaySearchAreaButton){
            searchAreaButton.visibility = View.VISIBLE
        } else {
            shouldDisplaySearchAreaButton = true
        }

        val location = lastUserLocation ?: return

        val userCurrentPosition = LatLng(location.latitude, location.longitude)
        val currentProjection = googleMap.projection //First get current camera projection
        val currentBounds = currentProjection.visibleRegion.latLngBounds //Then a LatLngBounds

        currentLocationButton.visibility = if (currentBounds.contains(userCurrentPosition)) View.GONE else View.VISIBLE
    }
}
