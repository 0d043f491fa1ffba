/*
 * Keeps no state: each call goes to LocalBroadcastManager for the given context, with the
 * NotificationType's name as the intent action. Because of that, a new NotificationCenter() per
 * call reaches the same receivers, as MainActivity does.
 */
package com.norlafen.daniApp.classes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

// In-app notifications between screens, carried as local broadcasts named by their type.
class NotificationCenter {

    fun addObserver(context: Context, type: NotificationType, receiver: BroadcastReceiver) {
        // The filter's action is the enum constant's name, such as OpenOrdersActivity, which
        // postNotification also uses.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter(type.name))
    }

    fun removeObserver(context: Context, receiver: BroadcastReceiver) {
        // Removes the receiver from every type it was added for, which is why no type is needed.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    fun postNotification(context: Context, type: NotificationType, params: HashMap<String, String>?) {
        val intent = Intent(type.name)
        // Only string extras are sent; null params send the bare action.
        params?.forEach { (key, value) -> intent.putExtra(key, value) }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
