// Stand-in for the platform's kernel (fleet.kernel): holds only what src/main calls.
package fleet.kernel

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Change
import com.jetbrains.rhizomedb.ChangeMeta
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Flags
import com.jetbrains.rhizomedb.Schema
import com.jetbrains.rhizomedb.Tx
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rebase.Transaction
import fleet.kernel.rebase.TransactionResult
import fleet.kernel.rebase.TransactionResultKey
import fleet.util.CompressedVectorClock
import fleet.util.UID
import io.lacuna.bifurcan.IntMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.reflect.KClass

/**
 * The in-process store: serialised changes over immutable snapshots. [changes] holds the last
 * committed change (its `dbAfter` is the latest db); reactive queries re-evaluate on each new value.
 * The kernel made last serves reads that have no db bound and no kernel in their context. Its workers
 * run with the elements of [context] (the launcher's), without its job.
 */
class Kernel(context: CoroutineContext = EmptyCoroutineContext) : CoroutineContext.Element, DbSource {
  companion object Key : CoroutineContext.Key<Kernel>

  override val key: CoroutineContext.Key<*> get() = Key
  val id: UID = UID.random()
  internal val changes = MutableStateFlow(DB(IntMap(), 0, id).let { Change(it, it, emptyList(), ChangeMeta(emptyMap())) })
  /** Every change after a subscriber joins, none skipped (each subscriber buffers what it has not read). */
  internal val log = MutableSharedFlow<Change>(extraBufferCapacity = Int.MAX_VALUE)
  private val mutex = Mutex()
  internal val scope = CoroutineScope(context.minusKey(Job) + SupervisorJob() + Dispatchers.Default + this)
  internal val pluginScopes = ConcurrentHashMap<Plugin.Key<*>, PluginScope>()

  override val latest: DB get() = changes.value.dbAfter

  init {
    last = this
  }

  fun <T> changeAsync(f: ChangeScope.() -> T): Job = scope.launch { transact(::changeScope, f) }

  /** Runs [f] on a scope made by [make] with the change bound to this thread, then publishes the result. */
  internal suspend fun <S : ChangeScope, R> transact(make: (Tx) -> S, f: S.() -> R): R = mutex.withLock {
    val before = latest
    val tx = Tx(before, this)
    try {
      val r = tx.bind { make(tx).f() }
      val result = TransactionResult.TransactionApplied(Transaction(tx.instructions.toList(), id))
      changes.value = Change(before, tx.db.withTx(before.tx + 1), tx.novelty.toList(), ChangeMeta(mapOf(TransactionResultKey to result)))
      log.tryEmit(changes.value)
      r
    } finally {
      tx.open = false
    }
  }
}

@Volatile private var last: Kernel? = null

internal fun defaultKernel(): Kernel = last ?: synchronized(Kernel) { last ?: Kernel() }

internal fun changeScope(tx: Tx): ChangeScope = object : ChangeScope(tx) {}

/** The kernel of the coroutine context, else the default one. */
suspend fun kernel(): Kernel = coroutineContext.kernel

val CoroutineContext.kernel: Kernel get() = this[Kernel] ?: defaultKernel()

val Kernel.lastKnownDb: DB get() = latest

suspend fun <T> change(f: ChangeScope.() -> T): T = kernel().transact(::changeScope, f)

suspend fun <T> hackyNonBlockingChange(f: ChangeScope.() -> T): T = change(f)

/** Shared entities live in the same single db, so a shared scope is a view of the same change. */
abstract class SharedChangeScope internal constructor(tx: Tx) : ChangeScope(tx)

fun <T> ChangeScope.shared(f: SharedChangeScope.() -> T): T = (this as? SharedChangeScope ?: object : SharedChangeScope(tx) {}).f()

fun <E : Entity> ChangeScope.newShared(c: KClass<E>, init: E.() -> Unit): E = shared { new(c, init) }

/** Deleting [owner] later deletes [dependent] too (a cascade-by reference from dependent to owner). */
fun ChangeScope.sharedCascadeDelete(owner: Entity, dependent: Entity) =
  tx.set(dependent.eid, sharedCascadeAttr, owner)

private val sharedCascadeAttr = Attribute("fleet.kernel/sharedCascadeDeleteBy").also { Schema.declare(it, Flags(true, false, true)) }

/** Waits until this kernel has reached the clock's entry for it (other nodes' entries cannot lag here). */
suspend fun CompressedVectorClock.await() {
  val k = kernel()
  val tx = clock[k.id] ?: return
  k.changes.first { it.dbAfter.tx >= tx }
}

/** Kernel views are not modelled: one kernel serves everything, and is the body's source of dbs. */
suspend fun <T> withKernelView(a: Int, b: Int, body: suspend CoroutineScope.() -> T): T =
  withContext(DbSource.ContextElement(kernel()), body)

interface DbSource {
  val latest: DB

  class ContextElement(val dbSource: DbSource) : CoroutineContext.Element {
    companion object : CoroutineContext.Key<ContextElement>

    override val key: CoroutineContext.Key<*> get() = Companion
  }
}

sealed class SubscriptionEvent {
  /** First and Reset carry a whole db. */
  sealed class Snapshot(val db: DB) : SubscriptionEvent()
  class First(db: DB) : Snapshot(db)
  class Reset(db: DB) : Snapshot(db)
  class Next(val change: Change) : SubscriptionEvent()
}

/**
 * The kernel's change feed as subscription events: First with the db when the subscriber joins,
 * then Next per later change, from the kernel's log, which skips none.
 */
fun Kernel.subscriptionEvents(): Flow<SubscriptionEvent> = flow {
  var last: DB? = null
  log.onSubscription { emit(changes.value) }.collect { change ->
    val seen = last
    when {
      seen == null -> emit(SubscriptionEvent.First(change.dbAfter))
      // committed before the first db was read, so already in it
      change.dbAfter.tx <= seen.tx -> return@collect
      else -> emit(SubscriptionEvent.Next(change))
    }
    last = change.dbAfter
  }
}
