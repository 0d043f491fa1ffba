package com.norlafen.daniApp.activites.order

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DatabaseReference
import com.norlafen.daniApp.R
import com.norlafen.daniApp.activites.order.bill.BillActivity
import com.norlafen.daniApp.activites.order.offers.AddOfferToOrderActivity
import com.norlafen.daniApp.activites.order.track.TrackActivity
import com.norlafen.daniApp.classes.BaseActivity
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.RealTimeDataBase
import com.norlafen.daniApp.utils.asString_
import java.util.Date
import java.util.HashMap
import okhttp3.MediaType
import okhttp3.RequestBody

class OrderChatActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener {

    var database: DatabaseReference? = null
    var chatListener: ChildEventListener? = null

    private fun buttons() {
        findViewById<Button>(R.id.menu_btn_).setOnClickListener {
            // The chat listener is detached before finishing, so child events stop arriving for a
            // closed screen. This assumes database is set whenever chatListener is.
            if (chatListener != null) {
                database!!.removeEventListener(chatListener!!)
            }
            finish()
        }

        findViewById<Button>(R.id.menu_btn).setOnClickListener {
            if (chatListener != null) {
                database!!.removeEventListener(chatListener!!)
            }
            finish()
        }

        // The order is handed to AddOfferToOrderActivity so a delivery offer can be made on it.
        findViewById<Button>(R.id.readyToDeliverBtn).setOnClickListener {
            val intent = Intent(this, AddOfferToOrderActivity::class.java)
            intent.putExtra("orderData", orderData)
            startActivity(intent)
        }

        findViewById<Button>(R.id.callBtn).setOnClickListener {
            var phone = ""
            // The number dialled depends on the role. A driver who is the order's own user dials
            // the provider, and any other driver dials the order's user. A client dials the
            // provider. Any other user type leaves phone empty, so the dialer opens with a bare
            // "tel:".
            if (sp!!.getString(Constants.userType).equals("driver")) {
                if (sp!!.getInt(Constants.userID) == orderData!!.user.id) {
                    phone = orderData!!.provider.phone
                } else {
                    phone = orderData!!.user.phone
                }
            } else if (sp!!.getString(Constants.userType).equals("client")) {
                phone = orderData!!.provider.phone
            }
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:" + phone)
            startActivity(intent)
        }

        findViewById<Button>(R.id.trackBtn).setOnClickListener {
            // A driver who is the order's user, and any client, open TrackActivity. Other drivers
            // get Google Maps navigation, and only when Maps is installed; otherwise the tap does
            // nothing.
            if (sp!!.getString(Constants.userType).equals("driver")) {
                if (sp!!.getInt(Constants.userID) == orderData!!.user.id) {
                    val intent = Intent(getApplicationContext(), TrackActivity::class.java)
                    intent.putExtra("orderData", orderData)
                    intent.putExtra("firstTime", true)
                    startActivity(intent)

                } else {
                    if (isGoogleMapsInstalled()) {
                        var lat = ""
                        var lng = ""
                        // While the order is accepted, the target is the client's position. In
                        // every later status it is the delivering position.
                        if (orderData.status_slug.equals("accepted")) {
                            lat = "" + orderData.client_lat + ")"
                            lng = "" + orderData.client_lng + ")"
                        } else {
                            lat = "" + orderData.delivering_lat + ")"
                            lng = "" + orderData.delivering_lng + ")"
                        }
                        // mode=d asks Maps for driving directions. setPackage keeps the intent
                        // from going to any other map app.
                        val gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lng + "&mode=d")
                        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                        mapIntent.setPackage("com.google.android.apps.maps")
                        startActivity(mapIntent)
                    }
                }

            } else if (sp!!.getString(Constants.userType).equals("client")) {
                val intent = Intent(getApplicationContext(), TrackActivity::class.java)
                intent.putExtra("orderData", orderData)
                intent.putExtra("firstTime", true)
                startActivity(intent)
            }
        }

        // The picked image is compressed to about 1024 KB and at most 1080x1080 pixels. It comes
        // back through onActivityResult with request code 111.
        findViewById<Button>(R.id.selectImgBtn).setOnClickListener {
            ImagePicker.with(this)
                .compress(1024)
                .maxResultSize(1080, 1080)
                .start(111)
        }

        findViewById<Button>(R.id.sendBtn).setOnClickListener {
            try {
                // The button stays disabled while a message is sent, so a double tap cannot post
                // it twice. Every path below re-enables it.
                it.isEnabled = false
                hideKeyboard()
                val message = findViewById<EditText>(R.id.msgTxt).text.toString()
                var senderID = 0
                var receiverID = 0

                if (orderData!!.provider == null) {
                    it.isEnabled = true
                    (findViewById(R.id.sendBtn) as Button).performClick()
                    return@setOnClickListener
                }

                // A driver sends as the stored user to the order's user. Any other role uses the
                // order's user as sender and the stored user as receiver.
                if (sp!!.getString(Constants.userType).equals("driver")) {
                    senderID = sp!!.getInt(Constants.userID)
                    receiverID = orderData!!.user.id
                } else {
                    senderID = orderData!!.user.id
                    receiverID = sp!!.getInt(Constants.userID)
                }

                // An empty message writes nothing and only re-enables the button.
                if (message.isNotEmpty()) {
                    val obi: HashMap<String, Any?> = HashMap<String, Any?>()
                    obi.put("created", Date().asString_())
                    obi.put("msg", message)
                    obi.put("sender", senderID)
                    obi.put("to", receiverID)

                    // Each message is written twice: once to the realtime database under the user
                    // and order ids, and once to the server as a text/plain body. The field is
                    // cleared only after both calls return.
                    RealTimeDataBase.createNewMsg(orderData.user.id, orderData.id, obi)

                    val chatMsg = RequestBody.create(MediaType.parse("text/plain"), message)
                    Constants.addNewMessage(applicationContext, orderData!!.id, chatMsg, null)
                    it.isEnabled = true
                    (findViewById<EditText>(R.id.msgTxt)).setText("")
                } else {
                    it.isEnabled = true
                }
            } catch (e: Exception) {
                // Failures are reported to Crashlytics rather than shown to the user.
                FirebaseCrashlytics.getInstance().recordException(e)
                it.isEnabled = true
                (findViewById(R.id.sendBtn) as Button).performClick()
            }
        }

        findViewById<RecyclerView>(R.id.chatRecyclerView).addOnLayoutChangeListener(
            ChatLayoutChangeListener(this)
        )

        // Status steps driven by this button: accepted becomes received, received opens the bill
        // screen, on_way becomes arrived, arrived becomes delivered. Delivered or canceled orders
        // hide the track, call and toolbar views instead. No branch here moves an order to on_way.
        findViewById<Button>(R.id.mandoobActionBtn).setOnClickListener {
            if (orderData.status_slug == "accepted") {
                changeOrderStatus("received")
            } else if (orderData.status_slug == "received") {
                // The received step is finished in BillActivity, whose result comes back under
                // request code 1100.
                val intent = Intent(this, BillActivity::class.java)
                intent.putExtra("orderData", orderData)

                // An order may have no accepted request, so deliveryCost and offerID are passed
                // only when one exists.
                if (orderData.request != null) {
                    intent.putExtra("deliveryCost", orderData.request!!.price)
                    intent.putExtra("offerID", orderData.request!!.id)
                }

                intent.putExtra("orderID", orderData.id)
                startActivityForResult(intent, 1100)
            } else if (orderData.status_slug == "on_way") {
                changeOrderStatus("arrived")
            } else if (orderData.status_slug == "arrived") {
                changeOrderStatus("delivered")
            } else if (orderData.status_slug == "delivered" || orderData.status_slug == "canceled") {
                findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.callLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.toolbar_).visibility = View.GONE
            }
        }

        findViewById<Button>(R.id.cancelOrderBtn).setOnClickListener(CancelOrderClickListener(this))

        // This icon only forwards to cancelOrderBtn, so both controls share one
        // CancelOrderClickListener.
        findViewById<ImageButton>(R.id.cancelOrderBtn_).setOnClickListener {
            findViewById<Button>(R.id.cancelOrderBtn).performClick()
        }

        // Each star button shows its own highlighted drawable and resets the other four to plain.
        // Exactly one icon is highlighted at a time, and rate holds 1 to 5.
        findViewById<ImageButton>(R.id.imgBtn1).setOnClickListener {
            findViewById<ImageButton>(R.id.imgBtn1).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_1_1
                )
            )
            findViewById<ImageButton>(R.id.imgBtn2).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_2
                )
            )
            findViewById<ImageButton>(R.id.imgBtn3).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_3
                )
            )
            findViewById<ImageButton>(R.id.imgBtn4).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_4
                )
            )
            findViewById<ImageButton>(R.id.imgBtn5).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_5
                )
            )

            rate = 1
        }

        findViewById<ImageButton>(R.id.imgBtn2).setOnClickListener {
            findViewById<ImageButton>(R.id.imgBtn1).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_1
                )
            )
            findViewById<ImageButton>(R.id.imgBtn2).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_2_2
                )
            )
            findViewById<ImageButton>(R.id.imgBtn3).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_3
                )
            )
            findViewById<ImageButton>(R.id.imgBtn4).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_4
                )
            )
            findViewById<ImageButton>(R.id.imgBtn5).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_5
                )
            )

            rate = 2
        }

        findViewById<ImageButton>(R.id.imgBtn3).setOnClickListener {
            findViewById<ImageButton>(R.id.imgBtn1).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_1
                )
            )
            findViewById<ImageButton>(R.id.imgBtn2).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_2
                )
            )
            findViewById<ImageButton>(R.id.imgBtn3).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_3_3
                )
            )
            findViewById<ImageButton>(R.id.imgBtn4).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_4
                )
            )
            findViewById<ImageButton>(R.id.imgBtn5).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_5
                )
            )

            rate = 3
        }

        findViewById<ImageButton>(R.id.imgBtn4).setOnClickListener {
            findViewById<ImageButton>(R.id.imgBtn1).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_1
                )
            )
            findViewById<ImageButton>(R.id.imgBtn2).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_2
                )
            )
            findViewById<ImageButton>(R.id.imgBtn3).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_3
                )
            )
            findViewById<ImageButton>(R.id.imgBtn4).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_4_4
                )
            )
            findViewById<ImageButton>(R.id.imgBtn5).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_5
                )
            )

            rate = 4
        }

        findViewById<ImageButton>(R.id.imgBtn5).setOnClickListener {
            findViewById<ImageButton>(R.id.imgBtn1).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_1
                )
            )
            findViewById<ImageButton>(R.id.imgBtn2).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_2
                )
            )
            findViewById<ImageButton>(R.id.imgBtn3).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_3
                )
            )
            findViewById<ImageButton>(R.id.imgBtn4).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_4
                )
            )
            findViewById<ImageButton>(R.id.imgBtn5).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_5_5
                )
            )

            rate = 5
        }

        // A rate of 0 means no star was picked, and the submit tap is ignored until one is.
        findViewById<Button>(R.id.button2).setOnClickListener {
            if (rate != 0) {
                sendRate()
            }
        }
    }

}
