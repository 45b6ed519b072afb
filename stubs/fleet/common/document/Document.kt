// Stand-in for the platform's document model (fleet.common.document): scratch documents.
package fleet.common.document

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

data class ScratchDocumentEntity(override val eid: Int) : Entity {
  companion object : EntityType<ScratchDocumentEntity>(ScratchDocumentEntity::class, ::ScratchDocumentEntity) {
    val nameAttr = requiredValue<String>("name")
  }
}

/** A scratch is titled by its name. */
val ScratchDocumentEntity.title: String get() = ScratchDocumentEntity.nameAttr.get(this)
