/*
 * Shows a list of stores in a RecyclerView with each store's name, address and distance,
 * formatting the distance in metres or kilometres. Each row slides in from below the first time
 * its position is bound. Assigning dataSet replaces the whole list and refreshes every row, and a
 * tap on a row passes its Store to onStoreClickListener if one is set. Fonts are applied once per
 * created holder, because bound rows are recycled rather than recreated.
 */
package co.ralnovan.chameleon.storefinder

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import co.ralnovan.chameleon.R
import co.ralnovan.chameleon.delegates.FontManager
import co.ralnovan.generated.mediaPainter.TypefaceInterface

import com.arlib.floatingsearchview.util.Util

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.ArrayList
import java.util.Locale

class SearchResultsListAdapter : RecyclerView.Adapter<SearchResultsListAdapter.ViewHolder>() {

    /**
     * Highest position animated so far; only rows bound beyond it slide in, so scrolling back does
     * not replay the animation. It is not reset when dataSet changes.
     */
    private var lastAnimatedItemPosition = -1
    var onStoreClickListener: OnStoreClickListener? = null

    var dataSet: List<StoreDistance> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val storeName: TextView = view.findViewById(R.id.store_name)
        val storeAddress: TextView = view.findViewById(R.id.store_address)
        val distanceToStore: TextView = view.findViewById(R.id.distance_to_store)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.search_results_list_item, parent, false)
        val viewHolder = ViewHolder(view)
        // Requires parent.context to be an Activity, otherwise the cast throws ClassCastException.
        FontManager.getFont(TypefaceInterface.getRegularFontFile(), parent.context as Activity).let { typeface ->
            viewHolder.storeName.typeface = typeface
            viewHolder.storeAddress.typeface = typeface
            viewHolder.distanceToStore.typeface = typeface
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(dataSet[position]) {
            holder.storeName.text = store.name
            holder.storeAddress.text = store.fullAddress

            // Below 1000 or above 20000 the value is shown as a whole number, otherwise with one
            // decimal, and CEILING rounds up; e.g. 850 gives "850 m" and 25000 gives "25 km".
            val decimalFormat = if (distance > 20000 || distance < 1000) {
                DecimalFormat("#", DecimalFormatSymbols(Locale.getDefault()))
            } else {
                DecimalFormat("#.#", DecimalFormatSymbols(Locale.getDefault()))
            }
            decimalFormat.roundingMode = RoundingMode.CEILING

            val distanceValue = if (distance < 1000) distance else distance / 1000

            // Distances above 1000 km are left blank
            holder.distanceToStore.text = if (distance > 1000000) {
                ""
            } else {
                "${decimalFormat.format(distanceValue)} ${if (distance < 1000) "m" else "km"}"
            }

            if (lastAnimatedItemPosition < position) {
                animateItem(holder.itemView)
                lastAnimatedItemPosition = position
            }

            // The store is looked up in dataSet when the row is tapped, using the position
            // captured at bind time.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onStoreClickListener?.onStoreClick(dataSet[position].store)
                }
            })
        }
    }

    override fun getItemCount(): Int = dataSet.size

    private fun animateItem(v: View) {
        // Starts the row one full screen height below its place and decelerates it back over 700
        // ms.
        v.translationY = Util.getScreenHeight(v.context as Activity).toFloat()
        v.animate()
                .translationY(0F)
                .setInterpolator(DecelerateInterpolator(3f))
                .setDuration(700)
                .start()
    }

    interface OnStoreClickListener {
        fun onStoreClick(store: Store)
    }
}
