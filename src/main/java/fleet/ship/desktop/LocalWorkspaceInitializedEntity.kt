package fleet.ship.desktop

import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType

/**
 * Empty entity whose presence in the database marks the local workspace as initialized.
 */
internal data class LocalWorkspaceInitializedEntity(override val eid: Int) : Entity {
  /**
   * Companion registers the type durably, passing the constructor so stored entities are rebuilt
   * from their eid.
   */
  companion object : DurableEntityType<LocalWorkspaceInitializedEntity>(LocalWorkspaceInitializedEntity::class, ::LocalWorkspaceInitializedEntity)
}
