/*
 * Lets the user search and filter a list of stores supplied by the host activity, which is
 * expected to implement both DataSource and StoreSearchEventHandler. Full-screen search mode is on
 * exactly while the results list is visible. Focusing the search bar enters that mode and the home
 * action leaves it. Every query change, clear or filter toggle reruns updateSearchResults, which
 * asks the data source for sorted stores, keeps those matching all selected filters and every
 * query word, and hands them to the adapter. The query text and filter selections are snapshotted
 * when search starts and compared on exit, so the host is told about new results only when
 * something changed.
 */
package co.ralnovan.chameleon.storefinder

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import co.ralnovan.chameleon.R
import co.ralnovan.chameleon.delegates.AnalyticsProxy
import co.ralnovan.chameleon.delegates.FontManager
import co.ralnovan.generated.mediaPainter.LocalisationInterface.localisedString
import co.ralnovan.generated.mediaPainter.TypefaceInterface

import com.arlib.floatingsearchview.FloatingSearchView
import com.arlib.floatingsearchview.FloatingSearchView.OnClearSearchActionListener
import com.arlib.floatingsearchview.FloatingSearchView.OnFocusChangeListener
import com.arlib.floatingsearchview.FloatingSearchView.OnHomeActionClickListener
import com.arlib.floatingsearchview.FloatingSearchView.OnMenuItemClickListener
import com.arlib.floatingsearchview.FloatingSearchView.OnQueryChangeListener
import com.arlib.floatingsearchview.FloatingSearchView.OnSearchListener
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion

import java.util.UUID

// The no-results message inside store_search_fragment's layout
private val View.noResultsFoundMessage: TextView
    get() = findViewById(R.id.noResultsFoundMessage)

class StoreSearchFragment : Fragment(), SearchResultsListAdapter.OnStoreClickListener,
        OnQueryChangeListener, OnSearchListener, OnMenuItemClickListener,
        OnFocusChangeListener, OnHomeActionClickListener, OnClearSearchActionListener {

    // Filled by the host activity; filterAttributes and availableBrands are read once in
    // onViewCreated to build the filter list, while sortedStoresForSearch is asked again on every
    // refresh and is told whether full-screen search is active.
    interface DataSource {
        fun sortedStoresForSearch(isInSearchMode: Boolean): List<StoreDistance>
        fun availableBrands(): Set<String>
        fun filterAttributes(): List<StoreAttribute>
    }

    interface StoreSearchEventHandler {
        fun onSearchModeChanged(isInSearchMode: Boolean)
        fun onStoreClick(store: Store)
        fun onExitStoreFinder()
        fun searchResultsUpdated()
    }

    private lateinit var searchResultsList: RecyclerView
    private lateinit var searchResultsAdapter: SearchResultsListAdapter
    private lateinit var backgroundView: FrameLayout
    private lateinit var filterBadge: TextView
    private lateinit var noResultsView: FrameLayout
    // Snapshot of the query and filter selections, taken when search mode starts or when the
    // filter dialog opens outside it.
    private var savedSearchState: SavedState?  = null

    private lateinit var searchView: FloatingSearchView

    private var dataSource: DataSource? = null
    private var storeSearchEventHandler: StoreSearchEventHandler? = null

    // selected is mutable so the filter dialog can toggle entries in place, addressed by their
    // index in storeFilters.
    internal data class StoreFilterItem(var selected: Boolean, val storeAttribute: StoreAttribute)
    // Data class equality compares the text and every selection flag in order, which is what
    // checkForUpdatedSearchResults relies on.
    private data class SavedState(val searchText: String, val storeFilters: List<Boolean>)
    private lateinit var storeFilters: List<StoreFilterItem>

    companion object {
        private const val TAG = "StoreFinder-Search"
        /**
         * Marks a filter as a brand rather than a store attribute; for such filters the attribute
         * name holds the brand.
         */
        private const val BRAND_FILTER_KEY = "STORE_FILTER_BRAND"
    }

    // If the context is not a DataSource the first cast throws and both stay null; if it is a
    // DataSource but not a handler, only dataSource is set. Later uses go through safe calls, and
    // updateSearchResults returns early without a data source.
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            dataSource = context as DataSource
            storeSearchEventHandler = context as StoreSearchEventHandler
        } catch (e: ClassCastException) {
            Log.e(TAG, "No data source", e)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = inflater.inflate(R.layout.store_search_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        searchView = view.findViewById(R.id.floating_search_view)
        searchResultsList = view.findViewById(R.id.search_results_list)
        backgroundView = view.findViewById(R.id.search_background)
        filterBadge = view.findViewById(R.id.filter_badge)
        noResultsView = view.findViewById(R.id.no_results_found)

        searchView.let {
            it.setOnQueryChangeListener(this)
            it.setOnSearchListener(this)
            it.setOnHomeActionClickListener(this)
            it.setOnClearSearchActionListener(this)
            it.setOnMenuItemClickListener(this)
            it.setOnFocusChangeListener(this)
            searchResultsAdapter = SearchResultsListAdapter()
            searchResultsAdapter.onStoreClickListener = this
            searchResultsList.adapter = searchResultsAdapter
            searchResultsList.layoutManager = LinearLayoutManager(context)
            searchResultsList.visibility = View.GONE
            backgroundView.visibility = View.GONE
            noResultsView.visibility = View.GONE
            it.setSearchHint(localisedString("akzo_storelocator_searchhinttext"))

            getView()!!.noResultsFoundMessage.text = localisedString("akzo_storelocator_nostoresfound")
            updateFilterBadge(0)

            // For example, two attributes and brands {A, B} give four filter items, while a single
            // brand gives only the two attributes.
            mutableListOf<StoreFilterItem>().let{ filters ->
                dataSource?.filterAttributes()?.forEach {
                    filters.add(StoreFilterItem(false, it))
                }
                // Brands only become filters when there is more than one to choose from
                if (dataSource?.availableBrands()?.size ?: 0 > 1) {
                    dataSource?.availableBrands()?.forEach {
                        filters.add(StoreFilterItem(false, StoreAttribute(BRAND_FILTER_KEY, it)))
                    }
                }
                // Sorting by name interleaves brand and attribute filters alphabetically, and this
                // order is the dialog's item order.
                filters.sortBy { it.storeAttribute.name }
                storeFilters = filters
            }

            val bodyFont = FontManager.getFont(TypefaceInterface.getRegularFontFile(), context as Activity)
            val badgeFont = FontManager.getFont(TypefaceInterface.getRegularFontFile(), context as Activity)
            getView()!!.noResultsFoundMessage.typeface = badgeFont
            filterBadge.typeface = badgeFont
            (view.findViewById<View>(R.id.search_bar_text) as EditText).typeface = bodyFont
            // INVISIBLE rather than GONE keeps the bar's layout space until the host calls
            // displaySearchView.
            it.visibility = View.INVISIBLE
        }
    }

    fun displaySearchView() {
        searchView.visibility = View.VISIBLE
    }

    // Because mode is read from the list's visibility, any code that hides the list also leaves
    // search mode, as onStoreClick does.
    private val isInFullScreenSearchMode: Boolean
    get() = searchResultsList.visibility == View.VISIBLE

    fun getSearchResults(): List<StoreDistance> = searchResultsAdapter.dataSet

    // True when any filter is selected or the query has a non-whitespace character; a query of
    // only spaces with no filters gives false.
    val isFilteringActive : Boolean
    get() = storeFilters.count { it.selected } != 0 || !searchView.query.isBlank()

    private fun saveState(){
        savedSearchState = SavedState(
                searchView.query,
                storeFilters.map { it.selected })
    }

    // If no snapshot was ever saved, savedSearchState is null, so any current state differs and
    // the host is notified.
    private fun checkForUpdatedSearchResults(){
        val currentSearchState = SavedState(
                searchView.query,
                storeFilters.map { it.selected })
        if (currentSearchState != savedSearchState)
            storeSearchEventHandler?.searchResultsUpdated()
    }

    // On leaving, the no-results view appears only when the adapter's current results are empty;
    // the host hears about the change in both directions.
    private fun updateSearchMode(isInSearchMode: Boolean) {
        if (isInSearchMode) {
            searchResultsList.visibility = View.VISIBLE
            backgroundView.visibility = View.VISIBLE
            noResultsView.visibility = View.GONE
            saveState()
        } else {
            searchResultsList.visibility = View.GONE
            backgroundView.visibility = View.GONE
            noResultsView.visibility = if (getSearchResults().count() == 0) View.VISIBLE else View.GONE
        }
        storeSearchEventHandler?.onSearchModeChanged(isInSearchMode)
    }

    // A count of zero hides the badge, though its text is still set.
    private fun updateFilterBadge(count: Int) {
        filterBadge.visibility = if (count > 0) View.VISIBLE else View.GONE
        filterBadge.text = count.toString()
    }

    override fun onSearchTextChanged(oldQuery: String, newQuery: String) {
        updateSearchResults(newQuery)
    }

    // Same refresh as typing, followed by an analytics event carrying the bar's current text.
    override fun onSearchAction(currentQuery: String) {
        updateSearchResults(currentQuery)
        AnalyticsProxy.track(hashMapOf(
                "event_type" to "sf_tap_search",
                "input_text" to searchView.query
        ))
    }

    override fun onSuggestionClicked(searchSuggestion: SearchSuggestion) { }

    // Only the first focus enters search mode; the mode is switched before refreshing so
    // sortedStoresForSearch is called with true.
    override fun onFocus() {
        if (!isInFullScreenSearchMode) {
            updateSearchMode(true)
            val query = searchView.query
            updateSearchResults(query)
        }
    }

    // The initialization check lets the host call this before onViewCreated has run without
    // failing.
    fun clearSearchFocus() {
        if (this::searchView.isInitialized) {
            searchView.clearQuery()
            searchView.clearSearchFocus()
        }
    }

    override fun onFocusCleared() { }

    // Filters combine with AND: a store must contain every selected attribute key and every
    // selected brand. The query is lower-cased and split on whitespace, so "main 12" needs both
    // "main" and "12" somewhere in the name or full address; empty pieces from repeated spaces are
    // dropped.
    private fun updateSearchResults(query: String) {
        val source = dataSource ?: return
        var storeList = source.sortedStoresForSearch(isInFullScreenSearchMode).toList()
        val selectedFilters: List<StoreFilterItem> = storeFilters.filter { it.selected }
        if (selectedFilters.isNotEmpty()) {
            storeList = storeList.filter { storeDistance ->
                selectedFilters.all {
                    if (it.storeAttribute.key == BRAND_FILTER_KEY)
                        storeDistance.store.brands.contains(it.storeAttribute.name)
                    else
                        storeDistance.store.attributes.contains(it.storeAttribute.key)
                }
            }
        }

        // Every word of the query has to appear in the store's name or address
        val queryLower = query.toLowerCase()
        if (queryLower.isNotEmpty()) {
            val pieces = queryLower.split(Regex("\\s")).filter { it.isNotEmpty() }
            storeList = storeList.filter {
                pieces.all { piece ->
                    it.store.name.toLowerCase().contains(piece) ||
                    it.store.fullAddress.toLowerCase().contains(piece)
                }
            }
        }
        // Results are still computed when the fragment has no activity, but the adapter is only
        // updated while one is present.
        if(activity?.applicationContext != null) {
            searchResultsAdapter.dataSet = storeList
        }
    }

    // Works as back: in search mode it leaves the mode and notifies the host if the query or
    // filters changed since entering; otherwise it asks the host to leave the store finder.
    override fun onHomeClicked() {
        if (isInFullScreenSearchMode) {
            updateSearchMode(false)
            checkForUpdatedSearchResults()
        } else {
            storeSearchEventHandler?.onExitStoreFinder()
        }
    }

    // Refreshes as if the query were empty but does not change the search mode.
    override fun onClearSearchClicked() {
        updateSearchResults("")
    }

    // Hiding the list ends full-screen mode without calling onSearchModeChanged(false) or updating
    // the no-results view.
    override fun onStoreClick(store: Store) {
        searchResultsList.visibility = View.GONE
        backgroundView.visibility = View.GONE
        storeSearchEventHandler?.onStoreClick(store)
        AnalyticsProxy.track(hashMapOf(
                "event_type" to "sf_pick_from_search",
                "name" to store.name,
                "store" to store.storeId,
                "input_text" to searchView.query
        ))
    }

    override fun onActionMenuItemSelected(item: MenuItem) {
        if (item.itemId == R.id.filter_stores_button) {
            displayStoreFilters()
        }
    }

    // Does nothing when detached or when there are no filters. The dialog cannot be dismissed by
    // back or outside touch, so Cancel or Apply always ends it. Outside search mode it tells the
    // host search started and snapshots state without showing the list, and each toggle refreshes
    // results live.
    private fun displayStoreFilters() {
        val activity = context ?: return
        if (storeFilters.isEmpty()) return
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)

        builder.setCancelable(false)
        builder.setTitle(localisedString("akzo_storelocator_filterpickertitle"))

        if (!isInFullScreenSearchMode) {
            noResultsView.visibility = View.GONE
            storeSearchEventHandler?.onSearchModeChanged(true)
            saveState()
        }

        val filterNames: Array<String> = storeFilters.map { it.storeAttribute.name }.toTypedArray()
        // Selections as they were when the dialog opened; the list has the same length as
        // storeFilters because both map from it.
        val checkedStatus: MutableList<Boolean> = storeFilters.map { it.selected }.toMutableList()
        builder.setMultiChoiceItems(filterNames, checkedStatus.toBooleanArray()) { _: DialogInterface, which: Int, selected: Boolean ->
            storeFilters[which].selected = selected
            updateSearchResults(searchView.query)
        }
        // Clears all selections, then copies the snapshot back: opened as [true, false], toggled
        // to [false, true], Cancel restores [true, false].
        builder.setNegativeButton(localisedString("akzo_storelocator_cancelfilterbutton")) { _, _ ->
            storeFilters.forEach { it.selected = false }
            checkedStatus.forEachIndexed { index, selected -> storeFilters[index].selected = selected}
            updateSearchResults(searchView.query)
            if (!isInFullScreenSearchMode) {
                storeSearchEventHandler?.onSearchModeChanged(false)
                noResultsView.visibility = if (getSearchResults().count() == 0) View.VISIBLE else View.GONE
            }
        }
        // Sets the badge to the selected count; outside search mode it ends the temporary mode and
        // notifies the host only if the selections differ from the snapshot.
        builder.setPositiveButton(localisedString("akzo_storelocator_applyfilterbutton")) { _, _ ->
            updateFilterBadge(storeFilters.count { it.selected })
            if (!isInFullScreenSearchMode) {
                storeSearchEventHandler?.onSearchModeChanged(false)
                checkForUpdatedSearchResults()
                noResultsView.visibility = if (getSearchResults().count() == 0) View.VISIBLE else View.GONE
            }
            // One id shared by the events of a single apply, with one event sent per selected
            // filter.
            val uuid = UUID.randomUUID().toString()
            storeFilters.forEach { item ->
                if (item.selected)
                AnalyticsProxy.track(hashMapOf(
                        "event_type" to "sf_apply_filter",
                        "filter" to item.storeAttribute.name,
                        "confirmation_id" to uuid
                ))
            }
        }
        AnalyticsProxy.track(hashMapOf("event_type" to "sf_show_filters"))
        builder.show()
    }
}
