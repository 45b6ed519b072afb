// Stand-in for the frontend's connection model (fleet.frontend.connection): the state a supervisor
// hands the ship it supervises.
package fleet.frontend.connection

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.dock.connectors.SupervisedShipState

data class SupervisedShipStateEntity(override val eid: Int) : Entity {
  val value: SupervisedShipState by valueAttr

  companion object : EntityType<SupervisedShipStateEntity>(SupervisedShipStateEntity::class, ::SupervisedShipStateEntity) {
    val valueAttr = requiredValue<SupervisedShipState>("value")

    fun newOrMutate(changeScope: ChangeScope, state: SupervisedShipState): SupervisedShipStateEntity = with(changeScope) {
      singleOrNull()?.also { valueAttr.set(it, state) } ?: SupervisedShipStateEntity.new { it[valueAttr] = state }
    }
  }
}
