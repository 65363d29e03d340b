// Stand-in for the platform's coroutine helpers (fleet.util.async): holds only what src/main calls.
package fleet.util.async

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull

suspend fun <T : Any> Flow<T?>.firstNotNull(): T = filterNotNull().first()

suspend fun <T, R : Any> Flow<T>.firstNotNull(transform: suspend (T) -> R?): R = mapNotNull(transform).first()

/** Runs [body] and cancels this job when it ends. */
suspend fun <T> Job.use(body: suspend CoroutineScope.(Job) -> T): T =
  try {
    coroutineScope { body(this@use) }
  } finally {
    cancel()
  }

/** Runs [body] with a child scope that is cancelled when the body ends. */
suspend fun <T> withCoroutineScope(body: suspend CoroutineScope.(CoroutineScope) -> T): T = withChild(::Job, body)

suspend fun <T> withSupervisor(body: suspend CoroutineScope.(CoroutineScope) -> T): T = withChild(::SupervisorJob, body)

private suspend fun <T> withChild(job: (Job?) -> Job, body: suspend CoroutineScope.(CoroutineScope) -> T): T = coroutineScope {
  val child = CoroutineScope(coroutineContext + job(coroutineContext[Job]))
  try {
    body(child)
  } finally {
    child.cancel()
  }
}
