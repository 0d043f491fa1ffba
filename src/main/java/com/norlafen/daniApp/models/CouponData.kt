package com.norlafen.daniApp.models

import java.io.Serializable

/** A checked coupon: its code and the discount it gives. */
data class CouponData(val id: Int, val code: String, val discount: Double) : Serializable

data class CouponResponse(val data: CouponData)
