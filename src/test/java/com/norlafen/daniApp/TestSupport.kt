package com.norlafen.daniApp

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.MyPreferenceManager
import localserver.LocalServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

val context: Context get() = RuntimeEnvironment.getApplication()

fun server(): LocalServer = LocalServer.start(context.getString(R.string.api_base_url))

/** Runs the main looper until [done] holds: server answers arrive on other threads. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Signs [phone]'s user in on this device as the app does after a login. */
fun signIn(phone: String, role: String = "client"): com.google.gson.JsonObject {
    val user = server().addUser("User $phone", phone, "$phone@example.com", role)
    Constants.saveUserData(context, true, user["id"].asInt, user["name"].asString, user["email"].asString,
        role, "", "", "", phone, user["api_token"].asString)
    return user
}

fun signOut() = MyPreferenceManager.getInstance(context)!!.clearPreferences()
