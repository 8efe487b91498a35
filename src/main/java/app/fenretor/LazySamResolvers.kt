/*
 * Declares a SAM conversion resolver that keeps the given iterable of resolvers and a
 * not-null-value cache created by the supplied storage manager.
 */
package app.fenretor

import kotlin.reflect.jvm.internal.impl.resolve.sam.SamConversionResolver
import kotlin.reflect.jvm.internal.impl.storage.CacheWithNotNullValues
import kotlin.reflect.jvm.internal.impl.storage.StorageManager

public class LazySamResolvers(
    storageManager: StorageManager,
    private val samWithReceiverResolvers: Iterable<*>
) : SamConversionResolver {
    private val memoizedCache: CacheWithNotNullValues<Any, Any> = storageManager.createCacheWithNotNullValues()
}
