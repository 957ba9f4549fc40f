// Stand-in for the in-app billing library (BillingProcessor): there is no store here, so it answers
// unpaid. Nothing is purchased, and purchase() reports a billing error (billing unavailable) and
// never a purchase. Main code cannot change that.
// Test-only hook: BillingProcessor.purchasedForTests. Only test code may add product ids to it;
// those count as owned (isPurchased is true) and purchase() of them reports onProductPurchased.
package com.braderel.iab

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.VisibleForTesting

class BillingProcessor(context: Context, licenseKey: String?, private var handler: IBillingHandler?) {

    interface IBillingHandler {
        fun onProductPurchased(productId: String, details: TransactionDetails?)
        fun onPurchaseHistoryRestored()
        fun onBillingError(errorCode: Int, error: Throwable?)
        fun onBillingInitialized()
    }

    fun initialize() {
        handler?.onBillingInitialized()
    }

    /** The owned purchases are read straight from the store (the test hook), so there is nothing to load. */
    fun loadOwnedPurchasesFromGoogle(): Boolean = true

    fun isPurchased(productId: String): Boolean = productId in purchasedForTests

    fun purchase(activity: Activity, productId: String, developerPayload: String?, extraParams: Bundle?): Boolean {
        if (productId in purchasedForTests) {
            handler?.onProductPurchased(productId, TransactionDetails(productId))
            return true
        }
        handler?.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, IllegalStateException("Billing unavailable"))
        return false
    }

    /** No purchase screen is ever started, so no activity result belongs to this processor. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    fun release() {
        handler = null
    }

    companion object {
        const val BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3

        /** Test code only: product ids the store reports as owned. Empty in the app, so it stays unpaid. */
        @VisibleForTesting
        @JvmStatic
        val purchasedForTests: MutableSet<String> = HashSet()

        /** The stand-in is the billing service, so it is always there. */
        @JvmStatic
        fun isIabServiceAvailable(context: Context): Boolean = true
    }
}
