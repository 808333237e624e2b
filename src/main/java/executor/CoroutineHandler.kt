/*
 * Runs Runnables on a coroutine scope after an optional delay, keeping each task's Job in a map
 * keyed by the task so that removeCallbacks can find and cancel it.
 */
package executor

import handler.BaseHandler
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class CoroutineHandler(private val scope: CoroutineScope) : BaseHandler() {

    private val jobs = ConcurrentHashMap<Runnable, Job>()

    constructor(coroutineContext: CoroutineContext) : this(CoroutineScope(coroutineContext))

    override fun removeCallbacks(task: Runnable) {
        jobs.remove(task)?.cancel()
    }

    override fun postDelayed(task: Runnable, delayMillis: Long) {
        // The job starts lazily so it is stored in jobs before it can run, which keeps even a
        // zero-delay task cancellable.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            if (delayMillis > 0) {
                delay(delayMillis)
            }
            try {
                task.run()
            } catch (ignored: Throwable) {
            }
            this@CoroutineHandler.cancel(task)
        }
        jobs[task] = job
        job.start()
    }
}
