// Stand-in for the frontend's notifications (fleet.frontend.notifications): kept in the store, and
// logged, which is what the user would see.
package fleet.frontend.notifications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import org.slf4j.LoggerFactory

data class NotificationEntity(override val eid: Int) : Entity {
  val title: String by titleAttr
  val text: String by textAttr

  companion object : EntityType<NotificationEntity>(NotificationEntity::class, ::NotificationEntity) {
    val titleAttr = requiredValue<String>("title")
    val textAttr = requiredValue<String>("text")
  }
}

fun ChangeScope.notify(title: String, text: String): NotificationEntity {
  LoggerFactory.getLogger(NotificationEntity::class.java).warn("notification: {}: {}", title, text)
  return NotificationEntity.new {
    it[NotificationEntity.titleAttr] = title
    it[NotificationEntity.textAttr] = text
  }
}

fun ChangeScope.createErrorNotification(text: String) {
  notify("Error", text)
}
