package com.lorrovia.sdk.ubform.sdk.banner

import com.lorrovia.sdk.ubform.R
import com.lorrovia.sdk.ubform.sdk.form.model.FormModel
import com.lorrovia.sdk.ubform.sdk.page.PageType
import com.lorrovia.sdk.ubform.sdk.page.model.PageModel

/**
 * A banner fragment shown at the bottom of the screen.
 */
class BannerBottomFragment : BaseBannerFragment() {

    /** @suppress */
    override val layoutResource = R.layout.banner_layout_bottom

    /** @suppress */
    override val animResourceEnter = R.anim.lorrovia_bottom_banner_anim_enter

    /** @suppress */
    override val animResourceExit = R.anim.lorrovia_bottom_banner_anim_exit

    companion object {
        /**
         * Static factory. Only Banner pages will be taken into account by this fragment.
         * @param formModel the information required to show a banner.
         */
        fun getInstance(formModel: FormModel): BannerBottomFragment {
            val fragment = BannerBottomFragment()
            // Only the first page whose type is BANNER is shown. If the form has none, no
            // arguments are set and the fragment inflates just its empty layout.
            formModel.pages.firstOrNull { it.type == PageType.BANNER.type }?.let { pageModel ->
                val bannerArgs = getBannerArguments(pageModel, formModel, pageModel.themeConfig)
                fragment.arguments = bannerArgs
            }
            // A fragment is returned even when no banner page was found.
            return fragment
        }
    }
}
