// Stand-in for FirebaseInstanceId: the served firebase-iid needs an initialised Firebase project and
// Google's servers to hand out a token, neither of which the host here has. This one gives each run
// of the app one random token, at once.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

interface InstanceIdResult {
    val id: String
    val token: String
}

class FirebaseInstanceId private constructor() {
    private val result = object : InstanceIdResult {
        override val id = UUID.randomUUID().toString()
        override val token = "fcm-" + UUID.randomUUID().toString()
    }

    val instanceId: Task<InstanceIdResult> get() = Tasks.forResult(result)

    companion object {
        private val shared by lazy { FirebaseInstanceId() }

        @JvmStatic
        fun getInstance() = shared
    }
}
