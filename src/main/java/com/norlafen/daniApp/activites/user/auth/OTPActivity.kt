/*
 * Verifies a phone number with Firebase phone auth and then signs the user in to the app's own
 * backend. setup reads the phone number from the Intent, and on the social path also a User and a
 * token. It wires six one-digit fields and starts verification shortly after. onCodeSent stores
 * the verification id and the resend token and starts the resend countdown. When the last digit is
 * typed, or Firebase verifies on its own, a credential is signed in, and loginAsSocial picks
 * registerUser or loginUser; both store the returned profile and clear the task into MainActivity.
 */
package com.norlafen.daniApp.activites.user.auth

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import com.norlafen.daniApp.R
import com.norlafen.daniApp.activites.main.MainActivity
import com.norlafen.daniApp.classes.BaseActivity
import com.norlafen.daniApp.models.ProfileModel
import com.norlafen.daniApp.models.User
import com.norlafen.daniApp.utils.APIClient
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.LocaleHelper
import com.norlafen.daniApp.utils.MyPreferenceManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_otp.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.HttpException

class OTPActivity : BaseActivity() {

    /**
     * Set from the "phoneNumber" extra. The Firebase calls trim it and prefix "+", while the
     * backend calls send it exactly as stored.
     */
    lateinit var phoneNumber: String
    /**
     * Only set on the social path; registerUser and updateUserInfo dereference it with !!, so they
     * must only run when loginAsSocial is true.
     */
    var user: User? = null
    /**
     * Becomes true when the Intent merely has a "loginAsSocial" extra, whatever its value. After
     * Firebase sign-in it chooses registerUser over loginUser.
     */
    var loginAsSocial: Boolean = false
    /**
     * Stays empty until onCodeSent fills it; the digit listeners pass it to getCredential.
     */
    private var storedVerificationId: String = ""
    /**
     * Assigned in onCodeSent; it must be set before the resend button is tapped, since reading an
     * unset lateinit throws.
     */
    private lateinit var resendToken: PhoneAuthProvider.ForceResendingToken
    /**
     * Both callbacks and auth are created in initCallBacks, which setup runs before any
     * verification request is made.
     */
    private lateinit var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
    private lateinit var auth: FirebaseAuth
    private var smsCode: String = ""
    /**
     * Filled asynchronously from FirebaseInstanceId in setup and empty until that succeeds.
     * registerUser sends it as the device token and loginUser as "access_token".
     */
    var fcmToken: String = ""
    /**
     * Holds only the latest subscription: each request overwrites it, and onDestroy disposes
     * whatever is held then.
     */
    var disposable: Disposable? = null
    /**
     * Built on first use with the application context, so the client does not hold the activity.
     */
    val client by lazy { APIClient.create(applicationContext) }
    /**
     * Assigned by registerUser to a PNG in the cache directory, which is then attached as the
     * "image" part.
     */
    var imgFile: File? = null
    /**
     * Seconds shown by the countdown; each tick reads and then decrements it, and the resend
     * button resets it to 120.
     */
    var resendTime = 120
    /**
     * On the social path this comes from the "userToken" extra; registerUser declares its own
     * local named token.
     */
    var token: String? = ""
    /**
     * The layout must be set before setup, because setup touches the synthetic views at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        setup()
    }

    /**
     * Order matters here: initCallBacks must run before the delayed sendVerificationCode, because
     * that call uses callbacks and the Firebase result handlers use auth.
     */
    private fun setup() {
        // The code entry area stays hidden until onCodeSent reports that an SMS was sent.
        linearLayout4.visibility = View.GONE
        toolbarTitle.text = getString(R.string.phoneVerify)
        initCallBacks()
        textListeners()
        if (intent.hasExtra("loginAsSocial")) {
            loginAsSocial = true
            user = intent.getSerializableExtra("user") as User
            token = intent.getStringExtra("userToken")
        }
        // Required extra: if it is missing, the !! throws and the screen cannot open.
        phoneNumber = intent.getStringExtra("phoneNumber")!!
        // For Arabic the digits are typed right to left, so focus starts on code6 and the
        // listeners move it down toward code1.
        if (LocaleHelper.getLanguage(applicationContext)!!.contains("ar")){
            code6.requestFocus()
        }else
            code1.requestFocus()
        // Keeps the soft keyboard up so the first digit can be typed at once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        // One task: the timer's thread ends once the code has been asked for.
        val sendTimer = Timer()
        // This TimerTask runs once on the Timer's own background thread, 100 ms after setup,
        // rather than on the main thread.
        sendTimer.schedule(object : TimerTask(){
            override fun run() {
                sendVerificationCode(phoneNumber)
                sendTimer.cancel()
            }
        }, 100)


        phoneNumberTxt.text = phoneNumber

        // Resetting resendTime makes the next countdown start again at 02:00. The stored
        // resendToken asks Firebase to send a fresh SMS rather than reuse the pending one.
        resendBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                resendTime=120
                resendVerificationCode(phoneNumber, resendToken)
            }
        })
        // Asynchronous: any request made before this succeeds carries an empty fcmToken. Passing
        // the activity scopes the listener to its lifecycle.
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener(this) { instanceIdResult -> fcmToken =instanceIdResult.token }

        menu_btn.setOnClickListener { finish() }

    }

    /**
     * Same request as sendVerificationCode, plus the force-resend token. Its outcome arrives on
     * the same callbacks, so onCodeSent stores the new id and restarts the countdown.
     */
    private fun resendVerificationCode(
        phoneNumber: String,
        token: PhoneAuthProvider.ForceResendingToken
    ) {
        PhoneAuthProvider.getInstance()
            .verifyPhoneNumber(
                "+"+phoneNumber.trim(),
                60, TimeUnit.SECONDS,
                this,
                callbacks,
                token
            )
    }

    /**
     * Chains the six fields: each field's afterTextChanged moves focus to the next one. The order
     * is code1→code6 normally and code6→code1 for Arabic, and the last field in the chain builds
     * the code. Focus moves on any change, deletions included. For example, in left-to-right mode
     * an edit in code3 sends focus to code4.
     */
    private fun textListeners() {
        if (LocaleHelper.getLanguage(applicationContext)!!.contains("ar")){
            code6.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun afterTextChanged(p0: Editable?) {
                    requestFoxusToText(code5)
                }
            })
            code5.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun afterTextChanged(p0: Editable?) {
                    requestFoxusToText(code4)
                }
            })
            code4.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun afterTextChanged(p0: Editable?) {
                    requestFoxusToText(code3)
                }
            })
            code3.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun afterTextChanged(p0: Editable?) {
                    requestFoxusToText(code2)
                }
            })
            code2.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun afterTextChanged(p0: Editable?) {
                    requestFoxusToText(code1)
                }
            })
            code1.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                // This is the last field in the Arabic order. It drops all focus, hides the
                // keyboard and joins the fields from code6 down to code1.
                override fun afterTextChanged(p0: Editable?) {

                    code1.clearFocus()
                    code2.clearFocus()
                    code3.clearFocus()
                    code4.clearFocus()
                    code5.clearFocus()
                    code6.clearFocus()
                    this@OTPActivity.hideKeyboard()
                    // Joined right to left: if code6…code1 hold 1,2,3,4,5,6, the result is
                    // "123456", which matches the order in which the digits were typed.
                    val code = "${code6.text}${code5.text}${code4.text}${code3.text}${code2.text}${code1.text}"
                    smsCode = code
                    // Verification runs only once the joined text has at least six characters.
                    // Clearing the fields after a wrong code also fires this listener, but then
                    // the text is shorter and nothing is sent.
                    if (code.length > 5 && code != "")
                        verifyPhoneNumberWithCode(storedVerificationId, code)
                }
            })
        }else{
            code1.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun afterTextChanged(p0: Editable?) {
                    requestFoxusToText(code2)
                }
            })
            code2.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun afterTextChanged(p0: Editable?) {
                    requestFoxusToText(code3)
                }
            })
            code3.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun afterTextChanged(p0: Editable?) {
                    requestFoxusToText(code4)
                }
            })
            code4.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun afterTextChanged(p0: Editable?) {
                    requestFoxusToText(code5)
                }
            })
            code5.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun afterTextChanged(p0: Editable?) {
                    requestFoxusToText(code6)
                }
            })
            code6.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                // Last field in left-to-right order. It drops focus from all six fields, hides the
                // keyboard and tries verification once every digit is present.
                override fun afterTextChanged(p0: Editable?) {

                    code1.clearFocus()
                    code2.clearFocus()
                    code3.clearFocus()
                    code4.clearFocus()
                    code5.clearFocus()
                    code6.clearFocus()
                    this@OTPActivity.hideKeyboard()
                    // For example, code1…code6 holding 4,8,1,5,9,2 gives "481592".
                    val code = "${code1.text}${code2.text}${code3.text}${code4.text}${code5.text}${code6.text}"
                    smsCode = code
                    // Same threshold as the Arabic branch. The empty fields set by the
                    // invalid-code reset fall short of it, so the reset sends no request.
                    if (code.length > 5 && code != "")
                        verifyPhoneNumberWithCode(storedVerificationId, code)
                }
            })
        }
    }

    /**
     * Moves focus to the given field and asks again for the keyboard, so it stays open while focus
     * hops between fields.
     */
    fun requestFoxusToText(txt: EditText) {
        txt.requestFocus()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    /**
     * Builds a credential from the stored verification id and the typed code. Any exception,
     * including the one from !! on a null id, shows the invalidCode toast and hides the spinner
     * instead of signing in.
     */
    private fun verifyPhoneNumberWithCode(verificationId: String?, code: String) {
        try {
            val credential = PhoneAuthProvider.getCredential(verificationId!!, code)

            signInWithPhoneAuthCredential(credential)
        } catch (ex: Exception) {
            val toast = Toast.makeText(applicationContext, getString(R.string.invalidCode), Toast.LENGTH_LONG)
            spin_kit5.visibility = View.GONE
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }

    /**
     * Shows the spinner and signs in to Firebase. Success hands off to the backend, while failure
     * hides the spinner and shows a toast.
     */
    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        spin_kit5.visibility = View.VISIBLE
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        println("signInWithCredential:success")
                        // The social path creates the backend account; otherwise the verified
                        // number is used to log in.
                        if (loginAsSocial){
                            registerUser()
                        }else{
                            loginUser(phoneNumber)
                        }
                    } else {
                        println("signInWithCredential:failure ${task.exception}")
                        // A wrong code empties all six fields and hides the keyboard so the user
                        // can type it again. Other failures only show requestFailed.
                        if (task.exception is FirebaseAuthInvalidCredentialsException) {
                            // The verification code entered was invalid
                            println("Invalid code. => ${task.exception}")
                            spin_kit5.visibility = View.GONE
                            Toast.makeText(applicationContext, getString(R.string.invalidCode), Toast.LENGTH_LONG).show()
                            runOnUiThread {
                                code1.setText("")
                                code2.setText("")
                                code3.setText("")
                                code4.setText("")
                                code5.setText("")
                                code6.setText("")
                                code1.clearFocus()
                                code2.clearFocus()
                                code3.clearFocus()
                                code4.clearFocus()
                                code5.clearFocus()
                                code6.clearFocus()
                                this@OTPActivity.hideKeyboard()
                            }
                        } else {
                            spin_kit5.visibility = View.GONE
                            Toast.makeText(applicationContext, getString(R.string.requestFailed), Toast.LENGTH_LONG).show()
                        }
                    }
                }
    }


    fun checkPhone(phone: String) {
        val obj = JsonObject()
        obj.addProperty("phone", phone)
        this.disposable = this.client.checkPhoneExist(obj)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (!it.duplicated) {
                    if (loginAsSocial)
                        updateUserInfo()
                }else{
                    if (loginAsSocial) {
                        Toast.makeText(applicationContext, getString(R.string.phoneExist), Toast.LENGTH_LONG)
                            .show()
                        finish()
                    }
                    spin_kit5.visibility = View.GONE
                }
            }, {
                try {
                    if (it is HttpException) {
                        val error = it.response()!!.errorBody()!!.string()
                        if (error.contains("invalid phone")){
                            val intent = Intent(this, RegisterActivity::class.java)
                            intent.putExtra("phoneNumber", phone)
                            startActivity(intent)
                            spin_kit5.visibility = View.GONE
                            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left)
                        }


                    }
                } catch (ex: Exception) {
                    println("EX => $ex")
                    spin_kit5.visibility = View.GONE
                }
            })
    }

    /**
     * Sends the social user's name, email and provider with the verified phone and fcmToken.
     * Gender, birth date and OS are fixed values. The bundled profile drawable is first written to
     * the cache as a PNG and attached as the image.
     */
    fun registerUser() {
        val name = RequestBody.create(MediaType.parse("text/plain"), user!!.name)
        val email = RequestBody.create(MediaType.parse("text/plain"), user!!.email)
        val phone = RequestBody.create(MediaType.parse("text/plain"), phoneNumber)
        val token = RequestBody.create(MediaType.parse("text/plain"), fcmToken)
        val gender = RequestBody.create(MediaType.parse("text/plain"), "female")
        val birthYear = RequestBody.create(MediaType.parse("text/plain"), "1980-01-01")
        val deviceOS = RequestBody.create(MediaType.parse("text/plain"), "android")
        val socialProvider =
                RequestBody.create(MediaType.parse("text/plain"), user!!.social_provider)

        // The drawable is cast to BitmapDrawable to get a bitmap that can be compressed.
        val drawable = resources.getDrawable(R.drawable.ic_profile_img)
        if (drawable != null) {
            val bitmap = (drawable as BitmapDrawable).bitmap
            // The file name is fixed, so each call reuses and overwrites the same cache file.
            imgFile = File(applicationContext.cacheDir, "imgFile.png")
            imgFile!!.createNewFile()
            val bos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 80 /*ignored for PNG*/, bos)
            val bitmapdata: ByteArray = bos.toByteArray()


            //write the bytes in file
            var fos= FileOutputStream(imgFile)
            fos.write(bitmapdata)
            fos.flush()
            fos.close()

        }
        var img: MultipartBody.Part? = null
        // The file is non-null here whenever the drawable branch ran. The part is sent under the
        // form name "image" with file name "UserImage".
        if (imgFile != null) {
            val reqFile = RequestBody.create(MediaType.parse("image/*"), imgFile!!)
            img = MultipartBody.Part.createFormData("image", "UserImage", reqFile)
        }
        this.disposable = this.client.registerUser(
            token,
            name,
            email,
            phone,
            gender,
            birthYear,
            deviceOS,
            socialProvider,
            img
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                // The login flag and each returned profile field are handed to sp under their
                // Constants keys before navigating.
                sp!!.putBoolean(Constants.isLogged, true)
                sp!!.putString(Constants.userEmail, it.data?.email)
                sp!!.putString(Constants.userType, it.data?.role)
                sp!!.putString(Constants.userName, it.data?.name)
                sp!!.putString(Constants.userPhone, it.data?.phone)
                sp!!.putString(Constants.userGender, it.data?.gender)
                sp!!.putString(Constants.userBirthYear, it.data?.birthday)
                sp!!.putString(Constants.userToken, it.data?.api_token)
                sp!!.putInt(Constants.userID, it.data?.id!!)
                // Tags Crashlytics reports with the backend user id under "int_key".
                FirebaseCrashlytics.getInstance().setCustomKey("int_key", it.data?.id!!);

                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left)
                // finishAffinity closes this screen and the activities below it in the task, so
                // Back from MainActivity does not return to the auth flow.
                finishAffinity()
            }, {
                println("Error => ${it.localizedMessage}")
                // Only HTTP errors are examined. The first entry of the "errors" array supplies
                // the message. Invalid-phone messages are shown verbatim, and every other message
                // shows phoneUsed. Malformed JSON shows the exception message, and non-HTTP errors
                // are only printed.
                if (it is HttpException) {
                    val errorJsonString = it.response()!!.errorBody()?.string()
                    println(errorJsonString)

                    try {
                        val jsonObject = errorJsonString?.let { it1 -> JSONObject(it1) }
                        val data = jsonObject?.getJSONArray("errors")
                        val errMsg = data?.get(0)
                        val errorMsg = (errMsg as JSONObject).getString("message")
                        if (errorMsg.contains("الحقل الهاتف غير صحيح") || errorMsg.contains("The selected الهاتف.") || errorMsg.contains("The selected phone.")) {
                            Toast.makeText(applicationContext, errorMsg, Toast.LENGTH_LONG).show()
                        } else if (errorMsg.contains("the الهاتف has already taken") || errorMsg.contains("the phone has already taken") || errorMsg.contains("the selected phone has already taken")) {
                            Toast.makeText(
                                applicationContext,
                                R.string.phoneUsed,
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            Toast.makeText(applicationContext, R.string.phoneUsed, Toast.LENGTH_LONG).show()
                        }
                    } catch (ex: Exception) {
                        Toast.makeText(applicationContext, ex.message, Toast.LENGTH_LONG).show()

                    }
                }
            })
    }

    /**
     * Logs in by phone, sending device_os "android" and fcmToken as "access_token". The JSON body
     * goes through the lazy client on the io scheduler, and results are observed on the main
     * thread.
     */
    fun loginUser(phone: String) {
        val obj = JsonObject()
        obj.addProperty("phone", phone)
        obj.addProperty("device_os", "android")
        obj.addProperty(
                "access_token",
                fcmToken
        )
        this.disposable = this.client.loginUser(obj)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.data != null) {
                        // A deleted account shows a toast and closes this screen without storing
                        // anything.
                        if (it.data?.deleted == true){
                            Toast.makeText(applicationContext, getString(R.string.accountDeleted), Toast.LENGTH_LONG).show()
                            finish()
                        }else{
                            if (it.data?.type=="driver") {
                                MyPreferenceManager.getInstance(applicationContext)
                            }
                            // Stores the login state and the returned profile through
                            // Constants.saveUserData before the driver check below reads the
                            // stored type back.
                            Constants.saveUserData(
                                    applicationContext,
                                    true,
                                    it.data!!.id,
                                    it.data!!.name,
                                    it.data!!.email,
                                    it.data!!.role,
                                    it.data!!.gender,
                                    it.data!!.birthday,
                                    it.data!!.image,
                                    it.data!!.phone,
                                    it.data!!.api_token
                            )
                            try {
                                // For drivers, two entries are added to the shared profileList.
                                // Index 5 refers to positions after the index-1 insert has shifted
                                // the list.
                                if (sp!!.getString(Constants.userType) == "driver") {
                                    // Inserts only while the list has fewer than eight items: with
                                    // six entries it grows to eight, and a later call adds
                                    // nothing.
                                    if (Constants.profileList.size < 8) {
                                        Constants.profileList.add(
                                            1,
                                            ProfileModel(
                                                ContextCompat.getDrawable(
                                                    this.applicationContext,
                                                    R.drawable.ic_money_
                                                )!!,
                                                this.applicationContext.getString(R.string.totalIncome),
                                                0.0, 0
                                            )
                                        )
                                        Constants.profileList.add(
                                            5,
                                            ProfileModel(
                                                ContextCompat.getDrawable(
                                                    this.applicationContext,
                                                    R.drawable.ic_became_mandoob
                                                )!!,
                                                this.applicationContext.getString(R.string.joinToUs),
                                                0.0, 2
                                            )
                                        )
                                    }
                                }
                            }catch (ex: Exception){

                            }
                            val intent = Intent(this, MainActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left)
                            spin_kit5.visibility = View.GONE
                            finishAffinity()
                        }
                    }
                }, {
                    // Reads the first "errors" message from an HTTP error body. An invalid-phone
                    // message means the backend has no such number: the social path updates the
                    // existing account, and the phone path opens RegisterActivity with the number.
                    // Other errors are only printed.
                    try {
                        if (it is HttpException) {
                            val errorJsonString =
                                    it.response()!!.errorBody()?.string()
                            val jsonObject = JSONObject(errorJsonString!!)
                            val data = jsonObject.getJSONArray("errors")
                            val errMsg = data.get(0)
                            val errorMsg = (errMsg as JSONObject).getString("message")
                            if (errorMsg.contains("الحقل الهاتف غير صحيح") || errorMsg.contains("The selected الهاتف is invalid.") || errorMsg.contains("The selected phone is invalid.")) {
                                if (loginAsSocial)
                                    updateUserInfo()
                                else{
                                    spin_kit5.visibility = View.GONE
                                    val intent = Intent(this, RegisterActivity::class.java)
                                    intent.putExtra("phoneNumber", phone)
                                    startActivity(intent)
                                    overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left)
                                }

                            }


                        }
                    } catch (ex: Exception) {
                        println("EX => $ex")
                    }
                })
    }

    /**
     * Sends the social user's username, email and gender, the verified phone, a fixed country code
     * "ar" and the birth year, with no image part. On success it stores the user object's fields
     * with role "client" and gender "female", keeps the token already saved under
     * Constants.userToken, and clears the task into MainActivity.
     */
    private fun updateUserInfo() {
        val name = this.user!!.username.toString()
        val email = this.user!!.email.toString()
        val phoneNumber = this.phoneNumber
        val country_code = "ar"

        val body = RequestBody.create(MediaType.parse("text/plain"), email)
        val bodyName = RequestBody.create(MediaType.parse("text/plain"), name)
        val bodyPhone = RequestBody.create(MediaType.parse("text/plain"), phoneNumber)
        val bodyCountryCode = RequestBody.create(MediaType.parse("text/plain"), country_code)
        val bodyGender = RequestBody.create(MediaType.parse("text/plain"), user!!.gender)
        val bodyBirthYear = RequestBody.create(MediaType.parse("text/plain"), user!!.birthYear)

        // No image part is sent in this update.
        val img: MultipartBody.Part? = null

        this.disposable = this.client.updateUserInfo(
                bodyName,
                body,
                bodyPhone,
                bodyCountryCode,
                bodyGender,
                bodyBirthYear,
                img
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val userId = this.user!!.id
                    val userName = this.user!!.name
                    val userEmail = this.user!!.email
                    val userPhone = this.user!!.phone
                    val birthday = this.user!!.birthday
                    Constants.saveUserData(
                            applicationContext,
                            true,
                            userId,
                            userName,
                            userEmail,
                            "client",
                            "female",
                            birthday,
                            "",
                            userPhone,
                            sp!!.getString(Constants.userToken)
                    )
                    val intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left)
                    spin_kit5.visibility = View.GONE
                    finishAffinity()
                }, {
                    // Failure only hides the spinner and toasts; the user stays on this screen and
                    // can try again.
                    spin_kit5.visibility = View.GONE
                    Toast.makeText(applicationContext, getString(R.string.requestFailed), Toast.LENGTH_LONG).show()
                })
    }

    /**
     * First request, without a resend token. The 60-second value is Firebase's auto-retrieval
     * timeout, and every result arrives on callbacks scoped to this activity.
     */
    private fun sendVerificationCode(phone: String) {
        PhoneAuthProvider.getInstance()
                .verifyPhoneNumber(
                        "+" + phone.trim(),
                        60, TimeUnit.SECONDS,
                        this,
                        callbacks
                )

    }


    /**
     * Creates the Firebase auth instance and the handlers that react to each stage of phone
     * verification.
     */
    private fun initCallBacks() {

        auth = FirebaseAuth.getInstance()

        callbacks =
                object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                    // Firebase may verify by itself through instant verification or SMS
                    // auto-retrieval. The manual entry is then skipped, and the countdown is
                    // stopped.
                    override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                        signInWithPhoneAuthCredential(credential)

                        timer.cancel()
                    }

                    // Hides the spinner. An invalid number is only logged, a quota error shows a
                    // snackbar, and other failures show nothing.
                    override fun onVerificationFailed(e: FirebaseException) {
                        spin_kit5.visibility = View.GONE
                        println("onVerificationFailed $e")

                        if (e is FirebaseAuthInvalidCredentialsException) {
                            println("Invalid phone number.")
                        } else if (e is FirebaseTooManyRequestsException) {
                            // The SMS quota for the project has been exceeded
                            Snackbar.make(
                                    findViewById(android.R.id.content),
                                    "Quota exceeded.",
                                    Snackbar.LENGTH_SHORT
                            ).show()
                        }


                    }


                    // Runs after each send or resend: it stores the id the digit listeners need
                    // and the token the resend button needs, starts the countdown and shows the
                    // entry area.
                    override fun onCodeSent(
                            verificationId: String,
                            token: PhoneAuthProvider.ForceResendingToken
                    ) {
                        // Save verification ID and resending token so we can use them later
                        storedVerificationId = verificationId
                        resendToken = token
                        timer.start()
                        linearLayout4.visibility = View.VISIBLE

                    }
                }

    }

    /**
     * A 120-second countdown with 1-second ticks. The displayed time comes from resendTime, not
     * from the remaining milliseconds passed to onTick.
     */
    val timer = object : CountDownTimer(120000,1000){
        override fun onTick(p0: Long) {
            // For example, resendTime 75 gives minutes 1 and seconds 15, shown as "01:15". With
            // 65, seconds is 5 and gets a padding zero, giving "01:05". The fixed leading "0" fits
            // minutes 0 to 9, which covers the starting value 120 ("02:00").
            val minutes = ((resendTime) / 60) % 60
            val seconds = (resendTime) % 60
            if (seconds < 10)
                timerCountTxt.text = "0$minutes:0$seconds"
            else
                timerCountTxt.text = "0$minutes:$seconds"
            timerCountTxt.visibility = View.VISIBLE
            resendTxt.text = getString(R.string.resendAt)
            // The resend button is disabled again on every tick, so it stays off for the whole
            // countdown.
            resendBtn.isEnabled = false

            resendTime--
        }

        // The countdown has ended: the count is hidden, the label goes back to resend and the
        // button is enabled again.
        override fun onFinish() {
            cancel()
            timerCountTxt.visibility = View.GONE
            resendTxt.text = getString(R.string.resend)
            resendBtn.isEnabled = true

        }


    }
    // The countdown and the running request end with the screen.
    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
        disposable?.dispose()
    }

    private fun String.isValidEmail(): Boolean =
            this.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
}
