/*
 * Reconciles a newly resolved plugins config with the one stored in the workspace, inside a shared
 * change. invoke looks up the singleton WorkspaceResolvedPluginsConfigEntity and takes one of
 * three paths. When it is absent, it is created with the new config. When it already holds an
 * equal config, any pending update proposal is dropped. Otherwise the approvals are checked: a
 * matching approval applies the config at once; without one, the config is proposed through a
 * WorkspaceConfigUpdateEntity and a notification entity that references it.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.singletonOrNull
import fleet.bundles.PluginsConfig
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.plugins.ApproveTarget
import fleet.common.plugins.WorkspaceConfigUpdateEntity
import fleet.common.plugins.WorkspaceResolvedConfigApprovalEntity
import fleet.common.plugins.WorkspaceResolvedPluginsConfigEntity
import fleet.common.plugins.WorkspaceResolvedPluginsConfigUpdateEntity
import fleet.common.plugins.presentation
import fleet.kernel.SharedChangeScope

internal class ApplyResolvedConfig(
    private val resolvedConfig: ResolvedPluginsConfig,
    private val approvals: Set<WorkspaceResolvedConfigApprovalEntity>,
    private val defaultConfig: PluginsConfig,
    private val config: PluginsConfig
) : (SharedChangeScope) -> Unit {
    override fun invoke(shared: SharedChangeScope) {
        val logger = WorkspacePlugins.logger
        val workspaceResolvedConfig = singletonOrNull(WorkspaceResolvedPluginsConfigEntity::class)
        if (workspaceResolvedConfig == null) {
            // no resolved config yet, apply it right away
            logger.info("Plugins config will be applied without asking user")
            shared.new(WorkspaceResolvedPluginsConfigEntity::class) { ResolvedConfigSetter(resolvedConfig)(this) }
        }
        else if (workspaceResolvedConfig.resolvedPluginsConfig != resolvedConfig) {
            // An approval counts when its target fits the current state. A Commands target must
            // equal config.commands once appended to the default commands, so defaults [a, b] plus
            // target [c] match [a, b, c] but not [a, c, b]. A Config target must equal
            // resolvedConfig exactly.
            val approvalsForConfig = approvals.filter { elem ->
                val target = elem.approvedTarget
                logger.trace { "Filtering the approvals" }
                logger.trace { "Commands without defaults: ${config.commands.drop(defaultConfig.commands.size)}" }
                logger.trace { "Approvals targets: ${approvals.map { presentation(it.approvedTarget) }}" }
                when (target) {
                    is ApproveTarget.Commands -> defaultConfig.commands + target.commands == config.commands
                    is ApproveTarget.Config -> target.config == resolvedConfig
                }
            }
            logger.debug("All workspace approvals: $approvals")
            logger.debug("Workspace approvals for current resolved config: $approvalsForConfig")
            if (approvalsForConfig.isNotEmpty()) {
                logger.info("Applying workspace config change due to at least one corresponding approval was found")
                // On this path the stored config changes only after at least one approval matched,
                // and only the matching approvals receive confirmedConfig.
                workspaceResolvedConfig.resolvedPluginsConfig = resolvedConfig
                logger.info("Signing approvals with confirmed config to approve it in the corresponding frontend")
                approvalsForConfig.forEach { it.confirmedConfig = resolvedConfig }

                // deleting the pending update proposal if exists
                singletonOrNull(WorkspaceConfigUpdateEntity::class)?.let { shared.delete(it) }
            }
            else {
                logger.info("No approvals found, plugins config should be proposed to user")
                val existingUpdateEntity = singletonOrNull(WorkspaceConfigUpdateEntity::class)
                // An identical pending proposal is left in place, so running again with the same
                // result does not recreate the proposal or its notification.
                if (existingUpdateEntity != null && existingUpdateEntity.proposedConfig == resolvedConfig) {
                    logger.info("WorkspaceConfigUpdateEntity with the same proposedConfig is already exist")
                }
                else {
                    // A proposal for a different config is removed first, so that singletonOrNull
                    // still finds a single WorkspaceConfigUpdateEntity afterwards.
                    existingUpdateEntity?.let { shared.delete(it) }
                    val updateEntity = shared.new(WorkspaceConfigUpdateEntity::class) { ProposedConfigSetter(resolvedConfig)(this) }
                    shared.new(WorkspaceResolvedPluginsConfigUpdateEntity::class) { UpdateNotificationSetter(updateEntity)(this) }
                    logger.info("WorkspaceConfigUpdateEntity was updated and corresponding shared notification was created")
                }
            }
        }
        else {
            // The stored config already equals the new one, so any leftover proposal is obsolete.
            singletonOrNull(WorkspaceConfigUpdateEntity::class)?.let { shared.delete(it) } // deleting notification about update
            logger.info("Workspace config is not changed according to the performed resolution, no need to apply")
        }
    }
}
