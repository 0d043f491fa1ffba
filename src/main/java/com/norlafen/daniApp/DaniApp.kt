package com.norlafen.daniApp

import android.app.Application
import com.cloudinary.android.MediaManager
import com.facebook.FacebookSdk

class DaniApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // What facebook-core's init provider does where library manifests are merged.
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(this)
        // Photo uploads go to the address of the setting media_upload_url. MediaManager is one per
        // process: a host that creates the application again (Robolectric's tests) keeps the first.
        try {
            MediaManager.init(this, mapOf(
                "cloud_name" to getString(R.string.media_cloud_name),
                "upload_prefix" to getString(R.string.media_upload_url)))
        } catch (alreadyInitialized: IllegalStateException) {
        }
    }

    companion object {
        lateinit var instance: DaniApp
    }
}
