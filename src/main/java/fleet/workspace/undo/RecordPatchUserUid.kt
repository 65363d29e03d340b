/*
 * A mutable property reference to UserEntity.uid, in which get and set cast the untyped receiver
 * and value, so other types throw ClassCastException.
 */
package fleet.workspace.undo

import fleet.common.user.UserEntity
import fleet.util.UID
import kotlin.jvm.internal.MutablePropertyReference1Impl

private object RecordPatchUserUid : MutablePropertyReference1Impl(UserEntity::class.java, "uid", "getUid()Lfleet/util/UID;", 0) {
  override fun get(receiver: Any?) = (receiver as UserEntity).uid

  override fun set(receiver: Any?, value: Any?) {
    (receiver as UserEntity).uid = value as UID
  }
}
