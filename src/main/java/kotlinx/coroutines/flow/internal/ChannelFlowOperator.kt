// re-declares kotlinx-coroutines' own class, so it reaches that library's internal members
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package kotlinx.coroutines.flow.internal

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.internal.threadContextElements

internal abstract class ChannelFlowOperator<S, T>(
    @JvmField
    protected val flow: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {
    protected abstract suspend fun flowCollect(collector: FlowCollector<T>)

    override suspend fun collect(collector: FlowCollector<T>) {
        // fast path when channel creation is optional
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val collectContext = coroutineContext
            val newContext = collectContext + this.context
            // When merging this.context changes nothing, flowCollect runs directly in the caller's coroutine
            // and no channel is created.
            if (newContext == collectContext)
                return flowCollect(collector)
            // Same interceptor means no thread switch is needed, so only the other context
            // elements change and the channel is still skipped.
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor])
                return collectWithContextUndispatched(collector, newContext)
        }
        // Otherwise values pass through ChannelFlow's channel between the producer and this
        // collector.
        super.collect(collector)
    }

    // calls flowCollect from the new context without dispatching
    private suspend fun collectWithContextUndispatched(collector: FlowCollector<T>, newContext: CoroutineContext) {
        withContextUndispatched(newContext, collector.withUndispatchedContextCollector(coroutineContext)) {
            flowCollect(it)
        }
    }

    /**
     * In the channel path, flowCollect emits into a SendingCollector that sends each value to the producer
     * scope.
     */
    override suspend fun collectTo(scope: ProducerScope<T>) =
        flowCollect(SendingCollector(scope))

    override fun toString(): String = "$flow -> ${super.toString()}"
}

// emits downstream in emitContext without dispatching; a SendingCollector ignores the context
private fun <T> FlowCollector<T>.withUndispatchedContextCollector(emitContext: CoroutineContext): FlowCollector<T> =
    if (this is SendingCollector) this else {
        val downstream = this
        val countOrElement = threadContextElements(emitContext)
        object : FlowCollector<T> {
            override suspend fun emit(value: T) =
                withContextUndispatched(emitContext, value, countOrElement) { downstream.emit(it) }
        }
    }
