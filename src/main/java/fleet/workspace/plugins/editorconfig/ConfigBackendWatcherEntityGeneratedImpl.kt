/*
 * Implements ConfigBackendWatcherEntity so that filePathSuffix is read and written in the database
 * through the attribute id that its schema object holds.
 */
package fleet.workspace.plugins.editorconfig

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.common.fs.Pattern

internal class ConfigBackendWatcherEntityGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: ConfigBackendWatcherEntityGeneratedSchema,
) : BaseEntity(eid, ConfigBackendWatcherEntity::class, initialized), ConfigBackendWatcherEntity {
  /**
   * The getter casts the stored value to List<Pattern> without a check.
   */
  override var filePathSuffix: List<Pattern>
    get() = RTget(this, entitySchema.filePathSuffixAttr) as List<Pattern>
    set(`value`) { RTset(this, entitySchema.filePathSuffixAttr, `value`) }
}
