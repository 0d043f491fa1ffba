/*
 * Shows one store's page: its name, address, picture, open or closed state, weekly hours and a map
 * with the store, the user and a driving route between them, plus an order button. setup reads
 * everything from the launching intent, fills the views, starts the asynchronous map and Places
 * lookups and wires the buttons. onMapReady then places both markers, frames them and calls
 * getDirections, which draws the route once the directions request returns. Marker images come
 * from getMarkerIcon, which renders an inflated layout to a bitmap through getBitmapFromView. A
 * CloseStoreActivity notification finishes the screen, and the observer and the directions
 * subscription both end in onDestroy.
 */
package com.norlafen.daniApp.activites.store

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Dot
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.maps.android.PolyUtil
import com.norlafen.daniApp.R
import com.norlafen.daniApp.activites.store.new_order.NewOrderActivity
import com.norlafen.daniApp.activites.user.auth.LoginActivity
import com.norlafen.daniApp.adapters.HoursAdapter
import com.norlafen.daniApp.classes.BaseActivity
import com.norlafen.daniApp.classes.NotificationCenter
import com.norlafen.daniApp.classes.NotificationType
import com.norlafen.daniApp.models.PlaceResult
import com.norlafen.daniApp.utils.APIClient
import com.norlafen.daniApp.utils.Constants

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_store.*
import kotlinx.android.synthetic.main.view_marker.view.*

import java.io.Serializable
import java.util.Arrays

/**
 * Implements OnMapReadyCallback so setup can pass the activity itself to getMapAsync.
 */
class StoreActivity : BaseActivity() , OnMapReadyCallback {
    private val MAX_ALPHA = 255
    /**
     * Place returned by the Places lookup; it stays null until that lookup succeeds.
     */
    var placeInfo: Place? = null

    /**
     * Assigned only when the Places result carries opening hours, so reading it before that, or
     * when there are none, throws UninitializedPropertyAccessException.
     */
    lateinit var placeOpeningHours: com.google.android.libraries.places.api.model.OpeningHours


    /**
     * Subscription of the directions request, kept so that onDestroy can dispose it.
     */
    var disposable: Disposable? = null
    private val PATTERN_DASH_LENGTH = 100

    private val PATTERN_GAP_LENGTH = 50

    private val dot = Dot()
    private val dash = Dash(PATTERN_DASH_LENGTH.toFloat())
    private val gap = Gap(PATTERN_GAP_LENGTH.toFloat())

    // Create a stroke pattern of a dot followed by a gap.
    private val patternDotted: List<PatternItem> = Arrays.asList(dot, gap)

    // Create a stroke pattern of a dash followed by a gap.
    private val patternDashed: List<PatternItem> = Arrays.asList(dash, gap)

    // Create a stroke pattern of a dot, a gap, another dot, a dash and another gap.
    private val patternMixed: List<PatternItem> = Arrays.asList(dot, gap, dot, dash, gap)

    /**
     * Pairs a label resource with a stroke pattern, where a null pattern means a solid line.
     * getDirections uses entry 1, the dashed one, which has 100px dashes and 50px gaps.
     */
    private val patterns: List<Pair<Int, List<PatternItem>?>> = listOf(
        Pair(R.string.pattern_solid, null),
        Pair(R.string.pattern_dashed, patternDashed),
        Pair(R.string.pattern_dotted, patternDotted),
        Pair(R.string.pattern_mixed, patternMixed)
    )
    /**
     * Set in onMapReady. getDirections is only called from there, so the route callback finds it
     * non-null.
     */
    private var mMap: GoogleMap? = null
    /**
     * Route style and points, built up in stages: the colour and width are set in setup, then the
     * store position and decoded route points are added when directions arrive.
     */
    val options = PolylineOptions()
    /**
     * Created on first use, which is in getDirections.
     */
    val client: APIClient by lazy { APIClient.createDirections() }
    /**
     * These are all assigned in setup from intent extras, and the map and order callbacks read
     * them, so setup must run before any of those callbacks fire.
     */
    lateinit var storeData: PlaceResult
    lateinit var store_Name : String
    lateinit var storeImgUrl : String
    lateinit var storeLatLng : LatLng
    lateinit var userLatLng : LatLng

    /**
     * Glide defaults for the store picture: the logo shows while loading, and Glide picks the disk
     * cache strategy for each resource.
     */
    private val requestOptions: RequestOptions = RequestOptions()
        .placeholder(R.drawable.logo2)
        .diskCacheStrategy(
            DiskCacheStrategy.AUTOMATIC
        )
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)

        setup()
    }

    /**
     * Registered at the end of setup under CloseStoreActivity. On that notification the screen
     * closes and posts an OpenOrdersActivity notification in its place.
     */
    private val closeStoreActivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
            NotificationCenter().postNotification(this@StoreActivity, NotificationType.OpenOrdersActivity,null)

        }
    }
    fun setup(){

        menu_btn.setOnClickListener {
            finish()
        }
        store_Name = intent.getStringExtra("storeName")
        toolbarTitle.text = store_Name
        storeName.text = store_Name
        storeAdd.text = intent.getStringExtra("storeAdd")
        storeImgUrl = intent.getStringExtra("storeImg")
        // The picture URL is also shared through Constants.selectedImg.
        Constants.selectedImg =storeImgUrl
        storeData = intent.getSerializableExtra("storeData") as PlaceResult
        // Missing coordinates default to 0.0, so an absent extra yields the point 0,0 rather than
        // an error.
        storeLatLng = LatLng(intent.getDoubleExtra("storeLat",0.0), intent.getDoubleExtra("storeLng",0.0))
        userLatLng = LatLng(intent.getDoubleExtra("userLat",0.0), intent.getDoubleExtra("userLng",0.0))



        toolbarTitle.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        // An empty URL means there is no picture. The bundled logo is then decoded with an
        // inSampleSize of 8, so an 800×800 image becomes 100×100, and it is shown as a circle.
        if(storeImgUrl == ""){
            val options = BitmapFactory.Options()
            options.inSampleSize = 8
            val img = BitmapFactory.decodeResource(resources, R.drawable.logo2, options)
            val roundedCorner = RoundedBitmapDrawableFactory.create(resources,img)
            roundedCorner.isCircular = true
            storeImg.setImageDrawable(roundedCorner)
        }else{
            // Otherwise Glide loads the URL, crops it to fill the view and rounds the corners,
            // with the logo as placeholder.
            Glide
                .with(applicationContext)
                .setDefaultRequestOptions(requestOptions)
                .load(storeImgUrl)
                .transform(CenterCrop(), RoundedCorners(100))
                .into(storeImg)
        }
        storeImg.visibility = View.VISIBLE;

        // Map fragment from the layout; getMapAsync calls onMapReady once the map can be used.
        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)


        options.color(ContextCompat.getColor(applicationContext,R.color.colorPrimary))
        options.width(5f)

        // Places must be initialised before getPlaceDetails creates its client.
        Places.initialize(applicationContext, Constants.GOOGLEMAPSAPIKEY)
        hoursRecyclerView.layoutManager = LinearLayoutManager(
            applicationContext, LinearLayoutManager.VERTICAL, false
        )

        getPlaceDetails()

        // The open/closed label follows the opening_hours passed in storeData, not the Places
        // result. Missing hours count as closed and turn the label red.
        if(storeData.opening_hours != null && storeData.opening_hours!!.open_now){
            openLbl.text = getString(R.string.open)
        }else{
            openLbl.text = getString(R.string.close)
            openLbl.setTextColor(ContextCompat.getColor(applicationContext,R.color.redColor))
        }

        // Toggles the hours list between shown and gone, flipping the arrow glyph and the button
        // text with it.
        showTimesBtn.setOnClickListener {
            if(hoursRecyclerView.visibility == View.GONE){
                arrowTxt.text = "\u2227"
                showTimesTxt.text = getString(R.string.hideTimes)
                hoursRecyclerView.visibility = View.VISIBLE
            }else{
                arrowTxt.text = "\u2228"
                showTimesTxt.text = getString(R.string.show_times)
                hoursRecyclerView.visibility = View.GONE
            }
        }

        // When the flag read under Constants.isLogged is false, the login screen opens instead.
        // Otherwise an intent to NewOrderActivity is built that carries the store and both
        // positions.
        orderBtn.setOnClickListener {
            if(sp!!.getBoolean(Constants.isLogged)){
                val intent = Intent(this@StoreActivity, NewOrderActivity::class.java)
                intent.putExtra("storeName",store_Name)
                // storeData.store_id is passed as a Serializable extra.
                intent.putExtra("storeID",storeData.store_id as Serializable)
                intent.putExtra("storeLat",storeLatLng.latitude)
                intent.putExtra("storeLng",storeLatLng.longitude)
                intent.putExtra("userLat",userLatLng.latitude)
                intent.putExtra("userLng",userLatLng.longitude)
                intent.putExtra("storeImgUrl",storeImgUrl)

                // For hours that say the store is closed, the cancelOrderMsg dialog appears. OK
                // still opens the order screen and Cancel only dismisses it. setCancelable(false)
                // keeps back presses and outside touches from closing either dialog.
                if(storeData.opening_hours != null && !storeData.opening_hours!!.open_now){
                    val alertDialogBuilder: AlertDialog.Builder
                    alertDialogBuilder = AlertDialog.Builder(this@StoreActivity)
                    alertDialogBuilder.setMessage(getString(R.string.cancelOrderMsg)).setCancelable(false)
                        .setPositiveButton(getString(R.string.ok)) { dialog, id ->
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

                        }
                        .setNegativeButton(getString(R.string.cancel)
                        ) { dialog, id ->
                            dialog.cancel()
                        }

                    val alert = alertDialogBuilder.create()
                    alert.setTitle(getString(R.string.storeClosed))
                    alert.show()
                }else if(storeData.opening_hours == null){
                    // With no hours at all, the storeClosedMsg dialog offers the same OK/Cancel
                    // choice.
                    val alertDialogBuilder: AlertDialog.Builder
                    alertDialogBuilder = AlertDialog.Builder(this@StoreActivity)
                    alertDialogBuilder.setMessage(getString(R.string.storeClosedMsg)).setCancelable(false)
                        .setPositiveButton(getString(R.string.ok)) { dialog, id ->
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)

                        }
                        .setNegativeButton(getString(R.string.cancel)
                        ) { dialog, id ->
                            dialog.cancel()
                        }

                    val alert = alertDialogBuilder.create()
                    alert.setTitle(getString(R.string.storeClosed))
                    alert.show()
                }else{
                    // An open store opens the order screen directly, with no dialog.
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            }else{
                val intent = Intent(this@StoreActivity, LoginActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }

        }
        // Paired with removeObserver in onDestroy.
        NotificationCenter().addObserver(this, NotificationType.CloseStoreActivity, closeStoreActivityReceiver)

    }
    /**
     * Asks Places for the store's hours, photo metadata and basic fields by storeData.place_id.
     * The result arrives on a listener after setup has returned.
     */
    private fun getPlaceDetails(){
        val placesClient = Places.createClient(this)
        // Specify the fields to return.
        val placeFields = listOf(Place.Field.OPENING_HOURS,Place.Field.PHOTO_METADATAS,Place.Field.ID,Place.Field.LAT_LNG,Place.Field.NAME,Place.Field.TYPES)

        // Construct a request object, passing the place ID and fields list.
        val request = FetchPlaceRequest.newInstance(storeData.place_id, placeFields)


        placesClient.fetchPlace(request).addOnSuccessListener { response ->
                val place = response.place
                placeInfo = place
                // With hours, the times section shows and HoursAdapter lists weekdayText, one line
                // per day. Without them the section hides and placeOpeningHours stays unset.
                if(place.openingHours != null){
                    placeOpeningHours = place.openingHours!!
                    timesLayout.visibility = View.VISIBLE

                    val adapter = HoursAdapter(placeOpeningHours.weekdayText, applicationContext)
                    hoursRecyclerView.adapter = adapter
                }else{
                    timesLayout.visibility = View.GONE
                }
                // Only when there is at least one photo does tapping storeLinearLayout open
                // StoreImagesActivity, passing the whole Place.
                if(place.photoMetadatas != null && place.photoMetadatas!!.size > 0){
                    storeLinearLayout.setOnClickListener {
                        val intent = Intent(applicationContext,StoreImagesActivity::class.java)
                        intent.putExtra("storeData",place)
                        startActivity(intent)
                    }
                }



            }.addOnFailureListener { exception ->
                if (exception is ApiException) {
                    exception.statusCode
                }
            }
    }

    /**
     * Both markers are added later, when their icons finish loading, so they can appear after the
     * camera has moved.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap
        getMarkerIcon(
            applicationContext,
            R.drawable.ic_store_marker_img,store_Name
        ) { bitmapDescriptor ->
            val markerOptions = MarkerOptions().position(storeLatLng).icon(bitmapDescriptor).draggable(false)
            googleMap!!.addMarker(markerOptions)
        }
        // Centres on the store first; the bounds animation below then moves the camera to show
        // both points.
        googleMap!!.moveCamera(CameraUpdateFactory.newLatLng(storeLatLng))
        getMarkerIcon(
            applicationContext,
            R.drawable.ic_user_marker_img,getString(R.string.you)
        ) { bitmapDescriptor ->
            val markerOptions = MarkerOptions().position(userLatLng).icon(bitmapDescriptor).draggable(false)
            googleMap.addMarker(markerOptions)
        }


        // Fits the store and the user into a screen-sized box with 250px padding. Any exception
        // here is caught and ignored, which leaves the camera centred on the store.
        try {
            val builder = LatLngBounds.Builder()
            builder.include(storeLatLng)
            builder.include(userLatLng)
            val bounds = builder.build()
            val width: Int = resources.displayMetrics.widthPixels
            val height: Int = resources.displayMetrics.heightPixels
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 250))
        }catch (e: Exception){

        }
        // Called here, after mMap is set, because the route callback dereferences mMap.
        getDirections()


    }

    /**
     * Requests a driving route from the store to the user. The request runs on the io scheduler
     * and its result is handled on the main thread. For example, a store at 31.5, 34.4 gives the
     * origin "31.5,34.4".
     */
    private fun getDirections(){
        val origin = "${storeLatLng.latitude},${storeLatLng.longitude}"
        val dist = "${userLatLng.latitude},${userLatLng.longitude}"
        disposable = client.getDirections(origin, dist, "driving", Constants.GOOGLEMAPSAPIKEY)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    options.add(storeLatLng)
                    // Only the first route's overview polyline is decoded. The drawn line starts
                    // at the store position and then follows those points.
                    val poly =
                        PolyUtil.decode(result.routes[0].overview_polyline.points)

                    // Entry 1 of patterns is the dashed pattern.
                    options.pattern(patterns.get(1).second); // dashed line
                    options.addAll(poly)
                    mMap!!.addPolyline(options);
                },
                {
                    // No route is drawn; the markers stay.
                }
            )

    }

    // The close receiver and the route request end with the screen.
    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
        NotificationCenter().removeObserver(this, closeStoreActivityReceiver)
    }
    /**
     * Inflates view_marker, loads the drawable resource img as a bitmap with Glide, fills in the
     * image and label text, and renders the view into a BitmapDescriptor. listener runs only from
     * onResourceReady, so a load that never completes never adds its marker.
     */
    private fun getMarkerIcon(context: Context, img: Int,txt:String, listener: (descriptor: BitmapDescriptor) -> Unit ) {
        val markerView = View.inflate(context, R.layout.view_marker, null)
        Glide.with(context).asBitmap().load(img).into(object :
            SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, glideAnimation: Transition<in Bitmap>?) {
                    markerView.markerImg.setImageBitmap(resource)
                    markerView.markerTxt.text = txt

                    val bitmap = getBitmapFromView(markerView)
                    val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
                    listener.invoke(bitmapDescriptor)
                }
            })
    }

    /**
     * Renders a view that is not attached to any window. Measuring with UNSPECIFIED gives its
     * natural size, and that size is used for the ARGB_8888 bitmap.
     */
    private fun getBitmapFromView(view: View): Bitmap {
        view.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        val returnedBitmap = Bitmap.createBitmap(
            view.measuredWidth,
            view.measuredHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(returnedBitmap)
        // Lays the view out at its measured size so its children are positioned before it draws
        // onto the canvas.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.draw(canvas)
        return returnedBitmap
    }



}
