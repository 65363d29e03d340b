/*
 * Drives a warmup run: it builds the (provider, project root) pairs to wait for, either from the
 * given roots or from roots found in exec service environments. It then waits on a reactive query
 * until every pair reports a terminal status, printing pending statuses every five seconds. After
 * that it prints all statuses, runs each warmup task launcher on the terminal roots of the chosen
 * providers, and quits through the DockExit element of the coroutine context. Providers may be
 * named throughout by uid id or by presentable name.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.lookup
import fleet.api.ProjectRootStatus
import fleet.api.getEnvironment
import fleet.api.getPathSeparator
import fleet.api.isTerminal
import fleet.common.ExecService
import fleet.common.ProjectRootsHookService
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.fs.toProtocol
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.service
import fleet.common.warmup.WarmupTaskLauncher
import fleet.dock.api.DockExit
import fleet.kernel.kernel
import fleet.kernel.lastKnownDb
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.query
import fleet.kernel.withEntities
import fleet.util.async.use
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@OptIn(FlowPreview::class)
suspend fun warmup(warmupProviders: Set<String>, predefinedProjectRoots: Set<String>) {
  data class Task(val provider: String, val projectRoot: String)

  println("*** Warming Up. Predefined roots: $predefinedProjectRoots ***")

  // Cartesian product: 2 providers and 3 roots give 6 tasks. Without predefined roots,
  // discoverProjectRoots is called inside the flatMap, so it runs once per provider.
  val expectedRootsToBeReady = warmupProviders.flatMap { warmupProvider ->
    (if (predefinedProjectRoots.isNotEmpty()) predefinedProjectRoots else discoverProjectRoots())
      .map { projectRoot -> Task(warmupProvider, projectRoot) }
  }

  // coroutineScope returns only after the query wait inside use has completed.
  coroutineScope {
    // Prints only roots that are still pending (includeTerminated is false) on every tick while
    // the wait below runs.
    launch {
      while (isActive) {
        delay(5000)
        val stringBuilder = StringBuilder()
        stringBuilder.appendLine("*** Warmup Status ***")
        printProjectRootsStatuses(warmupProviders, false, stringBuilder)
        println("$stringBuilder")
      }
    }.use {
      // Wait until every expected (provider, root) pair reports a terminal status
      query {
        // Each status entity is keyed twice, by provider uid id and by presentable name, so a task
        // matches either form. The root key is the path segments joined with joinToString's
        // default separator, and it must equal the given root string exactly. A key maps to true
        // only if all of its statuses are terminal. After conflate and debounce, a snapshot must
        // stay unchanged for ten seconds before first tests it. A missing key counts as not ready.
        byEntityType(SharedProjectRootStatusEntity::class).flatMap {
          listOf(
            Pair(it.projectRootService.provider.uid.id, it),
            Pair(it.projectRootService.provider.presentableName, it)
          )
        }.groupBy { (provider, pr) ->
          Task(provider, pr.root.fileAddress.path.joinToString())
        }.mapValues { (_, v) ->
          v.all { (_, pr) -> pr.status.isTerminal }
        }
      }.matchesFlow().conflate().debounce(10.seconds).first { p -> expectedRootsToBeReady.all { p.value[it] == true } }
    }
  }

  val stringBuilder = StringBuilder()
  printProjectRootsStatuses(warmupProviders, true, stringBuilder)
  println(stringBuilder.toString())

  runWarmupTasks(warmupProviders)
  println("*** Warmup Finished ***")
  // The !! throws if the context holds no DockExit element.
  coroutineContext[DockExit]!!.quit()
}

private suspend fun runWarmupTasks(warmupProviders: Set<String>) {
  // Keeps the roots with a terminal status whose provider matches by uid id or presentable name.
  // This is not limited to the expected roots used in the wait.
  val warmupProjectRoots = byEntityType(SharedProjectRootStatusEntity::class)
    .filter { it.status.isTerminal }
    .filter { sprs ->
      val provider = sprs.projectRootService.provider
      warmupProviders.contains(provider.uid.id) || warmupProviders.contains(provider.presentableName)
    }
    .map { sprs -> sprs.root }
  val warmupTaskLaunchers = byEntityType(WarmupTaskLauncher::class).toTypedArray()

  // distinct collapses a root reported by several providers, so each launcher runs once per file
  // address.
  val roots = warmupProjectRoots.map(SharedProjectRootEntity::fileAddress).distinct()
  for (projectRoot in roots) {
    for (warmupTaskLauncher in warmupTaskLaunchers) {
      // Launchers run one after another. Each launch flow is collected fully, and its chunks are
      // printed without added newlines.
      withEntities(warmupTaskLauncher) {
        println("*** Warming-up by $warmupTaskLauncher in ${projectRoot.display()} ***")
        warmupTaskLauncher.launch(projectRoot).collect { print(it) }
        println("*** Warming-up by $warmupTaskLauncher finished ***")
      }
    }
  }
}

private suspend fun discoverProjectRoots(): Set<String> {
  val discoveryTimeout = 60.seconds
  println("*** Warmup. Discovering project roots for $discoveryTimeout ***")
  val projectRoots = buildSet<String> {
    withTimeoutOrNull(discoveryTimeout) {
      // Every exec service that has FLEET_PROJECT_ROOT contributes roots. The value is split on
      // that service's OS path separator, so "/a:/b" with ':' yields /a and /b. When the timeout
      // hits, the roots gathered so far are kept.
      each(ExecService::class).collect { execApi ->
        execApi.getEnvironment()["FLEET_PROJECT_ROOT"]?.let {
          addAll(it.split(execApi.os.getPathSeparator()))
        }
      }
    }
  }
  // check throws IllegalStateException when no roots were found.
  check(projectRoots.isNotEmpty()) { "*** Warmup. Cannot find any project roots to warm up ***" }
  println("*** Warmup. Discovered projects: ${projectRoots.joinToString()} ***")
  return projectRoots
}

private suspend fun printProjectRootsStatuses(warmupProviders: Set<String>, includeTerminated: Boolean, stringBuilder: StringBuilder) {
  // Reads a snapshot of the kernel's last known database.
  asOf(kernel().lastKnownDb) {
    byEntityType(ServiceProviderEntity::class).filter {
      it.presentableName in warmupProviders || it.uid.id in warmupProviders
    }.mapNotNull { provider ->
      provider.service<ProjectRootsHookService>()
    }.forEach { projectRootsHookService ->
      val statuses = lookup(SharedProjectRootStatusEntity::projectRootService, projectRootsHookService)
      stringBuilder.appendLine("\t${projectRootsHookService.provider.presentableName} [${projectRootsHookService.provider.uid}]:")
      // With includeTerminated false, only roots that are still opening or configuring are listed.
      statuses.filter { includeTerminated || !it.status.isTerminal }.forEach { status ->
        val statusString = when (status.status) {
          is ProjectRootStatus.Failed -> "FAILED: ${(status.status as ProjectRootStatus.Failed).reason}"
          is ProjectRootStatus.Configuring -> "CONFIGURING: ${(status.status as ProjectRootStatus.Configuring).description}"
          ProjectRootStatus.Ignored -> "IGNORED"
          ProjectRootStatus.Opening -> "OPENING"
          ProjectRootStatus.Ready -> "READY"
        }
        stringBuilder.appendLine("\t\t${status.root.fileAddress.path.joinToString()} [${status.root.tag.label} ${status.root.toProtocol().meta}]: $statusString")
      }
    }
  }
}
