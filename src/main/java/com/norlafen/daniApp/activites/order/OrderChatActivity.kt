package com.norlafen.daniApp.activites.order

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DatabaseReference
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.google.gson.GsonBuilder
import com.norlafen.daniApp.R
import com.norlafen.daniApp.activites.order.offers.show_offers.ShowAllOrderOffersActivity
import com.norlafen.daniApp.adapters.ChatAdapter
import com.norlafen.daniApp.classes.BaseActivity
import com.norlafen.daniApp.classes.NotificationCenter
import com.norlafen.daniApp.classes.NotificationType
import com.norlafen.daniApp.models.Message
import com.norlafen.daniApp.models.OrderData
import com.norlafen.daniApp.utils.APIClient
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.RealTimeDataBase
import com.norlafen.daniApp.utils.SocketService
import com.norlafen.daniApp.utils.asDate
import io.reactivex.disposables.Disposable
import io.socket.emitter.Emitter
import java.io.File
import java.util.Calendar
import java.util.TimeZone

class OrderChatActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener {


    var database: DatabaseReference? = null
    var chatListener: ChildEventListener?=null
    var storage: FirebaseStorage? = null
    var storageRef: StorageReference? = null
    var chatAdapter: ChatAdapter? = null
    lateinit var orderData: OrderData
    private val requestOptions: RequestOptions = RequestOptions()
        .placeholder(R.drawable.ic_17)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
    var friendImg = ""
    var myImg = ""

    private val client by lazy {
        APIClient.create(applicationContext)
    }


    /**
     * Runs for three minutes and ticks every second. Each tick decides from orderData.updated_at
     * whether the cancel button is still offered, so the timer must only be started after setup()
     * has assigned orderData.
     */
    val timer: CountDownTimer = object : CountDownTimer(3 * 60 * 1000, 1000) {

        override fun onTick(millisUntilFinished: Long) {
            var now = Calendar.getInstance()
            now.timeZone = TimeZone.getTimeZone("UTC")
            val nowInMilli = now.timeInMillis

            val updatedAt = asDate(orderData.updated_at).time

            val diff = nowInMilli - updatedAt

            // Whole minutes since the last update, e.g. diff 185000 ms gives 3 and the button
            // stays visible, while 240000 ms gives 4 and hides it.
            val dayCount = diff / (60 * 1000)

            if (dayCount <= 3) {
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.VISIBLE
            } else {
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                // Stops further ticks once the window has passed, so the button is not shown
                // again.
                cancel()
            }
        }

        // Repeats the same check once when the three minutes run out, so the button's final state
        // matches the elapsed time.
        override fun onFinish() {
            var now = Calendar.getInstance()
            now.timeZone = TimeZone.getTimeZone("UTC")
            val nowInMilli = now.timeInMillis

            val updatedAt = asDate(orderData.updated_at).time

            val diff = nowInMilli - updatedAt

            val dayCount = diff / (60 * 1000)

            if (dayCount <= 3) {
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.VISIBLE
            } else {
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                cancel()
            }
        }
    }



    var chatMessagesList: MutableList<Message> = mutableListOf()
    var orderID: Int = 0
    var imgFile: File? = null
    var disposable: Disposable? = null
    var rate: Int = 0


    /////location/////
    val PERMISSION_ID = 42
    private var mLocation: Location? = null
    private var mLocationManager: LocationManager? = null
    private var mLocationRequest: LocationRequest? = null
    private val UPDATE_INTERVAL = (10 * 1000).toLong()  /* 10 secs */
    private val FASTEST_INTERVAL: Long = 500 /* 0.5 sec */
    private var locationManager: LocationManager? = null
    var currentLatLng: LatLng? = null
    lateinit var mFusedLocationClient: FusedLocationProviderClient
    private var listener: LocationListener? = null
    /**
     * True when either the GPS or the network provider is enabled.
     */
    private fun isLocationEnabled(): Boolean {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager!!.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER
            )
        ) {
            true
        } else false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_chat)

        database = RealTimeDataBase.getDatabase()
        storage = Firebase.storage
        // Create a storage reference from our app
        storageRef = storage!!.reference.child("images")

        setup()
    }

    private fun setup() {
        // Connects only when there is no socket or it is down. Otherwise the existing socket gets
        // an empty "newOffer" listener.
        if (SocketService.socket == null || !SocketService.socket!!.connected()) {
            SocketService.connectSocket(applicationContext)
        } else {
            SocketService.socket?.on("newOffer", Emitter.Listener { })
        }


        // The launching intent must carry a serializable OrderData under "orderData". Without it
        // the cast throws before anything else is set up.
        orderData = intent.getSerializableExtra("orderData") as OrderData
        findViewById<RecyclerView>(R.id.chatRecyclerView).layoutManager = LinearLayoutManager(applicationContext)

        buttons()
        orderStatus()
        listenToDataBaseChanges()
        getOrderData_2()

        // Orders in "send", "pending", "waiting" or "canceled" use internalMessages(). Every other
        // status loads the order chat and shows the track and call layouts.
        when (orderData.status_slug) {
            "send" -> {
              internalMessages()
            }
            "pending" -> {
              internalMessages()
            }
            "waiting" -> {
                internalMessages()
            }
            "canceled" -> {
               internalMessages()
            }
            else -> {
                getOrderChat()
                findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.callLayout).visibility = View.VISIBLE
            }
        }

        NotificationCenter()
            .addObserver(this, NotificationType.closeChatActivity, closeChatActivity)
    }

    private val closeChatActivity: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Detaches the chat listener before recreating, so the old instance's listener does
            // not keep delivering alongside the new one.
            if (chatListener != null) database!!.removeEventListener(chatListener!!)
            recreate()
        }
    }
    private val newChatMessage: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            getOrderChat()
        }
    }
    private val newOrderOffer: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val offer = intent.getStringExtra("offerArray")
                val offerArray =
                    GsonBuilder().create().fromJson(offer, MutableMap::class.java)

                if (offerArray != null) {
                    val order = offerArray["order"] as Map<String, Any>

                    val userID = (order["client"] as Double).toInt()

                    // Only offers on orders whose client is the stored user are handled.
                    if (userID == SP!!.getInt(Constants.userID)) {
                        if (offerArray["salesMan"] != null) {
                            val salesMan = offerArray["salesMan"] as Map<String, Any>
                            val orderD = offerArray["data"] as Map<String, Any>
                            val salesManId = (salesMan["id"] as Double).toInt()
                            val orderDataId = (orderD["id"] as Double).toInt()


                            RealTimeDataBase.createOrderOffer(orderDataId, salesManId)

                        }
                        // The shared flag keeps a second offer from opening another offers screen
                        // while one is already flagged as open.
                        if (!Constants.hasOffer) {
                            val intent = Intent(
                                applicationContext,
                                ShowAllOrderOffersActivity::class.java
                            )
                            // Required because the start may come from a non-Activity context.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.putExtra("orderId", (order["id"] as Double).toInt())
                            Constants.hasOffer = true
                            context.startActivity(intent)
                        }

                    }
                }
            } catch (e: Exception) {
            }
        }

    }
}
