package com.lorrovia.sdk.ubform.sdk.page

/**
 * The page types of a form, by the [type] names the form JSON uses. The form shows its form and
 * end pages in turn; banner pages are shown by the banner fragments only.
 */
enum class PageType(val type: String) {
    FORM("form"),
    END("end"),
    BANNER("banner")
}
