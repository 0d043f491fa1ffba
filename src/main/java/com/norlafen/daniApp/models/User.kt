/*
 * Holds one user account as a flat set of mutable, non-null properties covering profile, balance,
 * ratings, order counts and transport details, and implements Java Serializable so a whole
 * instance can be written to and read back from a byte stream.
 */
package com.norlafen.daniApp.models

import java.io.Serializable

/**
 * Every constructor parameter is required and none has a default, so callers must supply all of
 * them; equals, hashCode, copy and toString use every property, and since each is a String,
 * Boolean, Int or Double, serialization needs no extra handling.
 */
data class User(
    var access_token: String,
    var active: Boolean,
    var api_token: String,
    var balance: Double,
    var birthday: String,
    var device_os: String,
    var email: String,
    var gender: String,
    var id: Int,
    var image: String,
    var name: String,
    var notifications_status: Int,
    var order_delivering_count: Int,
    var ordersRating: Double,
    var orders_count: Int,
    var phone: String,
    var rate: Double,
    var role: String,
    var serviceRating: Double,
    var social_provider: String,
    var addBalance: Double,
    var bank: String,
    var bankNumber: String,
    var birthYear: String,
    var block: Boolean,
    var coupon: Int,
    var createdAt: String,
    var debt: Double,
    var deleted: Boolean,
    var hasCoupon: Boolean,
    var img: String,
    var manufacturingYear: String,
    var ratePercent: Double,
    var tasksCount: Double,
    var language: String,
    var transportImages: String,
    var transportLicense: String,
    var transportType: String,
    var type: String,
    var updatedAt: String,
    var username: String,
    var notif: Boolean


) : Serializable
