/*
 * Robolectric tests of MainActivity's bottom navigation and of its profile tab, run against the
 * local server with users made by signIn. setUp clears the stored preferences, so a test is logged
 * out unless it signs in. Tabs are switched by setting selectedItemId, and waitUntil spins the
 * main looper until the fragment, or the data it loads, shows up. Figures are read from the shared
 * Constants.profileList or from the counter TextViews of rows laid out by hand.
 */
package com.norlafen.daniApp

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norlafen.daniApp.activites.main.MainActivity
import com.norlafen.daniApp.activites.user.auth.LoginActivity
import com.norlafen.daniApp.activites.web.WebActivity
import com.norlafen.daniApp.models.ProfileModel
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.MyPreferenceManager
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TabsAndProfileTest {

    @Before
    fun setUp() {
        server()
        signOut()
    }

    private fun openProfile(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)!!.selectedItemId = R.id.action_profile
        waitUntil { activity.profileFragment?.isResumed == true }
        return activity
    }

    private fun rows(activity: MainActivity): RecyclerView = activity.profileFragment!!.requireView().findViewById(R.id.profileRecyclerView)!!

    private fun counter(activity: MainActivity, row: Int): String {
        val list = rows(activity)
        // A 4000-pixel-tall layout gives every profile row a ViewHolder; without it, rows outside
        // the laid-out area have none and the !! throws.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(R.id.counter)!!.text.toString()
    }

    @Test
    fun eachTabShowsItsFragment() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)!!
        // These are getters rather than fragments because each property is nullable and is read
        // only inside waitUntil, after its tab has been selected.
        val tabs = mapOf<Int, () -> androidx.fragment.app.Fragment?>(
            R.id.action_notifications to { activity.notificationsFragment },
            R.id.action_orders to { activity.myOrdersFragment },
            R.id.action_delivery to { activity.deliveryFragment },
            R.id.action_stores to { activity.storesFragment })
        for ((id, fragment) in tabs) {
            navigation.selectedItemId = id
            waitUntil { fragment()?.isVisible == true }
            assertFalse(activity.storesFragment!!.isVisible && id != R.id.action_stores)
        }
        // Back on a tab seen before, and the same tab again: one instance of it is left.
        navigation.selectedItemId = R.id.action_stores
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Counted after idling, so a duplicate added by the last selection would already be in the
        // fragment manager.
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is com.norlafen.daniApp.activites.main.fragments.StoresFragment })
    }

    @Test
    fun loggedOutProfileOpensLogin() {
        val activity = openProfile()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun loggedInProfileShowsTheServersFigures() {
        val user = signIn("966511111111")
        user.addProperty("rate", 4.5); user.addProperty("balance", 12.5)
        server().orders.add(com.google.gson.JsonObject().apply { addProperty("id", 1); addProperty("user_id", user["id"].asInt) })
        val activity = openProfile()
        val name = activity.profileFragment!!.requireView().findViewById<TextView>(R.id.userNameLbl)!!
        // Both conditions are awaited together, so neither figure is read before the server's
        // answers have reached the screen.
        waitUntil { name.text == "User 966511111111" && Constants.profileList[1].number == 1.0 }
        assertEquals(12.5, Constants.profileList[0].number, 0.0)
        // Rows 0 to 2 are balance, order count and rate. A balance of 12.5 is shown with two
        // decimals as 12.50, while the rate 4.5 keeps one.
        assertEquals("12.50", counter(activity, 0))
        assertEquals("1", counter(activity, 1))
        assertEquals("4.5", counter(activity, 2))
    }

    @Test
    fun driverRowsAndNegativeBalance() {
        val user = signIn("966522222222", "driver")
        user.addProperty("balance", 7.25); user.addProperty("income", 300.0)
        val activity = openProfile()
        // A driver's list is expected to have ten rows; waiting for row 1 to become non-zero
        // ensures the income figure has arrived.
        waitUntil { Constants.profileList.size == 10 && Constants.profileList[1].number != 0.0 }
        assertEquals(activity.getString(R.string.totalIncome), Constants.profileList[1].name)
        assertFalse(Constants.profileList.any { it.name == activity.getString(R.string.joinToUs) })
        // A driver's balance of 7.25 is expected with a leading minus as -7.25, and an income of
        // 300.0 without decimals as 300.
        assertEquals("-7.25", counter(activity, 0))
        assertEquals("300", counter(activity, 1))
    }

    @Test
    fun aFailedProfileRequestIsNotRepeated() {
        signIn("966577777777")
        // A session that the server no longer knows: its profile answer has no user.
        MyPreferenceManager.getInstance(context)!!.putString(Constants.userToken, "expired")
        // Earlier recorded requests are cleared, so only those made after opening the profile are
        // counted.
        server().calls.clear()
        openProfile()
        waitUntil { "GET user/profile" in server().calls.toList() }
        // The looper keeps running for another half second, so a repeated request would be
        // recorded before the count is taken.
        val end = System.currentTimeMillis() + 500
        waitUntil { System.currentTimeMillis() > end }
        assertEquals(1, server().calls.count { it == "GET user/profile" })
    }

    @Test
    fun sentJoinRequestDropsTheJoinRow() {
        val user = signIn("966533333333")
        // Writing sendRequest true under usersToMandoobs for this user's id marks a join request
        // as already sent.
        FirebaseDatabase.getInstance().reference.child("usersToMandoobs").child(user["id"].asString)
            .setValue(hashMapOf("sendRequest" to true))
        val activity = openProfile()
        waitUntil { Constants.userSendRequest }
        waitUntil { rows(activity).adapter!!.itemCount == Constants.profileList.size }
        assertFalse(Constants.profileList.any { it.name == activity.getString(R.string.joinToUs) })
    }

    @Test
    fun termsRowOpensTheWebPage() {
        signIn("966544444444")
        val activity = openProfile()
        val list = rows(activity)
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        // The terms row is found by its label rather than a fixed position, because the rows
        // before it vary, as the driver test shows.
        val terms = Constants.profileList.indexOfFirst { it.name == activity.getString(R.string.terms) }
        list.findViewHolderForAdapterPosition(terms)!!.itemView.performClick()
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        assertEquals(activity.getString(R.string.terms), intent.getStringExtra("pageTitle"))
    }

    @Test
    fun arabicDriverBalanceHasTheSignAfter() {
        // The default locale is switched for the whole JVM, so the finally block restores
        // Locale.US for the tests that follow.
        Locale.setDefault(Locale("ar"))
        try {
            signIn("966555555555", "driver")
            val adapter = com.norlafen.daniApp.adapters.ProfileAdapter(
                listOf(ProfileModel(context.getDrawable(R.drawable.ic_balance_)!!, context.getString(R.string.balance), 12.5, 0)), context)
            val holder = adapter.onCreateViewHolder(android.widget.FrameLayout(context), 0)
            adapter.onBindViewHolder(holder, 0)
            // Under Arabic, the driver's minus sign is expected after the digits, as in 12.50-.
            assertEquals("12.50-", holder.counter.text.toString())
        } finally {
            Locale.setDefault(Locale.US)
        }
    }

    @Test
    fun logoutClearsTheSession() {
        signIn("966566666666")
        val activity = openProfile()
        activity.profileFragment!!.requireView().findViewById<android.view.View>(R.id.logoutBtn)!!.performClick()
        val sp = MyPreferenceManager.getInstance(context)!!
        // The preference flag is polled because logout may complete after the click returns; the
        // user id then reads 0 and the token is empty.
        waitUntil { !sp.getBoolean(Constants.isLogged) }
        assertEquals(0, sp.getInt(Constants.userID))
        assertTrue(sp.getString(Constants.userToken).isNullOrEmpty())
    }
}
