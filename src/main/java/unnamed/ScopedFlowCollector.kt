/*
 * Each emitted value first cancels and joins the job launched for the previous value. It then
 * launches owner.transform for the new value in scope, and childJob keeps the job for the next
 * emit.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class ScopedFlowCollector<T>(
    val childJob: Ref.ObjectRef<Job?>,
    val scope: CoroutineScope,
    val owner: ScopedFlow,
    val collector: FlowCollector<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        childJob.element?.let { job ->
            job.cancel(ChildCancellationException("Child of the scoped flow was cancelled"))
            job.join()
        }
        childJob.element = scope.launch {
            owner.transform(collector, value)
        }
    }
}
