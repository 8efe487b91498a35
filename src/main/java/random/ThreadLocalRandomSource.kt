// AbstractPlatformRandom is internal to the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package random

/**
 * Backs kotlin.random.Random with java.util.concurrent.ThreadLocalRandom, fetching the calling
 * thread's generator on every call instead of storing one.
 */
class ThreadLocalRandomSource : kotlin.random.AbstractPlatformRandom() {
    override fun nextLong(until: Long) = java.util.concurrent.ThreadLocalRandom.current().nextLong(until)
    override fun nextLong(from: Long, until: Long) = java.util.concurrent.ThreadLocalRandom.current().nextLong(from, until)
    /**
     * Because impl is a getter and not a field, base-class methods that use it also reach the
     * current thread's generator.
     */
    override val impl: java.util.Random get() = java.util.concurrent.ThreadLocalRandom.current()
    override fun nextDouble(until: Double) = java.util.concurrent.ThreadLocalRandom.current().nextDouble(until)
    override fun nextInt(from: Int, until: Int) = java.util.concurrent.ThreadLocalRandom.current().nextInt(from, until)
}
