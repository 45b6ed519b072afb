// Stand-in for the platform's shared file system model (fleet.common.fs): the workspace's root
// folders, which outlive the process.
package fleet.common.fs

import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.kernel.DurableEntityType

data class SharedWorkspaceRootEntity(override val eid: Int) : Entity {
  val dirAddress: FileAddress by dirAddressAttr

  companion object : DurableEntityType<SharedWorkspaceRootEntity>(SharedWorkspaceRootEntity::class, ::SharedWorkspaceRootEntity) {
    val dirAddressAttr = requiredValue("dirAddress", FileAddress.serializer())
  }
}

/** Marks that the roots given when the workspace was first opened are in place. */
data class InitialSharedWorkspaceRootsInitializedEntity(override val eid: Int) : Entity {
  companion object : DurableEntityType<InitialSharedWorkspaceRootsInitializedEntity>(
    InitialSharedWorkspaceRootsInitializedEntity::class, ::InitialSharedWorkspaceRootsInitializedEntity)
}
