/*
 * Shows the order number from the caller's orderId extra under the offers title.
 */
package com.norlafen.daniApp.activites.order.offers.show_offers

import android.os.Bundle
import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.TitleActivity
import kotlinx.android.synthetic.main.activity_title.*

// The drivers' offers on the order whose id is orderId.
class ShowAllOrderOffersActivity : TitleActivity(R.string.offers) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing orderId shows as 0.
        detailTxt.text = "${getString(R.string.orderNumber)} ${intent.getIntExtra("orderId", 0)}"
    }
}
