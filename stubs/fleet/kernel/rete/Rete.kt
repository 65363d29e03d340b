// Stand-in for the platform's reactive queries (fleet.kernel.rete): holds only what src/main calls.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.byEntityType
import fleet.kernel.kernel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.reflect.KClass

/**
 * A query: the values [evaluate] gives against the bound db. Every subscription re-evaluates it
 * against each new db and diffs the values by equality.
 */
fun interface Query<T> {
  fun evaluate(): Collection<T>
}

class Match<T>(val value: T)

/** A value that entered ([added]) or left the query's result. */
class Token<T>(val added: Boolean, val value: T)

fun <T> query(f: () -> T): Query<T> = Query { listOf(f()) }

inline fun <reified E : Entity> each(): Query<E> = each(E::class)

fun <E : Entity> each(c: KClass<E>): Query<E> = Query { byEntityType(c) }

@JvmName("eachOfType")
fun <E : Entity> each(t: EntityType<E>): Query<E> = each(t.entityClass)

@JvmName("eachOfTypeReceiver")
fun <E : Entity> EntityType<E>.each(): Query<E> = each(entityClass)

fun <T, R> Query<T>.map(f: (T) -> R): Query<R> = Query { evaluate().map(f) }

fun <T, R : Any> Query<T>.mapNotNull(f: (T) -> R?): Query<R> = Query { evaluate().mapNotNull(f) }

fun <T> Query<T>.tokensFlow(): Flow<Token<T>> = flow {
  var prev = emptySet<T>()
  kernel().changes.collect { ch ->
    val cur = ch.dbAfter.asOf { evaluate().toCollection(LinkedHashSet()) }
    for (v in prev) if (v !in cur) emit(Token(false, v))
    for (v in cur) if (v !in prev) emit(Token(true, v))
    prev = cur
  }
}

fun <T> Query<T>.matchesFlow(): Flow<Match<T>> = tokensFlow().filter { it.added }.map { Match(it.value) }

@JvmName("matchesFlowOf")
fun <T> matchesFlow(q: Query<T>): Flow<Match<T>> = q.matchesFlow()

suspend fun <T> Flow<Match<T>>.collectMatches(f: suspend (T) -> Unit) = collect { f(it.value) }

/** Runs [f] once per added value, one at a time; a retracted value's block is cancelled. Never returns. */
suspend fun <T> Query<T>.collect(f: suspend (T) -> Unit) {
  val turn = Mutex()
  onEach { v -> turn.withLock { f(v) } }
}

/** One child coroutine per value, cancelled when the value leaves the result. Never returns. */
suspend fun <T> Query<T>.launchOnEach(f: suspend CoroutineScope.(T) -> Unit) = onEach { v -> f(v) }

private suspend fun <T> Query<T>.onEach(f: suspend CoroutineScope.(T) -> Unit) = coroutineScope {
  val jobs = HashMap<T, Job>()
  tokensFlow().collect { t ->
    if (t.added) jobs[t.value] = launch { f(t.value) } else jobs.remove(t.value)?.cancel()
  }
}

suspend fun <T> withRete(body: suspend CoroutineScope.() -> T): T = coroutineScope(body)
