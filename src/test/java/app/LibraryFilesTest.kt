/*
 * Unit checks of small library helpers: a vetoing observable delegate, collection merging, a
 * bounded random source, an error helper, suppressed-exception support, variance mapping, starting
 * coroutine blocks by hand, and flow operators. Each test stands alone; JUnit builds a new
 * instance per test, so the delegate and its record start fresh every time. The local assertThrows
 * returns the caught exception so tests can inspect its message.
 */
package app

import app.compat.SuppressedExceptionCompat
import app.coroutine.startup.CoroutineBlockRunner.startBlock
import app.coroutine.startup.CoroutineBlockRunner.startUnconfinedWithReceiver
import app.delegate.ObservableProperty
import app.typemap.toTypeVariance
import app.util.guard.StateErrors
import collections.scope.CollectionUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope
import kotlin.reflect.jvm.internal.impl.types.Variance
import kotlin.reflect.jvm.internal.impl.types.model.TypeVariance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON
import random.ThreadLocalRandomSource

// under Robolectric, so that SuppressedExceptionCompat reads a real Build.VERSION
@RunWith(RobolectricTestRunner::class)
@LazyApplication(ON)
class LibraryFilesTest {
    /**
     * beforeChange returning false vetoes the write, and only accepted changes reach afterChange,
     * so seen lists exactly the accepted old and new pairs.
     */
    private class EvenOnly(initial: Int) : ObservableProperty<Int>(initial) {
        val seen = ArrayList<Pair<Int, Int>>()
        override fun beforeChange(property: KProperty<*>, oldValue: Int, newValue: Int) = newValue % 2 == 0
        override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
            seen.add(oldValue to newValue)
        }
    }

    private val delegate = EvenOnly(2)
    private var even: Int by delegate

    @Test
    fun observablePropertyVetoKeepsOldValueAndSkipsAfterChange() {
        // 3 is odd, so the veto keeps 2 and afterChange is never called; 4 then passes and records
        // the pair 2 to 4.
        even = 3
        assertEquals(2, even)
        assertTrue(delegate.seen.isEmpty())
        even = 4
        assertEquals(4, even)
        assertEquals(listOf(2 to 4), delegate.seen)
    }

    @Test
    fun mergeCollectionsFollowsItsRules() {
        // Null plus empty stays null; a set given first is returned itself and gains only 3; the
        // list with duplicates comes back as [1, 2, 3], in first-seen order with no repeats.
        assertEquals(null, CollectionUtils.mergeCollections<Int>(null, emptyList()))
        assertEquals(listOf(1), CollectionUtils.mergeCollections(null, listOf(1)))
        val set = linkedSetOf(1, 2)
        assertSame(set, CollectionUtils.mergeCollections(set, listOf(2, 3)))
        assertEquals(listOf(1, 2, 3), set.toList())
        assertEquals(listOf(1, 2, 3), CollectionUtils.mergeCollections(listOf(1, 2, 2), listOf(3, 1))!!.toList())
    }

    @Test
    fun nonEmptyScopesDropsNullAndEmpty() {
        // Both a null entry and the empty member scope are dropped, leaving nothing.
        val scopes = CollectionUtils.nonEmptyScopes(listOf(null, MemberScope.Empty.INSTANCE))
        assertTrue(scopes.isEmpty())
    }

    @Test
    fun randomSourceStaysInRangeAndRejectsEmptyRange() {
        val random = ThreadLocalRandomSource()
        // The upper bound is exclusive: 100 draws of nextInt(3, 5) stay in 3..4, and an empty
        // range such as 5 to 5 throws.
        repeat(100) { assertTrue(random.nextInt(3, 5) in 3..4) }
        assertThrows<IllegalArgumentException> { random.nextLong(5, 5) }
    }

    @Test
    fun guardAndCompatAndVariance() {
        assertEquals("boom", assertThrows<IllegalStateException> { StateErrors.fail("boom") }.message)
        val first = RuntimeException("first")
        val second = RuntimeException("second")
        // The call attaches second to first, so first.suppressed holds exactly that one exception.
        object : SuppressedExceptionCompat() {}.addSuppressed(first, second)
        assertSame(second, first.suppressed.single())
        assertEquals(
            listOf(TypeVariance.INV, TypeVariance.IN, TypeVariance.OUT),
            listOf(Variance.INVARIANT, Variance.IN_VARIANCE, Variance.OUT_VARIANCE).map { it.toTypeVariance() })
    }

    @Test
    fun blockRunnerResumesWithResultOrException() {
        val results = ArrayList<Result<Int>>()
        val completion = Continuation<Int>(EmptyCoroutineContext) { results.add(it) }
        // Both blocks complete before the assertions read results: index 0 holds 42, index 1 the
        // exception thrown with the receiver "bad" as its message.
        suspend { 42 }.startBlock(completion)
        val block: suspend String.() -> Int = { throw IllegalStateException(this) }
        block.startUnconfinedWithReceiver("bad", completion)
        assertEquals(42, results[0].getOrNull())
        assertEquals("bad", results[1].exceptionOrNull()!!.message)
    }

    @Test
    fun libraryFlowOperatorsWorkWithTheRedeclaredOperator() = runBlocking {
        assertEquals(listOf(2, 4, 6), flowOf(1, 2, 3).map { it * 2 }.flowOn(Dispatchers.Default).toList())
    }

    private inline fun <reified E : Throwable> assertThrows(block: () -> Unit): E =
        try {
            // The AssertionError is caught by the same catch; as it is not E for the types used
            // here, it is rethrown.
            block(); throw AssertionError("nothing thrown")
        } catch (e: Throwable) {
            if (e !is E) throw e
            e
        }
}
