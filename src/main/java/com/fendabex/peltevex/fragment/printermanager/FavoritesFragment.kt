/*
 * Favorites tab of the printer manager: lists only the printers whose ids are stored as favorites
 * in the preferences. The list is rebuilt whenever the tab becomes visible, so favorites added in
 * another tab appear. Each row can remove its printer from the favorites. Tapping a row returns
 * that printer's id as the activity result and closes the activity.
 */
package com.fendabex.peltevex.fragment.printermanager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import com.peltevex.mobilegateway.connectivity.result.Printer
import com.fendabex.peltevex.R
import com.fendabex.peltevex.util.Statics
import org.slf4j.LoggerFactory

class FavoritesFragment : DefaultPrinterListViewFragment<Printer>() {

    internal val log = LoggerFactory.getLogger(javaClass)

    /**
     * Rebuilding the adapter re-reads the favorite ids from the preferences; viewLoaded keeps this
     * from running before onViewCreated.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser && viewLoaded) {
            listView?.adapter = newListViewAdapter()
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_printer_favorites, container, false)
    }

    override fun newListViewAdapter(): ArrayAdapter<Printer> {
        // displayData is evaluated once here, so the adapter holds a snapshot until it is refilled
        // or replaced.
        return object : ArrayAdapter<Printer>(activity, R.layout.listview_printer_favorite, displayData) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                // A new row is inflated on every call and convertView is not reused.
                val rowView = inflater.inflate(R.layout.listview_printer_favorite, parent, false)

                // get the data item for position
                val data = getItem(position) ?: return rowView
                // set the row label
                val rowLabel = rowView.findViewById<TextView>(R.id.favoriteRowLabel)
                rowLabel.text = data.name

                val removeButton = rowView.findViewById<Button>(R.id.removePrinterFavButton)
                removeButton.setOnClickListener {
                    log.debug("remove on click...")
                    // After the id is removed, the adapter is cleared and refilled from a freshly
                    // computed displayData, so the printer drops out. For example, favorites {A,
                    // B}, removing A leaves only B.
                    Statics.removeFavoritePrinterId(prefs, data.id)
                    (listView?.adapter as ArrayAdapter<*>).clear()
                    (listView?.adapter as ArrayAdapter<Printer>).addAll(displayData)
                    notifyDataSetChanged()
                }

                rowView.setOnClickListener {
                    log.debug("printer on click...")
                    val intent = Intent()
                    // The chosen printer's id is passed back to the caller with RESULT_OK under
                    // the key parameter_printerid.
                    intent.putExtra("parameter_printerid", data.id)
                    // Activity finished ok, return the data
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                }

                return rowView
            }
        }
    }

    override val displayData: List<Printer>
        get() {
            // Keeps printers whose id is among the favorites, skipping any printer already added,
            // in the order of printers rather than the order of the stored ids. For example,
            // printers [C, A, B] with favorites {A, C} give [C, A].
            val favPrinterIds = Statics.getFavoritePrinterIds(prefs)
            val displayData = ArrayList<Printer>()
            for (printer in printers) {
                if (favPrinterIds.contains(printer.id) && displayData.contains(printer).not()) {
                    displayData.add(printer)
                }
            }
            return displayData
        }

    override val listViewId: Int
        get() { return R.id.printerFavsList }

    companion object {
        /**
         * Creates an empty fragment; its printers arrive later through updateWithPrinters.
         */
        fun newInstance(): FavoritesFragment {
            return FavoritesFragment()
        }
    }
}
