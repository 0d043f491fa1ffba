package com.norlafen.daniApp.activites.user.auth

import android.content.Intent
import android.os.Bundle
import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.BaseActivity
import kotlinx.android.synthetic.main.activity_phone.*

// Takes the phone number to verify; a social sign-in's extras go on to the code screen.
class PhoneActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone)
        nextBtn.setOnClickListener {
            val phone = phoneTxt.text.toString().trim()
            if (phone.isNotEmpty()) {
                val otp = Intent(this, OTPActivity::class.java)
                intent.extras?.let { otp.putExtras(it) }
                otp.putExtra("phoneNumber", phone)
                startActivity(otp)
            }
        }
    }
}
