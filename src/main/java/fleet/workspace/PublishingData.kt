/*
 * Groups the published UID, lobby address, authorizer list, key pair and publishing entity into
 * one value with data-class equality.
 */
package fleet.workspace

import fleet.common.WorkspacePublishingDataEntity
import fleet.rpc.relay.Authorizer
import fleet.rpc.relay.LobbyAddress
import fleet.rpc.relay.jwt.KeyPair
import fleet.util.UID

internal data class PublishingData(
  val published: UID,
  val lobbyAddress: LobbyAddress,
  val authorizers: List<Authorizer>,
  val keyPair: KeyPair,
  val entity: WorkspacePublishingDataEntity
)
