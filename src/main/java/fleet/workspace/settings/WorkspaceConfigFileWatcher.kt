package fleet.workspace.settings

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.parent
import fleet.common.document.DocumentFileEntity
import fleet.common.fs.ConfigWatcherEntity
import fleet.common.fs.Pattern
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SharedSettingsFile
import fleet.kernel.newShared
import fleet.kernel.plugins.ContributionScope

/**
 * A project's workspace settings file, in this directory of the project directory.
 */
private val workspaceSettingsFile = Pattern(".workspace", "settings.json")

/**
 * Keeps every project's workspace settings file open, as the SharedSettingsFile of that project.
 */
fun ContributionScope.createWorkspaceConfigFileWatcher() {
  new(ConfigWatcherEntity::class) {
    filePathSuffix = listOf(workspaceSettingsFile)
    factory = { file -> sharedSettingsFile(file) }
  }
}

private fun ChangeScope.sharedSettingsFile(file: DocumentFileEntity) {
  val document = file.document ?: return
  // A document already backing a settings file gets no second one.
  if (lookupOne(SharedSettingsFile::document, document) != null) return
  newShared(SharedSettingsFile::class) {
    // Two levels up: from "<project>/.workspace/settings.json" to the project directory.
    location = SettingsFileLocation.Project(file.fileAddress.parent()!!.parent()!!)
    this.document = document
  }
}
