package com.lorrovia.sdk.ubform.sdk.banner.presenter

import com.lorrovia.sdk.ubform.sdk.banner.BannerInterface
import com.lorrovia.sdk.ubform.sdk.form.model.LorroviaTheme
import com.lorrovia.sdk.ubform.sdk.page.model.PageModel
import com.lorrovia.sdk.ubform.sdk.page.presenter.PagePresenter

/**
 * Backs a banner page; without a theme of its own the banner takes its page's.
 */
class BannerPresenter(pageModel: PageModel, theme: LorroviaTheme?, private val banner: BannerInterface)
    : PagePresenter(pageModel, theme ?: pageModel.themeConfig) {

    fun proceed() = banner.proceed(pageModel.jumpTo)

    fun cancel() = banner.cancel()
}
