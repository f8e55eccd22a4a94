/*
 * Base fragment that keeps a list of printers and shows them in a ListView through an adapter
 * built by its subclasses. The list and preferences are picked up in onViewCreated. After that,
 * viewLoaded becomes true. Later calls to updateWithPrinters store the new list, run the
 * calculateDisplayData hook and swap in a fresh adapter. Subclasses supply the list id, the
 * adapter and the displayData they want shown.
 */
package com.fendabex.peltevex.fragment.printermanager

import android.app.Fragment
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import com.peltevex.mobilegateway.connectivity.result.Printer
import com.fendabex.peltevex.util.Statics
import org.slf4j.LoggerFactory
import java.util.ArrayList

abstract class DefaultPrinterListViewFragment<T> : Fragment() {

    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Starts empty, so an adapter built before any update shows no rows.
     */
    protected var printers: List<Printer> = ArrayList<Printer>()
    protected var listView: ListView? = null
    protected abstract val listViewId: Int
    protected var prefs: SharedPreferences? = null
    /**
     * Set only at the end of onViewCreated. Subclasses check it before rebuilding the adapter.
     */
    protected var viewLoaded: Boolean = false

    /**
     * Rows handed to each new adapter. Subclasses derive them from printers and may filter or
     * reorder them.
     */
    abstract val displayData: List<T>

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prefs = Statics.getPrefs(activity)
        // The view must not be null here; listViewId has to name a ListView in the subclass's
        // layout, or the cast fails.
        listView = view!!.findViewById<View>(listViewId) as ListView
        listView?.adapter = newListViewAdapter()
        viewLoaded = true
    }

    /**
     * If this runs before onViewCreated, listView is still null, so only the printers are stored;
     * onViewCreated then builds the adapter from them.
     */
    open fun updateWithPrinters(printers: List<Printer>) {
        log.debug("updating with ${printers.size} printers")
        this.printers = printers
        calculateDisplayData()
        listView?.adapter = newListViewAdapter()
    }

    /**
     * Default does nothing; subclasses may override it to prepare data before the adapter is
     * rebuilt.
     */
    protected open fun calculateDisplayData() {

    }

    protected abstract fun newListViewAdapter(): ArrayAdapter<T>
}
