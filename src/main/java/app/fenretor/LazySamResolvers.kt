package app.fenretor

import kotlin.reflect.jvm.internal.impl.storage.m_2

public class LazySamResolvers(
    storageManager: m_2,
    private val samWithReceiverResolvers: Iterable<*>
) : SamResolverProvider {
    /**
     * The cache is created once, from the supplied storage manager, when the object is
     * constructed.
     */
    private val memoizedCache: kotlin.reflect.jvm.internal.impl.storage.b = storageManager.c()
}
