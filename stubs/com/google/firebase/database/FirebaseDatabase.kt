// Stand-in for Firebase Realtime Database (not served): one in-memory tree per process, with the
// members the app calls. Values read back as Firebase types them: Long for whole numbers, HashMap
// for objects, List for objects whose keys are all small integers. Listeners are called on the
// main thread, after the call that registers them or the write that changes their node.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

class FirebaseDatabase private constructor() {
    internal val root = HashMap<String, Any?>()
    internal val valueListeners = ArrayList<Pair<List<String>, ValueEventListener>>()
    internal val childListeners = ArrayList<Pair<List<String>, ChildEventListener>>()
    private var lastPushId = 0L

    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())

    internal fun nextPushId(): String {
        lastPushId = maxOf(lastPushId + 1, System.currentTimeMillis())
        return "-N" + lastPushId.toString(36)
    }

    @Suppress("UNCHECKED_CAST")
    internal fun read(path: List<String>): Any? {
        var node: Any? = root
        for (key in path) node = (node as? Map<String, Any?>)?.get(key) ?: return null
        return node
    }

    @Suppress("UNCHECKED_CAST")
    internal fun write(path: List<String>, value: Any?) {
        val before = HashMap<List<String>, Any?>()
        childListeners.forEach { before[it.first] = copy(read(it.first)) }
        if (path.isEmpty()) {
            root.clear(); (normalize(value) as? Map<String, Any?>)?.let { root.putAll(it) }
        } else {
            var node = root
            for (key in path.dropLast(1)) node = node.getOrPut(key) { HashMap<String, Any?>() } as HashMap<String, Any?>
            // Values other than maps, lists and small numbers, such as a data class, are stored as
            // they are; the SDK's setValue turns such an object into a map of its properties.
            val v = normalize(value)
            if (v == null) node.remove(path.last()) else node[path.last()] = v
        }
        for ((p, l) in valueListeners.toList()) if (related(p, path)) fireValue(p, l)
        for ((p, l) in childListeners.toList()) if (related(p, path)) fireChildren(p, l, before[p] as? Map<String, Any?>)
    }

    private fun related(a: List<String>, b: List<String>) =
        a.size <= b.size && b.subList(0, a.size) == a || b.size < a.size && a.subList(0, b.size) == b

    internal fun fireValue(path: List<String>, listener: ValueEventListener) {
        val snapshot = DataSnapshot(path.lastOrNull(), copy(read(path)))
        main.post { listener.onDataChange(snapshot) }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun fireChildren(path: List<String>, listener: ChildEventListener, before: Map<String, Any?>?) {
        val now = read(path) as? Map<String, Any?> ?: emptyMap()
        val old = before ?: emptyMap()
        // Keys go in plain string order, and previousChildName is always null. Firebase puts
        // integer keys first in numeric order and passes the preceding sibling's key. onChildMoved
        // is never called here.
        for (key in now.keys.sorted()) {
            val snapshot = DataSnapshot(key, copy(now[key]))
            when {
                key !in old -> main.post { listener.onChildAdded(snapshot, null) }
                old[key] != now[key] -> main.post { listener.onChildChanged(snapshot, null) }
            }
        }
        for (key in old.keys - now.keys) {
            val snapshot = DataSnapshot(key, copy(old[key]))
            main.post { listener.onChildRemoved(snapshot) }
        }
    }

    companion object {
        private val shared by lazy { FirebaseDatabase() }
        private val main get() = Handler(Looper.getMainLooper())

        @JvmStatic
        fun getInstance(): FirebaseDatabase = shared

        // Stored form: numbers as Long or Double, objects as maps, lists as maps keyed "0", "1" ...
        @Suppress("UNCHECKED_CAST")
        private fun normalize(value: Any?): Any? = when (value) {
            null -> null
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Map<*, *> -> HashMap<String, Any?>().also { m ->
                value.forEach { (k, v) -> normalize(v)?.let { m[k.toString()] = it } }
            }
            is List<*> -> HashMap<String, Any?>().also { m ->
                value.forEachIndexed { i, v -> normalize(v)?.let { m[i.toString()] = it } }
            }
            else -> value
        }

        // Read form: a fresh copy, maps keyed only by small integers given back as lists.
        @Suppress("UNCHECKED_CAST")
        internal fun copy(value: Any?): Any? {
            if (value !is Map<*, *>) return value
            val map = value as Map<String, Any?>
            val indexes = map.keys.map { it.toIntOrNull() }
            if (map.isNotEmpty() && indexes.all { it != null && it >= 0 } && indexes.maxOf { it!! } < 2 * map.size) {
                val list = ArrayList<Any?>()
                for (i in 0..indexes.maxOf { it!! }) list.add(copy(map[i.toString()]))
                return list
            }
            return HashMap<String, Any?>().also { m -> map.forEach { (k, v) -> m[k] = copy(v) } }
        }
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    fun child(pathString: String) = DatabaseReference(db, path + pathString.split("/").filter { it.isNotEmpty() })
    fun push() = child(db.nextPushId())

    /**
     * The returned Task is already complete, whereas the SDK's completes only once the server
     * accepts the write.
     */
    fun setValue(value: Any?): com.google.android.gms.tasks.Task<Void> {
        db.write(path, value)
        return com.google.android.gms.tasks.Tasks.forResult(null)
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = db.fireValue(path, listener)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.valueListeners.add(path to listener)
        db.fireValue(path, listener)
        return listener
    }

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        db.childListeners.add(path to listener)
        db.fireChildren(path, listener, null)
        return listener
    }

    /**
     * Only child listeners can be removed here. The SDK has the same method for a
     * ValueEventListener, while a value listener added here stays registered.
     */
    fun removeEventListener(listener: ChildEventListener) { db.childListeners.removeAll { it.second === listener } }
}

class DataSnapshot internal constructor(val key: String?, val value: Any?) {
    val childrenCount: Long get() = when (value) { is Map<*, *> -> value.size.toLong(); is List<*> -> value.count { it != null }.toLong(); else -> 0L }

    fun child(path: String): DataSnapshot {
        var node: Any? = value
        for (key in path.split("/")) {
            val parent = node
            node = when (parent) {
                is Map<*, *> -> parent[key]
                is List<*> -> key.toIntOrNull()?.let { parent.getOrNull(it) }
                else -> null
            }
        }
        return DataSnapshot(path.substringAfterLast("/"), node)
    }

    fun hasChild(path: String) = child(path).value != null
}

class DatabaseError(val message: String)

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?)
    fun onChildRemoved(snapshot: DataSnapshot)
    fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?)
    fun onCancelled(error: DatabaseError)
}
