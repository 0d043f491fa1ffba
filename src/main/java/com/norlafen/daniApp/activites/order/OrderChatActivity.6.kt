package com.norlafen.daniApp.activites.order

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.norlafen.daniApp.R
import com.norlafen.daniApp.adapters.ChatAdapter
import com.norlafen.daniApp.classes.BaseActivity
import com.norlafen.daniApp.models.Message
import com.norlafen.daniApp.models.OrderData
import com.norlafen.daniApp.models.User__
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.RealTimeDataBase

class OrderChatActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener

{




    var chatMessagesList : MutableList<Message> = mutableListOf()


    // Must be assigned before internalMessages() or listenToDataBaseChanges() runs; reading it
    // earlier throws UninitializedPropertyAccessException.
    lateinit var orderData: OrderData


    private var chatAdapter: ChatAdapter? = null




    // Seeds the chat with local entries built from orderData and attaches the adapter whose click
    // handler opens turn-by-turn navigation in Google Maps.
    private fun internalMessages() {

        // The first entry is always the order note, attributed to the order's user, with an empty
        // image and 0.0 coordinates.
        chatMessagesList.add(

            Message(
                orderData.created_at, 0,
                "", 0.0 , 0.0 ,
                orderData.order_note ,
                User__(orderData.user.balance ,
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
                    "Dani_", User__(
                        orderData.user.balance, orderData.user.id,
                        orderData.user.image, orderData.user.name,
                        orderData.user.phone, orderData.user.rate)
                )
            )
            // The click handler navigates to delivering_lat/lng for "Dani" entries, whatever
            // coordinates this message carries.
            chatMessagesList.add(
                Message(
                    orderData.created_at, 0,
                    "Dani", orderData.client_lat , orderData.client_lng  ,
                    "Dani",
                    User__(
                        orderData.user.balance, orderData.user.id,
                        orderData.user.image, orderData.user.name,
                        orderData.user.phone, orderData.user.rate
                    )
                )
            )
        }

        chatAdapter = ChatAdapter(chatMessagesList,
            applicationContext, orderData , object :ChatAdapter.ChatAdapterClickListener{
                override fun onBtnClick(position: Int) {
                    if (chatMessagesList.size > 0 &&
                        chatMessagesList[position].image != null) {
                        // Because && binds tighter than ||, the static-map image check applies
                        // only to "Pickup Location"; the other three labels match on message text
                        // alone.
                        if (chatMessagesList[position].image
                                ?.contains("https://maps.googleapis.com/maps/api/staticmap") == true &&
                            chatMessagesList[position].message == "Pickup Location" ||
                            chatMessagesList[position].message == "موقع العميل" ||
                            chatMessagesList[position].message == "موقع الاستلام" ||
                            chatMessagesList[position].message == "Dani_"){
                            // setPackage limits the intent to Google Maps, so startActivity would
                            // throw ActivityNotFoundException if the app were absent; this check
                            // prevents that.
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














    // Registers two listeners on orders/<id>. Both stay attached, so status changes can reach
    // orderStatus() through either path.
    private fun listenToDataBaseChanges(){

        val database = FirebaseDatabase.getInstance()
        val myRef = database.reference
        myRef.child("orders").child( "${orderData.id}" )
            .addChildEventListener(object :ChildEventListener{
                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {



                }

                // The snapshot is one direct child of the order node, so snapshot.value is that
                // child's own value, not the whole order.
                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {


                    if (snapshot.hasChild("status")) {
                        if ("${snapshot.value}" == "accepted" ||
                            "${snapshot.value}" == "on_progress") {
                            chatMessagesList = mutableListOf()
                            listenForNewMessages()
                            findViewById<EditText>(R.id.msgTxt).isEnabled = false

                            if (orderData.bill == null ){
                                getOrderData_2()
                            }

                        }
                        // The status is stored after the accepted/on_progress handling, so
                        // getOrderData_2() and listenForNewMessages() still see the previous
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


        val database2 = FirebaseDatabase.getInstance()
        val myRef2 = database2.reference
        // A value listener fires once with the current data on attach and again on every change,
        // so this also handles the status the order already has when the screen opens.
        myRef2.child("orders"). child( "${orderData.id}" )
            .addValueEventListener( object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {


                    if (dataSnapshot.hasChild("status")) {

                        if ("${dataSnapshot.child("status").value}" == "accepted") {
                            orderData.status_slug = "${dataSnapshot.child("status").value}"
                            if ("${dataSnapshot.child("status").value}" == "on_progress"
                                || "${dataSnapshot.child("status").value}" == "accepted"
                            ) {
                                listenForNewMessages( )
                                findViewById<EditText>(R.id.msgTxt).isEnabled = false

                                getOrderData_2()

                                orderData.status_slug =
                                    "${dataSnapshot.child("status").value}"
                                orderStatus()

                            }

                            // getOrderData_2() is only re-fetched here when no bill has been
                            // loaded yet.
                            if (orderData.bill == null) {
                                getOrderData_2()
                            }
                            if (orderData.status_slug != "send" &&
                                orderData.status_slug != "waiting" &&
                                orderData.status_slug != "pending"
                            ) {
                                orderStatus()
                            }


                        }




                        // The latest status always overwrites status_slug; "pending" is the only
                        // status that skips orderStatus() on this path.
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

}
