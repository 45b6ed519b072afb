// Stand-in for the UI framework's model (noria.model): themes, triggers and actions. An action is
// offered to the handlers of the focus node it is performed on, then to its ancestors.
package noria.model

import noria.ui.core.ActionContext
import noria.ui.core.FocusNode

data class Theme(val id: String, val colors: Map<String, String>)

interface Trigger {
  val id: String
}

enum class CommonTrigger(override val id: String) : Trigger {
  Typing("typing"), Backspace("backspace"), Enter("enter"), Escape("escape")
}

data class ActionId(override val id: String) : Trigger

enum class Propagate { PROPAGATE, STOP }

class DataKey<T>(val name: String)

object CommonDataKeys {
  val typedText = DataKey<String>("typedText")
}

fun ActionContext.performAction(trigger: Trigger): Propagate {
  var node: FocusNode? = this.node
  while (node != null) {
    if (node.handlers[trigger.id]?.invoke(this) == Propagate.STOP) return Propagate.STOP
    node = node.parent
  }
  return Propagate.PROPAGATE
}

suspend fun ActionContext.performActionAndWait(trigger: Trigger): Propagate = performAction(trigger)
