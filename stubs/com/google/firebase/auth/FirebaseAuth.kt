// Stand-in for Firebase phone authentication (not served): "sends" a six-digit code by printing it
// to the log, and signs in only with that code.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)

class PhoneAuthCredential internal constructor(val verificationId: String, val smsCode: String)

class AuthResult(val phoneNumber: String)

class FirebaseAuth private constructor() {

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val sent = PhoneAuthProvider.sent[credential.verificationId]
        return if (sent != null && sent.second == credential.smsCode) Tasks.forResult(AuthResult(sent.first))
        else Tasks.forException(FirebaseAuthInvalidCredentialsException("The verification code is invalid"))
    }

    companion object {
        private val shared by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance() = shared
    }
}

class PhoneAuthProvider private constructor() {

    class ForceResendingToken internal constructor(val phoneNumber: String)

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    /**
     * The timeout and resend token are ignored, and every number gets a code through onCodeSent.
     * The Firebase provider can instead call onVerificationCompleted on automatic retrieval, or
     * onVerificationFailed, for example for a malformed number.
     */
    fun verifyPhoneNumber(phoneNumber: String, timeout: Long, unit: TimeUnit, activity: Activity,
                          callbacks: OnVerificationStateChangedCallbacks, token: ForceResendingToken? = null) {
        val verificationId = UUID.randomUUID().toString()
        val code = String.format("%06d", random.nextInt(1000000))
        sent[verificationId] = phoneNumber to code
        Log.i("PhoneAuth", "Verification code for $phoneNumber: $code")
        println("Verification code for $phoneNumber: $code")
        Handler(Looper.getMainLooper()).post { callbacks.onCodeSent(verificationId, ForceResendingToken(phoneNumber)) }
    }

    companion object {
        private val shared by lazy { PhoneAuthProvider() }
        private val random = SecureRandom()

        /** Codes sent so far: verification id to (phone number, code). */
        val sent = HashMap<String, Pair<String, String>>()

        @JvmStatic
        fun getInstance() = shared

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
    }
}
