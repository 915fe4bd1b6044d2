package unnamed

import kotlin.jvm.internal.Ref

class ScopedFlowCollector<T>(
    val childJob: Ref.ObjectRef<ChildJob?>,
    val scope: JobScope,
    val owner: ScopedFlow,
    val collector: ValueCollector<T>
) : ValueCollector<T> {
    /**
     * The previous child is cancelled and joined first, so only one transform runs at a time.
     */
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
