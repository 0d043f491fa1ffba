/*
 * A Socket.IO emitter listener that prints each received argument array to standard output.
 */
package com.norlafen.daniApp.activites.order

import io.socket.emitter.Emitter

object SocketLogListener : Emitter.Listener {
    override fun call(vararg args: Any) {
        println(args.contentToString())
    }
}
