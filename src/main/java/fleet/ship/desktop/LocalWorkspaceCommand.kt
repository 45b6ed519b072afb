/*
 * Extends the workspace command with a property delegated to the smart-mode option.
 */
package fleet.ship.desktop

import fleet.workspace.cli.WorkspaceCommand
import fleet.workspace.cli.enableSmartModeOption

internal class LocalWorkspaceCommand : WorkspaceCommand() {
  val enableSmartMode by enableSmartModeOption
}
