/*
 * Hosts the bottom-navigation screens in fragmentContainer, and a BottomNavigationListener handles
 * each item choice. onCreate loads the about data, wires the listener, selects the stores item and
 * subscribes openOrders to the OpenOrdersActivity notification. onDestroy removes that
 * subscription. When the notification arrives, the receiver switches the selected item to orders.
 * Both item changes go through the same listener that a user's tap does.
 */
package com.norlafen.daniApp.activites.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.norlafen.daniApp.R
import com.norlafen.daniApp.activites.main.fragments.DeliveryFragment
import com.norlafen.daniApp.activites.main.fragments.MyOrdersFragment
import com.norlafen.daniApp.activites.main.fragments.NotificationsFragment
import com.norlafen.daniApp.activites.main.fragments.ProfileFragment
import com.norlafen.daniApp.activites.main.fragments.StoresFragment
import com.norlafen.daniApp.classes.BaseActivity
import com.norlafen.daniApp.classes.NotificationCenter
import com.norlafen.daniApp.classes.NotificationType
import com.norlafen.daniApp.utils.Constants
import kotlinx.android.synthetic.main.activity_main.*
import skate.Skate

// The launcher: five tabs under the bottom navigation, the stores tab first.
class MainActivity : BaseActivity() {

    /**
     * Lazy, so it is built on first use, after setContentView has created fragmentContainer.
     */
    val skate by lazy { Skate(this, R.id.fragmentContainer) }
    var storesFragment: StoresFragment? = null
    var notificationsFragment: NotificationsFragment? = null
    var myOrdersFragment: MyOrdersFragment? = null
    var deliveryFragment: DeliveryFragment? = null
    var profileFragment: ProfileFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Constants.getAboutData(applicationContext)
        // The listener is attached before selectedItemId is set, so it also receives this first,
        // programmatic selection of the stores item.
        bottom_navigation.setOnNavigationItemSelectedListener(BottomNavigationListener(this))
        bottom_navigation.selectedItemId = R.id.action_stores
        // openOrders is a property initialised when the object is constructed, before onCreate, so
        // it is already non-null here. A new NotificationCenter works because it keeps no state of
        // its own.
        NotificationCenter().addObserver(this, NotificationType.OpenOrdersActivity, openOrders)
    }

    // A placed order closes the store screen, which asks for the orders tab.
    private val openOrders = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Changing selectedItemId runs the same navigation listener as a tap, so the orders
            // screen is shown the usual way.
            bottom_navigation.selectedItemId = R.id.action_orders
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the addObserver in onCreate, so the local broadcast manager no longer holds
        // this activity after it is destroyed.
        NotificationCenter().removeObserver(this, openOrders)
    }
}
