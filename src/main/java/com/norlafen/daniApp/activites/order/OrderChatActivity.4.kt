package com.norlafen.daniApp.activites.order

import android.view.View
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.BaseActivity
import com.norlafen.daniApp.models.OrderData
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.MyPreferenceManager
import com.norlafen.daniApp.utils.RealTimeDataBase
import com.norlafen.daniApp.utils.asDate
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import kotlinx.android.synthetic.main.activity_order_chat.*
import java.util.Calendar
import java.util.TimeZone

/**
 * Screen for one order. orderStatus sets visibility, texts and enabled state of the chat, toolbars
 * and action buttons from the user's role and orderData.status_slug.
 */
class OrderChatActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener , LocationListener{

    lateinit var orderData : OrderData
    private var orderID = 0
    private var friendImg: String? = null
    private var myImg: String? = null
    /**
     * Shared, unmodified options applied as defaults to both avatar loads.
     */
    private val requestOptions = RequestOptions()

    /**
     * Requires orderData to be initialized and sp to be non-null, or this throws. Driver branches
     * also need orderData.user to be non-null.
     */
    private fun orderStatus() {

        storeName.text = orderData.store_name
        storeName_.text = orderData.store_name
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
        myImg = sp!!.getString(Constants.userImageUrl).toString()

        // Price is shown in SAR. It falls back to "0 SAR" when no request is attached yet.
        if (orderData.request != null) {

            orderData.request!!.price

            textView18.text = "${orderData.request!!.price} ${getString(R.string.sar)}"

        } else {
            textView18.text = "0 ${getString(R.string.sar)}"
        }

        val userType = sp!!.getString(Constants.userType)

        if (userType == "driver") {

            readyToDeliverBtn.visibility = View.VISIBLE
            val user_ID = sp!!.getInt(Constants.userID)
            // A driver whose own ID equals the order's user ID placed this order as a customer.
            // That driver sees the customer view with the provider's details, and the driver
            // controls are hidden.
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

            // friendImg is only assigned when an image exists, so it may still be null or hold the
            // value from an earlier call of this method.
            Glide.with(applicationContext)
                    .setDefaultRequestOptions(requestOptions)
                    .load(friendImg)
                    .transform(CenterCrop(), RoundedCorners(100))
                    .into(imageView9)

        } else {

            if (orderData.provider != null) {
                if (orderData.provider!!.image != null) {
                    // An empty image string is skipped, so friendImg never becomes empty from this
                    // branch.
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
                // With no provider yet, the name view is hidden rather than left blank.
                textView16.visibility = View.GONE
            }
            textView18.visibility = View.VISIBLE
            textView17.visibility = View.VISIBLE

            // The toolbar is left in its layout state while pending and shown for every later
            // status.
            if (orderData.status_slug != "pending") {
                toolbar_.visibility = View.VISIBLE
            }


        }


            // status_slug must be non-null here. The when below uses the same value to pick the
            // layout.
            orderStatus.text = Constants.getStatus(orderData.status_slug!!,applicationContext)
            orderStatus_.text = Constants.getStatus(orderData.status_slug!!,applicationContext)
            // Hidden by default. Only "accepted" shows it again, and only inside the time window
            // below.
            cancelOrderBtn_.visibility = View.GONE

            when (orderData.status_slug) {

                "accepted" -> {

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
                            // The action texts change only once a bill exists. Without one, the
                            // toolbar keeps whatever texts it already shows.
                            if (orderData.bill != null) {
                                mandoobActionTxt.text = getString(R.string.orderRecievedMsg)
                                mandoobActionBtn.text = getString(R.string.orderRecieved)
                            }
                            // Called only for a driver serving someone else's order in the
                            // accepted state.
                            checkLocation()
                        }
                    } else {
                        mandoobToolbar_.visibility = View.GONE
                    }


                    trackLayout.visibility = View.VISIBLE
                    callLayout.visibility = View.VISIBLE


                    val c = Calendar.getInstance()
                    c.timeZone = TimeZone.getTimeZone("UTC")
                    val today = c.timeInMillis

                    // updated_at must be non-null here or the !! throws. Its parsed instant is
                    // compared against the current epoch milliseconds.
                    val orderday = asDate(orderData.updated_at!!).time
                    val diff = today - orderday
                    // diff / 60000 truncates to whole minutes, so the cancel window runs up to
                    // just under four minutes after updated_at. For example, 239,999 ms gives 3
                    // and keeps cancel visible, while 240,000 ms gives 4 and hides it. A negative
                    // diff (updated_at ahead of this clock) also counts as inside the window.
                    val minutes = diff / 60000

                    if (minutes <= 3) {
                        cancelOrderBtn_.visibility = View.VISIBLE
                        timer.start()
                    } else {
                        cancelOrderBtn_.visibility = View.GONE
                        timer.cancel()
                    }

                    // With no request attached, the price line above was set to 0, and
                    // getOrderData_2 is called in that case.
                    if (orderData.request == null) {
                        getOrderData_2()
                    }
                }

                "on_way" -> {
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

                            // Unlike the earlier states, these texts are set whether or not a bill
                            // exists.
                            mandoobActionTxt.text = getString(R.string.orderDeliveredMsg)
                            mandoobActionBtn.text = getString(R.string.orderDelivered)
                        }
                    } else {
                        mandoobToolbar_.visibility = View.GONE


                        // Only the non-driver customer gets the toast and notification sound when
                        // the order arrives.
                        Toast.makeText(applicationContext,getString(R.string.congrats_),Toast.LENGTH_LONG).show()

                        // Any exception from the ringtone lookup or playback is printed and
                        // swallowed, so the rest of the screen still renders.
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
                    cancelOrderBtn_.visibility = View.GONE
                    timer.cancel()
                    cancelOrderBtn_.visibility = View.GONE
                    pendingLayout.visibility = View.GONE
                    chatLayout.visibility = View.VISIBLE
                    chatMsgLayout.visibility = View.VISIBLE
                    readyToDeliverBtn.visibility = View.GONE
                    // Once delivered, the chat history stays visible but sending text or images is
                    // disabled.
                    msgTxt.isEnabled = false
                    sendBtn.isEnabled = false
                    selectImgBtn.isEnabled = false


                    if (userType == "driver") {
                        mandoobToolbar_.visibility = View.GONE
                        val user_ID = sp!!.getInt(Constants.userID).toInt()
                        if (user_ID == orderData.user!!.id) {
                            Toast.makeText(applicationContext,getString(R.string.congrats),Toast.LENGTH_LONG).show()
                            // The IDs and image stored below are written after checkRate is
                            // called, for the driver-as-customer case only.
                            checkRate()
                            if (orderData.provider != null) {
                                if (sp != null) {
                                    sp!!.putInt(Constants.mandoobID, orderData.provider!!.id)
                                    sp!!.putInt(Constants.clientID, orderData.user!!.id)
                                    if (orderData.provider!!.image != null) {
                                        // Here an empty image string is never stored. The customer
                                        // branch below stores any non-null image, including an
                                        // empty one.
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
                            // Stored even when provider is null, in which case mandoob ID and
                            // image keep their previous values.
                            sp!!.putInt(Constants.orderID, orderData.id)
                        }
                    } else {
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
                        // The customer branch does not store clientID, unlike the
                        // driver-as-customer branch.
                        sp!!.putInt(Constants.orderID, orderData.id)
                    }


                    trackLayout.visibility = View.GONE
                    callLayout.visibility = View.GONE


                }
                "canceled" -> {
                    timer.cancel()
                    // The chat history stays visible after cancellation, but the input row and
                    // both toolbars are hidden.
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
                    timer.cancel()
                    chatMsgLayout.visibility = View.GONE
                    mandoobToolbar_.visibility = View.GONE
                    // Same role check as userType above, read again from preferences.
                    if (sp!!.getString(Constants.userType) == "driver"){
                        chatLayout.visibility = View.VISIBLE
                        pendingLayout.visibility = View.GONE
                        mandoobToolbar_.visibility = View.GONE
                        toolbar_.visibility = View.GONE
                        val user_ID = sp!!.getInt(Constants.userID).toInt()
                        // A driver who placed this order waits like a customer. Other drivers see
                        // the button to take it and the customer's name.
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

                        // Customers see only the pending layout until the order leaves "pending".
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





}
