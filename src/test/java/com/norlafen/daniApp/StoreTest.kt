/*
 * Checks StoreActivity opened as a store row opens it: every call to controller() adds a new place
 * at 60.01, 60.0, turns it into PlaceResult with Gson, and passes it along with the store and user
 * coordinates. setUp signs out, so tests that order sign in themselves. The tests cover the shown
 * details and the hours toggle, the route drawn on a map from FakeMapHost, where the order button
 * leads for open, closed and unknown hours, and how a live and a destroyed store screen react to
 * CloseStoreActivity.
 */
package com.norlafen.daniApp

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.norlafen.daniApp.activites.store.StoreActivity
import com.norlafen.daniApp.activites.store.new_order.NewOrderActivity
import com.norlafen.daniApp.activites.user.auth.LoginActivity
import com.norlafen.daniApp.models.PlaceResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StoreTest {

    @Before
    fun setUp() {
        asInANewProcess()
        server()
        // Tests start signed out. orderingWhenOpenLoggedInOrOut relies on this for its first tap.
        signOut()
    }

    /** Opens a store's screen as a store row does. */
    private fun open(openNow: Boolean?, hours: List<String>? = listOf("Monday: 9 AM – 5 PM"), image: String = ""): StoreActivity =
        controller(openNow, hours, image).get()

    /**
     * Returns the controller rather than the activity, so a test can drive pause, stop and
     * destroy. The place is named after the current place count, for example Store 3 when three
     * places exist.
     */
    private fun controller(openNow: Boolean?, hours: List<String>? = listOf("Monday: 9 AM – 5 PM"), image: String = ""): org.robolectric.android.controller.ActivityController<StoreActivity> {
        val json = server().addPlace("Store ${server().places.size}", 60.01, 60.0, listOf("store"), openNow, hours, photos = 1)
        val place = Gson().fromJson(json, PlaceResult::class.java)
        val intent = Intent(context, StoreActivity::class.java)
            .putExtra("storeName", place.name).putExtra("storeAdd", place.vicinity).putExtra("storeImg", image)
            .putExtra("storeData", place).putExtra("storeLat", 60.01).putExtra("storeLng", 60.0)
            .putExtra("userLat", 60.0).putExtra("userLng", 60.0)
        return Robolectric.buildActivity(StoreActivity::class.java, intent).setup()
    }

    private fun text(activity: StoreActivity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun showsTheStoreAndTogglesItsHours() {
        val activity = open(true)
        assertTrue(text(activity, R.id.storeName).startsWith("Store"))
        assertTrue(text(activity, R.id.storeAdd).endsWith("street"))
        assertEquals(activity.getString(R.string.open), text(activity, R.id.openLbl))
        val hours = activity.findViewById<RecyclerView>(R.id.hoursRecyclerView)!!
        // The single hours line given by default yields one item in the hours list.
        waitUntil { hours.adapter?.itemCount == 1 }
        // Each tap on showTimesBtn flips the hours list between VISIBLE and GONE.
        activity.findViewById<View>(R.id.showTimesBtn)!!.performClick()
        assertEquals(View.VISIBLE, hours.visibility)
        activity.findViewById<View>(R.id.showTimesBtn)!!.performClick()
        assertEquals(View.GONE, hours.visibility)
        // Even with an empty image argument, storeImg ends up holding a RoundedBitmapDrawable.
        assertTrue(activity.findViewById<ImageView>(R.id.storeImg)!!.drawable is RoundedBitmapDrawable)
    }

    @Test
    fun aMapHandedInGetsTheRoute() {
        val activity = open(true)
        val host = FakeMapHost()
        // onMapReady is called by hand with FakeMapHost's map, and the route arrives later as a
        // polyline.
        activity.onMapReady(host.map())
        waitUntil { host.polylines.isNotEmpty() }
        // The store, then the stand-in's eleven route points from store to user.
        val points = host.polylines[0].points
        assertEquals(12, points.size)
        // The route's last point is the user's latitude of 60.0, within 1e-5.
        assertEquals(60.0, points.last().latitude, 1e-5)
    }

    @Test
    fun orderingWhenOpenLoggedInOrOut() {
        val activity = open(true)
        activity.findViewById<View>(R.id.orderBtn)!!.performClick()
        // While signed out, the order button opens LoginActivity. After signIn, the same tap opens
        // NewOrderActivity carrying the store's latitude of 60.01.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        signIn("966580000001")
        activity.findViewById<View>(R.id.orderBtn)!!.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(NewOrderActivity::class.java.name, intent.component!!.className)
        assertEquals(60.01, intent.getDoubleExtra("storeLat", 0.0), 0.0)
    }

    @Test
    fun closedOrUnknownHoursAskFirst() {
        signIn("966580000002")
        // Hours are null in both cases. openNow false asks with cancelOrderMsg, and an unknown
        // (null) openNow asks with storeClosedMsg.
        for ((openNow, message) in listOf(false to R.string.cancelOrderMsg, null to R.string.storeClosedMsg)) {
            val activity = open(openNow, null)
            activity.findViewById<View>(R.id.orderBtn)!!.performClick()
            // Nothing is started before the dialog is answered. Only its positive button leads on
            // to NewOrderActivity.
            assertNull(shadowOf(activity).nextStartedActivity)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(activity.getString(message), shadowOf(dialog).message.toString())
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals(NewOrderActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun aSentOrderClosesTheStoreAndOpensTheOrdersTab() {
        // MainActivity is built first, because the notification also has to switch it to the
        // orders tab.
        val main = Robolectric.buildActivity(com.norlafen.daniApp.activites.main.MainActivity::class.java).setup().get()
        val store = open(true)
        com.norlafen.daniApp.classes.NotificationCenter().postNotification(store,
            com.norlafen.daniApp.classes.NotificationType.CloseStoreActivity, null)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(store.isFinishing)
        assertTrue(main.myOrdersFragment!!.isVisible)
    }

    @Test
    fun leavingTheStoreScreenEndsItsWork() {
        val main = Robolectric.buildActivity(com.norlafen.daniApp.activites.main.MainActivity::class.java).setup().get()
        val store = controller(true)
        val host = FakeMapHost()
        store.get().onMapReady(host.map())
        // The store screen is fully destroyed after being handed the map, before any route or
        // notification is handled.
        store.pause().stop().destroy()
        com.norlafen.daniApp.classes.NotificationCenter().postNotification(main,
            com.norlafen.daniApp.classes.NotificationType.CloseStoreActivity, null)
        val end = System.currentTimeMillis() + 500
        // A fixed half-second wait lets any late route or notification work arrive. The destroyed
        // screen must add no polyline and must leave myOrdersFragment unset.
        waitUntil { System.currentTimeMillis() > end }
        assertTrue(host.polylines.isEmpty())
        assertNull(main.myOrdersFragment)
    }
}
