package com.norlafen.daniApp.models

import android.graphics.drawable.Drawable

/** One row of the profile menu: type 0 shows a counter, 1 the add-coupon button, others an arrow. */
data class ProfileModel(var img: Drawable, var name: String, var number: Double, var type: Int)
