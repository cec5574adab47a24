/*
 * Stand-in for the host runtime's io.dcloud.uts package, which no registry here serves: only the
 * members this module calls. The host that loads the module hands in its application context and
 * its JS callbacks.
 */
package io.dcloud.uts

import android.content.Context

object UTSAndroid {
    private var appContext: Context? = null

    /** Called by the host when it loads the module; null leaves the module without a context. */
    fun setAppContext(context: Context?) {
        appContext = context
    }

    fun getAppContext(): Context? {
        return appContext
    }
}

/** A JS function handed in by the host; the module caches its Kotlin wrapper on fnJS. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract operator fun invoke(vararg args: Any?): Any?
}

/** JS number arithmetic: whole numbers stay whole, anything else is multiplied as a double. */
operator fun Number.times(other: Number): Number {
    if (isWhole(this) && isWhole(other)) {
        return this.toLong() * other.toLong()
    }
    return this.toDouble() * other.toDouble()
}

private fun isWhole(value: Number): Boolean {
    return value is Int || value is Long || value is Short || value is Byte
}
