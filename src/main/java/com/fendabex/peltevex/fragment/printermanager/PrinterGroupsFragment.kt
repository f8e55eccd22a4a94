/*
 * Groups printers by their group name and shows one list row per group. Tapping a row swaps this
 * fragment out for a GroupPrintersFragment holding that group's printers. calculateDisplayData
 * rebuilds the group-to-printers map from the inherited printers list, displayData turns the map's
 * keys into the row list, and newListViewAdapter builds rows from that list. The adapter keeps the
 * copy of the keys taken when it was built, so a later recalculation changes the map the click
 * handler reads but not the rows already shown.
 */
package com.fendabex.peltevex.fragment.printermanager

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.peltevex.mobilegateway.connectivity.result.Printer
import com.fendabex.peltevex.R
import com.fendabex.peltevex.activity.PrinterManagerActivity
import org.slf4j.LoggerFactory

class PrinterGroupsFragment : DefaultPrinterListViewFragment<String>() {
    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Maps each group name to its printers; calculateDisplayData replaces it whole rather than
     * editing it.
     */
    private var groupsAndPrinters: Map<String, List<Printer>> = HashMap()

    override val listViewId: Int
        get() = R.id.printerGroupsList

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_printer_groups, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tv = view!!.findViewById<TextView>(R.id.section_label)
        tv.text = activity.getString(R.string.misc_printer_groups)
    }

    override fun newListViewAdapter(): ArrayAdapter<String> {
        return object: ArrayAdapter<String>(this.activity, R.layout.listview_printer_group, this.displayData) {
            override fun getView(position:Int, convertView:View?, parent:ViewGroup): View {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val rowView = inflater.inflate(R.layout.listview_printer_group, parent, false)

                // A null item yields a bare row with no label and no click handler.
                val group: String = getItem(position) ?: return rowView
                val rowLabel = rowView.findViewById<TextView>(R.id.groupRowLabel)
                rowLabel.text = group

                rowView.setOnClickListener {
                    log.debug("pull up new fragment")
                    // Removes this fragment before the pager adapter is given the replacement and
                    // told to refresh.
                    fragmentManager.beginTransaction().remove(this@PrinterGroupsFragment).commit()
                    val newFrag = GroupPrintersFragment.newInstance(group)
                    // Throws when the tapped name is not in the current map, for example if the
                    // map was rebuilt without that group after the rows were made.
                    val printers = groupsAndPrinters[group] ?: throw IllegalStateException("No group.")
                    newFrag.updateWithPrinters(printers)
                    (activity as PrinterManagerActivity).mSectionsPagerAdapter.setPrinterGroupsFragment(newFrag)
                    (activity as PrinterManagerActivity).mSectionsPagerAdapter.notifyDataSetChanged()
                }

                return rowView
            }
        }
    }


    override val displayData: List<String> get() {
        log.debug("Displaying the following groups and printers:")
        for(group in this.groupsAndPrinters.entries){
            log.debug("Group: {}", group.key)
            log.debug("Printers: {}", group.value.joinToString("; "))
        }
        // Keys of a HashMap come out in hash order, not sorted or in insertion order.
        return groupsAndPrinters.keys.toList()
    }

    override fun calculateDisplayData() {
        val groupsAndPrinters = HashMap<String, List<Printer>>()
        for(printer in printers){
            // Printers with an empty group name go under the localized default label; for printers
            // in "" and "A", the keys are that label and "A".
            val group = if(printer.group.isEmpty())
                activity.getString(R.string.misc_default)
            else
                printer.group

            if(!groupsAndPrinters.containsKey(group)){
                groupsAndPrinters[group] = ArrayList()
            }
            // Appends by building a new list each time, so each value ends up as a fresh read-only
            // list.
            groupsAndPrinters[group] = groupsAndPrinters[group]!! + printer
        }
        this.groupsAndPrinters = groupsAndPrinters
    }

    companion object {
        fun newInstance(): PrinterGroupsFragment {
            return PrinterGroupsFragment()
        }
    }
}
