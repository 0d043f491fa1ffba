package com.norlafen.daniApp.models

import java.io.Serializable

/** The server's answer for sign-in, registration and phone checks. */
data class UserResponse(val data: User?, val token: String?, val duplicated: Boolean)

/** The signed-in user's profile figures. */
data class UserData(
    val name: String,
    val image: String,
    val rate: Double,
    val role: String,
    val balance: Double,
    val income: Double
)

data class UserDataResponse(val data: UserData)

data class OrdersResponse(val data: List<OrderData>)

/** Settings the server gives the app: the support contact and the VAT rate in percent. */
data class AboutData(val contact: String, val vat_tax: Double) : Serializable

data class AboutResponse(val data: AboutData)
