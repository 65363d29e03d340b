// Stand-in for the platform's plugin scopes and contributions (fleet.kernel.plugins): holds only what src/main calls.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Tx
import fleet.kernel.Kernel
import fleet.kernel.changeScope
import fleet.kernel.defaultKernel
import fleet.kernel.kernel
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

interface Plugin<T> {
  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope)

  interface Key<T>
}

/** The coroutine scope a plugin's workers and sagas run in. */
interface PluginScope : CoroutineScope {
  fun <T> changeAsync(f: ChangeScope.() -> T): Job
}

private class KernelPluginScope(val kernel: Kernel, key: Plugin.Key<*>) : PluginScope {
  override val coroutineContext: CoroutineContext = kernel.scope.coroutineContext.let { it + SupervisorJob(it[Job]) + CoroutineName(key.javaClass.name) }

  override fun <T> changeAsync(f: ChangeScope.() -> T): Job = launch { kernel.transact(::changeScope, f) }
}

/** The plugin's scope in the default kernel, made on first use. */
fun findPluginScope(key: Plugin.Key<*>): PluginScope = defaultKernel().let { k -> k.pluginScopes.getOrPut(key) { KernelPluginScope(k, key) } }

/** A change that also collects workers; they start in the plugin scope after commit. */
abstract class ContributionScope internal constructor(tx: Tx) : ChangeScope(tx) {
  internal class Worker(val name: String, val priority: Boolean, val body: suspend CoroutineScope.() -> Unit)

  internal val workers = ArrayList<Worker>()

  /** Types need no registration: their entities are made through a registrar or a proxy on first use. */
  fun register(t: EntityType<*>) = Unit
}

fun ContributionScope.worker(name: String, body: suspend CoroutineScope.() -> Unit) {
  workers += ContributionScope.Worker(name, false, body)
}

fun ContributionScope.priorityWorker(name: String = "priority worker", body: suspend CoroutineScope.() -> Unit) {
  workers += ContributionScope.Worker(name, true, body)
}

/** Runs [f] in a change of the scope's kernel; after commit launches its workers there, priority ones first. */
suspend fun <T> contribute(scope: PluginScope, f: ContributionScope.() -> T): T {
  lateinit var contribution: ContributionScope
  val result = (scope.coroutineContext[Kernel] ?: kernel()).transact({ tx -> object : ContributionScope(tx) {}.also { contribution = it } }, f)
  for (w in contribution.workers.sortedByDescending { it.priority }) scope.launch(CoroutineName(w.name), block = w.body)
  return result
}

suspend fun withWorkers(body: suspend CoroutineScope.() -> Unit) = coroutineScope(body)

/** Written by the plugin host (another program) to ask for a reload. */
interface PluginReloadRequest : Entity
