package com.norlafen.daniApp.utils

import android.content.Context
import android.content.SharedPreferences

// The app's saved settings and signed-in user, in one SharedPreferences file.
class MyPreferenceManager(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs.getString(key, "")
    fun getInt(key: String): Int = prefs.getInt(key, 0)
    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)
    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()
    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    fun clearPreferences() = prefs.edit().clear().apply()

    companion object {
        const val PREFS_NAME = "daniApp"

        // Android keeps one SharedPreferences per file, so every manager sees the same values.
        fun getInstance(context: Context): MyPreferenceManager? = MyPreferenceManager(context.applicationContext)
    }
}
