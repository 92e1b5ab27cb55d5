/*
 * Lists event names with their descriptions in two columns and lets Pro users copy an event name
 * by tapping it. onCreateView shows a mask when the app is not Pro and builds two SparseIntArray
 * maps from name string ids to description string ids. It passes each map to drawEvents, which
 * inflates one row per entry. It also wires the buy button to open BuyProDialog.
 */
package pl.com.solrolia.fragments.about

import android.app.Fragment
import android.content.ClipData
import android.content.Context
import android.os.Bundle
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import pl.com.solrolia.R
import pl.com.solrolia.StaticFunctions
import pl.com.solrolia.dialogs.BuyProDialog

/**
 * Fragment with event description. Shows button to buy SolroLiaPro if user use free version
 */
class AboutEventsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_about_events, container, false)
        if (!StaticFunctions.isPro()) {
            view.findViewById<LinearLayout>(R.id.maskLayout).visibility = View.VISIBLE
        }

        // SparseIntArray keeps its keys sorted in ascending order, so rows appear in the order of
        // the resource id values, not in the order of these put calls.
        val firstColumnMap = SparseIntArray()
        firstColumnMap.put(R.string.event1, R.string.event1_description)
        firstColumnMap.put(R.string.event2, R.string.event2_description)
        firstColumnMap.put(R.string.event8, R.string.event8_description)
        firstColumnMap.put(R.string.event9, R.string.event9_description)

        val secondColumnMap = SparseIntArray()
        secondColumnMap.put(R.string.event3, R.string.event3_description)
        secondColumnMap.put(R.string.event4, R.string.event4_description)
        secondColumnMap.put(R.string.event5, R.string.event5_description)
        secondColumnMap.put(R.string.event6, R.string.event6_description)
        secondColumnMap.put(R.string.event7, R.string.event7_description)


        val firstColumn = view.findViewById<LinearLayout>(R.id.firstLinearLayout)
        val secondColumn = view.findViewById<LinearLayout>(R.id.secondLinearLayout)

        drawEvents(inflater, firstColumnMap, firstColumn)
        drawEvents(inflater, secondColumnMap, secondColumn)

        view.findViewById<Button>(R.id.buyButton).setOnClickListener { v: View? ->
            val dialog = BuyProDialog(activity)
            // The width is set to MATCH_PARENT after the dialog is built and before show, so the
            // dialog spans the screen width.
            dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.show()
        }

        return view
    }

    /**
     * Walks the map by index, reading the key with keyAt and its value with get, and adds one
     * inflated row per entry to rootView.
     */
    private fun drawEvents(inflater: LayoutInflater, eventsMap: SparseIntArray, rootView: LinearLayout) {
        for (id in 0 until eventsMap.size()) {
            val key = eventsMap.keyAt(id)
            val value = eventsMap.get(key)
            // With a null parent, the layout_ attributes on the row's root are ignored until
            // addView gives the row default LinearLayout params.
            val row = inflater.inflate(R.layout.row_event, null)
            val eventName = row.findViewById<TextView>(R.id.eventName)
            val eventDesc = row.findViewById<TextView>(R.id.eventDescription)
            val line = row.findViewById<View>(R.id.line)
            eventName.setText(key)
            eventDesc.setText(value)
            if (StaticFunctions.isPro()) {
                row.setOnClickListener {
                    // The copied text is the event name for the key, not its description.
                    val data = getString(key)
                    // Below Honeycomb, only the older text-based clipboard is available, so the
                    // string is set on it directly instead of as ClipData.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as android.text.ClipboardManager
                        clipboard.text = data
                    } else {
                        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                        val clip = ClipData.newPlainText("label", data)
                        clipboard.primaryClip = clip
                    }
                    Toast.makeText(activity, getString(R.string.copied) + ": " + data, Toast.LENGTH_LONG).show()
                }
            }

            // Only the last row hides its divider line; for the first map with four entries, that
            // is index 3.
            if (id == eventsMap.size() - 1) {
                line.visibility = View.GONE
            }
            rootView.addView(row)
        }
    }
}
