/*
 * A stateless singleton implementing WorkspaceRootApi, with no members of its own.
 */
package fleet.workspace.project

import fleet.api.WorkspaceRootApi

object WorkspaceRootApiImpl : WorkspaceRootApi
