/*
 * Robolectric tests for the sign-in screens: where the LoginActivity buttons lead, social sign-in,
 * and the phone-code flow. setUp starts each test with server(), signOut() and a granted location
 * permission. The otp helper walks from the login screen to the phone screen to the code screen,
 * building each screen from the intent the previous one started. It then reads the sent code from
 * PhoneAuthProvider.sent, and type fills the six code boxes. Success is checked through the values
 * saved in MyPreferenceManager.
 */
package com.norlafen.daniApp

import android.content.Intent
import android.widget.EditText
import com.google.firebase.auth.PhoneAuthProvider
import com.norlafen.daniApp.activites.main.MainActivity
import com.norlafen.daniApp.activites.user.auth.LoginActivity
import com.norlafen.daniApp.activites.user.auth.OTPActivity
import com.norlafen.daniApp.activites.user.auth.PhoneActivity
import com.norlafen.daniApp.activites.user.auth.RegisterActivity
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.MyPreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun setUp() {
        server()
        signOut()
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call takes the next one in the
     * queue. The waits below use peekNextStartedActivity so that the intent stays there.
     */
    private fun started(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity

    /** Opens the code screen for [phone] as the phone screen does, and waits for the code. */
    private fun otp(phone: String): OTPActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<android.view.View>(R.id.phoneBtn)!!.performClick()
        val phoneScreen = Robolectric.buildActivity(PhoneActivity::class.java, started(login)).setup().get()
        phoneScreen.findViewById<EditText>(R.id.phoneTxt)!!.setText(phone)
        phoneScreen.findViewById<android.view.View>(R.id.nextBtn)!!.performClick()
        val activity = Robolectric.buildActivity(OTPActivity::class.java, started(phoneScreen)).setup().get()
        // The phone is typed without a plus sign, but the code is sent to "+966570000001" for
        // "966570000001".
        waitUntil { PhoneAuthProvider.sent.values.any { it.first == "+$phone" } }
        waitUntil { activity.findViewById<android.view.View>(R.id.linearLayout4)!!.visibility == android.view.View.VISIBLE }
        return activity
    }

    /**
     * Takes the last matching entry, so a code sent later replaces an earlier one.
     */
    private fun code(phone: String) = PhoneAuthProvider.sent.values.last { it.first == "+$phone" }.second

    /** Types the code's digits one by one into the boxes in [order] (0 is code1). */
    private fun type(activity: OTPActivity, digits: String, order: IntProgression) {
        val ids = listOf(R.id.code1, R.id.code2, R.id.code3, R.id.code4, R.id.code5, R.id.code6)
        // Index i picks the digit and box picks the field. With digits "123456" and order 5 downTo
        // 0, code6 gets "1" and code1 gets "6".
        order.forEachIndexed { i, box -> activity.findViewById<EditText>(ids[box])!!.setText(digits[i].toString()) }
    }

    @Test
    fun loginButtonsLeadWhereTheyShould() {
        // Each click's intent is removed right after it is checked, so the next assert reads the
        // next click's intent.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<android.view.View>(R.id.phoneBtn)!!.performClick()
        assertEquals(PhoneActivity::class.java.name, started(login).component!!.className)
        login.findViewById<android.view.View>(R.id.googleBtn)!!.performClick()
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", started(login).component!!.className)
        login.findViewById<android.view.View>(R.id.fbBtn)!!.performClick()
        assertEquals("com.facebook.FacebookActivity", started(login).component!!.className)
        login.findViewById<android.view.View>(R.id.notNowBtn)!!.performClick()
        assertEquals(MainActivity::class.java.name, started(login).component!!.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun socialLoginWithoutAPhoneAsksForOneElseSignsIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The email has no user yet, so the screen should ask for a phone and pass along the
        // social flag and the user built from the JSON.
        login.socialLogin("new@example.com", null, org.json.JSONObject("{\"name\":\"New One\",\"email\":\"new@example.com\"}"))
        waitUntil { shadowOf(login).peekNextStartedActivity()?.component?.className == PhoneActivity::class.java.name }
        val intent = started(login)
        assertTrue(intent.getBooleanExtra("loginAsSocial", false))
        assertEquals("New One", (intent.getSerializableExtra("user") as com.norlafen.daniApp.models.User).username)

        // Once the same kind of call is made for a known user, it signs in directly and saves that
        // user's phone from the server.
        server().addUser("Known", "966570000009", "known@example.com")
        login.socialLogin("known@example.com", null, org.json.JSONObject("{\"name\":\"Known\",\"email\":\"known@example.com\"}"))
        waitUntil { MyPreferenceManager.getInstance(context)!!.getBoolean(Constants.isLogged) }
        assertEquals("966570000009", MyPreferenceManager.getInstance(context)!!.getString(Constants.userPhone))
    }

    @Test
    fun rightCodeLogsAKnownPhoneIn() {
        // A known phone with the right code should save that user's id and name and open
        // MainActivity.
        val user = server().addUser("Sara", "966570000001", "sara@example.com")
        val activity = otp("966570000001")
        type(activity, code("966570000001"), 0..5)
        val sp = MyPreferenceManager.getInstance(context)!!
        waitUntil { sp.getBoolean(Constants.isLogged) }
        assertEquals(user["id"].asInt, sp.getInt(Constants.userID))
        assertEquals("Sara", sp.getString(Constants.userName))
        assertEquals(MainActivity::class.java.name, started(activity).component!!.className)
    }

    @Test
    fun wrongCodeIsRefusedAndTheBoxesCleared() {
        server().addUser("Omar", "966570000002", "omar@example.com")
        val activity = otp("966570000002")
        // Adds one and wraps at a million, so the result always differs from the real code and
        // stays six digits. For example, "999999" becomes "000000".
        val wrong = ((code("966570000002").toInt() + 1) % 1000000).toString().padStart(6, '0')
        type(activity, wrong, 0..5)
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.invalidCode) }
        // A refused code leaves the boxes empty and the user signed out.
        assertEquals("", activity.findViewById<EditText>(R.id.code6)!!.text.toString())
        assertFalse(MyPreferenceManager.getInstance(context)!!.getBoolean(Constants.isLogged))
    }

    @Test
    fun unknownPhoneOpensRegistration() {
        // This phone is never added to the server, so the right code should lead to registration,
        // with the number passed without its plus sign.
        val activity = otp("966570000003")
        type(activity, code("966570000003"), 0..5)
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent: Intent = started(activity)
        assertEquals(RegisterActivity::class.java.name, intent.component!!.className)
        assertEquals("966570000003", intent.getStringExtra("phoneNumber"))
    }

    @Test
    fun arabicBoxesAreFilledRightToLeft() {
        // The finally block puts back Locale.US so later tests do not start in Arabic.
        Locale.setDefault(Locale("ar"))
        try {
            server().addUser("Lina", "966570000004", "lina@example.com")
            val activity = otp("966570000004")
            // In Arabic, focus should start at the right-hand end, on code6 or code5.
            assertTrue(activity.findViewById<EditText>(R.id.code6)!!.hasFocus() || activity.currentFocus?.id == R.id.code5)
            type(activity, code("966570000004"), 5 downTo 0)
            waitUntil { MyPreferenceManager.getInstance(context)!!.getBoolean(Constants.isLogged) }
        } finally {
            Locale.setDefault(Locale.US)
        }
    }
}
