/*
 * Runs initWorkspaceClock inside a ChangeScope through the experimental workspaceKernelViewInit
 * extension.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope

import fleet.kernel.rebase.initWorkspaceClock

private object InitWorkspaceClock : (ChangeScope) -> Unit by {
  with(it) {
    initWorkspaceClock()
  }
}

@FleetExperimental
internal fun ChangeScope.workspaceKernelViewInit() = InitWorkspaceClock(this)
