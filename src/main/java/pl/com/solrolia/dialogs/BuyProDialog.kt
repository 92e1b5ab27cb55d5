package pl.com.solrolia.dialogs

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.Window
import android.widget.Toast

import pl.com.solrolia.MyApplication
import pl.com.solrolia.R

/**
 * Says what pro unlocks and asks the store for it. Results come back through BillingHandler.
 */
class BuyProDialog(activity: Activity) : Dialog(activity) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_buy_pro)
        findViewById<View>(R.id.buyButton).setOnClickListener {
            // The product StaticFunctions.isPro() asks about; false means no store is bound.
            if (!MyApplication.getBillingProcessor().purchase(activity, "solrolia_pro")) {
                Toast.makeText(activity, R.string.purchase_error, Toast.LENGTH_LONG).show()
            }
            dismiss()
        }
        findViewById<View>(R.id.closeBtn).setOnClickListener { dismiss() }
    }
}
