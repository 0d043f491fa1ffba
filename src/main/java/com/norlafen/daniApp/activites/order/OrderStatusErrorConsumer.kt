/*
 * Handles an RxJava error only by printing it to standard output.
 */
package com.norlafen.daniApp.activites.order

import io.reactivex.functions.Consumer

object OrderStatusErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        println(error)
    }
}
