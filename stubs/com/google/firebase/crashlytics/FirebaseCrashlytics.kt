// Stand-in for Firebase Crashlytics: the served one needs an initialised Firebase project and
// reports to Google's servers. This one keeps the custom keys and the exceptions it is given, in
// memory.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val customKeys = HashMap<String, Any>()

    val exceptions = ArrayList<Throwable>()

    fun setCustomKey(key: String, value: Int) { customKeys[key] = value }

    fun recordException(throwable: Throwable) { exceptions.add(throwable) }

    companion object {
        private val shared by lazy { FirebaseCrashlytics() }

        @JvmStatic
        fun getInstance() = shared
    }
}
