/*
 * Supplies a callback that, when invoked, sets the given CurrentUserEntity's user to the stored
 * UserEntity and its probe to zero.
 */
package fleet.ship.desktop

import fleet.common.user.UserEntity
import fleet.frontend.user.CurrentUserEntity

internal class CurrentUserInitializer(private val userEntity: UserEntity) : (CurrentUserEntity) -> Unit {
  override fun invoke(currentUserEntity: CurrentUserEntity) {
    currentUserEntity.user = userEntity
    currentUserEntity.probe = 0
  }
}
