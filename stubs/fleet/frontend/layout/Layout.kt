// Stand-in for the frontend's layout model (fleet.frontend.layout): windows, their tab groups and
// the tabs open in them.
package fleet.frontend.layout

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import noria.windowManagement.api.WindowManager

/** A window of the frontend; its id is the window manager's, once the window is open. */
data class WindowEntity(override val eid: Int) : Entity {
  val id: Long? by idAttr
  var lastFocused: Long by lastFocusedAttr

  companion object : EntityType<WindowEntity>(WindowEntity::class, ::WindowEntity) {
    val idAttr = optionalValue<Long>("id")
    val lastFocusedAttr = requiredValue<Long>("lastFocused")
  }
}

data class TabGroupEntity(override val eid: Int) : Entity {
  val window: WindowEntity by windowAttr

  companion object : EntityType<TabGroupEntity>(TabGroupEntity::class, ::TabGroupEntity) {
    val windowAttr = requiredValue<WindowEntity>("window")
  }
}

data class TabEntity(override val eid: Int) : Entity {
  companion object : EntityType<TabEntity>(TabEntity::class, ::TabEntity) {
    val tabGroupAttr = optionalValue<TabGroupEntity>("tabGroup")
    val fileAddressAttr = optionalValue<FileAddress>("fileAddress")
  }
}

/** The group a tab is open in; a closed tab has none. */
val TabEntity.tabGroup: TabGroupEntity? get() = TabEntity.tabGroupAttr.get(this)

fun ChangeScope.newWindow(): WindowEntity {
  val window = WindowEntity.new { it[WindowEntity.lastFocusedAttr] = System.currentTimeMillis() }
  TabGroupEntity.new { it[TabGroupEntity.windowAttr] = window }
  return window
}

fun WindowEntity.tabGroup(): TabGroupEntity? = TabGroupEntity.all().firstOrNull { it.window == this }

fun lastFocusedWindowOrNull(): WindowEntity? = WindowEntity.all().maxByOrNull { it.lastFocused }

fun WindowEntity.bringWindowToFront(windowManager: WindowManager) = windowManager.bringToFront(checkNotNull(id) { "window is not open" })
