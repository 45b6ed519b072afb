/*
 * Turns a comma-separated "x,y,width,height,screen" string into a Skeleton, using
 * Skeleton.default() unless width and height both parse.
 */
package fleet.ship.desktop

import fleet.dock.connectors.Position
import fleet.dock.connectors.Skeleton

fun prepareSkeleton(s: String?): Skeleton {
  val list = s?.split(",")
  val x = list?.getOrNull(0)?.toFloatOrNull()
  val y = list?.getOrNull(1)?.toFloatOrNull()
  val width = list?.getOrNull(2)?.toFloatOrNull()
  val height = list?.getOrNull(3)?.toFloatOrNull()
  val screen = list?.getOrNull(4)
  // Missing x or y yields a null position; "1,2,300,400" gives Position(null, 1, 2) with size 300
  // by 400.
  val position = if (x != null && y != null) {
    Position(screen, x, y)
  }
  else null

  val skeleton = if (width != null && height != null) {
    Skeleton(position, width, height)
  }
  else null

  return skeleton ?: Skeleton.default()
}
