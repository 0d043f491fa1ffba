/*
 * Gives subclasses the preference manager in sp, set during onCreate, and a hideKeyboard helper.
 */
package com.norlafen.daniApp.classes

import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import com.norlafen.daniApp.utils.MyPreferenceManager

// The base of every screen: the shared preferences and the keyboard.
open class BaseActivity : AppCompatActivity() {

    /**
     * Null until onCreate has run, so subclasses read it after super.onCreate.
     */
    var sp: MyPreferenceManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sp = MyPreferenceManager.getInstance(applicationContext)
    }

    fun hideKeyboard() {
        // Falls back to the decor view when nothing has focus, so there is still a view to take
        // the window token from.
        val view = currentFocus ?: window.decorView
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
