/*
 * Connects store-locator map requests between StoreLocatorInterface and the current activity.
 * Construction creates an interface bound to this delegate, showMap asks the activity for map
 * permission, and hideMap forwards to the interface.
 */
package co.ralnovan.chameleon.delegates

import co.ralnovan.chameleon.IMediaPainterActivity
import co.ralnovan.generated.mediaPainter.StoreLocatorDelegate
import co.ralnovan.generated.mediaPainter.StoreLocatorInterface

class StoreLocator(activity: IMediaPainterActivity)
    : StoreLocatorDelegate() {

    private var activity: IMediaPainterActivity = activity
    private var storeLocatorInterface: StoreLocatorInterface? = null

    init {
        storeLocatorInterface = StoreLocatorInterface.Create(this)
    }

    fun updateActivity(updatedActivity: IMediaPainterActivity) {
        this.activity = updatedActivity
    }

    /**
     * After this, hideMap does nothing, because the stored interface is null.
     */
    fun terminate() {
        this.storeLocatorInterface = null
    }

    override fun showMap() {
        activity.getActivity().getMapPermission()
    }

    fun hideMap() {
        this.storeLocatorInterface?.hideMap()
    }
}
