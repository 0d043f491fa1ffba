package com.norlafen.daniApp.activites.coupon

import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.TitleActivity

class AddCouponActivity : TitleActivity(R.string.addCoupon)
