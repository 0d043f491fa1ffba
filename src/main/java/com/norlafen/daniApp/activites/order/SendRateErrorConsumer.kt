/*
 * An RxJava error consumer that only prints the error's string form to standard output.
 */
package com.norlafen.daniApp.activites.order

import io.reactivex.functions.Consumer

object SendRateErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        println(error.toString())
    }
}
