// Stand-in for the platform's ship command registry (fleet.common.ship): a handler is an entity
// named by its command, so a command waits until its handler is registered.
package fleet.common.ship

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

fun interface ShipCommandHandler {
  suspend fun perform(params: Map<String, Any?>): Any?
}

data class ShipCommandHandlerEntity(override val eid: Int) : Entity {
  companion object : EntityType<ShipCommandHandlerEntity>(ShipCommandHandlerEntity::class, ::ShipCommandHandlerEntity) {
    val commandAttr = requiredValue<String>("command")
    val handlerAttr = requiredValue<ShipCommandHandler>("handler")
  }
}

fun findShipCommandHandler(command: String): ShipCommandHandler? =
  ShipCommandHandlerEntity.all().firstOrNull { ShipCommandHandlerEntity.commandAttr.get(it) == command }
    ?.let { ShipCommandHandlerEntity.handlerAttr.get(it) }
