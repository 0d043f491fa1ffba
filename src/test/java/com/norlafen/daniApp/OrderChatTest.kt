/*
 * OrderTestBase sets up a driver on the server and a signed-in client before every test. It
 * creates orders in any status, opens them in OrderChatActivity the way the orders tab does, and
 * reads views and realtime-database values. order() writes the status both to the server and to
 * the realtime database, so the screen finds the same status in each. read() turns a one-shot
 * database listener into a blocking call by polling with waitUntil. OrderChatTest uses these
 * helpers, pushing chat messages straight into the database and waiting for the chat list's item
 * count to follow.
 */
package com.norlafen.daniApp

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.norlafen.daniApp.activites.main.MainActivity
import com.norlafen.daniApp.activites.order.OrderChatActivity
import com.norlafen.daniApp.models.OrderData
import com.norlafen.daniApp.utils.RealTimeDataBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A signed-in client, a driver, and their orders on the server, opened as the orders tab does. */
abstract class OrderTestBase {

    /**
     * Both are replaced in every setUp, and a test may reassign driver after signing in with the
     * driver's phone.
     */
    lateinit var client: JsonObject
    lateinit var driver: JsonObject

    @Before
    fun setUp() {
        asInANewProcess()
        server()
        // n keeps phone numbers apart between tests: with 4 users, the driver's number ends in
        // 20004 and the client's in 30004.
        val n = server().users.size
        // The driver is only added as a server user. Only the client is signed in here.
        driver = server().addUser("Driver $n", "9665" + (n + 20000), "driver$n@example.com", "driver")
        client = signIn("9665" + (n + 30000))
    }

    /**
     * withDriver defaults to true for every status except pending, so only pending orders come
     * without provider and request.
     */
    fun order(status: String, withDriver: Boolean = status != "pending"): JsonObject {
        val order = server().addOrder(client, mapOf("order_note" to "Milk and bread", "store_name" to "Dairy",
            "client_lat" to "24.7", "client_lng" to "46.6", "delivering_lat" to "24.71", "delivering_lng" to "46.61"))
        server().setStatus(order, status)
        if (withDriver) {
            // provider and a request priced at 12.0 are added after addOrder. They reach the
            // screen through the OrderData that open() builds from this object.
            order.add("provider", driver.deepCopy())
            order.add("request", JsonObject().apply { addProperty("id", 3); addProperty("price", 12.0) })
        }
        // The status is also written to the realtime database, which the screen follows live.
        RealTimeDataBase.updateOrderStatus(order["id"].asInt, status)
        return order
    }

    fun open(order: JsonObject): OrderChatActivity {
        val intent = Intent(context, OrderChatActivity::class.java)
            .putExtra("orderData", Gson().fromJson(order, OrderData::class.java))
        return Robolectric.buildActivity(OrderChatActivity::class.java, intent).setup().get()
    }

    fun shown(activity: OrderChatActivity, id: Int) = activity.findViewById<View>(id)!!.visibility == View.VISIBLE
    fun text(activity: OrderChatActivity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    /**
     * This gives 0 while the list has no adapter yet.
     */
    fun chatSize(activity: OrderChatActivity) = activity.findViewById<RecyclerView>(R.id.chatRecyclerView)!!.adapter?.itemCount ?: 0

    /**
     * Chat messages live under chat/<client id>/<order id>/msgs.
     */
    fun chatPath(order: JsonObject) = FirebaseDatabase.getInstance().reference.child("chat")
        .child(client["id"].asString).child(order["id"].asString).child("msgs")

    fun read(ref: com.google.firebase.database.DatabaseReference): Any? {
        // value starts as Unit rather than null, so an empty path, which yields a null snapshot
        // value, still ends the wait and is returned as null.
        var value: Any? = Unit
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) { value = dataSnapshot.value }
            // A cancelled read leaves value at Unit, so waitUntil keeps polling.
            override fun onCancelled(error: DatabaseError) {}
        })
        waitUntil { value != Unit }
        return value
    }
}

/** Orders and their chat, as the orders tab opens them. */
@RunWith(RobolectricTestRunner::class)
class OrderChatTest : OrderTestBase() {

    @Test
    fun theOrdersTabOpensAPendingOrder() {
        order("pending")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the orders tab creates myOrdersFragment. list is a lambda because the fragment
        // and its view appear only later.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation)!!.selectedItemId = R.id.action_orders
        val list = { main.myOrdersFragment?.view?.findViewById<RecyclerView>(R.id.ordersRecyclerView) }
        waitUntil { list()?.adapter?.itemCount == 1 }
        // The list has to be measured and laid out before findViewHolderForAdapterPosition can
        // return row 0.
        list()!!.measure(0, 0); list()!!.layout(0, 0, 1000, 1000)
        list()!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The row tap starts OrderChatActivity, and the intent it used is built into a new
        // activity.
        val intent = shadowOf(main).nextStartedActivity
        val activity = Robolectric.buildActivity(OrderChatActivity::class.java, intent).setup().get()
        // A pending order shows pendingLayout and hides chatLayout.
        assertTrue(shown(activity, R.id.pendingLayout))
        assertTrue(!shown(activity, R.id.chatLayout))
        assertEquals("Dairy", text(activity, R.id.storeName_))
        assertEquals(activity.getString(R.string.pending), text(activity, R.id.orderStatus_))
        // The order's note opens the chat as its first, internal message.
        assertEquals(1, activity.chatMessagesList.size)
    }

    @Test
    fun anAcceptedOrderShowsTheDriverAndFollowsItsStatusLive() {
        val order = order("accepted")
        val activity = open(order)
        waitUntil { shown(activity, R.id.chatLayout) }
        assertTrue(shown(activity, R.id.toolbar_))
        assertTrue(shown(activity, R.id.cancelOrderBtn_))
        assertEquals(driver["name"].asString, text(activity, R.id.textView16))
        // textView18 shows the request price of 12.0 followed by the sar string.
        assertEquals("12.0 ${activity.getString(R.string.sar)}", text(activity, R.id.textView18))
        // The server moves the order on and writes its new status to the realtime database.
        server().setStatus(order, "on_way")
        RealTimeDataBase.updateOrderStatus(order["id"].asInt, "on_way")
        // The status label changes through the realtime-database update alone, with no new screen.
        waitUntil { text(activity, R.id.orderStatus) == activity.getString(R.string.on_way) }
        // Once the order is on_way, the client's cancel button is hidden.
        assertTrue(!shown(activity, R.id.cancelOrderBtn_))
    }

    @Test
    fun aDriverSeesTheDriverToolbar() {
        val order = order("accepted")
        // Signed in as the driver, the screen shows mandoobToolbar_, and textView16 names the
        // client instead of the driver.
        signIn(driver["phone"].asString, "driver").also { driver = it }
        order.add("provider", driver.deepCopy())
        val activity = open(order)
        waitUntil { shown(activity, R.id.mandoobToolbar_) }
        assertEquals(client["name"].asString, text(activity, R.id.textView16))
    }

    @Test
    fun messagesArriveAndAreSent() {
        val order = order("accepted")
        val activity = open(order)
        // A message pushed straight into the chat path reaches the screen through its database
        // listener.
        chatPath(order).push().setValue(hashMapOf("msg" to "Hello", "sender" to driver["id"].asInt,
            "to" to client["id"].asInt, "created" to "2026-12-16 10:00:00"))
        waitUntil { chatSize(activity) == 1 }
        assertEquals("Hello", activity.chatMessagesList[0].message)

        // Tapping send with an empty box writes nothing, so the path still holds one message.
        activity.findViewById<View>(R.id.sendBtn)!!.performClick()
        assertEquals(1, (read(chatPath(order)) as Map<*, *>).size)

        activity.findViewById<EditText>(R.id.msgTxt)!!.setText("On my way?")
        activity.findViewById<View>(R.id.sendBtn)!!.performClick()
        // Sending clears the box. The sent message comes back as the second item, with id 2.
        assertEquals("", text(activity, R.id.msgTxt))
        waitUntil { chatSize(activity) == 2 }
        assertEquals("On my way?", activity.chatMessagesList[1].message)
        assertEquals(2, activity.chatMessagesList[1].id)
        // The message is also sent to the server, whose order then has messages.
        waitUntil { server().orders.first { it["id"] == order["id"] }.has("messages") }
    }

    @Test
    fun theDriversGreetingIsShownInTheAppsLanguage() {
        val order = order("accepted")
        val activity = open(order)
        val name = driver["name"].asString
        // The driver's greeting, sent in Arabic with the driver's name, is shown in the row as
        // welcomeMsg filled in with that name.
        chatPath(order).push().setValue(hashMapOf("msg" to "اهلا! معك $name من داني. يسعدني اخدمك اليوم ، ارجو منك تاكد الطلب",
            "sender" to driver["id"].asInt, "to" to client["id"].asInt, "created" to "2026-12-16 10:00:00"))
        waitUntil { chatSize(activity) == 1 }
        val list = activity.findViewById<RecyclerView>(R.id.chatRecyclerView)!!
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(activity.getString(R.string.welcomeMsg, name), row.findViewById<TextView>(R.id.otherMsgTxt)!!.text.toString())
    }

    @Test
    fun aClosedChatNoLongerAnswersACloseRequest() {
        val intent = Intent(context, OrderChatActivity::class.java)
            .putExtra("orderData", Gson().fromJson(order("accepted"), OrderData::class.java))
        val controller = Robolectric.buildActivity(OrderChatActivity::class.java, intent).setup()
        // The screen is fully destroyed before the close notification is posted. Posting it
        // afterwards has to pass without error, and the activity stays destroyed.
        controller.pause().stop().destroy()
        com.norlafen.daniApp.classes.NotificationCenter().postNotification(context,
            com.norlafen.daniApp.classes.NotificationType.closeChatActivity, null)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(controller.get().isDestroyed)
    }

    @Test
    fun aRepeatedMessageIsShownOnce() {
        val order = order("accepted")
        val activity = open(order)
        // Two pushes with the same fields get different keys, but the list must still show one
        // message.
        repeat(2) {
            chatPath(order).push().setValue(hashMapOf("msg" to "Twice", "sender" to client["id"].asInt,
                "to" to driver["id"].asInt, "created" to "2026-12-16 10:00:00"))
        }
        waitUntil { chatSize(activity) == 1 }
        // An extra idle lets any late second add run before the final count.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, activity.chatMessagesList.size)
    }

    @Test
    fun aPickedImageIsStoredAndSent() {
        val order = order("accepted")
        val activity = open(order)
        activity.findViewById<View>(R.id.selectImgBtn)!!.performClick()
        val pick = shadowOf(activity).nextStartedActivity
        val photo = java.io.File.createTempFile("chat", ".png")
        photo.outputStream().use { android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        // The pick is answered with a 2x2 PNG. The message's image Uri must point to a file with
        // the same bytes.
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(photo)))
        waitUntil { activity.chatMessagesList.any { it.image != null } }
        val url = android.net.Uri.parse(activity.chatMessagesList.first { it.image != null }.image)
        assertTrue(java.io.File(url.path!!).readBytes().contentEquals(photo.readBytes()))
    }

    @Test
    fun aDriversLocationEntryOpensNavigation() {
        val order = order("pending")
        // Signed in as the driver. The pending order has no provider, and the driver variable
        // keeps its setUp value.
        signIn(driver["phone"].asString, "driver")
        // A maps package is registered with the package manager before the screen opens.
        shadowOf(context.packageManager).installPackage(android.content.pm.PackageInfo().apply {
            packageName = "com.google.android.apps.maps"
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.google.android.apps.maps" }
        })
        val activity = open(order)
        val list = activity.findViewById<RecyclerView>(R.id.chatRecyclerView)!!
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // The order note, then the pickup ("Dani_") and delivery ("Dani") entries; the pickup one
        // navigates to the customer.
        assertEquals(3, chatSize(activity))
        // Row 1 is the pickup entry. Both of its image views are tapped, and the intent started is
        // a google.navigation Uri built from the order's client_lat of 24.7 and client_lng of
        // 46.6.
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        row.findViewById<View>(R.id.currentMsgImg)!!.performClick()
        row.findViewById<View>(R.id.otherMsgImg)!!.performClick()
        val navigation = shadowOf(activity).nextStartedActivity
        assertEquals("google.navigation:q=24.7),46.6)&mode=d", navigation.data.toString())
    }
}
