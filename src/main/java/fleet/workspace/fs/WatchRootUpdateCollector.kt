package fleet.workspace.fs

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ScanTimestamp
import fleet.api.Update
import fleet.common.fs.FsWatcherEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns scan updates into dirty marks on the watcher: new or changed files are marked with false
 * and deleted files with true.
 */
internal class WatchRootUpdateCollector(
  private val watchEntity: FsWatcherEntity,
  private val hostId: HostId,
  private val timestamp: Ref.ObjectRef<ScanTimestamp>,
) : FlowCollector<Update> {
  override suspend fun emit(value: Update) {
    if (value is Update.Changed || value is Update.New) {
      watchEntity.onFileDirty(FileAddress(hostId, value.path), false)
    }
    else if (value is Update.Deleted) {
      watchEntity.onFileDirty(FileAddress(hostId, value.path), true)
    }
    // Runs for every update, so the shared ref always holds the latest timestamp for the caller.
    timestamp.element = value.timestamp
  }
}
