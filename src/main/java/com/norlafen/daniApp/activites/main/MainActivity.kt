package com.norlafen.daniApp.activites.main

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.norlafen.daniApp.R
import com.norlafen.daniApp.activites.main.fragments.DeliveryFragment
import com.norlafen.daniApp.activites.main.fragments.MyOrdersFragment
import com.norlafen.daniApp.activites.main.fragments.NotificationsFragment
import com.norlafen.daniApp.activites.main.fragments.StoresFragment
import com.norlafen.daniApp.classes.BaseActivity
import skate.Skate

// The launcher: five tabs under the bottom navigation, the stores tab first.
class MainActivity : BaseActivity() {

    val skate by lazy { Skate(this, R.id.fragmentContainer) }
    var storesFragment: StoresFragment? = null
    var notificationsFragment: NotificationsFragment? = null
    var myOrdersFragment: MyOrdersFragment? = null
    var deliveryFragment: DeliveryFragment? = null
    var profileFragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        storesFragment = StoresFragment()
        skate.operate { show(storesFragment!!) }
    }
}
