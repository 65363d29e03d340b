package fleet.workspace.project

import fleet.common.fs.SharedProjectRootStatusEntity

/**
 * Only builds a property reference to root; no entity is read or changed.
 */
private fun updateStatus() {
  // Mutable reference to the status entity's root attribute
  val existing = SharedProjectRootStatusEntity::root
}
