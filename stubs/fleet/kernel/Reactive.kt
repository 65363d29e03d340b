// Stand-in for the platform's reactive kernel helpers (fleet.kernel): holds only what src/main calls.
package fleet.kernel

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.exists
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** One child coroutine per live E (now and later), cancelled when that entity is deleted; never returns. */
suspend inline fun <reified E : Entity> launchOnEachEntity(crossinline f: suspend CoroutineScope.(E) -> Unit) =
  each<E>().launchOnEach { f(it) }

/** [f] evaluated against the latest db now and after every change, distinct until changed. */
fun <T> queryAsFlow(f: () -> T): Flow<T> =
  flow { emitAll(kernel().changes.map { it.dbAfter.asOf(f) }) }.distinctUntilChanged()

suspend fun <T : Any> waitForNotNull(f: () -> T?): T = queryAsFlow(f).filterNotNull().first()

/** Runs [body], cancelling it as soon as one of [entities] is deleted. */
suspend fun <T> withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T = coroutineScope {
  val result = async(block = body)
  val watch = launch {
    kernel().changes.first { ch -> ch.dbAfter.asOf { entities.any { !it.exists() } } }
    result.cancel()
  }
  try {
    result.await()
  } finally {
    watch.cancel()
  }
}

fun saga(scope: PluginScope, body: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = body)

suspend fun <T> sagaScope(body: suspend CoroutineScope.() -> T): T = coroutineScope(body)
