package com.norlafen.daniApp.activites.main

import android.view.MenuItem
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norlafen.daniApp.R
import com.norlafen.daniApp.activites.main.fragments.DeliveryFragment
import com.norlafen.daniApp.activites.main.fragments.MyOrdersFragment
import com.norlafen.daniApp.activites.main.fragments.NotificationsFragment
import com.norlafen.daniApp.activites.main.fragments.ProfileFragment
import com.norlafen.daniApp.activites.main.fragments.StoresFragment

// Each tab hides the other fragments and shows a freshly created instance of its own.
internal class BottomNavigationListener constructor(private val activity: MainActivity) :
    BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Every known tab follows the same steps: hide the other four fragments that exist, then
     * create and show a new one.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        val bottomNavigation: BottomNavigationView = activity.findViewById(R.id.bottom_navigation)
        // The tapped tab's badge is cleared even when its id matches no branch below.
        bottomNavigation.removeBadge(item.itemId)

        when(item.itemId) {
            R.id.action_stores -> {
                try {
                    activity.skate.operate {
                        // Fragments still null have never been created, so there is nothing to
                        // hide and they are skipped.
                        if(activity.notificationsFragment!=null)
                            hide(activity.notificationsFragment!!)
                        if(activity.myOrdersFragment!=null)
                            hide(activity.myOrdersFragment!!)
                        if(activity.profileFragment!=null)
                            hide(activity.profileFragment!!)
                        if(activity.deliveryFragment!=null)
                            hide(activity.deliveryFragment!!)
                        // The field is reassigned before showing, so later tab switches hide this
                        // new instance instead of an earlier one.
                        activity.storesFragment = StoresFragment()
                        show(activity.storesFragment!!)
                    }
                } catch (e: Exception){}
            }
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
                        activity.notificationsFragment = NotificationsFragment()
                        show(activity.notificationsFragment!!)
                    }
                } catch (e: Exception){}
            }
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
                        activity.myOrdersFragment = MyOrdersFragment()
                        show(activity.myOrdersFragment!!)
                    }
                } catch (e: Exception){}
            }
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
                        activity.deliveryFragment = DeliveryFragment()
                        show(activity.deliveryFragment!!)
                    }
                } catch (e: Exception){}
            }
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
                        activity.profileFragment = ProfileFragment()
                        show(activity.profileFragment!!)
                    }
                } catch (e: Exception){}
            else -> return false
        }
        // True tells the view to mark the tapped item as selected.
        return true
    }

}
