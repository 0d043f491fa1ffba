/*
 * Turns each chat message added under a Firebase database node into a Message and appends it to
 * the activity's chatMessagesList. It then notifies the chat RecyclerView and snaps it to the end.
 * Only additions are handled, and the other callbacks do nothing. The list and the order data
 * belong to OrderChatActivity, which this listener reads and changes. The adapter is created on an
 * added child when the RecyclerView has none yet.
 */
package com.norlafen.daniApp.activites.order

import android.content.Intent
import android.net.Uri

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.norlafen.daniApp.R
import com.norlafen.daniApp.adapters.ChatAdapter
import com.norlafen.daniApp.models.Message
import com.norlafen.daniApp.models.OrderUser
import com.norlafen.daniApp.utils.asChatTime
import com.norlafen.daniApp.utils.asDate

class MessagesChildListener(private val activity: OrderChatActivity) :ChildEventListener {
    override fun onCancelled(error: DatabaseError) {
    }

    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
    }

    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
    }

    override fun onChildRemoved(snapshot: DataSnapshot) {
    }

    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
        System.out.print(snapshot)
        // The value must be a map, sender and to must be stored as Long, and created must be a
        // String, or the casts throw. msg and img may be absent.
        val message:HashMap<String,Any> = snapshot.value as HashMap<String, Any>
        val msg = if(message["msg"]!=null)message["msg"] as String else null
        val from =  (message["sender"] as Long).toInt()
        val to =  message["to"] as Long
        val date = message["created"] as String
        val img = if(message["img"]!=null)message["img"] as String else null
        val sender: OrderUser
        // Only the sender id is compared. If it equals the order user's id, the user's details are
        // copied; otherwise the message is given the provider's details.
        sender = if(activity.orderData.user.id == from){
            OrderUser(id = activity.orderData.user.id,
                image = activity.orderData.user.image,
                name = activity.orderData.user.name,
                phone = activity.orderData.user.phone,
                rate = activity.orderData.user.rate)
        }else{
            try{
                OrderUser(id = activity.orderData.provider.id,
                    image = activity.orderData.provider.image,
                    name = activity.orderData.provider.name,
                    phone = activity.orderData.provider.phone,
                    rate = activity.orderData.provider.rate)

            }catch (e:Exception){
                // If reading the provider throws, a placeholder with the sender id and empty
                // fields is used instead.
                OrderUser(id = from,image = "", name = "",phone = "", rate = 0.0)
            }
        }
        // Stays empty when the created string cannot be parsed or formatted.
        var createdDate = ""
        try{
            createdDate = asChatTime(asDate(date))
        }catch (e:Exception){
            print(e.localizedMessage)
        }
        // The new id is one more than the last message's id, or 1 for an empty list; for example,
        // a last id of 7 gives 8. index ends at the old last position, so in a non-empty list
        // index+1 is where the new message lands.
        var lastId = 0;
        var index = 0;
        if(activity.chatMessagesList.size>0){
            index = activity.chatMessagesList.size - 1
            lastId = activity.chatMessagesList[index].id + 1
        }else{
            lastId = 1
        }
        val messageModel = Message(createdDate,lastId,img,0.0,0.0,msg,sender)
        // A message counts as a duplicate when its sender, text and formatted time all equal those
        // of an existing message. The image is not compared.
        var isDuplicate = false
        for (i in activity.chatMessagesList){
            if(
                messageModel.user == i.user &&
                messageModel.message == i.message &&
                messageModel.date == i.date
            ){
                isDuplicate = true
            }
        }

        if(!isDuplicate){
            activity.chatMessagesList.add(messageModel)
            // If the single-item insert notification throws, the whole data set is refreshed
            // instead and the snap is tried again.
            try{
                activity.findViewById<RecyclerView>(R.id.chatRecyclerView).adapter?.notifyItemInserted(index+1)
                with(activity) { findViewById<RecyclerView>(R.id.chatRecyclerView).smoothSnapToPosition(chatMessagesList.size - 1) }
            }catch (e:Exception){
                activity.findViewById<RecyclerView>(R.id.chatRecyclerView).adapter?.notifyDataSetChanged()
                with(activity) { findViewById<RecyclerView>(R.id.chatRecyclerView).smoothSnapToPosition(chatMessagesList.size - 1) }
            }
        }
        // Built only while no adapter is attached. It is given chatMessagesList itself, so later
        // additions reach it through the notify calls above.
        if(activity.findViewById<RecyclerView>(R.id.chatRecyclerView).adapter == null ){
            val adapter = ChatAdapter(
                activity.chatMessagesList,
                activity.applicationContext,
                activity.orderData,object: ChatAdapter.ChatAdapterClickListener{
                // Opens Google Maps navigation for location messages. Pickup labels use the client
                // coordinates, and delivery labels use the delivering coordinates. Nothing happens
                // if the message lacks an image or text, its label matches neither group, or Maps
                // is not installed.
                override fun onBtnClick(pos: Int) {
                    val message = activity.chatMessagesList[pos]
                    if(message.image != null && message.message != null){
                        if(
                        message.message == "Pickup Location" ||
                                message.message == "موقع العميل" ||
                                message.message == "الموقع" ||
                                message.message == "Dani_"){
                            if(activity.isGoogleMapsInstalled()){
                                val lat = activity.orderData.client_lat + ")";
                                val lng = activity.orderData.client_lng + ")";
                                val gmmIntentUri =
                                    Uri.parse("google.navigation:q=$lat,$lng&mode=d")
                                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                                // Setting the package sends the intent to the Maps app rather than
                                // to any other handler of the URI.
                                mapIntent.setPackage("com.google.android.apps.maps")
                                activity.startActivity(mapIntent)
                            }
                        }else if(message.message == "Delivery Location" ||
                            message.message.contains("تحديد الوجهة") ||
                            message.message == "موقع التسليم" ||
                            message.message == "موقع التوصيل" ||
                            message.message == "Dani"){
                            if(activity.isGoogleMapsInstalled()){
                                val lat = activity.orderData.delivering_lat + ")";
                                val lng = activity.orderData.delivering_lng + ")";
                                val gmmIntentUri =
                                    Uri.parse("google.navigation:q=$lat,$lng&mode=d")
                                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                                mapIntent.setPackage("com.google.android.apps.maps")
                                activity.startActivity(mapIntent)
                            }
                        }
                    }
                }
            })
            activity.findViewById<RecyclerView>(R.id.chatRecyclerView).adapter = adapter
        }
    }

}
