package fleet.workspace.auth

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.lookup
import com.jetbrains.rhizomedb.lookupOne

import fleet.common.user.AdmittanceEntity
import fleet.common.user.UserEntity
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.queryAsFlow
import fleet.rpc.relay.Authorizer
import fleet.rpc.relay.Guest
import fleet.util.async.firstNotNull
import fleet.util.singleOrNullOrThrow

import kotlinx.coroutines.flow.firstOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The following authorizer will add a new AdmittanceEntity (shared) for each client that tries to connect.
 * If admited field is edited to true client can proceed.
 * New clients are denied once more than 256 admittances exist.
 */
object WaitingListAuthorizer : Authorizer {
  override val key: String = "WAITING_LIST"
  override val options: JsonElement = JsonObject(emptyMap())

  private fun admittanceForRequest(request: Authorizer.Request): AdmittanceEntity? =
    lookup(AdmittanceEntity::clientId, request.clientId).singleOrNullOrThrow {
      it.fingerprint == request.fingerprint.value
    }

  override suspend fun authorize(request: Authorizer.Request): Authorizer.Verdict {
    if (byEntityType(AdmittanceEntity::class).size > 256) {
      return Authorizer.Verdict.Denied("Maximum number of users reached, ask host to kick someone")
    }

    val authenticationData = Json.decodeFromJsonElement(Guest.serializer(), request.credentials)
    val admittance = admittanceForRequest(request)
                     ?: change {
                       admittanceForRequest(request) ?: newShared(AdmittanceEntity::class) {
                         clientId = request.clientId
                         readableUserName = authenticationData.readableName
                         code = authenticationData.code
                         fingerprint = request.fingerprint.value
                         admitted = false
                       }
                     }
    val verdict = queryAsFlow {
      when {
        !admittance.exists() -> {
          Authorizer.Verdict.Denied("Host has declined your request")
        }
        admittance.admitted -> {
          Authorizer.Verdict.Accepted {
            val user = queryAsFlow {
              admittanceForRequest(request)
            }
            // Wait for revocation
            user.firstOrNull { it == null }
            Authorizer.Revocation("Admittance was revoked") {
              change {
                lookupOne(UserEntity::clientId, request.clientId)?.let { delete(it) }
              }
            }
          }
        }
        else -> null
      }
    }.firstNotNull()

    return verdict
  }
}
