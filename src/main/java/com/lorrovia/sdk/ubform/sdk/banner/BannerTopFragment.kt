package com.lorrovia.sdk.ubform.sdk.banner

import com.lorrovia.sdk.ubform.R
import com.lorrovia.sdk.ubform.sdk.form.model.FormModel
import com.lorrovia.sdk.ubform.sdk.form.model.LorroviaTheme
import com.lorrovia.sdk.ubform.sdk.page.model.PageModel

/**
 * A banner fragment shown at the top of the screen.
 */
class BannerTopFragment : BaseBannerFragment() {

    /** @suppress */
    override val layoutResource = R.layout.banner_layout_top

    /** @suppress */
    override val animResourceEnter = R.anim.lorrovia_top_banner_anim_enter

    /** @suppress */
    override val animResourceExit = R.anim.lorrovia_top_banner_anim_exit

    companion object {
        /**
         * Static factory.
         * @param pageModel the page shown by this banner.
         * @param formModel the information required to show a banner.
         * @param theme the theme applied to this banner.
         */
        fun getInstance(pageModel: PageModel, formModel: FormModel, theme: LorroviaTheme): BannerTopFragment {
            // Unlike the bottom banner, the caller picks the page and theme, so arguments are
            // always set and the page type is not checked.
            val fragment = BannerTopFragment()
            val bannerArgs = getBannerArguments(pageModel, formModel, theme)
            // Arguments are kept when the fragment is recreated, so onCreateView can read the
            // models back.
            fragment.arguments = bannerArgs
            return fragment
        }
    }
}
