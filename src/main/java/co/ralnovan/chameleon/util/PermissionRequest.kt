package co.ralnovan.chameleon.util

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

/**
 * Asks for runtime permissions on behalf of code that has no activity of its own. The activity
 * hands its onRequestPermissionsResult calls to onRequestPermissionsResult here.
 */
class PermissionRequest(private val activity: Activity) {

    companion object {
        // Request codes of this class start here, clear of the activity's own codes.
        private const val FIRST_REQUEST_CODE = 1000
    }

    private var nextRequestCode = FIRST_REQUEST_CODE
    private val pending = mutableMapOf<Int, (Exception?) -> Unit>()

    /**
     * Calls back with null once the permission is granted, or with the reason it was not. An
     * already granted permission calls back at once. A rationale, when given, is shown first if
     * the platform says the user should get an explanation.
     */
    fun requestPermission(permission: String, callback: (Exception?) -> Unit, rationale: String?) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback(null)
            return
        }
        val requestCode = nextRequestCode++
        pending[requestCode] = callback
        if (rationale != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
                    }
                    .setCancelable(false)
                    .show()
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
        }
    }

    /**
     * Returns false for a request this class did not make.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        val callback = pending.remove(requestCode) ?: return false
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback(null)
        } else {
            callback(SecurityException("Permission denied: ${permissions.joinToString()}"))
        }
        return true
    }
}
