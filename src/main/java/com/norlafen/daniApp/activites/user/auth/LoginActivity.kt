/*
 * Runs the login screen. On creation it checks that a location provider is on and asks for fine
 * location, then fetches a Firebase messaging token and wires four buttons: Facebook, Google,
 * phone sign-in and skipping. Facebook and Google sign-ins both end in socialLogin, which sends
 * the provider type, the email and the stored token to the backend and acts on the reply. The
 * reply decides the route: a user without a phone goes to PhoneActivity to finish registering, a
 * deleted account gets a toast, and any other user is saved locally and sent to MainActivity.
 * Sign-in results come back through onActivityResult.
 */
package com.norlafen.daniApp.activites.user.auth

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.norlafen.daniApp.R
import com.norlafen.daniApp.activites.main.MainActivity
import com.norlafen.daniApp.classes.BaseActivity
import com.norlafen.daniApp.utils.APIClient
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.MyPreferenceManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONObject

class LoginActivity : BaseActivity(), GoogleApiClient.OnConnectionFailedListener {

    /**
     * Holds the subscription of the latest socialLogin request. Each new call overwrites it, and
     * onDestroy disposes whatever is stored.
     */
    var disposable: Disposable? = null
    /**
     * Created only when the Facebook button is tapped. While it is null, onActivityResult forwards
     * nothing to it.
     */
    var callbackManager: CallbackManager? = null
    /**
     * Filled later by the instance-id listener in setup. A socialLogin that runs before that
     * listener fires sends the initial value set here.
     */
    var fcmToken: String = ""
    /**
     * Built on first use from the application context, so the client does not hold the activity
     * itself.
     */
    private val client by lazy { APIClient.create(this.applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Location is checked before the buttons are wired, and setup does not wait for the dialog
        // or the permission answer.
        checkPermission()
        setup()
    }

    /**
     * True when either the GPS or the network provider is on. The settings dialog appears only
     * when both are off.
     */
    private fun isLocation_Enabled(mContext: Context): Boolean {
        val lm = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Offers to open the system location settings. Cancel just closes the dialog with no further
     * action.
     */
    private fun showAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.enableLocation))
                .setMessage(getString(R.string.locationSettings))
                .setPositiveButton(getString(R.string.locationSetting), DialogInterface.OnClickListener { _, _ ->
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(intent)
                })
                .setNegativeButton(getString(R.string.Cancel), DialogInterface.OnClickListener { _, _ -> })
        builder.show()
    }

    /**
     * Only one step runs per call: if location is off, the dialog is shown and the permission is
     * not requested, even when it is missing.
     */
    fun checkPermission() {
        if (!isLocation_Enabled(applicationContext)) {
            showAlert()
            return
        } else if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this@LoginActivity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 42)
        }
    }

    fun setup() {
        // The token arrives asynchronously. Because the listener is tied to this activity, it is
        // not called after the activity stops.
        var mInstanceId: FirebaseInstanceId = FirebaseInstanceId.getInstance()
        mInstanceId.instanceId
                .addOnSuccessListener(this) { instanceIdResult ->
                    fcmToken = instanceIdResult.token
                    println("Token received")
                }

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        // enableAutoManage ties connecting and disconnecting to this activity's lifecycle and
        // reports failures to onConnectionFailed.
        val googleApiClient = GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build()


        // Adds the underline flag while keeping the button's existing paint flags.
        notNowBtn.paintFlags = notNowBtn.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        fbBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A new CallbackManager is made on each tap and stored in the field, so
                // onActivityResult forwards the Facebook result to the latest one.
                callbackManager = CallbackManager.Factory.create()
                LoginManager.getInstance().logInWithReadPermissions(
                        this@LoginActivity,
                        listOf(
                                "public_profile", "email"))
                LoginManager.getInstance().registerCallback(callbackManager,
                        object : FacebookCallback<LoginResult> {
                            override fun onSuccess(loginResult: LoginResult) {
                                println("Facebook login succeeded.")
                                val request = GraphRequest.newMeRequest(
                                        loginResult.accessToken
                                ) { json, response ->
                                    try {
                                        // Only a response with an id goes on. The whole json is
                                        // passed as loginResult so that socialLogin labels the
                                        // type facebook. If a read throws, for example when the
                                        // email key is absent, the stack trace is printed and no
                                        // login request is sent.
                                        if (json.has("id")) {
                                            val email = json["email"].toString()
                                            socialLogin(email, null, json)
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                                val parameters = Bundle()
                                // Name and email from these fields are read again from the same
                                // json in socialLogin when the user has no phone yet.
                                parameters.putString("fields", "name,email,id,picture.type(large)")
                                request.parameters = parameters
                                request.executeAsync()
                            }

                            override fun onCancel() {
                                println("Facebook onCancel.")
                            }

                            override fun onError(error: FacebookException) {
                                println("Facebook onError.")
                            }
                        })
            }
        })

        googleBtn.setOnClickListener {
            // Request code 1200 is what onActivityResult matches to route the result to
            // handleSignInResult.
            val signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient)
            startActivityForResult(signInIntent, 1200)
        }

        phoneBtn.setOnClickListener {
          val intent = Intent(this, PhoneActivity::class.java)
          startActivity(intent)
        }

        notNowBtn.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            // Finishing removes the login screen, so Back from MainActivity does not return here.
            finish()
        }
    }

    fun socialLogin(email: String, signInResult: GoogleSignInResult?, loginResult: JSONObject?) {
        // The type is chosen by which argument is non-null, with Google checked first. A Google
        // result gives "google", and a Facebook json gives "facebook".
        val type =
                when {
                    signInResult != null -> "google"
                    loginResult != null -> "facebook"
                    else -> ""
                }
        // The request runs on an IO thread, and its reply is handled on the main thread, where
        // activities and toasts can be started.
        disposable = client.socialLogin(type, email, fcmToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A reply without data does nothing. A failed request shows the requestFailed
                    // toast from the error handler.
                    if (it.data != null) {
                        if (it.data.phone == null) {
                            // No phone yet: continue registration with the social profile and default gender/birth year
                            val intent = Intent(this, PhoneActivity::class.java)
                            intent.putExtra("loginAsSocial", true)
                            // The reply's own object is changed in place, then passed as the
                            // "user" extra together with the reply token as "userToken".
                            var data = it.data
                            if (signInResult != null) {
                                data.username = "${signInResult.signInAccount?.givenName} ${signInResult.signInAccount?.familyName}"
                                data.email = signInResult.signInAccount!!.email.toString()
                                data.gender = "Male"
                                data.birthYear = "1980"
                            } else if (loginResult != null) {
                                data.username = loginResult.get("name").toString()
                                data.email = loginResult.get("email").toString()
                                data.gender = "Male"
                                data.birthYear = "1980"
                            }
                            intent.putExtra("user", data)
                            intent.putExtra("userToken", it.token)
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        } else if (it.data.deleted) {
                            Toast.makeText(this.applicationContext, getString(R.string.accountDeleted), Toast.LENGTH_LONG).show()
                        } else {
                            if (it.data.type == "driver") {
                                MyPreferenceManager.getInstance(applicationContext)
                            }

                            // Stores the profile with the logged-in flag set to true, together
                            // with the API token, before MainActivity starts.
                            Constants.saveUserData(applicationContext, true, it.data.id, it.data.username, it.data.email, it.data.type, it.data.gender, it.data.birthYear, it.data.img, it.data.phone, it.data.api_token)
                            FirebaseCrashlytics.getInstance().setCustomKey("int_key", it.data.id)
                            val intent = Intent(this, MainActivity::class.java)
                            startActivity(intent)
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                            // finishAffinity closes this activity and every one below it in the
                            // task, so Back cannot return to the login screens.
                            finishAffinity()
                        }
                    }
                }, { Toast.makeText(applicationContext, getString(R.string.requestFailed), Toast.LENGTH_LONG).show() })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1200) {
            // Google results are handled here whatever the resultCode is. handleSignInResult
            // ignores anything that is not a success.
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)!!
            handleSignInResult(result)
        } else if (callbackManager != null) {
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun handleSignInResult(result: GoogleSignInResult) {
        // Failed or cancelled Google sign-ins are dropped with no message to the user.
        if (result.isSuccess) {
            socialLogin(result.signInAccount!!.email.toString(), result, null)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Matches the request code used in checkPermission and checks that the first result equals
        // PERMISSION_GRANTED, which is 0. The array is empty when the request is interrupted, so
        // its size is checked first.
        if (requestCode == 42 && grantResults.size != 0 && grantResults[0] == 0) {
            //allow
        }
    }

    // The login request ends with the screen.
    override fun onDestroy() {
        super.onDestroy()
        // If no login request was made, the field is null and nothing happens.
        disposable?.dispose()
    }

    /**
     * Required by enableAutoManage in setup. Connection failures arrive here and are not acted on.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }
}
