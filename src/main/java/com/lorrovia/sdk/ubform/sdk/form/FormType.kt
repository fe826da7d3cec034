/*
 * Kinds of form a FormModel carries, parcelled by name.
 */
package com.lorrovia.sdk.ubform.sdk.form

enum class FormType {
    PASSIVE_FEEDBACK,
    CAMPAIGN
}
