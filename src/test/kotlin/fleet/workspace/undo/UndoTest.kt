/*
 * Tests the workspace's undo service as resolved through its service locator, calling it directly
 * and, in one test, over an RPC socket. Each test runs inside a fresh temporary project through
 * undoTest, which waits for the service and creates one user. Env bundles the workspace, folder,
 * service and user with helpers to build addresses, read files or open documents, make content
 * blobs, read a file's stored history and call applyDiff or completeGlobalUndo. Tests write files,
 * drive recordPatch, startSession, applyDiff, completeGlobalUndo or getGlobalPatch, and then check
 * disk contents, document text and the user's global undo log. Positions in that log count groups
 * from 0, in the order they were made.
 */
package fleet.workspace.undo

import andel.operation.Operation
import andel.undo.UndoGroupAttributes
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.DetectedCharset
import fleet.api.FileAddress
import fleet.api.OpenMode
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.UserId
import fleet.api.codeinsight.GlobalDiff
import fleet.api.workspace.document.ContentChange
import fleet.api.workspace.document.UndoApi
import fleet.api.workspace.document.UndoApi.FileModificationResult.FileChange
import fleet.api.workspace.document.UndoApi.GlobalUndoEvent.Problem
import fleet.api.workspace.document.UndoApi.GlobalUndoEvent.Started
import fleet.api.workspace.document.UndoApi.UndoOperation.ApplyDiffOperation
import fleet.api.workspace.document.UndoApi.UndoOperation.ApplyFileModification
import fleet.api.workspace.document.UndoApi.UndoOperation.CommitResult
import fleet.api.workspace.document.VersionedOperation
import fleet.common.DocumentService
import fleet.common.currentWorkspaceOrDie
import fleet.common.document.DocumentFileEntity
import fleet.common.document.OpenCloseTextDocumentRequest
import fleet.common.document.documentFileEntity
import fleet.common.document.globalUndoLog
import fleet.common.document.globalUndoModel
import fleet.common.document.mutate
import fleet.common.document.openAndLeakTextDocument
import fleet.common.document.openTextDocuments
import fleet.common.document.timestamp
import fleet.common.undo.ContentStorageService
import fleet.common.user.UserEntity
import fleet.kernel.change
import fleet.rpc.core.Blob
import fleet.rpc.core.InstanceId
import fleet.util.UID
import fleet.util.openmap.BoundedOpenMap
import fleet.workspace.LocalWorkspace
import fleet.workspace.eventually
import fleet.workspace.rpcSocket
import fleet.workspace.topology.WorkspaceServiceLocator
import fleet.workspace.withTestServer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class UndoTest {
  /** A workspace on a temporary folder, its undo service as registered, and a user of it. */
  private class Env(val ws: LocalWorkspace, val dir: Path, val undo: UndoApi, val userId: UID) {
    /**
     * The service that stores content blobs and per-file history, used both to make blobs for file
     * changes and to read history back.
     */
    val storage = ContentStorageService.service()!!
    /**
     * Looked up again on each read so the undo log and model reflect the latest database state.
     */
    val user get() = lookupOne(UserEntity::uid, userId)!!
    /**
     * The undo group attributes passed with every service call; only the description is set.
     */
    val key = UndoGroupAttributes().with(UndoGroupAttributes.description, "command")

    fun addr(name: String) = FileAddress(currentWorkspaceOrDie().hostId, ProtocolPath.of(dir.resolve(name).toString(), Os.local()))
    /**
     * Null when the path is missing or is not a regular file, so folders read as null too.
     */
    fun read(name: String): String? = dir.resolve(name).takeIf(Files::isRegularFile)?.let(Files::readString)
    fun write(name: String, text: String) { Files.createDirectories(dir.resolve(name).parent); Files.writeString(dir.resolve(name), text) }
    /**
     * Text of the document currently open for the address, or null when none is.
     */
    fun text(name: String) = lookupOne(DocumentFileEntity::fileAddress, addr(name))?.document?.text?.toString()
    /**
     * Turns log positions into the group references the undo call takes, with the companion groups
     * the model gives for each.
     */
    fun groups(vararg positions: Long) = positions.flatMap { user.globalUndoModel.companionGroups(it) }
    suspend fun open(name: String) = DocumentService.workspaceDocumentService().openAndLeakTextDocument(addr(name))!!
    suspend fun blob(bytes: ByteArray, charset: DetectedCharset = DetectedCharset.Charset("UTF-8")) = storage.createBlob(Blob(bytes), charset)
    /**
     * For a.txt changed from "one" to "two", the first test expects this to give ["two", "one"].
     */
    suspend fun history(name: String) = storage.readFileHistory(addr(name)).toList().map { storage.readString(it.blob) }
    suspend fun apply(diff: GlobalDiff) = undo.applyDiff(userId, diff, key).toList()
    /**
     * Collects every event of the global undo; the test passes null as the third argument.
     */
    suspend fun undo(groups: List<andel.undo.UndoGroupReference>, redo: Boolean = false) = undo.completeGlobalUndo(userId, groups, null, redo).toList()
  }

  /**
   * Keeps the common prefix and suffix and replaces the middle: "hello world" to "hello there"
   * gives R6, D'world', I'there'.
   */
  private fun edit(from: String, to: String) = Operation.deduceOperation(from, to)

  private fun undoTest(body: suspend Env.() -> Unit) {
    val dir = Files.createTempDirectory("undo").toRealPath()
    withTestServer(listOf(dir.toString())) { ws ->
      val locator = WorkspaceServiceLocator(DocumentService.workspaceDocumentService().provider.route)
      val id = InstanceId(UndoApi::class.java.name)
      // The service may not be resolvable right after start, hence the wait.
      eventually { locator.resolve(id) != null }
      val user = change { new(UserEntity::class) { userId = UserId("ann"); clientId = "ann's client"; lastSeenUTC = 0 } }
      Env(ws, dir, locator.resolve(id)!!.instance as UndoApi, user.uid).body()
    }
  }

  @Test
  fun `recordPatch commits the reported file changes as one global group and stores the contents before and after`() = undoTest {
    // The disk already holds the after-content; recordPatch only records, and the history check
    // relies on the blobs passed in.
    write("a.txt", "two")
    val changes = listOf(FileChange(addr("a.txt"), ContentChange(blob("one".toByteArray()), blob("two".toByteArray()))),
                         FileChange(addr("b.txt"), ContentChange(null, blob("new".toByteArray()))))
    undo.recordPatch(userId, changes.asFlow(), key)
    val group = user.globalUndoLog.single()
    assertTrue(group.committed)
    assertEquals(changes, group.changes)
    assertEquals(listOf("two", "one"), history("a.txt"))
    assertEquals(listOf("new"), history("b.txt"))
  }

  @Test
  fun `a session applies diffs, records results, commits on request, and is finished when its job fails`() = undoTest {
    write("a.txt", "alpha")
    // The flow plays a client: it applies a diff, reports a modification it made itself, asks for
    // a commit and then applies one more diff before failing.
    undo.startSession(userId, key, flow {
      emit(ApplyDiffOperation(GlobalDiff(addedFiles = mapOf(addr("new.txt") to "fresh"))))
      emit(ApplyFileModification(FileChange(addr("b.txt"), ContentChange(null, blob("beta".toByteArray())))))
      emit(CommitResult)
      emit(ApplyDiffOperation(GlobalDiff(changedFiles = mapOf(addr("a.txt") to edit("alpha", "alpha!")))))
      error("the client went away")
    })
    // The group is committed even though the flow ends in an error.
    eventually { user.globalUndoLog.single().committed }
    assertEquals("fresh", read("new.txt"))
    // The diff sent after the commit still reaches the disk.
    assertEquals("alpha!", read("a.txt"))
    assertEquals(listOf("beta"), history("b.txt"))
    // That last change is in the same single group, so the log holds all three files.
    assertEquals(setOf("a.txt", "new.txt", "b.txt"), user.globalUndoLog.single().changes.map { (it as FileChange).fileAddress.path.components.last() }.toSet())
  }

  @Test
  fun `applyDiff moves, edits documents and files, adds and removes files in that order, and skips a closed document`() = undoTest {
    write("a.txt", "hello world"); write("b.txt", "bye"); write("c.txt", "doc text"); write("e.txt", "open"); write("m/x.txt", "x"); write("gone.txt", "")
    val doc = open("c.txt")
    open("e.txt")
    var closed: UID? = null
    // gone.txt is opened only for the span of this call; its uid is captured so the diff below can
    // target it once it is closed.
    DocumentService.workspaceDocumentService().openTextDocuments(flowOf(OpenCloseTextDocumentRequest.Open(addr("gone.txt")))) {
      closed = it.document!!.uid
    }
    val events = apply(GlobalDiff(
      movedFiles = mapOf(addr("m/x.txt") to addr("n/x.txt")),
      changedDocuments = mapOf(doc.uid to VersionedOperation(doc.timestamp, edit("doc text", "doc TEXT")), closed!! to VersionedOperation(0, edit("", "?"))),
      changedFiles = mapOf(addr("a.txt") to edit("hello world", "hello there"), addr("e.txt") to edit("open", "opened")),
      addedFiles = mapOf(addr("new/d.txt") to "added"),
      removedFiles = mapOf(addr("b.txt") to "bye")))
    // The log was empty, so this group starts at position 0; a lone Started event means no problem
    // was reported.
    assertEquals(0, (events.first() as Started).globalLogPosition)
    assertEquals(1, events.size)
    // The moved file is gone from m/ and present in n/, the removed one reads as null and the
    // added one was created with its folder.
    assertEquals(listOf("hello there", null, "added", null, "x"), listOf("a.txt", "b.txt", "new/d.txt", "m/x.txt", "n/x.txt").map(::read))
    assertEquals("doc TEXT", doc.text.toString())
    assertEquals("opened", text("e.txt"))
    // Entries that are not file changes are labelled "document".
    val order = user.globalUndoLog.single().changes.map { (it as? FileChange)?.fileAddress?.path?.components?.last() ?: "document" }
    // The move gives two entries, source and target. c.txt then gives a document entry, a.txt a
    // file entry and e.txt, which is open, a document entry. The added and removed files come
    // last. The closed document gives no entry, so there are seven.
    assertEquals(listOf("x.txt", "x.txt", "document", "a.txt", "document", "d.txt", "b.txt"), order)
  }

  @Test
  fun `completeGlobalUndo reverts groups with those stacked above them on documents and files, and redo reverts the undo`() = undoTest {
    write("a.txt", "one"); write("b.txt", "bye"); write("m.txt", "m"); write("c.txt", "doc")
    val doc = open("c.txt")
    apply(GlobalDiff(
      movedFiles = mapOf(addr("c.txt") to addr("d/c.txt"), addr("m.txt") to addr("sub/m.txt")),
      changedDocuments = mapOf(doc.uid to VersionedOperation(doc.timestamp, edit("doc", "doc!"))),
      changedFiles = mapOf(addr("a.txt") to edit("one", "two")),
      addedFiles = mapOf(addr("n.txt") to "n"),
      removedFiles = mapOf(addr("b.txt") to "bye")))
    // A second group at position 1 edits a.txt again on top of group 0.
    apply(GlobalDiff(changedFiles = mapOf(addr("a.txt") to edit("two", "three"))))
    // Undoing position 0 also reverts the group stacked above it, so a.txt goes back to "one", not
    // "two".
    assertIs<Started>(undo(groups(0)).single())
    assertEquals(listOf("one", "bye", "m", null, null), listOf("a.txt", "b.txt", "m.txt", "sub/m.txt", "n.txt").map(::read))
    assertEquals("doc", text("c.txt"))
    // The moved document comes back to c.txt with its text restored.
    assertNull(text("d/c.txt"))
    // The undo was logged as group 2; redoing it reapplies both groups, down to the second edit of
    // a.txt.
    assertIs<Started>(undo(groups(2), redo = true).single())
    assertEquals(listOf("three", null, null, "m", "n"), listOf("a.txt", "b.txt", "m.txt", "sub/m.txt", "n.txt").map(::read))
    assertEquals("doc!", text("d/c.txt"))
    // The same document entity follows its file back to d/c.txt.
    assertEquals(doc, lookupOne(DocumentFileEntity::fileAddress, addr("d/c.txt"))!!.document)
  }

  @Test
  fun `getGlobalPatch gives over RPC the text before and after of each file of a global group`() = undoTest {
    write("a.txt", "one"); write("c.txt", "doc")
    val doc = open("c.txt")
    apply(GlobalDiff(changedDocuments = mapOf(doc.uid to VersionedOperation(doc.timestamp, edit("doc", "doc!"))),
                     changedFiles = mapOf(addr("a.txt") to edit("one", "two")), addedFiles = mapOf(addr("n.txt") to "n")))
    val socket = ws.rpcSocket()
    val route = DocumentService.workspaceDocumentService().provider.route
    // Arguments are positional JSON: the user id text and the log position 0.
    var frame = socket.call(route, UndoApi::class.java.name, "getGlobalPatch", JsonPrimitive(userId.id), JsonPrimitive(0))
    val patch = ArrayList<List<String?>>()
    // Each frame carries one item until a frame with a "complete" key ends the stream.
    while ("complete" !in frame) {
      val delta = frame["item"]!!.jsonObject
      val name = delta["file"]!!.jsonObject["path"]!!.jsonObject["components"]!!.jsonArray.last().jsonPrimitive.content
      // An added file has no before-text, which reads as null.
      patch += listOf(name) + listOf("textBefore", "textAfter").map { delta[it]!!.jsonPrimitive.contentOrNull }
      frame = socket.frames.receive()
    }
    // The document's change comes first, then the changed file, then the added one.
    assertEquals(listOf(listOf("c.txt", "doc", "doc!"), listOf("a.txt", "one", "two"), listOf("n.txt", null, "n")), patch)
  }

  @Test
  fun `undo rebases a file changed since, conflicts on binary files and non-empty directories, and knows no state without history`() = undoTest {
    // The groups made below are, by position: 0 edits a.txt and d.txt, 1 records a binary change,
    // 2 moves two empty folders and 3 is the failed session on s.txt.
    write("a.txt", "hello world!"); write("s.txt", "alpha"); write("d.txt", "one x")
    Files.createDirectories(dir.resolve("e1")); Files.createDirectories(dir.resolve("f1"))
    Files.write(dir.resolve("bin"), byteArrayOf(0, 2))
    apply(GlobalDiff(changedFiles = mapOf(addr("a.txt") to edit("hello world!", "hello there!"), addr("d.txt") to edit("one x", "two x"))))
    undo.recordPatch(userId, flowOf(FileChange(addr("bin"), ContentChange(blob(byteArrayOf(0, 1), DetectedCharset.Binary), blob(byteArrayOf(0, 2), DetectedCharset.Binary)))), key)
    apply(GlobalDiff(movedFiles = mapOf(addr("e1") to addr("e2"), addr("f1") to addr("f2"))))
    // a session that fails before it commits leaves its contents out of the file's history
    undo.startSession(userId, key, flow { emit(ApplyDiffOperation(GlobalDiff(changedFiles = mapOf(addr("s.txt") to edit("alpha", "alpha!"))))); error("gone") })
    eventually { user.globalUndoLog.last().committed }
    // Edits made after the groups: a.txt gains " bye", f2 is no longer empty, s.txt changes again
    // and bin gets different bytes.
    write("a.txt", "hello there! bye"); write("f2/new.txt", "new"); write("s.txt", "alpha!?")
    Files.write(dir.resolve("bin"), byteArrayOf(0, 3))
    // an open document saved twice since: the undo is rebased onto its first saved version
    val doc = open("d.txt")
    for ((from, to) in listOf("two x" to "two x!", "two x!" to "two x!?")) {
      change { doc.mutate(this, BoundedOpenMap.empty()) { it.edit(VersionedOperation(doc.timestamp, edit(from, to))) } }
      // Each save writes the document's text to disk.
      DocumentService.workspaceDocumentService().save(doc.documentFileEntity!!.uid, OpenMode.Create, force = false)
    }
    // The first event is Started; the rest are problems, cut before " /" so they compare without
    // paths.
    val problems = undo(groups(0, 1, 2, 3)).drop(1).map { (it as Problem).message.substringBefore(" /") }
    // bin cannot be rebased, f2 holds a new file and cannot be deleted, and s.txt has no stored
    // before-state.
    assertEquals(setOf("Cannot rebase binary file", "could not delete directory", FileModificationProblem.UnknownInitialState.message), problems.toSet())
    // Only the undone part is reverted: "there" becomes "world" again and the later " bye" stays.
    assertEquals("hello world! bye", read("a.txt"))
    // With no known initial state, s.txt keeps its latest text.
    assertEquals("alpha!?", read("s.txt"))
    // Undoing "two" to "one" is rebased over both saved edits, so the added "!?" stays.
    assertEquals("one x!?", text("d.txt"))
    // e2 moved back to e1; f1 was recreated but f2 stayed, since it held new.txt.
    assertEquals(listOf(true, false, true, true), listOf("e1", "e2", "f1", "f2/new.txt").map { Files.exists(dir.resolve(it)) })
  }
}
