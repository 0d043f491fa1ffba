/*
 * Keeps one Socket.IO client in socket and turns two server events into in-app notifications
 * through NotificationCenter. sendNewMsg emits on that same socket, so it has no effect until
 * connectSocket has run.
 */
package com.norlafen.daniApp.utils

import android.content.Context
import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.NotificationCenter
import com.norlafen.daniApp.classes.NotificationType
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject

// The live connection to the server (address: the socket_url setting). Its "newMessage" and
// "newOffer" events reach the screens as in-app notifications.
object SocketService {

    var socket: Socket? = null

    fun connectSocket(context: Context) {
        val appContext = context.applicationContext
        // Listeners are registered before connect(), so no event is lost between connecting and
        // listening.
        socket = IO.socket(appContext.getString(R.string.socket_url)).apply {
            // Only the first event argument is passed on, as a string; an event with no arguments
            // yields the text "null".
            on("newMessage") { args ->
                NotificationCenter().postNotification(appContext, NotificationType.newChatMessage,
                    hashMapOf("message" to args.firstOrNull().toString()))
            }
            on("newOffer") { args ->
                NotificationCenter().postNotification(appContext, NotificationType.newOffer,
                    hashMapOf("offerArray" to args.firstOrNull().toString()))
            }
            connect()
        }
    }

    fun sendNewMsg(from: Int, to: Int, msg: String, img: String?, orderId: Int) {
        // If socket is still null, the message is dropped without any error. On Android, a null
        // img removes the img key from the JSON.
        socket?.emit("newMessage", JSONObject().apply {
            put("sender", from); put("to", to); put("msg", msg); put("img", img); put("order_id", orderId)
        })
    }
}
