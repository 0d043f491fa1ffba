package com.norlafen.daniApp.utils

import android.content.Context
import java.util.Locale

// The app's language: the one saved in the preferences, else the device's.
object LocaleHelper {
    private const val SELECTED_LANGUAGE = "Locale.Helper.Selected.Language"

    fun getLanguage(context: Context): String? =
        context.getSharedPreferences(MyPreferenceManager.PREFS_NAME, Context.MODE_PRIVATE)
            .getString(SELECTED_LANGUAGE, Locale.getDefault().language)
}
