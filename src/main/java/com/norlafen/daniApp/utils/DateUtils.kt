package com.norlafen.daniApp.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Dates as the server and the chat store them: "yyyy-MM-dd HH:mm:ss" in UTC.
private fun serverFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }

fun asDate(date: String): Date = serverFormat().parse(date)!!

fun Date.asServerString(): String = serverFormat().format(this)

/** A chat message's time as the person reads it, e.g. "16/12 05:30 PM". */
fun asChatTime(date: Date): String = SimpleDateFormat("dd/MM hh:mm a", Locale.ENGLISH).format(date)
