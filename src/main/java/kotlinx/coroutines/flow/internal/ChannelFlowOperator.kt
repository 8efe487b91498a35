package kotlinx.coroutines.flow.internal

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal abstract class ChannelFlowOperator<S, T>(
    @JvmField
    protected val i: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {
    protected abstract suspend fun o(collector: FlowCollector<T>)

    override suspend fun collect(collector: FlowCollector<T>) {
        // fast path when channel creation is optional
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val collectContext = coroutineContext
            val newContext = collectContext + this.context
            // When merging this.context changes nothing, o runs directly in the caller's coroutine
            // and no channel is created.
            if (newContext == collectContext)
                return o(collector)
            // Same interceptor means no thread switch is needed, so only the other context
            // elements change and the channel is still skipped.
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor])
                return collectWithContextUndispatched(collector, newContext)
        }
        // Otherwise values pass through ChannelFlow's channel between the producer and this
        // collector.
        super.collect(collector)
    }

    // calls o from the new context without dispatching
    private suspend fun collectWithContextUndispatched(collector: FlowCollector<T>, newContext: CoroutineContext) {
        withContextUndispatched(newContext, collector.withUndispatchedContextCollector(coroutineContext)) {
            o(it)
        }
    }

    /**
     * In the channel path, o emits into a SendingCollector that sends each value to the producer
     * scope.
     */
    override suspend fun collectTo(scope: ProducerScope<T>) =
        o(SendingCollector(scope))

    override fun toString(): String = "$i -> ${super.toString()}"
}
