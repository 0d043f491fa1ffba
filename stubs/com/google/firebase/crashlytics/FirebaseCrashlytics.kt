// Stand-in for Firebase Crashlytics: the served one needs an initialised Firebase project and
// reports to Google's servers. This one keeps the custom keys it is given, in memory.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val customKeys = HashMap<String, Any>()

    fun setCustomKey(key: String, value: Int) { customKeys[key] = value }

    companion object {
        private val shared by lazy { FirebaseCrashlytics() }

        @JvmStatic
        fun getInstance() = shared
    }
}
