package co.ralnovan.chameleon.util

import android.app.Activity
import android.content.Intent

/**
 * Starts activities for a result on behalf of code that has no activity of its own. The activity
 * hands its onActivityResult calls to onActivityResult here.
 */
class IntentRequest(private val activity: Activity) {

    companion object {
        // Request codes of this class start here, clear of the activity's and PermissionRequest's.
        private const val FIRST_REQUEST_CODE = 2000
    }

    private var nextRequestCode = FIRST_REQUEST_CODE
    private val pending = mutableMapOf<Int, (Int) -> Unit>()

    /**
     * Starts an activity for the intent action and calls back with its result code.
     */
    fun requestIntent(action: String, callback: (Int) -> Unit) {
        val requestCode = nextRequestCode++
        pending[requestCode] = callback
        activity.startActivityForResult(Intent(action), requestCode)
    }

    /**
     * Returns false for a request this class did not make.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        val callback = pending.remove(requestCode) ?: return false
        callback(resultCode)
        return true
    }
}
