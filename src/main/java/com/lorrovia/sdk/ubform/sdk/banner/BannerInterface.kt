package com.lorrovia.sdk.ubform.sdk.banner

/**
 * What a banner's buttons do: close it, or continue to the form page [namePageToJumpTo].
 */
interface BannerInterface {
    fun cancel()

    fun proceed(namePageToJumpTo: String)
}
