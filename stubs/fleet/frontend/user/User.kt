// Stand-in for the frontend's users (fleet.frontend.user): who uses this frontend, and who hosts it.
package fleet.frontend.user

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.user.UserEntity

data class CurrentUserEntity(override val eid: Int) : Entity {
  var user: UserEntity by userAttr
  var probe: Int by probeAttr

  companion object : EntityType<CurrentUserEntity>(CurrentUserEntity::class, ::CurrentUserEntity) {
    val userAttr = requiredValue<UserEntity>("user")
    val probeAttr = requiredValue<Int>("probe")
  }
}

data class HostUserEntity(override val eid: Int) : Entity {
  val user: UserEntity by userAttr

  companion object : EntityType<HostUserEntity>(HostUserEntity::class, ::HostUserEntity) {
    val userAttr = requiredValue<UserEntity>("user")
  }
}

/** The user of this frontend becomes the host. */
fun ChangeScope.initHostUser() {
  HostUserEntity.new { it[HostUserEntity.userAttr] = CurrentUserEntity.single().user }
}

fun currentUserIsHost(): Boolean = CurrentUserEntity.singleOrNull()?.user.let { it != null && it == HostUserEntity.singleOrNull()?.user }
