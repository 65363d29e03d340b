package fleet.workspace.settings

import com.jetbrains.rhizomedb.exists
import fleet.common.document.DocumentEntity
import fleet.common.settings.SharedSettingsFile
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collectMatches
import fleet.kernel.rete.each
import fleet.kernel.rete.mapNotNull
import fleet.kernel.rete.matchesFlow

/**
 * Deletes each settings file whose document was closed (its file deleted), and with it the exclusions it made.
 */
fun ContributionScope.sharedSettingsFileCleanUp() = worker("shared settings file clean up") {
  // A file matches once its document is no longer among all documents. exists() skips files
  // deleted meanwhile.
  matchesFlow(each(SharedSettingsFile).mapNotNull { file -> file.takeIf { it.document !in DocumentEntity.all() } })
    .collectMatches { file -> change { if (file.exists()) delete(file) } }
}
