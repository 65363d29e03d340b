/*
 * Checks the workspace server's plain HTTP routes and the decoding of workspace options. The
 * option test decodes JSON directly with WorkspaceOptionsSerializer; the other tests start a
 * server with withTestServer and read its responses through get. One test captures standard output
 * to read the line the server prints once it is listening.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.common.WorkspacePublicKey
import fleet.common.currentWorkspaceOrDie
import fleet.kernel.change
import fleet.rpc.relay.jwt.jwk
import fleet.workspace.auth.WorkspacePrivateKey
import fleet.workspace.health.HealthInfo
import fleet.workspace.health.WorkspaceMetadata
import fleet.workspace.usage.UsageInfo
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ServerRoutesTest {
  /**
   * ignoreUnknownKeys lets responses carry fields that the decoded types do not declare.
   */
  private val json = Json { ignoreUnknownKeys = true }

  @Test
  fun `options read from current and legacy keys are the same, anything but an object is refused`() {
    val current = json.decodeFromString(WorkspaceOptionsSerializer, """{"projectDirs": ["/a"], "providersToWarmup": ["x", "y"], "enableSmartMode": true}""")
    assertEquals(WorkspaceOptions(listOf("/a"), listOf("x", "y"), true), current)
    // Legacy keys map onto current ones: projectDir becomes a one-item list, warmup is split on
    // commas, systemsToWarmup stands for providersToWarmup and startBackend for enableSmartMode.
    assertEquals(current, json.decodeFromString(WorkspaceOptionsSerializer, """{"projectDir": "/a", "warmup": "x,y", "startBackend": true}"""))
    assertEquals(current, json.decodeFromString(WorkspaceOptionsSerializer, """{"projectDir": "/a", "systemsToWarmup": ["x", "y"], "startBackend": true}"""))
    // A null projectDir decodes to the default options.
    assertEquals(WorkspaceOptions(), json.decodeFromString(WorkspaceOptionsSerializer, """{"projectDir": null}"""))
    // Top-level JSON that is not an object is refused with an IllegalStateException and this exact
    // message.
    val error = assertFailsWith<IllegalStateException> { json.decodeFromString(WorkspaceOptionsSerializer, """["/a"]""") }
    assertEquals("WorkspaceOptions must be a JsonObject", error.message)
  }

  @Test
  fun `the server prints the address it really listens on and answers the plain routes`() {
    val out = ByteArrayOutputStream()
    val stdout = System.out
    // Standard output is redirected before the server starts so the listening line is caught, and
    // it is restored in finally.
    System.setOut(PrintStream(out, true))
    try {
      withTestServer { ws ->
        val port = ws.realAddress.port
        assertTrue(port > 0)
        assertTrue("Workspace Server listening to 127.0.0.1:$port" in out.toString())
        assertEquals("Workspace Server", ws.get("/").body())
        assertEquals("http://127.0.0.1:$port", ws.get("/url").body())
        val stats = Json.parseToJsonElement(ws.get("/stats").body()).jsonObject
        // A fresh server with no project directories reports zero documents.
        assertEquals(0, stats["documents"]!!.jsonPrimitive.int)
      }
    }
    finally {
      System.setOut(stdout)
    }
  }

  @Test
  fun `usage and health describe the running process and the workspace provider`() = withTestServer { ws ->
    val usage = json.decodeFromString<UsageInfo>(ws.get("/usage").body())
    assertEquals(Runtime.getRuntime().availableProcessors(), usage.availableProcessors)
    assertTrue(usage.threadCount > 0 && usage.heapUsedBytes > 0)
    // The workspace provider's services appear asynchronously, so the test waits for one of them
    // before decoding health.
    eventually { "fleet.api.UserActivityApi" in ws.get("/health").body() }
    // Exactly one connection is expected, the workspace provider itself.
    val workspace = json.decodeFromString<HealthInfo>(ws.get("/health").body()).connections.single()
    assertEquals("workspace", workspace.name)
    assertTrue(workspace.connected)
    assertTrue(workspace.apis.containsAll(listOf("fleet.api.workspace.document.UndoApi", "fleet.api.topology.TopologyApi", "fleet.common.DocumentService")))
  }

  @Test
  fun `info gives the thumbprint of the workspace key, made once`() = withTestServer { ws ->
    val info = json.decodeFromString<WorkspaceMetadata>(ws.get("/info").body())
    val publicKey = byEntityType(WorkspacePublicKey::class).single().publicKey
    assertEquals(publicKey.jwk().thumbprint!!.value, info.thumbprint)
    // Running key setup again on the same workspace must not add a second key pair.
    initWorkspaceKeys(currentWorkspaceOrDie())
    assertEquals(1, byEntityType(WorkspacePublicKey::class).size)
    assertEquals(1, byEntityType(WorkspacePrivateKey::class).size)
  }

  @Test
  fun `plugin endpoints answer under their key, git redirects to its plugin, unknown keys are not found`() = withTestServer { ws ->
    change {
      new(ServerEndpointEntity::class) {
        endpoint = "git"
        respond = {
          object : ServerEndpoint {
            override fun ApplicationCall.respond() = runBlocking { respondText("git plugin") }
          }
        }
      }
    }
    // The client never follows redirects, so the redirect's Location header can be read here.
    assertEquals("/plugins/git", ws.get("/git").headers().firstValue("Location").get())
    assertEquals("git plugin", ws.get("/plugins/git").body())
    assertEquals(404, ws.get("/plugins/nothing").statusCode())
  }
}
