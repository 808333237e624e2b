/*
 * Backs a dropdown of strings that narrows as the user types and shows each occurrence of the
 * typed text in bold. The filter's background pass reads the copy made at construction. It keeps
 * the items whose lowercased, hyphen-free text contains the query, and it stores the query in a
 * shared field. The publish step swaps the shown list and notifies observers, then getView renders
 * each shown row through buildHighlight, so the bold follows whatever query the last filter pass
 * stored.
 */
package ru.zenvotia.autodialer.adapters

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import ru.zenvotia.autodialer.R
import ads.appodeal.Logger
import java.text.Normalizer
import java.util.Locale
import kotlin.math.min

class HighlightSearchAdapter(context: Context, objects: ArrayList<String?>) : BaseAdapter(),
    Filterable {
    /**
     * The list that getCount, getItem and getView read; at first it is the caller's own list, and
     * afterwards it is each filter result.
     */
    private var items: ArrayList<String?>?
    private var context: Context
    private var originalItems: ArrayList<String?>? = null
    /**
     * Created lazily by getFilter and then reused, so one filter instance serves every request.
     */
    private var itemFilter: ItemFilter? = null
    private val inflater: LayoutInflater
    /**
     * Written during filtering and read by getView; a null prefix leaves it as it was.
     */
    private var query = ""

    init {
        items = objects
        originalItems = ArrayList(objects)
        this.context = context
        val originalInflater = LayoutInflater.from(context)
        // Rows are inflated with R.style.AppTheme applied over the given context, so they take
        // that theme whatever context the caller passes.
        val themeContext: Context = ContextThemeWrapper(context, R.style.AppTheme)
        inflater = originalInflater.cloneInContext(themeContext)
    }

    override fun getItem(position: Int): String? {
        items?.let{
            return it[position]
        }
        return null
    }

    override fun getCount(): Int {
        // items is never set to null by this class: init assigns the caller's list, and
        // publishResults falls back to an empty list.
        return items!!.size
    }

    override fun getFilter(): Filter {
        if (itemFilter == null) {
            itemFilter = ItemFilter()
        }
        return itemFilter!!
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.dropdown_item, parent, false)
        }
        // A reused row gets the current item and query, not the ones it was built with.
        val textView: TextView = convertView!!.findViewById(R.id.text1)
        val text = getItem(position)
        val stringBuilt = buildHighlight(query, text!!, true)
        Logger.debug("SHT_ text=$stringBuilt")
        textView.setText(stringBuilt)
        return convertView!!
    }

    private inner class ItemFilter : Filter() {
        private val lock = Any()

        protected override fun performFiltering(prefix: CharSequence?): FilterResults {
            val results = FilterResults()

            if (prefix != null) {
                query = prefix.toString()
            }

            // originalItems holds the full list copied at construction and is the only source
            // filtering reads. `items` is replaced by every result, so a shorter query can widen
            // the list again.
            if (originalItems == null) {
                synchronized(lock) {
                    originalItems = ArrayList(
                        items
                    )
                }
            }

            // An empty or null prefix returns a fresh copy of the whole list, so clearing the
            // field restores every item.
            if (prefix == null || prefix.isEmpty()) {
                synchronized(lock) {
                    val allItems = ArrayList(originalItems)
                    Logger.debug("SHT_ 1 res=$allItems")
                    results.values = allItems
                    results.count = allItems.size
                }
            } else {
                // An item is kept when, lowercased with all its hyphens removed, it contains the
                // lowercased query anywhere: query "12" keeps "1-23", read as "123". The query
                // keeps its own hyphens.
                val prefixString = prefix.toString().lowercase(Locale.getDefault())
                val values = originalItems!!

                val newValues: ArrayList<String?> = ArrayList(values.size)
                for (i in values.indices) {
                    val value = values[i]
                    if (value?.replace(Regex("-"), "")?.lowercase(Locale.getDefault())?.contains(prefixString)!!) {
                        newValues.add(value)
                    }
                }
                Logger.debug("SHT_ 2 res=$newValues")
                results.values = newValues
                results.count = newValues.size
            }

            return results
        }

        protected override fun publishResults(prefix: CharSequence?, results: FilterResults) {
            items = if (results.values != null) {
                 results.values as ArrayList<String?>
            } else {
                ArrayList()
            }
            Logger.debug("SHT_ 3 res=$items")
            // A non-empty result redraws the list, while an empty one invalidates it, telling the
            // view the data set is no longer valid.
            if (results.count > 0) {
                   notifyDataSetChanged()
               } else {
                   notifyDataSetInvalidated()
               }
        }
    }

    companion object {
        @Suppress("DEPRECATION")
        private fun buildHighlight(query: String, text: String, isStartWith: Boolean): CharSequence {
            // Accents are stripped for matching only: "Ärzte" becomes "arzte", so query "ar" is
            // found at 0. With an empty query or no match, the text comes back unchanged.
            val clear = Normalizer.normalize(text, Normalizer.Form.NFD).replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "").lowercase(
                Locale.ROOT)
            val q = query.lowercase(Locale.ROOT)
            val firstIndex = clear.indexOf(q)
            if (q.isEmpty() || firstIndex < 0) return text
            val ss = SpannableString(text)
            // Each search restarts at the end of the last bold run, so matches never overlap:
            // "Anna-Anna" with query "an" bolds 0..2 and 5..7, then indexOf returns -1 and the
            // loop ends.
            var queryIndex = firstIndex
            while (queryIndex >= 0) {
                // Indices come from the accent-stripped copy but are applied to the original text,
                // and min keeps each span within the text's length. Hyphens are not removed here,
                // so an item kept only through its hyphen-free form shows no bold.
                val spanStart = min(queryIndex, text.length)
                val spanEnd = min(queryIndex + query.length, text.length)
                ss.setSpan(StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                queryIndex = clear.indexOf(q, spanEnd)
            }
            return ss
        }
    }
}
