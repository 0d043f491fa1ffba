package com.norlafen.daniApp.models

import java.io.Serializable

data class OrderData(var id: Int, var user: User__) : Serializable

/** A person on an order: its customer or its driver. */
data class User__(
    val balance: Double = 0.0,
    val id: Int,
    val image: String,
    val name: String,
    val phone: String,
    val rate: Double
) : Serializable
