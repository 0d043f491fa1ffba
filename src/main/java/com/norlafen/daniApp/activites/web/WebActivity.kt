package com.norlafen.daniApp.activites.web

import android.os.Bundle
import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.TitleActivity
import kotlinx.android.synthetic.main.activity_title.*

// Terms or privacy page, titled by the opener's pageTitle.
class WebActivity : TitleActivity(R.string.app_name) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        titleTxt.text = intent.getStringExtra("pageTitle")
    }
}
