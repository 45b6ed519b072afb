/*
 * Runs a named ship command by waiting for its handler, calling it with the params, and logging
 * any failure before rethrowing it.
 */
package fleet.ship.desktop

import fleet.common.ship.findShipCommandHandler
import fleet.kernel.waitForNotNull
import fleet.util.async.catching

suspend fun performCommand(command: String, params: Map<String, Any?>): Any? {
  val result = catching {
    Frontend.logger.trace("Execute $command with params $params")
    // Suspends until a handler for the command can be found.
    waitForNotNull {
      findShipCommandHandler(command)
    }.perform(params)
  }
  result.onFailure { e ->
    Frontend.logger.error(e, "ShipCommandHandler for command '$command' with params '$params' failed with Exception")
  }

  // Returns the handler's result, or rethrows the logged failure.
  return result.getOrThrow()
}
