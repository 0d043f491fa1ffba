/*
 * Builds a two-step order screen: the first step takes free-text order details, and the second
 * shows a map with pickup and delivery markers, a delivery-time spinner, and an optional photo and
 * coupon. Launch extras decide between a service order, where the pickup point can be changed and
 * there is no photo or coupon, and a store order, which sends a store ID. The order button drives
 * the flow. It switches steps, then uploads any picked photo and clicks itself again, then sends
 * the order through RxJava and closes on success. Pickers report back through onActivityResult,
 * and markers are drawn once the map and their Glide-rendered icons are ready.
 */
package com.norlafen.daniApp.activites.store.new_order

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.cloudinary.android.MediaManager
import com.cloudinary.android.callback.ErrorInfo
import com.cloudinary.android.callback.UploadCallback
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.norlafen.daniApp.R
import com.norlafen.daniApp.activites.coupon.AddCouponActivity
import com.norlafen.daniApp.activites.store.new_order.location.LocationActivity
import com.norlafen.daniApp.adapters.TimeSpinnersDropDownAdapter
import com.norlafen.daniApp.classes.BaseActivity
import com.norlafen.daniApp.classes.NotificationCenter
import com.norlafen.daniApp.classes.NotificationType
import com.norlafen.daniApp.models.CouponData
import com.norlafen.daniApp.models.OrderType
import com.norlafen.daniApp.models.PaymentTypes
import com.norlafen.daniApp.utils.APIClient
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.LocaleHelper
import com.norlafen.daniApp.utils.MyPreferenceManager
import com.norlafen.daniApp.utils.RealTimeDataBase

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Locale

class NewOrderActivity : BaseActivity(), OnMapReadyCallback {
    /**
     * The client is built lazily from the application context, so it is created on the first order
     * request and not at launch.
     */
    private val client: APIClient by lazy {
        APIClient.create(applicationContext)
    }
    var shopName = ""
    /**
     * The delivery point is sent as delivering_lat/lng. It stays null until the delivery picker
     * returns or the order tap copies userLatLng into it.
     */
    var destinationLatLng: LatLng? = null
    /**
     * The pickup point is sent as client_lat/lng. It comes from the storeLat/storeLng extras or
     * the pickup picker, and the order is not sent while it is null.
     */
    var storeLatLng: LatLng? = null
    var pickupLatLng: LatLng? = null
    var userLatLng: LatLng? = null
    var orderDetails = ""
    var fromServices: Boolean? = null
    var modal: String? = null
    var serviceID: Int? = null
    /**
     * The order type string is sent to the API; setup switches it to the service type when the
     * fromServices extra is present.
     */
    var type: String = OrderType.general.toString()
    var selectedTime = ""
    /**
     * The delivery-time ID is sent with the order. It stays 0 until the first time entry is taken
     * as the default or another entry is chosen.
     */
    var selectedTimeID = 0
    var storeID: Int? = null
    var couponData: CouponData? = null
    /**
     * Both markers are null until their Glide-rendered icon arrives; from then on zoomMap only
     * moves them.
     */
    internal var userMarker: Marker? = null
    internal var storeMarker: Marker? = null
    lateinit var mapFragment: SupportMapFragment
    private var mMap: GoogleMap? = null
    /**
     * Holds the subscription of the latest order request.
     */
    var disposable: Disposable? = null
    var timesList = mutableListOf<String>()
    /**
     * The secure URL of the uploaded photo. Empty means no photo, and in that case null is sent.
     */
    var imgUrl: String = ""
    /**
     * The coupon code returned by the coupon screen; an empty value is sent as null.
     */
    var coupon: String = ""
    /**
     * The picked photo that is not yet uploaded. While it is non-null, the next second-step order
     * tap uploads it instead of ordering.
     */
    var targetUri: Uri? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_order)
        setup()
    }

    /**
     * Reads the launch extras and wires all views. It must run after setContentView because it
     * looks views up directly.
     */
    fun setup() {
        val s = this@NewOrderActivity

        // This finish-only listener is replaced when buttons(), called further down, sets its own
        // listener on the same button.
        s.findViewById<Button>(R.id.menu_btn).setOnClickListener {
            finish()
        }

        // The loading indicator starts hidden; placing an order or uploading a photo shows it.
        s.findViewById<View>(R.id.spin_kit3).visibility = View.GONE
        // The launching intent must carry "storeName", or the not-null assertion throws.
        shopName = intent.getStringExtra("storeName")!!
        s.findViewById<TextView>(R.id.toolbarTitle).text =
            getString(R.string.newOrder) + " \n " + shopName
        s.findViewById<TextView>(R.id.toolbarTitle).textAlignment = View.TEXT_ALIGNMENT_CENTER
        sp = MyPreferenceManager.getInstance(applicationContext)!!
        // Only the presence of the "fromServices" key matters, not its value: any extra under that
        // key makes this a service order.
        if (intent.hasExtra("fromServices")) {
            fromServices = intent.hasExtra("fromServices")
            s.findViewById<RelativeLayout>(R.id.pickupLayout).visibility = View.VISIBLE
            modal = intent.getStringExtra("modal")
            serviceID = intent.getIntExtra("modal", 0)
            // add photo
            s.findViewById<LinearLayout>(R.id.addPictureLayout).visibility = View.GONE
            // add coupon
            s.findViewById<LinearLayout>(R.id.addCouponLayout).visibility = View.GONE
            type = OrderType.service.toString()
        } else {
            s.findViewById<RelativeLayout>(R.id.pickupLayout).visibility = View.GONE
            // Store orders send storeID, which defaults to 0 when the extra is missing; service
            // orders leave it null.
            storeID = intent.getIntExtra("storeID", 0)
            type = OrderType.general.toString()
        }

        // The button starts disabled and grey to match the empty details field; the text watcher
        // toggles it from then on.
        s.findViewById<Button>(R.id.orderBtn).isEnabled = false
        s.findViewById<Button>(R.id.orderBtn).setBackgroundColor(
            ContextCompat.getColor(
                applicationContext,
                R.color.lightGray
            )
        )
        // Without these extras the point stays null. zoomMap then skips that marker, and for the
        // store point the order tap shows a toast instead of ordering.
        if (intent.hasExtra("storeLat")) {
            val lat = intent.getDoubleExtra("storeLat", 0.0)
            val lng = intent.getDoubleExtra("storeLng", 0.0)
            s.storeLatLng = LatLng(lat, lng)
        }
        if (intent.hasExtra("userLat")) {
            val lat = intent.getDoubleExtra("userLat", 0.0)
            val lng = intent.getDoubleExtra("userLng", 0.0)
            s.userLatLng = LatLng(lat, lng)
        }
        // The map arrives later in onMapReady. Until then mMap is null, so zoomMap must not run.
        mapFragment = supportFragmentManager
            .findFragmentById(R.id.map2) as SupportMapFragment
        mapFragment.getMapAsync(this@NewOrderActivity)
        buttons()
        editTextWatcher()
        // Both pickers open LocationActivity at userLatLng, which must be set. Only the request
        // code, 1111 or 1112, tells onActivityResult whether the result is the delivery or the
        // pickup point.
        findViewById<Button>(R.id.changeDelivery).setOnClickListener {
            val i = Intent(this, LocationActivity::class.java)
            i.putExtra("userLat", userLatLng!!.latitude)
            i.putExtra("userLng", userLatLng!!.longitude)
            startActivityForResult(i, 1111)
        }
        findViewById<Button>(R.id.changePickup).setOnClickListener {
            val i = Intent(this, LocationActivity::class.java)
            i.putExtra("userLat", userLatLng!!.latitude)
            i.putExtra("userLng", userLatLng!!.longitude)
            startActivityForResult(i, 1112)
        }
        // time spinner adapter
        if (Constants.timesList.size > 0) {
            // The default is the first time entry. Its label comes from time_ar when the language
            // code contains "ar" and from time_en otherwise, and the ID is the same either way.
            val x = LocaleHelper.getLanguage(applicationContext)
            if (x!!.contains("ar")) {
                selectedTime = Constants.timesList[0].time_ar
                selectedTimeID = Constants.timesList[0].id
            } else {
                selectedTime = Constants.timesList[0].time_en
                selectedTimeID = Constants.timesList[0].id
            }
            timesList = timesList.reversed().toMutableList()
            val adapter = TimeSpinnersDropDownAdapter(applicationContext, Constants.timesList)
            findViewById<Spinner>(R.id.timeSpinner).adapter = adapter
            findViewById<Spinner>(R.id.timeSpinner).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View,
                        position: Int,
                        id: Long
                    ) {
                        selectedTime = Constants.timesList[position].time_ar
                        selectedTimeID = Constants.timesList[position].id
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }

        } else {
            // The times are not loaded yet, so Constants.getTimes is called and the list is
            // checked again after a fixed 3000 ms delay. If it is still empty then, selectedTime
            // stays empty and selectedTimeID stays 0.
            Constants.getTimes(applicationContext)
            Handler().postDelayed({
                if (Constants.timesList.size > 0) {
                    val x = LocaleHelper.getLanguage(applicationContext)
                    if (x!!.contains("ar")) {
                        selectedTime = Constants.timesList[0].time_ar
                        selectedTimeID = Constants.timesList[0].id
                    } else {
                        selectedTime = Constants.timesList[0].time_en
                        selectedTimeID = Constants.timesList[0].id
                    }
                }
                timesList = timesList.reversed().toMutableList()
                val adapter = TimeSpinnersDropDownAdapter(applicationContext, Constants.timesList)
                findViewById<Spinner>(R.id.timeSpinner).adapter = adapter
                findViewById<Spinner>(R.id.timeSpinner).onItemSelectedListener =
                    object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View,
                            position: Int,
                            id: Long
                        ) {
                            selectedTime = Constants.timesList[position].time_ar
                            selectedTimeID = Constants.timesList[position].id
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {
                        }
                    }

            }, 3000)
        }
        // This runs on both paths, so the spinner gets an adapter at once. On the delayed path it
        // is built over the list as it stands now and is replaced when the delay ends.
        val adapter = TimeSpinnersDropDownAdapter(applicationContext, Constants.timesList)
        findViewById<Spinner>(R.id.timeSpinner).adapter = adapter
        findViewById<Spinner>(R.id.timeSpinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    selectedTime = Constants.timesList[position].time_ar
                    selectedTimeID = Constants.timesList[position].id
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        // The delivery label comes from reverse geocoding, which yields an empty string when no
        // geocoder is present or the lookup fails.
        if (userLatLng != null)
            s.findViewById<TextView>(R.id.deliveryLocationTxt).text = getAddressName(userLatLng!!)
    }

    /**
     * Keeps the order button enabled only while the details field holds text, checked on every
     * change. For example, deleting the last character disables the button and turns it grey
     * again.
     */
    private fun editTextWatcher() {
        findViewById<EditText>(R.id.orderDetailsTxt).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (findViewById<EditText>(R.id.orderDetailsTxt).text.toString().isNotEmpty()) {
                    findViewById<Button>(R.id.orderBtn).isEnabled = true
                    findViewById<Button>(R.id.orderBtn).background =
                        ContextCompat.getDrawable(applicationContext, R.drawable.gradient_bg)
                } else {
                    findViewById<Button>(R.id.orderBtn).isEnabled = false
                    findViewById<Button>(R.id.orderBtn).setBackgroundColor(
                        ContextCompat.getColor(
                            applicationContext,
                            R.color.lightGray
                        )
                    )
                }
            }

        })
    }

    private fun buttons() {
        val s = this@NewOrderActivity
        s.findViewById<Button>(R.id.orderBtn).setOnClickListener {
            // While the first step is visible, a tap only checks and stores the details; the order
            // itself is placed from the second step.
            if (findViewById<LinearLayout>(R.id.firstStepLayout).visibility == View.VISIBLE) {
                hideKeyboard()
                if (findViewById<EditText>(R.id.orderDetailsTxt).text.toString().isEmpty()) {
                    Toast.makeText(
                        applicationContext, getString(R.string.insertYourOrderDetails),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    orderDetails =
                        findViewById<EditText>(R.id.orderDetailsTxt).text.toString()
                    // Moving to the second step turns the button label into the place-order text
                    // and the menu icon into a close icon; the menu button reverses both.
                    findViewById<Button>(R.id.orderBtn).setText(R.string.placeOrder)
                    findViewById<LinearLayout>(R.id.firstStepLayout).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.secondStepLayout).visibility = View.VISIBLE
                    s.findViewById<ImageView>(R.id.menuImg).setImageDrawable(
                        ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.ic_close
                        )
                    )
                }
            } else {
                // A picked photo is uploaded first. On success uploadImage clears targetUri and
                // clicks this button again, so the second pass reaches the order request with
                // imgUrl set.
                if (targetUri != null) {
                    uploadImage(targetUri!!)
                    return@setOnClickListener
                }
                // Without a delivery pick, the order is delivered to the user location passed at
                // launch.
                if (destinationLatLng == null)
                    destinationLatLng = userLatLng
                if (storeLatLng == null) {
                    var x = ""
                    if (fromServices == true)
                        x = getString(R.string.selectPickupLocation)
                    Toast.makeText(applicationContext, x, Toast.LENGTH_LONG).show()
                } else {
                    // The spinner is shown and the button disabled so no second request starts
                    // while this one runs; the error handler undoes both.
                    findViewById<View>(R.id.spin_kit3).visibility = View.VISIBLE
                    findViewById<Button>(R.id.orderBtn).isEnabled = false
                    val markers = ArrayList<Double>()
                    markers.add(destinationLatLng!!.latitude)
                    markers.add(destinationLatLng!!.longitude)
                    val pickupMarkers = ArrayList<Double>()
                    pickupMarkers.add(storeLatLng!!.latitude)
                    pickupMarkers.add(storeLatLng!!.longitude)
                    var img: String? = null
                    // Empty strings mean "not set" and are sent as null instead.
                    if (imgUrl != "") img = imgUrl
                    var couponStr: String? = null
                    if (coupon != "") couponStr = coupon
                    createNewOrder(
                        type,
                        storeLatLng!!.latitude,
                        storeLatLng!!.longitude,
                        destinationLatLng!!.latitude,
                        destinationLatLng!!.longitude,
                        selectedTimeID,
                        PaymentTypes.cash_on_delivery.toString(),
                        orderDetails,
                        couponStr,
                        storeID,
                        shopName,
                        serviceID,
                        img
                    )
                }
            }
        }
        // From the second step this returns to the first step and restores the arrow icon and the
        // next label; from the first step it closes the screen.
        findViewById<Button>(R.id.menu_btn).setOnClickListener {
            if (findViewById<LinearLayout>(R.id.firstStepLayout).visibility != View.VISIBLE) {
                findViewById<ImageView>(R.id.menuImg).setImageDrawable(
                    ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.ic_left_arrow
                    )
                )
                findViewById<LinearLayout>(R.id.firstStepLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.secondStepLayout).visibility = View.GONE
                findViewById<Button>(R.id.orderBtn).setText(R.string.next)
            } else
                finish()
        }
        // Opens a content picker for any image type; the chosen file comes back under request code
        // 111.
        findViewById<Button>(R.id.addPictureBtn).setOnClickListener {
            val i = Intent()
            i.type = "image/*"
            i.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(i, 111)
        }
        findViewById<Button>(R.id.addCouponBtn).setOnClickListener {
            // Opens the coupon screen with fromOrder set; its result comes back under request code
            // 1100 with the coupon string and coupon data.
            val i = Intent(this, AddCouponActivity::class.java)
            i.putExtra("fromOrder", true)
            startActivityForResult(i, 1100)
        }
    }

    /**
     * Sends the order with the user token stored under Constants.userToken. The request runs on
     * the IO scheduler and its callbacks run on the main thread, so they can update views.
     */
    fun createNewOrder(
        type: String,
        client_lat: Double,
        client_lng: Double,
        delivering_lat: Double,
        delivering_lng: Double,
        delivery_time_id: Int,
        payment_type: String,
        order_note: String?,
        coupon_code: String?,
        store_id: Int?,
        store_name: String?,
        service_id: Int?,
        image: String?
    ) {
        this.disposable = this.client.createNewOrder(
            this.sp!!.getString(Constants.userToken).toString(),
            type,
            client_lat,
            client_lng,
            delivering_lat,
            delivering_lng,
            delivery_time_id,
            payment_type,
            order_note,
            coupon_code,
            store_id,
            store_name,
            service_id,
            image
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ data ->
                if (data.order != null) {
                    // On success the order ID and its user's ID are written to the real-time
                    // database before the screen closes.
                    RealTimeDataBase.createNewOrder(data.order!!.id, data.order!!.user.id)
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.orderSendedSuccessfully, store_name ?: ""),
                        Toast.LENGTH_LONG
                    ).show()
                    // The screen finishes first, and then a CloseStoreActivity notification is
                    // posted through NotificationCenter.
                    finish()
                    NotificationCenter().postNotification(
                        this,
                        NotificationType.CloseStoreActivity,
                        null
                    )
                }
            }, {
                // Not sent: the spinner goes and the button can be tapped again.
                findViewById<View>(R.id.spin_kit3).visibility = View.GONE
                findViewById<Button>(R.id.orderBtn).isEnabled = true
                Toast.makeText(applicationContext, getString(R.string.requestFailed), Toast.LENGTH_LONG).show()
            })
    }

    /**
     * Runs when the map requested through getMapAsync is ready. It draws the known markers, fits
     * the camera and hides the map toolbar that Google Maps otherwise shows on marker taps.
     */
    override fun onMapReady(gMap: GoogleMap) {
        mMap = gMap
        zoomMap()
        val m: UiSettings = mMap!!.uiSettings
        m.isMapToolbarEnabled = false
    }

    /**
     * Reverse-geocodes a single result and joins its feature name, locality, admin area and
     * country name with ", ". Any exception, including indexing an empty result list, returns an
     * empty string.
     */
    private fun getAddressName(latLng: LatLng): String {
        try {
            val lat = latLng.latitude
            val lon = latLng.longitude
            if (Geocoder.isPresent()) {
                val geocoder = Geocoder(this, Locale.getDefault())
                val addresses = geocoder.getFromLocation(lat, lon, 1)
                return addresses[0].featureName + ", " + addresses[0].locality + ", " + addresses[0].adminArea + ", " + addresses[0].countryName

            } else {
                return ""
            }
        } catch (e: Exception) {
            return ""
        }
    }

    /**
     * Existing markers are only moved. Missing ones are requested from getMarkerIcon and added
     * when their icon is ready, so a marker can appear after the camera has moved.
     */
    private fun zoomMap() {
        if (storeMarker != null) // Marker already created - Move to new location
            storeMarker!!.position = storeLatLng
        else {
            // Create a new store marker
            if (storeLatLng != null) {
                getMarkerIcon(
                    applicationContext,
                    R.drawable.ic_store_marker_img,
                    getString(R.string.pickup_location)
                ) { icon ->
                    // The pickup result may have asked for a marker too: only the last one stays.
                    storeMarker?.remove()
                    storeMarker =
                        mMap!!.addMarker(
                            MarkerOptions().position(storeLatLng!!).icon(icon).draggable(false)
                        )
                }

            }
        }
        // The camera jumps to the store first, so the bounds animation below starts from that
        // point.
        if (storeLatLng !== null)
            mMap!!.moveCamera(CameraUpdateFactory.newLatLng(storeLatLng))

        if (userMarker != null) // Marker already created - Move to new location
            userMarker!!.position = userLatLng
        else {
            // Create A New User Marker
            if (userLatLng != null) {
                getMarkerIcon(
                    applicationContext,
                    R.drawable.ic_user_marker_img,
                    getString(R.string.delivery_location)
                ) { icon ->
                    userMarker =
                        mMap!!.addMarker(
                            MarkerOptions().position(userLatLng!!).icon(icon).draggable(false)
                        )
                }
            }
        }

        // The bounds cover whichever points are known. If both are null, build() throws, because a
        // bounds builder needs at least one point.
        val latLngBounds = LatLngBounds.Builder()
        if (storeLatLng != null)
            latLngBounds.include(storeLatLng!!)
        if (userLatLng != null)
            latLngBounds.include(userLatLng!!)
        val bounds = latLngBounds.build()
        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels
        // The padding is in pixels on each side: on a 1080 px wide screen, 500 px per side leaves
        // 80 px across. If creating or animating the update throws, the camera is fitted again
        // with a padding of 100.
        val padding = 500
        try {
            val update = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding)
            mMap!!.animateCamera(update)
        } catch (e: Exception) {
            val update = CameraUpdateFactory.newLatLngBounds(bounds, width, height, 100)
            mMap!!.animateCamera(update)
        }
    }

    /**
     * Branches on the request code, and each branch acts only on RESULT_OK, so a cancelled picker
     * leaves all state as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1111) {
            if (resultCode == RESULT_OK) {
                val lat = data!!.getDoubleExtra("locationLat", 0.0)
                val lng = data.getDoubleExtra("locationLng", 0.0)
                // A delivery pick updates both userLatLng and destinationLatLng, so the marker,
                // the label and the order request all use the new point. userMarker must already
                // exist here.
                userLatLng = LatLng(lat, lng)
                destinationLatLng = userLatLng
                this.userMarker!!.position = userLatLng
                zoomMap()
                findViewById<TextView>(R.id.deliveryLocationTxt).text =
                    getAddressName(destinationLatLng!!)
            }
        } else if (requestCode == 1112) {
            if (resultCode == RESULT_OK) {
                val lat = data!!.getDoubleExtra("locationLat", 0.0)
                val lng = data.getDoubleExtra("locationLng", 0.0)
                // A pickup pick replaces storeLatLng, which the order sends as its client
                // coordinates.
                pickupLatLng = LatLng(lat, lng)
                storeLatLng = pickupLatLng
                if (storeMarker != null)
                    storeMarker!!.position = storeLatLng
                else {
                    if (pickupLatLng != null) {
                        getMarkerIcon(
                            applicationContext,
                            R.drawable.ic_store_marker_img,
                            getString(R.string.pickup_location)
                        ) { icon ->
                            storeMarker?.remove()
                            storeMarker =
                                mMap!!.addMarker(
                                    MarkerOptions().position(storeLatLng!!).icon(icon)
                                        .draggable(false)
                                )
                        }
                    }
                }

                zoomMap()
                findViewById<TextView>(R.id.pickupLocationTxt).text = getAddressName(pickupLatLng!!)
            }
        } else if (requestCode == 111) {
            if (resultCode == RESULT_OK) {
                // The photo is only shown here; it is uploaded when the order is placed.
                targetUri = data!!.data!!
                findViewById<ImageView>(R.id.orderImg).setImageURI(targetUri)
                findViewById<Button>(R.id.addPictureBtn).visibility = View.GONE
                findViewById<ImageView>(R.id.orderImg).visibility = View.VISIBLE
            }
        } else if (requestCode == 1100) {
            if (resultCode == RESULT_OK) {
                // The coupon code is shown and kept for the order, and the add button is hidden,
                // so only one coupon can be added.
                val couponStr = data!!.getStringExtra("couponStr")
                couponData = data.getSerializableExtra("couponData") as CouponData
                findViewById<TextView>(R.id.couponTxt).setText(couponStr)
                coupon = couponStr!!
                findViewById<Button>(R.id.addCouponBtn).visibility = View.GONE
                findViewById<TextView>(R.id.couponTxt).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Inflates the marker layout, loads the drawable as a bitmap through Glide, fills in the image
     * and label, and renders the view into a bitmap descriptor for the listener. The listener runs
     * when Glide delivers, which may be after this method has returned.
     */
    private fun getMarkerIcon(
        context: Context,
        img: Int,
        txt: String,
        listener: (BitmapDescriptor) -> Unit
    ) {
        val markerView: View = View.inflate(context, R.layout.view_marker, null)
        Glide.with(context)
            .asBitmap()
            .load(img)
            .into(object : SimpleTarget<Bitmap?>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap?>?
                ) {
                    markerView.findViewById<ImageView>(R.id.markerImg).setImageBitmap(resource)
                    markerView.findViewById<TextView>(R.id.markerTxt).text = txt
                    val bitmapDescriptor: BitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
                        getBitmapFromView(markerView)
                    )
                    listener.invoke(bitmapDescriptor)
                }
            })
    }

    private fun getBitmapFromView(view: View): Bitmap {

        // Get the dimensions of the view so we can re-layout the
        // view at its current size and create a bitmap
        // of the same size.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        // Both specs are UNSPECIFIED, so the view is measured at its natural size. A measured
        // width or height of zero would make createBitmap throw.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(widthSpec, heightSpec)
        val viewWidth = view.measuredWidth
        val viewHeight = view.measuredHeight
        // Create a bitmap backed Canvas to draw the view into.
        val bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Render this view (and all of its children) to the given Canvas.
        view.layout(0, 0, viewWidth, viewHeight)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Shows the spinner and starts an unsigned image upload of the picked file. Nothing else
     * happens until one of the callbacks below fires.
     */
    private fun uploadImage(fileUri: Uri) {
        findViewById<View>(R.id.spin_kit3).visibility = View.VISIBLE
        MediaManager.get()
            .upload(fileUri)
            .unsigned("DaniAppAndroid")
            .option("resource_type", "image")
            .callback(object : UploadCallback {
                override fun onStart(requestId: String) {
                }

                override fun onProgress(requestId: String, bytes: Long, totalBytes: Long) {
                }

                override fun onSuccess(requestId: String, resultData: Map<*, *>) {
                    // The upload's secure_url becomes imgUrl. Clearing targetUri keeps the
                    // re-click below from uploading the photo again.
                    imgUrl = resultData["secure_url"] as String
                    targetUri = null
                    // Resume placing the order now that the image is uploaded
                    findViewById<Button>(R.id.orderBtn).performClick()
                }

                override fun onError(requestId: String, error: ErrorInfo) {
                    // The order waits for its photo: the spinner goes, and the next tap uploads
                    // again since targetUri is kept.
                    findViewById<View>(R.id.spin_kit3).visibility = View.GONE
                    Toast.makeText(applicationContext, getString(R.string.requestFailed), Toast.LENGTH_LONG).show()
                }

                override fun onReschedule(requestId: String, error: ErrorInfo) {
                }
            })
            .dispatch()
    }
}
