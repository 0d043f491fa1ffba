package com.norlafen.daniApp.classes

import android.os.Bundle
import com.norlafen.daniApp.R
import kotlinx.android.synthetic.main.activity_title.*

// A screen that shows its title, for the screens that the app only opens.
open class TitleActivity(private val title: Int) : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_title)
        titleTxt.text = getString(title)
    }
}
