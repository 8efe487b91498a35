// the coroutine internals used here are internal to kotlinx-coroutines and the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine.startup

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Starts suspend blocks at once on the calling thread, with no dispatcher. A synchronous return or
 * throw goes to the completion continuation, while a block that suspends resumes that continuation
 * itself later.
 */
internal object CoroutineBlockRunner {
    // 在当前线程直接执行协程体，执行期间切换到 completion 的线程上下文
    internal fun <T> (suspend () -> T).startBlock(completion: Continuation<T>) {
        // Debug probes may wrap the completion, so every outcome below is delivered to
        // actualCompletion rather than to completion.
        val actualCompletion = probeCoroutineCreated(completion)
        val result = try {
            val context = completion.context
            // Installs the thread-context elements of completion's context only for the
            // synchronous part of the block. The finally restores the previous values even when
            // the block throws.
            val oldValue = updateThreadContext(context, null)
            try {
                startCoroutineUninterceptedOrReturn(actualCompletion)
            } finally {
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            // A synchronous throw becomes a failed result for the completion instead of reaching
            // the caller. The return stops the same continuation from being resumed twice.
            actualCompletion.resumeWith(Result.failure(e))
            return
        }
        // COROUTINE_SUSPENDED means the block will resume actualCompletion itself, so resuming
        // here as well would complete it twice.
        if (result === COROUTINE_SUSPENDED) return
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(result as T))
    }

    internal fun <R, T> (suspend R.() -> T).startBlockWithReceiver(
        receiver: R,
        completion: Continuation<T>
    ) {
        val actualCompletion = probeCoroutineCreated(completion)
        val result = try {
            val context = completion.context
            val oldValue = updateThreadContext(context, null)
            try {
                startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
            } finally {
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            actualCompletion.resumeWith(Result.failure(e))
            return
        }
        if (result === COROUTINE_SUSPENDED) return
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(result as T))
    }

    // 在当前线程直接执行协程体，不切换线程上下文
    internal fun <T> (suspend () -> T).startUnconfined(completion: Continuation<T>) {
        // Follows the same steps as startBlock but does not switch the thread context, so the
        // block runs with whatever context the calling thread already has.
        val actualCompletion = probeCoroutineCreated(completion)
        val result = try {
            startCoroutineUninterceptedOrReturn(actualCompletion)
        } catch (e: Throwable) {
            actualCompletion.resumeWith(Result.failure(e))
            return
        }
        if (result === COROUTINE_SUSPENDED) return
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(result as T))
    }

    internal fun <R, T> (suspend R.() -> T).startUnconfinedWithReceiver(
        receiver: R,
        completion: Continuation<T>
    ) {
        val actualCompletion = probeCoroutineCreated(completion)
        val result = try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } catch (e: Throwable) {
            actualCompletion.resumeWith(Result.failure(e))
            return
        }
        if (result === COROUTINE_SUSPENDED) return
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(result as T))
    }

    // 在作用域协程中执行协程体，已完成则返回结果，否则返回挂起标记
    internal fun <T> runScoped(
        coroutine: ScopeCoroutine<T>,
        receiver: Any,
        block: suspend (Any) -> T
    ): Any? {
        // Returns the block's value directly when the block and all its children finish
        // synchronously. Otherwise it returns COROUTINE_SUSPENDED and the coroutine delivers the
        // result later.
        var state = try {
            // Synchronous throws are wrapped in CompletedExceptionally, so they pass through makeCompletingOnce like a returned
            // value.
            block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
        } catch (e: Throwable) {
            CompletedExceptionally(e, false)
        }
        if (state !== COROUTINE_SUSPENDED) {
            // makeCompletingOnce returns the coroutine's final state, or
            // COMPLETING_WAITING_CHILDREN while children are still running.
            state = coroutine.makeCompletingOnce(state)
            // When makeCompletingOnce returns COMPLETING_WAITING_CHILDREN, COROUTINE_SUSPENDED is returned instead of a value.
            if (state !== COMPLETING_WAITING_CHILDREN) {
                if (state is CompletedExceptionally)
                    // An exceptional final state is rethrown to the caller, including a
                    // synchronous throw that was wrapped above.
                    throw state.cause
                return state.unboxState()
            }
        }
        return COROUTINE_SUSPENDED
    }

    // 同上，但忽略由本协程自身超时引起的取消
    internal fun <T> runScopedOrTimeout(
        coroutine: ScopeCoroutine<T>,
        receiver: Any,
        block: suspend (Any) -> T
    ): Any? {
        val state = try {
            block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
        } catch (e: Throwable) {
            CompletedExceptionally(e, false)
        }
        if (state !== COROUTINE_SUSPENDED) {
            val completed = coroutine.makeCompletingOnce(state)
            if (completed !== COMPLETING_WAITING_CHILDREN) {
                if (completed is CompletedExceptionally) {
                    val result = completed.cause
                    // Any other exception, or a timeout raised for a different coroutine, is
                    // rethrown. Only this coroutine's own timeout is ignored, and then the block's
                    // own outcome wins: an exception it threw is rethrown and a value it returned
                    // is handed back.
                    if (result !is TimeoutCancellationException || result.coroutine !== coroutine)
                        throw result
                    if (state is CompletedExceptionally)
                        throw state.cause
                    return state
                }
                return completed.unboxState()
            }
        }
        return COROUTINE_SUSPENDED
    }
}
