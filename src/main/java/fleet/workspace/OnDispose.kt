package fleet.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.exists
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job

/**
 * Runs [action] once the calling coroutine, which follows this entity, ends because the entity was
 * retracted.
 */
suspend fun <E : Entity> E.onDispose(action: () -> Unit) {
  // If the job completes while the entity still exists, for example on cancellation for another
  // reason, the action is skipped.
  currentCoroutineContext().job.invokeOnCompletion { if (!exists()) action() }
}
