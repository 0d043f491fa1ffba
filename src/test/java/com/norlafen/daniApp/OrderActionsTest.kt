/*
 * Exercises OrderChatActivity on an existing order, using OrderTestBase for the client, the
 * driver, order() and open(). Most checks read each outcome in two places: in server().orders,
 * through onServer(), and in the realtime database under orders, ordersRate or orderOffers.
 * Because both answer asynchronously, almost every step is followed by waitUntil. The driver's
 * steps depend on each tap acting on the status the screen holds in orderData, so the tests wait
 * for that field as well as for the server.
 */
package com.norlafen.daniApp

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.norlafen.daniApp.activites.order.bill.BillActivity
import com.norlafen.daniApp.activites.order.offers.show_offers.ShowAllOrderOffersActivity
import com.norlafen.daniApp.classes.NotificationCenter
import com.norlafen.daniApp.classes.NotificationType
import com.norlafen.daniApp.models.Bill
import com.norlafen.daniApp.models.OrderData
import com.norlafen.daniApp.utils.Constants
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** What the order screen does with an order: cancel, the driver's steps, rating, offers. */
@RunWith(RobolectricTestRunner::class)
class OrderActionsTest : OrderTestBase() {

    /**
     * The order is looked up again by id, so assertions see what the screen wrote to the server
     * rather than the JsonObject the test built.
     */
    private fun onServer(order: com.google.gson.JsonObject) = server().orders.first { it["id"] == order["id"] }

    /**
     * This reads the string stored at orders/<id>/status in the realtime database.
     */
    private fun realtimeStatus(order: com.google.gson.JsonObject) =
        read(FirebaseDatabase.getInstance().reference.child("orders").child(order["id"].asString).child("status"))

    /**
     * Opens an order in the given status, taps cancel and confirms with the dialog's positive
     * button. The screen finishes once cancelling is done.
     */
    private fun cancel(status: String): Pair<com.google.gson.JsonObject, Activity> {
        val order = order(status)
        val activity = open(order)
        activity.findViewById<View>(R.id.cancelOrderBtn)!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { activity.isFinishing }
        return order to activity
    }

    @Test
    fun cancellingClosesTheOrderWithItsCode() {
        val (pending, _) = cancel("pending")
        assertEquals("canceled", onServer(pending)["status_slug"].asString)
        // cancel_status depends on the status at the time of cancelling: 3 for a pending order,
        // and 1 for an accepted one.
        assertEquals(3, onServer(pending)["cancel_status"].asInt)
        assertEquals("canceled", realtimeStatus(pending))
        val (accepted, _) = cancel("accepted")
        assertEquals(1, onServer(accepted)["cancel_status"].asInt)
    }

    @Test
    fun theDriverMovesTheOrderToDeliveredThroughTheBill() {
        // The about data is loaded and awaited before the driver's steps start.
        Constants.getAboutData(context)
        waitUntil { Constants.aboutData != null }
        val order = order("accepted")
        // Signing in with the driver's phone puts the screen in the driver's mode. Gson's add
        // replaces the existing provider entry with the signed-in driver's data.
        driver = signIn(driver["phone"].asString, "driver")
        order.add("provider", driver.deepCopy())
        val activity = open(order)
        val action = activity.findViewById<View>(R.id.mandoobActionBtn)!!
        // From accepted, a tap on mandoobActionBtn moves the order to received on both the server
        // and the realtime database.
        action.performClick()
        waitUntil { onServer(order)["status_slug"].asString == "received" && realtimeStatus(order) == "received" }
        // The test also waits for the screen's own orderData, because the next tap acts on the
        // status held there.
        waitUntil { activity.orderData.status_slug == "received" }

        // From received, the same button opens BillActivity instead, and passes a delivery cost of
        // 12.0.
        action.performClick()
        val billIntent = shadowOf(activity).nextStartedActivity
        assertEquals(BillActivity::class.java.name, billIntent.component!!.className)
        assertEquals(12.0, billIntent.getDoubleExtra("deliveryCost", 0.0), 0.0)
        // The bill is filled as BillActivity would fill it, with goods at 100.0 and delivery at
        // 12.0, then handed back as the result.
        val billed = (billIntent.getSerializableExtra("orderData") as OrderData).apply { bill = Bill("", 100.0, 12.0) }
        shadowOf(activity).receiveResult(billIntent, Activity.RESULT_OK, Intent().putExtra("orderData", billed))
        waitUntil { onServer(order)["status_slug"].asString == "on_way" }
        // The invoice: goods 100 + delivery 12 + VAT, 15 % of 112.
        val invoice = activity.getString(R.string.issueInvoice, 100.0, 12.0, 16.8, 128.8)
        // The invoice appears as a chat message built from issueInvoice with 100.0, 12.0, 16.8 and
        // 128.8.
        waitUntil { activity.chatMessagesList.any { it.message == invoice } }

        // The local status is set to on_way by hand, so the next tap acts from on_way.
        activity.orderData.status_slug = "on_way"
        action.performClick()
        waitUntil { onServer(order)["status_slug"].asString == "arrived" }
        waitUntil { activity.orderData.status_slug == "arrived" }
        action.performClick()
        waitUntil { onServer(order)["status_slug"].asString == "delivered" }
        // Delivering creates an entry for the client under ordersRate.
        waitUntil { read(FirebaseDatabase.getInstance().reference.child("ordersRate").child(client["id"].asString)) != null }
    }

    @Test
    fun aDeliveredOrderIsRatedOnlyWithAStar() {
        val order = order("delivered")
        // With this rating entry in place, the delivered order's screen shows rateLayout.
        com.norlafen.daniApp.utils.RealTimeDataBase.createOrderRate(client["id"].asInt, order["id"].asInt)
        val activity = open(order)
        waitUntil { activity.findViewById<View>(R.id.rateLayout)!!.visibility == View.VISIBLE }
        activity.findViewById<EditText>(R.id.commentTxt)!!.setText("Fast")
        // Sending with a comment but no star picked must leave the server order without a rate.
        activity.findViewById<View>(R.id.button2)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(!onServer(order).has("rate"))
        // imgBtn4 picks four stars. Sending then stores rate 4 and the comment on the server and
        // under ordersRate.
        activity.findViewById<View>(R.id.imgBtn4)!!.performClick()
        activity.findViewById<View>(R.id.button2)!!.performClick()
        waitUntil { onServer(order).has("rate") }
        assertEquals(4, onServer(order)["rate"].asInt)
        assertEquals("Fast", onServer(order)["rate_comment"].asString)
        waitUntil { read(FirebaseDatabase.getInstance().reference.child("ordersRate").child(client["id"].asString)).toString().contains("rate=4") }
    }

    @Test
    fun aNewOfferOpensTheOffersScreenOnce() {
        val order = order("pending")
        val activity = open(order)
        // Constants.hasOffer is cleared so that the first posted offer counts as new.
        Constants.hasOffer = false
        val offer = """{"order":{"id":${order["id"]},"client":${client["id"]}},"salesMan":{"id":${driver["id"]}},"data":{"id":${order["id"]}}}"""
        // The same offer is posted twice, but only one ShowAllOrderOffersActivity start may
        // follow, which the null from the second nextStartedActivity shows.
        repeat(2) { NotificationCenter().postNotification(activity, NotificationType.newOffer, hashMapOf("offerArray" to offer)) }
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(ShowAllOrderOffersActivity::class.java.name, started.component!!.className)
        assertNull(shadowOf(activity.application).nextStartedActivity)
        // The offer is also recorded under orderOffers/<client>/<order>/<driver> with status
        // pending.
        val recorded = read(FirebaseDatabase.getInstance().reference.child("orderOffers").child(client["id"].asString)
            .child(order["id"].asString).child(driver["id"].asString))
        assertEquals("pending", (recorded as Map<*, *>)["status"])
    }

    @Test
    fun aPendingOfferHidesTheDriversReadyButtonOnResume() {
        val order = order("pending")
        driver = signIn(driver["phone"].asString, "driver")
        // The activity is built by hand rather than with open(), so the controller is kept for the
        // pause and resume below.
        val intent = Intent(context, com.norlafen.daniApp.activites.order.OrderChatActivity::class.java)
            .putExtra("orderData", com.google.gson.Gson().fromJson(order, OrderData::class.java))
        val controller = org.robolectric.Robolectric.buildActivity(com.norlafen.daniApp.activites.order.OrderChatActivity::class.java, intent).setup()
        val activity = controller.get()
        // The screen loads the order from the server once; let that answer arrive.
        val settled = System.currentTimeMillis() + 1000
        // This is a fixed one-second wait, because no view change marks the end of that load.
        waitUntil { System.currentTimeMillis() > settled }
        assertTrue(activity.findViewById<View>(R.id.readyToDeliverBtn)!!.visibility == View.VISIBLE)
        // A pending offer from this driver is written straight to the database before the screen
        // passes through pause and resume.
        FirebaseDatabase.getInstance().reference.child("orderOffers").child(client["id"].asString)
            .child(order["id"].asString).child(driver["id"].asString)
            .setValue(hashMapOf("orderid" to order["id"].asInt, "mandoobID" to driver["id"].asInt, "status" to "pending"))
        // After resuming, the screen hides linearLayoout and readyToDeliverBtn once it finds the
        // pending offer.
        controller.pause().resume()
        waitUntil { activity.findViewById<View>(R.id.linearLayoout)!!.visibility == View.GONE }
        assertTrue(activity.findViewById<View>(R.id.readyToDeliverBtn)!!.visibility == View.GONE)
    }

    @Test
    fun aClientCallsAndTracksTheDriver() {
        // An accepted order from order() carries the driver as provider, so callBtn dials the
        // driver's phone.
        val activity = open(order("accepted"))
        activity.findViewById<View>(R.id.callBtn)!!.performClick()
        assertEquals("tel:" + driver["phone"].asString, shadowOf(activity).nextStartedActivity.data.toString())
        activity.findViewById<View>(R.id.trackBtn)!!.performClick()
        // trackBtn starts TrackActivity.
        assertEquals(com.norlafen.daniApp.activites.order.track.TrackActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
