/*
 * Durable database entity at version 1 holding two optional Long timestamps, creation time and
 * last loaded time, whose attributes are declared in the companion; runningState reads a single
 * instance of it and copies whichever timestamps are set into the ship state.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Version
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

@Version(version = "1")
data class FrontendExistEntity(override val eid: Int) : Entity {
  var creationTime: Long? by Companion.creationTimeAttr
  var lastLoadedTime: Long? by Companion.lastLoadedTimeAttr


  companion object : DurableEntityType<FrontendExistEntity>(FrontendExistEntity::class, 1, ::FrontendExistEntity) {
    val creationTimeAttr: Attributes<FrontendExistEntity>.Optional<Long> = optionalValue("creationTime", Long.serializer())
    val lastLoadedTimeAttr: Attributes<FrontendExistEntity>.Optional<Long> = optionalValue("lastLoadedTime", Long.serializer())
  }
}
