// Stand-in for the frontend's record of the workspace kernel (fleet.frontend.ui.internal).
package fleet.frontend.ui.internal

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.Kernel

data class WorkspaceKernelEntity(override val eid: Int) : Entity {
  var kernel: Kernel by kernelAttr

  companion object : EntityType<WorkspaceKernelEntity>(WorkspaceKernelEntity::class, ::WorkspaceKernelEntity) {
    val kernelAttr = requiredValue<Kernel>("kernel")
  }
}
