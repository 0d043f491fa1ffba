/*
 * Robolectric tests of the stores tab in MainActivity, run against a LocalServer that each test
 * seeds with places before the activity starts. Each test simulates a GPS location and builds the
 * activity. It then spins the main looper through waitUntil until the stores RecyclerView holds
 * the expected number of rows, because server answers arrive on other threads. Names are read from
 * the fragment's storesList, and the adapter's row count is checked against them. Rows are tapped
 * only after a forced measure and layout, because an unlaid RecyclerView has no ViewHolders to
 * click.
 */
package com.norlafen.daniApp

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.daniApp.activites.main.MainActivity
import com.norlafen.daniApp.activites.store.StoreActivity
import com.norlafen.daniApp.models.PlaceResult
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoresTest {

    @Before
    fun setUp() {
        server()
        // Fine location is granted before any activity exists, so a permission check made while
        // the activity starts already passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** Puts the device at (lat, lng) and opens the app on the stores tab. */
    private fun openStoresAt(lat: Double, lng: Double): MainActivity {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The provider is enabled first and the location is simulated before the activity is
        // built, so a location read during start-up already gets (lat, lng).
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng })
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun listed(activity: MainActivity): List<String> {
        val list = activity.storesFragment!!.requireView().findViewById<RecyclerView>(R.id.storesRecyclerView)!!
        // The names come from the fragment's list, and the count check ties that list to what the
        // adapter actually shows.
        return activity.storesFragment!!.storesList.map { it.name }.also { assertEquals(it.size, list.adapter!!.itemCount) }
    }

    /**
     * Waits for the exact row count, not a minimum. A list that overshoots or never reaches size
     * fails on waitUntil's ten-second timeout.
     */
    private fun waitForList(activity: MainActivity, size: Int) = waitUntil {
        val list = activity.storesFragment?.view?.findViewById<RecyclerView>(R.id.storesRecyclerView)
        list?.adapter != null && list.adapter!!.itemCount == size
    }

    private fun tapCategory(activity: MainActivity, type: String) {
        val row = activity.storesFragment!!.requireView().findViewById<RecyclerView>(R.id.categoriesRecyclerView)!!
        waitUntil { row.adapter != null }
        // Laying the row out 2000 pixels wide by hand gives its visible categories ViewHolders;
        // otherwise the lookup below returns null and the !! throws.
        row.measure(0, 0); row.layout(0, 0, 2000, 200)
        val position = com.norlafen.daniApp.utils.Constants.categoriesList.indexOfFirst { it.type == type }
        row.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun listsNearbyPlacesNearestFirstAndSavesThem() {
        // Offsets of 0.001, 0.01 and 0.03 degrees of latitude from the device give the expected
        // order Near Bakery, Middle Shop, Far Cafe, which differs from the order they are added
        // in.
        server().addPlace("Far Cafe", 10.03, 10.0, listOf("cafe"), true)
        server().addPlace("Near Bakery", 10.001, 10.0, listOf("bakery"), true)
        server().addPlace("Middle Shop", 10.01, 10.0, listOf("supermarket"), false)
        val activity = openStoresAt(10.0, 10.0)
        waitForList(activity, 3)
        assertEquals(listOf("Near Bakery", "Middle Shop", "Far Cafe"), listed(activity))
        assertTrue(FirebaseFirestore.getInstance().collection("places").documents().values.any { it["name"] == "Near Bakery" })
    }

    @Test
    fun aCategoryListsOnlyItsPlaces() {
        // Beans is nearest at 0.001 but is a cafe, so the restaurant filter leaves Pizza at 0.002
        // and Grill at 0.004, in that order.
        server().addPlace("Pizza", 20.002, 20.0, listOf("restaurant", "food"), true)
        server().addPlace("Beans", 20.001, 20.0, listOf("cafe"), true)
        server().addPlace("Grill", 20.004, 20.0, listOf("restaurant"), true)
        val activity = openStoresAt(20.0, 20.0)
        waitForList(activity, 3)
        tapCategory(activity, "restaurant")
        waitForList(activity, 2)
        assertEquals(listOf("Pizza", "Grill"), listed(activity))
        assertEquals(1, com.norlafen.daniApp.utils.Constants.categoriesList.count { it.selected })
    }

    @Test
    fun withoutACategoryAtMostSixDistinctPlacesShow() {
        // Shop i lies i thousandths of a degree north, so nearest-first order runs from Shop 1 to
        // Shop 8, and Shop 1 again repeats Shop 1's coordinates.
        for (i in 1..8) server().addPlace("Shop $i", 30.0 + i * 0.001, 30.0, listOf("store"), true)
        server().addPlace("Shop 1 again", 30.001, 30.0, listOf("store"), true)
        val activity = openStoresAt(30.0, 30.0)
        waitForList(activity, 5)
        // Six kept from the first page, one of which repeats a geometry.
        assertEquals(listOf("Shop 1", "Shop 2", "Shop 3", "Shop 4", "Shop 5"), listed(activity))
    }

    @Test
    fun aCategorySearchFollowsThePages() {
        for (i in 1..25) server().addPlace("Diner $i", 40.0 + i * 0.001, 40.0, listOf("restaurant"), true)
        val activity = openStoresAt(40.0, 40.0)
        // Only the adapter is awaited here, because the row count before a category is chosen is
        // not what this test checks.
        waitUntil { activity.storesFragment?.view?.findViewById<RecyclerView>(R.id.storesRecyclerView)?.adapter != null }
        tapCategory(activity, "restaurant")
        waitForList(activity, 25)
        assertEquals((1..25).map { "Diner $it" }, listed(activity))
    }

    @Test
    fun tappingAStoreOpensItsScreen() {
        server().addPlace("Corner Store", 50.001, 50.0, listOf("store"), true)
        val activity = openStoresAt(50.0, 50.0)
        waitForList(activity, 1)
        val list = activity.storesFragment!!.requireView().findViewById<RecyclerView>(R.id.storesRecyclerView)!!
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(StoreActivity::class.java.name, intent.component!!.className)
        assertEquals("Corner Store", intent.getStringExtra("storeName"))
        assertEquals("Corner Store", (intent.getSerializableExtra("storeData") as PlaceResult).name)
        assertEquals(50.0, intent.getDoubleExtra("userLat", 0.0), 0.0)
    }
}
