/*
 * Tests how the workspace server turns backends and their services into shared entities. A fake
 * backend is played either by writing its endpoint, provider and typed service entities straight
 * into the store, or by answering RPC frames on a socket. Each test starts a test server, drives
 * the backend's flows or the store, and waits with eventually until the entities show the expected
 * state, since the server reacts asynchronously. The tests cover project-root statuses, document
 * subscriptions, warm-up, file-system error fetching, emulation, long-running tasks, code-insight
 * events, exception reports, migration of legacy documents and saving when the server ends.
 */
package fleet.workspace

import andel.AnchorStorage
import andel.EditLog
import andel.operation.Operation
import andel.text.Text
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityAttribute
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.attribute
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.lookup
import fleet.api.DocumentStatus
import fleet.api.DocumentSubscription
import fleet.api.ExitStatus
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.Os
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.api.ProtocolPath
import fleet.api.lrp.LrpApi
import fleet.api.lrp.LrpTaskStatus
import fleet.api.lrp.Stdio
import fleet.api.topology.ApiFqn
import fleet.api.topology.ProviderId
import fleet.api.workspace.CodeInsightEditor
import fleet.api.workspace.CodeInsightEvent
import fleet.api.workspace.CodeInsightUpdate
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.LanguageId
import fleet.api.workspace.document.MediaType
import fleet.api.workspace.document.VersionedOperation
import fleet.common.DocumentService
import fleet.common.ProjectRootsHookApi
import fleet.common.ProjectRootsHookService
import fleet.common.document.DocumentCodeProfileEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.documentFileEntity
import fleet.common.document.mutate
import fleet.common.document.openAndLeakTextDocument
import fleet.common.fs.ProjectRootDescription
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.lrp.LrpService
import fleet.common.lrp.LrpTask
import fleet.common.notifications.FsdErrorNotificationSharedEntity
import fleet.common.notifications.SharedExceptionEntity
import fleet.common.notifications.SharedExceptionsOverflow
import fleet.common.services.DocumentServiceInfoEntity
import fleet.common.topology.ServiceEntity
import fleet.common.topology.ServiceEntity2
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.impl.Implementation
import fleet.common.topology.impl.ImplementationContainer
import fleet.common.topology.impl.newServiceProvider
import fleet.common.warmup.WarmupTaskLauncher
import fleet.common.workspace.RosettaApi
import fleet.common.workspace.RosettaEmulationEntity
import fleet.common.workspace.RosettaService
import fleet.common.workspaceDbStorageKey
import fleet.dock.api.DockExit
import fleet.dock.connectors.UnderRosetta
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.rpc.RemoteApi
import fleet.rpc.client.RpcConnectionLost
import fleet.rpc.core.InstanceId
import fleet.rpc.descriptor
import fleet.util.ExceptionEvent
import fleet.util.ThrowableHolder
import fleet.util.UID
import fleet.util.openmap.BoundedOpenMap
import fleet.workspace.lrp.attachIo
import fleet.workspace.lrp.terminate
import fleet.workspace.lrp.wait
import fleet.workspace.notifications.ErrorNotification
import fleet.workspace.notifications.ErrorNotificationTimestamp
import fleet.workspace.notifications.FsdErrorReportingApi
import fleet.workspace.notifications.FsdErrorReportingService
import fleet.workspace.notifications.WorkspaceExceptionReporter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.reflect.KProperty1
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A backend's warm-up: it streams one line per root. */
interface Indexer : WarmupTaskLauncher {
  /**
   * One line per root; the warm-up test counts this line to check that the launcher runs once per
   * root.
   */
  override fun launch(projectRoot: FileAddress) = flowOf("indexing ${projectRoot.path}\n")
}

/** A plugin's entity that refers to a document. */
interface DocumentHolder : LegacyEntity {
  /**
   * Typed as Entity so the migration test can see the reference move from the legacy entity to the
   * new document entity.
   */
  var document: Entity
}

class ProvidersTest {
  /**
   * The host of every fake backend unless a test passes another one.
   */
  private val local = HostId("local")

  /**
   * A fresh temporary directory on each call, used as a project root or as a place for test files.
   */
  private fun dir() = Files.createTempDirectory("ws").toString()

  /**
   * The path is parsed for the OS the test runs on, on the local host.
   */
  private fun Path.address() = FileAddress(local, ProtocolPath.of(toString(), Os.local()))

  /** Plays a backend [name] on [host]: it serves [impl] behind its own endpoint and writes its typed service entity, as a provider does. */
  private suspend inline fun <reified S : ServiceEntity<*>> provide(name: String, impl: RemoteApi<Unit>, host: HostId = local): S = change {
    // A random route on each call, so two backends on one host still get separate endpoints;
    // everything below is written in the same transaction, so the server sees the whole backend at
    // once.
    val endpoint = new(TopologyEndpointEntity::class) { route = UID.random(); presentableName = name; runningOnHostId = host }
    val service = ServiceEntity2(InstanceId(name), ApiFqn(name), JsonObject(emptyMap()), endpoint.newServiceProvider(name, ProviderId(name), null, null))
    // Binds the given object as the local implementation of the service, under a descriptor named
    // after the service.
    new(ImplementationContainer::class) { this.service = service; this.impl = Implementation.Local(descriptor<RemoteApi<Unit>>(name, { error(name) }), impl) }
    // The provider entity carries the endpoint's route, which is what ties the typed service
    // entity to the endpoint made above.
    new(S::class) { api = name; provider = new(ServiceProviderEntity::class) { presentableName = name; route = endpoint.route }; sourceOfTruth = service }
  }

  /** A language backend: by default each root it is given is ready at once. */
  private class Backend(val autoReady: Boolean = true) : ProjectRootsHookApi {
    /**
     * Holds what the server sent last, so tests can read the root ids it chose.
     */
    val roots = MutableStateFlow<List<ProjectRootDescription>>(emptyList())
    val statuses = MutableStateFlow<Map<ProjectRootId, ProjectRootStatus>>(emptyMap())
    val subscriptions = MutableStateFlow(DocumentSubscription(emptyList()))
    /**
     * The flows themselves are returned, so values the test sets later still reach the server.
     */
    override suspend fun getProjectRootStatuses() = statuses
    override suspend fun documentSubscriptions() = subscriptions
    override suspend fun setProjectRoots(roots: List<ProjectRootDescription>) {
      this.roots.value = roots
      // With autoReady off, statuses change only when the test sets them.
      if (autoReady) statuses.value = roots.associate { it.id to ProjectRootStatus.Ready }
    }
  }

  /**
   * Captures System.out while body runs and puts the old stream back even if body throws; the
   * stream autoflushes, so printed lines reach the buffer.
   */
  private fun printed(body: () -> Unit): String {
    val out = ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(PrintStream(out, true))
    try {
      body()
    }
    finally {
      System.setOut(stdout)
    }
    return out.toString()
  }

  /**
   * One backend with manual statuses checks that unknown roots are dropped and updates happen in
   * place; a second backend must add its own entity for the same root without touching the first
   * one's.
   */
  @Test
  fun `a backend's root statuses become one entity per root and service, updated in place, and its document subscription replaces its records`() {
    val dir = dir()
    withTestServer(listOf(dir)) {
      val backend = Backend(autoReady = false)
      val hook = provide<ProjectRootsHookService>("backend", backend)
      // The root id comes from the server's call, so the test waits until this directory has been
      // sent.
      eventually { backend.roots.value.any { it.fileAddress.path.toString() == dir } }
      val root = backend.roots.value.first { it.fileAddress.path.toString() == dir }.id
      fun statuses() = lookup(SharedProjectRootStatusEntity::projectRootService, hook).map { it.root.id to it.status }
      // The status for a root the server never sent must be ignored; only the real root's Opening
      // is expected.
      backend.statuses.value = mapOf(root to ProjectRootStatus.Opening, ProjectRootId("unknown") to ProjectRootStatus.Ready)
      eventually { statuses() == listOf(root to ProjectRootStatus.Opening) }
      val entity = lookup(SharedProjectRootStatusEntity::projectRootService, hook).single()
      provide<ProjectRootsHookService>("other", Backend())
      // The second backend is ready at once, so the same root now has two status entities, one per
      // service.
      eventually { lookup(SharedProjectRootStatusEntity::root, entity.root).size == 2 }
      assertEquals(listOf(root to ProjectRootStatus.Opening), statuses())
      backend.statuses.value = mapOf(root to ProjectRootStatus.Ready)
      eventually { statuses() == listOf(root to ProjectRootStatus.Ready) }
      // The same entity as before: a new status updates it rather than adding another one.
      assertEquals(entity, lookup(SharedProjectRootStatusEntity::projectRootService, hook).single())

      // Records are keyed by the hook's provider entity, not by the hook itself.
      fun records() = lookup(DocumentServiceInfoEntity::serviceProviderEntity, hook.provider).map { it.documentUid to it.apis }
      val (first, second) = UID.random() to UID.random()
      backend.subscriptions.value = DocumentSubscription(listOf(DocumentStatus(first, listOf("p"), listOf("completion"))))
      eventually { records() == listOf(first to listOf("completion")) }
      // A new subscription replaces the old records entirely, so the record for first is expected
      // to be gone.
      backend.subscriptions.value = DocumentSubscription(listOf(DocumentStatus(second, listOf("p"), listOf("highlighting"))))
      eventually { records() == listOf(second to listOf("highlighting")) }
    }
  }

  /**
   * Plays backend B over raw RPC frames and runs warm-up; warm-up must print B's root as READY,
   * run the indexer once, report its end and ask the launcher to exit.
   */
  @Test
  fun `a backend over the RPC socket is sent the project roots, and its ready statuses end the warmup`() {
    val dir = dir()
    val quit = CompletableDeferred<Unit>()
    // Warm-up reports the roots and its end on stdout, so stdout is captured for the checks below.
    val out = printed {
      // DockExit completes quit, so the test can tell that the server asked to exit once warm-up
      // ended.
      withTestServer(listOf(dir), context = launcherContext(DockExit { quit.complete(Unit) })) { ws ->
        val socket = ws.rpcSocket("kind=provider&name=B")
        // Answers a call by its id with either a "result" or a streamed "item", taking the value
        // as JSON text.
        suspend fun answer(id: JsonElement, key: String, value: String) =
          socket.send(buildJsonObject { put("id", id); put(key, Json.parseToJsonElement(value)) })
        val backend = launch {
          var statuses: JsonElement? = null
          var roots: List<JsonElement>? = null
          // B describes its endpoint and one provider offering ProjectRootsHookApi, keeps the id
          // of the status subscription, and stores the ids of the roots it is given.
          for (call in socket.frames) {
            val id = call["id"]!!
            when (call["method"]!!.jsonPrimitive.content) {
              "endpointDescription" -> answer(id, "result", """{"hostId": "local", "presentableName": "B"}""")
              "providers" -> answer(id, "item", """["B"]""")
              "providerDescription" ->
                answer(id, "result", """{"presentableName": "B", "capabilities": {"fleet.common.ProjectRootsHookApi": {"instanceId": {"id": "hook"}, "meta": null}}}""")
              "getProjectRootStatuses" -> statuses = id
              "setProjectRoots" -> roots = call["args"]!!.jsonArray[0].jsonArray.map { it.jsonObject["id"]!! }.also { answer(id, "result", "{}") }
            }
            // Once both the subscription id and the roots are known, every frame sends all roots
            // again as Ready; roots [r1] give {r1: Ready}, with each id written as JSON.
            val ready = roots?.joinToString(", ", "{", "}") { "$it: {\"type\": \"fleet.api.ProjectRootStatus.Ready\"}" }
            if (statuses != null && ready != null) answer(statuses, "item", ready)
          }
        }
        // The Indexer entity is the warm-up launcher; it prints one line per root.
        change { new(Indexer::class) {} }
        warmup(setOf("B"), setOf(dir))
        // The frame loop never ends by itself, so it is cancelled once warm-up has returned.
        backend.cancel()
      }
    }
    assertTrue(quit.isCompleted)
    // The report lists B, then each root tab-indented with its status.
    assertContains(out, Regex("B \\[.*]:\n\t\t$dir \\[.*]: READY"))
    // Exactly once, even though Ready is sent again on every frame.
    assertEquals(1, Regex("indexing $dir\n").findAll(out).count())
    assertContains(out, "*** Warmup Finished ***")
  }

  @Test
  fun `file-system errors become one entity per id, and a fetch restarted after a lost connection resumes after the last one seen`() = withTestServer {
    // Records the lastSeen argument of each fetch; unlimited capacity, so the fake never suspends
    // on it.
    val asked = Channel<ErrorNotificationTimestamp?>(Channel.UNLIMITED)
    fun error(n: Int) = ErrorNotification(ErrorNotificationTimestamp(n), "e$n", "EACCES")
    provide<FsdErrorReportingService>("fsd", object : FsdErrorReportingApi {
      override suspend fun fetchNotifications(lastSeen: ErrorNotificationTimestamp?) = flow {
        asked.send(lastSeen)
        if (lastSeen == null) {
          // Error 2 is sent twice and then the connection is lost: the duplicate must still give
          // one entity, and the retry must resume from timestamp 2.
          emit(error(1)); emit(error(2)); emit(error(2))
          throw RpcConnectionLost("connection closed")
        }
        emit(error(3))
      }
    })
    assertEquals(null, asked.receive())
    // The restarted fetch passes the last timestamp it saw, 2, rather than starting over from
    // null.
    assertEquals(ErrorNotificationTimestamp(2), asked.receive())
    // e2 appears once although it was sent twice: there is one entity per id.
    eventually { byEntityType(FsdErrorNotificationSharedEntity::class).map { it.id }.sorted() == listOf("e1", "e2", "e3") }
    assertEquals(setOf("EACCES"), byEntityType(FsdErrorNotificationSharedEntity::class).map { it.errorCode }.toSet())
  }

  @Test
  fun `under emulation the workspace host and each emulated backend get an emulation entity`() =
    withTestServer(context = launcherContext(UnderRosetta(lazyOf(true)))) {
      fun rosetta(emulated: Boolean) = object : RosettaApi { override suspend fun isUnderRosetta() = emulated }
      provide<RosettaService>("arm backend", rosetta(false))
      provide<RosettaService>("x86 backend", rosetta(true))
      // Two entities: one for the host and one for the x86 backend; the arm backend reports no
      // emulation and gets none.
      eventually { byEntityType(RosettaEmulationEntity::class).size == 2 }
      val names = byEntityType(RosettaEmulationEntity::class).map { it.presentableName }
      assertContains(names, "x86 backend")
      assertTrue("arm backend" !in names)
      // Both entities are on the local host, since both backends were provided there.
      assertEquals(setOf(local), byEntityType(RosettaEmulationEntity::class).map { it.hostId }.toSet())
    }

  @Test
  fun `a task's wait gives its exit status or its failure, a gone task fails, terminate and attachIo reach its host's runner`() = withTestServer {
    val calls = mutableListOf<String>()
    // Each runner knows "done" and "broken"; any other id gives null statuses.
    fun runner(host: String, exit: Int) = object : LrpApi {
      override suspend fun processStatuses(id: String) = when (id) {
        "done" -> flowOf(LrpTaskStatus.Running, LrpTaskStatus.Completed(ExitStatus(exit)))
        "broken" -> flowOf(LrpTaskStatus.Running, LrpTaskStatus.Failed(IOError.Other("no such program")))
        else -> null
      }
      override suspend fun terminate(id: String) { calls += "$host terminate $id" }
      override suspend fun attachIo(id: String, stdio: Stdio) { calls += "$host attach $id $stdio" }
    }
    val remote = HostId("remote")
    // One runner per host with exit codes 3 and 4, so the result shows which host a task's call
    // reached.
    provide<LrpService>("fsd", runner("local", 3))
    provide<LrpService>("remote fsd", runner("remote", 4), remote)
    assertEquals(ExitStatus(3), LrpTask(local, "done").wait())
    assertEquals(ExitStatus(4), LrpTask(remote, "done").wait())
    // A Failed status comes out as an IOException carrying the IOError's text.
    assertContains(assertFailsWith<IOException> { LrpTask(local, "broken").wait() }.message!!, "no such program")
    // Null statuses, as for "gone", make wait throw IllegalStateException with "task was deleted".
    assertEquals("task was deleted", assertFailsWith<IllegalStateException> { LrpTask(local, "gone").wait() }.message)
    LrpTask(remote, "done").terminate()
    LrpTask(local, "done").attachIo(Stdio(true, true, false))
    // Calls follow the task's host: terminate of the remote task reaches only the remote runner,
    // and attachIo of the local task only the local one.
    assertEquals(listOf("remote terminate done", "local attach done ${Stdio(true, true, false)}"), calls)
  }

  /**
   * Writes each file with its own name as content before opening it, so a document's text tells
   * which file it is.
   */
  private suspend fun open(dir: Path, name: String) =
    DocumentService.workspaceDocumentService().openAndLeakTextDocument(dir.resolve(name).apply { writeText(name) }.address())!!

  /** What a language backend says of [doc]: a text, where it is (if [located]). */
  private fun ChangeScope.profile(doc: DocumentEntity, located: Boolean = true) = new(DocumentCodeProfileEntity) {
    it[DocumentCodeProfileEntity.documentAttr] = doc
    // With located false no location is written; code insight then leaves the document unreported
    // until it gets one.
    if (located) it[DocumentCodeProfileEntity.locationAttr] = DocumentLocation(doc.documentFileEntity!!.fileAddress)
    it[DocumentCodeProfileEntity.languageIdAttr] = LanguageId("text")
    it[DocumentCodeProfileEntity.mediaTypeAttr] = MediaType("text/plain")
  }

  /** Subscribes to code insight over the RPC socket: the reset, and a function giving the next non-empty transaction's events in brief. */
  private suspend fun LocalWorkspace.codeInsight(names: Map<UID, String>): Pair<CodeInsightUpdate.Reset, suspend () -> List<String>> {
    // A new socket on each call, so each subscriber gets its own stream of frames.
    val socket = rpcSocket()
    // Unknown keys are ignored, so extra fields in the frames do not break decoding.
    val json = Json { ignoreUnknownKeys = true }
    fun update(frame: JsonObject) = json.decodeFromJsonElement(CodeInsightUpdate.serializer(), frame["item"]!!)
    // The answer to subscribe is expected to be the Reset, taken from the first frame.
    val reset = update(socket.call(DocumentService.workspaceDocumentService().provider.route, "fleet.api.workspace.CodeInsightGateway", "subscribe"))
    return reset as CodeInsightUpdate.Reset to suspend {
      var events = emptyList<CodeInsightEvent>()
      // Skips further resets and transactions without events, waiting for the next frame each time
      // round.
      while (events.isEmpty()) events = (update(socket.frames.receive()) as? CodeInsightUpdate.Transaction)?.events.orEmpty()
      // Renders each event as a short string with documents named through names, such as "changed
      // a <op> v1".
      events.map {
        when (it) {
          is CodeInsightEvent.DocumentOpened -> "opened ${it.document.text}"
          is CodeInsightEvent.DocumentClosed -> "closed ${names[it.documentId.id]}"
          is CodeInsightEvent.DocumentChanged -> "changed ${names[it.documentId.id]} ${it.op} v${it.newVersion}"
          is CodeInsightEvent.DocumentProfileChanged ->
            "profile ${names[it.documentId.id]} ${it.newLanguageId} ${it.newLocation.fileAddress?.path}${if (it.newLocation.lockedReadonly) " read-only" else ""}"
          is CodeInsightEvent.DocumentSaved -> "saved ${names[it.documentId.id]}"
          is CodeInsightEvent.EditorOpened -> "editor opened on ${names[it.editor.documentId.id]}"
          is CodeInsightEvent.EditorClosed -> "editor closed on ${names[it.editor.documentId.id]}"
        }
      }
    }
  }

  /**
   * Checks that the reset holds only documents that have a profile, and that each later
   * transaction gives its events in order.
   */
  @Test
  fun `a code-insight subscriber gets the open documents and editors, then each transaction's events`() = withTestServer { ws ->
    val dir = Path.of(dir())
    val a = open(dir, "a")
    val b = open(dir, "b")
    // Only a gets a profile, so the reset lists a alone, although b is open too.
    val (profile, editor) = change { profile(a) to new(EditorEntity::class) { document = a } }
    val (reset, next) = ws.codeInsight(mapOf(a.uid to "a", b.uid to "b"))
    assertEquals(listOf("a"), reset.documents.map { it.text })
    // The editor is listed against a's document id from the reset.
    assertEquals(listOf(CodeInsightEditor(editor.uid, reset.documents.single().id)), reset.editors)

    // Giving b a profile is what opens it for code insight.
    change { profile(b) }
    assertEquals(listOf("opened b"), next())
    // Both editor changes happen in one transaction, so they arrive together, closed first.
    change { delete(editor); new(EditorEntity::class) { document = b } }
    assertEquals(listOf("editor closed on a", "editor opened on b"), next())
    // Editing version 0 from "a" to "ab" yields version 1.
    change { a.mutate(this, BoundedOpenMap.empty()) { it.edit(VersionedOperation(0, Operation.deduceOperation("a", "ab"))) } }
    assertEquals(listOf("changed a ${Operation.deduceOperation("a", "ab")} v1"), next())
    // A change of language alone is still reported as a full profile change, location included.
    change { profile[DocumentCodeProfileEntity.languageIdAttr] = LanguageId("markdown") }
    assertEquals(listOf("profile a markdown $dir/a"), next())
    DocumentService.workspaceDocumentService().save(a.documentFileEntity!!.uid, OpenMode.Create, force = false)
    assertEquals(listOf("saved a"), next())
    // Deleting the profile, not the document, is what gives "closed".
    change { delete(profile) }
    assertEquals(listOf("closed a"), next())
  }

  /**
   * Checks how code insight reports location changes, load errors and documents that have no
   * location yet.
   */
  @Test
  fun `code insight reports a moved document as a profile change, a load error as read-only, a cleared location as closed, and a document only once located`() = withTestServer { ws ->
    val dir = Path.of(dir())
    val a = open(dir, "a")
    val b = open(dir, "b")
    val profile = change { profile(a) }
    val next = ws.codeInsight(mapOf(a.uid to "a", b.uid to "b")).second
    // b gets an editor and an unlocated profile; neither may show up, since the next event
    // expected is a's move.
    val unlocated = change { new(EditorEntity::class) { document = b }; profile(b, located = false) }
    // A new location is reported as a profile change, not as a close followed by an open.
    change { profile[DocumentCodeProfileEntity.locationAttr] = DocumentLocation(dir.resolve("moved").address()) }
    assertEquals(listOf("profile a text $dir/moved"), next())
    // A load error on the file marks the reported location as read-only.
    change { a.documentFileEntity!!.loadError = "unreadable" }
    assertEquals(listOf("profile a text $dir/moved read-only"), next())
    // Clearing the location reports a as closed.
    change { profile[DocumentCodeProfileEntity.locationAttr] = null }
    assertEquals(listOf("closed a"), next())
    // Locating b and editing it in one transaction must give a single "opened" with the edited
    // text "bc" and no other event, not even for b's earlier editor.
    change {
      unlocated[DocumentCodeProfileEntity.locationAttr] = DocumentLocation(b.documentFileEntity!!.fileAddress)
      b.mutate(this, BoundedOpenMap.empty()) { it.edit(VersionedOperation(0, Operation.deduceOperation("b", "bc"))) }
    }
    assertEquals(listOf("opened bc"), next())
  }

  @Test
  fun `each exception report is one shared entity, the overflow names the limit and the component`() = runBlocking(launcherContext()) {
    // With a limit of 2, the overflow message is expected to name that limit.
    val reporter = WorkspaceExceptionReporter(maxReported = 2)
    val event = ExceptionEvent(ThrowableHolder(RuntimeException("boom")), "boom", "editor")
    reporter.reportException(event)
    reporter.reportException(event)
    reporter.reportExceptionOverflow(event)
    val events = byEntityType(SharedExceptionEntity::class).map { it.event }
    // Three entities: the two reports of the same event are kept apart, plus one for the overflow.
    assertEquals(listOf("Exceptions limit reached: 2", "boom", "boom"), events.map { it.message }.sorted())
    val overflow = events.single { it.throwable.throwable is SharedExceptionsOverflow }
    // The overflow keeps the component name of the event that reached the limit.
    assertEquals("Exceptions limit reached: 2" to "editor", overflow.message to overflow.readableComponentName)
  }

  /**
   * Turns a property of the legacy V1 type into a typed attribute, so the test can write raw
   * legacy fields.
   */
  private fun <V> KProperty1<LegacyDocumentEntityV1, V>.v1() = EntityAttribute<LegacyDocumentEntityV1, V>(attribute())

  @Test
  fun `legacy documents become documents with the same text, flag, edit log and anchors, and references follow them`() {
    val context = launcherContext()
    // One edit from "" to "legacy" gives a non-empty log whose identity can be checked after
    // migration.
    val edits = EditLog.empty().append(Operation.deduceOperation("", "legacy"), UID.random())
    val anchors = AnchorStorage.empty()
    val (uid, holder) = runBlocking(context) {
      change {
        // The legacy document and a holder that refers to it are written before the server starts,
        // as a stored workspace would hold them.
        val legacy = new(LegacyDocumentEntityV1) {
          it[LegacyDocumentEntityV1::text.v1()] = Text.makeText("legacy")
          it[LegacyDocumentEntityV1::writable.v1()] = false
          it[LegacyDocumentEntityV1::editLog.v1()] = edits
          it[LegacyDocumentEntityV1::sharedAnchorStorage.v1()] = anchors
        }
        // The migrated edit log is expected to carry this same storage key.
        legacy[Durable.storageKeyAttr] = workspaceDbStorageKey
        legacy.uid to new(DocumentHolder::class) { document = legacy }
      }
    }
    withTestServer(context = context) {
      // The holder's reference now points at a DocumentEntity with the legacy uid.
      val document = holder.document as DocumentEntity
      assertEquals(uid, document.uid)
      assertEquals("legacy", document.text.toString())
      assertEquals(false, document.writable)
      // assertSame: the edit log and the anchor storage objects are expected to be carried over as
      // they are, not rebuilt.
      assertSame(edits, document.editLogEntity.editLog)
      assertEquals(workspaceDbStorageKey, document.editLogEntity[Durable.storageKeyAttr])
      assertSame(anchors, document.sharedAnchorStorage)
      // No legacy entities may remain after migration.
      assertTrue(byEntityType(LegacyDocumentEntityV1::class).isEmpty())
    }
  }

  @Test
  fun `when the server body ends, edited documents are saved to their files`() {
    // The file holds "old", so the edit from version 0 matches its content.
    val file = Path.of(dir()).resolve("a.txt").apply { writeText("old") }
    withTestServer {
      val document = DocumentService.workspaceDocumentService().openAndLeakTextDocument(file.address())!!
      // Nothing calls save here; the new text can reach the file only through the server's
      // shutdown.
      change { document.mutate(this, BoundedOpenMap.empty()) { it.edit(VersionedOperation(0, Operation.deduceOperation("old", "new"))) } }
    }
    // Read after withTestServer has returned, that is, once the server body has ended.
    assertEquals("new", file.readText())
  }
}
