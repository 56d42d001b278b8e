/*
 * Feeds a dropdown with catalog entries, filtering by passing the typed text to ZoneCatalog.search
 * and swapping the adapter's items for the matches. The filter computes the matches,
 * publishResults hands them to replace, and one notify follows. The list starts from search("").
 */
package com.mk.skyalarms

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView

/**
 * Dropdown adapter that filters client-side against [ZoneCatalog].
 */
class ZoneAdapter(context: Context) :
    ArrayAdapter<ZoneCatalog.Entry>(context, R.layout.item_zone_dropdown, mutableListOf()) {

    private val inflater = LayoutInflater.from(context)
    private var rows: List<ZoneCatalog.Entry> = ZoneCatalog.search("")

    /**
     * Runs after rows is set, because properties and init blocks run in declaration order.
     */
    init { replace(rows) }

    private val filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val matches = ZoneCatalog.search(constraint?.toString().orEmpty())
            return FilterResults().apply { values = matches; count = matches.size }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // A missing or wrongly typed result empties the list instead of throwing.
            replace(results.values as? List<ZoneCatalog.Entry> ?: emptyList())
            notifyDataSetChanged()
        }

        override fun convertResultToString(resultValue: Any?): CharSequence =
            (resultValue as? ZoneCatalog.Entry)?.label.orEmpty()
    }

    private fun replace(list: List<ZoneCatalog.Entry>) {
        rows = list
        // Muting change notices stops clear and addAll from each refreshing the view, so callers
        // notify once afterwards.
        setNotifyOnChange(false)
        clear()
        addAll(list)
        setNotifyOnChange(true)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled row when one is given, and the cast below needs the layout's root to
        // be a TextView.
        val v = convertView ?: inflater.inflate(R.layout.item_zone_dropdown, parent, false)
        (v as TextView).text = getItem(position)?.label.orEmpty()
        return v
    }

    override fun getFilter(): Filter = filter
}
