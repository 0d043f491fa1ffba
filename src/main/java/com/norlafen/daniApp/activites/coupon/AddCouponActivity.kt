/*
 * Sends the trimmed code from couponCodeTxt, with the stored user token, to checkCoupon on an IO
 * thread and handles the reply on the main thread. On success it returns the code and the reply's
 * data to the caller with RESULT_OK and closes. On any error it shows the invalidCoupon toast and
 * keeps the screen open, so the user can edit the code and tap again.
 */
package com.norlafen.daniApp.activites.coupon

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.google.gson.JsonObject
import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.BaseActivity
import com.norlafen.daniApp.utils.APIClient
import com.norlafen.daniApp.utils.Constants
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_add_coupon.*

// Checks a coupon code with the server and returns it as couponStr and couponData.
class AddCouponActivity : BaseActivity() {

    var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_coupon)
        checkBtn.setOnClickListener {
            val code = couponCodeTxt.text.toString().trim()
            // Whitespace is trimmed first, so a field holding only spaces sends no request.
            if (code.isEmpty()) return@setOnClickListener
            val body = JsonObject().apply { addProperty("code", code) }
            // sp is filled by BaseActivity.onCreate, so the !! holds once super.onCreate has run,
            // as it has here.
            disposable = APIClient.create(applicationContext).checkCoupon(sp!!.getString(Constants.userToken).toString(), body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // it.data is the checked coupon as the server returns it; the caller gets it
                    // back under couponData.
                    setResult(Activity.RESULT_OK, Intent().putExtra("couponStr", code).putExtra("couponData", it.data))
                    finish()
                }, {
                    Toast.makeText(applicationContext, getString(R.string.invalidCoupon), Toast.LENGTH_LONG).show()
                })
        }
    }
}
