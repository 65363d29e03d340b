package fleet.workspace

import fleet.api.HostId
import fleet.api.Os
import fleet.api.WorkspaceId
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.currentShipPluginVersion
import fleet.dock.api.DockExit
import fleet.dock.api.LocalStorage
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.AppLogsPath
import fleet.dock.connectors.UnderRosetta
import fleet.dock.connectors.fus.FusApiElement
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.NoFusApi
import fleet.kernel.Kernel
import fleet.rpc.core.Serialization
import fleet.util.UID
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/**
 * Starts a workspace server: `java -jar workspace-server.jar <options.json> [port]`. It listens on
 * 127.0.0.1 (port 0, the default, takes any free port) over the options' project directories, until
 * the process is stopped or, when the options name providers to warm up, until the warmup is done.
 */
fun main(args: Array<String>) {
  // Unknown keys are ignored, so an options file may carry fields this server does not read.
  // args[0] must be given.
  val options = Json { ignoreUnknownKeys = true }.decodeFromString(WorkspaceOptionsSerializer, Path.of(args[0]).readText())
  // A port that is not a number fails with NumberFormatException before anything starts.
  val port = args.getOrNull(1)?.toInt() ?: 0
  // Made absolute and normalized, e.g. "proj/./src" run from /home becomes "/home/proj/src".
  val projectDirs = options.projectDirs.map { Path.of(it).toAbsolutePath().normalize().toString() }
  runBlocking {
    val launcher = Serialization() + FusApiElement(FusApiKind.Main, NoFusApi) +
                   LocalStorage(Files.createTempDirectory("workspace-server")) + AppLogsPath(Path.of("logs").toAbsolutePath()) +
                   UnderRosetta(lazy(::runsTranslated))
    val context = launcher + Kernel(launcher)
    // DockExit reads quit only when it is called, and quit is assigned just after launch returns.
    lateinit var quit: () -> Unit
    val server = launch(context + DockExit { quit() }) {
      // Passed as already resolved with no plugins, so no resolution happens at start.
      withWorkspaceServerAndDispatcher(pluginsMode = PluginConfigResolutionMode.Resolved(ResolvedPluginsConfig(currentShipPluginVersion(), emptyMap())),
                                       provideMarketplaceRepository = false,
                                       host = "127.0.0.1",
                                       port = port,
                                       sharedFsdInstanceDeferred = CompletableDeferred(SharedFsdInstance(projectDirs)),
                                       workspaceHostId = HostId("local"),
                                       workspaceId = WorkspaceId(UID.random()),
                                       name = null,
                                       lobbyAddress = "",
                                       shipBundle = ShipBundle("workspace")) {
        // Without providers to warm up, the server runs until cancelled. When warmup returns, the
        // block ends and so does the server.
        if (options.providersToWarmup.isEmpty()) awaitCancellation()
        else warmup(options.providersToWarmup.toSet(), projectDirs.toSet())
      }
    }
    // Exit through DockExit cancels the server coroutine; runBlocking returns once it has
    // finished.
    quit = { server.cancel() }
    // Stopping the process stops the server first, so documents are saved.
    Runtime.getRuntime().addShutdownHook(Thread { runBlocking { server.cancelAndJoin() } })
  }
}

/**
 * Whether this process runs translated, as a launcher tells it: only on macOS, where
 * `sysctl -n sysctl.proc_translated` prints 1.
 */
private fun runsTranslated(): Boolean =
  Os.local() == Os.MacOs && runCatching {
    // Any failure to start or read sysctl counts as not translated.
    ProcessBuilder("sysctl", "-n", "sysctl.proc_translated").start().inputStream.bufferedReader().readText().trim() == "1"
  }.getOrDefault(false)
