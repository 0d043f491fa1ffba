package com.norlafen.daniApp

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.PolylineOptions
import java.lang.reflect.Proxy

/**
 * The part of Google Play services that a map needs, which the host here lacks: it initialises the
 * camera and marker factories and hands out a GoogleMap that records what is drawn on it.
 */
class FakeMapHost {
    val polylines = ArrayList<PolylineOptions>()
    val calls = ArrayList<String>()

    private fun <T> fake(type: Class<T>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        calls.add(method.name)
        if (method.name == "addPolyline") polylines.add(args!![0] as PolylineOptions)
        val r = method.returnType
        when {
            method.name == "hashCode" -> System.identityHashCode(proxy)
            method.name == "equals" -> proxy === args!![0]
            r.isInterface -> fake(r)
            r == Boolean::class.javaPrimitiveType -> false
            r == Int::class.javaPrimitiveType -> 0
            r == Float::class.javaPrimitiveType -> 0f
            r == String::class.java -> method.name
            else -> null
        }
    })

    fun map(): GoogleMap {
        CameraUpdateFactory.zza(fake(com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate::class.java))
        BitmapDescriptorFactory.zza(fake(com.google.android.gms.internal.maps.zze::class.java))
        return GoogleMap(fake(IGoogleMapDelegate::class.java))
    }
}
