// Stand-in for the platform's user model (fleet.common.user).
package fleet.common.user

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.UserId

data class UserEntity(override val eid: Int) : Entity {
  val userId: UserId by userIdAttr

  companion object : EntityType<UserEntity>(UserEntity::class, ::UserEntity) {
    val userIdAttr = requiredValue<UserId>("userId")
  }
}
