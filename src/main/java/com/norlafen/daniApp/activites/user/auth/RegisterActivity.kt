package com.norlafen.daniApp.activites.user.auth

import android.os.Bundle
import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.TitleActivity
import kotlinx.android.synthetic.main.activity_title.*

// Registration of a phone that the server does not know yet.
class RegisterActivity : TitleActivity(R.string.register) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        detailTxt.text = intent.getStringExtra("phoneNumber")
    }
}
