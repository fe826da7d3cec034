package com.lorrovia.sdk.ubform

import android.content.Context
import android.support.v4.app.FragmentManager
import com.lorrovia.sdk.ubform.net.NetworkManager
import com.lorrovia.sdk.ubform.sdk.form.FormClient
import com.lorrovia.sdk.ubform.sdk.form.FormFragment
import com.lorrovia.sdk.ubform.sdk.form.FormType
import com.lorrovia.sdk.ubform.sdk.form.model.FormModel
import com.lorrovia.sdk.ubform.utils.LoggingUtils
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

/**
 * Entry point of the SDK: keeps the app's identity for the request headers and loads forms.
 */
object Lorrovia : LorroviaInternalInterface {
    private var appId = ""
    private var appName = ""
    private var appVersion = ""

    /** Held weakly: the manager belongs to an activity that this object must not outlive. */
    private var fragmentManager: WeakReference<FragmentManager>? = null

    /** One manager, so every request of the SDK goes through one Volley queue. */
    internal val networkManager = NetworkManager()

    @JvmStatic
    fun initialize(context: Context, appKey: String) {
        appId = appKey
        val packageManager = context.packageManager
        appName = context.applicationInfo.loadLabel(packageManager).toString()
        appVersion = packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    @JvmStatic
    fun updateFragmentManager(fragmentManager: FragmentManager) {
        this.fragmentManager = WeakReference(fragmentManager)
    }

    /**
     * Fetches the form [formKey] (or takes it from the cache) and answers [delegate].
     */
    @JvmStatic
    fun loadFeedbackForm(context: Context, formKey: String, delegate: UBFeedbackForm) {
        networkManager.getFormFromBackend(formKey, context, delegate, this)
    }

    fun getAppVersion(): String = appVersion

    fun getAppName(): String = appName

    fun getAppId(): String = appId

    override fun formLoadSuccess(formJson: JSONObject, formId: String, delegate: UBFeedbackForm?) {
        val model = try {
            FormModel.fromJson(formJson, formId, FormType.PASSIVE_FEEDBACK)
        } catch (e: JSONException) {
            LoggingUtils.logErrorPublic("Form $formId is malformed: $e")
            formLoadFail(delegate)
            return
        }
        delegate?.formLoadSuccess(FormClient(FormFragment.getInstance(model)))
    }

    override fun formLoadFail(delegate: UBFeedbackForm?) {
        delegate?.formLoadFail()
    }
}
