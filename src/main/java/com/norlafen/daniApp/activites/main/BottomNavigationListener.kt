/*
 * Switches the visible screen of MainActivity when a bottom navigation tab is chosen, one fragment
 * per tab. The activity holds one nullable fragment field for each of the five tabs, and this
 * listener both reads and reassigns those fields, so the two share that state. On each selection
 * the tab's badge is cleared first. Then a block passed to activity.skate.operate hides the other
 * tabs' fragments, removes the tab's own earlier fragment and shows a new one. Returning true lets
 * the tab show as selected, while an unknown id or a caught exception returns false.
 */
package com.norlafen.daniApp.activites.main

import android.view.MenuItem
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norlafen.daniApp.R
import com.norlafen.daniApp.activites.main.fragments.DeliveryFragment
import com.norlafen.daniApp.activites.main.fragments.MyOrdersFragment
import com.norlafen.daniApp.activites.main.fragments.NotificationsFragment
import com.norlafen.daniApp.activites.main.fragments.ProfileFragment
import com.norlafen.daniApp.activites.main.fragments.StoresFragment

// Each tab hides the other fragments and replaces its own with a freshly created instance.
internal class BottomNavigationListener constructor(private val activity: MainActivity) :
    BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Every known tab follows the same steps: hide the other four fragments that exist, remove
     * its own earlier instance, then create and show a new one. A failed transaction leaves the
     * tab unselected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // The view is looked up on every selection rather than cached, so the activity's layout
        // must contain R.id.bottom_navigation. This lookup sits outside the try blocks, so a
        // failure here propagates instead of returning false.
        val bottomNavigation: BottomNavigationView = activity.findViewById(R.id.bottom_navigation)
        // The badge is cleared before the branch is chosen, so it is removed even for an unknown
        // id or when the block below throws.
        bottomNavigation.removeBadge(item.itemId)

        // Each branch hides only the four fragments that belong to other tabs. For example,
        // choosing action_orders hides stores, notifications, profile and delivery, and skips any
        // of them whose field is still null because that tab was never opened.
        when(item.itemId) {
            R.id.action_stores -> {
                try {
                    activity.skate.operate {
                        // The fields are mutable properties of the activity, so each is
                        // null-checked and then read again with !! rather than smart-cast.
                        if(activity.notificationsFragment!=null)
                            hide(activity.notificationsFragment!!)
                        if(activity.myOrdersFragment!=null)
                            hide(activity.myOrdersFragment!!)
                        if(activity.profileFragment!=null)
                            hide(activity.profileFragment!!)
                        if(activity.deliveryFragment!=null)
                            hide(activity.deliveryFragment!!)
                        // The earlier instance is removed and the field reassigned before showing,
                        // so later tab switches hide this new instance and no stale one is left.
                        if(activity.storesFragment!=null)
                            remove(activity.storesFragment!!)
                        activity.storesFragment = StoresFragment()
                        show(activity.storesFragment!!)
                    }
                } catch (e: Exception){ return false }
            }
            // Follows the same hide, remove, recreate and show steps as the stores branch, with
            // notificationsFragment as the tab's own field.
            R.id.action_notifications -> {
                try {
                    activity.skate.operate {
                        if(activity.storesFragment!=null)
                            hide(activity.storesFragment!!)
                        if(activity.myOrdersFragment!=null)
                            hide(activity.myOrdersFragment!!)
                        if(activity.profileFragment!=null)
                            hide(activity.profileFragment!!)
                        if(activity.deliveryFragment!=null)
                            hide(activity.deliveryFragment!!)
                        if(activity.notificationsFragment!=null)
                            remove(activity.notificationsFragment!!)
                        activity.notificationsFragment = NotificationsFragment()
                        show(activity.notificationsFragment!!)
                    }
                } catch (e: Exception){ return false }
            }
            // The menu id here is action_orders, but the field it recreates is myOrdersFragment.
            R.id.action_orders-> {
                try {
                    activity.skate.operate {
                        if(activity.storesFragment!=null)
                            hide(activity.storesFragment!!)
                        if(activity.notificationsFragment!=null)
                            hide(activity.notificationsFragment!!)
                        if(activity.profileFragment!=null)
                            hide(activity.profileFragment!!)
                        if(activity.deliveryFragment!=null)
                            hide(activity.deliveryFragment!!)
                        if(activity.myOrdersFragment!=null)
                            remove(activity.myOrdersFragment!!)
                        activity.myOrdersFragment = MyOrdersFragment()
                        show(activity.myOrdersFragment!!)
                    }
                } catch (e: Exception){ return false }
            }
            // Same steps as the other branches, with deliveryFragment as the tab's own field.
            R.id.action_delivery -> {
                try {
                    activity.skate.operate {
                        if(activity.storesFragment!=null)
                            hide(activity.storesFragment!!)
                        if(activity.notificationsFragment!=null)
                            hide(activity.notificationsFragment!!)
                        if(activity.myOrdersFragment!=null)
                            hide(activity.myOrdersFragment!!)
                        if(activity.profileFragment!=null)
                            hide(activity.profileFragment!!)
                        if(activity.deliveryFragment!=null)
                            remove(activity.deliveryFragment!!)
                        activity.deliveryFragment = DeliveryFragment()
                        show(activity.deliveryFragment!!)
                    }
                } catch (e: Exception){ return false }
            }
            // This branch has no braces, so the try expression is the branch itself. Its catch
            // still returns false from the whole method.
            R.id.action_profile ->
                try {
                    activity.skate.operate {
                        if(activity.storesFragment!=null)
                            hide(activity.storesFragment!!)
                        if(activity.notificationsFragment!=null)
                            hide(activity.notificationsFragment!!)
                        if(activity.myOrdersFragment!=null)
                            hide(activity.myOrdersFragment!!)
                        if(activity.deliveryFragment!=null)
                            hide(activity.deliveryFragment!!)
                        if(activity.profileFragment!=null)
                            remove(activity.profileFragment!!)
                        activity.profileFragment = ProfileFragment()
                        show(activity.profileFragment!!)
                    }
                } catch (e: Exception){ return false }
            else -> return false
        }
        // Reached only when a known tab's block finished without throwing. Unknown ids and
        // failures have already returned false.
        return true
    }

}
