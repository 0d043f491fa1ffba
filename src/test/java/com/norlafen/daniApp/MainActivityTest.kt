/*
 * Builds MainActivity under Robolectric and checks that it starts with five bottom-navigation
 * items and with the stores fragment showing.
 */
package com.norlafen.daniApp

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norlafen.daniApp.activites.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsWithBottomNavigationAndStoresTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The main looper is drained before checking, so that queued main-thread work, such as the
        // fragment being shown, has run before isVisible is read.
        shadowOf(Looper.getMainLooper()).idle()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)!!
        assertEquals(5, navigation.menu.size())
        assertTrue(activity.storesFragment!!.isVisible)
    }
}
