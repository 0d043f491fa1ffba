/*
 * Shows the store name of the order passed in, under the track title.
 */
package com.norlafen.daniApp.activites.order.track

import android.os.Bundle
import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.TitleActivity
import com.norlafen.daniApp.models.OrderData
import kotlinx.android.synthetic.main.activity_title.*

// Tracking of the order handed over as orderData.
class TrackActivity : TitleActivity(R.string.track) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if orderData is missing or is not an OrderData.
        detailTxt.text = (intent.getSerializableExtra("orderData") as OrderData).store_name
    }
}
