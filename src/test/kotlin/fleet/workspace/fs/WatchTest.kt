/*
 * Tests, on a test server started over temporary directories, how file watchers, editor config and
 * code style documents, settings-file exclusions and workspace roots follow changes on disk. The
 * two recorder interfaces are entity types whose callbacks append to a list inside a database
 * change. Tests create recorders with new(...) and then poll those lists with eventually. Files
 * written before watchTest are there for the first scan. Files written afterwards must reach the
 * entities through the watchers. Fixed delays are used only where a test checks that nothing
 * changes.
 */
package fleet.workspace.fs

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.topology.ApiFqn
import fleet.api.topology.ProviderId
import fleet.common.DocumentService
import fleet.common.EditorConfigApi
import fleet.common.EditorConfigService
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.EditorConfigEntity
import fleet.common.document.EditorEntity
import fleet.common.document.openAndLeakTextDocument
import fleet.common.fs.BatchFsWatcherEntity
import fleet.common.fs.ExcludedDirectoryEntity
import fleet.common.fs.FsWatcherEntity
import fleet.common.fs.Pattern
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.services.DocumentServiceInfoEntity
import fleet.common.settings.SettingsFileLocation
import fleet.common.settings.SharedSettingsFile
import fleet.common.topology.ServiceEntity2
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.impl.Implementation
import fleet.common.topology.impl.ImplementationContainer
import fleet.common.topology.impl.newServiceProvider
import fleet.kernel.change
import fleet.rpc.RemoteApi
import fleet.rpc.core.InstanceId
import fleet.rpc.descriptor
import fleet.util.UID
import fleet.workspace.eventually
import fleet.workspace.plugins.editorconfig.BackendEditorConfig
import fleet.workspace.plugins.editorconfig.CodeStyleSettingsEntity
import fleet.workspace.plugins.editorconfig.ConfigBackendWatcherEntity
import fleet.workspace.withTestServer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

/** A plugin's watcher that writes down each file it is told is dirty ("-" marks a deleted one). */
interface DirtyRecorder : FsWatcherEntity {
  /**
   * One entry per notification, duplicates kept, so counting entries for a path counts how often
   * it was reported dirty.
   */
  var seen: List<String>
  override suspend fun onFileDirty(fileAddress: FileAddress, deleted: Boolean) {
    // The append is a database write, which is what lets the test coroutine see it through
    // eventually.
    change { seen = seen + "${if (deleted) "-" else ""}${fileAddress.path}" }
  }
}

/** A plugin's batch watcher that writes down each batch as "old -> new". */
interface BatchRecorder : BatchFsWatcherEntity {
  var batches: List<String>
  /**
   * Per-file notifications are ignored; only whole batches are recorded.
   */
  override suspend fun onFileDirty(fileAddress: FileAddress, deleted: Boolean) {}
  override suspend fun onBatchUpdate(old: Set<FileAddress>, new: Set<FileAddress>) {
    // Paths are sorted by their text so a batch prints the same whatever order the sets iterate
    // in; a rewrite of one matched file prints as "[f] -> [f]".
    change { batches = batches + "${old.map { it.path }.sortedBy { "$it" }} -> ${new.map { it.path }.sortedBy { "$it" }}" }
  }
}

class WatchTest {
  /**
   * The real path has no symbolic links, so its string matches the paths the server reports and
   * the recorders store.
   */
  private fun dir(): Path = Files.createTempDirectory("watch").toRealPath()

  /**
   * Addresses on host "local" with the local OS path syntax, the form the entities' fileAddress
   * fields are compared against.
   */
  private fun Path.address() = FileAddress(HostId("local"), ProtocolPath.of(toString(), Os.local()))

  /**
   * Creates missing parent folders first so nested names such as "sub/a.txt" can be written, and
   * returns the path for use in assertions.
   */
  private fun Path.write(text: String) = apply { parent.createDirectories(); writeText(text) }

  private fun DocumentEntity.string() = text.charSequence().toString()

  /**
   * Every given directory becomes a project directory of the server, so a watcher gets one project
   * root per directory.
   */
  private fun watchTest(vararg dirs: Path, body: suspend CoroutineScope.() -> Unit) =
    withTestServer(projectDirs = dirs.map { it.toString() }) { body() }

  @Test
  fun `watchers run on every root - a plain one marks changed, new and deleted files dirty, a batch one reports each finished scan`() {
    val (d1, d2) = dir() to dir()
    val a1 = d1.resolve("a.txt").write("1")
    val a2 = d2.resolve("sub/a.txt").write("2")
    val b1 = d1.resolve("b.txt").write("b")
    watchTest(d1, d2) {
      // The same pattern list goes to both watchers; it is checked again on the batch watcher's
      // project roots below.
      val only = listOf(Pattern("", "a.txt"))
      val plain = change { new(DirtyRecorder::class) { filePathSuffix = only; seen = emptyList() } }
      val batch = change { new(BatchRecorder::class) { filePathSuffix = only; batches = emptyList() } }
      // The first scan of both roots reports both a.txt files; b.txt does not match the suffix, so
      // it is not reported.
      eventually { plain.seen.toSet() == setOf("$a1", "$a2") }
      // One batch per root, each going from no files to that root's one match.
      eventually { batch.batches.toSet() == setOf("[] -> [$a1]", "[] -> [$a2]") }
      a1.write("11")
      // The rewrite adds a second entry for a1 rather than replacing the first.
      eventually { plain.seen.count { it == "$a1" } == 2 }
      eventually { "[$a1] -> [$a1]" in batch.batches }
      a1.deleteExisting()
      eventually { "-$a1" in plain.seen && "[$a1] -> []" in batch.batches }
      // The four entries are a1, a2, a1 again and -a1.
      assertEquals(4, plain.seen.size)

      // The watcher's patterns change: its project roots scan the new ones, what no longer matches goes.
      change { plain.filePathSuffix = listOf(Pattern("", "b.txt")) }
      // a2 is still on disk but no longer matches the new pattern, so it is reported as deleted
      // while b1 is reported for the first time.
      eventually { "$b1" in plain.seen && "-$a2" in plain.seen }
      // Kept so the test can still check these project roots after the watcher that owns them is
      // deleted.
      val roots = lookup(FsWatcherSharedProjectRootMeta::watcher, plain).map { it.root }
      assertEquals(listOf(only, only), lookup(FsWatcherSharedProjectRootMeta::watcher, batch).map { it.root.filePatterns })
      // One project root per server directory, matching d1 and d2.
      assertEquals(setOf(d1.address(), d2.address()), roots.map { it.fileAddress }.toSet())
      change { delete(plain) }
      // Deleting the watcher removes the project roots it had.
      eventually { roots.none { it.exists() } }
    }
  }

  @Test
  fun `a config watcher keeps each matching file open as a document and closes it when the file goes`() {
    val root = dir()
    val config = root.resolve("sub/.editorconfig").write("root = true\n")
    watchTest(root) {
      // The entity is keyed by the folder that holds the .editorconfig file, not by the file
      // itself.
      fun entity() = byEntityType(EditorConfigEntity::class).singleOrNull { it.fileAddress == config.parent.address() }
      eventually { entity()?.editorConfigDocument?.string() == "root = true\n" }
      val document = entity()!!.editorConfigDocument
      config.write("root = false\n")
      // The same document entity is updated in place; it is not replaced by a new one.
      eventually { document.exists() && document.string() == "root = false\n" }
      config.deleteExisting()
      // Removing the file drops the config entity, its document and the document's file entity.
      eventually { entity() == null && !document.exists() && lookupOne(DocumentFileEntity::fileAddress, config.address()) == null }
    }
  }

  @Test
  fun `code style settings come and go with idea folders, one per folder, and a too short path is ignored`() {
    val root = dir()
    val settings = root.resolve("p/.idea/codeStyleSettings.xml")
    watchTest(root) {
      fun styles() = byEntityType(CodeStyleSettingsEntity::class).map { it.directoryAddress }
      // The write below waits until the backend watcher exists.
      eventually { byEntityType(ConfigBackendWatcherEntity::class).isNotEmpty() }
      settings.write("<code_scheme/>")
      // The settings entity is keyed by the folder that contains .idea, here root/p.
      eventually { styles() == listOf(root.resolve("p").address()) }
      settings.write("<code_scheme name='x'/>")
      // Calls the watcher directly with a one-component path, which the test expects to be
      // ignored.
      byEntityType(ConfigBackendWatcherEntity::class).single().onFileDirty(FileAddress(HostId("local"), ProtocolPath(listOf("x.xml"))), false)
      // Nothing observable is awaited here, so a fixed wait gives a wrong reaction time to appear
      // before the single entry is checked.
      delay(2500)
      assertEquals(listOf(root.resolve("p").address()), styles())
      settings.deleteExisting()
      eventually { styles().isEmpty() }
    }
  }

  @Test
  fun `a backend's editor config for an open editor becomes a read-only document, patched by new answers, gone on null`() {
    val root = dir()
    root.resolve(".idea/codeStyleSettings.xml").write("<code_scheme/>")
    val file = root.resolve("src/a.kt").write("fun main() {}")
    // Read by the fake backend on each load, so changing it changes the next answer; null stands
    // for no config.
    var answer: String? = "indent_size = 2"
    val backend = object : EditorConfigApi {
      override suspend fun loadEditorConfigForDocument(documentUid: UID) = answer
    }
    watchTest(root) {
      // Waits for the code style settings from the .idea file written before start.
      eventually { byEntityType(CodeStyleSettingsEntity::class).isNotEmpty() }
      val document = DocumentService.workspaceDocumentService().openAndLeakTextDocument(file.address())!!
      change {
        // The backend: its endpoint, provider and service, and its record of serving the document.
        val endpoint = new(TopologyEndpointEntity::class) { route = UID.random(); presentableName = "backend"; runningOnHostId = HostId("local") }
        val api = EditorConfigApi::class.java.name
        val service = ServiceEntity2(InstanceId(api), ApiFqn(api), JsonObject(emptyMap()), endpoint.newServiceProvider("backend", ProviderId("backend"), null, null))
        // The implementation is local: calls go straight to the backend object.
        new(ImplementationContainer::class) { this.service = service; impl = Implementation.Local(descriptor<RemoteApi<Unit>>(api, { error(api) }), backend) }
        val provider = new(ServiceProviderEntity::class) { presentableName = "backend"; route = endpoint.route }
        new(EditorConfigService::class) { this.api = api; this.provider = provider; sourceOfTruth = service }
        // Ties the provider to the opened document's uid, which is how the document is linked to
        // this backend.
        new(DocumentServiceInfoEntity::class) { serviceProviderEntity = provider; documentUid = document.uid; projects = listOf("p"); apis = listOf(api) }
        // The front end's editor.
        new(EditorEntity::class) { this.document = document }
      }
      // The config is found through BackendEditorConfig's document field; it is null while no
      // answer is attached.
      fun config() = lookupOne(BackendEditorConfig::document, document)?.editorConfig
      eventually { config()?.editorConfigDocument?.string() == "indent_size = 2" }
      val configDocument = config()!!.editorConfigDocument
      assertFalse(configDocument.writable)
      // The config is addressed by the source file, not by any config file.
      assertEquals(file.address(), config()!!.fileAddress)

      // A new editor config file above the file makes the editor's config load again.
      answer = "indent_size = 4"
      val editorConfig = root.resolve(".editorconfig").write("root = true\n")
      // The new answer is patched into the same document entity, as the next assertion checks.
      eventually { configDocument.string() == "indent_size = 4" }
      assertEquals(configDocument, config()!!.editorConfigDocument)
      answer = null
      editorConfig.write("root = false\n")
      // A null answer removes both the config entity and its document.
      eventually { config() == null && !configDocument.exists() }
    }
  }

  @Test
  fun `a project's settings file excludes the listed children from scans, reconciling each new list, until the file goes`() {
    val root = dir()
    val settings = root.resolve(".workspace/settings.json")
    // Rewrites the whole settings file with the given JSON text as the excludedDirectories value.
    fun exclude(list: String) = settings.write("""{"excludedDirectories": $list}""")
    exclude("""["build", "out"]""")
    // Each of the three folders holds an a.txt whose content is the folder name; the paths are
    // kept as strings to compare with recorder entries.
    val (build, gen, src) = listOf("build", "gen", "src").map { "${root.resolve("$it/a.txt").write(it)}" }
    watchTest(root) {
      // Keyed by the folder name, the last path component.
      fun excluded() = byEntityType(ExcludedDirectoryEntity::class).associateBy { it.fileAddress.path.components.last() }
      // "out" is excluded even though no such folder exists on disk.
      eventually { excluded().keys == setOf("build", "out") }
      val recorder = change { new(DirtyRecorder::class) { filePathSuffix = listOf(Pattern("", "a.txt")); seen = emptyList() } }
      // build/a.txt is not reported because build is excluded.
      eventually { recorder.seen.toSet() == setOf(gen, src) }
      val out = excluded()["out"]!!
      // The settings file is a project settings file whose location is the root folder.
      assertEquals(root.address(), byEntityType(SharedSettingsFile::class).single().let { (it.location as SettingsFileLocation.Project).file })
      assertEquals(root.resolve("out").address(), out.fileAddress)
      // The empty entry does not become an exclusion; build is dropped and gen is added.
      exclude("""["out", "gen", ""]""")
      eventually { excluded().keys == setOf("out", "gen") }
      // gen is reported as deleted once it is excluded, and build is scanned now that it is no
      // longer excluded.
      eventually { recorder.seen.toSet() == setOf(gen, src, "-$gen", build) }
      // The "out" entry was in both lists and stays the same entity.
      assertEquals(out, excluded()["out"])
      exclude(""""not a list"""")
      // Waits until the raw non-list JSON value has been read, so the check below runs after the
      // settings change was seen.
      eventually { byEntityType(SharedSettingsFile::class).single().property("excludedDirectories")?.value == "\"not a list\"" }
      delay(1000)
      // A value that is not a list leaves the earlier exclusions in place.
      assertEquals(setOf("out", "gen"), excluded().keys)
      exclude("[]")
      eventually { excluded().isEmpty() }
      exclude("""["x"]""")
      eventually { excluded().keys == setOf("x") }
      settings.deleteExisting()
      // Deleting the settings file removes both the settings entity and every exclusion.
      eventually { byEntityType(SharedSettingsFile::class).isEmpty() && excluded().isEmpty() }
    }
  }

  @Test
  fun `each workspace root gets one default project root, and a root opened twice keeps the older`() {
    val root = dir()
    watchTest(root) {
      // A default project root has the workspace root's own address and no file patterns.
      fun defaults(r: SharedWorkspaceRootEntity) =
        lookup(SharedProjectRootEntity::workspaceRoot, r).filter { it.fileAddress == r.fileAddress && it.filePatterns == null }
      val first = byEntityType(SharedWorkspaceRootEntity::class).single()
      eventually { defaults(first).size == 1 }
      // The default root is labelled with the folder's name.
      assertEquals(root.fileName.toString(), defaults(first).single().tag.label)
      // A second workspace root entity for an address that is already open.
      val again = change { new(SharedWorkspaceRootEntity::class) { fileAddress = root.address() } }
      // The newer duplicate is removed; the fixed wait then lets any further change show before
      // the older root and its single default are checked.
      eventually { !again.exists() }
      delay(500)
      assertTrue(first.exists())
      assertEquals(1, defaults(first).size)
    }
  }
}
