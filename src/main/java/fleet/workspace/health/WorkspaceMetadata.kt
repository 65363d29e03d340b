package fleet.workspace.health

import kotlinx.serialization.Serializable

/**
 * What `/info` tells about the workspace: the thumbprint of its public key.
 */
@Serializable
data class WorkspaceMetadata(val thumbprint: String)
