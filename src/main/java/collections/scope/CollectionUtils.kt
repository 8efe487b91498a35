/*
 * Offers two collection helpers: one merges collections into an insertion-ordered set, and the
 * other gathers non-empty member scopes.
 */
package collections.scope

import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope
import kotlin.reflect.jvm.internal.impl.utils.SmartList

object CollectionUtils {
    /**
     * An empty b returns a unchanged, even when a is null; a null a with a non-empty b returns b
     * itself.
     */
    fun <T> mergeCollections(a: Collection<T>?, b: Collection<T>): Collection<T>? {
        if (b.isEmpty()) {
            return a
        }
        if (a == null) {
            return b
        }
        // A LinkedHashSet a is changed in place and returned. Any other a is copied, so the list
        // [1,2] merged with [2,3] gives the set [1,2,3].
        return if (a is LinkedHashSet) {
            a.addAll(b)
            a
        } else {
            val result = LinkedHashSet(a)
            result.addAll(b)
            result
        }
    }

    fun nonEmptyScopes(scopes: Iterable<MemberScope?>): SmartList<MemberScope> {
        val result = SmartList<MemberScope>()
        for (scope in scopes) {
            // An identity check drops the shared empty-scope singleton along with nulls.
            if (scope != null && scope !== MemberScope.Empty.INSTANCE) {
                result.add(scope)
            }
        }
        return result
    }
}
