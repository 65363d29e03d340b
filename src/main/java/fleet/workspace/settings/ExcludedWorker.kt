/*
 * Keeps ExcludedDirectoryEntity records in line with the excluded-settings property of shared
 * settings files stored in a project. A worker watches each SharedSettingsFile that has this
 * property and waits 300 ms for changes to settle. It then decodes the JSON list of names and
 * resolves each name as a child of that file's location. Finally, one change transaction deletes
 * stale entities and creates missing ones, each sourced from that settings file.
 */
package fleet.workspace.settings

import com.jetbrains.rhizomedb.lookup

import fleet.api.FileAddress
import fleet.common.fs.ExcludedDirectoryEntity
import fleet.common.fs.excludedSettings
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SharedSettingsFile
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collectMatches
import fleet.kernel.rete.each
import fleet.kernel.rete.mapNotNull
import fleet.kernel.rete.matchesFlow
import fleet.util.serialization.lenientDecodeOrNull

import kotlinx.coroutines.flow.debounce
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

fun ContributionScope.propertyToExcludedEntities() = worker("property to exclusion entity") {
  matchesFlow(each(SharedSettingsFile).mapNotNull { file ->
    file.property(excludedSettings.key)?.value?.let { file to it }
  }).debounce(300).collectMatches { (sharedSettings, json) ->
      val base = when (val location = sharedSettings.location) {
        is SettingsFileLocation.Project -> location.file
        else -> null
      } ?: return@collectMatches

      // If the JSON can't be decoded, the update is skipped and existing entities stay as they
      // are; empty names are dropped.
      val names = lenientDecodeOrNull(json, ListSerializer(String.serializer()))?.asIterable()
                  ?.filter(String::isNotEmpty) ?: return@collectMatches

      // This is a set, so duplicate names collapse into one address. Matches are removed from it
      // during reconciliation, so only the addresses still to be created remain.
      val blacklisted = names.map { name -> FileAddress(base.hostId, base.path.resolveChild(name)) }.toMutableSet()

      change {
        // Snapshot the existing entities first, since some of them are deleted while iterating
        for (old in lookup(ExcludedDirectoryEntity::source, sharedSettings).toList()) {
          val addr = old.fileAddress
          // Example: existing {a, b} and wanted {b, c} gives: a is deleted, b is kept, and c is
          // created below.
          if (addr in blacklisted)
            blacklisted.remove(addr)
          else
            delete(old)
        }

        for (addr in blacklisted)
          withPartOf(sharedSettings) {
            new(ExcludedDirectoryEntity::class) {
              fileAddress = addr
              source = sharedSettings
            }
          }
      }
    }
  }
