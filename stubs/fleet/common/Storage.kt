// Stand-in for the platform's workspace storage (fleet.common): holds only what src/main calls.
package fleet.common

import com.jetbrains.rhizomedb.Add
import com.jetbrains.rhizomedb.Remove
import fleet.common.document.ChangeDocument
import fleet.dock.api.LocalStorage
import fleet.kernel.rebase.InstructionSet
import fleet.rpc.core.Serialization
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Preferences live in the workspace storage here; there is no older location to migrate from. */
fun migratePreferencesFromUserHomeIfNeeded() {}

/** Where the workspace's durable entities are kept. */
val workspaceDbStorageKey: String = "workspace"

/** The store is kept in memory: a workspace starts afresh on each run, and [body] just runs. */
@Suppress("UNUSED_PARAMETER")
suspend fun <T> withLocalDbStorage(name: String, storageKey: Any?, localStorage: LocalStorage, serialization: Serialization, body: suspend CoroutineScope.() -> T): T =
  coroutineScope(body)

/** What a remote kernel may send: datom assertions and retractions, and document edits. */
val commonInstructionSet = InstructionSet(listOf(Add::class, Remove::class, ChangeDocument::class))
