/*
 * Provides a shared fail helper that throws IllegalStateException with the given or default
 * message.
 */
package app.util.guard

import java.util.concurrent.ConcurrentHashMap

/**
 * 以 IllegalStateException 终止执行的辅助方法
 */
object StateErrors {
    private val registry = ConcurrentHashMap<String, Any?>()

    fun fail(message: String = "should not be called"): Nothing = error(message)
}
