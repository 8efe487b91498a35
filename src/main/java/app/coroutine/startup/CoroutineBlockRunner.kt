package app.coroutine.startup

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.f_2
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ThreadContextKt
import kotlinx.coroutines.internal.z_2
import kotlinx.coroutines.s1_2
import kotlinx.coroutines.x_2

internal object CoroutineBlockRunner {
    // 在当前线程直接执行协程体，执行期间切换到 completion 的线程上下文
    internal fun <T> (suspend () -> T).startBlock(completion: Continuation<T>) {
        val actualCompletion = f_2.a(completion)
        val result = try {
            val context = completion.context
            // The completion's thread context is installed only for the body's synchronous run.
            // The finally block restores the old value even if the body throws.
            val oldValue = ThreadContextKt.c(context, null)
            try {
                startCoroutineUninterceptedOrReturn(actualCompletion)
            } finally {
                ThreadContextKt.a(context, oldValue)
            }
        } catch (e: Throwable) {
            // A synchronous throw is delivered to the completion as a failure, not to the caller.
            actualCompletion.resumeWith(Result.failure(e))
            return
        }
        // Once suspended, the body resumes the completion itself. Only an immediate result is
        // delivered here.
        if (result === COROUTINE_SUSPENDED) return
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(result as T))
    }

    internal fun <R, T> (suspend R.() -> T).startBlockWithReceiver(
        receiver: R,
        completion: Continuation<T>
    ) {
        val actualCompletion = f_2.a(completion)
        val result = try {
            val context = completion.context
            val oldValue = ThreadContextKt.c(context, null)
            try {
                startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
            } finally {
                ThreadContextKt.a(context, oldValue)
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
        val actualCompletion = f_2.a(completion)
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
        val actualCompletion = f_2.a(completion)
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
        coroutine: z_2<T>,
        receiver: Any,
        block: suspend (Any) -> T
    ): Any? {
        var state = try {
            // Synchronous throws are wrapped in x_2, so they pass through j0 like a returned
            // value.
            block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
        } catch (e: Throwable) {
            x_2(e, false)
        }
        if (state !== COROUTINE_SUSPENDED) {
            state = coroutine.j0(state)
            // When j0 returns s1_2.b, COROUTINE_SUSPENDED is returned instead of a value.
            if (state !== s1_2.b) {
                if (state is x_2)
                    throw state.a
                return s1_2.h(state)
            }
        }
        return COROUTINE_SUSPENDED
    }

    // 同上，但忽略由本协程自身超时引起的取消
    internal fun <T> runScopedOrTimeout(
        coroutine: z_2<T>,
        receiver: Any,
        block: suspend (Any) -> T
    ): Any? {
        val state = try {
            block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
        } catch (e: Throwable) {
            x_2(e, false)
        }
        if (state !== COROUTINE_SUSPENDED) {
            val completed = coroutine.j0(state)
            if (completed !== s1_2.b) {
                if (completed is x_2) {
                    val result = completed.a
                    // Only a TimeoutCancellationException raised for this same coroutine is
                    // swallowed. Any other failure is rethrown.
                    if (result !is TimeoutCancellationException || result.coroutine !== coroutine)
                        throw result
                    // After that timeout, the block's own outcome wins: its exception is thrown,
                    // or its value is returned.
                    if (state is x_2)
                        throw state.a
                    return state
                }
                return s1_2.h(completed)
            }
        }
        return COROUTINE_SUSPENDED
    }
}
