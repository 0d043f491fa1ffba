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

/**
 * The job scheduler's part, which Robolectric leaves undone: starts each job scheduled for
 * android-job's service (photo uploads run as such jobs).
 */
fun runScheduledJobs() {
    val scheduler = context.getSystemService(android.app.job.JobScheduler::class.java)
    for (job in scheduler.allPendingJobs.filter { it.service.className.endsWith("PlatformJobService") }) {
        val constructor = android.app.job.JobParameters::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!
        var intSeen = false
        val args = constructor.parameterTypes.map { type ->
            when (type) {
                Int::class.javaPrimitiveType -> if (intSeen) 0 else job.id.also { intSeen = true }
                Boolean::class.javaPrimitiveType -> false
                android.os.PersistableBundle::class.java -> job.extras
                android.os.Bundle::class.java -> job.transientExtras
                String::class.java -> null
                else -> null
            }
        }
        val parameters = constructor.apply { isAccessible = true }.newInstance(*args.toTypedArray()) as android.app.job.JobParameters
        scheduler.cancel(job.id)
        org.robolectric.Robolectric.setupService(com.evernote.android.job.v21.PlatformJobService::class.java).onStartJob(parameters)
    }
}

/**
 * Robolectric gives each test a new application, but libraries keep the first one of the process
 * in static fields: clears those, as a new process would have them (then [context]'s application
 * starts them again).
 */
fun asInANewProcess() {
    for (type in listOf(androidx.localbroadcastmanager.content.LocalBroadcastManager::class.java,
            com.cloudinary.android.MediaManager::class.java, com.evernote.android.job.JobManager::class.java))
        type.declaredFields.filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && it.type == type }
            .forEach { it.isAccessible = true; it.set(null, null) }
    com.evernote.android.job.JobApi.values().forEach { it.invalidateCachedProxy() }
    (context as DaniApp).onCreate()
}
