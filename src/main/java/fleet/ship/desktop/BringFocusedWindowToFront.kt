/*
 * Brings the last focused window to the front through the given window manager.
 */
package fleet.ship.desktop

import noria.windowManagement.api.WindowManager

suspend fun bringFocusedWindowToFront(windowManager: WindowManager) {
  bringToFrontLastFocusedWindow(windowManager)
}
