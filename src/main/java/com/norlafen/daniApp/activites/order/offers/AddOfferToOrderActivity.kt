package com.norlafen.daniApp.activites.order.offers

import android.os.Bundle
import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.TitleActivity
import com.norlafen.daniApp.models.OrderData
import kotlinx.android.synthetic.main.activity_title.*

// A driver's offer to deliver the order handed over as orderData.
class AddOfferToOrderActivity : TitleActivity(R.string.readyToDeliver) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        detailTxt.text = (intent.getSerializableExtra("orderData") as OrderData).store_name
    }
}
