/*
 * Declares a per-value suspend transform and a cancellation exception that carries only a message.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

/** The transform that ScopedFlowCollector runs for each value. */
interface ScopedFlow {
    suspend fun <T> transform(collector: FlowCollector<T>, value: T)
}

class ChildCancellationException(message: String) : CancellationException(message)
