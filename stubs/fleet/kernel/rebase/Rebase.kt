// Stand-in for the platform's transaction results and clocks (fleet.kernel.rebase): holds only what src/main calls.
package fleet.kernel.rebase

import com.jetbrains.rhizomedb.ChangeMeta
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.boundDb
import com.jetbrains.rhizomedb.byEntityType
import fleet.util.CompressedVectorClock
import fleet.util.UID

/** What a change did: every instruction run through `mutate`, and the kernel it came from. */
class Transaction(val instructions: List<Any>, val origin: UID)

sealed class TransactionResult {
  class TransactionApplied(val tx: Transaction) : TransactionResult()
  class TransactionFailed(val tx: Transaction) : TransactionResult()
  object TransactionRejected : TransactionResult()
}

object TransactionResultKey : ChangeMeta.Key<TransactionResult>

/**
 * Kernel id -> number of its last transaction. There is a single node here, so a db's clock is
 * `{kernel id: db's tx}`.
 */
class VectorClock(val clock: Map<UID, Long>) {
  fun compressed(): CompressedVectorClock = CompressedVectorClock(clock)
}

class ClientClock(val vectorClock: VectorClock)

/** Marks that the workspace keeps a clock; created by [initWorkspaceClock]. */
interface WorkspaceClockEntity : LegacyEntity {
  companion object {
    /** The clock of the bound db. */
    val clientClock: ClientClock get() = ClientClock(boundDb().clock())
  }
}

private fun DB.clock() = VectorClock(mapOf(kernelId to tx))

fun ChangeScope.initWorkspaceClock() {
  if (byEntityType(WorkspaceClockEntity::class).isEmpty()) new(WorkspaceClockEntity::class) {}
}

/** This db's clock, or null while the workspace has no clock. */
fun DB.getClientClock(): VectorClock? = asOf { if (byEntityType(WorkspaceClockEntity::class).isEmpty()) null else clock() }
