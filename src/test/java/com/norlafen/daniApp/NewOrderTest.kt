/*
 * Drives NewOrderActivity against the server returned by server(): setUp signs in a phone number
 * built from the current user count, and each test opens the screen with the extras a store or
 * services screen would send. The screen has two steps. next() fills the details and taps
 * orderBtn, which moves from the first step to the second, and a further tap on orderBtn sends the
 * order. Photo and coupon results are handed back with receiveResult. Because uploads and requests
 * answer asynchronously, the tests wait for the activity to finish, for the spinner to hide or for
 * the button to re-enable before they read the orders stored for this user.
 */
package com.norlafen.daniApp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.norlafen.daniApp.activites.store.new_order.NewOrderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NewOrderTest {

    /**
     * Both fields are set in setUp. userId is what placedOrders() filters on, so orders left on
     * the server by other tests do not count.
     */
    private lateinit var phone: String
    private var userId = 0

    @Before
    fun setUp() {
        server()
        // The suffix grows with the server's user count: with 5 users the number becomes
        // 966590010005.
        phone = "9665900" + (server().users.size + 10000)
        userId = signIn(phone)["id"].asInt
        asInANewProcess()
    }

    /** Opens the new order screen as the store screen does ([store] false: a services order). */
    private fun open(store: Boolean = true): NewOrderActivity {
        val intent = Intent(context, NewOrderActivity::class.java)
            .putExtra("storeName", "Bakery").putExtra("userLat", 24.7).putExtra("userLng", 46.6)
        // Only the store branch passes storeID, storeLat and storeLng. The services branch has no
        // pickup point, and anOrderWithoutAPickupPointIsNotSent relies on that.
        if (store) intent.putExtra("storeID", 7).putExtra("storeLat", 24.71).putExtra("storeLng", 46.61)
        else intent.putExtra("fromServices", true).putExtra("modal", "car")
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be found right away.
        return Robolectric.buildActivity(NewOrderActivity::class.java, intent).setup().get()
    }

    /**
     * On the first step this tap only moves to the second step, so the callers tap orderBtn again
     * to send.
     */
    private fun next(activity: NewOrderActivity, text: String) {
        activity.findViewById<EditText>(R.id.orderDetailsTxt)!!.setText(text)
        activity.findViewById<View>(R.id.orderBtn)!!.performClick()
    }

    /** Adds a small photo to the order as the system's picker hands it back. */
    private fun pickPhoto(activity: NewOrderActivity): File {
        // Tapping addPictureBtn starts the picker. The intent it started is then answered with
        // RESULT_OK and the file's Uri, as a picker would answer.
        activity.findViewById<View>(R.id.addPictureBtn)!!.performClick()
        // A real 2x2 PNG is written so that the uploaded bytes can be compared with it byte for
        // byte.
        val photo = File.createTempFile("photo", ".png")
        photo.outputStream().use { android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(photo)))
        return photo
    }

    /**
     * This keeps only orders whose user_id is the user signed in by setUp.
     */
    private fun placedOrders() = server().orders.filter { it["user_id"].asInt == userId }

    @Test
    fun placingAnOrderCreatesItOnTheServerAndInTheRealtimeDatabase() {
        val activity = open()
        next(activity, "Two loaves of bread")
        // After the first tap the second step must be showing.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.secondStepLayout)!!.visibility)
        activity.findViewById<View>(R.id.orderBtn)!!.performClick()
        // The screen finishes only once the order went through, so waiting for isFinishing waits
        // for the request.
        waitUntil { activity.isFinishing }
        val order = placedOrders().single()
        assertEquals("Two loaves of bread", order["order_note"].asString)
        assertEquals("Bakery", order["store_name"].asString)
        assertEquals(7, order["store_id"].asInt)
        // client_lat takes the store's latitude of 24.71, and delivering_lat takes the user's
        // latitude of 24.7, matching the extras passed in open().
        assertEquals(24.71, order["client_lat"].asDouble, 0.0)
        assertEquals(24.7, order["delivering_lat"].asDouble, 0.0)
        // status stays null until the one-shot listener fires, and waitUntil polls for that. A
        // cancelled read would leave it null.
        var status: Any? = null
        FirebaseDatabase.getInstance().reference.child("orders").child(order["id"].asString).child("status")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) { status = dataSnapshot.value }
                override fun onCancelled(error: DatabaseError) {}
            })
        waitUntil { status != null }
        assertEquals("pending", status)
    }

    @Test
    fun anEmptyTextIsRefused() {
        val activity = open()
        // The send button starts disabled while the details box is still empty.
        assertFalse(activity.findViewById<View>(R.id.orderBtn)!!.isEnabled)
        next(activity, "")
        // Empty details raise the insertYourOrderDetails toast, and the screen stays on its first
        // step.
        assertEquals(activity.getString(R.string.insertYourOrderDetails), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.firstStepLayout)!!.visibility)
    }

    @Test
    fun anOrderWithoutAPickupPointIsNotSent() {
        val activity = open(store = false)
        next(activity, "Move a sofa")
        activity.findViewById<View>(R.id.orderBtn)!!.performClick()
        // A services order that has no pickup point is stopped with the selectPickupLocation
        // toast.
        assertEquals(activity.getString(R.string.selectPickupLocation), ShadowToast.getTextOfLatestToast())
        // A store order whose store gave no location.
        val noLocation = Robolectric.buildActivity(NewOrderActivity::class.java, Intent(context, NewOrderActivity::class.java)
            .putExtra("storeName", "Bakery").putExtra("storeID", 7).putExtra("userLat", 24.7).putExtra("userLng", 46.6)).setup().get()
        next(noLocation, "Bread")
        noLocation.findViewById<View>(R.id.orderBtn)!!.performClick()
        // Neither of the two orders may reach the server.
        assertTrue(placedOrders().isEmpty())
    }

    @Test
    fun failuresLeaveTheOrderToBeSentAgain() {
        // The picked photo is gone before it is uploaded.
        val activity = open()
        next(activity, "As in the photo")
        // The photo file is deleted after it was picked, so its upload cannot read it.
        pickPhoto(activity).delete()
        activity.findViewById<View>(R.id.orderBtn)!!.performClick()
        // runScheduledJobs is called on every poll. The spinner turning GONE marks the end of the
        // failed attempt.
        waitUntil { runScheduledJobs(); activity.findViewById<View>(R.id.spin_kit3)!!.visibility == View.GONE }
        assertEquals(activity.getString(R.string.requestFailed), ShadowToast.getTextOfLatestToast())
        // A session that the server no longer knows: the order is refused.
        com.norlafen.daniApp.utils.MyPreferenceManager.getInstance(context)!!
            .putString(com.norlafen.daniApp.utils.Constants.userToken, "expired")
        // This screen is opened after the stored token was replaced, so its request goes out with
        // that token.
        val second = open()
        next(second, "Two loaves of bread")
        second.findViewById<View>(R.id.orderBtn)!!.performClick()
        // The button turning enabled again marks the end of the refused request. The spinner is
        // then hidden, the requestFailed toast shows, and no order is stored.
        waitUntil { second.findViewById<View>(R.id.orderBtn)!!.isEnabled }
        assertEquals(View.GONE, second.findViewById<View>(R.id.spin_kit3)!!.visibility)
        assertEquals(second.getString(R.string.requestFailed), ShadowToast.getTextOfLatestToast())
        assertTrue(placedOrders().isEmpty())
    }

    @Test
    fun aPhotoIsUploadedBeforeTheOrder() {
        val activity = open()
        next(activity, "As in the photo")
        val photo = pickPhoto(activity)
        activity.findViewById<View>(R.id.orderBtn)!!.performClick()
        waitUntil { runScheduledJobs(); activity.isFinishing }
        // The last path segment of the image URL is the key into server().media. The bytes stored
        // there must equal those of the picked file, which shows the photo was uploaded before the
        // order recorded its URL.
        val url = placedOrders().single()["image"].asString
        val id = url.substringAfterLast("/")
        assertTrue(server().media[id]!!.contentEquals(photo.readBytes()))
    }

    @Test
    fun aCheckedCouponGoesWithTheOrder() {
        // A coupon with code DANI10 and a discount of 10.0 is put on the server before the screen
        // opens.
        server().coupons.add(com.google.gson.JsonObject().apply { addProperty("id", 1); addProperty("code", "DANI10"); addProperty("discount", 10.0) })
        val activity = open()
        next(activity, "Coffee beans")
        activity.findViewById<View>(R.id.addCouponBtn)!!.performClick()
        val couponIntent = shadowOf(activity).nextStartedActivity
        // The coupon screen is built from the intent the order screen started, so it gets the
        // extras the order screen gave it.
        val coupon = Robolectric.buildActivity(com.norlafen.daniApp.activites.coupon.AddCouponActivity::class.java, couponIntent).setup().get()
        coupon.findViewById<EditText>(R.id.couponCodeTxt)!!.setText("DANI10")
        coupon.findViewById<View>(R.id.checkBtn)!!.performClick()
        waitUntil { coupon.isFinishing }
        // The coupon screen's result code and result intent are passed back to the order screen,
        // which fills couponData from them.
        shadowOf(activity).receiveResult(couponIntent, shadowOf(coupon).resultCode, shadowOf(coupon).resultIntent)
        assertEquals(10.0, activity.couponData!!.discount, 0.0)
        activity.findViewById<View>(R.id.orderBtn)!!.performClick()
        waitUntil { activity.isFinishing }
        assertEquals("DANI10", placedOrders().single()["coupon_code"].asString)
    }
}
