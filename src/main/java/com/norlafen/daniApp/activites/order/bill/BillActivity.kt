/*
 * Receives the order and the delivery cost from the caller and shows the cost. On issueBtn it
 * attaches a Bill built from the typed total and that cost, then returns the changed order with
 * RESULT_OK.
 */
package com.norlafen.daniApp.activites.order.bill

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.BaseActivity
import com.norlafen.daniApp.models.Bill
import com.norlafen.daniApp.models.OrderData
import kotlinx.android.synthetic.main.activity_bill.*

// The driver writes the goods' total; the order goes back with its bill (delivery cost: the offer's).
class BillActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bill)
        // The cast throws if the caller did not put orderData.
        val orderData = intent.getSerializableExtra("orderData") as OrderData
        // A missing deliveryCost reads as 0.0.
        val deliveryCost = intent.getDoubleExtra("deliveryCost", 0.0)
        deliveryCostTxt.text = deliveryCost.toString()
        issueBtn.setOnClickListener {
            // A total that does not parse makes the tap do nothing; "12,5" and an empty field are
            // rejected, while "12.5" becomes 12.5.
            val total = totalTxt.text.toString().toDoubleOrNull() ?: return@setOnClickListener
            orderData.bill = Bill("", total, deliveryCost)
            setResult(Activity.RESULT_OK, Intent().putExtra("orderData", orderData))
            finish()
        }
    }
}
