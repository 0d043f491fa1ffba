// Stand-in for Cloud Firestore (not served): collections of documents kept in memory.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    internal val collections = HashMap<String, HashMap<String, Map<String, Any?>>>()

    fun collection(path: String) = CollectionReference(this, path)

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance() = shared
    }
}

class CollectionReference internal constructor(private val db: FirebaseFirestore, val id: String) {
    fun document(documentPath: String) = DocumentReference(db, id, documentPath)

    /** The documents now in this collection, by id. */
    fun documents(): Map<String, Map<String, Any?>> = HashMap(db.collections[id] ?: emptyMap())
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, private val collection: String, val id: String) {
    fun set(data: Map<String, Any?>): Task<Void> {
        db.collections.getOrPut(collection) { HashMap() }[id] = HashMap(data)
        // The task has already succeeded when set returns; Cloud Firestore's task completes only
        // once the backend confirms the write.
        return Tasks.forResult(null)
    }
}
