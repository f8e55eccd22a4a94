/*
 * Lists every printer of one group and lets the user mark printers as favorites or pick one. The
 * group name is given at construction and shown in the section label above the list. Each row's
 * favorite button is hidden once that printer's id is stored as a favorite. Tapping a row returns
 * the printer id as the activity result and closes the activity. The printers come from the base
 * class unfiltered.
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

/**
 * groupName is used only for the section label text.
 */
class GroupPrintersFragment(public val groupName: String) : DefaultPrinterListViewFragment<Printer>() {

    internal val log = LoggerFactory.getLogger(javaClass)

    /**
     * The Fragment framework creates fragments through a public no-argument constructor; this one
     * leaves groupName as an empty string.
     */
    constructor() : this("") {
        log.debug("Secondary constructor init.")
    }

    /**
     * Rebuilding the adapter when the tab is shown re-checks the favorites. Buttons for printers
     * removed in the favorites tab become visible again.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser && viewLoaded) {
            listView?.adapter = newListViewAdapter()
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_printer_groups, container, false);
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout must contain a TextView with id section_label, or this cast fails.
        val textView = view?.findViewById<TextView>(R.id.section_label) as TextView
        textView.text = activity.getString(R.string.misc_printers_of_group) + " " + groupName
    }

    override fun newListViewAdapter(): ArrayAdapter<Printer> {

        return object : ArrayAdapter<Printer>(activity, R.layout.listview_printer_printer, displayData) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                val rowView = inflater.inflate(R.layout.listview_printer_printer, parent, false)

                // get the data item for position
                val data = getItem(position) ?: return rowView
                // set the row label
                val rowLabel = rowView.findViewById<TextView>(R.id.printerRowLabel)
                rowLabel.text = data.name

                val buttonSetFav = rowView.findViewById<Button>(R.id.setFavButton)
                // INVISIBLE rather than GONE keeps the button's space, so row layouts stay aligned
                // whether or not the printer is a favorite.
                buttonSetFav.visibility = if (isFavorite(data.id)) View.INVISIBLE else View.VISIBLE
                buttonSetFav.setOnClickListener {
                    log.debug("fav on click")
                    // notifyDataSetChanged makes getView run again for the shown rows; isFavorite
                    // then reads the updated preferences and hides this button.
                    Statics.addFavoritePrinterId(prefs, data.id)
                    notifyDataSetChanged()
                }

                rowView.setOnClickListener {
                    log.debug("printer on click...")
                    val intent = Intent()
                    intent.putExtra("parameter_printerid", data.id)
                    // Activity finished ok, return the data
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                }

                return rowView
            }
        }
    }

    /**
     * Returns printers as they are, with no filtering, and logs them.
     */
    override val displayData: List<Printer>
        get() {
            log.debug("Displaying the following printers:")
            log.debug("Printers: {}", printers.joinToString("; "))
            return printers
        }

    /**
     * Reads the favorite ids from the preferences on every call, once per row rendered.
     */
    internal fun isFavorite(printerId : String) : Boolean {
        return Statics.getFavoritePrinterIds(prefs).contains(printerId)
    }

    override val listViewId: Int
        get() { return R.id.printerGroupsList }

    companion object {
        /**
         * Creates the fragment for the given group; its printers arrive later through
         * updateWithPrinters.
         */
        fun newInstance(groupName: String) : GroupPrintersFragment {
            return GroupPrintersFragment(groupName)
        }
    }
}
