// Stand-in for the Badges library (not served): launcher icon badges, which the host here does not
// show, so every call reports that badges are not supported.
package com.github.arturogutierrez

import android.content.Context

class BadgesNotSupportedException : Exception("Badges are not supported on this launcher")

object Badges {
    @JvmStatic
    fun removeBadge(context: Context?) {
        throw BadgesNotSupportedException()
    }
}
