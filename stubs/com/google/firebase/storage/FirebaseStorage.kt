// Stand-in for Firebase Storage (not served): files are kept under the temporary folder (the app's
// cache on a device), and a file's download URL is a file: URL that loads it.
package com.google.firebase.storage

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.net.URL
import java.util.concurrent.Executors

class FirebaseStorage private constructor() {
    internal val root = File(System.getProperty("java.io.tmpdir"), "firebase-storage")

    val reference: StorageReference get() = StorageReference(this, "")

    companion object {
        private val shared by lazy { FirebaseStorage() }
        internal val executor = Executors.newCachedThreadPool()

        @JvmStatic
        fun getInstance() = shared
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, val path: String) {
    private val file get() = File(storage.root, path)

    fun child(pathString: String) = StorageReference(storage, if (path.isEmpty()) pathString else "$path/$pathString")

    /**
     * The URL is a file: URI known at once, and a missing object fails with a plain Exception,
     * where Firebase fails with a StorageException.
     */
    val downloadUrl: Task<Uri> get() = if (file.exists()) Tasks.forResult(Uri.fromFile(file)) else Tasks.forException(Exception("No object at $path"))

    /** Copies the file or URL's bytes in, on a background thread. */
    fun putFile(uri: Uri): UploadTask = UploadTask(this).also { task ->
        FirebaseStorage.executor.execute {
            try {
                val bytes = if (uri.scheme == "file") File(uri.path!!).readBytes() else URL(uri.toString()).readBytes()
                file.parentFile!!.mkdirs()
                file.writeBytes(bytes)
                task.finish(null)
            } catch (e: Exception) {
                task.finish(e)
            }
        }
    }
}

/**
 * Unlike Firebase's UploadTask, which is itself a Task, this one offers only the two listener
 * methods.
 */
class UploadTask internal constructor(private val reference: StorageReference) {
    inner class TaskSnapshot {
        val storage: StorageReference get() = reference
    }

    private val successListeners = ArrayList<OnSuccessListener<TaskSnapshot>>()
    private val failureListeners = ArrayList<OnFailureListener>()
    private var done = false
    private var error: Exception? = null

    @Synchronized
    internal fun finish(e: Exception?) {
        done = true; error = e
        successListeners.forEach { notify(it, null) }
        failureListeners.forEach { notify(null, it) }
    }

    private fun notify(success: OnSuccessListener<TaskSnapshot>?, failure: OnFailureListener?) {
        val e = error
        Handler(Looper.getMainLooper()).post {
            if (e == null) success?.onSuccess(TaskSnapshot()) else failure?.onFailure(e)
        }
    }

    @Synchronized
    fun addOnSuccessListener(listener: OnSuccessListener<TaskSnapshot>): UploadTask {
        if (done) notify(listener, null) else successListeners.add(listener)
        return this
    }

    @Synchronized
    fun addOnFailureListener(listener: OnFailureListener): UploadTask {
        if (done) notify(null, listener) else failureListeners.add(listener)
        return this
    }
}
