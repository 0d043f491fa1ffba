package com.norlafen.daniApp.models

enum class OrderType { general, service }

enum class PaymentTypes { cash_on_delivery }

/** A delivery time the customer can pick. */
data class TimeModel(val id: Int, val time_ar: String, val time_en: String)

data class TimesResponse(val data: List<TimeModel>)

data class NewOrderResponse(val order: OrderData?)
