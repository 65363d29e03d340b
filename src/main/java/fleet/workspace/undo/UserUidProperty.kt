/*
 * Holds UserEntity.uid as a KProperty1 reference from a user to its UID.
 */
package fleet.workspace.undo

import fleet.common.user.UserEntity
import fleet.util.UID
import kotlin.reflect.KProperty1

internal val userUidProperty: KProperty1<UserEntity, UID> = UserEntity::uid
