/*
 * Tests how the server resolves, proposes, approves and reads back plugin configs. Each test fills
 * the store before start, as a store restored from storage would be, then starts the server in a
 * given resolution mode. It waits until a condition on the entities holds and only then runs its
 * checks. The fake repository knows git 1 and 2 and vim 1 and nothing else, so the tests can
 * predict which versions are picked and which names end up as problems.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.singletonOrNull
import fleet.bundles.PluginCommand
import fleet.bundles.PluginName
import fleet.bundles.PluginRepository
import fleet.bundles.PluginVersion
import fleet.bundles.PluginsConfig
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.plugins.ApproveTarget
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.WorkspaceConfigUpdateEntity
import fleet.common.plugins.WorkspacePluginsResolutionProblemEntity
import fleet.common.plugins.WorkspaceResolvedConfigApprovalEntity
import fleet.common.plugins.WorkspaceResolvedPluginsConfigEntity
import fleet.common.plugins.WorkspaceResolvedPluginsConfigUpdateEntity
import fleet.common.plugins.currentShipPluginVersion
import fleet.kernel.change
import fleet.kernel.plugins.PluginReloadRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class PluginConfigTest {
  /**
   * Any other name, or a version not listed, has no match; that is how "nope" and vim "3" become
   * problems below.
   */
  private val repository = object : PluginRepository {
    override suspend fun versions(name: PluginName, shipVersion: PluginVersion) =
      mapOf("git" to listOf("1", "2"), "vim" to listOf("1"))[name.value].orEmpty().map(::PluginVersion)
  }

  private fun enable(name: String, version: String? = null) = PluginCommand.Enable(PluginName(name), version?.let(::PluginVersion))

  /**
   * Stamps the current ship version, so the configs built here count as current for the lookup.
   */
  private fun resolved(vararg plugins: Pair<String, String>) =
    ResolvedPluginsConfig(currentShipPluginVersion(), plugins.associate { PluginName(it.first) to PluginVersion(it.second) })

  private fun config(vararg commands: PluginCommand) = PluginsConfig(commands.toList())

  /**
   * Null until a resolved config entity exists.
   */
  private val resolvedConfig get() = singletonOrNull(WorkspaceResolvedPluginsConfigEntity::class)?.resolvedPluginsConfig

  /** Starts the server on a store that [prepare] filled, as one restored from storage would be, once [until] holds. */
  private fun startWith(mode: PluginConfigResolutionMode, prepare: ChangeScope.() -> Unit = {}, until: () -> Boolean, check: suspend () -> Unit = {}) {
    // One context is used both for filling the store and for the server, so the server starts on
    // exactly what prepare wrote.
    val context = launcherContext()
    runBlocking(context) { change(prepare) }
    withTestServer(pluginsMode = mode, context = context) {
      // The server works asynchronously, so the test retries the condition until it holds; check
      // runs only after that.
      eventually(until)
      check()
    }
  }

  @Test
  fun `plugins are resolved against the trusted repository, its problems replace earlier ones, and a first result is applied`() {
    // Unpinned git resolves to the newest version, 2; vim pinned to 3 and the unknown "nope"
    // cannot resolve, so the expected result holds git 2 alone.
    val mode = PluginConfigResolutionMode.Resolve(config(enable("git"), enable("vim", "3"), enable("nope")), config(), repository)
    startWith(mode, prepare = { new(WorkspacePluginsResolutionProblemEntity::class) { pluginName = PluginName("old") } },
              until = { resolvedConfig == resolved("git" to "2") }) {
      // The "old" problem written before start is gone, so a new run replaces the earlier problems
      // rather than adding to them.
      assertEquals(setOf("vim", "nope"), byEntityType(WorkspacePluginsResolutionProblemEntity::class).map { it.pluginName.value }.toSet())
    }
  }

  @Test
  fun `an approval written while running applies a matching result, is confirmed, and the proposal and its notification go`() {
    // The stored config holds vim 1 only, so this result differs from it and is expected to be
    // proposed rather than applied at once.
    val result = resolved("vim" to "1", "git" to "2")
    startWith(PluginConfigResolutionMode.Resolve(config(enable("vim"), enable("git", "2")), config(enable("vim")), repository),
              prepare = { new(WorkspaceResolvedPluginsConfigEntity::class) { resolvedPluginsConfig = resolved("vim" to "1") } },
              until = { singletonOrNull(WorkspaceConfigUpdateEntity::class)?.proposedConfig == result }) {
      // Four approvals in one transaction; only the first two are expected to confirm: the command
      // list holding just the git command, and the exact proposed config. The list that also names
      // vim and the empty config match nothing.
      val approvals = change {
        listOf(ApproveTarget.Commands(listOf(enable("git", "2"))), ApproveTarget.Config(result),
               ApproveTarget.Commands(listOf(enable("git", "2"), enable("vim"))), ApproveTarget.Config(resolved()))
          .map { target -> new(WorkspaceResolvedConfigApprovalEntity::class) { approvedTarget = target } }
      }
      // Waits until the approved result is in effect before checking the confirmations.
      eventually { resolvedConfig == result }
      assertEquals(listOf(result, result, null, null), approvals.map { it.confirmedConfig })
      // After applying, both the proposal and its notification entity are expected to be removed.
      assertNull(singletonOrNull(WorkspaceConfigUpdateEntity::class))
      assertEquals(emptySet(), byEntityType(WorkspaceResolvedPluginsConfigUpdateEntity::class))
    }
  }

  @Test
  fun `without an approval a different result is proposed once, a newer one replaces it, and the same result withdraws it`() {
    val stored = resolved("vim" to "1")
    val config = config(enable("git"))
    val proposal = { singletonOrNull(WorkspaceConfigUpdateEntity::class)?.proposedConfig }
    // Runs a resolution step directly in one transaction with no approvals, as the server would
    // for a newly resolved result.
    val propose = { result: ResolvedPluginsConfig -> runBlocking { change { PluginConfigResolutionChange(result, PluginConfigResolutionApprovals(), config(), config)(this) } } }
    startWith(PluginConfigResolutionMode.Resolve(config, config(), repository),
              prepare = { new(WorkspaceResolvedPluginsConfigEntity::class) { resolvedPluginsConfig = stored } },
              until = { proposal() == resolved("git" to "2") }) {
      propose(resolved("git" to "2"))
      // Proposing the same result again still leaves a single notification: a result is proposed
      // once.
      assertEquals(resolved("git" to "2"), byEntityType(WorkspaceResolvedPluginsConfigUpdateEntity::class).single().update.proposedConfig)
      propose(resolved("git" to "1"))
      // A different newer result replaces the notification, and the stored config stays in effect
      // because nothing approved it.
      assertEquals(resolved("git" to "1"), byEntityType(WorkspaceResolvedPluginsConfigUpdateEntity::class).single().update.proposedConfig)
      assertEquals(stored, resolvedConfig)
      // A result equal to the config in effect withdraws the proposal.
      propose(stored)
      assertNull(proposal())
    }
  }

  /**
   * Resolved mode puts the given config into effect as it is, with no resolution against a
   * repository.
   */
  @Test
  fun `the config in effect and its reload requests are read back only while its ship version is current`() =
    startWith(PluginConfigResolutionMode.Resolved(resolved()), until = { resolvedConfig != null }) {
      change { new(PluginReloadRequest::class) {} }
      // While the config's ship version is current, the lookup gives the config and the reload
      // requests as a pair.
      assertEquals(resolved() to byEntityType(PluginReloadRequest::class), WorkspaceResolvedPluginConfigsLookup())
      // An "old" ship version makes the stored config stale, and the lookup then gives null.
      change { singletonOrNull(WorkspaceResolvedPluginsConfigEntity::class)!!.resolvedPluginsConfig = ResolvedPluginsConfig(PluginVersion("old"), emptyMap()) }
      assertNull(WorkspaceResolvedPluginConfigsLookup())
    }
}
