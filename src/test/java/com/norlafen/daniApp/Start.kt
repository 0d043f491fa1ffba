/*
 * Prepares the launch screen, then captures it. Three places are added to the server, fine
 * location is granted, and a GPS location is set before MainActivity is built, so everything is in
 * place when the activity is created. The run then waits for the stores list to get an adapter and
 * drains the main looper. After that it walks the decor view for visible texts and draws the decor
 * view into a bitmap, which GraphicsMode NATIVE renders with real pixels.
 */
package com.norlafen.daniApp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norlafen.daniApp.activites.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

// The host's part of starting the app (README): starts the local server stand-in, builds the
// launcher activity in Robolectric, prints the texts on its screen and saves a screenshot.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        // The host's side: a few stores on the server, and the device located among them.
        server().apply {
            // The last argument is whether the place is open now. Corner Cafe is the one passed
            // false.
            addPlace("Al Noor Bakery", 24.7141, 46.6753, listOf("bakery", "food"), true)
            addPlace("Riyadh Pharmacy", 24.7160, 46.6790, listOf("pharmacy"), true)
            addPlace("Corner Cafe", 24.7120, 46.6700, listOf("cafe"), false)
        }
        // Permission and location are both set before the activity is built, so they already hold
        // when MainActivity is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = context.getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
        shadowOf(locationManager).simulateLocation(android.location.Location("gps").apply { latitude = 24.7136; longitude = 46.6753 })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // An adapter on storesRecyclerView marks that the stores screen has received its list.
        waitUntil { activity.storesFragment?.view?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.storesRecyclerView)?.adapter != null }
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        printTexts(root)
        // The decor view already has its size from the layout done by setup(). A zero width or
        // height would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative, so the file lands under target in the test's working directory.
        val file = File("target/screenshot.png").absoluteFile
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    /**
     * Walks the view tree depth first, printing the text of every shown, non-empty TextView and
     * then descending into any ViewGroup's children.
     */
    private fun printTexts(view: View) {
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
