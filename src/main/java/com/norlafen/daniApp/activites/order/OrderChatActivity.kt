/*
 * Drives the screen for one order. It loads the order passed in the launching intent, draws the
 * state that depends on its status, and keeps that drawing in step with the server and the
 * Firebase Realtime Database. setup reads orderData first, then wires the buttons, draws the state
 * with orderStatus, attaches database listeners and refetches the order. Every later refresh (an
 * API result, a database change, the bill result) replaces orderData or its status_slug and calls
 * orderStatus again. Chat messages go both to the realtime database and to the server through
 * Constants.addNewMessage. The serving driver moves the status forward from the action button, and
 * customers rate delivered orders with the star buttons.
 */
package com.norlafen.daniApp.activites.order

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.google.firebase.storage.ktx.storage
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.norlafen.daniApp.R
import com.norlafen.daniApp.activites.order.bill.BillActivity
import com.norlafen.daniApp.activites.order.offers.AddOfferToOrderActivity
import com.norlafen.daniApp.activites.order.offers.show_offers.ShowAllOrderOffersActivity
import com.norlafen.daniApp.activites.order.track.TrackActivity
import com.norlafen.daniApp.adapters.ChatAdapter
import com.norlafen.daniApp.classes.BaseActivity
import com.norlafen.daniApp.classes.NotificationCenter
import com.norlafen.daniApp.classes.NotificationType
import com.norlafen.daniApp.models.Message
import com.norlafen.daniApp.models.OrderData
import com.norlafen.daniApp.models.OrderUser
import com.norlafen.daniApp.utils.APIClient
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.LocaleHelper
import com.norlafen.daniApp.utils.MyPreferenceManager
import com.norlafen.daniApp.utils.RealTimeDataBase
import com.norlafen.daniApp.utils.SocketService
import com.norlafen.daniApp.utils.asDate
import com.norlafen.daniApp.utils.asServerString
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.socket.emitter.Emitter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import kotlinx.android.synthetic.main.activity_order_chat.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONException

/**
 * Screen for one order. orderStatus sets visibility, texts and enabled state of the chat, toolbars
 * and action buttons from the user's role and orderData.status_slug.
 * It also checks location settings and shows the rating prompt when an order
 * of this user still has an empty rate.
 */
class OrderChatActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener {


    /**
     * Root reference from RealTimeDataBase, set in onCreate. The chat listener is attached through
     * this reference and removed through it again, so it must stay the same object for the
     * screen's lifetime.
     */
    var database: DatabaseReference? = null
    /**
     * Null until listenForNewMessages attaches one. That null check is what stops repeated calls
     * from stacking listeners. The back buttons and closeChatActivity remove it through database
     * before the screen goes away.
     */
    var chatListener: ChildEventListener?=null
    var storage: FirebaseStorage? = null
    /**
     * Points at the images folder of Firebase Storage. uploadImage dereferences it with !!, so it
     * must be set in onCreate before any picked image comes back.
     */
    var storageRef: StorageReference? = null
    var chatAdapter: ChatAdapter? = null
    /**
     * Filled from the launching intent in setup, then replaced by server results in getOrderData
     * and by the bill result in onActivityResult. Almost every method reads it, so nothing may
     * touch it before setup runs.
     */
    lateinit var orderData: OrderData
    /**
     * Shared by both avatar loads in orderStatus. The placeholder shows while friendImg loads and
     * also when it is empty.
     */
    private val requestOptions: RequestOptions = RequestOptions()
        .placeholder(R.drawable.ic_17)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
    /**
     * Avatar URL of the other party, chosen in orderStatus by role. It keeps its previous value
     * when the new data has no usable image.
     */
    var friendImg = ""
    var myImg = ""

    /**
     * Built on first use from the application context, so no API client exists until the first
     * request is made.
     */
    private val client by lazy {
        APIClient.create(applicationContext)
    }


    /**
     * Runs for 3 * 60 * 1000 = 180000 ms and ticks each 1000 ms. On each tick it decides again
     * whether the header cancel icon stays shown. orderStatus starts it only for accepted orders
     * and cancels it in the other status branches it handles.
     */
    val timer: CountDownTimer = object : CountDownTimer(3 * 60 * 1000, 1000) {

        override fun onTick(millisUntilFinished: Long) {
            // timeInMillis is an epoch count, so setting the UTC zone here does not change the
            // number. The result therefore depends only on how asDate reads updated_at.
            var now = Calendar.getInstance()
            now.timeZone = TimeZone.getTimeZone("UTC")
            val nowInMilli = now.timeInMillis

            val updatedAt = asDate(orderData.updated_at).time

            val diff = nowInMilli - updatedAt

            // Integer division gives whole minutes despite the name. For example, 150000 ms since
            // the update gives 2 and 239000 ms gives 3, and both keep the icon. 240000 ms gives 4,
            // which hides the icon and stops the timer.
            val dayCount = diff / (60 * 1000)

            if (dayCount <= 3) {
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.VISIBLE
            } else {
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                cancel()
            }
        }

        // Runs the same check once more when the three minutes end, so the icon matches the
        // elapsed time even if the last tick still showed it.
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


    /**
     * Local list that internalMessages fills for orders that have no database chat yet. The
     * database change handler swaps in a new empty list when the order turns accepted or
     * on_progress.
     */
    var chatMessagesList: MutableList<Message> = mutableListOf()
    /**
     * Set by checkRate to the order whose rating record still has an empty rate.
     */
    var orderID: Int = 0
    var imgFile: File? = null
    /**
     * Holds the latest RxJava subscription. Each request overwrites it, so only the newest one can
     * be reached through this field.
     */
    var disposable: Disposable? = null
    /**
     * Selected star count, 0 until a star button is tapped. The submit button ignores taps while
     * it is still 0.
     */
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
     * Also stores the manager in locationManager. Returns true if either the GPS or the network
     * provider is on, so a device with only network location counts as enabled.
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

    /**
     * The layout must be set before setup, because setup and the methods it calls look up views at
     * once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_chat)

        database = RealTimeDataBase.getDatabase()
        storage = Firebase.storage
        // Create a storage reference from our app
        storageRef = storage!!.reference.child("images")

        // Called last, so database and storageRef already exist when listeners and uploads start.
        setup()
    }

    private fun setup() {
        // Connects the shared socket when there is none or it is not connected. When it is already
        // connected, only an empty newOffer handler is added.
        if (SocketService.socket == null || !SocketService.socket!!.connected()) {
            SocketService.connectSocket(applicationContext)
        } else {
            SocketService.socket?.on("newOffer", Emitter.Listener { })
        }


        // The intent must carry an OrderData under "orderData". A missing extra throws at this
        // cast, and every call below relies on the field being set here.
        orderData = intent.getSerializableExtra("orderData") as OrderData
        findViewById<RecyclerView>(R.id.chatRecyclerView).layoutManager = LinearLayoutManager(applicationContext)

        // Order matters here. buttons and orderStatus read orderData, listenToDataBaseChanges
        // attaches to this order's node, and getOrderData then replaces the data with the server
        // copy and redraws.
        buttons()
        orderStatus()
        listenToDataBaseChanges()
        getOrderData()

        // For send, pending, waiting and canceled, the list is built locally from order fields.
        // Any other status means the chat lives in the database, so its listener is attached and
        // the track and call rows are shown.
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

        // Stays registered until onDestroy, unlike the two receivers that onResume registers and
        // onPause removes.
        NotificationCenter()
            .addObserver(this, NotificationType.closeChatActivity, closeChatActivity)
    }

    /**
     * Detaches the chat listener before recreate, so the rebuilt screen can attach its own
     * listener while the old one no longer delivers messages.
     */
    private val closeChatActivity: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (chatListener != null) database!!.removeEventListener(chatListener!!)
            recreate()
        }
    }
    /**
     * getOrderChat attaches a listener only when none exists, so repeated broadcasts do not add
     * duplicates.
     */
    private val newChatMessage: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            getOrderChat()
        }
    }
    /**
     * Expects a JSON string extra "offerArray" holding order.client, order.id, salesMan.id and
     * data.id. Gson maps every JSON number inside an untyped map to Double, which is why each id
     * is cast to Double before toInt. A missing key or an unexpected type ends in the empty catch,
     * and the broadcast then has no effect.
     */
    private val newOrderOffer: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val offer = intent.getStringExtra("offerArray")
                val offerArray =
                    GsonBuilder().create().fromJson(offer, MutableMap::class.java)

                if (offerArray != null) {
                    val order = offerArray["order"] as Map<String, Any>

                    val userID = (order["client"] as Double).toInt()

                    // Reacts only when the current user is the order's client, so drivers viewing
                    // the same order ignore the offer.
                    if (userID == sp!!.getInt(Constants.userID)) {
                        if (offerArray["salesMan"] != null) {
                            val salesMan = offerArray["salesMan"] as Map<String, Any>
                            val orderD = offerArray["data"] as Map<String, Any>
                            val salesManId = (salesMan["id"] as Double).toInt()
                            val orderDataId = (orderD["id"] as Double).toInt()


                            // Records the offer in the realtime database by the id found under
                            // data and the sending salesman's id. This happens only when the
                            // payload names a salesman.
                            RealTimeDataBase.createOrderOffer(orderDataId, salesManId)

                        }
                        // Constants.hasOffer is a process-wide flag that is set before the offers
                        // screen opens, so later offers open no more screens while it stays true.
                        // NEW_TASK is added because the context passed to the receiver is not
                        // known to be an activity.
                        if (!Constants.hasOffer) {
                            val intent = Intent(
                                applicationContext,
                                ShowAllOrderOffersActivity::class.java
                            )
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


    private fun buttons() {
        // Both back buttons detach the chat listener before finishing, so it stops delivering
        // messages to this finished screen.
        findViewById<Button>(R.id.menu_btn_).setOnClickListener {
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

        // Opens the offer form for a driver and passes the current orderData along.
        findViewById<Button>(R.id.readyToDeliverBtn).setOnClickListener {
            val intent = Intent(this, AddOfferToOrderActivity::class.java)
            intent.putExtra("orderData", orderData)
            startActivity(intent)
        }

        // Chooses the number to dial. A driver who placed the order calls the provider, a driver
        // serving it calls the order's user, and a client calls the provider. Any other user type
        // dials "tel:" with an empty number. ACTION_DIAL only fills in the dialer, so no call
        // permission is needed.
        findViewById<Button>(R.id.callBtn).setOnClickListener {
            var phone = ""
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

        // A driver who placed the order, and any client, open TrackActivity with firstTime set. A
        // driver serving the order gets navigation in Google Maps instead: to the client
        // coordinates while the order is accepted, and to the delivery coordinates otherwise.
        // Nothing happens when Maps is not installed.
        findViewById<Button>(R.id.trackBtn).setOnClickListener {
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
                        if (orderData.status_slug.equals("accepted")) {
                            lat = "" + orderData.client_lat + ")"
                            lng = "" + orderData.client_lng + ")"
                        } else {
                            lat = "" + orderData.delivering_lat + ")"
                            lng = "" + orderData.delivering_lng + ")"
                        }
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

        // The picked image comes back to onActivityResult under request code 111, limited to 1080
        // by 1080 pixels.
        findViewById<Button>(R.id.selectImgBtn).setOnClickListener {
            ImagePicker.with(this)
                .compress(1024)
                .maxResultSize(1080, 1080)
                .start(111)
        }

        // The button is disabled first, so a quick double tap cannot send the same text twice.
        // Each exit path below enables it again.
        findViewById<Button>(R.id.sendBtn).setOnClickListener {
            try {
                it.isEnabled = false
                hideKeyboard()
                val message = findViewById<EditText>(R.id.msgTxt).text.toString()
                var senderID = 0
                var receiverID = 0

                if (orderData!!.provider == null) {
                    it.isEnabled = true
                    findViewById<Button>(R.id.sendBtn).performClick()
                    return@setOnClickListener
                }

                // A driver sends as himself to the order's user. Anyone else is recorded as the
                // order's user sending to the stored user id.
                if (sp!!.getString(Constants.userType).equals("driver")) {
                    senderID = sp!!.getInt(Constants.userID)
                    receiverID = orderData!!.user.id
                } else {
                    senderID = orderData!!.user.id
                    receiverID = sp!!.getInt(Constants.userID)
                }

                // Blank text sends nothing. A non-empty message is written with createNewMsg,
                // keyed by the order's user id and the order id, and also posted to the server
                // without an image part. The input is then cleared.
                if (message.isNotEmpty()) {
                    val chatMessage: HashMap<String, Any?> = HashMap<String, Any?>()
                    chatMessage.put("created", Date().asServerString())
                    chatMessage.put("msg", message)
                    chatMessage.put("sender", senderID)
                    chatMessage.put("to", receiverID)

                    RealTimeDataBase.createNewMsg(orderData.user.id, orderData.id, chatMessage)

                    val chatMsg = RequestBody.create(MediaType.parse("text/plain"), message)
                    Constants.addNewMessage(applicationContext, orderData!!.id, chatMsg, null)
                    it.isEnabled = true
                    (findViewById<EditText>(R.id.msgTxt)).setText("")
                } else {
                    it.isEnabled = true
                }
            } catch (e: Exception) {
                // A failure is reported to Crashlytics and the button is enabled again.
                FirebaseCrashlytics.getInstance().recordException(e)
                it.isEnabled = true
                findViewById<Button>(R.id.sendBtn).performClick()
            }
        }

        findViewById<RecyclerView>(R.id.chatRecyclerView).addOnLayoutChangeListener(
            ChatLayoutChangeListener(this)
        )

        // Steps the serving driver through the order. accepted moves to received. received opens
        // BillActivity under request code 1100, and onActivityResult then moves the order to
        // on_way. on_way moves to arrived, and arrived moves to delivered. changeOrderStatus
        // redraws only after the server accepts each step.
        findViewById<Button>(R.id.mandoobActionBtn).setOnClickListener {
            if (orderData.status_slug == "accepted") {
                changeOrderStatus("received")
            } else if (orderData.status_slug == "received") {
                val intent = Intent(this, BillActivity::class.java)
                intent.putExtra("orderData", orderData)

                // Delivery cost and offer id are passed only when an offer request is attached to
                // the order. BillActivity receives the order id in every case.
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

        // The header icon reuses the main cancel button's listener, so both run the same cancel
        // flow.
        findViewById<ImageButton>(R.id.cancelOrderBtn_).setOnClickListener {
            findViewById<Button>(R.id.cancelOrderBtn).performClick()
        }

        // Each star button repaints all five buttons: only the tapped one gets its highlighted
        // drawable, and the others go back to plain ones. The button then stores its own value in
        // rate, 1 here.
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

        // Same pattern as imgBtn1, with star 2 highlighted and rate set to 2.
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

        // Same pattern, with star 3 highlighted and rate set to 3.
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

        // Same pattern, with star 4 highlighted and rate set to 4.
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

        // Same pattern, with star 5 highlighted and rate set to 5.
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

        // Submits only after a star has been picked; a comment without a star is not sent.
        findViewById<Button>(R.id.button2).setOnClickListener {
            if (rate != 0) {
                sendRate()
            }
        }
    }


    /**
     * Sends the body {"rate": rate, "comment": text} for orderData.id. Only after the server
     * accepts it is the rate copied to the realtime database under the current user and this
     * order, the prompt hidden and the comment cleared. An error is only printed, so the prompt
     * stays open for another try.
     */
    private fun sendRate() {

        val jsonElement = JsonObject().apply {
            addProperty("rate", rate)
            addProperty("comment", findViewById<EditText>(R.id.commentTxt).text.toString())
        }
        hideKeyboard()
        disposable = client.addOrderRate(orderData.id, jsonElement)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                           RealTimeDataBase.createOrderRate(
                                    sp!!.getInt(Constants.userID),
                               orderData.id,
                                    rate.toString()
                            )
                findViewById<RelativeLayout>(R.id.rateLayout).visibility = View.GONE
                findViewById<EditText>(R.id.commentTxt).setText("")
            }, { it.printStackTrace() })

    }

    /**
     * Sends the cancel request with the stored token. The order is marked canceled in the realtime
     * database and the screen closes, whether the server call succeeds or fails.
     */
    fun cancelOrder() {
        // Pending orders are cancelled with code 3, all others with code 1
        val status = if (orderData.status_slug == "pending") {
            3
        } else {
            1
        }
        disposable = client.cancelOrder(
            orderData.id,
            sp!!.getString(Constants.userToken).toString(),
            status
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                RealTimeDataBase.updateOrderStatus(
                        orderData.id,
                        "canceled"
                    )

                this.finish()

            }, {
                RealTimeDataBase.updateOrderStatus(
                        orderData.id,
                        "canceled"
                    )

                this.finish()


            }


            )

    }


    /**
     * getApplicationInfo throws NameNotFoundException when the Maps package is absent, and that
     * exception becomes false here.
     */
    fun isGoogleMapsInstalled(): Boolean {
        return try {
            packageManager.getApplicationInfo("com.google.android.apps.maps", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * The local status changes only after the server accepts it. It is then copied to the
     * database, so the database listeners and this screen end up with the same state. For
     * delivered, createOrderRate is also called with the order's user and this order. Errors are
     * only printed, and the screen keeps its old state.
     */
    private fun changeOrderStatus(status: String) {
        disposable = client.changeOrderStatus(orderData.id, status)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                orderData.status_slug = status
                RealTimeDataBase.updateOrderStatus(
                    orderData.id,
                    status
                )
                if(status == "delivered"){
                    RealTimeDataBase.createOrderRate(
                        orderData.user.id,
                        orderData.id
                    )
                }
                orderStatus()
            }, { it.printStackTrace() })

    }

    /**
     * Reverse-geocodes with the device locale and uses only the first match. The result has the
     * form "feature, locality, admin area, country", for example "Tower, Springfield, State,
     * Country". Without a geocoder it returns "", and any exception, such as one from an empty
     * result list, also gives "".
     */
    private fun getAddressName(
        location: LatLng
    ): String {
        try {
            val lat =  location.latitude
            val lng =  location.longitude
            val coder = Geocoder(this, Locale.getDefault())
            val address: List<Address>?
            if (Geocoder.isPresent()) {
                address = coder.getFromLocation(lat, lng, 1)
                val addressLineOne = address?.get(0)!!.getAddressLine(0)
                val addressLineTwo = address.get(0)!!.getAddressLine(1)
                val locality = address.get(0).locality

                val city = address.get(0).adminArea
                val country = address.get(0).countryName
                val knownName = address.get(0).featureName
                return "$knownName, $locality, $city, $country"
            } else return ""
        } catch (e: Exception) {
            return ""
        }
    }


    /**
     * Redraws every view that depends on status from orderData and the stored user type. It runs
     * many times on one screen, so later branches set visibility directly instead of relying on
     * what an earlier call left behind.
     */
    private fun orderStatus() {

        storeName.text = orderData.store_name
        storeName_.text = orderData.store_name
        // These lines reset the shared views before the role branch and the status branch adjust
        // them.
        chatMsgLayout.visibility = View.VISIBLE
        textView17.text = getString(R.string.shippingFee)
        textView17.visibility = View.VISIBLE
        textView18.visibility = View.VISIBLE
        orderNumber.text = "${getString(R.string.orderNumber)} ${orderData.id.toString()}"
        orderNumber_.text = "${getString(R.string.orderNumber)} ${orderData.id.toString()}"
        // Load order's Data
        RealTimeDataBase.getOrderData(applicationContext, orderData.id, storeImg)
        RealTimeDataBase.getOrderData(applicationContext, orderData.id, storeImg)

        readyToDeliverBtn.visibility = View.GONE
        mandoobToolbar_.visibility = View.GONE
        // Read again from preferences on each redraw.
        myImg = sp!!.getString(Constants.userImageUrl).toString()

        // Shows the offer price followed by the currency string; a price of 15 shows as "15" and
        // the currency. Without a request it shows 0.
        if (orderData.request != null) {

            orderData.request!!.price

            textView18.text = "${orderData.request!!.price} ${getString(R.string.sar)}"

        } else {
            textView18.text = "0 ${getString(R.string.sar)}"
        }

        val userType = sp!!.getString(Constants.userType)

        // Drivers can also place orders. A driver whose id equals the order's user id gets the
        // customer view. Any other driver gets the serving view with the offer button and the
        // driver toolbar.
        if (userType == "driver") {

            readyToDeliverBtn.visibility = View.VISIBLE
            val user_ID = sp!!.getInt(Constants.userID)
            if (user_ID == orderData.user!!.id) {
                readyToDeliverBtn.visibility = View.GONE
                mandoobToolbar_.visibility = View.GONE
                if (orderData.provider != null) {
                    textView16.text = orderData.provider!!.name
                    friendImg = orderData.provider!!.image
                }

                trackTxt.text = getString(R.string.track)
            } else {
                toolbar_.visibility = View.VISIBLE
                mandoobToolbar_.visibility = View.VISIBLE
                readyToDeliverBtn.visibility = View.VISIBLE
                textView18.visibility = View.VISIBLE
                textView17.visibility = View.VISIBLE
                trackTxt.text = getString(R.string.track_)
                textView16.text = orderData.user!!.name
                if (orderData.user!!.image != null) {
                    friendImg = orderData.user!!.image
                }
            }

            Glide.with(applicationContext)
                    .setDefaultRequestOptions(requestOptions)
                    .load(friendImg)
                    .transform(CenterCrop(), RoundedCorners(100))
                    .into(imageView9)

        } else {

            // For clients, friendImg changes only when the provider has a non-empty image, so a
            // blank value keeps the previous URL.
            if (orderData.provider != null) {
                if (orderData.provider!!.image != null) {
                    if (orderData.provider!!.image != "") {
                        friendImg = orderData.provider!!.image
                    }
                }
            }

            trackTxt.text = getString(R.string.track)

            Glide.with(applicationContext)
                    .setDefaultRequestOptions(requestOptions)
                    .load(friendImg)
                    .transform(CenterCrop(), RoundedCorners(100))
                    .into(imageView9)

            if (orderData.provider != null) {
                textView16.text = orderData.provider!!.name
            }else{
                textView16.visibility = View.GONE
            }
            textView18.visibility = View.VISIBLE
            textView17.visibility = View.VISIBLE

            // While pending, the client's toolbar keeps its earlier visibility here, and the
            // pending branch below sets the remaining views.
            if (orderData.status_slug != "pending") {
                toolbar_.visibility = View.VISIBLE
            }


        }


            // Both status labels come from Constants.getStatus. status_slug must not be null at
            // this point, or the !! throws.
            orderStatus.text = Constants.getStatus(orderData.status_slug!!,applicationContext)
            orderStatus_.text = Constants.getStatus(orderData.status_slug!!,applicationContext)
            // Hidden by default. Only the accepted branch and the timer can show it again.
            cancelOrderBtn_.visibility = View.GONE

            when (orderData.status_slug) {

                "accepted" -> {

                    // Accepted: the chat and its input are open, and the track and call rows show.
                    // The serving driver gets the toolbar, with the received-order texts once a
                    // bill exists, and location checks begin.
                    cancelOrderBtn_.visibility = View.VISIBLE
                    readyToDeliverBtn.visibility = View.GONE
                    pendingLayout.visibility = View.GONE
                    chatLayout.visibility = View.VISIBLE
                    chatMsgLayout.visibility = View.VISIBLE
                    selectImgBtn.isEnabled = true
                    msgTxt.isEnabled = true
                    sendBtn.isEnabled = true

                    if (userType == "driver") {
                        val user_ID = sp!!.getInt(Constants.userID).toInt()
                        if (user_ID == orderData.user!!.id) {
                            mandoobToolbar_.visibility = View.GONE
                        } else {
                            mandoobToolbar_.visibility = View.VISIBLE
                            if (orderData.bill != null) {
                                mandoobActionTxt.text = getString(R.string.orderRecievedMsg)
                                mandoobActionBtn.text = getString(R.string.orderRecieved)
                            }
                            // Builds the Play services client and asks the user to open location
                            // settings when both providers are off.
                            checkLocation()
                        }
                    } else {
                        mandoobToolbar_.visibility = View.GONE
                    }


                    trackLayout.visibility = View.VISIBLE
                    callLayout.visibility = View.VISIBLE


                    // Same minute rule as the timer. Within three whole minutes of updated_at the
                    // cancel icon shows and the timer keeps checking it each second; after that
                    // the icon is hidden and the timer stopped.
                    val c = Calendar.getInstance()
                    c.timeZone = TimeZone.getTimeZone("UTC")
                    val today = c.timeInMillis

                    val orderday = asDate(orderData.updated_at!!).time
                    val diff = today - orderday
                    val minutes = diff / 60000

                    if (minutes <= 3) {
                        cancelOrderBtn_.visibility = View.VISIBLE
                        timer.start()
                    } else {
                        cancelOrderBtn_.visibility = View.GONE
                        timer.cancel()
                    }

                    // With no request attached, the price line above was set to 0, and
                    // getOrderData is called in that case.
                    if (orderData.request == null) {
                        getOrderData()
                    }
                }

                "on_way" -> {
                    // On the way: cancelling is no longer offered, and the chat stays open. The
                    // serving driver's toolbar asks to mark arrival once a bill exists.
                    cancelOrderBtn_.visibility = View.GONE
                    readyToDeliverBtn.visibility = View.GONE
                    pendingLayout.visibility = View.GONE
                    chatLayout.visibility = View.VISIBLE
                    chatMsgLayout.visibility = View.VISIBLE

                    selectImgBtn.isEnabled = true
                    msgTxt.isEnabled = true
                    sendBtn.isEnabled = true

                    if (userType == "driver") {
                        val user_ID = sp!!.getInt(Constants.userID).toInt()
                        if (user_ID == orderData.user!!.id) {
                            mandoobToolbar_.visibility = View.GONE
                        } else {
                            mandoobToolbar_.visibility = View.VISIBLE
                            if (orderData.bill != null) {
                                mandoobActionTxt.text = getString(R.string.orderArrivedMsg)
                                mandoobActionBtn.text = getString(R.string.orderArrived)
                            }
                        }
                    } else {
                        mandoobToolbar_.visibility = View.GONE
                    }


                    trackLayout.visibility = View.VISIBLE
                    callLayout.visibility = View.VISIBLE

                    cancelOrderBtn_.visibility = View.GONE
                    timer.cancel()

                }

                "received" -> {
                    // Received: the chat stays open, and the serving driver's toolbar offers to
                    // issue the invoice once a bill exists.
                    cancelOrderBtn_.visibility = View.GONE
                    readyToDeliverBtn.visibility = View.GONE
                    pendingLayout.visibility = View.GONE
                    chatLayout.visibility = View.VISIBLE
                    chatMsgLayout.visibility = View.VISIBLE

                    selectImgBtn.isEnabled = true
                    msgTxt.isEnabled = true
                    sendBtn.isEnabled = true

                    if (userType == "driver") {
                        val user_ID = sp!!.getInt(Constants.userID).toInt()
                        if (user_ID == orderData.user!!.id) {
                            mandoobToolbar_.visibility = View.GONE
                        } else {
                            mandoobToolbar_.visibility = View.VISIBLE
                            if (orderData.bill != null) {
                                mandoobActionTxt.text = getString(R.string.issue_an_invoice_to_the_customer)
                                mandoobActionBtn.text = getString(R.string.issue_invoice)
                            }
                        }
                    } else {
                        mandoobToolbar_.visibility = View.GONE
                    }


                    trackLayout.visibility = View.VISIBLE
                    callLayout.visibility = View.VISIBLE

                    cancelOrderBtn_.visibility = View.GONE
                    timer.cancel()
                }
                "arrived" -> {
                    // Arrived: the serving driver's toolbar texts are set without checking for a
                    // bill. The customer side shows the congrats_ toast and plays the default
                    // notification sound at full volume each time this branch runs.
                    cancelOrderBtn_.visibility = View.GONE
                    timer.cancel()
                    readyToDeliverBtn.visibility = View.GONE
                    pendingLayout.visibility = View.GONE
                    chatLayout.visibility = View.VISIBLE
                    chatMsgLayout.visibility = View.VISIBLE


                    selectImgBtn.isEnabled = true
                    msgTxt.isEnabled = true
                    sendBtn.isEnabled = true


                    if (userType == "driver") {
                        val user_ID = sp!!.getInt(Constants.userID).toInt()
                        if (user_ID == orderData.user!!.id) {
                            mandoobToolbar_.visibility = View.GONE
                        } else {
                            mandoobToolbar_.visibility = View.VISIBLE

                            mandoobActionTxt.text = getString(R.string.orderDeliveredMsg)
                            mandoobActionBtn.text = getString(R.string.orderDelivered)
                        }
                    } else {
                        mandoobToolbar_.visibility = View.GONE


                        Toast.makeText(applicationContext,getString(R.string.congrats_),Toast.LENGTH_LONG).show()

                        try {
                            val alert: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                            val r: Ringtone? = RingtoneManager.getRingtone(applicationContext, alert)
                            if (r != null) {
                                r.volume = 1.0f
                                r.play()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }


                    trackLayout.visibility = View.VISIBLE
                    callLayout.visibility = View.VISIBLE

                    cancelOrderBtn_.visibility = View.GONE
                }
                "delivered" -> {
                    // Delivered: the chat stays readable but all input is off. The customer side
                    // shows the congrats toast, checks for a pending rating and saves ids in
                    // preferences.
                    cancelOrderBtn_.visibility = View.GONE
                    timer.cancel()
                    cancelOrderBtn_.visibility = View.GONE
                    pendingLayout.visibility = View.GONE
                    chatLayout.visibility = View.VISIBLE
                    chatMsgLayout.visibility = View.VISIBLE
                    readyToDeliverBtn.visibility = View.GONE
                    msgTxt.isEnabled = false
                    sendBtn.isEnabled = false
                    selectImgBtn.isEnabled = false


                    if (userType == "driver") {
                        mandoobToolbar_.visibility = View.GONE
                        val user_ID = sp!!.getInt(Constants.userID).toInt()
                        // For a driver who placed the order, the provider id and client id are
                        // saved, the provider image only when it is not empty, and the order id in
                        // every case.
                        if (user_ID == orderData.user!!.id) {
                            Toast.makeText(applicationContext,getString(R.string.congrats),Toast.LENGTH_LONG).show()
                            checkRate()
                            if (orderData.provider != null) {
                                // A null preference manager is replaced with a new one built from
                                // the application context before anything is written.
                                if (sp != null) {
                                    sp!!.putInt(Constants.mandoobID, orderData.provider!!.id)
                                    sp!!.putInt(Constants.clientID, orderData.user!!.id)
                                    if (orderData.provider!!.image != null) {
                                        if (orderData.provider!!.image!!.isNotEmpty()) {
                                            sp!!.putString(Constants.mandoobImageUrl, orderData.provider!!.image)
                                        }
                                    }
                                } else {
                                    sp = MyPreferenceManager(applicationContext)
                                    sp!!.putInt(Constants.mandoobID, orderData.provider!!.id)
                                    sp!!.putInt(Constants.clientID, orderData.user!!.id)
                                    if (orderData.provider!!.image != null) {
                                        if (orderData.provider!!.image!!.isNotEmpty()) {
                                            sp!!.putString(Constants.mandoobImageUrl, orderData.provider!!.image)
                                        }
                                    }
                                }
                            }
                            sp!!.putInt(Constants.orderID, orderData.id)
                        }
                    } else {
                        // For a client, the provider image is saved whenever it is not null, even
                        // when it is empty. The order id is saved in every case.
                        Toast.makeText(applicationContext,getString(R.string.congrats),Toast.LENGTH_LONG).show()
                        checkRate()
                        if (sp != null) {
                            if (orderData.provider != null) {
                                sp!!.putInt(Constants.mandoobID, orderData.provider!!.id)
                                if (orderData.provider!!.image != null) {
                                    sp!!.putString(Constants.mandoobImageUrl, orderData.provider!!.image)
                                }
                            }
                        } else {
                            sp = MyPreferenceManager(applicationContext)
                            if (orderData.provider != null) {
                                sp!!.putInt(Constants.mandoobID, orderData.provider!!.id)
                                if (orderData.provider!!.image != null) {
                                    sp!!.putString(Constants.mandoobImageUrl, orderData.provider!!.image)
                                }
                            }
                        }
                        sp!!.putInt(Constants.orderID, orderData.id)
                    }


                    trackLayout.visibility = View.GONE
                    callLayout.visibility = View.GONE


                }
                "canceled" -> {
                    // Canceled: the message history stays visible but the input row, the toolbars,
                    // the track and call rows and the cancel icon are all hidden.
                    timer.cancel()
                    chatLayout.visibility = View.VISIBLE
                    pendingLayout.visibility = View.GONE
                    chatMsgLayout.visibility = View.GONE
                    readyToDeliverBtn.visibility = View.GONE
                    toolbar_.visibility = View.GONE

                    if (userType == "driver") {
                        mandoobToolbar_.visibility = View.GONE
                    }

                    trackLayout.visibility = View.GONE
                    callLayout.visibility = View.GONE

                    cancelOrderBtn_.visibility = View.GONE
                    toolbar_.visibility = View.GONE
                }
                "pending" -> {
                    // Pending: a driver who placed the order, and any client, see the pending
                    // layout instead of the chat. Any other driver sees the chat area, the offer
                    // button, the toolbar and the customer's name.
                    timer.cancel()
                    chatMsgLayout.visibility = View.GONE
                    mandoobToolbar_.visibility = View.GONE
                    if (sp!!.getString(Constants.userType) == "driver"){
                        chatLayout.visibility = View.VISIBLE
                        pendingLayout.visibility = View.GONE
                        mandoobToolbar_.visibility = View.GONE
                        toolbar_.visibility = View.GONE
                        val user_ID = sp!!.getInt(Constants.userID).toInt()
                        if (user_ID == orderData.user!!.id) {
                            readyToDeliverBtn.visibility = View.GONE
                            chatLayout.visibility = View.GONE
                            pendingLayout.visibility = View.VISIBLE
                            mandoobToolbar_.visibility = View.GONE
                        }else{
                            readyToDeliverBtn.visibility = View.VISIBLE
                            toolbar_.visibility = View.VISIBLE
                            textView16.text = orderData.user!!.name
                        }
                    }else{

                        chatLayout.visibility = View.GONE
                        readyToDeliverBtn.visibility = View.GONE
                        pendingLayout.visibility = View.VISIBLE
                    }


                    trackLayout.visibility = View.GONE
                    callLayout.visibility = View.GONE


                    cancelOrderBtn_.visibility = View.GONE
                }
                else -> getString(R.string.pending)
            }

        }


    /**
     * Built only by checkLocation. While it is null, onStart and onStop skip it.
     */
    private var mGoogleApiClient: GoogleApiClient? = null


    /**
     * The new client is not connected here. onStart connects it on a later start, or
     * startLocationUpdates and onConnected ask it to connect.
     */
    private fun checkLocation() {
        // Build the Play services client with the location services API.
        mGoogleApiClient = GoogleApiClient.Builder(applicationContext)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()
        mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        checkLocation_()
    }

    /**
     * Shows the alert when both providers are off, then returns the state read again afterwards.
     * checkLocation ignores this return value.
     */
    private fun checkLocation_(): Boolean {
        if (!isLocationEnabled()) showAlert()
        return isLocationEnabled()
    }

    /**
     * The positive button opens the system location settings. If that first start throws, it tries
     * again with NEW_TASK. The negative button only closes the dialog. Any exception while
     * building or showing the dialog is swallowed, so the prompt may not appear at all.
     */
    private fun showAlert() {

        try {

            val dialog = AlertDialog.Builder(this)
            dialog.setTitle(getString(R.string.enableLocation))
                .setMessage(getString(R.string.locationSettings))
                .setPositiveButton(getString(R.string.locationSetting),
                    DialogInterface.OnClickListener() { paramDialogInterface, paramInt ->

                        try {
                            val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            startActivity(myIntent)
                        } catch (e: Exception) {
                            val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            myIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(myIntent)
                        }

                    })
                .setNegativeButton(getString(R.string.Cancel),
                    DialogInterface.OnClickListener() { paramDialogInterface, paramInt -> })
            dialog.show()
        } catch (e: Exception) {


        }
    }

    /**
     * Replaces orderData with the server copy and redraws. The let on this always runs its block,
     * because the receiver is never null.
     */
    private fun getOrderData() {
        val client = this.client


            disposable = client.getOrder(orderData.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                this@OrderChatActivity?.let {
                    orderData = result
                    orderStatus()
                }
            }, { error ->
                // Retry until the order is loaded
                getOrderData()

            })


    }

    /**
     * Reads ordersRate/<current user id> once. Firebase returns a List when the child keys are
     * sequential integers and a Map otherwise, so both shapes are handled. Each entry with an
     * empty rate shows the rating prompt and sets orderID, so when several orders are unrated the
     * last one read wins. A cancelled read does nothing.
     */
    private fun checkRate() {
        val database = FirebaseDatabase.getInstance()
        val myRef = database.reference.child("ordersRate").child(sp!!.getInt(Constants.userID).toString())


        myRef.addListenerForSingleValueEvent(object : ValueEventListener {
            @SuppressLint("RestrictedApi")
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                if (dataSnapshot.childrenCount > 0) {

                    if (dataSnapshot.value is List<*>) {

                        // Null entries are gaps in the integer keys and are skipped. The order id
                        // comes from the entry's orderid field, which Firebase delivers as a Long.
                        for (values in dataSnapshot.value as List<Any?>) {
                            if (values != null) {
                                val values: HashMap<*, *> = values as HashMap<*, *>
                                if (values["rate"] != null) {
                                    val rate: String = values["rate"] as String

                                    // An empty rate means the order still waits for a rating
                                    if (rate.isEmpty()) {
                                        findViewById<RelativeLayout>(R.id.rateLayout).visibility = View.VISIBLE
                                        orderID = (values["orderid"] as Long).toInt()

                                    }

                                }
                            }

                        }

                    } else if (dataSnapshot.value is java.util.HashMap<*, *>) {

                        // In the map shape the key itself is the order id. A String key is parsed
                        // first; if that fails a Long cast is tried, and orderID stays unchanged
                        // when both fail.
                        for ((key, values) in dataSnapshot.value as HashMap<*, *>) {

                            val values: HashMap<*, *> = values as HashMap<*,  *>
                            if (values["rate"] != null) {
                                val rate = values["rate"] as String
                                if (rate.isEmpty()) {
                                    try {
                                        orderID = (key as String).toInt()
                                    } catch (e: Exception) {

                                        try {
                                            orderID = (key as Long).toInt()
                                        } catch (f: Exception) {

                                        }

                                    }
                                    findViewById<RelativeLayout>(R.id.rateLayout).visibility = View.VISIBLE


                                }
                            }
                        }
                    }


                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })


    }

    /**
     * Single entry point that setup, the newChatMessage receiver and onResume call to start the
     * chat feed.
     */
    private fun getOrderChat() {


        listenForNewMessages()


    }

    /**
     * Attaches one MessagesChildListener to chat/<order user id>/<order id>/msgs. Firebase first
     * replays every existing child to a new child listener and then streams new ones, so this one
     * call loads the history as well as live messages.
     */
    fun listenForNewMessages() {


        if(chatListener == null) {

            chatListener = MessagesChildListener(this)

            database!!.child("chat")
                    .child(orderData.user.id.toString())
                    .child(orderData.id.toString()).child("msgs")
                    .addChildEventListener(chatListener!!)
        }


    }

    /**
     * Sends four socket messages from the current user to the provider: an empty one, the pickup
     * map with its label, the delivery map with its label, and a welcome that names the provider.
     * The map language is "ar" when the app locale contains "ar" and "en" otherwise. The provider
     * must not be null, since its id and name are read directly.
     */
    @Throws(JSONException::class)
    private fun addMessages() {
        val myID = if (sp!!.getString(Constants.userType) == "driver") orderData.user.id else if(sp!!.getString(Constants.userType) == "client") orderData.provider.id else 0
        val lang = if (LocaleHelper.getLanguage(applicationContext)!!.contains("ar")) "ar" else "en"
        var mapImageUrl: String? = null

        SocketService.sendNewMsg(
            sp!!.getInt(Constants.userID),
            orderData.provider.id,
            "",
            mapImageUrl,
            orderData.id
        )


         // Static map image, 600 by 400, with a blue marker at the client coordinates, in the
         // language chosen above.
         mapImageUrl = "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=" + lang + "&markers=color:blue|" + orderData.client_lat + "," + orderData.client_lng + "&key=YOUR_GOOGLE_MAPS_API_KEY"
        SocketService.sendNewMsg(
            sp!!.getInt(Constants.userID),
            orderData.provider.id,
            getString(R.string.pickup_location),
            mapImageUrl,
            orderData.id
        )

         // Same map request, with the marker at the delivery coordinates.
         mapImageUrl = "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=" + lang + "&markers=color:blue|" + orderData.delivering_lat + "," + orderData.delivering_lng + "&key=YOUR_GOOGLE_MAPS_API_KEY"
        SocketService.sendNewMsg(
            sp!!.getInt(Constants.userID),
            orderData.provider.id,
            getString(R.string.delivery_location),
            mapImageUrl,
            orderData.id
        )

        SocketService.sendNewMsg(
            sp!!.getInt(Constants.userID),
            orderData.provider.id,
            getString(
                R.string.welcomeMsg,
                orderData.provider.name
            ),
            null,
            orderData.id
        )


    }


    /**
     * Builds the local list for orders without a database chat. The first entry is the order note,
     * attributed to the order's user and timed at created_at.
     */
    private fun internalMessages() {

        chatMessagesList.add(

            Message(
                orderData.created_at, 0,
                "", 0.0 , 0.0 ,
                orderData.order_note ,
                OrderUser(orderData.user.balance ,
                    orderData.user.id , orderData.user.image ,
                    orderData.user.name ,  orderData.user.phone,
                    orderData.user.rate)
            )
        )
        // Drivers also get map entries that open navigation to the pickup ("Dani_") and delivery ("Dani") points
        if (sp!!.getString(Constants.userType) == "driver") {
            chatMessagesList.add(
                Message(
                    orderData.created_at, 0,
                    "Dani_", orderData.client_lat , orderData.client_lng  ,
                    "Dani_", OrderUser(
                        orderData.user.balance, orderData.user.id,
                        orderData.user.image, orderData.user.name,
                        orderData.user.phone, orderData.user.rate)
                )
            )
            chatMessagesList.add(
                Message(
                    orderData.created_at, 0,
                    "Dani", orderData.client_lat , orderData.client_lng  ,
                    "Dani",
                    OrderUser(
                        orderData.user.balance, orderData.user.id,
                        orderData.user.image, orderData.user.name,
                        orderData.user.phone, orderData.user.rate
                    )
                )
            )
        }

        // The adapter gets this same list object. Its click callback opens Google Maps navigation
        // when the tapped entry is one of the location entries, and does nothing when Maps is
        // missing.
        chatAdapter = ChatAdapter(chatMessagesList,
            applicationContext, orderData , object :ChatAdapter.ChatAdapterClickListener{
                override fun onBtnClick(position: Int) {
                    if (chatMessagesList.size > 0 &&
                        chatMessagesList[position].image != null) {
                        // Because && binds tighter than ||, the static-map image test applies only
                        // to the English pickup label. The two Arabic labels and "Dani_" match on
                        // text alone, provided the entry's image is not null. Every match
                        // navigates to the client coordinates.
                        if (chatMessagesList[position].image
                                ?.contains("https://maps.googleapis.com/maps/api/staticmap") == true &&
                            chatMessagesList[position].message == "Pickup Location" ||
                            chatMessagesList[position].message == "موقع العميل" ||
                            chatMessagesList[position].message == "موقع الاستلام" ||
                            chatMessagesList[position].message == "Dani_"){
                            if (isGoogleMapsInstalled()) {

                                val location: String = "${orderData.client_lat.toString()})" + "," +
                                        "${orderData.client_lng.toString()})"
                                val gmmIntentUri: Uri = Uri.parse("google.navigation:q=$location&mode=d")

                                val mapIntent: Intent = Intent(Intent.ACTION_VIEW, gmmIntentUri);

                                mapIntent.setPackage("com.google.android.apps.maps")
                                startActivity(mapIntent)
                            }
                        } else if (chatMessagesList[position].image
                                ?.contains("https://maps.googleapis.com/maps/api/staticmap") == true &&
                            (chatMessagesList[position].message == "Delivery Location"
                                    || chatMessagesList[position].message == "موقع التسليم" ||
                                    chatMessagesList[position].message!!.contains("تحديد") || chatMessagesList[position].message == "Dani")) {
                            if (isGoogleMapsInstalled()) {
                                val location: String = "${orderData.delivering_lat.toString()})" + "," +
                                        "${orderData.delivering_lng.toString()})"
                                val gmmIntentUri: Uri = Uri.parse("google.navigation:q=$location&mode=d")

                                val mapIntent: Intent = Intent(Intent.ACTION_VIEW, gmmIntentUri);

                                mapIntent.setPackage("com.google.android.apps.maps")
                                startActivity(mapIntent)

                            }
                        }
                    }
                }
            })


        val recyclerView = findViewById<RecyclerView>(R.id.chatRecyclerView)
        recyclerView.adapter = chatAdapter!!

    }


    /**
     * Attaches two listeners to orders/<order id>, and this class removes neither. The child
     * listener reacts when a child of the node changes, and the value listener runs on every
     * change to the node. The store image is then loaded through RealTimeDataBase.
     */
    private fun listenToDataBaseChanges(){

        val database = FirebaseDatabase.getInstance()
        val myRef = database.reference
        myRef.child("orders").child( "${orderData.id}" )
            .addChildEventListener(object :ChildEventListener{
                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {


                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {


                    // Runs only when the changed child has its own status child. For accepted or
                    // on_progress it starts a fresh local list, attaches the chat listener,
                    // disables typing and refetches the order when no bill is loaded yet; the
                    // screen is redrawn for any status.
                    if (snapshot.hasChild("status")) {
                        if ("${snapshot.value}" == "accepted" ||
                            "${snapshot.value}" == "on_progress") {
                            chatMessagesList = mutableListOf()
                            listenForNewMessages()
                            findViewById<EditText>(R.id.msgTxt).isEnabled = false

                            if (orderData.bill == null ){
                                getOrderData()
                            }

                        }
                        // The status is stored after the accepted/on_progress handling, so
                        // getOrderData() and listenForNewMessages() still see the previous
                        // status_slug.
                        orderData.status_slug = "${snapshot.value}"


                        orderStatus()
                    }
                }

                override fun onChildRemoved(snapshot: DataSnapshot) {

                }

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {

                }

                override fun onCancelled(error: DatabaseError) {

                }


            })


        myRef.child("orders"). child( "${orderData.id}" )
            .addValueEventListener( object : ValueEventListener {
                // For accepted, the inner condition always holds, so the chat listener attaches,
                // typing is disabled, and the order is refetched and redrawn. Afterwards, for any
                // status, the local slug is replaced and the screen redrawn unless the status is
                // pending. A single accepted update can therefore redraw three times in one
                // callback, plus once more for each refetch.
                override fun onDataChange(dataSnapshot: DataSnapshot) {


                    if (dataSnapshot.hasChild("status")) {

                        if ("${dataSnapshot.child("status").value}" == "accepted") {
                            orderData.status_slug = "${dataSnapshot.child("status").value}"
                            if ("${dataSnapshot.child("status").value}" == "on_progress"
                                || "${dataSnapshot.child("status").value}" == "accepted"
                            ) {
                                listenForNewMessages( )
                                findViewById<EditText>(R.id.msgTxt).isEnabled = false

                                getOrderData()

                                orderData.status_slug =
                                    "${dataSnapshot.child("status").value}"
                                orderStatus()

                            }

                            // getOrderData() is only re-fetched here when no bill has been
                            // loaded yet.
                            if (orderData.bill == null) {
                                getOrderData()
                            }
                            if (orderData.status_slug != "send" &&
                                orderData.status_slug != "waiting" &&
                                orderData.status_slug != "pending"
                            ) {
                                orderStatus()
                            }


                        }


                        orderData.status_slug = "${dataSnapshot.child("status").value}"
                        if ( orderData.status_slug != "pending"){ orderStatus( ) }


                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            })

        RealTimeDataBase.getOrderData(applicationContext, orderData.id,
            findViewById(R.id.storeImg))


        RealTimeDataBase.getOrderData(applicationContext, orderData.id,
            findViewById(R.id.storeImg))


    }


    /**
     * Uploads the picked file to images/<last path segment of the Uri>. A failed upload calls this
     * method again with the same Uri. The bitmap is decoded up front so that it can go to the
     * server after the upload.
     */
    private fun uploadImage(result: Uri) {
        val bitmap =
            BitmapFactory.decodeStream(contentResolver.openInputStream(result))
        val msgToSend: HashMap<String, Any> = HashMap()
        val msg: String = findViewById<EditText>(R.id.msgTxt).text.toString()
        val logoRef = result.lastPathSegment?.let { storageRef!!.child(it) }
        logoRef?.putFile(result)
            ?.addOnFailureListener(OnFailureListener { uploadImage(result) })
            ?.addOnSuccessListener(OnSuccessListener<UploadTask.TaskSnapshot> { taskSnapshot ->
                val urlTask = taskSnapshot.storage.downloadUrl
                // downloadUrl is a separate Task, and isSuccessful is true only if it has already
                // completed at this moment. When it has not, the message is sent without an img
                // entry.
                if (urlTask.isSuccessful) {
                    val downloadUrl = urlTask.result.toString()

                    msgToSend["img"] = downloadUrl
                }
                if (msg.length > 0) {
                    msgToSend["msg"] = msg
                }
                // Same sender and receiver rule as the send button. Without a provider, both ids
                // stay 0.
                var fromId = 0
                var toId = 0
                if (orderData.provider != null) {
                    if (sp!!.getString(Constants.userType) == "driver") {
                        fromId = sp!!.getInt(Constants.userID)
                        toId = orderData.user.id
                    } else {
                        fromId = orderData.user.id
                        toId = sp!!.getInt(Constants.userID)
                    }
                }
                msgToSend["created"] = Date().asServerString()
                msgToSend["sender"] = fromId
                msgToSend["to"] = toId
                RealTimeDataBase.createNewMsg(
                    orderData.user.id,
                    orderData.id,
                    msgToSend
                )
                // The server copy sends the bitmap as a multipart field "image" named chatImage,
                // along with the typed text, which may be empty.
                val img = RequestBody.create(
                    MediaType.parse("image/*"),
                    Constants.bitmapToString(bitmap)
                )
                val filePart =
                    MultipartBody.Part.createFormData("image", "chatImage", img)
                val message = RequestBody.create(
                    MediaType.parse("text/plain"),
                    msg
                )
                Constants.addNewMessage(applicationContext, orderData.id, message, filePart)
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 111 is the image picker. The Uri is uploaded first, then a copy is saved to the
        // cache.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            val result = data!!.data
            uploadImage(result!!)
            try {
                val chatImage: Bitmap =
                    BitmapFactory.decodeStream(contentResolver.openInputStream(result))
                // Keeps a PNG copy in the cache as imgFile.png, replacing the previous one. PNG is
                // lossless, so the quality value 80 has no effect. Only FileNotFoundException is
                // caught.
                imgFile = File(applicationContext.cacheDir, "imgFile.png")
                imgFile!!.createNewFile()
                val bos = ByteArrayOutputStream()
                chatImage.compress(Bitmap.CompressFormat.PNG, 80, bos)
                val bitMap = bos.toByteArray()
                val fos = FileOutputStream(imgFile)
                fos.write(bitMap)
                fos.flush()
                fos.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }


        }
        // Request 1100 is BillActivity. The status request runs in the background while orderData
        // is replaced at once with the returned order. The status callback later writes on_way
        // into that new object and redraws.
        if (requestCode == 1100 && resultCode == Activity.RESULT_OK) {
            changeOrderStatus("on_way")
            orderData = data!!.getSerializableExtra("orderData") as OrderData

            orderStatus()

            // vat_tax is a percentage of goods plus delivery, e.g. total 100, delivery 10,
            // vat_tax 15 gives vatTax 16.5 and cost 126.5.
            val vatTax: Double =
                if (Constants.aboutData != null) Constants.aboutData!!.vat_tax.toDouble() / 100.0 *
                    (orderData.bill.total_order_cost + orderData.bill.delivery_cost) else 0.0
            val cost =
                orderData.bill.total_order_cost + orderData.bill.delivery_cost + vatTax
            val txt =
                getString(
                    R.string.issueInvoice,
                    orderData.bill.total_order_cost,
                    orderData.bill.delivery_cost,
                    vatTax,
                    cost
                )

            // Recipient rule: a driver who placed the order writes to the provider, a serving
            // driver writes to the order's user, and a client writes to the provider.
            val user = if ((sp!!.getString(Constants.userType) == "driver")) {
                if (sp!!.getInt(Constants.userID) == orderData.user.id) {
                    orderData.provider.id
                } else {
                    orderData.user.id
                }

            } else {
                orderData.provider.id
            }

            val msgToSend: HashMap<String, Any> = HashMap()
            msgToSend["created"] = Date().asServerString()
            msgToSend["msg"] = txt
            msgToSend["to"] = user
            msgToSend["sender"] = sp!!.getInt(Constants.userID)

            // With a bill image, sending waits until Glide has decoded it. The message then goes
            // to the realtime database with the image URL, and to the server as a multipart
            // "image" named billImage. A failed image load sends nothing.
            if (orderData.bill.image != null && (orderData.bill.image != "")) {
                val context = applicationContext
                try {
                    Glide.with(context).asBitmap().load(orderData.bill.image)
                        .into(object : CustomTarget<Bitmap?>() {
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap?>?
                            ) {
                                msgToSend["img"] = orderData.bill.image

                                RealTimeDataBase.createNewMsg(
                                    orderData.user.id,
                                    orderData.id, msgToSend
                                )

                                val img: RequestBody = RequestBody.create(
                                    MediaType.parse("image/*"),
                                    Constants.bitmapToString(resource)
                                )
                                val filePart = MultipartBody.Part.createFormData(
                                    "image",
                                    "billImage", img
                                )
                                val message: RequestBody = RequestBody.create(
                                    MediaType.parse("text/plain"),
                                    txt
                                )
                                Constants.addNewMessage(
                                    applicationContext,
                                    orderData.id,
                                    message,
                                    filePart
                                )
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {}
                        })
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            } else {
                // Without a bill image, the same invoice text is sent to both places with no image
                // part.
                RealTimeDataBase.createNewMsg(
                    orderData.user.id,
                    orderData.id, msgToSend
                )

                val message: RequestBody = RequestBody.create(
                    MediaType.parse("text/plain"),
                    txt
                )
                Constants.addNewMessage(applicationContext, orderData.id, message, null)
            }


        }
    }


    /**
     * Registers the chat and offer receivers each time the screen returns to the front. It then
     * checks once whether the current user already has an offer on this order.
     */
    @SuppressLint("WrongConstant")
    override fun onResume() {
        super.onResume()
        // Register to receive message events.
        NotificationCenter().addObserver(this, NotificationType.newChatMessage, newChatMessage)
        NotificationCenter().addObserver(this, NotificationType.newOffer, newOrderOffer)

        var fireDB = FirebaseDatabase.getInstance()

        // Path orderOffers/<order user id>/<order id>/<current user id>, so each user reads only
        // their own offer entry.
        val newOffer = fireDB.reference.child("orderOffers").child(this.orderData.user.id.toString())
            .child(this.orderData.id.toString()).child(sp!!.getInt(Constants.userID).toString())


        newOffer.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onCancelled(p0: DatabaseError) {
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {

                if (dataSnapshot.childrenCount > 0) {
                    val data = dataSnapshot.value as HashMap<*, *>?
                    val orderid = (data!!["orderid"] as Long?)!!.toInt()
                    // A missing status becomes "", which counts as not pending and hides the offer
                    // button. orderid and mandoobID must be present, or the !! throws.
                    val status = if (data["status"] != null) data["status"] as String? else ""
                    val mandoobID = (data["mandoobID"] as Long?)!!.toInt()

                    // Any offer that is not pending hides the offer button. A pending offer by
                    // this user on this order also hides the offer row.
                    if (status != "pending") {
                        val btn = findViewById<Button>(R.id.readyToDeliverBtn)
                        btn.setVisibility(View.GONE)
                    }
                    else {
                        if (orderid == orderData.id){
                            if (mandoobID == sp!!.getInt(Constants.userID)){
                                val lay = findViewById<LinearLayout>(R.id.linearLayoout)
                                lay.visibility = View.GONE

                                val btn = findViewById<Button>(R.id.readyToDeliverBtn)
                                btn.setVisibility(View.GONE)
                            }
                        }
                    }

                }
            }
        })

        // A set flag is cleared and the screen closes. Otherwise, any order that is not pending
        // loads its chat, and the null check in listenForNewMessages keeps this from adding a
        // second listener.
        if (Constants.dismissChatFromAddOffer){
            Constants.dismissChatFromAddOffer = false
            finish()
        }
        else{
            if (orderData.status_slug != "pending") {
                getOrderChat()
            }
        }

    }

    /**
     * Removes the two receivers registered in onResume. onDestroy removes them again, together
     * with closeChatActivity.
     */
    override fun onPause() {
        super.onPause()
        NotificationCenter().removeObserver(this, newChatMessage)
        NotificationCenter().removeObserver(this, newOrderOffer)
    }

    override fun onDestroy() {
        super.onDestroy()
        NotificationCenter().removeObserver(this, newChatMessage)
        NotificationCenter().removeObserver(this, newOrderOffer)
        // closeChatActivity is registered once in setup, so it is removed only here.
        NotificationCenter().removeObserver(this, closeChatActivity)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the PERMISSION_ID request is handled. checkLocation runs again only when the first
        // permission in the result is granted.
        if (requestCode === PERMISSION_ID) {
            if (grantResults.isNotEmpty() && grantResults[0] === PackageManager.PERMISSION_GRANTED) checkLocation()
        }
    }

    /**
     * Requests high-accuracy updates every 10 s, allowing them as often as every 500 ms. It
     * returns early when neither fine nor coarse location is granted. When connected, updates go
     * to onLocationChanged; otherwise connect is called, which later leads to onConnected.
     */
    protected fun startLocationUpdates() {
        mLocationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(UPDATE_INTERVAL)
            .setFastestInterval(FASTEST_INTERVAL)

        if (ActivityCompat.checkSelfPermission(
                applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if(mGoogleApiClient != null){
            if(mGoogleApiClient!!.isConnected()){
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,mLocationRequest, this)
            } else {
                mGoogleApiClient!!.connect()
            }
        }
        else {
            mGoogleApiClient!!.connect()
        }

    }

    /**
     * Returns early without both location permissions. Otherwise it starts updates and stores the
     * last known location in currentLatLng when there is one. When there is none, currentLatLng
     * waits for the first onLocationChanged call.
     */
    override fun onConnected(bundle: Bundle?) {

        if (ActivityCompat.checkSelfPermission(
                applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if(mGoogleApiClient!!.isConnected){
            startLocationUpdates()
        } else {
            mGoogleApiClient!!.connect()
        }

        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLocation == null) {
            if(mGoogleApiClient!!.isConnected){
                startLocationUpdates()
            } else {
                mGoogleApiClient!!.connect()
            }
        }
        if (mLocation != null) {
            if(mGoogleApiClient!!.isConnected){
                startLocationUpdates()
            }

            currentLatLng = LatLng(mLocation!!.latitude, mLocation!!.longitude)
        }

    }

    /**
     * Asks the client to connect again after a suspension.
     */
    override fun onConnectionSuspended(i: Int) {
        println("Connection Suspended")
        mGoogleApiClient!!.connect()
    }
    /**
     * Only logs the error code; no new connection is attempted.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        println("Connection failed. Error: " + connectionResult.getErrorCode())
    }
    /**
     * Keeps currentLatLng current while updates run.
     */
    override fun onLocationChanged(location: Location?) {
        currentLatLng = LatLng(location!!.latitude, location.longitude)
    }

    /**
     * Connects only once checkLocation has built a client, so screens that never reached accepted
     * as a serving driver skip it.
     */
    override fun onStart() {
        super.onStart()
        if(mGoogleApiClient != null){
            mGoogleApiClient!!.connect()
        }
    }

    /**
     * Disconnects when the screen leaves the foreground, and only if connected. onStart connects
     * again.
     */
    override fun onStop() {
        super.onStop()
        if(mGoogleApiClient != null){
            if(mGoogleApiClient!!.isConnected)
            {
                mGoogleApiClient!!.disconnect()
            }
        }
    }

    /**
     * Smoothly scrolls to a position using SnapScroller. snapMode defaults to SNAP_TO_START, which
     * aligns the target with the top of the list.
     */
    fun RecyclerView.smoothSnapToPosition(position: Int, snapMode: Int = LinearSmoothScroller.SNAP_TO_START) {
        val smoothScroller = SnapScroller(this, snapMode, this.context)
        smoothScroller.targetPosition = position
        this.layoutManager?.startSmoothScroll(smoothScroller)
    }

    /**
     * Jumps to the last item, then repeats the jump after the next layout pass through post, so
     * items that change size during layout still end at the bottom. The repeat is skipped once the
     * activity is finishing.
     */
    private fun scrollToBottom(recyclerView: RecyclerView){
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
        val count = recyclerView.adapter!!.itemCount - 1

        layoutManager!!.scrollToPositionWithOffset(count, 0)
        recyclerView.post(Runnable {
            if(!isFinishing) {
                layoutManager.scrollToPositionWithOffset(count, 0)
            }
        })
    }
}
