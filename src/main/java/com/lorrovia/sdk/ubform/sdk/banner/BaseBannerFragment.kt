/*
 * Hosts one banner page inside a fragment. The arguments bundle from getBannerArguments carries
 * the page, form and theme, and onCreateView reads them back to build a BannerPresenter and
 * PageView. The presenter calls back through BannerInterface: cancel broadcasts the form's
 * feedback results, and proceed runs the action set by setContinueAction. Both then remove the
 * fragment with the exit animation. show() commits the fragment into a container and records the
 * campaign id, which onViewCreated uses to count a view.
 */
package com.lorrovia.sdk.ubform.sdk.banner

import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.lorrovia.sdk.ubform.R
import com.lorrovia.sdk.ubform.sdk.banner.presenter.BannerPresenter
import com.lorrovia.sdk.ubform.sdk.campaign.CampaignManager
import com.lorrovia.sdk.ubform.sdk.form.IntentCloserFactory
import com.lorrovia.sdk.ubform.sdk.form.model.FormModel
import com.lorrovia.sdk.ubform.sdk.form.model.LorroviaTheme
import com.lorrovia.sdk.ubform.sdk.page.model.PageModel
import com.lorrovia.sdk.ubform.sdk.page.view.PageView

/**
 * A base fragment, used as support for banner.
 * Handles all logic coming from the page presenter.
 */
abstract class BaseBannerFragment : Fragment(), BannerInterface {
    private var mFormModel: FormModel? = null
    private var mContinueAction: ((FragmentManager, String) -> Unit)? = null
    private var mCampaignId: String? = null

    protected abstract val layoutResource: Int

    protected abstract val animResourceEnter: Int

    protected abstract val animResourceExit: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps the form model, continue action and campaign id across
        // configuration changes, since these fields are not saved to the bundle.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater!!.inflate(layoutResource, container, false)
        val args = arguments
        if (args != null) {
            val pageModel = args.getParcelable<PageModel>(ARG_PAGE_MODEL)
            mFormModel = args.getParcelable(ARG_FORM_MODEL)
            val theme = args.getParcelable<LorroviaTheme>(ARG_THEME)
            val pageContainer: LinearLayout = root.findViewById(R.id.banner_container)
            // The presenter gets this fragment as its BannerInterface, so the user's cancel and
            // proceed actions come back to this class.
            val presenter = BannerPresenter(pageModel!!, theme, this)
            val pageView = PageView(context, presenter, false)
            // Only a LayerDrawable background is tinted. SRC_ATOP recolours the pixels of the
            // custom_background layer with the theme's background colour and keeps that layer's
            // shape.
            if (pageContainer.background is LayerDrawable) {
                val backgroundLayer = pageContainer.background as LayerDrawable
                val customBackground = backgroundLayer.findDrawableByLayerId(R.id.custom_background)
                customBackground.setColorFilter(theme.colors.background, PorterDuff.Mode.SRC_ATOP)
            }
            pageContainer.addView(pageView)
        }
        return root
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The saved state is null only on first creation, so a view is not counted again when the
        // fragment is restored.
        if (savedInstanceState == null) {
            mCampaignId?.let {
                CampaignManager.incrementCampaignViews(context, it)
            }
        }
    }

    private fun discard() {
        val fm = activity.supportFragmentManager
        // Enter animation 0 and exit animResourceExit, so the removal plays only the exit
        // animation.
        fm.beginTransaction().setCustomAnimations(0, animResourceExit).remove(this).commit()
    }

    override fun cancel() {
        // Does nothing when no form model was passed in the arguments. The banner still closes.
        mFormModel?.apply {
            generateFeedbackResultFromBanner(true)
            // The intent is built from the form type and the collected results, and is sent only
            // inside this app through LocalBroadcastManager.
            val intent = IntentCloserFactory.createIntent(formType, feedbackResultsAndFlush)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
        discard()
    }

    override fun proceed(namePageToJumpTo: String) {
        // The action gets the activity's fragment manager and the name of the target page. With no
        // action set, the banner just closes.
        mContinueAction?.apply {
            val fm = activity.supportFragmentManager
            invoke(fm, namePageToJumpTo)
        }
        discard()
    }

    fun setContinueAction(continueAction: (FragmentManager, String) -> Unit) {
        mContinueAction = continueAction
    }

    fun show(fragmentManager: FragmentManager, containerId: Int, campaignId: String?) {
        val transaction = fragmentManager.beginTransaction().setCustomAnimations(animResourceEnter, 0)
        transaction.replace(containerId, this)
        // commit throws IllegalStateException once the activity state is saved; the banner is then
        // shown anyway by a new transaction (the failed one counts as committed), which may be
        // lost on restore.
        try {
            transaction.commit()
        } catch (e: IllegalStateException) {
            fragmentManager.beginTransaction().setCustomAnimations(animResourceEnter, 0)
                    .replace(containerId, this).commitAllowingStateLoss()
        }
        // commit is asynchronous, so onViewCreated runs after this assignment and sees the
        // campaign id.
        mCampaignId = campaignId
    }

    companion object {
        /**
         * getBannerArguments and onCreateView both use these keys, so they must stay in sync.
         */
        private var ARG_PAGE_MODEL = "PAGE_MODEL"
        private var ARG_FORM_MODEL = "FORM_MODEL"
        private var ARG_THEME = "ARG_THEME"

        fun getBannerArguments(pageModel: PageModel, formModel: FormModel, theme: LorroviaTheme): Bundle {
            val args = Bundle()
            args.putParcelable(ARG_PAGE_MODEL, pageModel)
            args.putParcelable(ARG_FORM_MODEL, formModel)
            args.putParcelable(ARG_THEME, theme)
            return args
        }
    }
}
