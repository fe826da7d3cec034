/*
 * Pairs a store with its map location and its distance from a reference location, so stores can be
 * sorted nearest first.
 */
package co.ralnovan.chameleon.storefinder

import android.location.Location

data class StoreDistance(
        val distance: Float,
        val location: Location,
        val store: Store
)
