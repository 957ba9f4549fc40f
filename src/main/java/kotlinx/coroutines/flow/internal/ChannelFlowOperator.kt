package kotlinx.coroutines.flow.internal

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.internal.threadContextElements

/**
 * Optimized version of [ChannelFlow] when transformation to [Flow] is a simple [collect] operation.
 */
internal abstract class ChannelFlowOperator<S, T>(
    @JvmField val flow: Flow<S>,
    context: CoroutineContext,
    capacity: Int
) : ChannelFlow<T>(context, capacity) {
    abstract suspend fun c(collector: FlowCollector<T>)

    override suspend fun a(scope: ProducerScope<T>) {
        // Each value the operator emits is sent into the producer's channel.
        c(SendingCollector(scope))
    }

    override suspend fun collect(collector: FlowCollector<T>) {
        // fast path when channel creation is optional -- when not buffered and UNDISPATCHED
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val collectContext = coroutineContext // Fuse with enclosing collector's context
            val newContext = collectContext + context
            // The flow adds nothing to the caller's context, so collection runs in the caller's
            // coroutine.
            if (newContext == collectContext) {
                return c(collector) // fast path that does not create any additional coroutines
            }
            // The dispatcher matches, so collection can run in the merged context without a thread
            // switch. Emissions are restored to the caller's context.
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor]) {
                val safeCollector = collector.withUndispatchedContextCollector(coroutineContext)
                // runs the collection in the new context without dispatching
                a(newContext, threadContextElements(newContext), { c(it) }, safeCollector)
                return
            }
        }
        // slow path
        super.collect(collector)
    }

    override fun toString(): String = "$flow -> ${super.toString()}"
}
