package pl.com.solrolia

import android.app.Activity

object SpecialFunctions {

    /**
     * The only licence is the pro in-app product: reloads the owned purchases from the store, so
     * that StaticFunctions.isPro() follows it.
     */
    fun checkLicense(activity: Activity) {
        MyApplication.getBillingProcessor().loadOwnedPurchasesFromGoogle()
    }
}
